// Stand-in for the platform's PrintFormat: number patterns per column, from a base pattern and a decimal count.
package com.meltavan.platform.print.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.meltavan.platform.preference.Prefer;

public class PrintFormat {
	/**
	 * For each column of format or decLen: its pattern (default "0") with the decimals that decLen
	 * gives, a preference name (e.g. GL_Param_CurrDecLen) or a number; "#,##0.00" with 4 gives
	 * "#,##0.0000". Without a decimal count the pattern stays as given.
	 */
	public static Map<String, String> getStaticFormat(Map<String, String> format, Map<String, String> decLen) {
		Set<String> cols = new LinkedHashSet<String>();
		if (format != null) {
			cols.addAll(format.keySet());
		}
		if (decLen != null) {
			cols.addAll(decLen.keySet());
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String col : cols) {
			String pattern = format == null || StringUtils.isBlank(format.get(col)) ? "0" : format.get(col);
			int dec = decimals(decLen == null ? null : decLen.get(col));
			if (dec >= 0) {
				pattern = StringUtils.substringBefore(pattern, ".") + (dec > 0 ? "." + StringUtils.repeat("0", dec) : "");
			}
			result.put(col, pattern);
		}
		return result;
	}

	private static int decimals(String name) {
		if (StringUtils.isBlank(name)) {
			return -1;
		}
		String value = null;
		try {
			value = Prefer.get(name);
		} catch (RuntimeException e) {
			// no preferences: name may still be a number
		}
		try {
			return Integer.parseInt((value == null ? name : value).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
