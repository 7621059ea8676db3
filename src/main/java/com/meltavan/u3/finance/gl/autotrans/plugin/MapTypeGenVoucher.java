/*
 * Turns business data into vouchers through configurable key names. A subclass supplies
 * getVoucherMap, the transfer type and the remark. getVoucher checks that the map holds voucher
 * lines, then vouMap2Voucher builds the header from the plugin's fields and the logged-in user and
 * turns each line map into a VoucherLine. Every key read from those maps goes through getMapping,
 * where a vouMapping setting overrides the name in defaultMapping. getVouchers and
 * getVoucherDetail are left to subclasses.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 结转凭证自动生成插件
 */
public abstract class MapTypeGenVoucher extends Plugin implements GenVoucher {
	/**
	 * Message thrown by getVoucher when the line list is missing or empty.
	 */
	protected String transNullMsg = "没有需要结转的数据！";
	/**
	 * Filled only by the vouMapping setting; entries here take precedence over defaultMapping.
	 */
	protected Map vouMapping = new HashMap();
	protected Map defaultMapping;
	/**
	 * affix, cashier and curcheck are copied into every voucher, while genTranfVoucher is only the
	 * fallback when the voucher map lacks that value. setValue does not change these fields.
	 */
	protected String affix = "0";
	protected String cashier = "";
	protected String genTranfVoucher = "";
	protected String curcheck = "1";

	public MapTypeGenVoucher() {
		// Maps logical names to map keys. Only vouType is renamed, to cVouTypeGUID; the others map
		// to themselves.
		defaultMapping = new HashMap();
		defaultMapping.put("vouType", "cVouTypeGUID");
		defaultMapping.put("genTranfVoucher", "genTranfVoucher");
		defaultMapping.put("vouLine", "vouLine");
		defaultMapping.put("vouLine_acct", "vouLine_acct");
		defaultMapping.put("vouLine_summary", "vouLine_summary");
		defaultMapping.put("vouLine_price", "vouLine_price");
		defaultMapping.put("vouLine_amt", "vouLine_amt");
		defaultMapping.put("vouLine_qty", "vouLine_qty");
		defaultMapping.put("yearmonth", "yearmonth");
		defaultMapping.put("check_plmonth", "check_plmonth");
		defaultMapping.put("vouLine_docdate", "vouLine_docdate");
	}

	public Voucher getVoucher(Map busiData) {
		Map vouMap = getVoucherMap(busiData);
		List lst = (List) vouMap.get(getMapping("vouLine"));
		// Checked before building, so an empty transfer ends with transNullMsg instead of a
		// voucher without lines.
		if (lst == null || lst.size() == 0) {
			throw new BusinessException(this.transNullMsg);
		}
		return vouMap2Voucher(vouMap, busiData);
	}

	protected Voucher vouMap2Voucher(Map aVouMap, Map busiData) {
		Voucher vou = new Voucher();
		vou.getHeader().setAffix(this.affix);
		vou.getHeader().setCashier(this.cashier);
		// The user id and name are joined by ^; for example, id u1 and name Admin give u1^Admin.
		String enterName=SecurityService.getId()+"^"+SecurityService.getName();
		vou.getHeader().setEnter(enterName.trim());
		vou.getHeader().setRemark(getRemark(busiData));
		vou.getHeader().setType(MapUtils.getString(aVouMap,getMapping("vouType")));
		vou.getHeader().setTrantype(this.getTransType());
		// Falls back to the genTranfVoucher field, which is "" unless a subclass sets it.
		vou.getHeader().setGenTranfVoucher(MapUtils.getString(aVouMap,getMapping("genTranfVoucher"),this.genTranfVoucher));
		vou.getConfig().setCurcheck(this.curcheck);
		vou.getBody().getVoucherLines()
				.addAll(vouList2VouLine((List) aVouMap.get(getMapping("vouLine"))));
		return vou;
	}

	/**
	 * Supplies the trantype written into each voucher header.
	 */
	protected abstract String getTransType();

	/**
	 * Supplies the header remark from the full business data.
	 */
	protected abstract String getRemark(Map aBusiData);

	protected Collection<? extends VoucherLine> vouList2VouLine(List<Map> lst) {
		List vouLines = new ArrayList();
		// Line ids are numbered from 1 in list order, so three rows get ids 1, 2 and 3.
		for (int i = 0; i < lst.size(); i++) {
			VoucherLine vouLine = getVoucherLine(lst.get(i));
			vouLine.setId(String.valueOf(i + 1));
			vouLines.add(vouLine);
		}
		return vouLines;
	}

