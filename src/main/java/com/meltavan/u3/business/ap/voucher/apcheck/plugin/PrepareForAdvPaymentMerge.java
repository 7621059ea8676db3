/*
 * Builds one voucher map from the check lines passed in, adding one entry for each line whose
 * iCheckDir is 1 or 2. Both directions post to accounts from AcctUtil.getAdvApAcct: direction 1
 * keyed by cSupGUID, direction 2 by cBySupGUID. Both directions take the same settlement type from
 * getSettleType. Auxiliary items come from the source document that getDateilMap loads, read
 * through the field name that getItem chooses. The method writes cAuxiliaryAccItemGUID and that
 * item field back into the caller's check line maps.
 */
package com.meltavan.u3.business.ap.voucher.apcheck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.util.AuxiliaryUtil;
import com.meltavan.u3Voucher.util.CollectionUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 预付并帐核销单生成凭证（业务点）
 * */
public class PrepareForAdvPaymentMerge extends Plugin implements PrepareForAPCheck{

	/**
	 * The body is empty, so every key/value setting is ignored.
	 */
	@Override
	public void setValue(String key, String value) {

	}

	/**
	 * The name is kept in the plugin description, set through setDesp and read through getDesp.
	 */
	@Override
	public String getName() {
		return getDesp();
	}

	@Override
	public void setName(String name) {
		setDesp(name);
	}

