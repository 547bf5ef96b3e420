/*
 * Stand-in for the batch framework's message: one body tree.
 */
package com.hisun.message;

public class HiMessage {

	private final HiETF body = new HiETF("ROOT");

	public HiETF getBody() {
		return body;
	}

	public HiETF getETFBody() {
		return body;
	}
}
