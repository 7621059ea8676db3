/*
 * Turns one payable document, loaded from Ap_ApVoucher by cGUID, into a voucher map with a header
 * and two balancing entries: a debit on the document's own account and a credit on the payable
 * account, both for the payable amount. Missing or uninitialised documents are rejected before
 * anything is built. The header comes from the document and the session values in DataMsgBus, and
 * each entry's summary suffix depends on the merge settings there. Both entries share one
 * auxiliary mapping that is resolved once. getCurGUID gives the debit currency from GL_Account.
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
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepareFromAPayable extends Plugin implements PrepareVoucher {

	@Override
	public Map<String, Object> doPrepareVoucher(@SuppressWarnings("rawtypes") Map param, DataMsgBus dataMsgBus) {
		String cGUID = (String) CollectionUtil.getValue(param, "cGUID");

		String cTableId = "Ap_ApVoucher";
		Map<String, Object> data = ApUtil.loadMain(cTableId, "cGUID", cGUID);

		if (data == null || data.isEmpty())
			throw new CodeException("ap.voucher.noExist", new String[0]);

		// 判断是否初始化
		int iInitFlag = CollectionUtil.getNumber(data, "iInitFlag").intValue();
		// A flag of 0 stops voucher creation, so only initialised documents go on.
		if (iInitFlag == 0)
			throw new CodeException("ap.voucher.iInitFlag", new String[0]);

		// 生成凭证主表
		Map<String, Object> rs = new HashMap<String, Object>();
		TranVouchUtil.setVoucherType(rs, "应付单");
		TranVouchUtil.setTranType(rs, "应付单");
		rs.put("cCreatorGUID", dataMsgBus.getString("user"));
		rs.put("cCreatorName", dataMsgBus.getString("userName"));
		VouchUtil.setVouDate(rs, CollectionUtil.getDate(data, "dVouDate"));
		rs.put("iAffix", data.get("iAffix"));
		rs.put("sysName", param.get("SYSNAME"));
		rs.put("cRemark", "应付单生成凭证");
		rs.put("cSysType", "AP");
		// Ties the voucher to this source bill by its GUID and timestamp.
		VoucherUtil.setBills(cGUID, data.get("cTimeStamp").toString(), rs);

		// 生成分录子表
		List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

		String sugDebitSummary = "";
		String sugCreditSummary = "";
		// With no merge method or "不汇总", both sides get " - " plus the escaped summary. Otherwise
		// each side keeps the suffix only when whoNeedMerge does not mention it. For example,
		// whoNeedMerge "debit" leaves the debit suffix empty and gives the credit side the
		// summary.
		if (dataMsgBus.getString("methodOfMerge") == null || dataMsgBus.getString("methodOfMerge").equals("不汇总")) {
			sugDebitSummary = data.get("cSummary") == null ? ""
					: " - " + VoucherUtil.escapeCharacter(data.get("cSummary"));
			sugCreditSummary = data.get("cSummary") == null ? ""
					: " - " + VoucherUtil.escapeCharacter(data.get("cSummary"));
		} else {
			if (dataMsgBus.getValue("whoNeedMerge") == null
					|| dataMsgBus.getValue("whoNeedMerge").toString().indexOf("debit") == -1)
				sugDebitSummary = data.get("cSummary") == null ? ""
						: " - " + VoucherUtil.escapeCharacter(data.get("cSummary"));

			if (dataMsgBus.getValue("whoNeedMerge") == null
					|| dataMsgBus.getValue("whoNeedMerge").toString().indexOf("credit") == -1)
				sugCreditSummary = data.get("cSummary") == null ? ""
						: " - " + VoucherUtil.escapeCharacter(data.get("cSummary"));
		}

		String auxName = CollectionUtil.getString(param, "cAuxiliaryAccItemGUID");
		// The lookup runs only when the caller gave no auxiliary item. The result is written back
		// into param, so the caller's map changes. When an item was given, auxName keeps it as the
		// auxMap key.
		if (param.get("cAuxiliaryAccItemGUID") == null) {
			auxName = DbSvr.getDbService(null).getStringResult(
					"select cAccItem from v_CustomAccountingItemsList where cGUID = ?",
					new Object[] { data.get("cItemGUID") });
			param.put("cAuxiliaryAccItemGUID", auxName);
		}

		Map<String, Object> entryDebit = new HashMap<String, Object>();
		entryDebit.put("cSummary", VoucherUtil.getSummary("4020") + sugDebitSummary);
		entryDebit.put("cAcctGUID", data.get("cAcctGUID") == null ? "" : data.get("cAcctGUID"));

		// Currency fields are set only when the document has an account. The rate is "1" for the
		// native currency and the document's exchange rate otherwise. An account with no
		// GL_Account currency falls back to native, so it gets "1".
		if (!"".equals(entryDebit.get("cAcctGUID"))) {
			String cCurGUID = getCurGUID(entryDebit.get("cAcctGUID").toString());
			String iCurRate = "1";
			if (!cCurGUID.equals(ApUtil.getNative()))
				iCurRate = data.get("iExchRate").toString();
			entryDebit.put("iCurRate", iCurRate);
			entryDebit.put("cCurGUID", cCurGUID);
		}

		// The debit and credit entries carry the same original and local payable amounts, so the
		// voucher balances.
		entryDebit.put("iDebitAMT_F", data.get("iPayableAMT_F"));
		entryDebit.put("iDebitAMT", data.get("iPayableAMT"));
		entryDebit.put("cSettleTypeGUID", data.get("cSettleTypeGUID"));
		entryDebit.put("cSettleNo", data.get("cOrgCode"));
		entryDebit.put("cTranNo", data.get("cVouCode"));
		entryDebit.put("dTranDate", data.get("dVouDate"));
		// Maps the resolved auxiliary item name to the document's cItemGUID field. The same map
		// fills the auxiliary values on both entries.
		Map<String, String> auxMap = new HashMap<String, String>();
		auxMap.put(auxName, "cItemGUID");
		AuxiliaryUtil.setAuxiliary(data, entryDebit, auxMap);

		entries.add(entryDebit);

		Map<String, Object> entryCredit = new HashMap<String, Object>();
		entryCredit.put("cSummary", VoucherUtil.getSummary("4020") + sugCreditSummary);
		// Unlike the debit side, the credit currency and rate come straight from the document and
		// not from the account.
		entryCredit.put("cAcctGUID", getCreditAcct(data));
		entryCredit.put("cCurGUID", data.get("cCurGUID"));
		entryCredit.put("iCurRate", data.get("iExchRate"));
		entryCredit.put("iCreditAMT_F", data.get("iPayableAMT_F"));
		entryCredit.put("iCreditAMT", data.get("iPayableAMT"));
		entryCredit.put("cSettleTypeGUID", data.get("cSettleTypeGUID"));
		entryCredit.put("cSettleNo", data.get("cOrgCode"));
		entryCredit.put("cTranNo", data.get("cVouCode"));
		entryCredit.put("dTranDate", data.get("dVouDate"));
		AuxiliaryUtil.setAuxiliary(data, entryCredit, auxMap);

		// Only the credit entry is linked back to the bill line, with the bill GUID passed for
		// both arguments.
		VoucherUtil.setBillLines(cGUID, cGUID, entryCredit);

		entries.add(entryCredit);

		rs.put("entries", entries);
		return rs;
	}

	public void setValue(String key, String val) {

	}

	/**
	 * 取单据上的科目, 如果对该币别无效, 则返回空串.
	 */
	private String getDebitAcct(Map data) {
		String acctGUID = CollectionUtil.getString(data, "cAcctGUID");
		String curGUID = CollectionUtil.getString(data, "cCurGUID");

		if (AcctUtil.isValid(acctGUID, curGUID))
			return acctGUID;
		else
			return "";
	}

	/**
	 * 取贷方科目, 如果应付科目对该币别有效, 则用应付科目, 否则按供应商和币别取应付科目
	 */
	private String getCreditAcct(Map data) {
		String apAcctGUID = CollectionUtil.getString(data, "cAcctAPGUID");
		String curGUID = CollectionUtil.getString(data, "cCurGUID");
		String supGUID = CollectionUtil.getString(data, "cSupGUID");

		if (AcctUtil.isValid(apAcctGUID, curGUID))
			return apAcctGUID;

		// Falls back to the supplier's payable account for this currency when the document's
		// payable account is not valid for it.
		return AcctUtil.getApAcct(supGUID, curGUID);
	}

	public String getName() {

		// The plugin name is stored as its description, and setName writes that same value.
		return getDesp();
	}

	public void setName(String name) {
		setDesp(name);
	}

	public static String getCurGUID(String acctCGUID) {
		String result = DbSvr.getDbService(null).getStringResult("select cCurGUID from GL_Account where cGUID = ?",
				new Object[] { acctCGUID });
		// A missing account row yields the native currency in place of null.
		return result == null ? ApUtil.getNative() : result;
	}

}
