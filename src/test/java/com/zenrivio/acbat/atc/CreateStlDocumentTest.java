/*
 * Runs CreateStlDocument on 20240315 and checks the PSMTSTL order it builds from PSMTSTLT rows due
 * on NEXT_AC_DT, with the amount limited by the merchant's balance.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class CreateStlDocumentTest {

	@Rule
	public BatchDb db = new BatchDb();

	/** M1 applied for 120 payable on 20240316 and 999 on a later day. */
	private void order(String capTyp, String balance) throws Exception {
		// Only J1/1 has STL_DT equal to NEXT_AC_DT 20240316; J1/2 is due a day later and is
		// expected to be left out.
		db.sql("INSERT INTO ACMTACBL(MERC_ID,CAP_TYP,CUR_AC_BAL) VALUES('M1','" + capTyp + "'," + balance + ")",
				"INSERT INTO PSMTSTLT(JRN_NO,JRN_SEQ,AC_DT,STL_DT,CAP_TYP,AMT_TYP,APL_STL_AMT,FEE_AMT,MERC_ID,ORD_STS,STATUS) VALUES"
						+ "('J1','1','20240315','20240316','1','1',120,3,'M1','W3','U'),('J1','2','20240315','20240317','1','1',999,0,'M1','W3','U')");
		// The new order takes JRN_NO J2, JRN_SEQ 7 and BAT_NO B1 from the message, not the keys of
		// the PSMTSTLT row.
		db.set("GWA/AC_DT", "20240315", "GWA/NEXT_AC_DT", "20240316", "GWA/JRN_NO", "J2", "GWA/JRN_SEQ", "7", "BSP_INF/BAT_NO", "B1");
		CreateStlDocument.execute(new HiATLParam(), db.ctx);
	}

	private String orders() throws Exception {
		return db.rows("SELECT JRN_NO,JRN_SEQ,AC_DT,STL_DT,AMT_TYP,APL_STL_AMT,ACT_STL_AMT,FEE_AMT,MERC_ID,ORD_STS,BAT_NO,STATUS FROM PSMTSTL");
	}

	@Test
	public void ordersDueOnTheNextDayAreCreated() throws Exception {
		order("1", "450");
		// A balance of 450 covers 120, so ACT_STL_AMT equals APL_STL_AMT.
		assertEquals("[J2|7|20240315|20240316|1|120|120|3|M1|W3|B1|U]", orders());
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void balanceBelowTheAppliedAmountIsSettled() throws Exception {
		order("1", "80");
		// A balance of 80 is below 120, so ACT_STL_AMT is expected to be 80 while APL_STL_AMT
		// stays 120.
		assertEquals("[J2|7|20240315|20240316|1|120|80|3|M1|W3|B1|U]", orders());
	}

	@Test
	public void orderWithoutABalanceOfItsCapitalTypeStopsTheStep() throws Exception {
		// The balance row has CAP_TYP 2 but the order needs 1, so no order is written and
		// ACM000029 then ACM00013 are reported.
		order("2", "450");
		assertEquals("[]", orders());
		assertEquals("[ACM000029 MERC NOT EXIST!, ACM00013 STL INFO NOT EXIST!]", db.msgs());
	}
}
