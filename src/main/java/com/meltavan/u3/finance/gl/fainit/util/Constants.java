/*
 * Shared constants for the general-ledger initialization code: precision type codes, subsystem
 * codes, preference keys, message texts for balance, reconciliation and end-of-initialization
 * checks, and auxiliary table names. Every field is public static but not final, so any code can
 * reassign it. The private constructor keeps the class from being instantiated. Formater,
 * MathUtil, ParamUtil and WidgetStatus read these values.
 */
package com.meltavan.u3.finance.gl.fainit.util;

public class Constants {
	// -----------------精度类型-----------------------------
	public static int INT_TYPE_CUR = 1; // 本币金额
	public static int INT_TYPE_QTY = 2; // 数量
	// -----------------------------------------------------

	public static String STR_SYSCODE_PL = "1";
	public static String STR_SYSCODE_GL = "GL"; // 总帐管理子系统编码
	public static String STR_SYSCODE_TX = "TX"; // 税务管理子系统编码
	/**
	 * Preference keys whose values are parsed as integer decimal-place counts by Formater and
	 * MathUtil; OutputFormatPlugin repeats the same key texts literally, and WidgetStatus uses
	 * them as map keys.
	 */
	public static String STR_PARAM_MAXERROR_CURR= "GL_Param_CurrDecLen";
	public static String STR_PARAM_MAXERROR_QTY = "GL_Param_QtyDecLen";
	public static String STR_PARAM_MAXERROR_PRICE = "GL_Param_PriceDecLen";
	public static String STR_PARAM_IsIniCheckDetail = "GL_Param_IsIniCheckDetail";
	
	/**
	 * These templates contain the literal tokens cName and cCode. Nothing in this class replaces
	 * them, so they appear as written unless the text is changed before it is shown.
	 */
	public static String STR_ERROR_BALANCE_INITAMT = "总账科目cName[cCode]不等于下级科目期初本币金额之和。";
	public static String STR_ERROR_BALANCE_YEARDEBITAMT = "总账科目cName[cCode]不等于下级科目年累计借方本币金额之和。";
	public static String STR_ERROR_BALANCE_YEARCREDITAMT = "总账科目cName[cCode]不等于下级科目年累计贷方本币金额之和。";
	public static String STR_ERROR_BALANCE_DEBITAMT = "总账科目cName[cCode]不等于下级科目期借方发生本币金额之和。";
	public static String STR_ERROR_BALANCE_CREDITAMT = "总账科目cName[cCode]不等于下级科目期贷方发生本币金额之和。";
	
	/**
	 * Each result has an equal and an unequal text. The year and opening debit-credit "unequal"
	 * texts end with a colon, so a difference amount can be appended.
	 */
	public static String STR_BALANCE_FOMULA_EQUAL = "资产 = 负债 + 权益"; 
	public static String STR_BALANCE_FOMULA_UNEQUAL = "资产 ≠ 负债 + 权益"; 
	public static String STR_BALANCE_YEARDC_EQUAL = "年发生额借贷平衡"; 
	public static String STR_BALANCE_YEARDC_UNEQUAL = "年发生额借贷相差："; 
	public static String STR_BALANCE_INITDC_EQUAL = "期初借贷平衡"; 
	public static String STR_BALANCE_INITDC_UNEQUAL = "期初借贷相差："; 
	
	public static String STR_ACCTBOOKNAME_ZZ = "总账"; //账簿名称
	public static String STR_ACCTBOOKNAME_MINGXI = "明细账"; //账簿名称
	public static String STR_ACCTBOOKNAME_FUZHU = "辅助账"; //账簿名称
	public static String STR_ACCTBOOKNAME_WANGLAI = "往来账"; //账簿名称
	/**
	 * The amount and quantity texts also carry the tokens acctBookName, iYear, iMonth and
	 * accountBookName and end with a colon for the difference. The not-exist text has no trailing
	 * amount.
	 */
	public static String STR_ERROR_CHECK_INITAMT = "acctBookNameiYear年iMonth期间cName[cCode]科目期初本币金额与accountBookName上该科目的本币金额不等，相差：";
	public static String STR_ERROR_CHECK_INITQTY = "acctBookNameiYear年iMonth期间cName[cCode]科目期初数量与accountBookName上该科目的数量不等，相差：";
	public static String STR_ERROR_CHECK_NOTEXSIT = "acctBookNameiYear年iMonth期间cName[cCode]科目没有对应的accountBookName";
	/**
	 * The embedded \n splits this message over two lines when it is displayed.
	 */
	public static String STR_ERROR_CHECK_TXINITANDGLINIT = "税务会计启用期间和总账管理启用期间不一致，\n请在总账管理中做反初始化操作。";
	public static String STR_CHECK_EQUAL = "对账平衡"; 
	public static String STR_CHECK_UNEQUAL = "对账不平衡"; 
	
	public static String STR_ALERT_NO_BY_ONESELF = "您不能修改他人的结束初始化记录";
	public static String STR_ALERT_NOT_INIT = "当前期间非建账期间，不允许反结束初始化";
	public static String STR_ALERT_VOUCHER_EXIST = "已经存在记账凭证，请先反记账数据，再反结束初始化！";
	public static String STR_ALERT_INIT_CHECKED = "已经存在核销过的往来初始数据，请先反核销，再反结束初始化！";
	public static String STR_SUCCESSFUL_TERMINATED = "结束初始化成功";
	public static String STR_SUCCESSFUL_REINIT = "反初始化成功";
	public static String STR_FAILED_OPERATION = "操作失败";
	
	public static String STR_TABLE_DEPT = "CM_Department"; //部门辅助项表
	public static String STR_TABLE_CUST = "CM_Customer"; //客户辅助项表
	public static String STR_TABLE_SUP = "CM_Supplier"; //供应辅助项表
	public static String STR_TABLE_EMP = "CM_Employee"; //员工表
	/**
	 * Ten auxiliary item name tables, told apart only by a five-digit zero-padded index from 00001
	 * to 00010.
	 */
	public static String STR_TABLE_ACCTITEMTYPE1 = "GL_AcctIItemType00001"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE2 = "GL_AcctIItemType00002"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE3 = "GL_AcctIItemType00003"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE4 = "GL_AcctIItemType00004"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE5 = "GL_AcctIItemType00005"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE6 = "GL_AcctIItemType00006"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE7 = "GL_AcctIItemType00007"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE8 = "GL_AcctIItemType00008"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE9 = "GL_AcctIItemType00009"; //辅助项名称表
	public static String STR_TABLE_ACCTITEMTYPE10 = "GL_AcctIItemType00010"; //辅助项名称表
	
	private Constants() {
	}
}
