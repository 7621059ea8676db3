/*
 * Builds an AR voucher map for the rows of a settlement that offsets advance receipts against
 * receivables, with one entry per row whose iCheckDir is 1 or 2. doPrepareAPCheck first requires
 * VoucherUtil.isAdvBalanceArVoucherRecordVoucher() to hold, then fills a header with type,
 * creator, remark and source bill. Each row then gets an account, a settlement type and amounts
 * chosen by its direction. getDateilMap and getItem together find the source document and the
 * column holding its accounting item, which feed the auxiliary lookup. The rows passed in are
 * changed in place.
 */
package com.meltavan.u3.business.ar.voucher.archeck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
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

public class PrepareForAdvBalanceArVoucher extends Plugin implements PrepareForAPCheck {

	/**
	 * Takes no settings: any key and value passed in are ignored.
	 */
	@Override
	public void setValue(String key, String value) {
	}

	@Override
	public Map<String, Object> doPrepareAPCheck(List<Map> list, DataMsgBus dmb) {
		// Precondition: when this check is false the call fails with CodeException
		// ar.voucher.AdvBalanceAr before any header or entry is built.
		if (!VoucherUtil.isAdvBalanceArVoucherRecordVoucher()) {
			throw new CodeException("ar.voucher.AdvBalanceAr", new String[0]);
		}
		Map voucherMap = new HashMap();
		TranVouchUtil.setVoucherType(voucherMap, "应收核销单");
		TranVouchUtil.setTranType(voucherMap, "应收核销单");
		voucherMap.put("cCreatorGUID", dmb.getString("user"));
		voucherMap.put("cCreatorName", dmb.getString("userName"));
		voucherMap.put("cRemark", "预收冲应收核销单生成凭证");
		voucherMap.put("sysName", dmb.getValue("sysName"));
		voucherMap.put("cSysType", "AR");
		// 设置单据来源
		VoucherUtil.setBills(dmb.getString("cGUID"), "1", voucherMap);
		List entries = new ArrayList();
		for (Map check : list) {
			// Rows with no direction are skipped; a direction other than 1 or 2 also yields no
			// entry, since neither branch matches.
			Short dir = (Short) ApUtil.getValue(check.get("iCheckDir"));
			if (dir == null) {
				continue;
			}
			// Direction 1 is the advance-receipt side: the account is AcctUtil.getAdvArAcct for
			// the row's cSupGUID and currency, and the branch ends with continue so the direction
			// 2 test is not reached.
			if (dir == 1) {
				Map debit = new HashMap();
				debit.put("cSummary", VoucherUtil.getSummary("3043"));
				debit.put("cAcctGUID", AcctUtil.getAdvArAcct(CollectionUtil.getString(check, "cSupGUID"),
						CollectionUtil.getString(check, "cCurGUID")));
				debit.put("cSettleTypeGUID", this.getDebitSettleType(check));
				debit.put("cCurGUID", check.get("cCurGUID"));
				debit.put("iCurRate", check.get("iExchRate"));
				// Only the exact preference value "n" books the checked amount as a debit, so
				// iCheckAMT 100 gives iDebitAMT 100; any other value, null included, writes
				// ApUtil.getNegative of both amounts into the credit columns instead.
				String debitTo = Prefer.get("U3_AR_YuChYingVoucher");
				if("n".equals(debitTo)){
					debit.put("iDebitAMT_F", check.get("iCheckAMT_F"));
					debit.put("iDebitAMT", check.get("iCheckAMT"));
				}else{
					debit.put("iCreditAMT_F", ApUtil
							.getNegative(check.get("iCheckAMT_F")));
					debit.put("iCreditAMT", ApUtil.getNegative(check.get("iCheckAMT")));
				}
				debit.put("dTranDate", check.get("dVouDate"));
				// 自定义项
				Map autoMap = this.getDateilMap(check);
				// The same column name is used to read the source document and to write back into
				// the row.
				String field = getItem(check);
				String id = CollectionUtil.getString(check, "cAuxiliaryAccItemGUID");
				// The lookup runs only when the row has no auxiliary item id yet and writes its
				// result back into the caller's row; otherwise id keeps the row's existing value.
				if (check.get("cAuxiliaryAccItemGUID") == null) {
					String sql = "select cAccItem from v_CustomAccountingItemsList where cGUID = ?";
					id = DbSvr.getDbService(null).getStringResult(sql, new Object[] { autoMap.get(field) });
					check.put("cAuxiliaryAccItemGUID", id);
				}
				// Overwrites the row's own value in that column with the source document's, so
				// setAuxiliary sees the source document's item.
				check.put(field, autoMap.get(field));
				Map param = new HashMap();
				// param maps cCustGUID to cSupGUID and the item id to field; when id is null the
				// second put uses a null key.
				param.put("cCustGUID", "cSupGUID");
				param.put(id, field);
				AuxiliaryUtil.setAuxiliary(check, debit, param);
				// 设置核销数据
				VoucherUtil.setCheckLines(check, debit);
				entries.add(debit);
				// Runs for every row that yields an entry, so the header date is set from each
				// row's dVouDate in turn.
				VouchUtil.setVouDate(voucherMap, CollectionUtil.getDate(check, "dVouDate"));
				continue;
			}
			// Direction 2 is the receivable side: the account is AcctUtil.getArAcct for
			// cBySupGUID, and the checked amounts go into the credit columns unchanged.
			if (dir == 2) {
				Map credit = new HashMap();
				credit.put("cSummary", VoucherUtil.getSummary("3043"));
				credit.put("cAcctGUID", AcctUtil.getArAcct(CollectionUtil.getString(check, "cBySupGUID"),
						CollectionUtil.getString(check, "cCurGUID")));
				credit.put("cSettleTypeGUID", this.getCreditSettleType(check));
				credit.put("cCurGUID", check.get("cCurGUID"));
				credit.put("iCurRate", check.get("iExchRate"));
				credit.put("iCreditAMT_F", check.get("iCheckAMT_F"));
				credit.put("iCreditAMT", check.get("iCheckAMT"));
				credit.put("dTranDate", check.get("dVouDate"));
				Map autoMap = this.getDateilMap(check);
				String field = this.getItem(check);
				String id = CollectionUtil.getString(check, "cAuxiliaryAccItemGUID");
				if (check.get("cAuxiliaryAccItemGUID") == null) {
					String sql = "select cAccItem from v_CustomAccountingItemsList where cGUID = ?";
					id = DbSvr.getDbService(null).getStringResult(sql, new Object[] { autoMap.get(field) });
					check.put("cAuxiliaryAccItemGUID", id);
				}
				check.put(field, autoMap.get(field));
				Map param = new HashMap();
				param.put("cCustGUID", "cBySupGUID");
				param.put(id, field);
				AuxiliaryUtil.setAuxiliary(check, credit, param);
				// 设置核销数据
				VoucherUtil.setCheckLines(check, credit);
				entries.add(credit);
				VouchUtil.setVouDate(voucherMap, CollectionUtil.getDate(check, "dVouDate"));
			}
		}
		// The list is attached even when empty, for example when no row has an iCheckDir.
		voucherMap.put("entries", entries);
		return voucherMap;
	}

