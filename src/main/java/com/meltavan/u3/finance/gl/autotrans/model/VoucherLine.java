/*
 * One voucher entry line: amounts, quantities and reconciliation data held as strings, plus an
 * ordered map of auxiliary accounting items. toXML writes each field under the tag from the static
 * block, and the map as an auxiliary_accounting element with one item per key in insertion order.
 * addAccItems fills that map from a row-shaped map whose auxiliary_ prefixed keys carry the item
 * values.
 */
package com.meltavan.u3.finance.gl.autotrans.model;

import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

public class VoucherLine extends BaseXmlObj {

	/**
	 * 凭证行号，应该从1开始，并保持连续
	 */
	public String id = "";

	/**
	 * 摘要
	 */
	public String summary = "";

	/**
	 * 科目编码
	 */
	public String acct = "";

	/**
	 * 币种
	 */
	public String curr = "";

	/**
	 * 汇率
	 */
	public String rate = "";

	/**
	 * 原币借方金额
	 */
	public String debitMon = "0";

	/**
	 * 原币贷方金额
	 */
	public String creditMon = "0";

	/**
	 * 本位币借方金额
	 */
	public String debitMonF = "0";

	/**
	 * 本位币贷方金额
	 */
	public String creditMonF = "0";

	/**
	 * 借方数量
	 */
	public String debitQty = "0";

	/**
	 * 贷方数量
	 */
	public String creditQty = "0";

	/**
	 * 单价
	 */
	public String price = "0";

	/**
	 * 结算方式
	 */
	public String settlement = "";

	/**
	 * 对账时的票据号
	 */
	public String document_id = "";

	/**
	 * 对账时的票据日期
	 */
	public String document_date = "";

	/**
	 * 对账时的业务号，在网银对账中还可用于表示银行回单（对账）号
	 */
	public String acctcheck_ywh = "";


	/**
	 * 对账时的业务日期，在网银对账中还可用于表示交易时间
	 */
	public String acctcheck_ywrq = "";


	/**
	 * 辅助项名值对
	 * item name 可取值如下个项之一：
	 * personal 人员
	 * inventory 存货
	 * customer 客户
	 * department 部门
	 * supplier供应商
	 * project项目
	 */
	public Map accItems = new ListOrderedMap();

	static {
		map.put("id","entry_id");
		map.put("summary","abstract");
		map.put("acct","account_code");
		map.put("curr","currency");
		map.put("rate","exchange_rate2");
		map.put("debitMon","natural_debit_currency");
		map.put("creditMon","natural_credit_currency");
		map.put("debitMonF","primary_debit_amount");
		map.put("creditMonF","primary_credit_amount");
		map.put("debitQty","debit_quantity");
		map.put("creditQty","credit_quantity");
		map.put("price","price");
		map.put("settlement","settlement");
		map.put("document_id","document_id");
		map.put("document_date","document_date");
		map.put("acctcheck_ywh","acctcheck_ywh");
		map.put("acctcheck_ywrq","acctcheck_ywrq");
		// The map is written as <auxiliary_accounting><item
		// name="personal">value</item>...</auxiliary_accounting>, with values escaped and names
		// written as they are.
		map.put("accItems","auxiliary_accounting");
	}

	public VoucherLine() {
		super();
	}

	public Map getAccItems() {
		return accItems;
	}

	/**
	 * The replacement map must not be null and must hold only String keys and values, or toXML
	 * fails; a plain HashMap would also lose the item order that ListOrderedMap keeps.
	 */
	public void setAccItems(Map accItems) {
		this.accItems = accItems;
	}

	public String getAcct() {
		return acct;
	}

	public void setAcct(String acct) {
		this.acct = acct;
	}

	public String getCreditMon() {
		return creditMon;
	}

	public void setCreditMon(String creditMon) {
		this.creditMon = creditMon;
	}

	public String getCreditMonF() {
		return creditMonF;
	}

	public void setCreditMonF(String creditMonF) {
		this.creditMonF = creditMonF;
	}

	public String getCreditQty() {
		return creditQty;
	}

	public void setCreditQty(String creditQty) {
		this.creditQty = creditQty;
	}

	public String getCurr() {
		return curr;
	}

	public void setCurr(String curr) {
		this.curr = curr;
	}

	public String getDebitMon() {
		return debitMon;
	}

	public void setDebitMon(String debitMon) {
		this.debitMon = debitMon;
	}

	public String getDebitMonF() {
		return debitMonF;
	}

	public void setDebitMonF(String debitMontF) {
		this.debitMonF = debitMontF;
	}

	public String getDebitQty() {
		return debitQty;
	}

	public void setDebitQty(String debitQty) {
		this.debitQty = debitQty;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAcctcheck_ywh() {
		return acctcheck_ywh;
	}

	public void setAcctcheck_ywh(String acctcheck_ywh) {
		this.acctcheck_ywh = acctcheck_ywh;
	}

	public String getAcctcheck_ywrq() {
		return acctcheck_ywrq;
	}

	public void setAcctcheck_ywrq(String acctcheck_ywrq) {
		this.acctcheck_ywrq = acctcheck_ywrq;
	}

	public String getDocument_date() {
		return document_date;
	}

	public void setDocument_date(String document_date) {
		this.document_date = document_date;
	}

	public String getDocument_id() {
		return document_id;
	}

	public void setDocument_id(String document_id) {
		this.document_id = document_id;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSettlement() {
		return settlement;
	}

	public void setSettlement(String settlement) {
		this.settlement = settlement;
	}

	/**
	 * Copies only keys starting with auxiliary_ into accItems, naming each item by the text after
	 * the first underscore; other keys are ignored, and an existing item with the same name is
	 * overwritten. For example auxiliary_project_code mapped to P01 adds item project_code = P01,
	 * while dept_code is skipped.
	 */
	public void addAccItems(Map defaultAccItems) {

		// Keys are read as Strings, so a map with a non-String key throws ClassCastException here;
		// the argument must not be null.
		for(String keyName : (Set<String>) defaultAccItems.keySet()) {

			//判断是否是辅助项
			if(keyName.startsWith("auxiliary_")) {

				String value = (String) defaultAccItems.get(keyName);
				// A null value or the text null in any letter case becomes an empty string, so the
				// XML item is empty rather than reading null; a non-String value throws
				// ClassCastException at the cast above.
				if(value == null || value.equalsIgnoreCase("null")) {
					value = "";
				}

				//添加辅助项值对，"auxiliary_personal"  ==>  "personal"
				this.accItems.put(keyName.substring(keyName.indexOf("_") + 1),
								  value);
			}
		}
	}
}
