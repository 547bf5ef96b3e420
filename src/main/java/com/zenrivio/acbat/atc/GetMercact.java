/*
 * Fetches a merchant's active fee-rate record from URMTMACT for the accounting date in the GWA
 * AC_DT field. It returns the first matching row as a map, or null when nothing matches.
 */
package com.zenrivio.acbat.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.util.List;
import java.util.Map;

public class GetMercact {
	public static Map getMercact(String mercId, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		/* 日终批量-获取会计日期 */
		HiETF GWA = HiATCUtils.getGWA(ctx);
        String acDt = GWA.getChildValue("AC_DT");
		// EFF_DT is inclusive and EXP_DT exclusive, so a record that expires on the accounting
		// date is skipped. Only rows with EFF_FLG '1' qualify.
		String qryMact = "SELECT * FROM URMTMACT WHERE MERC_ID = ? AND EFF_DT <= ? AND EXP_DT > ? AND EFF_FLG = '1'";//根据商户号,会计日期取商户有效的手续费率
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + qryMact + "][" + mercId + "," + acDt + "," + acDt + "]");
		}
		List macList = dbUtil.execQueryBind(qryMact, new String[]{ mercId, acDt, acDt });
		if (null == macList || macList.size() == 0 ) {
			return null;
		}
		return (Map)macList.get(0);
	}
}
