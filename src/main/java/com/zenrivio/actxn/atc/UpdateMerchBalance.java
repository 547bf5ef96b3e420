package com.zenrivio.actxn.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.atc.common.HiAmt;
import com.hisun.database.HiDataBaseUtil;
import com.hisun.exception.HiException;
import com.hisun.hilog4j.HiLog;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import org.apache.commons.lang.StringUtils;

public class UpdateMerchBalance {

	/**
	 * Moves the merchant's ACMTACBL balance of one capital type: down by amt for "D", up by amt
	 * for "C", less feeAmt either way. The first update on a new accounting date first keeps the
	 * balance in LAST_AC_BAL. Returns 1 with ACM00011 when the account does not exist.
	 */
	public static int updMercBal(String mercId, String dcFlg, HiAmt amt, HiAmt feeAmt, String capTyp, HiMessageContext ctx) throws HiException {
		HiDataBaseUtil dbUtil = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiETF GWA = HiATCUtils.getGWA(ctx);
		String acDt = GWA.getChildValue("AC_DT");
		// For "D" with amt 100 and feeAmt 2 the balance moves by -102. For any other flag it moves
		// by 100 - 2 = 98.
		HiAmt chgAmt = StringUtils.equals(dcFlg, "D") ? new HiAmt(0).sub(amt, feeAmt) : amt.sub(feeAmt);
		// SET expressions see the row's old values, so the CASE tests UPD_DT before it becomes
		// acDt. Only the first update on a later date copies CUR_AC_BAL to LAST_AC_BAL, and later
		// updates that day keep the start-of-day balance. AC_DT and UPD_DT must share a sortable
		// form such as 20240315.
		String updAcbl = "UPDATE ACMTACBL SET LAST_AC_BAL = CASE WHEN UPD_DT < ? THEN CUR_AC_BAL ELSE LAST_AC_BAL END,"
				+ "CUR_AC_BAL = CUR_AC_BAL + ?,UPD_DT = ? WHERE MERC_ID = ? AND CAP_TYP = ?";
		if (log.isInfoEnabled())
			log.info("Execute SQL:[" + updAcbl + "][" + acDt + "," + chgAmt + "," + acDt + "," + mercId + "," + capTyp + "]");
		int retCd = dbUtil.execUpdateBind(updAcbl, new String[] { acDt, chgAmt.toString(), acDt, mercId, capTyp });
		// No row matches when the merchant has no balance of that capital type.
		if (retCd < 1) {
			HiATCUtils.addMsg(ctx, "ACM00011", new String[] { "MERC AC INFO NOT EXIST!" });
			return 1;
		}
		return 0;
	}
}
