/*
 * Collects voucher journal entries, held as maps, in one list and folds each new entry into an
 * existing one when they match. merge checks the existing entries in order with canMerge. canMerge
 * requires the same red-flag marker, account, currency and rate, agreeing zero or non-zero debit
 * amounts, and equal auxiliary maps. On the first match, doMerge adds the amounts and quantities
 * into the existing entry in place; otherwise the new entry is appended. getEntries hands out the
 * live list, and clear replaces it with a new empty one.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.u3.finance.gl.acctcheck.plugin.OutputFormatPlugin;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会计分录合并工具类<br>
 */
public class EntriesMerge {

	private List<Map> entries = new ArrayList<Map>();

	public List<Map> getEntries() {
		return entries;
	}

	public void clear() {
		entries = new ArrayList<Map>();
	}

	public int size() {
		if (entries == null) {
			return 0;
		} else {
			return entries.size();
		}
	}

	public boolean isEmpty() {
		if (entries == null) {
			return true;
		} else {
			return entries.isEmpty();
		}
	}

	public List<Map> add(Map<String, Object> m) {
		entries.add(m);
		return entries;
	}

	/**
	 * 对接收到的单条会计分录进行合并；如果无法合并则保留该条
	 * 
	 * @param m
	 * @return
	 */
	public List<Map> merge(Map<String, Object> m) {
		boolean mergeFlag = false;
		for (int i = 0; i < entries.size(); i++) {
			// 从会计分录Map中取会计分录内容一条明细
			Map data = CollectionUtil.getMap(entries, i, new HashMap());
			double old_iDebitAMT = ApUtil.getNumber(data.get("iDebitAMT")).doubleValue();
			double old_iCreditAMT = ApUtil.getNumber(data.get("iCreditAMT")).doubleValue();
			// 金额是0的会计分录
			if (old_iDebitAMT == 0 && old_iCreditAMT == 0) {
				// Any zero-amount entry met before a match marks the incoming entry with flag
				// "true". That flag makes canMerge skip the debit zero check for this entry
				// against that entry and all later ones.
				m.put("flag", "true");
			}

			if (canMerge(data, m)) {
				// 合并记录
				doMerge(data, m);
				mergeFlag = true;
				break;
			}
		}

		// 不能合并，则添加到会计分录Map中
		if (!mergeFlag) {
			entries.add(m);
		}

		return entries;
	}

	/**
	 * 合并会计分录集合
	 * 
	 * @param tmp
	 * @return
	 */
	public List<Map> merge(List<Map<String, Object>> tmp) {
		// Entries are merged one at a time, so a later item can also merge into an entry appended
		// earlier from the same list.
		for (Map<String, Object> m : tmp) {
			merge(m);
		}

		return entries;
	}

	/**
	 * 检查一条会计分录是否可以合并
	 * 
	 * @param entry
	 *            待检查合并的主会计分录
	 * @param m
	 *            供检查的会计分录
	 * @return
	 */
	protected boolean canMerge(Map entry, Map m) {
		//是否是红蓝对冲标志 IAiRedFlag
		if(!((String)(ApUtil.NVL(entry.get("IAiRedFlag"), ""))).equals((String)(ApUtil.NVL(m.get("IAiRedFlag"), ""))))
		{
			return false;	
		}
		
		// 会计科目
		if(m.get("cAcctGUID") == null){
			return false;
		}
		if (!((String)(ApUtil.NVL(entry.get("cAcctGUID"), ""))).equals((String)(ApUtil.NVL(m.get("cAcctGUID"), "")))) {
			return false;
		}

		// 原币种
		if (!((String)(ApUtil.NVL(entry.get("cCurGUID"), ""))).equals((String)(ApUtil.NVL(m.get("cCurGUID"), "")))) {
			return false;
		}

		// 不保留非金额为0的会计分录
		// 第一种情况:当前该张凭单进行处理的是非0的分录;有边有贷且都不为0
		// 第二种情况:当前该张凭单进行处理的是0的分录;两边同时为0
		if ((m.get("flag") == null ? "" : m.get("flag").toString()).equals("")) {
			double old_iDebitAMT = ApUtil.getNumber(entry.get("iDebitAMT")).doubleValue();
			double iDebitAMT = ApUtil.getNumber(m.get("iDebitAMT")).doubleValue();
			if (old_iDebitAMT == 0 && iDebitAMT != 0) {
				return false;
			} else if ((old_iDebitAMT != 0) && (iDebitAMT == 0)) {
				return false;
			}
		}

		// 汇率
		if (ApUtil.bigSub(entry.get("iCurRate"), m.get("iCurRate")).signum() != 0) {
			return false;
		}

		// 辅助核算
		Map auxi_1 = (Map) ApUtil.getValue(entry.get("auxiliary"));
		Map auxi_2 = (Map) ApUtil.getValue(m.get("auxiliary"));
		// Two entries without auxiliary data merge. An existing entry without auxiliary data never
		// merges with one that has it.
		if ((auxi_1 == null) && (auxi_2 == null)) {
			return true;
		}
		if (auxi_1 == null) {
			return false;
		}
		if (auxi_1.equals(auxi_2)) {
			return true;
		}
		// 辅助核算不同，不能合并
		return false;
	}

