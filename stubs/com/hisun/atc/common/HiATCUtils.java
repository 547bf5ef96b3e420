/*
 * Stand-in for the batch framework's step helpers: the global work area and step messages.
 */
package com.hisun.atc.common;

import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

public class HiATCUtils {

	/** The body's GWA node, made when missing. */
	public static HiETF getGWA(HiMessageContext ctx) {
		HiETF body = ctx.getCurrentMsg().getETFBody();
		HiETF gwa = body.getChildNode("GWA");
		return gwa == null ? body.appendNode("GWA") : gwa;
	}

	/** Adds the message "CODE text ..." to the context. */
	public static void addMsg(HiMessageContext ctx, String code, String[] texts) {
		ctx.getMessages().add(code + " " + String.join(" ", texts));
	}
}
