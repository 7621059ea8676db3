/*
 * Copies, removes, compares and orders values in raw maps keyed by field names, where a field list
 * is one string of names joined by ':'. The copyTo overloads turn both field strings into lists
 * through Key.parseKey, using currency and unit ids, and then call the list-based copy, which
 * pairs source and target names by position; the plain copy overloads split on ':' themselves.
 * getSortMap and MyComparator give a TreeMap ordered by colon-separated key segments, while
 * compare orders two maps by a chain of fields.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MapUtil {

	public static void copyTo(Map source, Map target, String fields,String curGuid,String uomGuid) {
		copyTo(source, fields, target, fields, curGuid, uomGuid);
	}

	/**
	 * Source and target are the same map, and the currency and unit ids come from that map's own
	 * cCurGUID and cUomGUID entries.
	 */
	public static void copyTo(Map map, String fields, String targetName) {
		copyTo(map, fields, map, targetName, (String) map.get("cCurGUID"),
				(String) map.get("cUomGUID"));
	}

	public static void copyTo(Map map, String fields, String targetField,String curGuid,String uomGuid) {
		copyTo(map, fields, map, targetField, curGuid, uomGuid);
	}
	
	public static void copyTo(Map source, String sourceF, Map target,
			String targetF, String curGuid, String uomGuid) {
		copy(source, Key.parseKey(sourceF, curGuid, uomGuid), target,
				Key.parseKey(targetF, curGuid, uomGuid));
	}

	public static void copy(Map source, Map target, String fields) {
		copy(source, fields, target, fields);
	}

	public static void copy(Map map, String sourceFields, String targetFields) {
		copy(map, sourceFields, map, targetFields);
	}

	public static void copy(Map source, String sourceF, Map target,
			String targetF) {
		List sourceFL = new ArrayList();
		String[] sourceFA = sourceF.split(":");
		for (String s : sourceFA) {
			sourceFL.add(s);
		}
		List targetFL = new ArrayList();
		String[] targetFA = targetF.split(":");
		for (String s : targetFA) {
			targetFL.add(s);
		}
		copy(source, sourceFL, target, targetFL);
	}

	public static void copy(Map source, List<String> sourceF, Map target,
			List<String> targetF) {
		// Names are paired by index, so both lists must be the same length or a bare
		// RuntimeException is thrown. A null source sets every target name to null. A null value
		// in a non-null source is skipped, so the target keeps its old value.
		if (sourceF.size() == targetF.size()) {
			Object value = null;
			if (source == null) {
				for (int i = 0; i < sourceF.size(); i++) {
					target.put(targetF.get(i), null);
				}
			} else {
				for (int i = 0; i < sourceF.size(); i++) {
					value = source.get(sourceF.get(i));
					if (value != null) {
						target.put(targetF.get(i), value);
					}
				}
			}
		} else {
			throw new RuntimeException();
		}
	}

	public static void remove(Map source, String delF) {
		for (String f : Key.parseKey(delF, "*", "*")) {
			source.remove(f);
		}
	}

	public static void remove(Map source, String amtF, String qty) {
		// Matching keys are gathered first and removed after the loop, because removing from the
		// key set while iterating over it would break the iteration. A null amtF drops every key
		// ending in AMT_F, and a null qty drops every key ending in QTY.
		List<Object> delF = new ArrayList<Object>();
		for (Object key : source.keySet()) {
			if (key != null
					&& (key.toString().endsWith("AMT_F") && amtF == null || key
							.toString().endsWith("QTY") && qty == null)) {
				delF.add(key);
			}
		}
		for (Object f : delF) {
			source.remove(f);
		}
	}

	public static boolean equal(Map source, Map target, String fields){
		// The result is true only when every listed field is non-null in both maps and the string
		// forms match, so "1" and Integer 1 count as equal. A list made only of ':' splits into no
		// names and returns false.
		boolean equal = false;
		if(source == null || target == null ){
			return false;
		}
		for(String key : fields.split(":") ){
			Object sourceF = source.get(key);
			Object targetF = target.get(key);
			if(sourceF == null || targetF == null || ! (sourceF.toString().equals(targetF.toString()) )){
				return false;
			}
			equal = true;
		}
		return equal;
	}
	
	public static Map<String, Map> getSortMap(){
		MyComparator comparator = new MyComparator();
		return new TreeMap<String, Map>(comparator);
	}

	public static class MyComparator implements Comparator<String> {
		/**
		 * Blank keys sort after all others. Keys are split on ':' and compared segment by segment
		 * as text, ignoring case. A key that runs out of segments first sorts first, so "a" comes
		 * before "a:b".
		 */
		public int compare(String o1, String o2) {
			if(StringUtil.isBlank(o1) && StringUtil.isBlank(o2)){
				return 0;
			}
			if(StringUtil.isBlank(o1)){
				return 1;
			}
			if(StringUtil.isBlank(o2)){
				return -1;
			}
			String[] o1s = o1.split(":");
			String[] o2s = o2.split(":");
			int i = 0;
			for(int length = o1s.length; i < length; i++){
				if(i == o2s.length){
					return 1;
				}
				if(StringUtil.isBlank(o1) && StringUtil.isBlank(o2)){
					continue;
				}
				if(StringUtil.isBlank(o1)){
					return 1;
				}
				if(StringUtil.isBlank(o2)){
					return -1;
				}
				int result = o1s[i].toLowerCase().compareTo(o2s[i].toLowerCase());
				if(result != 0){
					return result;
				}
			}
			if(i < o2s.length){
				return -1;
			}
			return 0;
		}
	}
	
	/**
	 * 比较两个Map在指定字段上的排序
	 * @param o1
	 * @param o2
	 * @param sortField
	 * @return int
	 */
	public static int compare(Map o1, Map o2, String sortField){
		// Null maps and null field values sort last. Fields are checked in order: two Numbers
		// compare by double value (Integer 10 after Long 9), and anything else by lower-cased text
		// ("10" before "9"). The first field that differs decides the result.
		if(o1==null) return 1;
		if(o2==null) return -1;
		String[] sortFields=sortField.split(":");
		int result=0;
		for (String fileld : sortFields) {
			Object f1=o1.get(fileld);
			Object f2=o2.get(fileld);
			if(f1==null&&f2==null) continue;
			if(f1==null) return 1;
			if(f2==null) return -1;
			if(f1 instanceof Number && f2 instanceof Number){
				double v1=((Number)f1).doubleValue();
				double v2=((Number)f2).doubleValue();
				if(v1<v2) result=-1;
				else if(v1>v2) result=1;
				else result=0;
			}else{
				String s1=f1.toString().toLowerCase();
				String s2=f2.toString().toLowerCase();
				result=s1.compareTo(s2);
			}
			if(result!=0) return result;
		}
		return result;
	}
	public static void main(String[] args) {
		// Prints [-1, 0, 14, 22, 4, 8], which shows that numeric keys are ordered as text.
		Map<String, Map> nl=MapUtil.getSortMap();
		nl.put("8", null);
		
		nl.put("22", null);
		nl.put("4", null);
		
		nl.put("-1", null);
		nl.put("0", null);
		nl.put("14", null);
		System.out.println(nl.keySet());
	}
}