	/**
	 * 将可以合并的两条会计分录合并处理
	 * 
	 * @param m1
	 *            待合并的会计分录
	 * @param m
	 *            要合并的会计分录
	 * @return
	 */
	protected Map<String, Object> doMerge(Map<String, Object> m1, Map<String, Object> m) {
		// 本币借方金额
		m1.put("iDebitAMT", ApUtil.plug(m1.get("iDebitAMT"), m.get("iDebitAMT")));
		// 本币贷方金额
		m1.put("iCreditAMT", ApUtil.plug(m1.get("iCreditAMT"), m.get("iCreditAMT")));
		// 原币借方金额
		m1.put("iDebitAMT_F", ApUtil.plug(m1.get("iDebitAMT_F"), m.get("iDebitAMT_F")));
		// 原币贷方金额
		m1.put("iCreditAMT_F", ApUtil.plug(m1.get("iCreditAMT_F"), m.get("iCreditAMT_F")));
		// 借方数量
		m1.put("iDebitQTY", ApUtil.plug(m1.get("iDebitQTY"), m.get("iDebitQTY")));
		// 贷方数量
		m1.put("iCreditQTY", ApUtil.plug(m1.get("iCreditQTY"), m.get("iCreditQTY")));

		// 重新计算合并后的单价
		if (ApUtil.getNumber(m1.get("iDebitQTY")).doubleValue() == 0
				&& ApUtil.getNumber(m1.get("iCreditQTY")).doubleValue() == 0) {

			// With no quantity on either side the price is stored as BigDecimal zero, while the
			// other branch stores a formatted string.
			m1.put("iUnitPrice", BigDecimal.ZERO);
		} else {
			Number unitPrice = null;
			String unitPrice_F = null;
			// With a debit quantity, the price comes from ApUtil.division of the foreign debit
			// amount and the debit quantity; otherwise the credit pair is used.
			if (ApUtil.getNumber(m1.get("iDebitQTY")).doubleValue() != 0) {
				unitPrice = ApUtil.division(m1.get("iDebitAMT_F"), m1.get("iDebitQTY"));
			} else {
				unitPrice = ApUtil.division(m1.get("iCreditAMT_F"), m1.get("iCreditQTY"));
			}
			
			// 单价按价格格式输出，并去掉千分位分隔符
			unitPrice_F = OutputFormatPlugin.doFormat(unitPrice, "price");
			if(unitPrice_F != null)
			{
				unitPrice_F  = unitPrice_F.replaceAll(",", "");
			}
			m1.put("iUnitPrice", unitPrice_F);
		}

		// 合并单据分录
		List billLines = CollectionUtil.getList(m1, "billLines", new ArrayList());
		billLines.addAll(CollectionUtil.getList(m, "billLines", new ArrayList()));
		// The list is put back because getList returns the new default list when m1 has none, and
		// that list is not yet in m1.
		m1.put("billLines", billLines);

		return m1;
	}
}
