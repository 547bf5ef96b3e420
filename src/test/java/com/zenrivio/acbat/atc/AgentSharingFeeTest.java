/*
 * Runs AgentSharingFee on 20240315 for merchant M1 under agent A1, with a different set of
 * URMTMFEE rows in each test, and checks the ACMTSHAR row and the step's messages.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class AgentSharingFeeTest {

	@Rule
	public BatchDb db = new BatchDb();

	/**
	 * M1 (agent A1) nets 150 this month with fees 2. Its rate is 0.6%, the agent's 0.4%: a spread of
	 * 0.30, of which A1's share rule (fee type 04) gives 80%, after the refund fee (type 03).
	 */
	private void share(String... fees) throws Exception {
		// Only the first three ACMTCDDT rows lie between 20240301 and AC_DT; the expected figures
		// work from 150, the sum of the month's two credits.
		db.sql("INSERT INTO URMTMINF(MERC_ID,MERC_STS,MCC_CD,AGT_MERC_ID) VALUES('M1','0','5411','A1')",
				"INSERT INTO ACMTCDDT(AC_DT,ITM_NO,MERC_ID,AMT_TYP,DR_AMT,CR_AMT,FEE_AMT) VALUES"
						+ "('20240301','I1','M1','1',0,100,1.5),('20240315','I1','M1','1',0,50,0.5),"
						+ "('20240315','I1','M1','1',30,0,0),('20240229','I1','M1','1',0,999,9),('20240316','I1','M1','1',0,999,9)");
		for (String fee : fees) {
			db.sql("INSERT INTO URMTMFEE VALUES" + fee);
		}
		db.set("GWA/AC_DT", "20240315");
		AgentSharingFee.execute(new HiATLParam(), db.ctx);
	}

	private static String fee(String mercId, String feeTyp, String rate) {
		// Builds one URMTMFEE value tuple with MCC 5411, matching M1's URMTMINF row, a validity
		// from 20240101 to 20991231, and the rate last.
		return "('" + mercId + "','1','" + feeTyp + "','5411','20240101','20991231'," + rate + ")";
	}

	private static final String MERC_RATE = fee("M1", "01", "0.6");
	private static final String AGENT_RATE = fee("A1", "05", "0.4");
	/**
	 * For fee type 04 the last value is a percentage of the spread, not a rate.
	 */
	private static final String AGENT_SHARE = fee("A1", "04", "80");

	private String shar() throws Exception {
		return db.rows("SELECT AC_DT,AGT_MERC_ID,MERC_ID,MCC_CD,TOT_FEE,AGT_BAT_FEE,RT_FEE,AGT_FEE FROM ACMTSHAR");
	}

	@Test
	public void shareIsTheRateSpreadLessTheRefundFee() throws Exception {
		share(MERC_RATE, AGENT_RATE, AGENT_SHARE, fee("M1", "03", "0.1"));
		// Spread 0.3 = 150 × (0.6 − 0.4)%; refund fee 0.15 = 150 × 0.1%; agent share 0.12 = (0.3 −
		// 0.15) × 80%.
		assertEquals("[20240315|A1|M1|5411|2|0.3|0.15|0.12]", shar());
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void refundFeeCoveringTheSpreadLeavesNoShare() throws Exception {
		share(MERC_RATE, AGENT_RATE, AGENT_SHARE, fee("M1", "03", "0.2"));
		// A refund fee of 150 × 0.2% = 0.3 uses up the whole spread, so AGT_FEE is expected to be
		// 0.
		assertEquals("[20240315|A1|M1|5411|2|0.3|0.3|0]", shar());
	}

	@Test
	public void merchantWithoutARateStopsTheStep() throws Exception {
		// Without M1's type 01 rate, no ACMTSHAR row is expected and ACM00019 is reported.
		share(AGENT_RATE, AGENT_SHARE);
		assertEquals("[]", shar());
		assertEquals("[ACM00019 FEE COMPUTE ERROR!]", db.msgs());
	}
}
