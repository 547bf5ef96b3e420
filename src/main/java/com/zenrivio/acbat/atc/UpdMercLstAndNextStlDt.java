/*
 * Records a settlement for a merchant and amount type. It sets the last settlement date to the
 * GWA's AC_DT and the next one to the date GetNextStlDate derives from period, AC_DT and stlDay.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

public class UpdMercLstAndNextStlDt {
    /**
     * 更新商户结算信息中的上次结算日期和下次结算日期
     */
    public static int updMercLstAndNextStlDt(String mercId, String amtTyp,String period,String stlDay, HiATLParam argsMap,HiMessageContext ctx) throws HiException{
        HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
        Logger log = HiLog.getLogger(ctx.getCurrentMsg());
        HiETF GWA = HiATCUtils.getGWA(ctx);
        String acDt = GWA.getChildValue("AC_DT");
        String nextStlDt = GetNextStlDate.getNextStlDt(period, acDt, stlDay, argsMap, ctx);

        String updMerc = "UPDATE URMTMSTL SET LAST_STL_DT = ? ,NEXT_STL_DT = ? "
                         + "WHERE MERC_ID = ? "
                         + "AND AMT_TYP = ? AND EFF_DT <= ? AND EXP_DT > ?";

        if (log.isInfoEnabled()) {
            log.info("Execute SQL:[" + updMerc + "][" + acDt + ","+ nextStlDt 
                        + "," + mercId + "," + amtTyp + "," + acDt + "," + acDt + "," + "]");
        }

        // Binds AC_DT three times: as the last date, then as the window check EFF_DT <= AC_DT <
        // EXP_DT. A row expiring on AC_DT is therefore not updated.
        int retCd = dbUtil.execUpdateBind(updMerc, new String[]{acDt,nextStlDt,mercId,amtTyp,acDt,acDt});

        // Any number of updated rows from one upward counts as success; none gives ACM00013 and 1.
        if (retCd < 1) {
            HiATCUtils.addMsg(ctx, "ACM00013", new String[]{"MERC STL INFO NOT EXIST!"});
            return 1;
        }
        return 0;
    }

}
