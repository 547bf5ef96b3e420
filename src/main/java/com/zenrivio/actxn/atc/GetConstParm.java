/*
 * Looks up one ACMTPARM row by PARM_NM with a bound query on the context's database and hands back
 * its PARM_VAL column as a string.
 */
package com.zenrivio.actxn.atc;

import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiMessageContext;

import java.util.List;
import java.util.Map;

public class GetConstParm {

	/**
	 * Returns the value of a named constant in ACMTPARM, or null when it is not there.
	 */
	public static String getValue(String parmNm, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		String qryParm = "SELECT PARM_VAL FROM ACMTPARM WHERE PARM_NM = ?";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + qryParm + "][" + parmNm + "]");
		// The name goes in as a bind value for the ? placeholder, not as part of the SQL text.
		List parmList = dbUtil.execQueryBind(qryParm, new String[] { parmNm });
		if (null == parmList || parmList.size() == 0) {
			return null;
		}
		// When several rows share the name, the first row returned is used; the query has no ORDER
		// BY, so which row that is depends on the database.
		return (String) ((Map) parmList.get(0)).get("PARM_VAL");
	}
}
