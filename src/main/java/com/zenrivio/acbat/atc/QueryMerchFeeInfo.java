/*
 * Fetches the URMTMFEE fee row for a merchant, capital type, fee type and MCC code that is in
 * force on the accounting date AC_DT, read from the GWA. It returns the first row as a column map,
 * or null if none matches.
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

public class QueryMerchFeeInfo
{

	public QueryMerchFeeInfo()
	{
	}

	public static Map getMerchFeeInfo(String mercId, String capTyp,
			String txMod, String feeTyp, String mcc, HiMessageContext ctx)
			throws HiException
	{
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		// The date window is half-open: a row counts when EFF_DT is on or before AC_DT and EXP_DT
		// is after it, so a row expiring on AC_DT itself is not found.
		String qryMfee = "SELECT * FROM URMTMFEE WHERE MERC_ID = ? AND CAP_TYP = ? AND FEE_TYP = ? AND MCC_CD = ? AND EFF_DT <= ? AND EXP_DT > ? ";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryMfee + "][" + mercId + "," + capTyp
					+ "," + feeTyp + "," + mcc + "," + acDt + "," + acDt + "]");
		List mfeeList = dbUtil.execQueryBind(qryMfee, new String[] { mercId,
				capTyp, feeTyp, mcc, acDt, acDt });
		if (null == mfeeList || mfeeList.size() == 0)
		{
			return null;
		} else
		{
			return (Map) mfeeList.get(0);
		}
	}

}
