/*
 * Turns one sales invoice, found by the cGUID in src, into a voucher map whose "entries" list
 * holds its debit and credit lines. doPrepareVoucher reads the SA_Invoice header, its
 * SA_InvoiceLine rows and the AP_Payment rows tied to it. It builds one debit per payment, one
 * receivable debit for line totals minus payments, and per line a revenue credit plus, when tax is
 * non-zero, a tax credit. getAcct and getDebitAcct each prefer a stored account and fall back to a
 * derived one, and getCurGUID decides whether the native rate of 1 applies. All entries pass
 * through one EntriesMerge, and the loaded header map is changed along the way.
 */
package com.meltavan.u3.business.ar.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.plugin.PrepareVoucher;
import com.meltavan.u3Voucher.util.AuxiliaryUtil;
import com.meltavan.u3Voucher.util.CollectionUtil;
import com.meltavan.u3Voucher.util.EntriesMerge;
import com.meltavan.u3Voucher.util.QuantityUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PrepareFromSAInvoice extends Plugin implements PrepareVoucher {

	/**
	 * The name lives in the plugin description; getName returns whatever setName last stored.
	 */
	public String getName() {
		
		return this.getDesp();
	}

	public void setName(String name) {
		setDesp(name);
	}

	/**
	 * Ignored; nothing is kept from these values.
	 */
	public void setValue(String value1, String value2) {

	}

	/**
	 * Throws CodeException "ap.voucher.noExist" if the header is missing. As each revenue line is
	 * built, that line's material is also written into the loaded header as cMateGUID.
	 */
	public Map<String, Object> doPrepareVoucher(Map src,DataMsgBus bus) {
		String arInvGUID = CollectionUtil.getString(src, "cGUID");
		String natural = ApUtil.getNative();
		Map sa = ApUtil.loadMain("SA_Invoice", "cGUID", arInvGUID);
		if (sa == null || sa.isEmpty()) {
			throw new CodeException("ap.voucher.noExist", new String[0]);
		}
		VoucherUtil.isAvailabeDate(CollectionUtil.getDate(sa, "dDate"), "AR");
		// cSInvType is read twice: as a string here to choose the tax summary, and as a Short
		// below to choose the main summary.
		String sInvType = sa.get("cSInvType").toString();
		Map ret = new HashMap();
		TranVouchUtil.setVoucherType(ret, "销售发票");
		TranVouchUtil.setTranType(ret, "销售发票");
		ret.put("cCreatorGUID",bus.getString("user"));
		ret.put("cCreatorName",bus.getString("userName"));
		VouchUtil.setVouDate(ret, CollectionUtil.getDate(sa, "dDate"));
		ret.put("cRemark", "销售发票生成凭证");
		ret.put("sysName", src.get("SYSNAME"));
		ret.put("cSysType", "AR");
		// 设置单据
		VoucherUtil.setBills(arInvGUID, sa.get("cTimeStamp").toString(), ret);
		// 设置辅助与科目的对应关系
		Map relationMap = AuxiliaryUtil.getRelationMap(src, "cAuxiliaryAccItemGUID", "cAcctIItemGuid");
		// 根据发票发票类型获取摘要
		boolean booleanInvType = false;
		// Invoice type 1 selects summary 3011; a null or any other type selects 3010.
		Short invType = (Short) ApUtil.getValue(sa
				.get("cSInvType")); // 发票类型
		if (invType != null && invType.shortValue() == 1) {
			booleanInvType = true;
		}
		String summary = booleanInvType ? VoucherUtil.getSummary("3011")
				: VoucherUtil.getSummary("3010");
		List entries = new ArrayList();
		List<Map> details = ApUtil.loadDetail("SA_InvoiceLine",
				new String[] { "cHeadGUID" }, new Object[] { arInvGUID });
		String debitRemark = "";
		String creditRemark = "";
		// A side gets " - " plus the escaped invoice remark unless it is being merged. When
		// methodOfMerge is missing or "不汇总", both sides get it. Otherwise a side is left bare when
		// its name appears in whoNeedMerge: for example, "debit,credit" leaves both remarks empty,
		// while a null whoNeedMerge gives both the suffix.
		if (bus.getString("methodOfMerge") != null) {
			if (bus.getString("methodOfMerge").equals("不汇总")) {
				debitRemark = sa.get("cRemark") == null ? "" : " - "
						+ VoucherUtil.escapeCharacter(sa.get("cRemark"));
				creditRemark = sa.get("cRemark") == null ? "" : " - "
						+ VoucherUtil.escapeCharacter(sa.get("cRemark"));
			} else {
				if (bus.getValue("whoNeedMerge") == null
						|| bus.getValue("whoNeedMerge").toString().indexOf("debit") == -1) {
					debitRemark = sa.get("cRemark") == null ? "" : " - "
							+ VoucherUtil.escapeCharacter(sa.get("cRemark"));
				}
				if (bus.getValue("whoNeedMerge") == null
						|| bus.getValue("whoNeedMerge").toString().indexOf("credit") == -1) {
					creditRemark = sa.get("cRemark") == null ? "" : " - "
							+ VoucherUtil.escapeCharacter(sa.get("cRemark"));
				}
			}
		} else {
			debitRemark = sa.get("cRemark") == null ? "" : " - "
					+ VoucherUtil.escapeCharacter(sa.get("cRemark"));
			creditRemark = sa.get("cRemark") == null ? "" : " - "
					+ VoucherUtil.escapeCharacter(sa.get("cRemark"));
		}
		// Payment totals that reduce the receivable; they stay null when no AP_Payment row matches
		// the invoice.
		Number sumPayIncomingF = null;
		Number sumPayIncoming = null;
		/** 付款信息 */
		List<Map> paylines = ApUtil.loadDetail("AP_Payment",
				new String[] { "cInvGUID" }, new Object[] { arInvGUID });
		// Each payment is its own debit and carries the header's settlement type. The rate is 1
		// for a native-currency account; otherwise the payment's exchange rate and currency are
		// used.
		for (Map line : paylines) {
			Map drLine = new HashMap();
			drLine.put("cSummary", summary + debitRemark);
			drLine.put("cAcctGUID", getAcct(line));
			if (natural.equals(getCurGUID(drLine.get("cAcctGUID").toString())))
				drLine.put("iCurRate", 1);
			else {
				drLine.put("iCurRate", line.get("iExchRate"));
				drLine.put("cCurGUID", line.get("cCurGUID"));
			}
			drLine.put("iDebitAMT_F", line.get("iPayAMT_F"));
			drLine.put("iDebitAMT", line.get("iPayAMT"));
			drLine.put("cSettleTypeGUID", sa.get("cSettleTypeGUID"));
			drLine.put("cSettleNo", sa.get("cInvCode"));
			drLine.put("cTranNo", sa.get("cInvCode"));
			drLine.put("dTranDate", sa.get("dDate"));
			AuxiliaryUtil.setAuxiliary(sa, drLine, relationMap);
			entries.add(drLine);

			sumPayIncomingF = ApUtil.plug(sumPayIncomingF,
					line.get("iPayAMT_F"));
			sumPayIncoming = ApUtil.plug(sumPayIncoming, line.get("iPayAMT"));
		}
		Number sumArF = null;
		Number sumAr = null;
		// One shared receivable debit, completed only after every line has been summed into it.
		Map drLine = new HashMap();
		drLine.put("cSummary", summary + debitRemark);
		// Prefers the account stored on the invoice and falls back to the customer's receivable
		// account.
		String arSalAcct = getDebitAcct(sa);
		drLine.put("cAcctGUID", arSalAcct);
		drLine.put("cSettleTypeGUID", sa.get("cSettleTypeGUID"));
		drLine.put("cSettleNo", sa.get("cInvCode"));
		drLine.put("cTranNo", sa.get("cInvCode"));
		drLine.put("dTranDate", sa.get("dDate"));
		AuxiliaryUtil.setAuxiliary(sa, drLine, relationMap);

		// Zero-total lines are skipped; each counted line is linked to the receivable entry
		// through addBillLine.
		for (Map line : details) {
			if (ApUtil.getBigDecimal(line
					.get("iTotal_F")).compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			if (natural.equals(getCurGUID(drLine.get("cAcctGUID").toString())))
				drLine.put("iCurRate", 1);
			else {
				drLine.put("iCurRate", sa.get("iCurRate"));
				drLine.put("cCurGUID", sa.get("cCurGUID"));
			}
			sumArF = ApUtil.plug(sumArF, line.get("iTotal_F"));
			sumAr = ApUtil.plug(sumAr, line.get("iTotal"));
			VoucherUtil.addBillLine(arInvGUID, line.get("cGUID").toString(), drLine);
		}
		// Receivable equals line totals minus payments. For totals of 500 and payments of 200 and
		// 300, the result is 0 and the entry is left out. A null result keeps the entry.
		drLine.put("iDebitAMT_F", ApUtil.subtration(sumArF, sumPayIncomingF));
		drLine.put("iDebitAMT", ApUtil.subtration(sumAr, sumPayIncoming));
		if (drLine.get("iDebitAMT") == null
				|| new BigDecimal(drLine.get("iDebitAMT").toString())
						.compareTo(BigDecimal.ZERO) != 0) {
			entries.add(drLine);
		}

		// 明细行
		for (Map line : details) {
			// Lines with a zero net amount produce no revenue credit and no tax credit.
			if (ApUtil.getBigDecimal(line.get("iAMT_F")).compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 主营业务收入或其他业务收入
			Map crLine = new HashMap();
			// The header is overwritten with this line's material before setAuxiliary receives it.
			// After the loop, cMateGUID holds the last counted line's value.
			sa.put("cMateGUID", line.get("cMatGUID"));
			crLine.put("cSummary", summary + creditRemark);
			// The revenue account follows the line's material, so different materials may credit
			// different accounts.
			String invAcct = AcctUtil.getSalAcct(CollectionUtil.getString(line, "cMatGUID"));
			crLine.put("cAcctGUID", invAcct);
			if (natural.equals(getCurGUID(crLine.get("cAcctGUID").toString())))
				crLine.put("iCurRate", 1);
			else {
				crLine.put("iCurRate", sa.get("iCurRate"));
				crLine.put("cCurGUID", sa.get("cCurGUID"));
			}
			crLine.put("cSettleTypeGUID", sa.get("cSettleTypeGUID"));
			crLine.put("cSettleNo", sa.get("cInvCode"));
			crLine.put("iCreditAMT_F", line.get("iAMT_F"));
			crLine.put("iCreditAMT", line.get("iAMT"));
			crLine.put("cTranNo", sa.get("cInvCode"));
			crLine.put("dTranDate", sa.get("dDate"));
			// Quantity is taken from iUnitQTY together with the line's measure unit.
			QuantityUtil.setCreditQuantity(crLine, line.get("cMatGUID"),
					line.get("cMUnitGUID"), line.get("iUnitQTY"));
			AuxiliaryUtil.setAuxiliary(sa, crLine, relationMap);
			entries.add(crLine);

			// 应交税费-应交增值税-销项税
			if (((Number)ApUtil.getValue(line.get("iTax_F"))).doubleValue() != 0.0D) {
				crLine = new HashMap();
				if ("1".equals(sInvType)) {
					crLine.put("cSummary", VoucherUtil.getSummary("3012"));
				} else {
					crLine.put("cSummary", VoucherUtil.getSummary("3013"));
				}
				String taxAcct = AcctUtil.getSalTaxAcct(CollectionUtil
						.getString(line, "cMatGUID"));
				crLine.put("cAcctGUID", taxAcct);
				if (natural.equals(getCurGUID(crLine.get("cAcctGUID")
						.toString())))
					crLine.put("iCurRate", 1);
				else {
					crLine.put("iCurRate", sa.get("iCurRate"));
					crLine.put("cCurGUID", sa.get("cCurGUID"));
				}
				crLine.put("iCreditAMT_F", line.get("iTax_F"));
				crLine.put("iCreditAMT", line.get("iTax"));
				crLine.put("cSettleTypeGUID", sa.get("cSettleTypeGUID"));
				crLine.put("cSettleNo", sa.get("cInvCode"));
				crLine.put("cTranNo", sa.get("cInvCode"));
				crLine.put("dTranDate", sa.get("dDate"));
				QuantityUtil.setCreditQuantity(crLine, line.get("cMatGUID"),
						line.get("cMUnitGUID"), line.get("iUnitQTY"));
				AuxiliaryUtil.setAuxiliary(sa, crLine, relationMap);
				entries.add(crLine);
			}
		}
		// The merger receives payments first, then the receivable, then revenue and tax in line
		// order.
		EntriesMerge merge = new EntriesMerge();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map entry = (Map) iterator.next();
			merge.merge(entry);
		}
		ret.put("entries", merge.getEntries());
		return ret;
	}

	/**
	 * Keeps the payment's own account if AcctUtil.isValid accepts it for the payment's currency;
	 * otherwise derives one from the settlement type and currency.
	 */
	private String getAcct(Map paymentRegister) {
		String cAcctGUID = CollectionUtil.getString(paymentRegister, "cAcctGUID");
		String cSettleTypeGUID = CollectionUtil.getString(paymentRegister,
				"cSettleTypeGUID");
		String cCurGUID = CollectionUtil.getString(paymentRegister, "cCurGUID");
		return AcctUtil.isValid(cAcctGUID, cCurGUID) ? cAcctGUID : AcctUtil
				.getSettleAcct(cSettleTypeGUID, cCurGUID);
	}

	/**
	 * Same fallback rule for the invoice header: the stored account if valid for the header
	 * currency, else the receivable account for the customer and currency.
	 */
	private String getDebitAcct(Map sa){
		String cAcctGUID = CollectionUtil.getString(sa, "cAcctGUID");
		String cCurGUID = CollectionUtil.getString(sa, "cCurGUID");
		String cCustGUID = CollectionUtil.getString(sa, "cCustGUID");
		return AcctUtil.isValid(cAcctGUID, cCurGUID) ? cAcctGUID : AcctUtil
				.getArAcct(cCustGUID, cCurGUID);
	}
	
	/**
	 * Looks up the account's currency in GL_Account. No row or a null currency counts as native,
	 * so the entry gets rate 1 and no currency.
	 */
	private String getCurGUID(String acct) {
		String sql = "select cCurGUID from GL_Account where cGUID = ?";
		Object params[] = new Object[1];
		params[0] = acct;
		String ret = DbSvr.getDbService(null).getStringResult(sql, params);
		return ret == null ? ApUtil.getNative() : ret;
	}

}
