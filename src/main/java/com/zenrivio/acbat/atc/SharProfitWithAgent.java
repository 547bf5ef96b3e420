/*
 * Settles each agent's share of the day's fees. sumAgentSharFee totals AGT_FEE per agent from
 * ACMTSHAR for the accounting date. profitShar then goes agent by agent, finds that agent's due
 * amount-type '3' settlement rows in URMTMSTL, generates a settlement entry for the total and
 * moves the agent's settlement dates. execute returns 0 whenever it returns, so success shows only
 * in whether the ACM00000 message was added.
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
import com.hisun.message.HiMessageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SharProfitWithAgent {
	/**
	 * Used as the default start amount and as the fixed second amount given to GenStlInfo.
	 */
	public final static HiAmt zero = new HiAmt(0);
	public static int ordCnt = 1;

	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		List sharList = sumAgentSharFee(ctx);
		// No share rows for the day counts as success with nothing to settle.
		if (sharList == null) {
			HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC!" });
			return 0;
		}
		int retCd = profitShar(sharList, argsMap, ctx);
		if (retCd == 1) {
			return 0;
		}
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC!" });
		return 0;
	}

	public static List sumAgentSharFee(HiMessageContext ctx)
			throws HiException {
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		// Rows whose AGT_MERC_ID is a single space carry no agent and are left out; for example,
		// two rows for one agent with fees 1.00 and 2.50 become one row with AGT_FEE 3.50.
		String qryShar = "SELECT AGT_MERC_ID,SUM(AGT_FEE) AS AGT_FEE FROM ACMTSHAR "
				+ "WHERE AC_DT = ? AND AGT_MERC_ID != ' ' GROUP BY AGT_MERC_ID";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryShar + "][" + acDt + "]");
		List sharList = dbUtil.execQueryBind(qryShar, new String[] { acDt });
		if (sharList == null || sharList.size() == 0) {
			return null;
		}
		return sharList;
	}

	public static int profitShar(List sharList, HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		if (sharList == null || sharList.size() == 0) {
			return 0;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A new statement is prepared on each iteration; each is closed when its agent is done.
		for (Iterator iter = sharList.iterator(); iter.hasNext();) {
			Map sharMap = (Map) iter.next();
			String mercId = (String) sharMap.get("AGT_MERC_ID");
			// AGT_FEE is the summed value from sumAgentSharFee, read as a string.
			HiAmt agtFee = new HiAmt((String) sharMap.get("AGT_FEE"));
			String qryStlMerc = "SELECT * FROM URMTMSTL WHERE NEXT_STL_DT <= ? AND "
					+ "MERC_ID = ? AND AMT_TYP = '3' AND EFF_DT <= ? AND EXP_DT > ? FOR UPDATE";
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + qryStlMerc + "][" + acDt + "," + mercId + "," + acDt + "," + acDt + "]");
			try {
				Connection conn = ctx.getDataBaseUtil().getConnection();
				stmt = conn.prepareStatement(qryStlMerc);
				stmt.setString(1, acDt);
				stmt.setString(2, mercId);
				stmt.setString(3, acDt);
				stmt.setString(4, acDt);
				// If an agent has several due rows, each of them is settled with the same summed
				// agtFee.
				for (rs = stmt.executeQuery(); rs != null && rs.next();) {
					// The account lookup uses only mercId, so it is repeated for every row of the
					// same agent.
					Map mactMap = GetMercact.getMercact(mercId, ctx);
					if (mactMap == null) {
						HiATCUtils.addMsg(ctx, "ACM00014", new String[] { "MERC STL AC INFO NOT EXIST!" });
						// Returning 1 here skips the agents not yet processed.
						return 1;
					}
					HiAmt stlBegAmt = zero;
					if (!StringUtils.isBlank(rs.getString("STL_BEG_AMT"))) {
						stlBegAmt = new HiAmt(rs.getString("STL_BEG_AMT"));
					}
					int retCd = GenStlInfo.genStlInfo(mactMap, rs, agtFee,
							zero, stlBegAmt, "3", argsMap, ctx);
					if (retCd == 1) {
						// The finally block still closes this agent's statement before the return.
						return 1;
					}
					String period = rs.getString("STL_PERD");
					String stlDay = rs.getString("STL_DAY");
					retCd = UpdMercLstAndNextStlDt.updMercLstAndNextStlDt(mercId, "3",
							period, stlDay, argsMap, ctx);
					if (retCd == 1) {
						return 1;
					}
					// ordCnt is a static counter shared across calls and threads, and is never reset.
					ordCnt++;
				}
			} catch (Exception e) {
				// Any SQL or downstream error is wrapped as 220205.
				throw HiException.makeException("220205", e);
			} finally {
				ctx.getDataBaseUtil().close(stmt);
			}
		}
		return 0;
	}

}
