/*
 * Runs CreatMthSvrDoc on 20240410 with batch number B1 and checks which RPTMTHSVR rows become
 * BSPMTHSVR documents.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class CreatMthSvrDocTest {

	@Rule
	public BatchDb db = new BatchDb();

	@Test
	public void lastMonthsOwedFeesOfActiveMerchantsAreListed() throws Exception {
		// Only M1's 202403 row is expected: M2 owes nothing, M3 has MERC_STS 1, and M1's 202402
		// row is not for the month before AC_DT.
		db.sql("INSERT INTO URMTMINF(MERC_ID,MERC_STS) VALUES('M1','0'),('M2','0'),('M3','1')",
				"INSERT INTO RPTMTHSVR(MERC_ID,AC_MTH,MTH_OWE,SVR_OWE) VALUES('M1','202403',40,10),('M2','202403',0,0),"
						+ "('M3','202403',40,0),('M1','202402',20,0)");
		db.set("GWA/AC_DT", "20240410", "BSP_INF/BAT_NO", "B1");
		CreatMthSvrDoc.execute(new HiATLParam(), db.ctx);
		assertEquals("[20240410|M1|40|10|B1|U|Y|U]",
				db.rows("SELECT AC_DT,MERC_ID,MTH_OWE,SVR_OWE,BAT_NO,STATUS,DO_FLG,TXN_STS FROM BSPMTHSVR"));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}
}
