/*
 * Builds an accounting voucher map from a purchase carriage invoice, using the PU_CarriageInvoice
 * header and its PU_CarriageInvoiceLine rows. doPrepareVoucher fills the voucher header fields,
 * then adds debit entries for each line with a nonzero amount, plus an input-tax debit when the
 * tax is nonzero. Accounts for these debits are resolved from the line's cCarriageGUID. A single
 * supplier payable credit carries the full sum of the line totals, since no payment rows are read.
 * Entries are merged through EntriesMerge and stored under "entries". The header map is written
 * to, with cMateGUID set per line before each line's auxiliary items are taken from it.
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

public class PrepareFromPUCarriageInvoice extends Plugin implements PrepareVoucher {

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
		Map main = ApUtil.loadMain("PU_CarriageInvoice", "cGUID", mainGUID);
		// 单据不存在
		if (main == null || main.isEmpty()) {
			// A missing or empty header stops the method with the error code before any voucher
			// field is set.
			throw new CodeException("ap.voucher.noExist", new String[] {});
		}
		
		// This invoice type is dated by dDate, which is used for the period check, the voucher
		// date and every entry's dTranDate.
		VoucherUtil.isAvailabeDate(CollectionUtil.getDate(main, "dDate"), "AP");

		// 记账凭证生成操作
		Map voucher = new HashMap();
		// 凭证类型编码
		TranVouchUtil.setVoucherType(voucher, "采购费用发票");
		// TRAN_TYPE
		TranVouchUtil.setTranType(voucher, "采购费用发票");

		// cCreatorGUID
		voucher.put("cCreatorGUID", bus.getString("user"));
		// cCreatorName
		voucher.put("cCreatorName", bus.getString("userName"));
		// 凭证日期
		VouchUtil.setVouDate(voucher, CollectionUtil.getDate(main, "dDate"));
		// cRemark
		voucher.put("cRemark", "采购费用发票生成凭证");

		// 源单据系统
		voucher.put("sysName", params.get("SYSNAME"));
		// 源系统类型
		voucher.put("cSysType", "AP");
		// 单据标识：单据GUID+时间戳
		VoucherUtil.setBills(mainGUID, main.get("cTimeStamp").toString(),
				voucher);

		// When params has no auxiliary item, one is looked up by the header's cAcctIItemGuid and
		// stored in the caller's map, where getRelationMap reads it next.
		if(params.get("cAuxiliaryAccItemGUID") == null){
			params.put("cAuxiliaryAccItemGUID",DbSvr.getDbService(null)
					.getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?",new Object[]{main.get("cAcctIItemGuid")}));
		}
		
		// One relation map serves all debit, tax and payable entries.
		Map auxiliaryRelation = AuxiliaryUtil.getRelationMap(params, "cAuxiliaryAccItemGUID",
				"cAcctIItemGuid");
		
		// Read before the remark suffixes, but used only after them. A value of 1 selects summary
		// 4011, anything else (including null) selects 4010.
		Short invoiceType = (Short) ApUtil.getValue(main.get("cInvType"));
		String summary = "";
		
		String summaryStart = "";
		String summaryEnd = "";
		
		// Same selection as the outsourcing invoice. For example, a methodOfMerge other than "不汇总"
		// with whoNeedMerge "credit" puts the remark only on summaryStart, so the payable credit
		// carries the bare summary.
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
		
		// 红字发票(生成红字凭证)
		if (invoiceType != null && invoiceType.shortValue() == (short) 1) {
			// 采购费用红字发票处理
			summary = VoucherUtil.getSummary("4011");
		} else {
			// 采购费用发票处理
			summary = VoucherUtil.getSummary("4010");
		}
		// Debit entries are added first and the payable credit last, which is the order the merger
		// receives them.
		List entries = new ArrayList();

		// 借方分录
		List details = ApUtil.loadDetail("PU_CarriageInvoiceLine",
				new String[] { "cHeadGUID" }, new Object[] { mainGUID });
		for (Object obj : details) {
			Map detail = (Map) obj;
			// 金额为0时,不需要生成记账凭证
			if (ApUtil.getBigDecimal(detail.get("iAMT")).compareTo(
					BigDecimal.ZERO) == 0) {
				// A zero-amount line is skipped with its tax, whatever the tax value.
				continue;
			}

			Map entry = new HashMap();
			// The header is given each line's material key before setAuxiliary runs for that line.
			// The last non-skipped line's value stays for the payable entry.
			main.put("cMateGUID", detail.get("cMatGUID"));
			// cSummary
			entry.put("cSummary", summary+summaryStart);
			// cAcctGUID
			entry.put("cAcctGUID",
					AcctUtil.getCarriagePurAcct(CollectionUtil.getString(detail,
							"cCarriageGUID")));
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
			entry.put("dTranDate", main.get("dDate"));
			// 数量
			QuantityUtil.setDebitQuantity(entry, detail.get("cCarriageGUID"), detail.get("cMUnitGUID"), detail.get("iQTY"));
			// 辅助项
			AuxiliaryUtil.setAuxiliary(main, entry, auxiliaryRelation);

			entries.add(entry);

			// 税（增值税进项税额）
			if (((Number) ApUtil.getValue(detail.get("iTax_F"))).doubleValue() != 0) {
				Map tax = new HashMap();
				// cSummary
				tax.put("cSummary", VoucherUtil.getSummary("4014"));
				// cAcctGUID
				tax.put("cAcctGUID",
						AcctUtil.getCarriagePurTaxAcct(CollectionUtil.getString(detail,
								"cCarriageGUID")));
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
				tax.put("dTranDate", main.get("dDate"));
				// 数量
				QuantityUtil.setDebitQuantity(tax, detail.get("cCarriageGUID"), detail.get("cMUnitGUID"), detail.get("iQTY"));
				// 辅助项
				AuxiliaryUtil.setAuxiliary(main, tax, auxiliaryRelation);

				entries.add(tax);
			}
		}

		// 贷方分录
		Number total_F = null;
		// The totals start as null and stay null when every line's iTotal_F is zero.
		Number total = null;

		// Built before the totals loop. Its currency, rate and amounts are filled after the loop.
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
		apEntry.put("dTranDate", main.get("dDate"));
		// 辅助项
		AuxiliaryUtil.setAuxiliary(main, apEntry, auxiliaryRelation);
		
		// Lines with a zero iTotal_F are neither summed nor linked through addBillLine, even if
		// their iAMT produced a debit above.
		for (Object lineObj : details) {
			// 价税合计为0时,不需要生成记账凭证
			Map line = (Map) lineObj;
			if (ApUtil.getBigDecimal(line.get("iTotal_F")).compareTo(
					BigDecimal.ZERO) == 0) {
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
		// iCreditAMT_F
		apEntry.put("iCreditAMT_F", total_F);
		// iCreditAMT
		apEntry.put("iCreditAMT", total);

		// The entry is added when the total is null or nonzero, so only an exact zero total leaves
		// out the payable credit.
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

	@Override
	public String getName() {
		return getDesp();
	}

	@Override
	public void setName(String s) {
		setDesp(s);
	}
}
