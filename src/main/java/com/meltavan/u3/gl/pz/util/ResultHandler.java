/*
 * Collapses neighbouring rows of a voucher-line result list by adding their BigDecimal columns
 * into the later row. mergeByVou groups by voucher alone, and mergeByVouAndItem groups by voucher
 * plus a set of item columns. Both can sort by cVouGUID first, because only adjacent rows are
 * compared, and they sort the passed list and change its rows in place. addAcctAndItemsInfo copies
 * account or item code and name columns onto opening-balance rows.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResultHandler {
	
	/**
	 * 合并相同的凭证。
	 * @param origRows
	 * @param isSort
	 * @param excludeDataBegin
	 * @param excludeDataEnd
	 * @return
	 */
	public static List<Map> mergeByVou(List<Map> origRows, boolean isSort, boolean excludeDataBegin, String excludeDataEnd) {
		List<Map> result = null;
		// Zero or one row returns the same list without copying.
		if (origRows.size() <= 1) {
			return origRows;
		} else {
			if (isSort) {
				// A null cVouGUID sorts after a non-null one, so such rows gather at the end.
				Collections.sort(origRows, new Comparator() {
					public int compare(Object left, Object right) {
						String leftValue = (String) ((Map) left).get("cVouGUID");
						String rightValue = (String) ((Map) right).get("cVouGUID");
						if (leftValue == null || rightValue == null) {
							return leftValue == null ? (rightValue == null ? 0 : 1) : -1;
						} else {
							return leftValue.compareTo(rightValue);
						}

					}
				});
			}
			result = new ArrayList();
			// Walks each pair (i, i+1). When both rows share a voucher, preRow's BigDecimal values
			// are added into nexRow and preRow is dropped, so the total moves forward and the last
			// row of each run is the one kept. Rows A1(5), A2(7), B(1) give [A2(12), B(1)].
			for (int i = 0; i < origRows.size() - 1; i++) {
				Map preRow = origRows.get(i);
				Map nexRow = origRows.get(i + 1);
				String preVouGuid = (String) preRow.get("cVouGUID");
				String nexVouGuid = (String) nexRow.get("cVouGUID");
				if (preVouGuid == null || nexVouGuid == null) {
					result.add(preRow);
				} else {
					if (preVouGuid.equals(nexVouGuid)) {
						Iterator it = preRow.keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object value = preRow.get(key);
							if (value instanceof BigDecimal) {
								// When excludeDataBegin is true, keys starting with excludeDataEnd
								// are skipped, so nexRow keeps its own value for them. Only keys
								// whose preRow value is a BigDecimal are summed.
								if (excludeDataBegin && key.toString().startsWith(excludeDataEnd)) {
									continue;
								}
								nexRow.put(key, MathUtil.add(preRow, nexRow, key.toString()));
							}
						}
					} else {
						result.add(preRow);
					}
				}
				// On the last pair, the final row is always appended, whether or not it absorbed
				// earlier rows.
				if (i == origRows.size() - 2) {
					result.add(nexRow);
				}

			}
		}
		return result;
	}

	/**
	 * 合并相同会计凭证下的所有分录中的相同分录的方法
	 * 即使只有一条分录的凭证，根据mxz列表的时候也要作为子节点显示
	 * @param rows
	 * @param items
	 * @param isSort
	 * @param excludeDataBegin
	 * @param excludeDataEnd
	 * @return
	 */
	public static List<Map> mergeByVouAndItem(List<Map> rows, List<Map> items, boolean isSort, boolean excludeDataBegin, String excludeDataEnd) {
		String itemKeys = null;
		for (Map item : items) {
			// Joins each item's cHsxmFName with commas; an empty items list leaves itemKeys null.
			itemKeys = itemKeys == null ? (String) item.get("cHsxmFName") : itemKeys + "," + item.get("cHsxmFName");
		}
		return mergeByVouAndItem(rows, itemKeys, isSort, excludeDataBegin, excludeDataEnd);
	}
			
	/**
	 * 合并相同会计凭证下的所有分录中的相同分录的方法
	 * 即使只有一条分录的凭证，根据mxz列表的时候也要作为子节点显示
	 * @param origRows
	 * @param itemKeys
	 * @param isSort
	 * @param excludeDataBegin
	 * @param excludeDataEnd
	 * @return
	 */
	public static List<Map> mergeByVouAndItem(List<Map> origRows, String itemKeys, boolean isSort, boolean excludeDataBegin, String excludeDataEnd) {
		List<Map> result = null;
		if (origRows.size() <= 1) {
			return origRows;
		} else {
			if (isSort) {
				Collections.sort(origRows, new Comparator() {
					public int compare(Object left, Object right) {
						String leftValue = (String) ((Map) left).get("cVouGUID");
						String rightValue = (String) ((Map) right).get("cVouGUID");
						if (leftValue == null || rightValue == null) {
							return leftValue == null ? (rightValue == null ? 0 : 1) : -1;
						} else {
							return leftValue.compareTo(rightValue);
						}
						
					}
				});
			}
			result = new ArrayList();
			for (int i = 0; i < origRows.size() - 1; i++) {
				Map preRow = origRows.get(i);
				Map nexRow = origRows.get(i + 1);
				String preVouGuid = (String) preRow.get("cVouGUID");
				String nexVouGuid = (String) nexRow.get("cVouGUID");
				if (preVouGuid == null) {
					result.add(preRow);
				} else if (nexVouGuid == null) { // 处理期初利润分配与nexRow出现空指针的情况
					result.add(preRow);
					result.add(nexRow);
					i++;
				} else if (preVouGuid.equals(nexVouGuid)) {
					boolean equalFlag = true;
					// Rows merge only when every listed item column is non-null in preRow and
					// equal to the one in nexRow; otherwise preRow is kept as it is.
					for (String key : itemKeys.split(",")) {
						String preItemGuid = (String) preRow.get(key);
						String nexItemGuid = (String) nexRow.get(key);
						if (preItemGuid == null || preItemGuid == null) {
							equalFlag = false;
							break;
						} else if (!preItemGuid.equals(nexItemGuid)) {
							equalFlag = false;
							break;
						}
					}
					
					if (equalFlag) {
						Iterator it = preRow.keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object value = preRow.get(key);
							if (value instanceof BigDecimal) {
								if (excludeDataBegin && key.toString().startsWith(excludeDataEnd)) {
									continue;
								}
								nexRow.put(key, MathUtil.add(preRow, nexRow, key.toString()));
							}
						}
					} else {
						result.add(preRow);
					}
				} else {
					result.add(preRow);
				}
				if (i == origRows.size() - 2) {
					// On the last pair, the final row is always appended, just as in mergeByVou.
					result.add(origRows.get(i + 1));
				}
				
			}
		}
		return result;
	}

	/**
	 * 获得损益表的期初没值帐簿的科目信息
	 * 
	 * @param accountInfoMap
	 * @return
	 */
	public static List<Map> getNoHappenInitInfo(Object accountInfoMap) {
		return null;
	}

	/**
	 * 解析科目等级参数，分录不做删除。
	 * @param rows 要解析的分录
	 * @param acctTotalLv 科目总分类的等级
	 * @param acctDlTtleLv 二级帐明细的等级.
	 */
	public static void delByAcctLevel(List<Map> rows, String acctTotalLv, String acctDlTtleLv) {
		int end = 0, begin = 99999;
		if (StringUtil.isNotBlank(acctTotalLv)) {
			begin = Integer.parseInt(acctTotalLv);
		}

		if (StringUtil.isNotBlank(acctDlTtleLv)) {
			end = Integer.parseInt(acctDlTtleLv);
		}
	}
	/**
	 * 添加科目信息或是辅助核算信息, 如果不是期初余额不处理
	 * 
	 * @param target
	 * @param source
	 * @param key 以逗号分隔的多个key
	 * @param inforClsGuidType
	 * @param accountType
	 */
	public static void addAcctAndItemsInfo(Map target, Map source, String key, String inforClsGuidType,
			String accountType) {
		// Only rows whose cSummary is exactly "期初余额" are changed. With inforClsGuidType "true",
		// each comma-separated key is copied together with the same key after "Code" is replaced
		// by "Name", so "cDeptCode" also copies "cDeptName". With accountType "true", the source
		// acctcode is stored under both acctcode and acctCode.
		if (!"期初余额".equals((String) target.get("cSummary"))) {
			return;
		}

		if ("true".equals(inforClsGuidType)) {
			String[] keyArr = key.split(",");
			for (String key0 : keyArr) {
				String key1 = key0.replace("Code", "Name");
				target.put(key0, source.get(key0));
				target.put(key1, source.get(key1));
			}
		}

		if ("true".equals(accountType)) {
			target.put("acctcode", source.get("acctcode"));
			target.put("acctCode", source.get("acctcode"));
			target.put("acctName", source.get("acctName"));
		}
	}
	
}
