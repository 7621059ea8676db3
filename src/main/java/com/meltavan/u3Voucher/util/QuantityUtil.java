/*
 * Sets the debit or credit quantity and unit price of a voucher line, converting the quantity into
 * the account's unit first. setQuantity packs the unit, the quantity from ApUtil.getNumber and
 * that side's foreign amount into a map, convert adjusts the quantity, and the result is written
 * back to the line. setDebitQuantity and setCreditQuantity only choose the side.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <B>类名</B>：QuantityUtil<BR>
 * <B>概要说明</B>：数量帮助类
 */
public class QuantityUtil {

	/**
	 * <p>Description: 设置数量</p>
	 * 
	 * @param map 来源记录
	 * @param invGUID 存货ID
	 * @param unit 计量单位
	 * @param qty 数量
	 * @param debit true 借方，false 贷方
	 * @return 输出设置数量后的Map
	 */
	public static Map<String, Object> setQuantity(Map<String, Object> map, Object invGUID, Object unit, Object qty, boolean debit) {

		Map source = new HashMap();
		source.put("unit", unit);
		source.put("qty", ApUtil.getNumber(qty));
		source.put("amt_f", map.get(debit ? "iDebitAMT_F" : "iCreditAMT_F"));
		Map param = convert(map,source, invGUID);
		if (param != null) {
			map.put(debit ? "iDebitQTY" : "iCreditQTY", param.get("qty"));
			// The unit price uses the converted quantity, so it is expressed per account unit.
			map.put("iUnitPrice", ApUtil.division(map.get(debit ? "iDebitAMT_F" : "iCreditAMT_F"), param.get("qty")));
		}
		return map;
	}

	public static Map<String, Object> setDebitQuantity(Map<String, Object> map, Object invGUID, Object unit, Object qty) {
		return setQuantity(map, invGUID, unit, qty,true);
	}

	public static Map<String, Object> setCreditQuantity(Map<String, Object> map, Object invGUID, Object unit, Object qty) {
		return setQuantity(map, invGUID, unit, qty,false);
	}

	/**
	 * <p>Description: 设置科目辅助单位的信息</p>
	 * 
	 * @param map 来源记录
	 * @param source 数量信息
	 * @param invGUID 存货ID
	 * @return 输出辅助单位的信息
	 */
	private static Map<String, Object> convert(Map<String, Object> map,Map<String, Object> source, Object invGUID) {
		Map glac = ApUtil.loadMain("GL_Account", "cGUID", CollectionUtil.getString(map, "cAcctGUID"));
		// Without an account record or an account unit, the quantity is left as given.
		if (glac == null || glac.isEmpty())
			return source;
		if (glac.get("cUOMGUID") == null)
			return source;
		Object coatguid = glac.get("cUOMGUID");
		boolean flag = !(CollectionUtil.getString(glac, "cUOMGUID").equalsIgnoreCase(CollectionUtil.getString(source, "unit")));
		// Conversion happens only when a unit was supplied and differs from the account unit,
		// ignoring case. The quantity is then passed through ApUtil.division with iChangeRate from
		// the u3_voucher.unit_sp06 row for this stock item and account unit. If no such row
		// exists, the quantity is left unchanged.
		if (source.get("unit") != null && flag) {
			DbSvr dbservice = (DbSvr) Context.getBean("dbsvr");
			// 存货成本单位转换率
			Map record = dbservice.queryFirstRow("u3_voucher.unit_sp06", new Object[] { invGUID, coatguid });
			if (record == null || record.isEmpty())
				return source;
			source.put("qty", ApUtil.division(source.get("qty"), record.get("iChangeRate")));
		}
		return source;
	}
}
