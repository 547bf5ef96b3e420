/*
 * Runs CreateStlInfo for merchant M1 on 20240315 and checks the PSMTSTLT settlement row, the moved
 * URMTMSTL dates and the JRN_SEQ left in GWA. ACCOUNT, STLT and DATES are package-visible, so
 * ReturnFeeToMerchTest and SharProfitWithAgentTest reuse them. The last test calls GetNextStlDate
 * directly with several period codes.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class CreateStlInfoTest {

	@Rule
	public BatchDb db = new BatchDb();

	/**
	 * The format arguments are the merchant and STL_SIGN. Each account holds two sets of bank
	 * fields, and stlSignOneTakesTheAccountFieldsEndingInTwo expects the set ending in 2 when
	 * STL_SIGN is 1.
	 */
	static final String ACCOUNT = "INSERT INTO URMTMACT(MERC_ID,EFF_DT,EXP_DT,EFF_FLG,STL_SIGN,WC_BNK,WC_LBNK_NO,STL_OAC,BNK_ACNM,"
			+ "WC_LBNK_NO2,STL_OAC2,BNK_ACNM2) VALUES('%s','20240101','20991231','1','%s','BK','L1','OAC1','NAME1','L2','OAC2','NAME2')";

	static final String STLT = "SELECT JRN_NO,JRN_SEQ,STL_DT,AMT_TYP,STL_STR_DT,STL_END_DT,APL_STL_AMT,STL_FEE,FEE_AMT,MERC_ID,MERC_CNM,"
			+ "WC_LBNK_NO,STL_OAC,BNK_ACNM,STL_OAC_CLS,ORD_STS FROM PSMTSTLT ORDER BY JRN_SEQ";

	static final String DATES = "SELECT LAST_STL_DT,NEXT_STL_DT FROM URMTMSTL";

	/** Since the last settlement on 20240314, M1 took 100 with fee 3; settlement payouts (0200050) don't count. */
	private void settle(String stlCls, String stlBegAmt, String... account) throws Exception {
		// NEXT_STL_DT 20240315 makes M1 due on AC_DT, and STL_TRF_DAYS 2 matches the expected
		// STL_DT of 20240317, two days after AC_DT.
		db.sql("INSERT INTO URMTMINF(MERC_ID,MERC_STS) VALUES('M1','0')",
				"INSERT INTO URMTMSTL(MERC_ID,MERC_CNM,AMT_TYP,EFF_DT,EXP_DT,STL_PERD,STL_CLS,STL_BEG_AMT,STL_TRF_DAYS,LAST_STL_DT,NEXT_STL_DT) "
						+ "VALUES('M1','Shop One','1','20240101','20991231','0','" + stlCls + "'," + stlBegAmt + ",'2','20240314','20240315')",
				"INSERT INTO ACMTCDDT(AC_DT,ITM_NO,MERC_ID,AMT_TYP,DR_AMT,CR_AMT,FEE_AMT,TX_CD) VALUES"
						+ "('20240315','I1','M1','1',0,100,3,'0100010'),('20240315','I1','M1','1',40,0,0,'0200050'),"
						+ "('20240314','I1','M1','1',0,999,9,'0100010')");
		// The extra statements run after the fixed rows, so a test can add the account or change
		// URMTMSTL; when none are passed, no account exists.
		db.sql(account);
		// The row takes JRN_SEQ 5, and the tests expect 6 back in GWA.
		db.set("GWA/AC_DT", "20240315", "GWA/TX_TM", "120000", "GWA/JRN_NO", "J1", "GWA/JRN_SEQ", "5");
		CreateStlInfo.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void dueMerchantGetsSettlementInfoAndNewDates() throws Exception {
		settle("1", "100", String.format(ACCOUNT, "M1", "0"));
		// APL_STL_AMT 100 and FEE_AMT 3 come only from the 0100010 credit of 20240315; the 0200050
		// debit and the 20240314 row do not count.
		assertEquals("[J1|5|20240317|1|20240315|20240315|100|0|3|M1|Shop One|L1|OAC1|NAME1|0|W3]", db.rows(STLT));
		// LAST_STL_DT becomes AC_DT and, under period 0, NEXT_STL_DT moves on one day.
		assertEquals("[20240315|20240316]", db.rows(DATES));
		assertEquals("6", db.ctx.getCurrentMsg().getETFBody().getGrandChildValue("GWA.JRN_SEQ"));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void firstSettlementStartsAtTheEarlyDefaultDate() throws Exception {
		settle("1", "100", String.format(ACCOUNT, "M1", "0"), "UPDATE URMTMSTL SET LAST_STL_DT = NULL");
		// With LAST_STL_DT null the range starts at 19910101, so the 20240314 row counts as well:
		// 100 + 999 = 1099 and fee 3 + 9 = 12.
		assertEquals("[J1|5|20240317|1|19910101|20240315|1099|0|12|M1|Shop One|L1|OAC1|NAME1|0|W3]", db.rows(STLT));
		assertEquals("[20240315|20240316]", db.rows(DATES));
	}

	@Test
	public void classZeroNetsTheFeeBeforeTheMinimumAmount() throws Exception {
		// Class 0 nets the fee before comparing against the minimum: 100 − 3 = 97 is below 100, so
		// no row is written and the dates stay.
		settle("0", "100", String.format(ACCOUNT, "M1", "0"));
		assertEquals("[]", db.rows(STLT));
		assertEquals("[20240314|20240315]", db.rows(DATES));
	}

	@Test
	public void stlSignOneTakesTheAccountFieldsEndingInTwo() throws Exception {
		// A net of 97 meets a minimum of 97, yet APL_STL_AMT is expected to be the gross 100;
		// STL_SIGN 1 selects L2, OAC2 and NAME2 with STL_OAC_CLS 1.
		settle("0", "97", String.format(ACCOUNT, "M1", "1"));
		assertEquals("[J1|5|20240317|1|20240315|20240315|100|0|3|M1|Shop One|L2|OAC2|NAME2|1|W3]", db.rows(STLT));
	}

	@Test
	public void missingAccountStopsTheStep() throws Exception {
		// No ACCOUNT row is inserted, so the step stops with ACM00014.
		settle("1", "0");
		assertEquals("[]", db.rows(STLT));
		assertEquals("[ACM00014 MERC STL AC INFO NOT EXIST!]", db.msgs());
	}

	@Test
	public void nextSettlementDateByPeriodCode() throws Exception {
		// Period 0 rolls 20240131 over to 20240201, period 3 takes 20240315 to 20240430, and the
		// unknown period 7 yields null with ACM00001.
		assertEquals("20240201", GetNextStlDate.getNextStlDt("0", "20240131", " ", new HiATLParam(), db.ctx));
		assertEquals("20240430", GetNextStlDate.getNextStlDt("3", "20240315", " ", new HiATLParam(), db.ctx));
		assertNull(GetNextStlDate.getNextStlDt("7", "20240315", " ", new HiATLParam(), db.ctx));
		assertEquals("[ACM00001 PARM INPUT ERROR!]", db.msgs());
	}
}
