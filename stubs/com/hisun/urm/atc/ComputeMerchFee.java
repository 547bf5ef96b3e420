/*
 * Stand-in for the merchant fee service: the fee of the URMTMFEE rule in force on the
 * accounting date, ORD_AMT * FEE_RAT1 / 100.
 */
package com.hisun.urm.atc;

import com.hisun.atc.common.HiAmt;
import com.hisun.exception.HiException;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;
import com.zenrivio.acbat.atc.QueryMerchFeeInfo;

import java.util.Map;

public class ComputeMerchFee {

	/** Reads INP_DAT (MERC_ID, CAP_TYP, FEE_TYP, MCC_CD, ORD_AMT); writes OUT_DAT/ORD_FEE and INP_DAT/MSG_CD. */
	public static int execute(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiETF body = ctx.getCurrentMsg().getETFBody();
		HiETF inp = body.getChildNode("INP_DAT");
		Map fee = QueryMerchFeeInfo.getMerchFeeInfo(inp.getChildValue("MERC_ID"), inp.getChildValue("CAP_TYP"),
				null, inp.getChildValue("FEE_TYP"), inp.getChildValue("MCC_CD"), ctx);
		if (fee == null) {
			inp.setChildValue("MSG_CD", "URM00001");
			return 0;
		}
		HiETF out = body.getChildNode("OUT_DAT");
		if (out == null) {
			out = body.appendNode("OUT_DAT");
		}
		HiAmt ordFee = new HiAmt(inp.getChildValue("ORD_AMT")).mul(new HiAmt((String) fee.get("FEE_RAT1")))
				.div(2, new HiAmt(100));
		out.setChildValue("ORD_FEE", ordFee.toString());
		inp.setChildValue("MSG_CD", "URM00000");
		return 0;
	}
}
