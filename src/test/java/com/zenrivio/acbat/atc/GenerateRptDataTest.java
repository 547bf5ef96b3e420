/*
 * Runs GenerateRptData over HPSTJNL journal rows and checks the per-terminal RPTTRMSUM sums, the
 * RPTACBLHIS balance history and, on a month end, the RPTMTHSVR fee rows.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class GenerateRptDataTest {

	@Rule
	public BatchDb db = new BatchDb();

	private static final String TRMSUM = "SELECT MERC_ID,TRM_NO,TXN_NUM,TXN_AMT,FEE_AMT,BASE_FEE_AMT,TXN_AMT_BAL,PRFT,"
			+ "MERC_CNM,AGT_MERC_NM FROM RPTTRMSUM ORDER BY TRM_NO";

	/** Type T1: base fee 0.5% capped at 3; service fee 10 a terminal below 50 of fee, 5 below 100. */
	private void generate(String acDt, String... jnl) throws Exception {
		// M1's last TMSTPOS row has flag N; M1's UPD_DT of 20240310 is before both AC_DT values
		// used, so its history row keeps CUR_AC_BAL.
		db.sql("INSERT INTO URMTYPET VALUES('T1',0.5,3,50,10,100,5)",
				"INSERT INTO URMTMINF(MERC_ID,MERC_CNM,MERC_STS,MCC_SUB_CD,AGT_MERC_ID,AGT_MERC_NM) VALUES"
						+ "('M1','Shop One','0','T1','A1','Agent One'),('M2','Shop Two','0','T1','A1','Agent One')",
				"INSERT INTO ACMTACBL(MERC_ID,CAP_TYP,CUR_AC_BAL,LAST_AC_BAL,UPD_DT) VALUES('M1','1',500,400,'20240310'),('M2','1',300,200,'20240401')",
				"INSERT INTO ACMTCDDT(AC_DT,ITM_NO,MERC_ID,DR_AMT,CR_AMT) VALUES('" + acDt + "','I1','M2',30,0),('" + acDt + "','I1','M2',0,100)",
				"INSERT INTO TMSTPOS VALUES('M1','Y','20240101'),('M1','Y','20240320'),('M1','N','20240101')");
		for (String row : jnl) {
			db.sql("INSERT INTO HPSTJNL VALUES('" + acDt + "','M1'," + row + ")");
		}
		// FEE_PER_MTH 12.55 is what each counted terminal adds to MTH_OWE in the month-end
		// figures.
		db.set("GWA/AC_DT", acDt, "GWA/FEE_PER_MTH", "12.55");
		GenerateRptData.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void daysSalesAreSummedPerTerminalWithBalances() throws Exception {
		generate("20240315", "'T001','2010020','N','S',1000,0,6", "'T001','2010060','N','S',500,0,3",
				"'T001','2010020','N','F',800,0,4");
		// The F row is left out, giving 2 sales, 1500 and fee 9. The base fee is capped per sale:
		// min(5, 3) + 2.5 = 5.5, so PRFT = 9 − 5.5 = 3.5 and TXN_AMT_BAL = 1500 − 9 = 1491.
		assertEquals("[M1|T001|2|1500|9|5.5|1491|3.5|Shop One|Agent One]", db.rows(TRMSUM));
		// M2 was updated after AC_DT: its balances of that day are rebuilt, 200 + 30 paid - 100 received.
		assertEquals("[M1|500|500|0|0, M2|130|200|100|30]",
				db.rows("SELECT MERC_ID,LAST_AC_BAL,CUR_AC_BAL,INC_AMT,PAY_AMT FROM RPTACBLHIS ORDER BY MERC_ID"));
		// 20240315 is not a month end, so no RPTMTHSVR row is expected.
		assertEquals("[]", db.rows("SELECT * FROM RPTMTHSVR"));
		assertEquals("[ACM00000 NO DATA UPDATE!, ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void refundsAreNettedAndUnmatchedOnesAdded() throws Exception {
		generate("20240315", "'T001','2010020','N','S',1000,0,6", "'T001','2010080','N','S',200,0,1.2",
				"'T002','2010080','N','S',50,0,0.3");
		// On T001 the 200 refund is netted: 0 sales, 800, fee 4.8, with the base fee staying 3 and
		// PRFT 4.8 − 3 = 1.8. The unmatched T002 refund becomes a row of −1, −50 and −0.3.
		assertEquals("[M1|T001|0|800|4.8|3|795.2|1.8|Shop One|Agent One, M1|T002|-1|-50|-0.3|0|-49.7|-0.3|Shop One|Agent One]",
				db.rows(TRMSUM));
	}

	/** Every active merchant trades this month, so the insert of merchants with no sales adds none. */
	@Test
	public void monthEndChargesTheFeeTierOfTheFeePerTerminal() throws Exception {
		db.sql("INSERT INTO HPSTJNL VALUES('20240331','M2','T201','2010020','N','S',100,0,0.5)",
				"INSERT INTO TMSTPOS VALUES('M2','Y','20240101'),('M2','Y','20240102'),('M2','Y','20240103'),('M2','Y','20240104')");
		generate("20240331", "'T001','2010020','N','S',10000,0,60");
		// M1: 2 flag-Y terminals give MTH_OWE 2 × 12.55 = 25.1, but only the one dated before
		// March is in SVR_CNT; its fee of 60 falls in the tier below 100, so 5. M2: 4 × 12.55 =
		// 50.2; 0.5 / 4 is 0.125, stored as 0.13, below 50, so 10 × 4 = 40.
		assertEquals("[M1|202403|60|2|1|25.1|60|5|5, M2|202403|0.5|4|4|50.2|0.13|40|40]",
				db.rows("SELECT MERC_ID,AC_MTH,FEE_AMT_SUM,MTH_CNT,SVR_CNT,MTH_OWE,FEE_PER_TRM,TRM_SVR_FEE,SVR_OWE FROM RPTMTHSVR ORDER BY MERC_ID"));
	}
}
