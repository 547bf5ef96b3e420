/*
 * Runs StlMthSvr for one merchant and checks how the 202403 monthly and service fees in RPTMTHSVR
 * are taken from its type 1 balance, posted as ACMTCDDT legs and cleared.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class StlMthSvrTest {

	@Rule
	public BatchDb db = new BatchDb();

	private void settle(String acDt, String balance, String mthOwe, String svrOwe) throws Exception {
		db.sql("INSERT INTO URMTMINF(MERC_ID,MERC_STS,AC_TYP,AC_NO) VALUES('M1','0','101','AC1')",
				"INSERT INTO ACMTACBL(MERC_ID,AC_TYP,CAP_TYP,CUR_AC_BAL,LAST_AC_BAL,UPD_DT) VALUES('M1','101','1'," + balance + ",0,'20240301')",
				"INSERT INTO RPTMTHSVR(MERC_ID,AC_MTH,MTH_OWE,SVR_OWE) VALUES('M1','202403'," + mthOwe + "," + svrOwe + ")");
		// AC_DT, MERC_ID and both owed amounts are set at the top of the body as well as
		// GWA/AC_DT.
		db.set("GWA/AC_DT", acDt, "AC_DT", acDt, "MERC_ID", "M1", "MTH_OWE", mthOwe, "SVR_OWE", svrOwe);
		StlMthSvr.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void monthlyAndServiceFeesAreCharged() throws Exception {
		settle("20240410", "500", "40", "10");
		// 500 − 40 − 10 = 450, and LAST_AC_BAL takes the old 500 because UPD_DT 20240301 is before
		// AC_DT.
		assertEquals("[450|500|20240410]", db.rows("SELECT CUR_AC_BAL,LAST_AC_BAL,UPD_DT FROM ACMTACBL"));
		assertEquals("[0|0]", db.rows("SELECT MTH_OWE,SVR_OWE FROM RPTMTHSVR"));
		// Each fee is expected as a debit on M1 under 2181010001 paired with a credit that has a
		// blank MERC_ID.
		assertEquals("[2181010001|M1|D|40|0, 6022010001| |C|0|40, 2181010001|M1|D|10|0, 6022010002| |C|0|10]",
				db.rows("SELECT ITM_NO,MERC_ID,DC_FLG,DR_AMT,CR_AMT FROM ACMTCDDT WHERE AC_DT='20240410' ORDER BY DR_AMT+CR_AMT DESC,DC_FLG DESC"));
		assertEquals("[ACM00000 SUC, PSS00000 SUCC!]", db.msgs());
	}

	@Test
	public void fromTheSixteenthNothingIsCharged() throws Exception {
		// From 20240416 on, the balance and the owed amounts are expected to stay as they were.
		settle("20240416", "500", "40", "10");
		assertEquals("[500]", db.rows("SELECT CUR_AC_BAL FROM ACMTACBL"));
		assertEquals("[40|10]", db.rows("SELECT MTH_OWE,SVR_OWE FROM RPTMTHSVR"));
	}

	@Test
	public void serviceFeeIsJudgedOnTheBalanceLeftAfterTheMonthlyFee() throws Exception {
		// After the monthly 60, 40 is left, which is below the service fee of 50, so SVR_OWE stays
		// 50 and the balance ends at 40.
		settle("20240410", "100", "60", "50");
		assertEquals("[40]", db.rows("SELECT CUR_AC_BAL FROM ACMTACBL"));
		assertEquals("[0|50]", db.rows("SELECT MTH_OWE,SVR_OWE FROM RPTMTHSVR"));
	}

	@Test
	public void merchantWithoutInfoIsNotChargedAndNotReportedAsSuccess() throws Exception {
		// M2 has a balance but no URMTMINF row, so the balance is untouched, no legs are written
		// and only ACM40002 is reported.
		db.sql("INSERT INTO ACMTACBL(MERC_ID,AC_TYP,CAP_TYP,CUR_AC_BAL,UPD_DT) VALUES('M2','101','1',500,'20240301')");
		db.set("GWA/AC_DT", "20240410", "AC_DT", "20240410", "MERC_ID", "M2", "MTH_OWE", "40", "SVR_OWE", "10");
		StlMthSvr.execute(new HiATLParam(), db.ctx);
		assertEquals("[500]", db.rows("SELECT CUR_AC_BAL FROM ACMTACBL"));
		assertEquals("[]", db.rows("SELECT * FROM ACMTCDDT"));
		assertEquals("[ACM40002 MERC INFO NOT EXIST!]", db.msgs());
	}
}
