/*
 * Only on the first day of an accounting month, this rolls last month's terminal summaries up into
 * per-agent profit rows, prices each agent's share by tier, and posts two ledger entries. execute
 * runs SharingFee and adds the SUCC message only when SharingFee did not return 1. SharingFee runs
 * its SQL in a fixed order: insert, tier update, sum, then balance lookup. It hands each amount to
 * doDrCrItem, which fills the INP_DAT node of the message body and calls CreateTxnDetail. Both
 * postings use that one INP_DAT node, so the second call overwrites the fields of the first.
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
import com.zenrivio.actxn.atc.CreateTxnDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 上月代理商分润入账
 * 
 */
public class AgentShareFeeYS {
	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		// A return of 1 means SharingFee has already added an error message, so the success
		// message is skipped; execute returns 0 either way.
		int retCd = SharingFee(argsMap, ctx);
		if (retCd == 1)
			return 0;

		HiATCUtils.addMsg(ctx, "ACM00000", new String[]{ "SUCC!" });
		return 0;
	}

	// 代理商分润
	public static int SharingFee(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = (HiETF) msg.getBody();

		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String acDt = GWA.getChildValue("AC_DT");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date curAcDt = null;
		try {
			curAcDt = sdf.parse(acDt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(curAcDt);
		cal.add(Calendar.MONTH, -1);// 上月同一天

		// stlDt is the same day one month earlier, and its yyyyMM part is the month key for
		// RPTAGTSHAR. Calendar clamps to shorter months, so the 31st after a 30-day month gives
		// the 30th. Because of this, the day-1 test below passes only when AC_DT itself is the
		// 1st.
		String stlDt = sdf.format(cal.getTime());
		// 月初
		if (cal.get(Calendar.DAY_OF_MONTH) == cal.getMinimum(Calendar.DAY_OF_MONTH)) {
			// 生成月度分润调单
			String insAgtShar = " INSERT INTO RPTAGTSHAR(AGT_MERC_ID,AC_MTH,TXN_NUM,TXN_AMT,FEE_AMT,"
					+ "TXN_AMT_BAL,BASE_FEE_AMT,PRFT,PRFT_AGT,TM_SMP)"
					+ " SELECT AGT_MERC_ID,SUBSTR(AC_DT,0,6),SUM(TXN_NUM),SUM(TXN_AMT), SUM(FEE_AMT),SUM(TXN_AMT_BAL),SUM(BASE_FEE_AMT),SUM(PRFT),"
					+ "'0',? FROM RPTTRMSUM WHERE SUBSTR(AC_DT,0,6) = SUBSTR(?,0,6) GROUP BY SUBSTR(AC_DT,0,6),AGT_MERC_ID";
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + insAgtShar + "][" + GetDateTime.getTimeStamp() + "," + stlDt + "]");
				// The first bind fills the TM_SMP value selected as a constant, and the second
				// fills the month filter. One row per agent is inserted for stlDt's month, with
				// PRFT_AGT starting at '0'. The log guard above covers only its log line, so this
				// and every later step always run inside the month-start block.
				int retCd = dbUtil.execUpdateBind(insAgtShar, new String[] {
						GetDateTime.getTimeStamp() , stlDt});
				log.info("retCd of SQL is:" + retCd);
				// 执行SQL失败
				if (retCd < 0) {
					HiATCUtils.addMsg(ctx, "ACM00004", new String[] { "INS RPTAGTSHAR ERROR!" });
					log.info("UPD RPTAGTSHAR ERROR!");
					return 1;
				}
				// Zero inserted rows means last month has no terminal summaries. The run then ends
				// with 0 and the ACM00000 notice, and execute adds SUCC as well.
				if (retCd == 0) {
					HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "NO DATA INSERT!" });
					log.info("NO DATA INSERT!");
					return 0;
				}
				// 计算分润阶段
				String calAgtShar = "UPDATE RPTAGTSHAR A"
					+ "    SET    (A.PRFT_AGT,A.FES_PER)=(SELECT A.PRFT*0.01*B.FES_PER,B.FES_PER FROM URMAGNSP B WHERE A.PRFT >= B.STR_AMT "
					+ "AND A.PRFT < B.END_AMT AND A.AC_MTH = ?) WHERE EXISTS (SELECT 1 FROM URMAGNSP B WHERE A.PRFT >= B.STR_AMT AND A.PRFT < B.END_AMT AND A.AC_MTH = ?)";
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + calAgtShar + "][" + stlDt.substring(0, 6) + "," + stlDt.substring(0, 6) + "]");
				// Each of last month's rows whose PRFT falls in a URMAGNSP band [STR_AMT, END_AMT)
				// gets that band's FES_PER and PRFT_AGT = PRFT × FES_PER / 100. For example, PRFT
				// 5000 in a band with FES_PER 60 gives 3000. Rows in no band keep '0', and zero
				// updated rows stops the run before any posting.
				retCd = dbUtil.execUpdateBind(calAgtShar, new String[] {
						stlDt.substring(0, 6), stlDt.substring(0, 6) });
				log.info("retCd of SQL is:" + retCd);
				// 执行SQL失败
				if (retCd < 0) {
					HiATCUtils.addMsg(ctx, "ACM00004",
							new String[] { "UPD RPTAGTSHAR ERROR!" });
					log.info("UPD RPTAGTSHAR ERROR!");
					return 1;
				}
				if (retCd == 0) {
					HiATCUtils.addMsg(ctx, "ACM00000",
							new String[] { "NO DATA UPDATE!" });
					log.info("NO DATA UPDATE!");
					return 0;
				}

				// 生成上月代理商分润调单
				String qrySharFee = "SELECT SUM(PRFT) AS PROFIT,SUM(PRFT_AGT) AS AGENTPROFIT FROM RPTAGTSHAR WHERE AC_MTH = ?";
				if (log.isInfoEnabled())
					log.info("Execute SQL:[" + qrySharFee + "][" + stlDt.substring(0, 6) + "]");
					// Sums PRFT_AGT over last month's rows; the AGENTPROFIT string is parsed into
					// a HiAmt and becomes the amount of the first posting.
					List sharfeeList = dbUtil.execQueryBind(qrySharFee,
							new String[] { stlDt.substring(0, 6) });

					log.info("retCd of SQL is:" + retCd);
					if (sharfeeList == null || sharfeeList.size() == 0)
						return 0;
					Map sharFeeMap = (Map) sharfeeList.get(0);
					String agtprft = (String) sharFeeMap.get("AGENTPROFIT");
					HiAmt agtPrft = new HiAmt(agtprft);

					log.info("代理商分润：" + agtprft);
					// Flag "0" posts the agent share, debiting 2181050003 and crediting
					// 2181030002. A failure returns 1 before the balance step, so the second
					// posting only runs after the first has succeeded.
					retCd = doDrCrItem(root, argsMap, ctx, agtPrft, "0");
					if (retCd == 1)
						return 1;

					// 入账完成后给结转金额入账
					String qryGlBl = "SELECT TD_CR_BAL-TD_DR_BAL AS FEE_BAL FROM ACMTGLHI WHERE ITM_NO='2181050003' "
							+ "AND AC_DT=(SELECT MAX(AC_DT) FROM ACMTGLHI WHERE AC_DT<?)";
					if (log.isInfoEnabled())
						log.info("Execute SQL:[" + qryGlBl + "][" + acDt + "]");

					// Reads item 2181050003's credit-minus-debit balance as of the latest
					// accounting date strictly before AC_DT.
					List glblList = dbUtil.execQueryBind(qryGlBl,new String[] { acDt });
					log.info("retCd of SQL is:" + retCd);

					if (glblList == null || glblList.size() == 0)
						return 0;
					Map glblMap = (Map) glblList.get(0);
					String feebal = (String) glblMap.get("FEE_BAL");

					log.info("上月余额：" + feebal);
					HiAmt feeBal = new HiAmt(feebal);
					// The carry-over amount is that balance minus the agent share just posted. For
					// example, balance 8000 and share 3000 give 5000, while share 9000 gives
					// -1000, which doDrCrItem posts with the two sides swapped.
					HiAmt actStlAmt = feeBal.sub(agtPrft);

					log.info("结转金额：" + actStlAmt);
					retCd = doDrCrItem(root, argsMap, ctx, actStlAmt, "1");
					if (retCd == 1)
						return 1;
		}
		return 0;
	}
	// 分润入账
	public static int doDrCrItem(HiETF root,HiATLParam argsMap, HiMessageContext ctx,HiAmt actStlAmt,String flg) throws HiException {
		// Builds a two-leg entry in INP_DAT, with leg 1 as debit and leg 2 as credit, both for
		// actStlAmt, then runs CreateTxnDetail on it. flg "1" selects the fee-transfer items; any
		// other value selects the agent-share items. Returns 1 after adding MSG_CD as a message
		// when the posting reports a non-success code, else 0.
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF inpData = root.getChildNode("INP_DAT");
		if (inpData == null) {
			inpData = root.appendNode("INP_DAT");
		}
		inpData.setChildValue("AC_TYP_1", " ");
		inpData.setChildValue("DC_FLG_1", "D");
		inpData.setChildValue("CAP_TYP_1", "1");
		inpData.setChildValue("AMT_1", actStlAmt.toString());
		inpData.setChildValue("AMT_TYP_1", "4");
		inpData.setChildValue("CAP_TYP_2", "1");
		inpData.setChildValue("DC_FLG_2", "C");
		inpData.setChildValue("AMT_2", actStlAmt.toString());
		inpData.setChildValue("AMT_TYP_2", "1");
		inpData.setChildValue("TX_CD", "0200070");
		inpData.setChildValue("EXP_TX_CD", "0200070");
		inpData.setChildValue("TX_AMT", actStlAmt.toString());
		inpData.setChildValue("UPD_BAL_FLG", "1");

		if (flg.equals("1")) {
			inpData.setChildValue("TX_DESC", "手续费划转");
			// A negative amount is posted as its absolute value with the items and amount types of
			// the two legs swapped. For example, -1000 becomes 1000 debited to 6021010001 and
			// credited to 2181050003.
			if (actStlAmt.compareTo(new HiAmt("0")) < 0) {
				inpData.setChildValue("ITM_NO_1", "6021010001");
				inpData.setChildValue("ITM_NO_2", "2181050003");
				inpData.setChildValue("AMT_TYP_1", "1");
				inpData.setChildValue("AMT_TYP_2", "4");
				inpData.setChildValue("AMT_1", new HiAmt("0").sub(actStlAmt).toString());
				inpData.setChildValue("AMT_2", new HiAmt("0").sub(actStlAmt).toString());
			} else {
				inpData.setChildValue("ITM_NO_2", "6021010001");
				inpData.setChildValue("ITM_NO_1", "2181050003");
			}
		} else {
			inpData.setChildValue("TX_DESC", "代理商分润");
			inpData.setChildValue("ITM_NO_1", "2181050003");
			inpData.setChildValue("ITM_NO_2", "2181030002");
		}

		if (log.isInfoEnabled())
			log.info("Before CreateTxnDetail:[" + inpData.toString() + "]");
		CreateTxnDetail.execute(argsMap, ctx);
		// Only the part of MSG_CD after its first three characters is checked, so ACM00000 counts
		// as success; a blank MSG_CD also counts as success.
		if (!StringUtils.isBlank(inpData.getChildValue("MSG_CD")) && !StringUtils.equals(inpData.getChildValue("MSG_CD").substring(3), "00000")) {
			HiATCUtils.addMsg(ctx, inpData.getChildValue("MSG_CD"),new String[] { "CREATE TXN DETAIL ERROR!" });
			return 1;
		}
		if (log.isInfoEnabled())
			log.info("After CreateTxnDetail:[" + inpData.toString() + "]");
		return 0;
	}
}
