/*
 * Refunds the day's fee to merchants whose amount-type '4' settlement is due. getMercStlDt walks
 * the due, locked URMTMSTL rows and takes each merchant's RT_FEE from its ACMTSHAR row via
 * GetSharInfo. It then generates a settlement entry with GenStlInfo and moves the merchant's
 * settlement dates with UpdMercLstAndNextStlDt. A missing account or a failing step stops the run
 * with 1, and execute adds the success message only when the run finished.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ReturnFeeToMerch
{
	/**
	 * Shared zero amount used to skip zero refunds, as the default start amount and as the fixed
	 * second amount passed to GenStlInfo.
	 */
	public final static HiAmt zero = new HiAmt(0);
	/**
	 * Counts settled merchants; it is incremented once per merchant and, being static, is shared
	 * by all callers.
	 */
	public static int ordCnt = 1;

	public ReturnFeeToMerch()
	{
	}

	public static int execute(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException
	{
		int retCd = getMercStlDt(argsMap, ctx);
		if (retCd == 1)
		{
			// Returns 0 even on failure; the failure is signalled by the message already added to
			// ctx.
			return 0;
		}
		HiATCUtils.addMsg(ctx, "ACM00000", new String[] {
				"SUCC!"
		});
		return 0;
	}

	public static int getMercStlDt(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException
	{
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String acDt = GWA.getChildValue("AC_DT");
		PreparedStatement stmt = null;
		// Selects rows that are due on or before AC_DT and in force on it; FOR UPDATE locks them
		// while the settlement is written.
		String qryStlMerc = "SELECT * FROM URMTMSTL WHERE NEXT_STL_DT <= ? AND AMT_TYP = '4' AND EFF_DT <= ? AND EXP_DT > ? FOR UPDATE";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryStlMerc + "][" + acDt + "," + acDt + "," + acDt + "]");
		ResultSet rs = null;
		try
		{
			Connection conn = ctx.getDataBaseUtil().getConnection();
			stmt = conn.prepareStatement(qryStlMerc);
			stmt.setString(1, acDt);
			stmt.setString(2, acDt);
			stmt.setString(3, acDt);
			for (rs = stmt.executeQuery(); rs != null && rs.next();)
			{
				String lastStlDt = rs.getString("LAST_STL_DT");
				String mercId = rs.getString("MERC_ID");
				if (StringUtils.isBlank(lastStlDt))
					lastStlDt = "19000000";
				Map sharMap = GetSharInfo.getRetFee(mercId, ctx);
				if (sharMap == null)
				{
					// Merchants with no share row or a zero RT_FEE are skipped without being
					// settled or having their dates moved.
					continue;
				}
				HiAmt rtFee = new HiAmt((String) sharMap.get("RT_FEE"));
				if (rtFee.compareTo(zero) == 0)
				{
					continue;
				}
				Map mactMap = GetMercact.getMercact(mercId, ctx);
				if (mactMap == null)
				{
					HiATCUtils.addMsg(ctx, "ACM00014", new String[] {
							"MERC STL AC INFO NOT EXIST!"
					});
					// Merchants after this one in the result set are not processed.
					return 1;
				}
				HiAmt stlBegAmt = zero;
				if (!StringUtils.isBlank(rs.getString("STL_BEG_AMT")))
					stlBegAmt = new HiAmt(rs.getString("STL_BEG_AMT"));
				int retCd = GenStlInfo.genStlInfo(mactMap, rs, rtFee,
						zero, stlBegAmt, "4", argsMap, ctx);
				if (retCd == 1)
				{
					return 1;
				}
				String period = rs.getString("STL_PERD");
				String stlDay = rs.getString("STL_DAY");
				retCd = UpdMercLstAndNextStlDt.updMercLstAndNextStlDt(mercId,
						"4", period, stlDay, argsMap, ctx);
				if (retCd == 1)
				{
					return 1;
				}
				ordCnt++;
			}

		} catch (Exception e)
		{
			throw HiException.makeException("220205", e);
		} finally
		{
			// Closing the statement closes its result set, on every path out.
			ctx.getDataBaseUtil().close(stmt);
		}
		return 0;
	}

}
