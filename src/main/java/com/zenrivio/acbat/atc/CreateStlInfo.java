/*
 * Picks merchants due for settlement on the current accounting date and creates settlement
 * information for each one whose amount since its last settlement reaches its minimum.
 * getMercOfStlDt walks a cursor over settlement settings of merchants with MERC_STS '0', and
 * sumTxDetail totals each merchant's transactions from LAST_STL_DT up to AC_DT. A merchant that
 * passes the checks has its settlement dates moved by UpdMercLstAndNextStlDt and its record built
 * by GenStlInfo. The first missing account or failing callee stops the whole run, and execute then
 * skips the success message.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @description 生成清算信息
 */
public class CreateStlInfo {
    
    /**
     * Static, starts at 1 and is raised once per settled merchant across all calls in the JVM.
     */
    public static int ordCnt = 1;
    public static HiAmt zero = new HiAmt(0);
    /** The last settlement date taken by a merchant that has never settled. */
    public static final String DEFAULT_LAST_STL_DT = "19901231";

	/**
	 * Always returns 0; a 1 from getMercOfStlDt means an error message is already in ctx, so only
	 * the success message is skipped.
	 */
	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {

        int retCd = getMercOfStlDt(argsMap, ctx);
        if (retCd == 1)
            return 0;
        // 返回成功
    HiATCUtils.addMsg(ctx, "ACM00000", new String[] { "SUCC!" });

    return 0;
	}

