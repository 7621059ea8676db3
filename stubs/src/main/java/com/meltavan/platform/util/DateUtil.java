// Stand-in for the platform's DateUtil: dates as yyyy-MM-dd text, and today.
package com.meltavan.platform.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static Date str2Date(String s) {
		try {
			return s == null || s.trim().length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("not a date: " + s);
		}
	}

	public static String date2Str(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	public static String today() {
		return date2Str(new Date());
	}

	public static boolean is1After2(Date d1, Date d2) {
		return d1.after(d2);
	}
}
