/*
 * Runs SharProfitWithAgent for agent A1 on 20240315 and checks the settlement row built from that
 * day's ACMTSHAR AGT_FEE values, along with the agent's moved dates.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class SharProfitWithAgentTest {

	@Rule
	public BatchDb db = new BatchDb();

	@Test
	public void agentsDayShareIsSettledAndItsDatesMoved() throws Exception {
		// Only A1's two rows of 20240315 count, 0.12 + 0.08 = 0.2; the 20240314 row and M3's row
		// with a blank agent are expected to be left out.
		db.sql("INSERT INTO ACMTSHAR(AC_DT,AGT_MERC_ID,MERC_ID,AGT_FEE) VALUES('20240315','A1','M1',0.12),('20240315','A1','M2',0.08),"
						+ "('20240314','A1','M1',5),('20240315',' ','M3',7)",
				"INSERT INTO URMTMSTL(MERC_ID,MERC_CNM,AMT_TYP,EFF_DT,EXP_DT,STL_PERD,STL_TRF_DAYS,LAST_STL_DT,NEXT_STL_DT) "
						+ "VALUES('A1','Agent One','3','20240101','20991231','3','1','20240229','20240315')",
				String.format(CreateStlInfoTest.ACCOUNT, "A1", "0"));
		db.set("GWA/AC_DT", "20240315", "GWA/TX_TM", "120000", "GWA/JRN_NO", "J3", "GWA/JRN_SEQ", "1");
		SharProfitWithAgent.execute(new HiATLParam(), db.ctx);
		// STL_STR_DT 20240301 is the day after LAST_STL_DT 20240229.
		assertEquals("[J3|1|20240316|3|20240301|20240315|0.2|0|0|A1|Agent One|L1|OAC1|NAME1|0|W3]", db.rows(CreateStlInfoTest.STLT));
		// Under STL_PERD 3, NEXT_STL_DT moves to 20240430, the same date GetNextStlDate gives for
		// 20240315 in CreateStlInfoTest.
		assertEquals("[20240315|20240430]", db.rows(CreateStlInfoTest.DATES));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}
}