    /**
     * Sums AMT_TYP '1' rows dated after lstStlDt up to AC_DT inclusive, excluding TX_CD 0200050.
     * Credits 500 and debits 100 with fees 5 and 1 give AMT 400 and FEE_AMT 4.
     */
    public static Map sumTxDetail(String mercId, String lstStlDt,String stlCls, HiMessageContext ctx)
    throws HiException {
        HiETF GWA = HiATCUtils.getGWA(ctx);
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        String acDt = GWA.getChildValue("AC_DT");
        String sumTxDetail = "SELECT * FROM (SELECT (SUM(CR_AMT)- SUM(DR_AMT)) AS AMT,"
                      + "(SUM(CASE WHEN CR_AMT != 0 THEN FEE_AMT ELSE 0 END) - SUM(CASE WHEN DR_AMT != 0 THEN FEE_AMT ELSE 0 END)) AS FEE_AMT"
                      + " FROM ACMTCDDT WHERE MERC_ID = ? AND AC_DT > ?"
                      + " AND AC_DT <= ? AND AMT_TYP = '1' AND TX_CD!='0200050') TMP WHERE AMT IS NOT NULL";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + sumTxDetail + "][" + mercId + "," + lstStlDt + "," + acDt + "]");
        }
        List cddtList = dbUtil.execQueryBind(sumTxDetail, new String[] {
           mercId, lstStlDt, acDt });
        // With no matching rows SUM yields NULL, which the outer AMT IS NOT NULL filter drops, so
        // null here means nothing to settle.
        if (cddtList == null || cddtList.size() == 0) {
            return null;
        }
        return (Map) cddtList.get(0);

    }

	public static int getMercOfStlDt(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiETF GWA = HiATCUtils.getGWA(ctx);
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        String acDt = GWA.getChildValue("AC_DT");

		// Matches AMT_TYP '1' settings whose NEXT_STL_DT has arrived and whose EFF_DT (inclusive)
		// to EXP_DT (exclusive) window covers AC_DT.
		String qryMercInfo = "SELECT B.* FROM URMTMINF A,URMTMSTL B WHERE B.NEXT_STL_DT <= ? AND B.AMT_TYP = '1'"
                          + " AND B.EFF_DT <= ? AND B.EXP_DT > ? AND A.MERC_ID=B.MERC_ID AND A.MERC_STS='0'";

		if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qryMercInfo + "][" + acDt + "," + acDt + "," + acDt + "]");
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection conn = ctx.getDataBaseUtil().getConnection();
            stmt = conn.prepareStatement(qryMercInfo);
            stmt.setString(1, acDt);
            stmt.setString(2, acDt);
            stmt.setString(3, acDt);
            rs = stmt.executeQuery();
            while (rs != null && rs.next()) {
	            String lastStlDt = rs.getString("LAST_STL_DT");
	            String mercId = rs.getString("MERC_ID");
	            String stlCls = rs.getString("STL_CLS");
	            rs.getString("LMT_STL_FLG");

                // 检查上次清算日期是否为空
                if (StringUtils.isBlank(lastStlDt)) {
                    lastStlDt = DEFAULT_LAST_STL_DT;
                }
	            Map cddtMap = sumTxDetail(mercId, lastStlDt, stlCls,ctx);
                if (cddtMap == null)
                    continue;
	            HiAmt amt = new HiAmt((String) cddtMap.get("AMT"));
                HiAmt feeAmt = new HiAmt((String) cddtMap.get("FEE_AMT"));

                //最低清算金额
                HiAmt stlBegAmt = zero;
                // A blank STL_BEG_AMT leaves the minimum at zero, so any positive amount settles.
                if (!StringUtils.isBlank(rs.getString("STL_BEG_AMT")))
                    stlBegAmt = new HiAmt(rs.getString("STL_BEG_AMT"));
                // 清算类别为0时按扣除手续费后的金额判断
                if (StringUtils.equals(stlCls, "0")) {
                    // STL_CLS "0" checks the amount net of fees: AMT 102 and FEE_AMT 3 against a
                    // minimum of 100 gives 99 and is skipped, while other classes compare the
                    // gross 102 and settle.
                    if (!(amt.sub(feeAmt).compareTo(zero) > 0))
                        continue;
                    if (amt.sub(feeAmt).compareTo(stlBegAmt) >= 0) {
                        // A merchant without settlement account info aborts the whole run with
                        // ACM00014, leaving later merchants unprocessed.
                        Map mactMap = GetMercact.getMercact(mercId, ctx);
                            if (mactMap == null) {
                                HiATCUtils.addMsg(ctx, "ACM00014",
                                        new String[] { "MERC STL AC INFO NOT EXIST!" });
                                return 1;
                            }
                            // 处理日期
                            String period = rs.getString("STL_PERD");
                            String stlDay = rs.getString("STL_DAY");
                            String amtTyp = rs.getString("AMT_TYP");
                            // 计算下次清算截止日期
                            int retCd =
                                    UpdMercLstAndNextStlDt.updMercLstAndNextStlDt(mercId,
                                            amtTyp, period, stlDay, argsMap, ctx);
                            // Settlement dates are updated before GenStlInfo runs, and a 1 from
                            // either ends the run.
                            if (retCd == 1)
                                return 1;
                            // 生成清算信息
                            retCd =
                                    GenStlInfo.genStlInfo(mactMap, rs, amt, feeAmt, stlBegAmt,"1", argsMap, ctx);
                            if (retCd == 1) {
                                return 1;
						    }
                            // 订单计数
                            ordCnt++;

                    }
                } else {
                    //生成清算信息
                    if (!(amt.compareTo(zero) > 0) )
                        continue;
                    //若不小于最低清算金额
                    if (amt.compareTo(stlBegAmt) >= 0) {
                        // Same steps as the class "0" branch; only the amount checked above
                        // differs.
                        Map mactMap = GetMercact.getMercact(mercId, ctx);
                        if (mactMap == null) {
                            HiATCUtils.addMsg(ctx, "ACM00014",
                                    new String[] { "MERC STL AC INFO NOT EXIST!" });
                            return 1;
                        }
                        // 处理日期
                        String period = rs.getString("STL_PERD");
                        String stlDay = rs.getString("STL_DAY");
                        String amtTyp = rs.getString("AMT_TYP");
                        // 计算下次清算截止日期
                        int retCd =
                                UpdMercLstAndNextStlDt.updMercLstAndNextStlDt(mercId, amtTyp,
                                        period, stlDay, argsMap, ctx);
                        if (retCd == 1)
                            return 1;
                        // 生成清算信息
                        retCd =
                                GenStlInfo.genStlInfo(mactMap, rs, amt, feeAmt, stlBegAmt,"1", argsMap, ctx);
                        if (retCd == 1)
                            return 1;
                        // 订单计数
                        ordCnt++;

                    }

                }
            }
        } catch (Exception e) {
            // Any exception in the loop is rethrown under 220205.
            throw HiException.makeException("220205", e);
        } finally {
            // The statement is closed on every path out, the early returns included.
            ctx.getDataBaseUtil().close(stmt);
        }

		return 0;
	}
}
