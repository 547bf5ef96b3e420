/*
 * Runs the AgentShareFeeYS step on a fresh H2 database in each test and checks the RPTAGTSHAR row
 * and the ACMTCDDT legs it writes. Each test calls share with an accounting date and the March-end
 * TD_CR_BAL of item 2181050003, then compares query results joined into strings.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class AgentShareFeeYSTest {

	@Rule
	public BatchDb db = new BatchDb();

	/**
	 * Sorts legs by amount, largest first, and within one amount puts D before C, so each debit is
	 * listed directly above its credit.
	 */
	private static final String LEGS = "SELECT ITM_NO,AMT_TYP,DC_FLG,DR_AMT,CR_AMT,TX_DESC FROM ACMTCDDT ORDER BY DR_AMT+CR_AMT DESC,DC_FLG DESC";

	/** March's profit is 200 for agent A1; the band 0-1000 shares 50%, so A1's share is 100. */
	private void share(String acDt, String lastFeeBal) throws Exception {
		// Only the two March rows count for 202403: TXN_NUM 2 + 1 = 3, TXN_AMT 900 + 500 = 1400,
		// PRFT 120 + 80 = 200. The April row falls outside the month before 20240401.
		db.sql("INSERT INTO RPTTRMSUM(AGT_MERC_ID,MERC_ID,AC_DT,TXN_NUM,TXN_AMT,PRFT) VALUES('A1','M1','20240305',2,900,120),"
						+ "('A1','M2','20240331',1,500,80),('A1','M1','20240401',1,100,99)",
				"INSERT INTO URMAGNSP VALUES(0,1000,50)",
				"INSERT INTO ACMTGLHI(AC_DT,ITM_NO,TD_CR_BAL,TD_DR_BAL) VALUES('20240331','2181050003'," + lastFeeBal + ",0),"
						+ "('20240330','2181050003',7,0)");
		db.set("GWA/AC_DT", acDt, "GWA/JRN_NO", "J1");
		AgentShareFeeYS.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void firstOfMonthPostsLastMonthsShareAndTheCarryOver() throws Exception {
		// With a March-end balance of 1200, the expected carry-over leg is 1100, which is 1200
		// less the share of 100.
		share("20240401", "1200");
		assertEquals("[A1|202403|3|1400|200|100|50]", db.rows("SELECT AGT_MERC_ID,AC_MTH,TXN_NUM,TXN_AMT,PRFT,PRFT_AGT,FES_PER FROM RPTAGTSHAR"));
		assertEquals("[2181050003|4|D|1100|0|手续费划转, 6021010001|1|C|0|1100|手续费划转, "
				+ "2181050003|4|D|100|0|代理商分润, 2181030002|1|C|0|100|代理商分润]", db.rows(LEGS));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void negativeCarryOverSwapsTheItems() throws Exception {
		// Here 40 less the share of 100 is -60, so the carry-over leg is expected as 60 with its
		// debit and credit items swapped.
		share("20240401", "40");
		assertEquals("[2181050003|4|D|100|0|代理商分润, 2181030002|1|C|0|100|代理商分润, "
				+ "6021010001|1|D|60|0|手续费划转, 2181050003|4|C|0|60|手续费划转]", db.rows(LEGS));
	}

	@Test
	public void otherDaysShareNothing() throws Exception {
		// 20240402 is not the first day of a month, so neither table is expected to get rows.
		share("20240402", "1200");
		assertEquals("[]", db.rows("SELECT * FROM RPTAGTSHAR"));
		assertEquals("[]", db.rows(LEGS));
	}
}