	/**
	 * Reads the Ap_Payment record whose cGUID is the row's cVouGUID; no cVouGUID, no record, or no
	 * cSettleTypeGUID on it each give an empty string, never null.
	 */
	private String getDebitSettleType(Map check) {
		// 预计款的结算方式取原始付款单/收款单的结算方式。根据cVouGUID找出原始单据
		String cVouGUID = CollectionUtil.getString(check, "cVouGUID");
		if (cVouGUID != null) {
			// Ap_Payment
			Map paymentMap = ApUtil.loadMain("Ap_Payment", "cGUID", cVouGUID);
			if (paymentMap != null) {
				String cSettleTypeGUID = CollectionUtil.getString(paymentMap, "cSettleTypeGUID");
				if (null == cSettleTypeGUID) {
					return "";
				}
				return cSettleTypeGUID;
			} else {
				return "";
			}
		} else {
			return "";
		}
		
	}
	
	/**
	 * Runs the named query u3_arap_voucher.arCancelReceive with cVouGUID bound to all three
	 * parameters and takes cSettleTypeGUID from the first row; no cVouGUID, no rows, or a null
	 * value give an empty string.
	 */
	private String getCreditSettleType(Map check) {
		// 预计款的结算方式取原始付款单/收款单的结算方式。根据cVouGUID找出原始单据
		String cVouGUID = CollectionUtil.getString(check, "cVouGUID");
		if (cVouGUID != null) {
			DbSvr essvr = (DbSvr) Context.getBean("dbsvr");
			Object[] values = new Object[3];
			values[0] = cVouGUID;
			values[1] = cVouGUID;
			values[2] = cVouGUID;
			List result = essvr.queryForList("u3_arap_voucher.arCancelReceive", values);
			if (result != null && !result.isEmpty()) {
				Map subMap = (Map) result.get(0);
				String cSettleTypeGUID = CollectionUtil.getString(subMap, "cSettleTypeGUID");
				if (null == cSettleTypeGUID) {
					return "";
				}
				return cSettleTypeGUID;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Chooses the table from cVouKind: kind 085 reads SA_Invoice, kind 082 reads AP_Payment. For
	 * any kind not listed, table stays null and is still passed to load.
	 */
	private Map getDateilMap(Map check) {
		String mainGUID = CollectionUtil.getString(check, "cVouGUID");
		String vouKind = CollectionUtil.getString(check, "cVouKind");
		String table = null;
		if ("087".equals(vouKind) || "082".equals(vouKind)) {
			// Ap_Payment
			table = "AP_Payment";
		} else if ("086".equals(vouKind) || "081".equals(vouKind)) {
			// AP_APVoucher
			table = "AP_APVoucher";
		} else if ("085".equals(vouKind)) {
			// SA_Invoice
			table = "SA_Invoice";
		} else if ("099".equals(vouKind)) {
			// SA_CarriageInvoice
			table = "SA_CarriageInvoice";
		} else if ("080".equals(vouKind)) {
			// PU_Invoice
			table = "PU_Invoice";
		} else if ("097".equals(vouKind)) {
			// PU_CarriageInvoice
			table = "PU_CarriageInvoice";
		} else if ("098".equals(vouKind)) {
			// OM_Invoice
			table = "OM_Invoice";
		}
		//加载主表 的自由项等
		DbSvr essvr = DbSvr.getDbService(null);
		return essvr.load(table, "cGUID", mainGUID);
	}

	/**
	 * Kinds 087, 086, 082 and 081 use cItemGUID; every other kind, null included, uses
	 * cAcctIItemGuid.
	 */
	private String getItem(Map check) {
		String vouKind = CollectionUtil.getString(check, "cVouKind");
		String field = null;
		if ("087".equals(vouKind) || "086".equals(vouKind) || 
				"082".equals(vouKind) || "081".equals(vouKind)) {
			// 自定义项
			field = "cItemGUID";
		}else  {
			field = "cAcctIItemGuid";
		}
		return field;
	}

	/**
	 * The name lives in the inherited description, so getName returns what setName stored.
	 */
	@Override
	public String getName() {
		return this.getDesp();
	}

	@Override
	public void setName(String name) {
		this.setDesp(name);
	}

}
