/*
 * Post-processes balance and ledger report rows grouped by the first union column. Each group
 * subtotal row takes the balance of the row above it, and those balances accumulate into a grand
 * total written to the last row. An opening-balance row followed directly by a zero subtotal is
 * dropped together with that subtotal. Settings come from setValue before doResult runs.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 余额表 总账表结存求合计
 *
 */
public class SumOfBalancePlugin extends Plugin implements IDoResult {

	private Map<String, Object> map = new HashMap<String, Object>();
	private String balanceField = "";

	/**
	 * 最后一行是否是总计，这里个参数可以省略，省略的话默认最后一行是总计
	 */
	private boolean lastRowIsSum = true;

	@Override
	public void setValue(String key, String value) {
		if ("balanceField".equals(key)) {
			balanceField = value;
		} else if ("lastRowIsSum".equals(key)) {
			if ("false".equals(value)) {
				lastRowIsSum = false;
			}
		} else {
			map.put(key, value);
		}
	}

	@Override
	public List<Map> doResult(DataMsgBus bus, SqlInfo sql, List<Map> data) {
		List<Map> result = new ArrayList<Map>();
		Map<String, Object> pre = null;
		Number total = 0;
		// With no union columns in the message the rows are returned unchanged.
		if (bus.getString("unionColumns") == null) {
			return data;
		}
		// Only the first union column marks subtotal rows, so "a,b" makes column "a" carry the
		// subtotal label.
		String unionColumn = bus.getString("unionColumns").split(",")[0];
		// The match template is rebuilt on every call and holds just the subtotal label, so extra
		// keys stored by setValue are discarded here.
		map.clear();
		map.put(unionColumn, "小分组合计：");
		map.remove("unionColumns");
		int look = -1, sumIndex = 0;
		Map<Integer, Integer> maybeRemoveRow = new HashMap<Integer, Integer>();
		for (Map<String, Object> e : data) {
			if (match(e, map)) {
				// A subtotal's balance is the running balance of the row just before it, and those
				// values are summed into total.
				Object o = pre.get(balanceField);
				e.put(balanceField, o);
				total = ApUtil.plug(total, o);
			}
			String key = "cVouTypeName";
			Object cVouTypeName = e.get(key);
			if ("期初余额：".equals(cVouTypeName)) {
				look = sumIndex;
			}
			if ("小分组合计：".equals(e.get(unionColumn))) {
				BigDecimal s = ApUtil.getBigDecimal(e.get(balanceField));
				if (s.compareTo(BigDecimal.ZERO) == 0) {
					// A pair is recorded only when the zero subtotal sits right after the latest
					// opening-balance row, e.g. opening at index 4 and subtotal at 5 gives entry
					// 4→5.
					if (look >= 0 && sumIndex - look == 1) {
						maybeRemoveRow.put(look, sumIndex);
					}
				}
			}
			result.add(e);
			pre = e;
			sumIndex++;
		}
		if (lastRowIsSum) {
			if (!data.isEmpty()) {
				// The grand total overwrites the last row in place; the same map objects also
				// appear in result.
				data.get(data.size() - 1).put(balanceField, total);
			}
		}
		List<Integer> removeIndex = new ArrayList<Integer>();
		for (Object e : maybeRemoveRow.keySet()) {
			int end = Integer.parseInt(maybeRemoveRow.get(e).toString());
			int begin = Integer.parseInt(e.toString());
			int j = begin;
			// For a recorded pair 4→5 the loop adds indices 4 and 5, so both rows are left out of
			// ret.
			for (; j < end; j++) {
				removeIndex.add(j);
				removeIndex.add(j + 1);
			}
		}
		List<Map> ret = new ArrayList<Map>();
		int j = 0;
		for (Map e : result) {
			if (removeIndex.indexOf(j) == -1) {
				ret.add(e);
			}
			j++;
		}
		return ret;
	}

	public boolean match(Map result, Map all) {
		Set<Entry> entries = all.entrySet();
		for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
			Entry e = it.next();
			Object key = e.getKey();
			if (result.get(key)==null || !result.get(key).equals(all.get(key))) {
				return false;
			}
		}
		return true;
	}
}
