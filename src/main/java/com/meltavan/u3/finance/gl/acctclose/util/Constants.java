/*
 * Holds shared constants for the ledger closing code: two integer type selectors for currency and
 * quantity, preference keys for decimal lengths, parameter codes, and Chinese message texts for
 * balance and reconciliation checks. The private constructor keeps the class from being
 * instantiated, and every member is a public static field.
 */
package com.meltavan.u3.finance.gl.acctclose.util;

public class Constants {
	/**
	 * Type selectors passed to MathUtil.getPrecision and getMaxErro; any other value makes those
	 * methods return -1 or null.
	 */
	public static int INT_TYPE_CUR = 1;
	public static int INT_TYPE_QTY = 2;
	private Constants(){
		
	}
	public static String STR_SYSCODE_GL="GL";
	/**
	 * Preference keys whose values are parsed as integer decimal lengths; MathUtil reads only the
	 * currency and quantity keys, while Formater reads all three.
	 */
	public static String STR_PARAM_MAXERROR_CURR="GL_Param_CurrDecLen";
	public static String STR_PARAM_MAXERROR_QTY="GL_Param_QtyDecLen";
	public static String STR_PARAM_MAXERROR_PRICE="GL_Param_PriceDecLen";
	public static String STR_CSCODE_CloseBussFirst = "U3_GL_CloseBussFirst";
	public static String STR_CSCODE_IsProlosFAZo = "GL_IsProlosFAZo"; 
	/**
	 * 月末事先必须完成对账
	 */
	public static String STR_CSCODE_BalanceFirst = "GL_IspermitCloseAccountBookComAssistBook";
	/**
	 * 年终不允许结转损益
	 */
	public static String STR_CSCODE_NotCloseOverYear = "GL_NotCloseOverYear";

	/**
	 * The message templates contain literal tokens inside the text, such as cName and cCode here
	 * and, further down, cVouType, cVouCode, iYear, iMonth and accountBookName.
	 */
	public static String STR_ERROR_BALANCE_INITAMT = "总账科目cName[cCode]不等于下级科目期初本币金额之和。";
	public static String STR_ERROR_BALANCE_YEARDEBITAMT = "总账科目cName[cCode]不等于下级科目年累计借方本币金额之和。";
	public static String STR_ERROR_BALANCE_YEARCREDITAMT = "总账科目cName[cCode]不等于下级科目年累计贷方本币金额之和。";
	public static String STR_ERROR_BALANCE_DEBITAMT = "总账科目cName[cCode]不等于下级科目期借方发生本币金额之和。";
	public static String STR_ERROR_BALANCE_CREDITAMT = "总账科目cName[cCode]不等于下级科目期贷方发生本币金额之和。";
	public static String STR_ERROR_BALANCE_VOUCHER="凭证[cVouType-cVouCode]借贷相差：";
	
	public static String STR_BALANCE_FOMULA_EQUAL = "资产 = 负债 + 权益";
	public static String STR_BALANCE_FOMULA_UNEQUAL = "资产 ≠ 负债 + 权益";
	public static String STR_BALANCE_YEARDC_EQUAL = "年发生额借贷平衡";
	public static String STR_BALANCE_YEARDC_UNEQUAL = "年发生额借贷相差：";
	public static String STR_BALANCE_ENDDC_EQUAL = "期末借贷平衡";
	public static String STR_BALANCE_ENDDC_UNEQUAL = "期末借贷相差：";

	/**
	 * 账册
	 */
	public static String STR_ACCTBOOKNAME_MINGXI="明细账";
	public static String STR_ACCTBOOKNAME_FUZHU="辅助账";
	public static String STR_ACCTBOOKNAME_WANGLAI="往来账"; 


	public static String STR_ERROR_CHECK_DEBITAMT="总账iYear年iMonth期间cName[cCode]科目借方本币金额与accountBookName上该科目的本币金额不等,相差：";	
	public static String STR_ERROR_CHECK_CREDITAMT="总账iYear年iMonth期间cName[cCode]科目贷方本币金额与accountBookName上该科目的本币金额不等,相差：";
	public static String STR_ERROR_CHECK_DEBITQTY="总账iYear年iMonth期间cName[cCode]科目借方数量与accountBookName上该科目的数量不等,相差：";
	public static String STR_ERROR_CHECK_CREDITQTY="总账iYear年iMonth期间cName[cCode]科目贷方数量与accountBookName上该科目的数量不等,相差：";
	public static String STR_ERROR_CHECK_VOUCHER_NOT_EXIST="iYear年iMonth期间cName[cCode]科目缺少与accountBookName对应的凭证";
	public static String STR_ERROR_CHECK_ACCTBOOK_NOT_EXIST="iYear年iMonth期间cName[cCode]科目缺少与凭证对应的accountBookName";
	public static String STR_CHECK_EQUAL="对账平衡";
	public static String STR_CHECK_UNEQUAL="对账不平衡";
	
}
