/*
 * Runs UpdMercStlBal for order J1/1 of M1 and checks the ACMTACBL balances, the deposit and bond
 * collected, the order state and the posted legs. state joins three query results into one string;
 * legs sorts by TX_CD descending, so the 0200060 collection legs come before the 0200050
 * settlement legs.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class UpdMercStlBalTest {

	@Rule
	public BatchDb db = new BatchDb();

	/** M1 owes a deposit of 30 and a bond of 50; its order J1/1 applies for stlAmt less a fee of 2 (class 0). */
	private void settle(String acTyp, String amtTyp, String stlAmt) throws Exception {
		// URMTAGNT uses M1 as its AGT_MERC_ID, so the agent case below reads the same owed amounts
		// of 30 and 50.
		db.sql("INSERT INTO URMTMINF(MERC_ID,MERC_STS,AC_TYP,AC_NO,MERC_DPS_AMT,MERC_BOND_AMT) VALUES('M1','0','" + acTyp + "','AC1',30,50)",
				"INSERT INTO URMTAGNT(AGT_MERC_ID,AC_TYP,MERC_DPS_AMT,MERC_BOND_AMT) VALUES('M1','101',30,50)",
				"INSERT INTO URMTMSTL(MERC_ID,AMT_TYP,EFF_DT,EXP_DT,STL_CLS) VALUES('M1','" + amtTyp + "','20240101','20991231','0')",
				"INSERT INTO ACMTACBL(MERC_ID,CAP_TYP,CUR_AC_BAL,UPD_DT) VALUES('M1','1',500,'20240315'),('M1','2',0,'20240315'),('M1','3',0,'20240315')",
				"INSERT INTO PSMTSTL(JRN_NO,JRN_SEQ,MERC_ID,APL_STL_AMT,ORD_STS) VALUES('J1','1','M1'," + stlAmt + ",'W3'),('J1','2','M1',5,'W3')");
		// The order's own fields go at the top of the body; FEE_AMT 2 is what the expected net
		// amounts subtract.
		db.set("GWA/AC_DT", "20240316", "AC_DT", "20240316", "MERC_ID", "M1", "CAP_TYP", "1", "AMT_TYP", amtTyp,
				"APL_STL_AMT", stlAmt, "FEE_AMT", "2", "STL_FEE", "0", "JRN_NO", "J1", "JRN_SEQ", "1");
		UpdMercStlBal.execute(new HiATLParam(), db.ctx);
	}

	private String state() throws Exception {
		return db.rows("SELECT CAP_TYP,CUR_AC_BAL FROM ACMTACBL ORDER BY CAP_TYP") + db.rows("SELECT MERC_DPS_REC,MERC_BOND_REC FROM URMTMINF")
				+ db.rows("SELECT JRN_SEQ,ACT_STL_AMT,ORD_STS FROM PSMTSTL ORDER BY JRN_SEQ");
	}

	private String legs() throws Exception {
		return db.rows("SELECT ITM_NO,CAP_TYP,DC_FLG,DR_AMT+CR_AMT,TX_CD FROM ACMTCDDT ORDER BY TX_CD DESC,DR_AMT+CR_AMT DESC,DC_FLG DESC");
	}

	@Test
	public void depositThenBondAreCollectedBeforeTheSettlement() throws Exception {
		settle("101", "1", "120");
		// Net 120 − 2 = 118 pays the deposit 30 into type 2 and the bond 50 into type 3, leaving
		// 38 to settle: 500 − 118 = 382. J1/1 becomes S2, and J1/2 is untouched.
		assertEquals("[1|382, 2|30, 3|50][30|50][1|38|S2, 2|0|W3]", state());
		assertEquals("[2181010001|1|D|50|0200060, 2181010003|3|C|50|0200060, 2181010001|1|D|30|0200060, 2181010002|2|C|30|0200060, "
				+ "2181010001|1|D|38|0200050, 2181030001|1|C|38|0200050]", legs());
		assertEquals("[ACM00000 SUC, PSS00000 SUCC!]", db.msgs());
	}

	@Test
	public void bondIsCappedByWhatIsLeft() throws Exception {
		settle("101", "1", "60");
		// From 60 − 2 = 58, the deposit of 30 leaves 28, so the bond is cut to 28 and nothing is
		// settled: 500 − 58 = 442.
		assertEquals("[1|442, 2|30, 3|28][30|28][1|0|S2, 2|0|W3]", state());
	}

	@Test
	public void accountType801IsExemptFromDepositAndBond() throws Exception {
		settle("801", "1", "120");
		// With AC_TYP 801 the whole 118 is settled and nothing is collected.
		assertEquals("[1|382, 2|0, 3|0][0|0][1|118|S2, 2|0|W3]", state());
		assertEquals("[2181010001|1|D|118|0200050, 2181030001|1|C|118|0200050]", legs());
	}

	@Test
	public void agentSettlementKeepsDepositAndBondOnTheAgentRow() throws Exception {
		settle("101", "3", "120");
		// AMT_TYP 3 records the collected 30 and 50 on the URMTAGNT row and leaves URMTMINF at 0.
		assertEquals("[30|50][0|0]", db.rows("SELECT MERC_DPS_REC,MERC_BOND_REC FROM URMTAGNT") + db.rows("SELECT MERC_DPS_REC,MERC_BOND_REC FROM URMTMINF"));
		assertEquals("[ACM00000 SUC, PSS00000 SUCC!]", db.msgs());
	}

	@Test
	public void missingSettlementRuleIsNotReportedAsSuccess() throws Exception {
		// Only URMTMINF exists, so the missing URMTMSTL rule is expected to be reported twice as
		// ACM40013, with no success code.
		db.sql("INSERT INTO URMTMINF(MERC_ID,MERC_STS,AC_TYP) VALUES('M1','0','101')");
		db.set("GWA/AC_DT", "20240316", "AC_DT", "20240316", "MERC_ID", "M1", "AMT_TYP", "1", "APL_STL_AMT", "120");
		UpdMercStlBal.execute(new HiATLParam(), db.ctx);
		assertEquals("[ACM40013 MERC STL INFO NOT EXIST!, ACM40013 MERC STL INFO NOT EXIST!]", db.msgs());
	}

	@Test
	public void feeRefundOnlyRecordsTheAmountOnTheOrder() throws Exception {
		settle("101", "4", "120");
		// AMT_TYP 4 moves no balance and posts no leg; only ACT_STL_AMT 118 and status S2 are
		// written on J1/1.
		assertEquals("[1|500, 2|0, 3|0][0|0][1|118|S2, 2|0|W3]", state());
		assertEquals("[]", legs());
	}
}
