/*
 * Turns a list of AR-against-AP check lines into one voucher map of type 应收核销单, with one entry for
 * each check line whose iCheckDir is 1 or 2. Direction 1 gives a credit entry on the AR account
 * found for cSupGUID, and direction 2 gives a debit entry on the AP account found for cBySupGUID;
 * a null or any other direction adds nothing. For each entry, getDateilMap loads the source
 * document row chosen by cVouKind, and getItem names the column that holds its item id; together
 * they supply the auxiliary accounting item passed to AuxiliaryUtil. The check line maps passed in
 * are changed: the item column and cAuxiliaryAccItemGUID are written back into them.
 */
package com.meltavan.u3.business.ar.voucher.archeck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.apcheck.plugin.PrepareForAPCheck;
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

public class PrepareForArBalanceAp extends Plugin implements PrepareForAPCheck {


	@Override
	public Map<String, Object> doPrepareAPCheck(List<Map> checkLines, DataMsgBus dataBus) {

		Map<String, Object> _voucher = new HashMap<String, Object>();
		TranVouchUtil.setVoucherType(_voucher, "应收核销单");
		TranVouchUtil.setTranType(_voucher, "应收核销单");
		_voucher.put("cCreatorGUID", dataBus.getString("user"));
		_voucher.put("cCreatorName", dataBus.getString("userName"));
		_voucher.put("cRemark", "应收冲应付核销单生成凭证");
		_voucher.put("sysName", dataBus.getValue("sysName"));
		_voucher.put("cSysType", "AR");

		VoucherUtil.setBills(dataBus.getString("cGUID"), "1", _voucher);

		List<Object> _entries = new ArrayList<Object>();

		for (Map checkLine : checkLines) {
			// ApUtil.getValue's result is cast to Short, so after unboxing iCheckDir is compared
			// as a number against 1 and 2. A null skips the line before any unboxing happens.
			Short iCheckDir = (Short) ApUtil.getValue(checkLine.get("iCheckDir"));
			if ( iCheckDir == null ) {
				continue;
			}
			if (iCheckDir == 1) {
				Map<String, Object> _line = new HashMap<String, Object>();
				_line.put("cSummary", VoucherUtil.getSummary("3044"));
				_line.put("cAcctGUID", AcctUtil.getArAcct(CollectionUtil.getString(checkLine, "cSupGUID"), CollectionUtil.getString(checkLine, "cCurGUID")));
				// The direction-1 entry takes its settle type from getDebitSettleType, which reads
				// the first row of the arCancelReceive query and yields "" when nothing is found.
				_line.put("cSettleTypeGUID", getDebitSettleType(checkLine));
				_line.put("cCurGUID", checkLine.get("cCurGUID"));
				_line.put("iCurRate", checkLine.get("iExchRate"));
				_line.put("iCreditAMT_F", checkLine.get("iCheckAMT_F"));
				_line.put("iCreditAMT", checkLine.get("iCheckAMT"));
				_line.put("dTranDate", checkLine.get("dVouDate"));
				
				// The source row and the name of its item column are both derived from the same
				// cVouKind, so they agree on the document type.
				Map dateilMap = getDateilMap(checkLine);
				String cInvInvItemGUID = getItem(checkLine);
				
				String cAccItem_ = CollectionUtil.getString(checkLine, "cAuxiliaryAccItemGUID");
				// The lookup runs only when the check line has no cAuxiliaryAccItemGUID yet.
				// Otherwise cAccItem_ keeps the id already set on the check line.
				if ( checkLine.get("cAuxiliaryAccItemGUID") == null ) {
					cAccItem_ = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[]{dateilMap.get(cInvInvItemGUID)});
					checkLine.put("cAuxiliaryAccItemGUID", cAccItem_);
				}
				
				// Copies the item id from the source row onto the check line under the same column
				// name, so setAuxiliary can read it through the relation entry that maps cAccItem_
				// to that column. This must run before setAuxiliary.
				checkLine.put(cInvInvItemGUID, dateilMap.get(cInvInvItemGUID));
				
				Map<String, String> relation = new HashMap<String, String>();
				relation.put("cCustGUID", "cSupGUID");
				relation.put(cAccItem_, cInvInvItemGUID);
				AuxiliaryUtil.setAuxiliary(checkLine, _line, relation);
		
				VoucherUtil.setCheckLines(checkLine, _line);
				_entries.add(_line);
				
				// Runs again for every entry produced, each time with that line's dVouDate;
				// VouchUtil.setVouDate decides what repeated calls leave on the voucher.
				VouchUtil.setVouDate(_voucher, CollectionUtil.getDate(checkLine, "dVouDate"));
			} else if (iCheckDir == 2) {
				Map<String, Object> _line = new HashMap<String, Object>();
				_line.put("cSummary", VoucherUtil.getSummary("3044"));
				_line.put("cAcctGUID", AcctUtil.getApAcct(CollectionUtil.getString(checkLine, "cBySupGUID"), CollectionUtil.getString(checkLine, "cCurGUID")));
				_line.put("cSettleTypeGUID", getCreditSettleType(checkLine));
				_line.put("cCurGUID", checkLine.get("cCurGUID"));
				_line.put("iCurRate", checkLine.get("iExchRate"));
				_line.put("iDebitAMT_F", checkLine.get("iCheckAMT_F"));
				_line.put("iDebitAMT", checkLine.get("iCheckAMT"));
				_line.put("dTranDate", checkLine.get("dVouDate"));
				
				Map dateilMap = getDateilMap(checkLine);
				String cInvInvItemGUID = getItem(checkLine);
				
				// Same fallback as in the direction-1 branch: the view is queried only when the
				// check line has no cAuxiliaryAccItemGUID, and the result is stored back on the
				// check line.
				String cAccItem_ = CollectionUtil.getString(checkLine, "cAuxiliaryAccItemGUID");
				if ( checkLine.get("cAuxiliaryAccItemGUID") == null ) {
					cAccItem_ = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[]{dateilMap.get(cInvInvItemGUID)});
					checkLine.put("cAuxiliaryAccItemGUID", cAccItem_);
				}
				
				checkLine.put(cInvInvItemGUID, dateilMap.get(cInvInvItemGUID));
				
				Map<String, String> relation = new HashMap<String, String>();
				// Unlike direction 1, the relation pairs cSupGUID with cBySupGUID, which matches
				// the AP account chosen from cBySupGUID above.
				relation.put("cSupGUID", "cBySupGUID");
				relation.put(cAccItem_, cInvInvItemGUID);
				AuxiliaryUtil.setAuxiliary(checkLine, _line, relation);
				
				VoucherUtil.setCheckLines(checkLine, _line);
				_entries.add(_line);
				
				VouchUtil.setVouDate(_voucher, CollectionUtil.getDate(checkLine, "dVouDate"));
			}
		}
		// If no check line has direction 1 or 2, the voucher is still returned with an empty
		// entries list.
		_voucher.put("entries", _entries);

		return _voucher;
	}

	/**
	 * Returns cSettleTypeGUID from the first row of the arCancelReceive query, which gets cVouGUID
	 * for all three of its parameters. A missing cVouGUID, an empty result or a null field each
	 * give "".
	 */
	private String getDebitSettleType(Map checkLine) {
		String cVouGUID = CollectionUtil.getString(checkLine, "cVouGUID");
		if ( cVouGUID == null ) {
			return "";
		}
		
		DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
		List resultList = dbSvr.queryForList("u3_arap_voucher.arCancelReceive", new Object[] { cVouGUID, cVouGUID, cVouGUID });
		if ( resultList == null || resultList.isEmpty() ) {
			return "";
		}
		
		Map first = (Map) resultList.get(0);
		String cSettleTypeGuid = CollectionUtil.getString(first, "cSettleTypeGUID");
		if ( null == cSettleTypeGuid ) {
			return "";
		}
		return cSettleTypeGuid;
	}

	/**
	 * Same shape as getDebitSettleType, but runs apCancelPayable with cVouGUID bound twice;
	 * direction-2 entries use it.
	 */
	private String getCreditSettleType(Map checkLine) {
		String cVouGUID = CollectionUtil.getString(checkLine, "cVouGUID");
		if ( cVouGUID == null ) {
			return "";
		}
		
		DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
		List resultList = dbSvr.queryForList("u3_arap_voucher.apCancelPayable", new Object[] { cVouGUID, cVouGUID });
		if ( resultList == null || resultList.isEmpty() ) {
			return "";
		}
		
		Map first = (Map) resultList.get(0);
		String cSettleTypeGuid = CollectionUtil.getString(first, "cSettleTypeGUID");
		if ( null == cSettleTypeGuid ) {
			return "";
		}
		return cSettleTypeGuid;
	}

	/**
	 * Chooses the table by cVouKind: 087 and 082 load AP_Payment, 086 and 081 AP_APVoucher, 085
	 * SA_Invoice, 099 SA_CarriageInvoice, 080 PU_Invoice, 097 PU_CarriageInvoice and 098
	 * OM_Invoice. The row is matched on cGUID equal to the line's cVouGUID, and for any other code
	 * txTable stays null.
	 */
	private Map getDateilMap(Map checkLine) {
		String cVouGUID = CollectionUtil.getString(checkLine, "cVouGUID");
		String cVouKind = CollectionUtil.getString(checkLine, "cVouKind");
		String txTable = null;
		if ("087".equals(cVouKind) || "082".equals(cVouKind)) {
			txTable = "AP_Payment";
		} else if ("086".equals(cVouKind) || "081".equals(cVouKind)) {
			txTable = "AP_APVoucher";
		} else if ("085".equals(cVouKind)) {
			txTable = "SA_Invoice";
		} else if ("099".equals(cVouKind)) {
			txTable = "SA_CarriageInvoice";
		} else if ("080".equals(cVouKind)) {
			txTable = "PU_Invoice";
		} else if ("097".equals(cVouKind)) {
			txTable = "PU_CarriageInvoice";
		} else if ("098".equals(cVouKind)) {
			txTable = "OM_Invoice";
		}
		
		return DbSvr.getDbService(null).load(txTable, "cGUID", cVouGUID);
	}

	/**
	 * Returns a column name, not a value: cItemGUID for the kinds that getDateilMap loads from
	 * AP_Payment or AP_APVoucher (087, 086, 082, 081), and cAcctIItemGuid for every other kind.
	 */
	private String getItem(Map checkLine) {
		String cItemGUID = null;
		String cVouKind = CollectionUtil.getString(checkLine, "cVouKind");
		if ("087".equals(cVouKind) || "086".equals(cVouKind) 
				|| "082".equals(cVouKind) || "081".equals(cVouKind)){
			cItemGUID = "cItemGUID";
		} else {
			cItemGUID = "cAcctIItemGuid";
		}
		return cItemGUID;
	}

	/**
	 * The plugin name is stored as its description, and setValue below accepts no configuration
	 * keys.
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
