/*
 * Sorts, inserts into and filters lists of row maps. Ordering uses MapUtil.compare over a
 * colon-separated key list, and matching uses Key.getKey.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ListUtil {
	
	/**
	 * 排序
	 * @param datas 数据链表
	 * @param keys iassnumber:cTrader
	 */
	public static void sort(List<Map> datas, final String keys) {
		// Collections.sort is stable, so rows that compare equal keep their order.
		Collections.sort(datas, new Comparator<Map>() {
			public int compare(Map o1, Map o2) {
				return MapUtil.compare(o1, o2, keys);
			}
		});
	}
	
	/**
	 * 添加到sort状态的list中<br>
	 * 与已有元素相等时插入到其后<br>
	 */
	public static void add(Map map , List<Map> list , String keys){
		int i = 0;
		// Scans linearly for the first row that sorts after map. The list must already be sorted
		// by the same keys, and an empty list gets map at index 0.
		for (i=0; i<list.size() ; i++) {
			Map someDoc = list.get(i);
			if (MapUtil.compare(map, someDoc, keys) >= 0) continue;
			break;
		}
		list.add(i,map);
	}

	public static List<Map> filterByKeyValue(Collection<Map> list,String keyStr,Object value){
		List<Map> result = new ArrayList<Map>();
		for (Map map : list) {
			// Matching compares value with the joined key string, such as '1:null' for a two-part
			// key, so a null value matches nothing.
			if(value == null || !value.equals(Key.getKey(map, keyStr))) continue;
			result.add(map);
		}
		return result;
	}
	
	/**
	 * 获取所有不包含key的数据
	 */
	public static List<Map> filterByNoKey(Collection<Map> list,String key){
		List<Map> result = new ArrayList<Map>();
		for (Map map : list) {
			// Presence is checked by key, so a key mapped to null still counts.
			if(map.keySet().contains(key)) continue;
			result.add(map);
		}
		return result;
	}
	
	/**
	 * 获取所有包含key的数据
	 */
	public static List<Map> filterByHasKey(Collection<Map> list,final String key){
		List<Map> result = new ArrayList<Map>();
		for (Map map : list) {
			if(!map.keySet().contains(key)) continue;
			result.add(map);
		}
		return result;
	}
}
