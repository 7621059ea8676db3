// Stand-in for the platform's MathUtil: numbers read from any value (blank is zero) and printed plainly.
package com.meltavan.platform.util;

import java.math.BigDecimal;

public class MathUtil {
	public static BigDecimal getBigDecimal(Object o) {
		if (o == null || o.toString().trim().length() == 0) {
			return BigDecimal.ZERO;
		}
		return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString().trim());
	}

	public static int getInt(Object o) {
		return getBigDecimal(o).intValue();
	}

	public static String toPlainString(Object o) {
		return getBigDecimal(o).toPlainString();
	}
}
