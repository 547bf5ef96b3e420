/*
 * Stand-in for the batch framework's expression functions: CALCDATE only.
 */
package com.hisun.hiexpression;

import com.hisun.exception.HiException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class HiExpBasicFunctions {

	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuuMMdd");

	/** args {yyyyMMdd, "+" or "-", "d", days}: that date moved by that many days. */
	public static String CALCDATE(Object ctx, String[] args) throws HiException {
		try {
			long days = Long.parseLong(args[3]);
			LocalDate date = LocalDate.parse(args[0], YMD);
			return ("-".equals(args[1]) ? date.minusDays(days) : date.plusDays(days)).format(YMD);
		} catch (RuntimeException e) {
			throw HiException.makeException("CALCDATE", e);
		}
	}
}
