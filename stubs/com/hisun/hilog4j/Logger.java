/*
 * Stand-in for the batch framework's logger: info lines go to standard error.
 */
package com.hisun.hilog4j;

public class Logger {

	public boolean isInfoEnabled() {
		return true;
	}

	public void info(String line) {
		System.err.println("INFO " + line);
	}
}
