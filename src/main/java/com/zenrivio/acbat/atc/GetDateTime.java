/*
 * Returns the current local time as a 14-digit yyyyMMddHHmmss string, which the batch writes into
 * TM_SMP columns.
 */
package com.zenrivio.acbat.atc;

import com.hisun.exception.HiException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GetDateTime {
	
	public static String getTimeStamp() throws HiException {
        Calendar ca = Calendar.getInstance();
        Date dt = ca.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(dt);
    }
}
