/*
 * For the month up to AC_DT, this totals each merchant's net credit amount and net fee from
 * ACMTCDDT, prices fees through ComputeMerchFee, and writes one ACMTSHAR row per merchant. execute
 * runs sumMercFee and adds SUCC only when sumMercFee did not return 1. sumMercFee walks the result
 * set, sets inputs in INP_DAT, reads ORD_FEE from OUT_DAT after each ComputeMerchFee call, and
 * passes the amounts to writeSharFee. The first merchant that fails stops the loop with a return
 * of 1.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;
import com.hisun.urm.atc.ComputeMerchFee;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AgentSharingFee {
	/**
	 * Shared, mutable static zero: the starting value of each fee and the bound of the share test.
	 */
	public static HiAmt zero = new HiAmt(0);

	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		int retCd = sumMercFee(argsMap, ctx);
		if (retCd == 1) {
			return 0;
		}
		HiATCUtils.addMsg(ctx, "ACM00000", new String[]{ "SUCC!" });
		return 0;
	}

	public static int sumMercFee(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		// The window starts on the 1st of AC_DT's month (its yyyyMM part plus "01"), so the query
		// covers the month to date.
		String startDt = StringUtils.substring(acDt, 0, 6) + "01";

		// Per merchant, AMT is total credit minus total debit, and FEE_AMT is fees on credit rows
		// minus fees on debit rows. For example, a credit of 1000 with fee 6 and a debit of 200
		// with fee 1.2 give AMT 800 and FEE_AMT 4.8. Rows with zero fee or a blank MERC_ID are
		// excluded.
		String qryTxDetail = "SELECT MERC_ID,SUM(CR_AMT - DR_AMT) AMT,(SUM(CASE WHEN CR_AMT != 0 THEN FEE_AMT ELSE 0 END) -SUM(CASE WHEN DR_AMT != 0 THEN FEE_AMT ELSE 0 END)) AS FEE_AMT FROM ACMTCDDT WHERE AC_DT >= ? AND AC_DT <= ? AND AMT_TYP = '1' AND FEE_AMT != 0 AND MERC_ID != ' ' GROUP BY MERC_ID ";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = (HiETF) msg.getBody();
		// Each call appends new INP_DAT and OUT_DAT nodes to the body. Every ComputeMerchFee call
		// below reuses these INP_DAT fields, and the code reads its result from OUT_DAT's ORD_FEE.
		HiETF inpData = root.appendNode("INP_DAT");
		HiETF outputData = root.appendNode("OUT_DAT");
		try {
			Connection conn = ctx.getDataBaseUtil().getConnection();
			stmt = conn.prepareStatement(qryTxDetail);
			stmt.setString(1, startDt);
			stmt.setString(2, acDt);

			rs = stmt.executeQuery();
			int retCd;
			while (rs != null && rs.next()) {
				String mercId = rs.getString("MERC_ID");

				Map mercMap = GetMercInfo.getMercInfo(mercId, ctx);
				// A merchant without info aborts the whole run with 1 rather than being skipped.
				if (mercMap == null) {
					HiATCUtils.addMsg(ctx, "ACM00002",
							new String[]{"MERC INFO NOT EXIST!" });
					return 1;
				}

				HiAmt amt = new HiAmt(rs.getString("AMT"));

				HiAmt feeAmt = new HiAmt(rs.getString("FEE_AMT"));
				String mcc = (String) mercMap.get("MCC_CD");
				String agtMerc = (String) mercMap.get("AGT_MERC_ID");
				// Blank agent and MCC values become a single space before being used as lookup
				// keys and stored.
				if (StringUtils.isBlank(agtMerc))
					agtMerc = " ";

				if (StringUtils.isBlank(mcc)) {
					mcc = " ";
				}

				// A type-03 fee configuration is optional: without one, rtFee stays zero; with
				// one, the fee is computed on the merchant's net amount AMT.
				Map mRtfeeMap = QueryMerchFeeInfo.getMerchFeeInfo(mercId, "1",
						null, "03", mcc, ctx);

				HiAmt rtFee = zero;
				if (mRtfeeMap != null) {
					inpData.setChildValue("MERC_ID", mercId);
					inpData.setChildValue("CAP_TYP", "1");
					inpData.setChildValue("FEE_TYP", "03");
					inpData.setChildValue("MCC_CD", mcc);
					inpData.setChildValue("AMT_TYP", "1");
					inpData.setChildValue("RCV_AMT1", amt.toString());
					inpData.setChildValue("ORD_AMT", amt.toString());
					inpData.setChildValue("TOT_CALL_FLG", "1");
					ComputeMerchFee.execute(argsMap, ctx);

					// MSG_CD counts as an error only when it is non-blank and its part after the
					// first three characters is not 00000.
					if (!StringUtils.isBlank(inpData.getChildValue("MSG_CD"))
							&& !StringUtils.equals(inpData
							.getChildValue("MSG_CD")
							.substring(3), "00000")) {
						HiATCUtils.addMsg(ctx, "ACM00018",
								new String[]{"FEE COMPUTE ERROR!" });

						return 1;
					}
					rtFee = new HiAmt(outputData.getChildValue("ORD_FEE"));
				}

				HiAmt agtBatFee = zero;
				if (!StringUtils.isBlank(agtMerc)) {
					Map mfeeMap = QueryMerchFeeInfo.getMerchFeeInfo(mercId,
							"1", " ", "01", mcc, ctx);

					if (mfeeMap == null) {
						HiATCUtils.addMsg(ctx, "ACM00019",
								new String[]{"FEE COMPUTE ERROR!" });

						return 1;
					}

					Map agtMfeeMap = QueryMerchFeeInfo.getMerchFeeInfo(agtMerc,
							"1", " ", "05", mcc, ctx);

					if (agtMfeeMap == null) {
						agtBatFee = zero;
					} else {
						String mRat = (String) mfeeMap.get("FEE_RAT1");

						if (StringUtils.isBlank(mRat)) {
							HiATCUtils.addMsg(ctx, "ACM00019",
									new String[]{"FEE COMPUTE ERROR!" });

							return 1;
						}

						String agtMRat = (String) agtMfeeMap.get("FEE_RAT1");

						if (StringUtils.isBlank(agtMRat)) {
							HiATCUtils.addMsg(ctx, "ACM00019",
									new String[]{"FEE COMPUTE ERROR!" });

							return 1;
						}

						// (商户费率 - 代理商费率) * 金额 / 100
						agtBatFee = new HiAmt(mRat).sub(new HiAmt(agtMRat))
								.mul(amt).div(2, new HiAmt(100));
					}

				}

				HiAmt sharFee = zero;

				// Only a positive agtBatFee - rtFee is priced again, as a type-04 fee for the
				// agent. Otherwise sharFee stays zero, and the row is still written.
				HiAmt waitSharFee = agtBatFee.sub(rtFee);

				if (waitSharFee.compareTo(zero) > 0) {
					inpData.setChildValue("MERC_ID", agtMerc);
					inpData.setChildValue("CAP_TYP", "1");
					inpData.setChildValue("FEE_TYP", "04");
					inpData.setChildValue("MCC_CD", mcc);
					inpData.setChildValue("AMT_TYP", "1");
					inpData.setChildValue("RCV_AMT1", waitSharFee.toString());
					inpData.setChildValue("ORD_AMT", waitSharFee.toString());
					inpData.setChildValue("TOT_CALL_FLG", "1");
					ComputeMerchFee.execute(argsMap, ctx);

					if (!StringUtils.isBlank(inpData.getChildValue("MSG_CD"))
							&& !StringUtils.equals(inpData
							.getChildValue("MSG_CD")
							.substring(3), "00000")) {
						HiATCUtils.addMsg(ctx, "ACM00018",
								new String[]{"FEE COMPUTE ERROR!" });

						return 1;
					}
					sharFee = new HiAmt(outputData.getChildValue("ORD_FEE"));
				}
				// The query's FEE_AMT goes in as TOT_FEE; a return of 1 ends the loop.
				retCd = writeSharFee(agtMerc, mercId, mcc, feeAmt, agtBatFee,
						rtFee, sharFee, argsMap, ctx);

				if (retCd == 1)
					return 1;
			}
		} catch (Exception e) {
			// Any exception from the loop, SQL or otherwise, including a HiException, is wrapped
			// as HiException 220205.
			throw HiException.makeException("220205", e);
		} finally {
			// The statement, and with it rs, is closed on every path out.
			ctx.getDataBaseUtil().close(stmt);
		}

		return 0;
	}

	public static int writeSharFee(String agtMercId, String mercId, String mcc,
			HiAmt totFee, HiAmt agtBatFee, HiAmt rtFee, HiAmt sharFee,
			HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		String insShar = "INSERT INTO ACMTSHAR(AC_DT,AGT_MERC_ID,MERC_ID,MCC_CD,TOT_FEE,AGT_BAT_FEE,RT_FEE,AGT_FEE,TM_SMP) VALUES(?,?,?,?,?,?,?,?,?)";

		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + insShar + "][" + acDt + "," + agtMercId
					+ "," + mercId + "," + mcc + "," + totFee + "," + agtBatFee
					+ "," + rtFee + "," + sharFee + "," + GetDateTime.getTimeStamp() + "]");
		}

		// The row is dated with AC_DT, not the month start, even though its amounts are
		// month-to-date.
		int retCd = dbUtil.execUpdateBind(insShar, new String[]{ acDt,
				agtMercId, mercId, mcc, totFee.toString(), agtBatFee.toString(),
				rtFee.toString(), sharFee.toString(),
				GetDateTime.getTimeStamp() });

		// Any count other than exactly one inserted row is treated as failure and reported with
		// ACM00009.
		if (retCd != 1) {
			HiATCUtils.addMsg(ctx, "ACM00009", new String[]{ "INSERT ERROR!" });

			return 1;
		}

		return 0;
	}
}
