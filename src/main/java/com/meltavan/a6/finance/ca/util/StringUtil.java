/*
 * Joins strings with a separator and turns possibly null objects into strings.
 */
package com.meltavan.a6.finance.ca.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StringUtil {
	/**
	 * Appends the separator after every item and cuts the last one off, so ["a","b"] with ","
	 * gives "a,b"; an empty list gives "".
	 */
	public static String join(List<String> list, String seperator) {
		if(list.isEmpty()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for(String str : list) {
			sb.append(str).append(seperator);
		}
		return sb.substring(0, sb.length() - seperator.length());
	}

	public static String join(String[] arr, String seperator) {
		return join(Arrays.asList(arr), seperator);
	}

	/**
	 * Every map must hold a non-null value under key, since each value is read with toString.
	 */
	public static String join(List<Map> users, String key, String seperator) {
		List<String> strs = new ArrayList<String>();
		for(Map map : users) {
			strs.add(map.get(key).toString());
		}
		return join(strs, seperator);
	}

	public static String getString(Object obj) {
		String str = "";
		if(obj != null) {
			str = obj.toString();
		}
		return str;
	}

}
