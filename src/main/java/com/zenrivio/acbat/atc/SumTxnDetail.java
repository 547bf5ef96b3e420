/*
 * Summarises the transaction detail rows in ACMTCDDT for the GWA's AC_DT by item number,
 * transaction code, debit/credit flag and balance-update flag, then inserts one ACMTVOCH voucher
 * row per group. execute runs sumTxDetail and then createVochInfo, and each reads AC_DT from the
 * GWA itself. Before each insert, the group's item number is checked against active ACMTITEM rows
 * through getItemInfo.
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * @className SumTxnDetail
 * @function 按会计日期对交易明细表中的数据按科目编号、交易码、借贷标志进行分类汇总，然后登记账户凭证表
 */
public class SumTxnDetail {
    /** 对象0值 */
    public static final HiAmt zero = new HiAmt(0);

    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        List sumTxDetailList = sumTxDetail(ctx);
        // Null means there are no detail rows for the date, so success is reported without
        // inserting. Either way 0 is returned, so the outcome is carried only by the message code.
        if (null == sumTxDetailList || sumTxDetailList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM00000", new String[]{"SUCC!"});
            return 0;
        }
        createVochInfo(sumTxDetailList, ctx);
        return 0;
    }

    /**
     * <h1>sumTxDetail</h1>
     * <p>
     * 功能说明: 汇总交易明细数据
     * </p>
     * 
     * @param ctx
     * @return
     * @throws HiException
     */
    public static List sumTxDetail(HiMessageContext ctx) throws HiException {
        HiETF GWA = HiATCUtils.getGWA(ctx);
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        String acDt = GWA.getChildValue("AC_DT");
        // Counts only rows with a nonzero amount on each side. Example: a group whose rows have
        // CR_AMT 5, 0 and 7 gives TOT_CR_AMT 12 and TOT_CR_NUM 2.
        String qrySumTxDetail = "SELECT ITM_NO,TX_CD,DC_FLG,UPD_BAL_FLG,SUM(CR_AMT) TOT_CR_AMT,SUM(DR_AMT) TOT_DR_AMT,"
            + "SUM( CASE WHEN CR_AMT !=0  THEN 1 ELSE 0 END ) AS TOT_CR_NUM,SUM( CASE WHEN DR_AMT !=0  THEN 1 ELSE 0 END ) AS TOT_DR_NUM "
            + "FROM ACMTCDDT " + "WHERE AC_DT = ? "
            + "GROUP BY ITM_NO,TX_CD,DC_FLG,UPD_BAL_FLG";

        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qrySumTxDetail + "][" + acDt + "]");
        }
        List txDetailList = dbUtil.execQueryBind(qrySumTxDetail,
            new String[] { acDt });
        if (null == txDetailList || txDetailList.size() == 0) {
            return null;
        }
        return txDetailList;
    }

    /**
     * <h1>createVochInfo</h1>
     * <p>
     * 功能说明: 创建记账汇总信息
     * </p>
     * 
     * @param sumTxDetailList
     * @param ctx
     * @throws HiException
     */
    public static void createVochInfo(List sumTxDetailList, HiMessageContext ctx) throws HiException {
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        HiETF GWA = HiATCUtils.getGWA(ctx);
        String acDt = GWA.getChildValue("AC_DT");
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        String istVoch = "INSERT INTO ACMTVOCH"
            + "(AC_DT,TX_CD,DC_FLG,ITM_NO,DR_AMT,CR_AMT,DR_NUM,CR_NUM,UPD_BAL_FLG,TM_SMP) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?)";

        // The first bad item or failed insert adds its message and returns. Later groups are then
        // not inserted, while the earlier inserts have already been issued.
        for (Object txDetailRec : sumTxDetailList) {
            Map txDetailMap = (Map) txDetailRec;
            Map itemMap = getItemInfo((String) txDetailMap.get("ITM_NO"), ctx);
            // Null here means the item is absent or not in status 'A'.
            if (itemMap == null || itemMap.size() == 0) {
                HiATCUtils.addMsg(ctx, "ACM00010",
                    new String[] { "ITEM  INFO ERROR!" });
                return;
            }
            if (StringUtils.isBlank((String) itemMap.get("ITM_NO"))) {
                HiATCUtils.addMsg(ctx, "ACM00005",
                    new String[] { "ITEM INFO ERROR!" });
                return;
            }
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + istVoch + "][" + acDt + "|"
                    + txDetailMap.get("TX_CD") + "|"
                    + txDetailMap.get("DC_FLG") + "|"
                    + itemMap.get("ITM_NO") + "|"
                    + txDetailMap.get("TOT_DR_AMT") + "|"
                    + txDetailMap.get("TOT_CR_AMT") + "|"
                    + txDetailMap.get("TOT_DR_NUM") + "|"
                    + txDetailMap.get("TOT_CR_NUM") + "|"
                    + txDetailMap.get("UPD_BAL_FLG") + "|"
                    + GetDateTime.getTimeStamp() + "]");
            }
            // The item number bound here comes from ACMTITEM, and every column, including sums and
            // counts, is read from the row maps as a String. getTimeStamp is called again here,
            // separately from the log line.
            int retCd = dbUtil.execUpdateBind(istVoch,
                new String[] { acDt, (String) txDetailMap.get("TX_CD"),
                        (String) txDetailMap.get("DC_FLG"),
                        (String) itemMap.get("ITM_NO"),
                        (String) txDetailMap.get("TOT_DR_AMT"),
                        (String) txDetailMap.get("TOT_CR_AMT"),
                        (String) txDetailMap.get("TOT_DR_NUM"),
                        (String) txDetailMap.get("TOT_CR_NUM"),
                        (String) txDetailMap.get("UPD_BAL_FLG"),
                        GetDateTime.getTimeStamp() });
            if (retCd <= 0) {
                HiATCUtils.addMsg(ctx, "ACM00012",
                    new String[] { "CREATE VOCH INFO ERROR!" });
                return;
            }
        }
        HiATCUtils.addMsg(ctx, "ACM00000", new String[]{"SUCC!"});
    }

    /**
     * <h1>getItemInfo</h1>
     * <p>
     * 功能说明: 根据科目编号查询有效的科目信息
     * </p>
     * 
     * @param itmNo
     * @param ctx
     * @return
     * @throws HiException
     */
    public static Map getItemInfo(String itmNo, HiMessageContext ctx) throws HiException {
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        // Only rows with ITM_STS 'A' match; the first is returned, or null if none.
        String qryItemInfo = "SELECT * FROM ACMTITEM WHERE ITM_NO = ? AND ITM_STS='A'";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qryItemInfo + "][" + itmNo + "]");
        }
        List itemList = dbUtil.execQueryBind(qryItemInfo,
            new String[] { itmNo });
        if (null == itemList || itemList.size() == 0) {
            return null;
        }
        return (Map) itemList.get(0);
    }

}
