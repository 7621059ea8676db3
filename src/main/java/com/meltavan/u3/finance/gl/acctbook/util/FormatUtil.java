/*
 * Prepares query result rows for display. outputFormat(List) adds decimal-length settings to each
 * row map, may swap the summary text and blanks zero amounts, and outputFormat(Map,List) applies
 * per-field formatting patterns. addAcctAndItemsInfo copies account and item fields from one row
 * map into another.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3.finance.gl.acctcheck.plugin.OutputFormatPlugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FormatUtil {

	public static void outputFormat(List list){
		Map map = new HashMap();
		//格式化数据
		Prefer.reLoad("GL_ShowSettleType");
		Prefer.reLoad("GL_Param_CurrDecLen");
		Prefer.reLoad("GL_Param_PriceDecLen");
		Prefer.reLoad("GL_Param_QtyDecLen");
		String gl_showSettleType = Prefer.get("GL_ShowSettleType");
		String gl_param_currDecLen = Prefer.get("GL_Param_CurrDecLen");
		String gl_param_priceDecLen = Prefer.get("GL_Param_PriceDecLen");
		String gl_param_qtyDecLen = Prefer.get("GL_Param_QtyDecLen");
		for(Iterator iter = list.iterator(); iter.hasNext();) {
			Map res = (Map) iter.next();
			boolean isSetType = false;
			res.put("GL_Param_CurrDecLen", gl_param_currDecLen);
			res.put("GL_Param_PriceDecLen", gl_param_priceDecLen);
			res.put("GL_Param_QtyDecLen", gl_param_qtyDecLen);
			// The summary swap needs both a non-blank cVouGUID in the row and the
			// GL_ShowSettleType preference equal to 'y'.
			if(StringUtil.isNotBlank((String)res.get("cVouGUID")) &&  "y".equals(gl_showSettleType)){
				isSetType = true;
			}
			for(Object key : res.keySet()) {
				// 设置为显示结转类型时,用cSummDispName替换摘要
				if(isSetType && key.toString().equals("cSummary")) {
					res.put("cSummary", res.get("cSummDispName"));
					continue;
				}
				// 数量、金额等字段值为0时置空,非空的ER不处理
				if(!(key.toString().equals("ER") && StringUtil.isNotBlank((String) res.get(key)))
						&& (key.toString().endsWith("QTY") || key.toString().endsWith("AMT")
						|| key.toString().endsWith("AMT_F")
						|| key.toString().equals("iDayRemain")
						|| key.toString().equals("iCreditBal")
						|| key.toString().equals("iDebitBal")
						|| key.equals("ye") || key.toString().endsWith("Init")
						||key.toString().endsWith("UP")|| (res.get(key) instanceof BigDecimal))){

					// Zero is tested numerically on the value's string form, so 0, 0.00 and
					// BigDecimal zero all become null while 12.50 stays. A non-numeric string
					// under a matching name makes the BigDecimal constructor throw
					// NumberFormatException.
					if(res.get(key) != null && new BigDecimal(res.get(key).toString()).compareTo(BigDecimal.ZERO) == 0){
						res.put(key, null);
					}

				}
			}
		}
	}

	public static void outputFormat(Map formats,List list){
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			Map res = (Map) iterator.next();
			for(Object key : res.keySet()) {
				// Only keys present in formats are touched; each value is replaced by the plugin's
				// result for that value and its pattern string.
				if(formats.containsKey(key))
					res.put(key, OutputFormatPlugin.doFormat(res.get(key), formats.get(key).toString()));
			}
		}
	}

	/**
	 * 把原有账号信息，辅助核算信息添加到新增的账套信息中去
	 * @param target 目标集
	 * @param source 原始集
	 * @param orderStr 字段列表 例子 a,b,c
	 */
	public static void addAcctAndItemsInfo(Map target, Map source,String orderStr){
		String[] orders = orderStr.split(",");
		for (String key : orders) {
			// Every 'Code' in the key becomes 'Name', so a list holding cDeptCode copies both
			// cDeptCode and cDeptName. A key without 'Code' is simply copied twice.
			String value = key.replace("Code", "Name");
			target.put(key, source.get(key));
			target.put(value, source.get(value));
		}
		// 账户编码
		target.put("acctcode", source.get("acctcode"));
		// The source's acctcode is stored under both spellings.
		target.put("acctCode", source.get("acctcode"));
		target.put("acctName", source.get("acctName"));
	}
}
