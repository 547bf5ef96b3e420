/*
 * Stand-in for the batch framework's log factory.
 */
package com.hisun.hilog4j;

import com.hisun.message.HiMessage;

public class HiLog {

	private static final Logger LOGGER = new Logger();

	public static Logger getLogger(HiMessage msg) {
		return LOGGER;
	}
}
