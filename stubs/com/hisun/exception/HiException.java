/*
 * Stand-in for the batch framework's exception class: only the members the batch steps call.
 */
package com.hisun.exception;

public class HiException extends Exception {

	public HiException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Wraps a cause under an error code; the code leads the message. */
	public static HiException makeException(String code, Throwable cause) {
		return new HiException(code + " " + cause, cause);
	}
}
