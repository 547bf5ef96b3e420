/*
 * Stand-in for the batch framework's step argument list: named string arguments.
 */
package com.hisun.hilib;

import java.util.HashMap;
import java.util.Map;

public class HiATLParam {

	private final Map<String, String> args = new HashMap<String, String>();

	public void put(String name, String value) {
		args.put(name, value);
	}

	public String get(String name) {
		return args.get(name);
	}
}
