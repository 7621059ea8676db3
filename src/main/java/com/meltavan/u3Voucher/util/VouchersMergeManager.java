/*
 * Combines a list of voucher maps into one: attachment counts are summed, bills are collected, and
 * entries are routed to a debit and a credit EntriesMerge, each of which either merges or appends
 * according to its flag. Callers set the vouchers and the two merge flags before calling doMerge.
 * The result map uses the same keys that VoucherXmlGen reads for the header, entries and bills.
 * Totals live in instance fields that doMerge never resets, so one instance serves one merge.
 */
package com.meltavan.u3Voucher.util;

import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 合并凭证的管理工具
 *
 */
public class VouchersMergeManager {
	// 制单列表
	private List<Map> vouchers = null;
	// 借方、贷方分录是否合并
	private boolean debitNeedMerge = false;
	private boolean creditNeedMerge = false;
	// 借
	private EntriesMerge debit = new EntriesMerge();
	// 贷
	private EntriesMerge credit = new EntriesMerge();
	// 附单据数
	private int iAffix = 0;

	private String cVouTypeGUID = "";

	/**
	 * Bills from every voucher in input order; a list is appended item by item and a single map is
	 * added as one bill.
	 */
	private List<Map<String, String>> bills = new ArrayList<Map<String, String>>();

	/**
	 * 按配置合并凭证
	 */
	public Map<String, Object> doMerge() {
		// With no vouchers set there is nothing to merge, and null is returned instead of a map.
		if (vouchers == null) {
			return null;
		}
		for (Map m : vouchers) {
			// Attachment counts add up across vouchers, e.g. 2 and 3 give 5; intValue drops any
			// fraction.
			this.iAffix += ApUtil.getNumber(m.get("iAffix")).intValue();

			// This is overwritten on each pass, so the last voucher's type is the one returned.
			this.cVouTypeGUID = (String) ApUtil.getValue(m.get("cVouTypeGUID"));

			Object billObj = m.get("bills");

			if (billObj instanceof List) {
				bills.addAll((List) billObj);
			} else if (billObj instanceof Map) {
				bills.add((Map<String, String>) billObj);
			}

			String iTranType = m.get("iTranType") == null ? "" : m.get("iTranType").toString();
			for (Map entry : CollectionUtil.getList(m, "entries", new ArrayList<Map>())) {
				double debitAMT = ApUtil.getNumber(entry.get("iDebitAMT")).doubleValue();
				double creditAMT = ApUtil.getNumber(entry.get("iCreditAMT")).doubleValue();// 贷
				double debitQTY = ApUtil.getNumber(entry.get("iDebitQTY")).doubleValue();
				double creditQTY = ApUtil.getNumber(entry.get("iCreditQTY")).doubleValue();

				// An entry with both a debit and a credit amount is routed to both sides; an entry
				// with zero amounts outside the quantity case below is dropped.
				if (debitAMT != 0) {// 借记
					if (this.getDebitNeedMerge()) {// 合并
						debit.merge(entry);
					} else {
						debit.add(entry);
					}
				} else if (debitAMT == 0 && creditAMT == 0 && "50".equals(iTranType) && debitQTY != 0
						&& this.getDebitNeedMerge()) {
					// Quantity-only entries of tran type 50 are kept only when that side merges;
					// the flag is written into the caller's own entry map before merging.
					entry.put("flag", "true");
					debit.merge(entry);
				}

				if (creditAMT != 0) {// 贷记
					if (this.getCreditNeedMerge()) {
						credit.merge(entry);// 合并
					} else {
						credit.add(entry);
					}
				} else if (creditAMT == 0 && debitAMT == 0 && "50".equals(iTranType) && creditQTY != 0
						&& this.getCreditNeedMerge()) {
					entry.put("flag", "true");
					credit.merge(entry);
				}
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("iAffix", iAffix);
		result.put("cVouTypeGUID", this.cVouTypeGUID);
		result.put("entries", this.getEntries());
		result.put("bills", this.bills);

		return result;
	}

	/**
	 * Debit entries come first, followed by the credit entries.
	 */
	public List<Map> getEntries() {
		List<Map> result = debit.getEntries();
		result.addAll(credit.getEntries());
		return result;
	}

	/**
	 * @return the credit
	 */
	public EntriesMerge getCredit() {
		return credit;
	}

	/**
	 * @return the debit
	 */
	public EntriesMerge getDebit() {
		return debit;
	}

	/**
	 * @return the iAffix
	 */
	public int getIAffix() {
		return iAffix;
	}

	/**
	 * @return the vouchers
	 */
	public List<Map> getVouchers() {
		return vouchers;
	}

	/**
	 * @param vouchers
	 *            the vouchers to set
	 */
	public void setVouchers(List<Map> vouchers) {
		this.vouchers = vouchers;
	}

	/**
	 * @return the creditNeedMerge
	 */
	public boolean getCreditNeedMerge() {
		return creditNeedMerge;
	}

	/**
	 * @param creditNeedMerge
	 *            the creditNeedMerge to set
	 */
	public void setCreditNeedMerge(boolean creditNeedMerge) {
		this.creditNeedMerge = creditNeedMerge;
	}

	/**
	 * @return the debitNeedMerge
	 */
	public boolean getDebitNeedMerge() {
		return debitNeedMerge;
	}

	/**
	 * @param debitNeedMerge
	 *            the debitNeedMerge to set
	 */
	public void setDebitNeedMerge(boolean debitNeedMerge) {
		this.debitNeedMerge = debitNeedMerge;
	}

	/**
	 * @return the cVouTypeGUID
	 */
	public String getCVouTypeGUID() {
		return cVouTypeGUID;
	}

	/**
	 * @param cVouTypeGUID
	 *            the cVouTypeGUID to set
	 */
	public void setCVouTypeGUID(String cVouTypeGUID) {
		this.cVouTypeGUID = cVouTypeGUID;
	}

}
