/*
 * Settles a merchant's owed monthly fee and service fee for the previous month, but only when the
 * accounting date falls on day 1 to 15. stlMthSvr reads the owed amounts and the merchant's
 * current balance. It then handles each fee in turn, monthly fee first: it posts a debit/credit
 * pair through doDrCrmthSvr and CreateTxnDetail, lowers the balance through UpdateMerchBalance and
 * zeroes that fee in RPTMTHSVR. A fee is taken only in full and only if the remaining balance
 * covers it.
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
import com.zenrivio.actxn.atc.UpdateMerchBalance;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class StlMthSvr {

    /**
     * Passed as the second amount to each UpdateMerchBalance.updMercBal call below.
     */
    public static HiAmt zero = new HiAmt(0);

    /**
     * Always returns 0. A result of 1 only skips the PSS00000 message and keeps whatever message
     * the failing step added, or none when the balance query found no row.
     */
    public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        int retCd = stlMthSvr(argsMap, ctx);
        if (retCd == 1) return 0;
        HiATCUtils.addMsg(ctx,"PSS00000",new String[]{"SUCC!"});
        return 0;
    }

    /**
     * <p>
     * StlMthSvr
     * </p>
     * <p>
     * function : 月租费、服务费结算。 注意：该批量会先结算月租费，再结算服务费，每项费用仅在商户余额足够时扣减
     * </p>
     * 
     * @param ETFBody
     *            <p>
     *            AC_DT 会计日期 MERC_ID 商户编号 MTH_OWE 月租费 SVR_OWE 服务费
     *            </p>
     * @return int
     * @exception HiException
     */
    public static int stlMthSvr(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HiETF root = (HiETF) msg.getBody();
        Logger log = HiLog.getLogger(msg);

        String stlDt = root.getChildValue("AC_DT");
        String mercId = root.getChildValue("MERC_ID");
        String mthowe = root.getChildValue("MTH_OWE");
        String svrowe = root.getChildValue("SVR_OWE");

        log.info("StlMthSvr is begin!");
        log.info("AC_DT:" + stlDt + "|MTH_OWE:" + mthowe + "|SVR_OWE:"
            + svrowe);
        // A missing merchant returns null here with ACM40002, and doDrCrmthSvr then returns 1 when
        // a fee is due.
        Map mercInfoMap = getMercInfo(mercId, ctx);
        GregorianCalendar cal=new GregorianCalendar();  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date acDt = null;
        try {
            acDt = sdf.parse(stlDt);
        }
        catch (ParseException e1) {
            e1.printStackTrace();
        }
        cal.setTime(acDt);  
        if(cal.get(Calendar.DAY_OF_MONTH)<16){
            cal.add(Calendar.MONTH, -1); 
            // Formatting the shifted date and keeping six characters gives yyyyMM. Day 10 of month
            // 03 yields month 02 of that year, and day 10 of month 01 yields month 12 of the year
            // before; day 16 or later skips all of this.
            String acMth = sdf.format(cal.getTime()).substring(0, 6);// 每月前十五天内结算上个月的费用
            String qryMerBal = "SELECT CUR_AC_BAL FROM ACMTACBL WHERE MERC_ID=? AND CAP_TYP='1'";
            HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
            if (log.isInfoEnabled()) {
                log.info("Execute SQL:[" + qryMerBal + "][" + mercId + "]");
            }
            List merBalList = dbUtil.execQueryBind(qryMerBal, new String[]{mercId});
            // A missing balance row returns 1 after only a log line, so no message code is added.
            if (merBalList == null || merBalList.isEmpty()){ 
                log.info("QRY MERACBAL ERROR!");
                return 1;
            }
            Map merBalMap = (Map) merBalList.get(0);
            HiAmt merBal = new HiAmt((String) merBalMap.get("CUR_AC_BAL"));
            log.info("CUR_AC_BAL:" + merBal);
            
            
            HiAmt mthOwe = new HiAmt(mthowe);
            // The fee is skipped when its text is exactly "0" or when it exceeds the balance.
            // Example: balance 100 and MTH_OWE 120 leaves the balance and RPTMTHSVR untouched.
            if (!mthowe.equals("0") && mthOwe.compareTo(merBal) <= 0) {
                int retCd = doDrCrmthSvr(root, argsMap, ctx, mercInfoMap,
                    mercId, mthOwe, "m");
                // A failed posting returns 1 without the RPTMTHSVR update, so the owed amount
                // stays and is retried on a later run; the message set by the failing call is left
                // as it is, and no SUCC message is added.
                if (retCd == 1) return 1;
                // Runs only after the posting succeeded; a 1 here returns before RPTMTHSVR is
                // zeroed.
                retCd = UpdateMerchBalance.updMercBal(mercId, "D", mthOwe, zero,
                    "1", ctx);
                if (retCd == 1) return 1;
                String updActStl = "UPDATE RPTMTHSVR SET MTH_OWE = 0 WHERE MERC_ID = ? AND AC_MTH=?";
                if (log.isInfoEnabled()) {
                    log.info("Execute SQL:[" + updActStl + "][" + mercId+ "," + acMth + "]");
                }
                retCd = dbUtil.execUpdateBind(updActStl, new String[]{mercId,acMth});
                // No updated row is reported as ACM40004, although the posting and balance change
                // above have already run.
                if (retCd <= 0) {
                    HiATCUtils.addMsg(ctx, "ACM40004", new String[]{"UPD MTHINF ERROR!"});
                    return 1;
                }
                // Keeps the local balance in step for the service-fee check. Example: balance 100,
                // MTH_OWE 60 and SVR_OWE 50 leave 40, so the service fee is skipped.
                merBal = merBal.sub(mthOwe);
                log.info("CUR_BAL:" + merBal);
            }
            HiAmt svrOwe = new HiAmt(svrowe);
            // The comparison is written the other way round but still means fee <= balance, now
            // against the reduced balance.
            if (!svrowe.equals("0") && merBal.compareTo(svrOwe) >= 0) {
                int retCd = doDrCrmthSvr(root, argsMap, ctx, mercInfoMap,
                    mercId, svrOwe, "s");
                
                if (retCd == 1) return 1;
                retCd = UpdateMerchBalance.updMercBal(mercId, "D", svrOwe, zero,
                    "1", ctx);
                if (retCd == 1) return 1;
                String updActStl = "UPDATE RPTMTHSVR SET SVR_OWE = 0 WHERE MERC_ID = ? AND AC_MTH=?";
                if (log.isInfoEnabled()) {
                    log.info("Execute SQL:[" + updActStl + "][" + mercId + acMth + "]");
                }
                retCd = dbUtil.execUpdateBind(updActStl,
                    new String[] { mercId, acMth});
                if (retCd <= 0) {
                    HiATCUtils.addMsg(ctx, "ACM40004",
                        new String[] { "UPD SVRINF ERROR!" });
                    return 1;
                }
            }
        }

        // Also reached on day 16 or later and when both fees were skipped.
        HiATCUtils.addMsg(ctx, "ACM00000",new String[]{"SUC"});
        return 0;
    }

    /**
     * <h1>getMercInfo</h1>
     * <p>
     * 功能说明: 根据商户编号获取商户基本信息表
     * </p>
     * 
     * @param mercId
     *            商户编号
     * @return
     */
    public static Map getMercInfo(String mercId, HiMessageContext ctx)
        throws HiException {
        // Returns the first URMTMINF row as a column map. If there is none, it adds ACM40002 and
        // returns null.
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        String qryMercInfo = "SELECT * FROM URMTMINF WHERE MERC_ID = ?";
        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + qryMercInfo + "][" + mercId + "]");
        }
        List mercInfoList = dbUtil.execQueryBind(qryMercInfo,
            new String[] { mercId });
        if (null == mercInfoList || mercInfoList.size() == 0) {
            HiATCUtils.addMsg(ctx, "ACM40002",
                new String[] { "MERC INFO NOT EXIST!" });
            return null;
        }
        return (Map) mercInfoList.get(0);
    }

    /**
     * <h1>doDrCrmthSvr</h1>
     * <p>
     * 功能说明: 月租费/服务费扣费接口
     * </p>
     * 
     * @param root
     * @param argsMap
     * @param ctx
     * @param mercInfoMap
     * @param mercId
     * @param actStlAmt
     * @param smflg
     * @return
     */
    public static int doDrCrmthSvr(HiETF root, HiATLParam argsMap,
        HiMessageContext ctx, Map mercInfoMap, String mercId, HiAmt actStlAmt,
        String smflg) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(msg);

        if (log.isInfoEnabled()) {
            log.info("merc_id:" + mercId + ";" + "amt:" + actStlAmt);
            log.info("smflg:" + smflg);
            log.info("is mth prc:" + StringUtils.equals(smflg, "m"));
        }

        // INP_DAT is created before the merchant check, so the node exists even when 1 is
        // returned.
        HiETF inpData = root.getChildNode("INP_DAT");
        if (null == inpData) {
            inpData = root.appendNode("INP_DAT");
        }

        if (mercInfoMap == null) {
            return 1;
        }
        // Leg 1 debits the merchant's own AC_TYP and AC_NO, and leg 2 credits a fee item with the
        // same AC_TYP but no AC_NO. Both legs and TX_AMT carry the same amount.
        String acTyp = (String) mercInfoMap.get("AC_TYP");
        String acNo = (String) mercInfoMap.get("AC_NO");
        // 商户借
        inpData.setChildValue("ITM_NO_1", "2181010001");
        inpData.setChildValue("MERC_ID_1", mercId);
        inpData.setChildValue("CAP_TYP_1", "1");
        inpData.setChildValue("AC_TYP_1", acTyp);
        inpData.setChildValue("AC_NO_1", acNo);
        inpData.setChildValue("DC_FLG_1", "D");
        inpData.setChildValue("AMT_1", actStlAmt.toString());
        inpData.setChildValue("AMT_TYP_1", "1");
        // 费用科目贷
        if (StringUtils.equals(smflg, "m")) {// 月租费业务
            inpData.setChildValue("ITM_NO_2", "6022010001");
            inpData.setChildValue("TX_DESC", "月租费扣减");
            inpData.setChildValue("CAP_TYP_2", "1");
        }
        else {// 服务费业务
            inpData.setChildValue("ITM_NO_2", "6022010002");
            inpData.setChildValue("TX_DESC", "服务费扣减");
            inpData.setChildValue("CAP_TYP_2", "1");
        }
        inpData.setChildValue("AC_TYP_2", acTyp);
        inpData.setChildValue("DC_FLG_2", "C");
        inpData.setChildValue("AMT_2", actStlAmt.toString());
        inpData.setChildValue("AMT_TYP_2", "1");
        inpData.setChildValue("TX_CD", "0200070");
        inpData.setChildValue("EXP_TX_CD", "0200070");
        inpData.setChildValue("TX_AMT", actStlAmt.toString());
        inpData.setChildValue("UPD_BAL_FLG", "1");

        if (log.isInfoEnabled()) {
            log.info("Before CreateTxnDetail:[" + inpData.toString() + "]");
        }
        // INP_DAT is not passed as an argument; the result is read back from MSG_CD on this same
        // node. This method does not clear MSG_CD before the call.
        CreateTxnDetail.execute(argsMap, ctx);

        // A blank MSG_CD counts as success; otherwise the text after the first three characters
        // must be 00000. Example: ACM00000 passes, while ACM40002 fails, is added to the context
        // and returns 1.
        if (!StringUtils.isBlank(inpData.getChildValue("MSG_CD"))
            && !StringUtils.equals(inpData.getChildValue("MSG_CD")
                .substring(3), "00000")) {
            HiATCUtils.addMsg(ctx, inpData.getChildValue("MSG_CD"),
                new String[] { "CREATE TXN DETAIL ERROR!" });
            return 1;
        }
        if (log.isInfoEnabled()) {
            log.info("After CreateTxnDetail:[" + inpData.toString() + "]");
        }

        return 0;
    }
}
