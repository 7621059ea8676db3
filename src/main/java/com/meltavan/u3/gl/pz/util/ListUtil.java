/*
 * Sorting and filtering for lists of maps. sort reorders the given list in place by
 * MapUtil.compare over the keys, while the filters build new lists and leave the input unchanged.
 */
package com.meltavan.u3.gl.pz.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ListUtil {
	/**
	 * 根据键值对列表排序
	 * @param list
	 * @param keys
	 */
	public static void sort(List<Map> list,final String keys) {
		// Collections.sort is stable, so maps that compare equal on the keys keep their existing
		// order.
		Collections.sort(list, new Comparator<Map>() {

			public int compare(Map lhs, Map rhs) {
				return MapUtil.compare(lhs, rhs, keys);
			}
		});
	}

	/**
	 * 找出不包含key的Map
	 * @param list
	 * @param key
	 * @return
	 */
	public static List<Map> filterByNoKey(Collection<Map> list, String key) {

		List<Map> filterList = new ArrayList<Map>();

		for (Map map : list) {
			// Tests only whether the key is present, so a key mapped to null still counts as
			// present and the map is left out.
			if (!map.keySet().contains(key)) {
				filterList.add(map);
			}
		}

		return filterList;
	}

	/**
	 * 找出包含key的Map
	 * @param list
	 * @param key
	 * @return
	 */
	public static List<Map> filterByHasKey(Collection<Map> list, String key) {
		List<Map> filterList = new ArrayList<Map>();
		for (Map map : list) {
			// Keeps maps in their input order, including those whose value for the key is null.
			if (map.keySet().contains(key)) {
				filterList.add(map);
			}
		}
		return filterList;
	}
}
