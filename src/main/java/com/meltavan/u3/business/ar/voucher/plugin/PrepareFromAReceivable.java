/*
 * Builds a two-entry voucher (应收单) from an Ap_ApVoucher row loaded by the cGUID in dataMap, and
 * rejects rows that are missing or whose iInitFlag is 0. The debit entry goes to the account from
 * getDebitAcct and the credit entry to the receivable's own cAcctGUID. Both entries carry
 * iPayableAMT_F and iPayableAMT, so they balance. The summaries get the receivable's cSummary
 * appended unless the bus asks to merge that side, and one relation map applies the auxiliary item
 * to both entries.
 */
package com.meltavan.u3.business.ar.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.plugin.PrepareFromAPayable;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.plugin.PrepareVoucher;
import com.meltavan.u3Voucher.util.AuxiliaryUtil;
import com.meltavan.u3Voucher.util.CollectionUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepareFromAReceivable extends Plugin implements PrepareVoucher {

	@Override
	public Map<String, Object> doPrepareVoucher(Map dataMap, DataMsgBus dataBus) {
		String cGUID = (String) CollectionUtil.getValue(dataMap, "cGUID");
		Map receivable = ApUtil.loadMain("Ap_ApVoucher", "cGUID", cGUID);
		if (receivable == null || receivable.isEmpty()) {
			throw new CodeException("ap.voucher.noExist", new String[0]);
		}
		
		// Checked before any voucher map is built, so a zero flag leaves no partial result.
		Number iInitFlag = CollectionUtil.getNumber(receivable, "iInitFlag");
		if(iInitFlag.intValue() == 0){
			throw new CodeException("ap.voucher.iInitFlag", new String[0]);
		}
		
		Map<String, Object> _voucher = new HashMap<String, Object>();
		TranVouchUtil.setVoucherType(_voucher, "应收单");
		TranVouchUtil.setTranType(_voucher, "应收单");
		_voucher.put("cCreatorGUID", dataBus.getString("user"));
		_voucher.put("cCreatorName", dataBus.getString("userName"));
		VouchUtil.setVouDate(_voucher, CollectionUtil.getDate(receivable, "dVouDate"));
		_voucher.put("iAffix", receivable.get("iAffix"));
		_voucher.put("sysName", dataMap.get("SYSNAME"));
		_voucher.put("cRemark", "应收单生成凭证");
		_voucher.put("cSysType", "AR");

		// The bill is registered with the receivable's cTimeStamp as text, where the AR check and
		// exchange plugins pass "1".
		VoucherUtil.setBills(cGUID, receivable.get("cTimeStamp").toString(), _voucher);

		List<Object> _entries = new ArrayList<Object>();
		String creditAfter = "";
		String debitAfter = "";
		
		// Decides the " - cSummary" suffix for each side. Without methodOfMerge, or with 不汇总, both
		// sides get it; with any other method, a side gets it only when whoNeedMerge is null or
		// does not contain that side's name. For example, whoNeedMerge "debit" leaves the debit
		// summary bare and adds the suffix to the credit one. A null cSummary gives an empty
		// suffix in every case.
		if(dataBus.getString("methodOfMerge") != null){
			if(dataBus.getString("methodOfMerge").equals("不汇总")){
				debitAfter = receivable.get("cSummary") == null?"":" - "+VoucherUtil.escapeCharacter(receivable.get("cSummary"));
				creditAfter = receivable.get("cSummary") == null?"":" - "+VoucherUtil.escapeCharacter(receivable.get("cSummary"));
			}else{
				if(dataBus.getValue("whoNeedMerge") == null || dataBus.getValue("whoNeedMerge").toString().indexOf("debit") == -1){
					debitAfter = receivable.get("cSummary") == null?"":" - "+VoucherUtil.escapeCharacter(receivable.get("cSummary"));
				}
				
				if(dataBus.getValue("whoNeedMerge") == null || dataBus.getValue("whoNeedMerge").toString().indexOf("credit") == -1){
					creditAfter = receivable.get("cSummary") == null?"":" - "+VoucherUtil.escapeCharacter(receivable.get("cSummary"));
				}
			}
		}else{
			debitAfter = receivable.get("cSummary") == null?"":" - "+VoucherUtil.escapeCharacter(receivable.get("cSummary"));
			creditAfter = receivable.get("cSummary") == null?"":" - "+VoucherUtil.escapeCharacter(receivable.get("cSummary"));
		}
		
		String auxiliaryAccItemGUIDperDOIF = null;
		// The item lookup runs only when dataMap has no cAuxiliaryAccItemGUID. Otherwise the
		// relation key below is taken from dataMap.
		if ( dataMap.get("cAuxiliaryAccItemGUID") == null ) {
			// The item looked up is the receivable's cItemGUID; the result is stored in dataMap,
			// so a caller that reuses that map finds it already set.
			auxiliaryAccItemGUIDperDOIF = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[]{receivable.get("cItemGUID")});
			dataMap.put("cAuxiliaryAccItemGUID", auxiliaryAccItemGUIDperDOIF);
		} else {
			auxiliaryAccItemGUIDperDOIF = dataMap.get("cAuxiliaryAccItemGUID").toString();
		}
		
		// shared by the debit and the credit line
		Map<String, String> relationPerDOIF = new HashMap<String, String>();
		
		{
			Map<String, Object> d = new HashMap<String, Object>();
			d.put("cSummary", VoucherUtil.getSummary("3020") + debitAfter);
			// getDebitAcct keeps cAcctAPGUID when AcctUtil.isValid accepts it for the currency,
			// and otherwise falls back to the AR account for cSupGUID and cCurGUID.
			d.put("cAcctGUID", getDebitAcct(receivable));
			d.put("cCurGUID", receivable.get("cCurGUID"));
			d.put("iCurRate", receivable.get("iExchRate"));
			d.put("iDebitAMT_F", receivable.get("iPayableAMT_F"));
			d.put("iDebitAMT", receivable.get("iPayableAMT"));
			d.put("cSettleTypeGUID", receivable.get("cSettleTypeGUID"));
			d.put("cSettleNo", receivable.get("cOrgCode"));
			d.put("cTranNo", receivable.get("cVouCode"));
			d.put("dTranDate", receivable.get("dVouDate"));
			
			// The relation is filled here inside the debit block and reused unchanged by the
			// credit block, so this block must run first. It pairs cCustGUID with cSupGUID, and
			// the accounting item id with cItemGUID.
			relationPerDOIF.put("cCustGUID", "cSupGUID");
			relationPerDOIF.put(auxiliaryAccItemGUIDperDOIF, "cItemGUID");
			AuxiliaryUtil.setAuxiliary(receivable, d, relationPerDOIF);
			VoucherUtil.setBillLines(cGUID, cGUID, d);
			_entries.add(d);
		}

		{
			Map<String, Object> d = new HashMap<String, Object>();
			d.put("cSummary", VoucherUtil.getSummary("3020") + creditAfter);
			// A missing cAcctGUID becomes "", which skips the currency block below and leaves the
			// credit entry without cCurGUID and iCurRate.
			if(receivable.get("cAcctGUID") == null)
				d.put("cAcctGUID", "");
			else
				d.put("cAcctGUID", receivable.get("cAcctGUID"));
			
			if(!"".equals(d.get("cAcctGUID"))){
				// The currency comes from the account, not from the receivable. The rate is "1"
				// for the native currency and otherwise the receivable's iExchRate as text, so a
				// native-currency account gets "1" even when the receivable is in a foreign
				// currency.
				String curGUID = PrepareFromAPayable.getCurGUID(d.get("cAcctGUID").toString());
				String iExchRate = "1";
				if(!curGUID.equals(ApUtil.getNative())){
					iExchRate = receivable.get("iExchRate").toString();
				}

				d.put("iCurRate",iExchRate);
				d.put("cCurGUID", curGUID);
			}
			
			d.put("iCreditAMT_F", receivable.get("iPayableAMT_F"));
			d.put("iCreditAMT", receivable.get("iPayableAMT"));
			d.put("cSettleTypeGUID", receivable.get("cSettleTypeGUID"));
			d.put("cSettleNo", receivable.get("cOrgCode"));
			d.put("cTranNo", receivable.get("cVouCode"));
			d.put("dTranDate", receivable.get("dVouDate"));
			
			AuxiliaryUtil.setAuxiliary(receivable, d, relationPerDOIF);
			_entries.add(d);
		}
		
		_voucher.put("entries", _entries);

		return _voucher;
	}

	private String getDebitAcct(Map receivable) {
		String cAcctGUID = CollectionUtil.getString(receivable, "cAcctAPGUID");
		String cCurGUID = CollectionUtil.getString(receivable, "cCurGUID");
		String cSupGUID = CollectionUtil.getString(receivable, "cSupGUID");

		if (AcctUtil.isValid(cAcctGUID, cCurGUID)) {
			return cAcctGUID;
		} else {
			return AcctUtil.getArAcct(cSupGUID, cCurGUID);
		}
	}

	private String getCreditAcct(Map receivable) {
		String cAcctGUID = CollectionUtil.getString(receivable, "cAcctGUID");
		String cCurGUID = CollectionUtil.getString(receivable, "cCurGUID");
		String cSettleTypeGUID = CollectionUtil.getString(receivable, "cSettleTypeGUID");
		
		if (AcctUtil.isValid(cAcctGUID, cCurGUID)) {
			return cAcctGUID;
		} else {
			return AcctUtil.getSettleAcct(cSettleTypeGUID, cCurGUID);
		}
	}
	
	/**
	 * The name is stored as the plugin description, and setValue ignores every key.
	 */
	@Override
	public String getName() {
		return this.getDesp();
	}

	@Override
	public void setName(String name) {
		this.setDesp(name);
	}

	@Override
	public void setValue(String key, String value) {
	}

}