	@SuppressWarnings("all")
	public Map<String, Object> doPrepareAPCheck(List<Map> checkList,DataMsgBus loginBean) {
		
		Map voucher = new HashMap();

		// 凭证类型名称
		TranVouchUtil.setVoucherType(voucher,"应付核销单");

		// 设置查询模板
		TranVouchUtil.setTranType(voucher,"应付核销单");


		voucher.put("cCreatorGUID",loginBean.getString("user"));
		voucher.put("cCreatorName",loginBean.getString("userName"));
		voucher.put("cRemark", "预付并帐核销单生成凭证");


		// 用户所选择记账年、月、套账
		voucher.put("sysName", loginBean.getValue("sysName"));
		voucher.put("cSysType", "AP");

		// 设置原始单据ID （原始单据类型 1-原始业务单据 2-原始财务单据）
		VoucherUtil.setBills(loginBean.getString("cGUID"), "1", voucher);

		// Entries keep checkList order; an empty checkList gives an empty "entries" list.
		List entries = new ArrayList();

		Map entry = null;

		for (Map checkLine : checkList)
		{
			// The cast needs a Short or null from ApUtil.getValue, otherwise ClassCastException is
			// thrown. Null directions and values other than 1 or 2 add nothing.
			Short iCheckDir = (Short) ApUtil.getValue(checkLine.get("iCheckDir"));
			if(iCheckDir == null)
			{
				continue;
			}

			// Direction 1 puts the check amounts on the debit side after ApUtil.getNegative.
			// Direction 2 debits them unchanged, so both entries of a pair land on the same side.
			if (iCheckDir.shortValue() == 1)
			{
				entry = new HashMap();

				// 摘要
				entry.put("cSummary", VoucherUtil.getSummary("4042"));
				// 科目
				entry.put("cAcctGUID", AcctUtil.getAdvApAcct(CollectionUtil.getString(checkLine,"cSupGUID"), CollectionUtil.getString(checkLine,"cCurGUID")));
				//结算方式
				entry.put("cSettleTypeGUID", getSettleType(checkLine));
				entry.put("cCurGUID", checkLine.get("cCurGUID"));
				entry.put("iCurRate", checkLine.get("iExchRate"));
				entry.put("iDebitAMT_F", ApUtil.getNegative(checkLine.get("iCheckAMT_F")));
				entry.put("iDebitAMT", ApUtil.getNegative(checkLine.get("iCheckAMT")));
				entry.put("dTranDate", checkLine.get("dVouDate"));

				// 辅助项
				Map invoice = getDateilMap(checkLine);

				// 单据类型不同，辅助核算项目对照的字段不同
				String item = getItem(checkLine);

				String auxItemGUID = CollectionUtil.getString(checkLine, "cAuxiliaryAccItemGUID");

				// The lookup runs only when the line lacks an auxiliary item GUID. Its result is
				// stored on the caller's map, so repeated calls with the same line skip the query.
				if (checkLine.get("cAuxiliaryAccItemGUID") == null)
				{
					auxItemGUID = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[] {invoice.get(item) });
					checkLine.put("cAuxiliaryAccItemGUID", auxItemGUID);
				}

				// This copies the loaded row's value onto the check line, so the field named in
				// the auxiliaries map exists on the line that AuxiliaryUtil.setAuxiliary receives.
				checkLine.put(item, invoice.get(item));

				Map auxiliaries = new HashMap();
				auxiliaries.put(auxItemGUID,item);

				AuxiliaryUtil.setAuxiliary(checkLine, entry, auxiliaries);

				VoucherUtil.setCheckLines(checkLine, entry);

				entries.add(entry);

				// This runs once for each generated entry, each time with that line's dVouDate.
				VouchUtil.setVouDate(voucher, CollectionUtil.getDate(checkLine,"dVouDate"));
			}
			else if(iCheckDir.shortValue() == 2)
			{
				entry = new HashMap();

				// 摘要
				entry.put("cSummary", VoucherUtil.getSummary("4042"));
				// 科目
				entry.put("cAcctGUID", AcctUtil.getAdvApAcct(CollectionUtil.getString(checkLine,"cBySupGUID"), CollectionUtil.getString(checkLine,"cCurGUID")));
				//结算方式
				entry.put("cSettleTypeGUID", getSettleType(checkLine));
				entry.put("cCurGUID", checkLine.get("cCurGUID"));
				entry.put("iCurRate", checkLine.get("iExchRate"));

				entry.put("iDebitAMT_F", checkLine.get("iCheckAMT_F"));
				entry.put("iDebitAMT", checkLine.get("iCheckAMT"));
				entry.put("dTranDate", checkLine.get("dVouDate"));


				// 辅助项
				Map invoice = getDateilMap(checkLine);

				// 单据类型不同，辅助核算项目对照的字段不同
				String item = getItem(checkLine);

				String auxItemGUID = CollectionUtil.getString(checkLine, "cAuxiliaryAccItemGUID");

				if (checkLine.get("cAuxiliaryAccItemGUID") == null)
				{
					auxItemGUID = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[] {invoice.get(item) });
					checkLine.put("cAuxiliaryAccItemGUID", auxItemGUID);
				}

				checkLine.put(item, invoice.get(item));

				Map auxiliaries = new HashMap();
				// Direction 2 also maps the cSupGUID auxiliary to the line's cBySupGUID field.
				auxiliaries.put("cSupGUID","cBySupGUID");
				auxiliaries.put(auxItemGUID,item);

				AuxiliaryUtil.setAuxiliary(checkLine, entry, auxiliaries);

				VoucherUtil.setCheckLines(checkLine, entry);

				entries.add(entry);

				VouchUtil.setVouDate(voucher, CollectionUtil.getDate(checkLine,"dVouDate"));
			}
		}
		voucher.put("entries", entries);

		return voucher;
	}

	private Map getDateilMap(Map checkLine)
	{
		// 对应核销单据ID
		String cVouGUID = CollectionUtil.getString(checkLine, "cVouGUID");
		String cVouKind = CollectionUtil.getString(checkLine, "cVouKind");

		String tableName = null;

		// The table comes from cVouKind: 087 or 082 give AP_Payment, 086 or 081 give AP_APVoucher,
		// 085 SA_Invoice, 099 SA_CarriageInvoice, 080 PU_Invoice, 097 PU_CarriageInvoice and 098
		// OM_Invoice. Any other kind leaves tableName null, and load receives it as is.
		if("087".equals(cVouKind) || "082".equals(cVouKind)){
			tableName = "AP_Payment";
		}else if("086".equals(cVouKind) || "081".equals(cVouKind)){
			tableName = "AP_APVoucher";
		}else if("085".equals(cVouKind)){
			tableName = "SA_Invoice";
		}else if("099".equals(cVouKind)){
			tableName = "SA_CarriageInvoice";
		}else if("080".equals(cVouKind)){
			tableName = "PU_Invoice";
		}else if("097".equals(cVouKind)){
			tableName = "PU_CarriageInvoice";
		}else if("098".equals(cVouKind)){
			tableName = "OM_Invoice";
		}

		return DbSvr.getDbService(null).load(tableName, "cGUID", cVouGUID);
	}

	private String getItem(Map checkLine){
		String cVouKind = CollectionUtil.getString(checkLine, "cVouKind");

		String item = null;

		// These are the kinds that getDateilMap maps to AP_Payment or AP_APVoucher. Every other
		// kind, null included, uses cAcctIItemGuid.
		if("087".equals(cVouKind) 
				|| "086".equals(cVouKind) 
				|| "082".equals(cVouKind) 
				|| "081".equals(cVouKind)){
			item = "cItemGUID";
		}else{
			item = "cAcctIItemGuid";
		}

		return item;
	}

	/**
	 * 根据预付款单据获取付款结算方式
	 */
	@SuppressWarnings("all")
	private String getSettleType(Map checkLine){
		// The result is the cSettleTypeGUID of the Ap_Payment row whose cGUID equals the line's
		// cVouGUID. A null id, a missing row or a null value give an empty string instead of null.
		String cVouGUID = CollectionUtil.getString(checkLine, "cVouGUID");
		if(cVouGUID != null){
			Map payment = ApUtil.loadMain("Ap_Payment", "cGUID", cVouGUID);
			if(payment != null){
				String settleGuid = CollectionUtil.getString(payment, "cSettleTypeGUID");
				if(null == settleGuid){
					return "";
				}else{
					return settleGuid;
				}
			}		
		}
		return "";
	}

}
