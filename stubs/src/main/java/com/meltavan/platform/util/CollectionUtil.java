// Stand-in for the platform's CollectionUtil: typed reads from a map.
package com.meltavan.platform.util;

import java.math.BigDecimal;
import java.util.Map;

public class CollectionUtil {
	public static BigDecimal getBigDecimal(Map map, String key) {
		return MathUtil.getBigDecimal(map == null ? null : map.get(key));
	}
}
