/*
 * Builds a two-entry voucher (应收汇兑损益) for an exchange record loaded from AP_Exchange by the cGUID
 * in dataMap, and fails with ap.voucher.noExist when the row is missing or empty. Whether the
 * record's cVouKind is 087 decides which pair of helpers fills in the accounts, currencies and
 * amounts. With 087 the exchange account is debited in native currency and the advance AR account
 * is credited; otherwise the AR account is debited and the exchange account is credited. Both
 * entries carry iExchAMT as the local amount, so they balance, and both get the customer auxiliary
 * from cSupGUID.
 */
package com.meltavan.u3.business.ar.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;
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

public class PrepareFromARExchange extends Plugin implements PrepareVoucher {

	@Override
	public Map<String, Object> doPrepareVoucher(Map dataMap, DataMsgBus dataBus) {
		String cGUID = CollectionUtil.getString(dataMap, "cGUID");
		Map exchange = ApUtil.loadMain("AP_Exchange", "cGUID", cGUID);
		if (exchange == null || exchange.isEmpty()) {
			throw new CodeException("ap.voucher.noExist", new String[0]);
		}

		String vouKind = (String) ApUtil.getValue(exchange.get("cVouKind"));

		Map<String, Object> _voucher = new HashMap<String, Object>();
		TranVouchUtil.setVoucherType(_voucher, "应收汇兑损益");
		TranVouchUtil.setTranType(_voucher, "应收汇兑损益");
		_voucher.put("cCreatorGUID", dataBus.getString("user"));
		_voucher.put("cCreatorName", dataBus.getString("userName"));
		VouchUtil.setVouDate(_voucher, CollectionUtil.getDate(exchange, "dDate"));
		_voucher.put("iAffix", exchange.get("iAffix"));
		_voucher.put("cRemark", "应收汇兑损益生成凭证");
		_voucher.put("sysName", dataMap.get("SYSNAME"));
		_voucher.put("cSysType", "AR");

		VoucherUtil.setBills(cGUID, "1", _voucher);

		List<Object> _entries = new ArrayList<Object>();
		{
			Map<String, Object> d = new HashMap<String, Object>();
			d.put("cSummary", VoucherUtil.getSummary("3050"));
			if("087".equals(vouKind)) {
				d.putAll(getReceiveDebit(exchange));
			} else {
				d.putAll(getReceivableDebit(exchange));
			}

			d.put("cTranNo", exchange.get("cVouCode"));
			d.put("dTranDate", exchange.get("dDate"));
			AuxiliaryUtil.setAuxiliary(exchange, d, AuxiliaryUtil.relation("cCustGUID", "cSupGUID"));
			// Only the debit entry is linked to the bill lines; the credit entry is added without
			// this call.
			VoucherUtil.setBillLines(cGUID, cGUID, d);
			_entries.add(d);
		}
		
		{
			Map<String, Object> d = new HashMap<String, Object>();
			d.put("cSummary", VoucherUtil.getSummary("3050"));
			if("087".equals(vouKind)) {
				d.putAll(getReceiveCredit(exchange));
			} else {
				d.putAll(getReceivableCredit(exchange));
			}
			
			d.put("cTranNo", exchange.get("cVouCode"));
			d.put("dTranDate", exchange.get("dDate"));
			AuxiliaryUtil.setAuxiliary(exchange, d, AuxiliaryUtil.relation("cCustGUID", "cSupGUID"));
			_entries.add(d);
		}
		_voucher.put("entries", _entries);

		return _voucher;
	}
	
	/**
	 * The exchange-account side is posted in native currency at rate 1, so its foreign and local
	 * amounts are both iExchAMT; for example, iExchAMT 120 gives 120 and 120.
	 */
	private Map<String, Object> getReceivableCredit(Map exchange) {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("cAcctGUID", AcctUtil.getExcAcct());
		d.put("cCurGUID", ApUtil.getNative());
		d.put("iCurRate",1);
		d.put("iCreditAMT_F", exchange.get("iExchAMT"));
		d.put("iCreditAMT", exchange.get("iExchAMT"));
		return d;
	}
	
	/**
	 * The customer-account side keeps the record's currency and rate but posts 0 in foreign
	 * currency, so iExchAMT 120 shows as 0 foreign and 120 local.
	 */
	private Map<String, Object> getReceivableDebit(Map exchange) {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("cAcctGUID", getAcct(exchange));
		d.put("cCurGUID", exchange.get("cCurGUID"));
		d.put("iCurRate", exchange.get("iExchRate"));
		d.put("iDebitAMT_F", 0);
		d.put("iDebitAMT", exchange.get("iExchAMT"));
		return d;
	}
	
	/**
	 * Mirrors getReceivableDebit on the credit side, but against the advance AR account from
	 * getAdvAcct; used when cVouKind is 087.
	 */
	private Map<String, Object> getReceiveCredit(Map exchange) {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("cAcctGUID", getAdvAcct(exchange));
		d.put("cCurGUID", exchange.get("cCurGUID"));
		d.put("iCurRate", exchange.get("iExchRate"));
		d.put("iCreditAMT_F", 0);
		d.put("iCreditAMT", exchange.get("iExchAMT"));
		return d;
	}
	
	private Map<String, Object> getReceiveDebit(Map exchange) {
		Map<String, Object> d = new HashMap<String, Object>();
		d.put("cAcctGUID", AcctUtil.getExcAcct());
		d.put("cCurGUID", ApUtil.getNative());
		d.put("iCurRate",1);
		d.put("iDebitAMT_F", exchange.get("iExchAMT"));
		d.put("iDebitAMT", exchange.get("iExchAMT"));
		return d;
	}

	/**
	 * Both account lookups use the record's cSupGUID and cCurGUID: getAcct returns the AR account
	 * and getAdvAcct the advance AR account.
	 */
	private String getAcct(Map exchange)
	{
		return AcctUtil.getArAcct(CollectionUtil.getString(exchange, "cSupGUID"), CollectionUtil.getString(exchange, "cCurGUID"));
	}
	
	private String getAdvAcct(Map exchange)
	{
		return AcctUtil.getAdvArAcct(CollectionUtil.getString(exchange, "cSupGUID"), CollectionUtil.getString(exchange, "cCurGUID"));
	}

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
