/*
 * Looks up one merchant's profit-share record for the current accounting date, which is taken from
 * AC_DT in the GWA. It returns the first matching ACMTSHAR row as a column map, or null when there
 * is none; ReturnFeeToMerch reads its RT_FEE column.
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

public class GetSharInfo
{

	public GetSharInfo()
	{
	}

	public static Map getRetFee(String mercId, HiMessageContext ctx)
			throws HiException
	{
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String qryShar = "SELECT * FROM ACMTSHAR WHERE AC_DT = ? AND MERC_ID = ?";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryShar + "][" + acDt + "," + mercId + "]");
		List sharList = dbUtil.execQueryBind(qryShar, new String[] { acDt,
				mercId });
		if (null == sharList || sharList.size() == 0)
		{
			return null;
		}
		return (Map) sharList.get(0);
	}

}