	protected VoucherLine getVoucherLine(Map aMap) {
		VoucherLine vouLine = new VoucherLine();
		vouLine.setAcct(MapUtils.getString(aMap, getMapping("vouLine_acct")));
		vouLine.setSummary(MapUtils.getString(aMap, getMapping("vouLine_summary")));
		if (aMap.get(getMapping("vouLine_price")) != null) {
			vouLine.setPrice(aMap.get(getMapping("vouLine_price")).toString());
		}
		// A missing iDir counts as 1, meaning debit; any other value, for example -1, posts to
		// credit.
		if (MapUtils.getIntValue(aMap, "iDir", 1) == 1) {
			if (aMap.get(getMapping("vouLine_qty")) != null) {
				vouLine.setDebitQty(aMap.get(getMapping("vouLine_qty")).toString());
			}
			vouLine.setDebitMon(MapUtils.getString(aMap, getMapping("vouLine_amt")));
		} else {
			if (aMap.get(getMapping("vouLine_qty")) != null) {
				vouLine.setCreditQty(MapUtils.getString(aMap, getMapping("vouLine_qty"), "0"));
			}
			vouLine.setCreditMon(MapUtils.getString(aMap, getMapping("vouLine_amt")));

		}
		// When auxiliary items are present, the line gets the login date as document and check
		// date and the items are attached. A docdate key alone sets the same dates without items,
		// and when neither is present the dates stay unset.
		if ((Map) aMap.get("acctItem") != null) {
			//取登录日期的年月日部分（yyyy-MM-dd）
			Date dt=new Timestamp(SecurityService.getLoginDate().getTime());		 
			// Timestamp text starts with the date in yyyy-mm-dd form, so the first ten characters
			// are the date.
			String sdt=dt.toString();
			if(sdt.length()!=0){
				sdt=sdt.substring(0,10);
			}
			vouLine.setDocument_date(sdt);
			vouLine.setAcctcheck_ywrq(sdt);
			vouLine.addAccItems(MapUtils.getMap(aMap, "acctItem"));
		} else if (aMap.get(getMapping("vouLine_docdate")) != null) {
			//取登录日期的年月日部分（yyyy-MM-dd）
			Date dt=new Timestamp(SecurityService.getLoginDate().getTime());		 
			String sdt=dt.toString();
			if(sdt.length()!=0){
				sdt=sdt.substring(0,10);
			}
			vouLine.setDocument_date(sdt);
			vouLine.setAcctcheck_ywrq(sdt);
		}
		
		return vouLine;
	}

	/**
	 * getVoucher reads the line list from this map under the vouLine mapping.
	 */
	protected abstract Map getVoucherMap(Map busiData);

	public abstract List<Voucher> getVouchers(Map busiData);

	public abstract Map getVoucherDetail(Map busiData);

	public void setValue(String name, String value) {
		if ("transNullMsg".equalsIgnoreCase(name)) {
			this.transNullMsg = value;
		} else if ("vouMapping".equalsIgnoreCase(name)) {
			// putAll, so repeated settings add keys, and a later value for the same key replaces
			// the earlier one.
			this.vouMapping.putAll(CsUtil.buildAttributeMap(value));
		}
	}

	protected String getMapping(String l) {
		// The name must be a key of defaultMapping, which supplies the fallback; for example, with
		// no vouMapping entry for vouLine_amt, line maps are read under vouLine_amt itself.
		return MapUtils.getString(vouMapping, l, defaultMapping.get(l).toString());
	}

	protected String[] getYearMonth(Map busiData) {
		// A missing yearmonth stops with an error; otherwise the value is split on a literal dot,
		// so one dot gives two parts.
		String val=MapUtils.getString(busiData, "yearmonth");
		if(val==null){
			throw new BusinessException("当前期间【"+val+"】不能为空！");
		}
		return val.split("\\.");
	}
	
	protected boolean equalAssitItem(Map i1, Map i2) {
		// Missing keys count as "", so an absent item and an empty one compare equal; the result
		// is true only when every listed auxiliary key matches.
		return MapUtils.getString(i1, "auxiliary_cCustGUID", "").equals(
						MapUtils.getString(i2, "auxiliary_cCustGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_cDeptGUID", "").equals(
						MapUtils.getString(i2, "auxiliary_cDeptGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_cEmpGUID", "").equals(
						MapUtils.getString(i2, "auxiliary_cEmpGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_cSupGUID", "").equals(
						MapUtils.getString(i2, "auxiliary_cSupGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID1", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID1", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID2", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID2", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID3", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID3", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID4", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID4", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID5", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID5", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID6", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID6", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID7", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID7", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID8", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID8", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID9", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID9", ""))
				&& MapUtils.getString(i1, "auxiliary_cAccItemGUID10", "").equals(MapUtils.getString(i2, "auxiliary_cAccItemGUID10", ""))
				&& MapUtils.getString(i1, "auxiliary_cMateGUID", "").equals(MapUtils.getString(i2, "auxiliary_cMateGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_cStorGUID", "").equals(MapUtils.getString(i2, "auxiliary_cStorGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_CRevenueGUID", "").equals(MapUtils.getString(i2, "auxiliary_CRevenueGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_CFuntionOutGUID", "").equals(MapUtils.getString(i2, "auxiliary_CFuntionOutGUID", ""))
				&& MapUtils.getString(i1, "auxiliary_CEcomomicOutGUID", "").equals(MapUtils.getString(i2, "auxiliary_CEcomomicOutGUID", ""));

	}
	
}
