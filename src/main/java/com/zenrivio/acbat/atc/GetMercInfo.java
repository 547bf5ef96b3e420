/*
 * Looks up a merchant in URMTMINF by merchant ID and returns the row as a column-to-value map. It
 * returns null when the query gives no list or an empty one.
 */
package com.zenrivio.acbat.atc;

import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiMessageContext;

import java.util.List;
import java.util.Map;

public class GetMercInfo {
	
	public static Map getMercInfo(String mercId, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String qryMerc = "SELECT * FROM URMTMINF WHERE MERC_ID = ?";//根据商户号查询商户的基本信息
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + qryMerc + "][" + mercId + "]");
		}
		List mercList = dbUtil.execQueryBind(qryMerc, new String[]{ mercId });
		if (null == mercList || mercList.size() == 0 ) {
			return null;
		}
		// Only the first row is returned, and any further rows are ignored.
		return (Map)mercList.get(0);
	}
}
