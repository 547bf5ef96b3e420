/*
 * Runs ChkGl on 20240315 for one credit-side item, I1, and checks the ACMTGLTP row that sets the
 * ledger total built from ACMTACBL against the ACMTGLBL balance.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class ChkGlTest {

	@Rule
	public BatchDb db = new BatchDb();

	/** M1 was updated after AC_DT, so its LAST_AC_BAL 450 counts: the ledger is 750 on the credit side. */
	private void check(String chkFlg, String glBal) throws Exception {
		// The ACMTITMR row ties AC_TYP 101 and CAP_TYP 1 to I1, with the check flag last. M2's
		// UPD_DT is before AC_DT, so its CUR_AC_BAL of 300 adds to M1's 450.
		db.sql("INSERT INTO ACMTITEM(ITM_NO,BAL_DRT,ITM_STS) VALUES('I1','C','A')",
				"INSERT INTO ACMTITMR VALUES('101','1','I1','" + chkFlg + "')",
				"INSERT INTO ACMTACBL(MERC_ID,AC_TYP,CAP_TYP,CUR_AC_BAL,LAST_AC_BAL,UPD_DT) VALUES"
						+ "('M1','101','1',500,450,'20240316'),('M2','101','1',300,0,'20240314')",
				"INSERT INTO ACMTGLBL(ITM_NO,BAL_DRT,UPD_DD,TD_CR_BAL,LAST_CR_BAL) VALUES" + glBal);
		db.set("GWA/AC_DT", "20240315");
		ChkGl.execute(new HiATLParam(), db.ctx);
	}

	private String gltp() throws Exception {
		return db.rows("SELECT ITM_NO,BAL_DRT,LDG_DR_BAL,LDG_CR_BAL,GL_DR_BAL,GL_CR_BAL,CHK_RSL,CHK_AMT FROM ACMTGLTP WHERE AC_DT='20240315'");
	}

	@Test
	public void balancedItemChecksZero() throws Exception {
		check("Y", "('I1','C','20240315',750,0)");
		// Both sides at 750 give CHK_RSL 0 and CHK_AMT 0.
		assertEquals("[I1|C|0|750|0|750|0|0]", gltp());
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void differenceIsGlLessLedgerOnTheItemSide() throws Exception {
		check("Y", "('I1','C','20240315',800,0)");
		// A GL balance of 800 against a ledger of 750 gives CHK_RSL 1 and CHK_AMT 800 − 750 = 50.
		assertEquals("[I1|C|0|750|0|800|1|50]", gltp());
	}

	@Test
	public void glPostedAfterAcDtIsCheckedOnItsLastBalance() throws Exception {
		// UPD_DD 20240316 is after AC_DT, so the GL side is expected to be LAST_CR_BAL 750 rather
		// than TD_CR_BAL 999.
		check("Y", "('I1','C','20240316',999,750)");
		assertEquals("[I1|C|0|750|0|750|0|0]", gltp());
	}

	@Test
	public void noCheckedItemLeavesNothingToCheck() throws Exception {
		// With the flag set to N, no item is selected: no ACMTGLTP row is written and ACM00016 is
		// reported.
		check("N", "('I1','C','20240315',750,0)");
		assertEquals("[]", gltp());
		assertEquals("[ACM00016 GL CHK INFO NOT EXSIT!]", db.msgs());
	}
}
