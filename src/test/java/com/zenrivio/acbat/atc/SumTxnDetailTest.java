/*
 * Runs SumTxnDetail on 20240315 and checks the ACMTVOCH totals grouped from ACMTCDDT, and that an
 * item in another status stops the step.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class SumTxnDetailTest {

	@Rule
	public BatchDb db = new BatchDb();

	private void sum(String itmSts) throws Exception {
		// The 20240314 credit of 7 is outside AC_DT and is expected to be left out of the sums.
		db.sql("INSERT INTO ACMTITEM(ITM_NO,BAL_DRT,ITM_STS) VALUES('I1','C','" + itmSts + "')",
				"INSERT INTO ACMTCDDT(AC_DT,ITM_NO,DC_FLG,DR_AMT,CR_AMT,TX_CD,UPD_BAL_FLG) VALUES"
						+ "('20240315','I1','C',0,100,'T1','1'),('20240315','I1','C',0,50,'T1','1'),"
						+ "('20240315','I1','D',30,0,'T2','1'),('20240314','I1','C',0,7,'T1','1')");
		db.set("GWA/AC_DT", "20240315");
		SumTxnDetail.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void daysDetailsAreSummedByItemCodeAndSide() throws Exception {
		sum("A");
		// T1's two credits make CR_AMT 150 with CR_NUM 2; T2's debit makes DR_AMT 30 with DR_NUM
		// 1.
		assertEquals("[20240315|T1|C|I1|0|150|0|2|1, 20240315|T2|D|I1|30|0|1|0|1]",
				db.rows("SELECT AC_DT,TX_CD,DC_FLG,ITM_NO,DR_AMT,CR_AMT,DR_NUM,CR_NUM,UPD_BAL_FLG FROM ACMTVOCH ORDER BY TX_CD"));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void inactiveItemStopsTheSum() throws Exception {
		// Item status C yields ACM00010 and no ACMTVOCH row.
		sum("C");
		assertEquals("[]", db.rows("SELECT * FROM ACMTVOCH"));
		assertEquals("[ACM00010 ITEM  INFO ERROR!]", db.msgs());
	}
}
