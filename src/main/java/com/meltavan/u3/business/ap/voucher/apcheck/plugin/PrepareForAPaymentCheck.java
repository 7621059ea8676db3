/*
 * Builds one AP check voucher map from the lines of a payment check. Direction-1 lines are the
 * payment side. Each one first fails the whole call if its bill already has a voucher, then
 * becomes a credit entry whose account and settlement type come from the Ap_Payment record.
 * Direction-2 lines become debit entries on the payable account of cBySupGUID, with settlement
 * type from apCancelPayable. A direction-2 entry is folded into an earlier matching debit entry
 * instead of being added. Both directions write cAuxiliaryAccItemGUID and the item field back into
 * the incoming line maps.
 */
package com.meltavan.u3.business.ap.voucher.apcheck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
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

public class PrepareForAPaymentCheck extends Plugin implements PrepareForAPCheck {

	/**
	 * Plugin configuration values are ignored.
	 */
	@Override
	public void setValue(String name, String value) {

	}

	/**
	 * The header matches the merge plugin except for the remark. Lines with a null iCheckDir, or
	 * any other value than 1 or 2, are skipped.
	 */
	public Map<String,Object> doPrepareAPCheck(List<Map> maps, DataMsgBus msg) {
		Map voucher = new HashMap();
		TranVouchUtil.setVoucherType(voucher,"应付核销单");
		TranVouchUtil.setTranType(voucher, "应付核销单");
		voucher.put("cCreatorGUID",msg.getString("user"));
		voucher.put("cCreatorName",msg.getString("userName"));
		voucher.put("cRemark","付款核销单生成凭证");
		voucher.put("sysName",msg.getValue("sysName"));
		voucher.put("cSysType", "AP");
		VoucherUtil.setBills(msg.getString("cGUID"), "1", voucher);
		List<Map> dentries = new ArrayList<Map>();
		for(Map line:maps){
			Short iCheckDir = (Short)ApUtil.getValue(line.get("iCheckDir"));
			if(iCheckDir == null)continue;
			if(iCheckDir==1){
				// 若生成凭证则不能对此单据在进行凭证生成
				String cVoucherGUID = line.get("cVouGUID").toString();
				DbSvr svr = (DbSvr)Context.getBean("dbsvr");
				List<Map> ll = svr.queryForList("u3_arap_voucher.getBillVoucherState", new Object[]{cVoucherGUID});
				Map stateMap = ll.get(0);
				if ("已生成".equals(stateMap.get("Sta"))) {
					throw new CodeException("voucher.ap.VoucherExists");
				}
				Map dentry = new HashMap();
				dentry.put("cSummary", VoucherUtil.getSummary("4040"));
				// The account comes from getAcct, the settlement type from the Ap_Payment record,
				// and cCode becomes the transaction number. The amounts go to the credit columns
				// unchanged.
				dentry.put("cAcctGUID",getAcct(line));
				dentry.put("cSettleTypeGUID", getDebitSettleType(line));
				dentry.put("cCurGUID", line.get("cCurGUID"));
				dentry.put("iCurRate", line.get("iExchRate"));
				dentry.put("iCreditAMT_F", line.get("iCheckAMT_F"));
				dentry.put("iCreditAMT", line.get("iCheckAMT"));
				dentry.put("dTranDate", line.get("dVouDate"));
				dentry.put("cTranNo", line.get("cCode"));
				// 核销单来自于何种单据，凭证分录上关联该单据的辅助项目
				Map r = getDateilMap(line);
				String name = getItem(line);
				String key = CollectionUtil.getString(line, "cAuxiliaryAccItemGUID");
				// 缺少物料信息时，从数据库取出物料guid的对应信息。
				if(line.get("cAuxiliaryAccItemGUID") == null){
					key = DbSvr.getDbService(null).
							getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?",
							new Object[]{r.get(name)});
					// 把自定义档案纬度保存进mapline
					line.put("cAuxiliaryAccItemGUID", key);
				}
				// 设置物料信息
				line.put(name,r.get(name));
				Map mappiahn = new HashMap();
				mappiahn.put(key, name);

				AuxiliaryUtil.setAuxiliary(line, dentry,mappiahn);
				VoucherUtil.setCheckLines(line,dentry);
				dentries.add(dentry);
				VouchUtil.setVouDate(voucher,CollectionUtil.getDate(line,"dVouDate"));
			}else if(iCheckDir==2){
				Map dentry = new HashMap();
				// Direction 2 debits the payable account of cBySupGUID in the line currency, and
				// its settlement type comes from getCreditSettleType.
				dentry.put("cSummary", VoucherUtil.getSummary("4040"));
				dentry.put("cAcctGUID",
						AcctUtil.getApAcct(
								CollectionUtil.getString(line, "cBySupGUID"),
								CollectionUtil.getString(line, "cCurGUID")));
				dentry.put("cSettleTypeGUID", getCreditSettleType(line));
				dentry.put("cCurGUID", line.get("cCurGUID"));
				dentry.put("iCurRate", line.get("iExchRate"));
				dentry.put("iDebitAMT_F",line.get("iCheckAMT_F"));
				dentry.put("iDebitAMT",line.get("iCheckAMT"));
				dentry.put("dTranDate", line.get("dVouDate"));
				dentry.put("cTranNo", line.get("cCode"));
				// 核销单来自于何种单据，凭证分录上关联该单据的辅助项目
				Map r = getDateilMap(line);
				String name = getItem(line);
				String key = CollectionUtil.getString(line, "cAuxiliaryAccItemGUID");
				// 缺少物料信息时，从数据库取出物料guid的对应信息。
				if(line.get("cAuxiliaryAccItemGUID") == null){
					key = DbSvr.getDbService(null).
							getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?",
									new Object[]{r.get(name)});
					// 把自定义档案纬度保存进mapline
					line.put("cAuxiliaryAccItemGUID", key);
				}
				// 设置物料信息
				line.put(name,r.get(name));
				Map mappiahn = new HashMap();
				// Maps the auxiliary key cSupGUID to the line field cBySupGUID, in addition to the
				// item mapping.
				mappiahn.put("cSupGUID", "cBySupGUID");
				mappiahn.put(key, name);
				AuxiliaryUtil.setAuxiliary(line, dentry,mappiahn);
				VoucherUtil.setCheckLines(line,dentry);
				// 与已有的同科目、同币种、同汇率、同日期、同部门和职员的借方分录合并金额
				boolean isFound = false;
				// Department and employee are compared from the auxiliary maps that setAuxiliary
				// filled, which is why merging happens only after that call.
				for (Map dentry1 : dentries) {
					String key1 = CollectionUtil.getString((Map)dentry1.get("auxiliary"), "cDeptGUID");
					String key2 = CollectionUtil.getString((Map)dentry1.get("auxiliary"), "cEmpGUID");
					String key3 = CollectionUtil.getString((Map)dentry.get("auxiliary"), "cDeptGUID");
					String key4 = CollectionUtil.getString((Map)dentry.get("auxiliary"), "cEmpGUID");
					// An earlier entry matches only if it has no iCreditAMT and has the same
					// summary, account, currency, rate and date. Its department and employee must
					// also equal this entry's, with null treated as the empty string. For example,
					// two matching lines of 30 and 20 become one entry whose amounts are
					// ApUtil.plug(30, 20), and the second entry is dropped.
					if (dentry1.get("iCreditAMT") == null
							&& (dentry1.get("cSummary").equals(VoucherUtil.getSummary("4040"))
							&& dentry1.get("cAcctGUID").equals(AcctUtil.getApAcct(CollectionUtil
									.getString(line, "cBySupGUID"), CollectionUtil.getString(
											line, "cCurGUID")))
							&& dentry1.get("cCurGUID").equals(dentry.get("cCurGUID"))
							&& dentry1.get("iCurRate").equals(dentry.get("iCurRate"))
							&& dentry1.get("dTranDate").equals(dentry.get("dTranDate"))
							&& (key1 == null ? "" : key1)
							.equals(key3 == null ? "" : key3)
							&& (key2 == null ? "" : key2)
							.equals(key4 == null ? "" : key4))) {
						dentry1.put("iDebitAMT_F", ApUtil.plug(dentry1.get("iDebitAMT_F"),
								dentry.get("iDebitAMT_F")));
						dentry1.put("iDebitAMT", ApUtil.plug(dentry1.get("iDebitAMT"),
								dentry.get("iDebitAMT")));
						isFound = true;
						break;
					}

				}
			    // An unmatched entry is appended so that later direction-2 lines can merge into
			    // it. The voucher date is still set for every line, whether it was merged or not.
			    if (!isFound) {
					dentries.add(dentry);
			    }
				VouchUtil.setVouDate(voucher,CollectionUtil.getDate(line,"dVouDate"));
			}
		}
		voucher.put("entries", dentries);
		return voucher;
	}

	/**
	 *
	 * 根据原单据的往来账户和结算方式选择会计科目。
	 */
	private String getAcct(Map line) {
		// Uses the payment's own cAcctGUID when AcctUtil.isValid accepts it for the line currency.
		// Otherwise it uses the account tied to the payment's settlement type. Without cVouGUID it
		// returns an empty string.
		String cVoucherGUID = CollectionUtil.getString(line, "cVouGUID");
		String curguid = CollectionUtil.getString(line, "cCurGUID");
		if (cVoucherGUID != null) {
			Map payment = ApUtil.loadMain(
					"Ap_Payment", "cGUID", cVoucherGUID);
			String cacct = CollectionUtil.getString(payment, "cAcctGUID");
			if (AcctUtil.isValid(cacct, curguid)) {
				return cacct;
			}
			return AcctUtil.getSettleAcct(CollectionUtil.getString(payment, "cSettleTypeGUID"),
					curguid);
		}
		return "";
	}

	private String getDebitSettleType(Map line){
		// Takes cSettleTypeGUID from the Ap_Payment main record. A missing cVouGUID, record or
		// value gives an empty string.
		String cVoucherGUID = CollectionUtil.getString(line, "cVouGUID");
		if(cVoucherGUID != null){
			Map payment = ApUtil.loadMain("Ap_Payment", "cGUID",
					cVoucherGUID);
			if (payment != null) {
				String cSettleTypeGUID = CollectionUtil.getString(payment,
						"cSettleTypeGUID");
				if(null == cSettleTypeGUID){
					return "";
				}
				return cSettleTypeGUID;
			}
		}
		return "";
	}

	private String getCreditSettleType(Map line){
		// Reads the first row of apCancelPayable, with cVouGUID bound to both parameters, and
		// returns an empty string when there is no GUID, no row or no value.
		String cVoucherGUID = CollectionUtil.getString(line, "cVouGUID");
		if(cVoucherGUID != null){
			DbSvr svr = (DbSvr)Context.getBean("dbsvr");
			List<Map> settles = svr.queryForList("u3_arap_voucher.apCancelPayable", new Object[]{cVoucherGUID, cVoucherGUID});
			if (settles != null && !settles.isEmpty()) {
				String cSettleTypeGUID = CollectionUtil.getString(settles.get(0),
						"cSettleTypeGUID");
				if(null == cSettleTypeGUID){
					return "";
				}
				return cSettleTypeGUID;
			}
		}
		return "";
	}
	/**
	 * 根据json中cVouKind 判断应查询的列表 然后查出数据 返回。
	 */
	private Map getDateilMap(Map line){
		// Kinds 087 and 082 read AP_Payment, and 086 and 081 read AP_APVoucher. Kinds 085, 099,
		// 080, 097 and 098 each read one invoice table, with the record matched by cGUID.
		String cVoucherGUID = CollectionUtil.getString(line,"cVouGUID");
		String cVoucherKind = CollectionUtil.getString(line, "cVouKind");
		String tablename = null;
		if ("087".equals(cVoucherKind) || "082".equals(cVoucherKind)) {
			tablename = "AP_Payment";
		} else if ("086".equals(cVoucherKind) || "081".equals(cVoucherKind)) {
			tablename = "AP_APVoucher";
		}else if("085".equals(cVoucherKind)){
			tablename = "SA_Invoice";
		}else if("099".equals(cVoucherKind)){
			tablename = "SA_CarriageInvoice";
		}else if("080".equals(cVoucherKind)){
			tablename = "PU_Invoice";
		}else if("097".equals(cVoucherKind)){
			tablename = "PU_CarriageInvoice";
		}else if ("098".equals(cVoucherKind)) {
			tablename = "OM_Invoice";
		}
		return DbSvr.getDbService(null).load(tablename, "cGUID", cVoucherGUID);
	}

	/**
	 * 根据json中的cVouKind 判断出应关联的物料含义，然后放入辅助核算中规范化使用
	 * 使用的字段名称，及返回的字段名称 物料：cItemGUID；服务 ：cAcctIItemGuid。
	 */
	private String getItem(Map line){
		// For example, kind 081 gives cItemGUID, while kind 085 or a missing kind gives
		// cAcctIItemGuid.
		String cVoucherKind = CollectionUtil.getString(line, "cVouKind");
		String name = null;
		if("087".equals(cVoucherKind) || "086".equals(cVoucherKind) || "082".equals(cVoucherKind) || "081".equals(cVoucherKind) ){
			name = "cItemGUID";
		}else{
			name = "cAcctIItemGuid";
		}
		return name;
	}

	@Override
	public String getName() {
		// The name is kept as the plugin description, so setName and getName share one field.
		return this.getDesp();
	}

	@Override
	public void setName(String name) {
		this.setDesp(name);
	}
}
