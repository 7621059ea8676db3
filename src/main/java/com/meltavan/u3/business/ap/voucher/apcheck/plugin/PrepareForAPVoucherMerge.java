/*
 * Builds one AP check voucher map from the lines of a merge check. Header fields come from the
 * message bus. Each line whose iCheckDir is 1 or 2 adds one credit entry. For each entry, the
 * plugin attaches the supplier's payable account and a settlement type from apCancelPayable. It
 * also attaches an auxiliary item taken from the source bill, which getDateilMap and getItem
 * choose by cVouKind. The incoming line maps are changed in place, because cAuxiliaryAccItemGUID
 * and the item field are written back into them. VouchUtil.setVouDate is called with the date of
 * each processed line.
 */
package com.meltavan.u3.business.ap.voucher.apcheck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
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

public class PrepareForAPVoucherMerge extends Plugin implements PrepareForAPCheck {

	/**
	 * Plugin configuration values are ignored.
	 */
	@Override
	public void setValue(String name, String value) {

	}

	/**
	 * The name is kept as the plugin description, so getName and setName share one field.
	 */
	@Override
	public String getName() {
		return this.getDesp();
	}

	@Override
	public void setName(String name) {
		this.setDesp(name);
	}

	/**
	 * A line with a null iCheckDir, or a value other than 1 or 2, adds no entry. An empty list
	 * still yields the header fields and an empty entries list.
	 */
	@Override
	public Map<String,Object> doPrepareAPCheck(List<Map> maps, DataMsgBus msg) {
		Map voucher = new HashMap();
		TranVouchUtil.setVoucherType(voucher,"应付核销单");
		TranVouchUtil.setTranType(voucher, "应付核销单");
		voucher.put("cCreatorGUID",msg.getString("user"));
		voucher.put("cCreatorName",msg.getString("userName"));
		voucher.put("cRemark","应付并帐核销单生成凭证");
		voucher.put("sysName",msg.getValue("sysName"));
		voucher.put("cSysType", "AP");
		VoucherUtil.setBills(msg.getString("cGUID"), "1", voucher);
		List<Map> dentries = new ArrayList<Map>();
		for(Map line:maps){
			Short iCheckDir = (Short)ApUtil.getValue(line.get("iCheckDir"));
			if(iCheckDir == null)continue;
			// Direction 1 charges the account of the supplier in cSupGUID and passes both check
			// amounts through ApUtil.getNegative before storing them as credits.
			if(iCheckDir==1){
				Map dentry = new HashMap();
				dentry.put("cSummary", VoucherUtil.getSummary("4041"));
				dentry.put("cAcctGUID",
						AcctUtil.getApAcct(
						CollectionUtil.getString(line, "cSupGUID"),
						CollectionUtil.getString(line, "cCurGUID")));
				dentry.put("cSettleTypeGUID", getSettleType(line));
				dentry.put("cCurGUID", line.get("cCurGUID"));
				dentry.put("iCurRate", line.get("iExchRate"));
				dentry.put("iCreditAMT_F", ApUtil.getNegative(line.get("iCheckAMT_F")));
				dentry.put("iCreditAMT", ApUtil.getNegative(line.get("iCheckAMT")));
				dentry.put("dTranDate", line.get("dVouDate"));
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
				// The mapping ties the resolved accounting item to the item field name that
				// AuxiliaryUtil.setAuxiliary reads from the line.
				mappiahn.put(key, name);
				AuxiliaryUtil.setAuxiliary(line, dentry,mappiahn);
				VoucherUtil.setCheckLines(line,dentry);
				dentries.add(dentry);
				VouchUtil.setVouDate(voucher, CollectionUtil.getDate(line,"dVouDate"));
			}else if(iCheckDir==2){
				// Direction 2 differs from direction 1 in three ways: it charges the account of
				// cBySupGUID, keeps the amounts unsigned, and also maps cSupGUID to cBySupGUID for
				// the auxiliary items.
				Map dentry = new HashMap();
				dentry.put("cSummary", VoucherUtil.getSummary("4041"));
				dentry.put("cAcctGUID",
						AcctUtil.getApAcct(
						CollectionUtil.getString(line, "cBySupGUID"),
						CollectionUtil.getString(line, "cCurGUID")));
				dentry.put("cSettleTypeGUID", getSettleType(line));
				dentry.put("cCurGUID", line.get("cCurGUID"));
				dentry.put("iCurRate", line.get("iExchRate"));
				dentry.put("iCreditAMT_F",line.get("iCheckAMT_F"));
				dentry.put("iCreditAMT",line.get("iCheckAMT"));
				dentry.put("dTranDate", line.get("dVouDate"));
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
				mappiahn.put("cSupGUID", "cBySupGUID");
				mappiahn.put(key, name);
				AuxiliaryUtil.setAuxiliary(line, dentry,mappiahn);
				VoucherUtil.setCheckLines(line,dentry);
				dentries.add(dentry);
				VouchUtil.setVouDate(voucher, CollectionUtil.getDate(line,"dVouDate"));
			}
		}
		voucher.put("entries", dentries);
		return voucher;
	}

	/**
	 * 根据json中cVouKind 判断应查询的列表 然后查出数据 返回。
	 */
	private Map getDateilMap(Map line){
		// Kinds 087 and 082 read AP_Payment, and 086 and 081 read AP_APVoucher. Kinds 085, 099,
		// 080, 097 and 098 each read one invoice table. The record loaded is the one whose cGUID
		// equals cVouGUID.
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
		// Only kinds 087, 086, 082 and 081 use cItemGUID. Any other kind, including a missing
		// cVouKind, uses cAcctIItemGuid.
		String cVoucherKind = CollectionUtil.getString(line, "cVouKind");
		String name = null;
		if("087".equals(cVoucherKind) || "086".equals(cVoucherKind) || "082".equals(cVoucherKind) || "081".equals(cVoucherKind) ){
			name = "cItemGUID";
		}else{
			name = "cAcctIItemGuid";
		}
		return name;
	}

	/**
	 * Reads cSettleTypeGUID from the first row of apCancelPayable, with cVouGUID bound to both
	 * parameters. A missing cVouGUID, no rows or a null value all give an empty string.
	 */
	private String getSettleType(Map line){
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
}
