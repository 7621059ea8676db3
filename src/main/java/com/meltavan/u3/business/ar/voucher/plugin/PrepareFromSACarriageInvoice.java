/*
 * Turns one sales carriage invoice, found by the cGUID in src, into a voucher map whose "entries"
 * list holds its debit and credit lines. doPrepareVoucher reads the SA_CarriageInvoice header, its
 * SA_CarriageInvoiceLine rows and the AP_Payment rows tied to it. It adds one debit per payment,
 * one receivable debit for the line totals left after payments, and per line a revenue credit plus
 * a tax credit when tax is non-zero. getAcct picks each payment's account and getCurGUID decides
 * per entry whether the native rate of 1 applies. Every entry then passes through one EntriesMerge
 * before the map is returned.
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

public class PrepareFromSACarriageInvoice extends Plugin implements PrepareVoucher {

	/**
	 * Throws CodeException "ap.voucher.noExist" when no header is found. As a side effect, src may
	 * gain cAuxiliaryAccItemGUID.
	 */
	@Override
	public Map<String, Object> doPrepareVoucher(Map src, DataMsgBus bus) {
		String arInvGUID = CollectionUtil.getString(src, "cGUID");
		String natural = ApUtil.getNative();
		Map sa = ApUtil.loadMain("SA_CarriageInvoice", "cGUID", arInvGUID);
		if (sa == null || sa.isEmpty()) {
			throw new CodeException("ap.voucher.noExist", new String[0]);
		}
		// The AR date check runs on the invoice date before any entry is built.
		VoucherUtil.isAvailabeDate(CollectionUtil.getDate(sa, "dDate"), "AR");
		Map ret = new HashMap();
		TranVouchUtil.setVoucherType(ret, "销售费用发票");
		TranVouchUtil.setTranType(ret, "销售费用发票");
		ret.put("cCreatorGUID", bus.getString("user"));
		ret.put("cCreatorName", bus.getString("userName"));
		VouchUtil.setVouDate(ret, CollectionUtil.getDate(sa, "dDate"));
		ret.put("cRemark", "销售费用发票生成凭证");
		ret.put("sysName", src.get("SYSNAME"));
		ret.put("cSysType", "AR");
		// 设置单据
		VoucherUtil.setBills(arInvGUID, sa.get("cTimeStamp").toString(), ret);
		// 设置辅助与科目的对应关系
		if(src.get("cAuxiliaryAccItemGUID") == null){
			// When the caller gave no auxiliary item, it is looked up in
			// v_CustomAccountingItemsList from the header's cAcctIItemGuid and written back into
			// src, because getRelationMap below reads it from src.
			Object guid = sa.get("cAcctIItemGuid");
			String item = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?",new Object[]{guid});
			src.put("cAuxiliaryAccItemGUID", item);
		}
		Map relationMap = AuxiliaryUtil.getRelationMap(src, "cAuxiliaryAccItemGUID", "cAcctIItemGuid");
		// 根据发票发票类型获取摘要
		boolean booleanInvType = false;
		// Invoice type 1 selects summary 3011; a null or any other type selects 3010.
		Short invType = (Short) ApUtil.getValue(sa
				.get("cInvType")); // 发票类型
		if (invType != null && invType.shortValue() == 1) {
			booleanInvType = true;
		}
		String summary = booleanInvType ? VoucherUtil.getSummary("3011")
				: VoucherUtil.getSummary("3010");
		List entries = new ArrayList();
		List<Map> details = ApUtil.loadDetail("SA_CarriageInvoiceLine",
				new String[] { "cHeadGUID" }, new Object[] { arInvGUID });
		String debitRemark = "";
		String creditRemark = "";
		// The invoice remark is appended as " - " plus the escaped text to each side that is not
		// being merged. Both sides get it when methodOfMerge is missing or "不汇总"; otherwise only a
		// side whose name is absent from whoNeedMerge gets it. Example: remark "abc", another
		// methodOfMerge value and whoNeedMerge "debit" give debitRemark "" and creditRemark " -
		// abc" after escaping. A null remark always leaves both empty.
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
		// Running totals of the payments, subtracted from the line totals later; they stay null
		// when no payment row exists.
		Number sumPayIncomingF = null;
		Number sumPayIncoming = null;
		/** 付款信息 */
		List<Map> paylines = ApUtil.loadDetail("AP_Payment",
				new String[] { "cInvGUID" }, new Object[] { arInvGUID });
		// Each payment row becomes its own debit. When the chosen account's currency is the native
		// one, the rate is 1 and no currency is set; otherwise the payment's exchange rate and
		// currency are copied.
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
		// This single receivable debit is filled before the loop and completed after it, so every
		// counted line adds to one entry rather than one entry per line.
		Map drLine = new HashMap();
		drLine.put("cSummary", summary + debitRemark);
		// The receivable account is chosen from the header's customer and currency only.
		String arSalAcct = AcctUtil.getArAcct(CollectionUtil.getString(sa, "cCustGUID"),
				CollectionUtil.getString(sa, "cCurGUID"));
		drLine.put("cAcctGUID", arSalAcct);
		drLine.put("cSettleNo", sa.get("cInvCode"));
		drLine.put("cTranNo", sa.get("cInvCode"));
		drLine.put("dTranDate", sa.get("dDate"));
		AuxiliaryUtil.setAuxiliary(sa, drLine, relationMap);

		// Lines whose foreign total is zero are skipped, so they are neither summed nor linked by
		// addBillLine. The rate check repeats per line, but the account never changes, so each
		// pass sets the same rate.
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
		// The receivable amount is line totals minus payments: totals of 1000 and payments of 300
		// give 700. The entry is dropped only when the native amount is exactly zero, as for a
		// fully paid invoice; a null amount still keeps it.
		drLine.put("iDebitAMT_F", ApUtil.subtration(sumArF, sumPayIncomingF));
		drLine.put("iDebitAMT", ApUtil.subtration(sumAr, sumPayIncoming));
		if (drLine.get("iDebitAMT") == null
				|| new BigDecimal(drLine.get("iDebitAMT").toString())
						.compareTo(BigDecimal.ZERO) != 0) {
			entries.add(drLine);
		}

		// 明细行
		for (Map line : details) {
			// The credit side is driven by the net amount iAMT_F; a zero line adds neither revenue
			// nor tax.
			if (ApUtil.getBigDecimal(line.get("iAMT_F")).compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 主营业务收入或其他业务收入
			Map crLine = new HashMap();
			crLine.put("cSummary", summary + creditRemark);
			// The revenue account comes from the line's carriage item, so lines with different
			// carriage items credit different accounts until EntriesMerge runs.
			String invAcct = AcctUtil.getCarriageSalAcct(line
					.get("cCarriageGUID").toString());
			crLine.put("cAcctGUID", invAcct);
			if (natural.equals(getCurGUID(crLine.get("cAcctGUID").toString())))
				crLine.put("iCurRate", 1);
			else {
				crLine.put("iCurRate", sa.get("iCurRate"));
				crLine.put("cCurGUID", sa.get("cCurGUID"));
			}
			crLine.put("iCreditAMT_F", line.get("iAMT_F"));
			crLine.put("iCreditAMT", line.get("iAMT"));
			crLine.put("cTranNo", sa.get("cInvCode"));
			crLine.put("dTranDate", sa.get("dDate"));
			QuantityUtil.setCreditQuantity(crLine, line.get("cCarriageGUID"),
					line.get("cMUnitGUID"), line.get("iQTY"));
			AuxiliaryUtil.setAuxiliary(sa, crLine, relationMap);
			entries.add(crLine);

			// 应交税费-应交增值税-销项税
			if (((Number)ApUtil.getValue(line.get("iTax_F"))).doubleValue() != 0.0D) {
				crLine = new HashMap();
				crLine.put("cSummary", VoucherUtil.getSummary("3014"));
				String taxAcct = AcctUtil.getCarriageSalTaxAcct(CollectionUtil
						.getString(line, "cCarriageGUID"));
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
				crLine.put("cSettleNo", sa.get("cInvCode"));
				crLine.put("cTranNo", sa.get("cInvCode"));
				crLine.put("dTranDate", sa.get("dDate"));
				QuantityUtil.setCreditQuantity(crLine, line.get("cCarriageGUID"),
						line.get("cMUnitGUID"), line.get("iQTY"));
				Map relationMap1 = AuxiliaryUtil.relation("cCustGUID", "cSupGUID");
				AuxiliaryUtil.setAuxiliary(sa, crLine, relationMap1);
				entries.add(crLine);
			}
		}
		// Entries reach the merger in build order: payments, then the receivable, then revenue and
		// tax per line.
		EntriesMerge merge = new EntriesMerge();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			Map entry = (Map) iterator.next();
			merge.merge(entry);
		}
		ret.put("entries", merge.getEntries());
		return ret;
	}
	
	/**
	 * Uses the payment's own account when AcctUtil.isValid accepts it for the payment's currency;
	 * otherwise uses the account for its settlement type and currency.
	 */
	private String getAcct(Map paymentRegister) {
		String cAcctGUID = CollectionUtil.getString(paymentRegister, "cAcctGUID");
		String cSettleTypeGUID = CollectionUtil.getString(paymentRegister,
				"cSettleTypeGUID");
		String cCurGUID = CollectionUtil
				.getString(paymentRegister, "cCurGUID");
		return AcctUtil.isValid(cAcctGUID, cCurGUID) ? cAcctGUID : AcctUtil
				.getSettleAcct(cSettleTypeGUID, cCurGUID);
	}

	
	/**
	 * Reads the account's currency from GL_Account. A missing row or null currency falls back to
	 * the native currency, so such accounts get rate 1.
	 */
	private String getCurGUID(String acct) {
		String sql = "select cCurGUID from GL_Account where cGUID = ?";
		Object params[] = new Object[1];
		params[0] = acct;
		String ret = DbSvr.getDbService(null).getStringResult(sql, params);
		return ret == null ? ApUtil.getNative() : ret;
	}

	/**
	 * Ignored; nothing is kept from these values.
	 */
	@Override
	public void setValue(String value1, String value2) {

	}

	/**
	 * The plugin name is stored as its description, so getName returns what setName last set.
	 */
	@Override
	public String getName() {

		return this.getDesp();
	}

	@Override
	public void setName(String name) {
		setDesp(name);
		
	}
}
