/*
 * Builds one voucher map from the check lines passed in, with no precondition check, adding one
 * entry for each line whose iCheckDir is 1 or 2. doPrepareAPCheck sets header fields from the
 * login bean, then for each line picks an account, a settlement type from getSettleType, amounts
 * and auxiliary items. The auxiliary items come from the source document that getDateilMap loads,
 * read through the field name that getItem chooses. Direction 1 amounts are credited and direction
 * 2 amounts debited, both unchanged. The caller's check line maps are changed in place:
 * cAuxiliaryAccItemGUID and the item field are written onto them.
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
 * 预付冲预收核销单生成凭证（业务点）
 * */
public class PrepareForAdvPayBalanceAdvRec extends Plugin implements PrepareForAPCheck{

	/**
	 * The body is empty, so every key/value setting is ignored.
	 */
	@Override
	public void setValue(String key, String value) {

	}

	@SuppressWarnings("all")
	@Override
	public Map<String, Object> doPrepareAPCheck(List<Map> checkList,DataMsgBus loginBean) {
		
		
		Map voucher = new HashMap();

		//凭证类型名称
		TranVouchUtil.setVoucherType(voucher,"应付核销单");
		
		//设置查询模板
		TranVouchUtil.setTranType(voucher,"应付核销单");
		
		
		voucher.put("cCreatorGUID",loginBean.getString("user"));
		voucher.put("cCreatorName",loginBean.getString("userName"));
		voucher.put("cRemark", "预付冲预收核销单生成凭证");
		
		//用户所选择记账年、月、套账
		voucher.put("sysName", loginBean.getValue("sysName"));
		voucher.put("cSysType", "AP");

		//设置原始单据ID （原始单据类型 1-原始业务单据 2-原始财务单据）
		VoucherUtil.setBills(loginBean.getString("cGUID"), "1", voucher);
		
		// Entries keep checkList order; an empty checkList still yields an empty "entries" list.
		List entries = new ArrayList();
		
		Map entry = null;
		
		for (Map checkLine : checkList)
		{
			// The cast needs a Short or null from ApUtil.getValue. Null directions and values
			// other than 1 or 2 produce no entry.
			Short iCheckDir = (Short) ApUtil.getValue(checkLine.get("iCheckDir"));
			if(iCheckDir == null)
			{
				continue;
			}
			
			// Direction 1 takes its account from AcctUtil.getAdvApAcct for the line's cSupGUID and
			// currency, and credits the check amounts unchanged.
			if (iCheckDir.shortValue() == 1)
			{
				entry = new HashMap();

				// 摘要
				entry.put("cSummary", VoucherUtil.getSummary("4045"));
				// 科目
				entry.put("cAcctGUID", AcctUtil.getAdvApAcct(CollectionUtil.getString(checkLine,"cSupGUID"), CollectionUtil.getString(checkLine,"cCurGUID")));
				//结算方式
				entry.put("cSettleTypeGUID", getSettleType(checkLine));
				entry.put("cCurGUID", checkLine.get("cCurGUID"));
				entry.put("iCurRate", checkLine.get("iExchRate"));
				entry.put("iCreditAMT_F", checkLine.get("iCheckAMT_F"));
				entry.put("iCreditAMT", checkLine.get("iCheckAMT"));
				entry.put("dTranDate", checkLine.get("dVouDate"));

				// 辅助项
				Map invoice = getDateilMap(checkLine);
				
				// 单据类型不同，辅助核算项目对照的字段不同
				String item = getItem(checkLine);
				
				String auxItemGUID = null;

				// The GUID is looked up only when the line has none, and the result is written
				// back to the caller's map.
				if (checkLine.get("cAuxiliaryAccItemGUID") == null)
				{
					auxItemGUID = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[] {invoice.get(item) });
					checkLine.put("cAuxiliaryAccItemGUID", auxItemGUID);
				}

				checkLine.put(item, invoice.get(item));
				
				Map auxiliaries = new HashMap();
				// The key is read back from the line after the lookup above, so it is either the
				// line's existing GUID or the one just stored.
				auxiliaries.put(CollectionUtil.getString(checkLine, "cAuxiliaryAccItemGUID"),item);

				AuxiliaryUtil.setAuxiliary(checkLine, entry, auxiliaries);

				VoucherUtil.setCheckLines(checkLine, entry);

				entries.add(entry);
				
				VouchUtil.setVouDate(voucher, CollectionUtil.getDate(checkLine,"dVouDate"));
			}
			else if(iCheckDir.shortValue() == 2)
			{
				// Direction 2 takes its account from AcctUtil.getAdvArAcct keyed by cBySupGUID,
				// and it debits the check amounts unchanged.
				entry = new HashMap();

				// 摘要
				entry.put("cSummary", VoucherUtil.getSummary("4045"));
				// 科目
				entry.put("cAcctGUID", AcctUtil.getAdvArAcct(CollectionUtil.getString(checkLine,"cBySupGUID"), CollectionUtil.getString(checkLine,"cCurGUID")));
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
				
				String auxItemGUID = null;

				if (checkLine.get("cAuxiliaryAccItemGUID") == null)
				{
					auxItemGUID = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[] {invoice.get(item) });
					checkLine.put("cAuxiliaryAccItemGUID", auxItemGUID);
				}

				checkLine.put(item, invoice.get(item));

				Map auxiliaries = new HashMap();
				// The cCustGUID auxiliary is filled from the line's cBySupGUID field.
				auxiliaries.put("cCustGUID","cBySupGUID");
				auxiliaries.put(CollectionUtil.getString(checkLine, "cAuxiliaryAccItemGUID"),item);

				AuxiliaryUtil.setAuxiliary(checkLine, entry, auxiliaries);

				VoucherUtil.setCheckLines(checkLine, entry);

				entries.add(entry);
				
				VouchUtil.setVouDate(voucher, CollectionUtil.getDate(checkLine,"dVouDate"));
			}
		}
		voucher.put("entries", entries);

		return voucher;
	}
	
	/**
	 * 根据预付款单据获取付款结算方式
	 */
	@SuppressWarnings("all")
	private String getSettleType(Map checkLine){
		// A null cVouGUID, a missing Ap_Payment row or a null cSettleTypeGUID each give an empty
		// string, so callers never receive null.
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

	@Override
	public String getName() {
		// getName and setName share one value, stored through setDesp and read through getDesp.
		return getDesp();
	}
	
	private Map getDateilMap(Map checkLine)
	{
		// 对应核销单据ID
		String cVouGUID = CollectionUtil.getString(checkLine, "cVouGUID");
		String cVouKind = CollectionUtil.getString(checkLine, "cVouKind");
		
		String tableName = null;
		
		// The same cVouKind-to-table mapping as getItem's groups. An unmatched kind leaves
		// tableName null, and load receives it as is.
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
		
		// Kinds 087, 086, 082 and 081 use cItemGUID. Every other kind, null included, uses
		// cAcctIItemGuid.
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

	@Override
	public void setName(String name) {
		setDesp(name);
	}

}
