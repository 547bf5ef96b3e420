/*
 * Stand-in for the batch framework's period step: the bounds of the period after the one
 * holding a date. Period codes: w week (Monday-Sunday), t ten days (1-10, 11-20, 21-end),
 * m month, s quarter, h half year, y year; any other code adds a message and writes nothing.
 */
package com.hisun.atc;

import com.hisun.atc.common.HiATCUtils;
import com.hisun.hilib.HiATLParam;
import com.hisun.message.HiETF;
import com.hisun.message.HiMessageContext;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class GetNextPeriod {

	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("uuuuMMdd");

	/** Args CurTime (yyyyMMdd) and Period; writes the bounds into the fields named by BegDate and EndDate. */
	public int execute(HiATLParam args, HiMessageContext ctx) {
		LocalDate cur = LocalDate.parse(args.get("CurTime"), YMD);
		String period = args.get("Period");
		int months = "m".equals(period) ? 1 : "s".equals(period) ? 3 : "h".equals(period) ? 6 : "y".equals(period) ? 12 : 0;
		LocalDate beg;
		LocalDate end;
		if ("w".equals(period)) {
			beg = cur.with(DayOfWeek.MONDAY).plusWeeks(1);
			end = beg.plusDays(6);
		} else if ("t".equals(period)) {
			if (cur.getDayOfMonth() <= 10) {
				beg = cur.withDayOfMonth(11);
				end = cur.withDayOfMonth(20);
			} else if (cur.getDayOfMonth() <= 20) {
				beg = cur.withDayOfMonth(21);
				end = cur.withDayOfMonth(cur.lengthOfMonth());
			} else {
				beg = cur.withDayOfMonth(1).plusMonths(1);
				end = beg.withDayOfMonth(10);
			}
		} else if (months > 0) {
			int startMonth = (cur.getMonthValue() - 1) / months * months + 1;
			beg = cur.withDayOfMonth(1).withMonth(startMonth).plusMonths(months);
			end = beg.plusMonths(months).minusDays(1);
		} else {
			HiATCUtils.addMsg(ctx, "ATC00001", new String[] { "PERIOD " + period + " NOT SUPPORTED!" });
			return -1;
		}
		HiETF body = ctx.getCurrentMsg().getETFBody();
		body.setChildValue(args.get("BegDate"), beg.format(YMD));
		body.setChildValue(args.get("EndDate"), end.format(YMD));
		return 0;
	}
}
