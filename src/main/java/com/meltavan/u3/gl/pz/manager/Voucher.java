/*
 * Serializable data holder for one voucher header: identifiers, type and number, year and month,
 * dates held as strings, debit and credit totals held as strings, integer flags, custom fields, an
 * operation string and the list of its VoucherLine entries. Every field is reached through a plain
 * getter and setter pair, with no validation or derived values. Accessor names keep the field's
 * type prefix capitalized, as in getCGUID or getIYear. The no-argument constructor leaves strings
 * and the list null and ints zero.
 */
package com.meltavan.u3.gl.pz.manager;

import java.io.Serializable;
import java.util.ArrayList;

public class Voucher implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized vouchers readable after compatible class changes.
	 * Changing it makes earlier serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8339309273526696551L;
	
	private String act;//操作类型
	
	public String getCAuditMemo() {
		return cAuditMemo;
	}
	public void setCAuditMemo(String auditMemo) {
		cAuditMemo = auditMemo;
	}
	public String getCAuditorGUID() {
		return cAuditorGUID;
	}
	public void setCAuditorGUID(String auditorGUID) {
		cAuditorGUID = auditorGUID;
	}
	public String getCCashierGUID() {
		return cCashierGUID;
	}
	public void setCCashierGUID(String cashierGUID) {
		cCashierGUID = cashierGUID;
	}
	public String getCCode() {
		return cCode;
	}
	public void setCCode(String code) {
		cCode = code;
	}
	public String getCDefine1() {
		return cDefine1;
	}
	public void setCDefine1(String define1) {
		cDefine1 = define1;
	}
	public String getCDefine4() {
		return CDefine4;
	}
	public void setCDefine4(String define4) {
		CDefine4 = define4;
	}
	public String getCDefine5() {
		return CDefine5;
	}
	public void setCDefine5(String define5) {
		CDefine5 = define5;
	}
	public String getCGUID() {
		return cGUID;
	}
	public void setCGUID(String guid) {
		cGUID = guid;
	}
	public String getCOrignalVouGUID() {
		return cOrignalVouGUID;
	}
	public void setCOrignalVouGUID(String orignalVouGUID) {
		cOrignalVouGUID = orignalVouGUID;
	}
	public String getCPosterGUID() {
		return cPosterGUID;
	}
	public void setCPosterGUID(String posterGUID) {
		cPosterGUID = posterGUID;
	}
	public String getCRemark() {
		return cRemark;
	}
	public void setCRemark(String remark) {
		cRemark = remark;
	}
	public String getCSysType() {
		return cSysType;
	}
	public void setCSysType(String sysType) {
		cSysType = sysType;
	}
	public String getCVouTypeGUID() {
		return cVouTypeGUID;
	}
	public void setCVouTypeGUID(String vouTypeGUID) {
		cVouTypeGUID = vouTypeGUID;
	}
	public String getDAuditDate() {
		return dAuditDate;
	}
	public void setDAuditDate(String auditDate) {
		dAuditDate = auditDate;
	}
	public String getDPostDate() {
		return dPostDate;
	}
	public void setDPostDate(String postDate) {
		dPostDate = postDate;
	}
	public String getDTranDate() {
		return dTranDate;
	}
	public void setDTranDate(String tranDate) {
		dTranDate = tranDate;
	}
	public String getDVouDate() {
		return dVouDate;
	}
	public void setDVouDate(String vouDate) {
		dVouDate = vouDate;
	}
	public int getIAffix() {
		return iAffix;
	}
	public void setIAffix(int affix) {
		iAffix = affix;
	}
	public int getIAuditStatus() {
		return iAuditStatus;
	}
	public void setIAuditStatus(int auditStatus) {
		iAuditStatus = auditStatus;
	}
	public int getIBankContrast() {
		return iBankContrast;
	}
	public void setIBankContrast(int bankContrast) {
		iBankContrast = bankContrast;
	}
	public int getIDefine2() {
		return iDefine2;
	}
	public void setIDefine2(int define2) {
		iDefine2 = define2;
	}
	public int getIForeignCur() {
		return iForeignCur;
	}
	public void setIForeignCur(int foreignCur) {
		iForeignCur = foreignCur;
	}
	public int getIMonth() {
		return iMonth;
	}
	public void setIMonth(int month) {
		iMonth = month;
	}
	public int getIReverse() {
		return iReverse;
	}
	public void setIReverse(int reverse) {
		iReverse = reverse;
	}
	public int getIStatus() {
		return iStatus;
	}
	public void setIStatus(int status) {
		iStatus = status;
	}
	public int getITranType() {
		return iTranType;
	}
	public void setITranType(int tranType) {
		iTranType = tranType;
	}
	public int getIYear() {
		return iYear;
	}
	public void setIYear(int year) {
		iYear = year;
	}
	/**
	 * Returns the stored list itself, so changes made by the caller alter this voucher's lines.
	 * The list is null until setVoucherLine is called.
	 */
	public ArrayList<VoucherLine> getVoucherLine() {
		return voucherLine;
	}
	/**
	 * Stores the caller's list by reference, without copying. Serializing a voucher that has lines
	 * also requires VoucherLine to be serializable.
	 */
	public void setVoucherLine(ArrayList<VoucherLine> voucherLine) {
		this.voucherLine = voucherLine;
	}
	public int getICAImport() {
		return iCAImport;
	}
	public void setICAImport(int caImport) {
		iCAImport = caImport;
	}
	public int getIDefine3() {
		return iDefine3;
	}
	public void setIDefine3(int define3) {
		iDefine3 = define3;
	}
	public String getCCreatorGUID() {
		return cCreatorGUID;
	}
	public void setCCreatorGUID(String creatorGUID) {
		cCreatorGUID = creatorGUID;
	}
	public String getAct() {
		return act;
	}
	public void setAct(String act) {
		this.act = act;
	}
	

	public String getGenTranfVoucher() {
		return GenTranfVoucher;
	}
	public void setGenTranfVoucher(String genTranfVoucher) {
		GenTranfVoucher = genTranfVoucher;
	}
	/**
	 * The totals are plain strings with no numeric checks here. Arithmetic needs parsing first,
	 * for example with Util.getBigDecimal, which turns blank text into 0.00.
	 */
	public String getICreditTotal() {
		return iCreditTotal;
	}
	public void setICreditTotal(String creditTotal) {
		iCreditTotal = creditTotal;
	}
	public String getICreditTotal_F() {
		return iCreditTotal_F;
	}
	public void setICreditTotal_F(String creditTotal_F) {
		iCreditTotal_F = creditTotal_F;
	}
	public String getIDebitTotal() {
		return iDebitTotal;
	}
	public void setIDebitTotal(String debitTotal) {
		iDebitTotal = debitTotal;
	}
	public String getIDebitTotal_F() {
		return iDebitTotal_F;
	}
	public void setIDebitTotal_F(String debitTotal_F) {
		iDebitTotal_F = debitTotal_F;
	}
	public Voucher(){
		
	}
	
	private String cGUID;//凭证GUID
	private String cVouTypeGUID;//凭证类型（凭证字）
	private String cCode;//凭证编号
	/**
	 * The date fields are unformatted strings. Util.getSqlDate(String) can turn them into
	 * java.sql.Date only if the text before any space is yyyy-mm-dd.
	 */
	private String dVouDate;//凭证日期
	/**
	 * iYear and iMonth are set independently. Nothing here derives them from dVouDate or checks
	 * that they agree.
	 */
	private int iYear;//年
	private int iMonth;//月
	private String cRemark;//摘要
	/**
	 * This and the other int flags start at 0 on a new instance, and their setters accept any int
	 * value.
	 */
	private int iAffix;//是否存在附件
	private String iDebitTotal;//借方合计金额
	private String iCreditTotal;//贷方合计金额
	private String iDebitTotal_F;//外币模式下借方合计金额
	private String iCreditTotal_F;//外币模式下贷方合计金额
	private String cSysType;//来源系统
	private int iForeignCur;//是否外币凭证
	private int iReverse;//是否红字凭证
	private int iCAImport;//是否现金凭证从现金日记账导入的
	private int iBankContrast;//是否银行对账凭证
	private String cOrignalVouGUID;//原始凭证GUID
	private int iTranType;//是否转账凭证
	private String dTranDate;//记账日期
	private String cCreatorGUID;//制单人GUID
	private int iAuditStatus;//审核状态
	private String dAuditDate;//审核日期
	private String cAuditMemo;//审核意见
	private String cAuditorGUID;//审核人GUID
	private String dPostDate;//记账日期
	private String cPosterGUID;//记帐人GUID
	private String cCashierGUID;//出纳GUID
	private int iStatus;//状态
	private String cDefine1;//自定义1
	private int iDefine2;//自定义2
	private int iDefine3;//自定义3
	private String CDefine4;//自定义4
	/**
	 * The setter and getter are setCDefine5 and getCDefine5, matching the CDefine4 pair.
	 */
	private String CDefine5;
	
	/**
	 * The accessors are getGenTranfVoucher and setGenTranfVoucher, and the value is stored as an
	 * unchecked string.
	 */
	private String GenTranfVoucher;

	/**
	 * The list is null on a new instance until setVoucherLine supplies one.
	 */
	private ArrayList<VoucherLine> voucherLine;
	
}
