/*
 * Runs ReturnFeeToMerch for M1 on 20240315 and checks the refund-fee settlement row and the moved
 * dates, reusing CreateStlInfoTest's account template and queries.
 */
package com.zenrivio.acbat.atc;

import static org.junit.Assert.assertEquals;

import com.hisun.hilib.HiATLParam;

import org.junit.Rule;
import org.junit.Test;

public class ReturnFeeToMerchTest {

	@Rule
	public BatchDb db = new BatchDb();

	/** M1's refund fee is due weekly; below the start amount 1 the settlement fee STL_FEE_AMT applies. */
	private void refund(String rtFee) throws Exception {
		db.sql("INSERT INTO ACMTSHAR(AC_DT,AGT_MERC_ID,MERC_ID,RT_FEE) VALUES('20240315','A1','M1'," + rtFee + ")",
				"INSERT INTO URMTMSTL(MERC_ID,MERC_CNM,AMT_TYP,EFF_DT,EXP_DT,STL_PERD,STL_BEG_AMT,STL_TRF_DAYS,LAST_STL_DT,NEXT_STL_DT) "
						+ "VALUES('M1','Shop One','4','20240101','20991231','1',1,'0','20240308','20240315')",
				"INSERT INTO ACMTPARM VALUES('STL_FEE_AMT','0.05')",
				String.format(CreateStlInfoTest.ACCOUNT, "M1", "0"));
		db.set("GWA/AC_DT", "20240315", "GWA/TX_TM", "120000", "GWA/JRN_NO", "J4", "GWA/JRN_SEQ", "1");
		ReturnFeeToMerch.execute(new HiATLParam(), db.ctx);
	}

	@Test
	public void refundFeeIsSettledAndItsDatesMoved() throws Exception {
		refund("0.15");
		// The RT_FEE of 0.15 is below the start amount 1, so the expected STL_FEE is the ACMTPARM
		// value 0.05. The range runs from 20240309, the day after LAST_STL_DT, to AC_DT.
		assertEquals("[J4|1|20240316|4|20240309|20240315|0.15|0.05|0|M1|Shop One|L1|OAC1|NAME1|0|W3]", db.rows(CreateStlInfoTest.STLT));
		assertEquals("[20240315|20240324]", db.rows(CreateStlInfoTest.DATES));
		assertEquals("[ACM00000 SUCC!]", db.msgs());
	}

	@Test
	public void zeroRefundFeeIsSkippedWithItsDates() throws Exception {
		// A zero RT_FEE yields no row and leaves the dates at 20240308 and 20240315.
		refund("0");
		assertEquals("[]", db.rows(CreateStlInfoTest.STLT));
		assertEquals("[20240308|20240315]", db.rows(CreateStlInfoTest.DATES));
	}
}
