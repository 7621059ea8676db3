// Stand-in for the platform's CsUtil: parses plug-in settings written as lists ("a,b" or "a;b")
// and as attribute maps ("key:value;key2:value2", "=" also separating key from value).
package com.meltavan.platform.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CsUtil {
	public static String[] splitString(String value) {
		List<String> items = new ArrayList<String>();
		for (String s : (value == null ? "" : value).split("[,;]")) {
			if (s.trim().length() > 0) {
				items.add(s.trim());
			}
		}
		return items.toArray(new String[items.size()]);
	}

	public static Map<String, String> buildAttributeMap(String value) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : (value == null ? "" : value).split(";")) {
			String[] kv = pair.split("[:=]", 2);
			if (kv.length == 2 && kv[0].trim().length() > 0 && kv[1].trim().length() > 0) {
				map.put(kv[0].trim(), kv[1].trim());
			}
		}
		return map;
	}
}
