/*
 * Copies, removes and compares values in untyped maps, where a key string is expanded by
 * Key.parseKey into lists of map keys that are matched up by position. The copy overloads all
 * funnel into the six-argument copy, which takes the currency and unit ids either from the caller
 * or from the source map. remove uses the same key parsing, and getInitByRow builds on remove.
 * equal and compare instead split their key string on colons and never call Key.parseKey.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map的操作类，常用于借贷发生额的操作
 * 
 */
public class MapUtil {

	/**
	 * 拷贝属性
	 * 
	 * @param source
	 * @param target
	 * @param keys
	 */
	public static void copy(Map source, Map target, String keys) {
		// The same key string is used for both sides, so each parsed key is copied onto itself in
		// the target.
		copy(source, keys, target, keys);
	}

	public static void copy(Map source, String sourceKey, Map target,
			String targetKey) {
		// A null source still reaches the full copy, which then fills the target keys with null
		// instead of skipping them.
		if (source == null) {
			copy(source, sourceKey, target, targetKey, null, null);
		} else {
			// The currency and unit ids are read from the source map under cCurUID and cUomGUID.
			copy(source, sourceKey, target, targetKey,
					(String) source.get("cCurUID"),
					(String) source.get("cUomGUID"));
		}

	}

	public static void copy(Map source, Map target, String keys, String curUid,
			String uomGuid) {
		copy(source, keys, target, keys, curUid, uomGuid);
	}

	public static void copy(Map source, String sourceKeys, Map target,
			String targetKeys, String curUid, String uomGuid) {
		// Returns silently for a null target or a blank key string.
		if (target == null || StringUtil.isBlank(sourceKeys)
				|| StringUtil.isBlank(targetKeys)) {
			return;
		}
		if (StringUtil.isNotBlank(sourceKeys) && StringUtil.isNotBlank(targetKeys)) {
			List sourceKeyList = Key.parseKey(sourceKeys, curUid, uomGuid);
			List targetKeyList = Key.parseKey(targetKeys, curUid, uomGuid);
			// Source and target keys pair up by index, so lists of different size throw a
			// RuntimeException with no message rather than copying only part of them.
			if (sourceKeyList.size() == targetKeyList.size()) {
				if (source == null) {
					// 源为空，根据key值初始化target
					for (int i = 0; i < sourceKeyList.size(); i++) {
						target.put(targetKeyList.get(i), null);
					}
				} else {
					for (int i = 0; i < sourceKeyList.size(); i++) {
						// Existing target values are overwritten, and a key missing from source
						// also becomes null in target.
						target.put(targetKeyList.get(i), source
								.get(sourceKeyList.get(i)));
					}
				}
			} else {
				throw new RuntimeException();
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * 删除不需要的key
	 * 
	 */
	public static void remove(Map target, String keys) {
		// Parses with "true" as both id arguments, then removes each resulting key; keys that
		// target lacks are ignored.
		List keyList = Key.parseKey(keys, "true", "true");
		for (int i = 0; i < keyList.size(); i++) {
			target.remove(keyList.get(i));
		}
	}

	/**
	 * 判断两个Map在keys中的属性值是否相等
	 * 
	 * @return false 当其中一个属性，有一个为Null或两个都不为null但值不等的话
	 */
	public static boolean equal(Map left, Map right, String keyString) {
		boolean result = false;
		if (left == null || right == null) {
			return result;
		}
		// Keys are colon-separated and values are compared by toString, so BigDecimal 1.0 and 1.00
		// differ while Integer 1 and String "1" match; any null value makes the result false.
		String[] keys = keyString.split(":");
		for (String key : keys) {
			Object leftValue = left.get(key);
			Object rightValue = right.get(key);
			if(leftValue==null || rightValue==null){
				return false;
			}
			if(leftValue.toString().equals(rightValue.toString())){
				result=true;
			}else{
				return false;
			}
			
		}
		return result;
	}

	/**
	 * 按keys中的属性值依次比较两个Map
	 * 
	 * @param left
	 * @param right
	 * @param keys
	 * @return
	 */
	public static int compare(Map left, Map right, String keys) {
		// A null map sorts after a non-null one; a null left gives 1 even when right is also null.
		if (left == null) {
			return 1;
		} else if (right == null) {
			return -1;
		} else {
			String[] keyArray = keys.split(":");
			int result = 0;
			for (String key : keyArray) {
				// Values are cast to String, so a non-String value throws ClassCastException. A
				// null value sorts after a present one, and the first key with a non-zero result
				// decides: for keys "a:b" with equal a and b of "x" against "y", the result is
				// negative.
				String leftValue = (String) left.get(key);
				String rightValue = (String) right.get(key);
				if (leftValue == null && rightValue == null) {
					continue;
				}
				if (leftValue == null) {
					result = 1;
				} else if (rightValue == null) {
					result = -1;
				} else {
					result = leftValue.compareTo(rightValue);
				}
				if (result != 0) {
					break;
				}
			}
			return result;
		}

	}

	/**
	 * Builds a fresh map that starts with iInitDir "平", lets the row's own values overwrite it,
	 * then drops the keys parsed from the debit and credit patterns; the passed row itself is not
	 * changed.
	 */
	public static Map getInitByRow(Map row) {
		Map init = new HashMap();
		init.put("iInitDir", "平");
		if (row == null) {
			return init;
		}
		init.putAll(row);
		remove(init, "{iDebit}:{iCredit}");
		return init;

	}

	public static void main(String[] args) {
	}

}
