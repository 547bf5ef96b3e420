/*
 * Tests the general-ledger posting step: each test seeds item, voucher and optional ACMTGLBL rows,
 * runs UpdateGl for 20240315, then compares the ACMTGLBL and ACMTGLHI rows and the step messages,
 * each row as a pipe-joined string.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class UpdateGlTest {

	@Rule
	public BatchDb db = new BatchDb();

	/**
	 * Descending order puts I1 before I0, so each expected list reads child first.
	 */
	private static final String GL = "SELECT ITM_NO,UPD_DD,LAST_CR_BAL,LAST_CR_AMT,LAST_CR_NUM,TD_DR_AMT,TD_CR_AMT,"
			+ "TD_DR_NUM,TD_CR_NUM,TD_CR_BAL FROM ACMTGLBL ORDER BY ITM_NO DESC";

	/** I1 (parent I0, both credit items) gets vouchers of 20240315: credit 100 in 2, debit 30 in 1. */
	private void post(String i1Sts, String... glbl) throws Exception {
		// T3 is flagged UPD_BAL_FLG '0' and its 900 appears in no expected total. The credit
		// balance moves by credit minus debit: 100 - 30 = 70.
		db.sql("INSERT INTO ACMTITEM(ITM_NO,BAL_DRT,UP_ITM_NO,ITM_STS) VALUES('I1','C','I0','" + i1Sts + "'),('I0','C',' ','A')",
				"INSERT INTO ACMTVOCH(AC_DT,TX_CD,DC_FLG,ITM_NO,DR_AMT,CR_AMT,DR_NUM,CR_NUM,UPD_BAL_FLG) VALUES"
						+ "('20240315','T1','C','I1',0,100,0,2,'1'),('20240315','T2','D','I1',30,0,1,0,'1'),"
						+ "('20240315','T3','C','I1',0,900,0,1,'0')");
		db.sql(glbl);
		db.set("GWA/AC_DT", "20240315");
		UpdateGl.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void firstPostingCreatesTheItemAndItsParentAndTheHistory() throws Exception {
		post("A");
		assertEquals("[I1|20240315|0|0|0|30|100|1|2|70, I0|20240315|0|0|0|30|100|1|2|70]", db.rows(GL));
		assertEquals("[I0|20240315|30|100|70, I1|20240315|30|100|70]",
				db.rows("SELECT ITM_NO,AC_DT,TD_DR_AMT,TD_CR_AMT,TD_CR_BAL FROM ACMTGLHI ORDER BY ITM_NO"));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void newDayRollsTheDayFiguresIntoLast() throws Exception {
		post("A", "INSERT INTO ACMTGLBL(ITM_NO,BAL_DRT,UP_ITM_NO,UPD_DD,TD_CR_AMT,TD_CR_NUM,TD_CR_BAL) VALUES('I1','C','I0','20240314',40,1,500)");
		// An earlier UPD_DD moves the stored day figures into LAST_* (500, 40, 1) and starts
		// today's from the vouchers; the balance carries on, 500 + 100 - 30 = 570.
		assertEquals("[I1|20240315|500|40|1|30|100|1|2|570, I0|20240315|0|0|0|30|100|1|2|70]", db.rows(GL));
	}

	@Test
	public void idleItemsHistoryRollsItsDayFiguresIntoLast() throws Exception {
		post("A", "INSERT INTO ACMTGLBL(ITM_NO,BAL_DRT,UP_ITM_NO,UPD_DD,LAST_CR_BAL,LAST_CR_AMT,LAST_CR_NUM,TD_CR_AMT,TD_CR_NUM,TD_CR_BAL) "
				+ "VALUES('I9','C',' ','20240314',460,7,3,40,1,500)");
		// I9 gets no vouchers, yet its history row shows the prior day rolled into LAST_* with
		// zero day amounts.
		assertEquals("[I9|20240314|500|40|1|0|0|0|0|500]", db.rows("SELECT ITM_NO,UPD_DD,LAST_CR_BAL,LAST_CR_AMT,LAST_CR_NUM,TD_DR_AMT,TD_CR_AMT,"
				+ "TD_DR_NUM,TD_CR_NUM,TD_CR_BAL FROM ACMTGLHI WHERE ITM_NO='I9'"));
	}

	@Test
	public void sameDayAddsUp() throws Exception {
		post("A", "INSERT INTO ACMTGLBL(ITM_NO,BAL_DRT,UP_ITM_NO,UPD_DD,TD_DR_AMT,TD_CR_AMT,TD_CR_NUM,TD_CR_BAL) VALUES('I1','C','I0','20240315',10,40,1,500)");
		// The same UPD_DD adds onto stored figures: debit 10 + 30 = 40, credit 40 + 100 = 140,
		// credit count 1 + 2 = 3.
		assertEquals("[I1|20240315|0|0|0|40|140|1|3|570, I0|20240315|0|0|0|30|100|1|2|70]", db.rows(GL));
	}

	@Test
	public void inactiveItemStopsThePosting() throws Exception {
		post("C");
		// A non-'A' item status writes nothing, not even for the active parent I0.
		assertEquals("[]", db.rows(GL));
		assertEquals("[]", db.rows("SELECT * FROM ACMTGLHI"));
		assertEquals("[ACM00006 ITEM STS NOT NOMAL!]", db.msgs());
	}
}
