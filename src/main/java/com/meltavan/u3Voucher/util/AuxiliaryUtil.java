/*
 * Builds the auxiliary accounting values for a voucher line. The u3_voucher.auxiliary query reads
 * the fields configured for the line's cAcctGUID, each field is filled from the source record, and
 * the resulting map is stored in the target under "auxiliary". An optional relation map, keyed by
 * voucher field with the source field as its value, changes which source key a value is read from.
 * relation and getRelationMap build such one-entry maps.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <B>类名</B>：AuxiliaryUtil<BR>
 * <B>概要说明</B>：辅助核算帮助类
 */
public class AuxiliaryUtil {

	/**
	 * <p>Description: 设置科目辅助核算信息</p>
	 * 
	 * @param source 来源记录
	 * @param target 需要设置辅助核算的记录
	 * @return 输出设置辅助核算后的Map
	 */
	public static Map<String, Object> setAuxiliary(Map source, Map<String, Object> target) {
		return setAuxiliary(source, target, null);
	}

	/**
	 * <p>Description: 设置科目辅助核算信息</p>
	 * 
	 * @param source 来源记录
	 * @param target 需要设置辅助核算的记录
	 * @param relation 辅助核算字段与来源字段的对应关系
	 * @return 输出设置辅助核算后的Map
	 */
	public static Map<String, Object> setAuxiliary(Map source, Map<String, Object> target, Map<String, String> relation) {
		String accountId = CollectionUtil.getString(target, "cAcctGUID");
		DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
		List fields = dbservice.queryForList("u3_voucher.auxiliary", new Object[] { accountId });
		if (fields == null && fields.size() == 0)
			return target;
		Map auxiliary = new HashMap();
		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			Map field = (Map) iterator.next();
			// Every configured row must carry a "field" column, whose text is used as the
			// auxiliary key.
			String fieldname = field.get("field").toString();
			// A field that appears as a relation value is skipped. With relation {x: y} and
			// configured fields x and y, auxiliary gets x = source[y] and has no y entry.
			if (relation != null && Arrays.asList(relation.values().toArray()).indexOf(fieldname) >= 0)
				continue;
			auxiliary.put(fieldname, source.get(getField(fieldname, relation)));
		}

		target.put("auxiliary", auxiliary);
		return target;
	}

	/**
	 * <p>Description: 设置对应关系</p>
	 * 
	 * @param voucher
	 * @param bill
	 * @return
	 */
	public static Map<String, String> relation(String voucher, String bill) {
		Map<String, String> result = new HashMap();
		result.put(voucher, bill);
		return result;
	}

	/**
	 * <p>Description: 取一条对方辅助核算单据字段与凭单分录字段关系记录</p>
	 * 
	 * @param relation
	 * @param vouchertype
	 * @param vultype
	 * @return
	 */
	public static Map<String, String> getRelationMap(Map relation, String vouchertype, String vultype) {
		// Looks up the bill field mapped to vouchertype and returns it keyed to vultype. For
		// example, {T: c} with vouchertype T and vultype v gives {c: v}. A missing or empty
		// mapping gives an empty map.
		Map<String, String> result = new HashMap();
		String key;
		if (relation.get(vouchertype) == null)
			key = "";
		else
			key = (relation.get(vouchertype)).toString();
		if (!"".equalsIgnoreCase(key))
			result.put(key, vultype);
		return result;
	}

	/**
	 * With no relation, or no entry for this field, the value is read from the source under the
	 * field's own name.
	 */
	private static String getField(String field, Map<String, String> relation) {
		if (relation == null || relation.isEmpty())
			return field;
		String result = relation.get(field);
		return result == null ? field : result;
	}
}
