/*
 * Stand-in for the batch framework's message context: the current message, the database, and
 * the messages the steps add, in order.
 */
package com.hisun.message;

import com.hisun.database.HiDataBaseUtil;

import java.util.ArrayList;
import java.util.List;

public class HiMessageContext {

	private final HiMessage currentMsg;
	private final HiDataBaseUtil dataBaseUtil;
	private final List<String> messages = new ArrayList<String>();

	public HiMessageContext(HiMessage currentMsg, HiDataBaseUtil dataBaseUtil) {
		this.currentMsg = currentMsg;
		this.dataBaseUtil = dataBaseUtil;
	}

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return dataBaseUtil;
	}

	/** The added messages, each "CODE text". */
	public List<String> getMessages() {
		return messages;
	}
}
