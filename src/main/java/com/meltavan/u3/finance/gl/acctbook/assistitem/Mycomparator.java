/*
 * Orders row maps ascending by iMonth parsed as an int, so 3 sorts before 11; a missing or
 * non-numeric iMonth throws.
 */
package com.meltavan.u3.finance.gl.acctbook.assistitem;

import java.util.Comparator;
import java.util.Map;

class Mycomparator implements Comparator {
	@Override
	public int compare(Object obj1, Object obj2) {
		Map map1 = (Map) obj1;
		Map map2 = (Map) obj2;
		if (Integer.parseInt(map1.get("iMonth").toString()) > Integer
				.parseInt(map2.get("iMonth").toString())) {
			return 1;
		}
		if (Integer.parseInt(map1.get("iMonth").toString()) < Integer
				.parseInt(map2.get("iMonth").toString())) {
			return -1;
		}
		return 0;
	}
}
