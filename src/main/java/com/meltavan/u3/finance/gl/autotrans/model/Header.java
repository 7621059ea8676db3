/*
 * Voucher header fields, each serialised as one element whose tag comes from the static block, so
 * element names can differ from field names (affix is written as attachment_number). Enter and
 * remark are wrapped in CDATA by their setters and written unescaped; every other value is
 * escaped.
 */
package com.meltavan.u3.finance.gl.autotrans.model;

public class Header extends BaseXmlObj {

	/**
	 * 凭证类型
	 */
	public String type  = "";

	/**
	 * 凭证分类 0，科目本身  1，现金科目收入 2，现金科目支出 3：现金科目收入，银行科目支出 4：银行科目收入，现金科目支出
	 */
	public String trantype  = "";

	public  String enter = "";

	/**
	 * 期间，样例：201610
	 */
	public  String date = "";

	public  String cashier = "";

	public  String affix = "";

	public  String remark = "";

	/**
	 * 是否生成转帐凭证，0表示不生成，1表示生成
	 */
	public String genTranfVoucher = "";

	public String systype = "";

	static {

		map.put("type","voucher_type");
		map.put("trantype","tran_type");
		map.put("enter","enter");
		map.put("systype","systype");
		map.put("date","date");
		map.put("cashier","cashier");
		map.put("affix","attachment_number");
		map.put("remark","remark");
		map.put("genTranfVoucher","genTranfVoucher");
	}

	public Header() {
		super();
	}

	public String getAffix() {
		return affix;
	}

	public void setAffix(String affix) {
		this.affix = affix;
	}

	public String getCashier() {
		return cashier;
	}

	public void setCashier(String cashier) {
		this.cashier = cashier;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getEnter() {
		return enter;
	}

	public void setEnter(String enter) {
		// Wraps the name in CDATA unless it already starts with the marker, so calling the setter
		// twice does not nest it; a null argument throws because addCDataTag calls startsWith on
		// it.
		this.enter = this.addCDataTag(enter);
	}

	public String getRemark() {
		return remark;
	}

	public String getGenTranfVoucher() {
		return genTranfVoucher;
	}

	public void setGenTranfVoucher(String genTranfVoucher) {
		this.genTranfVoucher = genTranfVoucher;
	}

	public void setRemark(String remark) {
		// Same wrapping as setEnter: remark x becomes <![CDATA[x]]> and toXML then emits it as-is.
		this.remark = this.addCDataTag(remark);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTrantype() {
		return trantype;
	}

	public void setTrantype(String trantype) {
		this.trantype = trantype;
	}

	public String getSystype() {
		return systype;
	}

	public void setSystype(String systype) {
		this.systype = systype;
	}

}
