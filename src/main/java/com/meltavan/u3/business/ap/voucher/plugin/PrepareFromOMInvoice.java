/*
 * Builds an accounting voucher map from an outsourcing invoice, using the OM_Invoice header, its
 * OM_InvoiceLine rows and the AP_Payment rows tied to it. doPrepareVoucher first fills the voucher
 * header fields. It then adds debit entries for each line with a nonzero amount, plus an input-tax
 * debit when that line's tax is nonzero. Next come one credit entry per payment and one supplier
 * payable credit for the line totals minus the payments. All entries pass through EntriesMerge in
 * that order, and the merged list is stored under "entries". The loaded header map is also written
 * to: cMateGUID is replaced with each line's material before that line's auxiliary items are set
 * from the header.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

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
import java.util.List;
import java.util.Map;

public class PrepareFromOMInvoice extends Plugin implements PrepareVoucher {

	@Override
	public void setValue(String s, String s1) {
	}

	/**
	 * 参数：
	 *     主表GUID：cGUID 
	 *     系统名称：SYSNAME
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Map<String, Object> doPrepareVoucher(Map params, DataMsgBus bus) {

		// 业务单据GUID
		String mainGUID = CollectionUtil.getString(params, "cGUID");
		// 单据主表
		Map main = ApUtil.loadMain("OM_Invoice", "cGUID", mainGUID);
		// 单据不存在
		if (main == null || main.isEmpty()) {
			// A missing or empty header stops the method before any voucher field is built,
			// raising the error code with an empty argument array.
			throw new CodeException("ap.voucher.noExist", new String[] {});
		}
		
		// The invoice date is checked against the AP period before anything else is prepared, so a
		// rejected date produces no entries.
		VoucherUtil.isAvailabeDate(CollectionUtil.getDate(main, "dInvDate"), "AP");

		// 记账凭证生成操作
		Map voucher = new HashMap();
		// 凭证类型编码
		TranVouchUtil.setVoucherType(voucher, "委外发票");
		// TRAN_TYPE
		TranVouchUtil.setTranType(voucher, "委外发票");

		// cCreatorGUID
		voucher.put("cCreatorGUID", bus.getString("user"));
		// cCreatorName
		voucher.put("cCreatorName", bus.getString("userName"));
		// 凭证日期
		VouchUtil.setVouDate(voucher, CollectionUtil.getDate(main, "dInvDate"));
		// cRemark
		voucher.put("cRemark", "委外发票生成凭证");

		// 源单据系统
		voucher.put("sysName", params.get("SYSNAME"));
		// 源系统类型
		voucher.put("cSysType", "AP");
		// 单据标识：单据GUID+时间戳
		VoucherUtil.setBills(mainGUID, main.get("cTimeStamp").toString(),
				voucher);

		// When the caller gives no auxiliary item, it is looked up in the accounting-items view by
		// the header's cAcctIItemGuid and written back into the caller's params map, which the
		// relation map below then reads.
		if(params.get("cAuxiliaryAccItemGUID") == null){
			params.put("cAuxiliaryAccItemGUID",DbSvr.getDbService(null)
					.getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?",new Object[]{main.get("cAcctIItemGuid")}));
		}
		
		// This single relation map is shared by every setAuxiliary call for debit, tax, payment
		// and payable entries.
		Map auxiliaryRelation = AuxiliaryUtil.getRelationMap(params, "cAuxiliaryAccItemGUID",
				"cAcctIItemGuid");
		
		// Each suffix is " - " plus the escaped header remark, or empty when the remark is null.
		// summaryStart goes on goods debit entries and summaryEnd on payment and payable credits.
		String summaryStart = "";
		String summaryEnd = "";
		
		// Trace: if methodOfMerge is anything other than "不汇总" and whoNeedMerge contains "debit",
		// only summaryEnd gets the remark, so the debit entries carry just the bare summary. If
		// whoNeedMerge holds both "debit" and "credit", both suffixes stay empty. A null
		// methodOfMerge, or a null whoNeedMerge, gives the remark to both sides.
		if(bus.getString("methodOfMerge") != null){
			if(bus.getString("methodOfMerge").equals("不汇总")){
				summaryStart = main.get("cRemark") == null ? "" : (" - " + VoucherUtil.escapeCharacter(main.get("cRemark")));
				summaryEnd = main.get("cRemark") == null ? "" : (" - " + VoucherUtil.escapeCharacter(main.get("cRemark")));
			}else{
				if(bus.getValue("whoNeedMerge") == null || (bus.getValue("whoNeedMerge") != null && bus.getValue("whoNeedMerge").toString().indexOf("debit") == -1)){
					summaryStart = main.get("cRemark") == null ? "" : (" - " + VoucherUtil.escapeCharacter(main.get("cRemark")));
				}
				if(bus.getValue("whoNeedMerge") == null || (bus.getValue("whoNeedMerge") != null && bus.getValue("whoNeedMerge").toString().indexOf("credit") == -1)){
					summaryEnd = main.get("cRemark") == null ? "" : (" - " + VoucherUtil.escapeCharacter(main.get("cRemark")));
				}
			}
		}else{
			summaryStart = main.get("cRemark") == null ? "" : (" - " + VoucherUtil.escapeCharacter(main.get("cRemark")));
			summaryEnd = main.get("cRemark") == null ? "" : (" - " + VoucherUtil.escapeCharacter(main.get("cRemark")));
		}
		
		// A cInvType of 1 selects summary code 4011. Any other value, including null, selects
		// 4010. The cast requires getValue to yield a Short or null.
		Short invoiceType = (Short) ApUtil.getValue(main.get("cInvType"));
		String summary = "";
		// 红字发票(生成红字凭证)
		if (invoiceType != null && invoiceType.shortValue() == (short) 1) {
			// 委外红字发票处理
			summary = VoucherUtil.getSummary("4011");
		} else {
			// 委外发票处理
			summary = VoucherUtil.getSummary("4010");
		}
		// The order in which entries are added (goods and tax debits per line, then payment
		// credits, then the payable credit) is the order they are fed to the merger.
		List entries = new ArrayList();

		// 借方分录
		List details = ApUtil.loadDetail("OM_InvoiceLine",
				new String[] { "cHeadGUID" }, new Object[] { mainGUID });
		for (Object obj : details) {
			Map detail = (Map) obj;
			// 金额为0时,不需要生成记账凭证
			if (ApUtil.getBigDecimal(detail.get("iAMT")).compareTo(
					BigDecimal.ZERO) == 0) {
				// A line whose amount is zero is skipped whole, so its tax entry is skipped too,
				// even when the tax is nonzero.
				continue;
			}

			Map entry = new HashMap();
			// The header is overwritten for each line, so setAuxiliary below sees the current
			// line's material. After the loop the header keeps the last non-skipped line's
			// material, and the credit entries are built from that state.
			main.put("cMateGUID", detail.get("cMatGUID"));
			// cSummary
			entry.put("cSummary", summary+summaryStart);
			// cAcctGUID
			entry.put("cAcctGUID",
					AcctUtil.getPurAcct(CollectionUtil.getString(detail,
							"cMatGUID")));
			// cCurGUID
			entry.put("cCurGUID", ApUtil.getNative());
			// iCurRate
			entry.put("iCurRate", 1);
			// iDebitAMT_F
			entry.put("iDebitAMT_F", detail.get("iAMT"));
			// iDebitAMT
			entry.put("iDebitAMT", detail.get("iAMT"));
			// cTranNo
			entry.put("cTranNo", main.get("cInvCode"));
			// dTranDate
			entry.put("dTranDate", main.get("dInvDate"));
			// 数量
			QuantityUtil.setDebitQuantity(entry, detail.get("cMatGUID"), detail.get("cMUnitGUID"), detail.get("iUnitQTY"));
			// 辅助项
			AuxiliaryUtil.setAuxiliary(main, entry, auxiliaryRelation);

			entries.add(entry);

			// 税（增值税进项税额）
			if (((Number) ApUtil.getValue(detail.get("iTax_F"))).doubleValue() != 0) {
				Map tax = new HashMap();
				// cSummary
				tax.put("cSummary", VoucherUtil.getSummary("4012"));
				// cAcctGUID
				tax.put("cAcctGUID",
						AcctUtil.getPurTaxAcct(CollectionUtil.getString(detail,
								"cMatGUID")));
				// cCurGUID
				tax.put("cCurGUID", ApUtil.getNative());
				// iCurRate
				tax.put("iCurRate", 1);
				// iDebitAMT_F
				tax.put("iDebitAMT_F", detail.get("iTax"));
				// iDebitAMT
				tax.put("iDebitAMT", detail.get("iTax"));
				// 科目辅助信息【 结算号】
				tax.put("cSettleNo", main.get("cInvCode"));
				// cTranNo
				tax.put("cTranNo", main.get("cInvCode"));
				// dTranDate
				tax.put("dTranDate", main.get("dInvDate"));
				// 数量
				QuantityUtil.setDebitQuantity(tax, detail.get("cMatGUID"), detail.get("cMUnitGUID"), detail.get("iUnitQTY"));
				// 辅助项
				AuxiliaryUtil.setAuxiliary(main, tax, auxiliaryRelation);

				entries.add(tax);
			}
		}

		// 贷方分录
		Number total_F = null;
		// Both totals start as null and are only changed through ApUtil.plug, so with no
		// qualifying lines they are still null when the payable credit is computed.
		Number total = null;
		// 已付
		Number payAmt_F = null;
		// The paid amounts also start as null and stay null when the invoice has no payment rows.
		Number payAmt = null;

		// 付款详情
		List payDetails = ApUtil.loadDetail("AP_Payment",
				new String[] { "cInvGUID" }, new Object[] { mainGUID });
		// Each payment row becomes a credit entry in that payment's own currency and exchange
		// rate, with its account chosen by getAcct.
		for (Object obj : payDetails) {
			Map detail = (Map) obj;

			// 明细行
			Map entry = new HashMap();
			// cSummary
			entry.put("cSummary", summary+summaryEnd);
			// 科目
			entry.put("cAcctGUID", getAcct(detail));
			// cCurGUID
			entry.put("cCurGUID", detail.get("cCurGUID"));
			// iCurRate
			entry.put("iCurRate", detail.get("iExchRate"));
			// iCreditAMT_F
			entry.put("iCreditAMT_F", detail.get("iPayAMT_F"));
			// iCreditAMT
			entry.put("iCreditAMT", detail.get("iPayAMT"));
			// 科目辅助信息
			entry.put("cSettleNo", main.get("cInvCode"));
			// cTranNo
			entry.put("cTranNo", main.get("cInvCode"));
			// dTranDate
			entry.put("dTranDate", main.get("dInvDate"));
			// 辅助项
			AuxiliaryUtil.setAuxiliary(main, entry, auxiliaryRelation);
			entries.add(entry);

			// 累计已付
			payAmt_F = ApUtil.plug(payAmt_F, detail.get("iPayAMT_F"));
			// Paid sums are kept in both foreign and native amounts so that each can be subtracted
			// from the matching total below.
			payAmt = ApUtil.plug(payAmt, detail.get("iPayAMT"));
		}

		// One payable entry is shared by all lines. Its currency, rate and amounts are filled only
		// after the loop below has summed the totals.
		Map apEntry = new HashMap();
		// cSummary
		apEntry.put("cSummary", summary+summaryEnd);
		// 供应商应付账科目
		apEntry.put("cAcctGUID",
				AcctUtil.getApAcct(
						CollectionUtil.getString(main, "cSupGUID"),
						CollectionUtil.getString(main, "cCurGUID")));
		// 科目辅助信息
		apEntry.put("cSettleNo", main.get("cInvCode"));
		// cTranNo
		apEntry.put("cTranNo", main.get("cInvCode"));
		// dTranDate
		apEntry.put("dTranDate", main.get("dInvDate"));
		// 辅助项
		AuxiliaryUtil.setAuxiliary(main, apEntry, auxiliaryRelation);
		// This second pass over the same lines skips any line whose iTotal_F is zero, which is a
		// different test from the debit loop's iAMT.
		for (Object lineObj : details) {
			// 价税合计为0时,不需要生成记账凭证
			Map line = (Map) lineObj;
			if (ApUtil.getBigDecimal(line.get("iTotal_F")).compareTo(
					BigDecimal.ZERO) == 0) {
				// A skipped line adds nothing to the totals and is not linked to the payable entry
				// through addBillLine.
				continue;
			}

			// 累计价税合计
			total_F = ApUtil.plug(total_F, line.get("iTotal_F"));
			total = ApUtil.plug(total, line.get("iTotal"));

			// 所有行
			VoucherUtil.addBillLine(mainGUID, line.get("cGUID").toString(),
					apEntry);

		}

		// cCurGUID
		apEntry.put("cCurGUID", main.get("cCurGUID"));
		// iCurRate
		apEntry.put("iCurRate", main.get("iCurRate"));
		// iCreditAMT_F：价税合计减已付
		apEntry.put("iCreditAMT_F", ApUtil.subtration(total_F, payAmt_F));
		// iCreditAMT
		apEntry.put("iCreditAMT", ApUtil.subtration(total, payAmt));

		// The payable credit is added when it is null or nonzero. For example, totals of 1130
		// fully paid by payments of 1130 leave 0, and the entry is dropped.
		if (apEntry.get("iCreditAMT") == null
				|| new BigDecimal(apEntry.get("iCreditAMT").toString())
						.compareTo(BigDecimal.ZERO) != 0) {
			entries.add(apEntry);
		}

		// merge entries
		EntriesMerge merge = new EntriesMerge();
		for (Object entry : entries) {
			merge.merge((Map) entry);
		}

		// set entries
		voucher.put("entries", merge.getEntries());
		
		return voucher;
	}

	/**
	 * Receives a payment row despite the parameter name. The account entered on the row is used if
	 * AcctUtil.isValid accepts it for the row's currency; otherwise the settlement type's account
	 * for that currency is used.
	 */
	private String getAcct(Map main) {
		String resultAcctGUID = null;
		// 业务单据上直接录的科目
		String acctGUID = CollectionUtil.getString(main, "cAcctGUID");
		// 结算方式GUID
		String settleTypeGUID = CollectionUtil.getString(main,
				"cSettleTypeGUID");

		// 业务单据上的币种
		String curGUID = CollectionUtil.getString(main, "cCurGUID");
		if (AcctUtil.isValid(acctGUID, curGUID)) {
			resultAcctGUID = acctGUID;
		} else {
			resultAcctGUID = AcctUtil.getSettleAcct(settleTypeGUID, curGUID);
		}
		return resultAcctGUID;
	}

	@Override
	public String getName() {
		return getDesp();
	}

	@Override
	public void setName(String s) {
		setDesp(s);
	}
}
