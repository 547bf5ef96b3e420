package com.zenrivio.actxn.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;
import com.zenrivio.acbat.atc.GetDateTime;

import org.apache.commons.lang.StringUtils;

/**
 * Posts the legs held in the body's INP_DAT (ITM_NO_n, MERC_ID_n, AC_TYP_n, AC_NO_n, CAP_TYP_n,
 * AMT_TYP_n, DC_FLG_n, AMT_n for n = 1, 2, ... while ITM_NO_n is set) as ACMTCDDT rows on the
 * accounting date. The result goes to INP_DAT/MSG_CD: ACM00000, or ACM00009 when an insert fails.
 */
public class CreateTxnDetail {

	public static int execute(HiATLParam argsMap, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		HiETF inpData = ctx.getCurrentMsg().getETFBody().getChildNode("INP_DAT");
		String istCddt = "INSERT INTO ACMTCDDT(AC_DT,ITM_NO,MERC_ID,AC_TYP,AC_NO,CAP_TYP,AMT_TYP,DC_FLG,"
				+ "DR_AMT,CR_AMT,FEE_AMT,TX_CD,TX_DESC,UPD_BAL_FLG,TM_SMP) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// Legs are read until the first blank ITM_NO_n, so a gap ends the list and later legs are
		// never posted. With no ITM_NO_1 nothing is inserted and MSG_CD is still set to ACM00000.
		for (int n = 1; !StringUtils.isBlank(inpData.getChildValue("ITM_NO_" + n)); n++) {
			String dcFlg = inpData.getChildValue("DC_FLG_" + n);
			String amt = inpData.getChildValue("AMT_" + n);
			// TX_CD, TX_DESC and UPD_BAL_FLG have no suffix, so every leg shares them. The amount
			// goes to DR_AMT only for flag "D" and to CR_AMT only for "C". Any other flag stores 0
			// on both sides. FEE_AMT is always 0.
			String[] values = new String[] {
					acDt,
					inpData.getChildValue("ITM_NO_" + n),
					inpData.getChildValue("MERC_ID_" + n),
					inpData.getChildValue("AC_TYP_" + n),
					inpData.getChildValue("AC_NO_" + n),
					inpData.getChildValue("CAP_TYP_" + n),
					inpData.getChildValue("AMT_TYP_" + n),
					dcFlg,
					StringUtils.equals(dcFlg, "D") ? amt : "0",
					StringUtils.equals(dcFlg, "C") ? amt : "0",
					"0",
					inpData.getChildValue("TX_CD"),
					inpData.getChildValue("TX_DESC"),
					inpData.getChildValue("UPD_BAL_FLG"),
					GetDateTime.getTimeStamp()
			};
			// Blank values are stored as a single space.
			for (int i = 0; i < values.length; i++) {
				if (StringUtils.isBlank(values[i])) {
					values[i] = " ";
				}
			}
			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + istCddt + "][" + StringUtils.join(values, "|") + "]");
			int retCd = dbUtil.execUpdateBind(istCddt, values);
			// A failed insert ends the loop at once, and legs inserted before it are not undone
			// here.
			if (retCd < 1) {
				inpData.setChildValue("MSG_CD", "ACM00009");
				return 1;
			}
		}
		inpData.setChildValue("MSG_CD", "ACM00000");
		return 0;
	}
}
