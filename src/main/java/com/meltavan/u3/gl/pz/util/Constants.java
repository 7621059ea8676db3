/*
 * Shared string constants: the ledger system code, the preference keys that Formater reads for
 * currency, quantity and price decimal lengths, and three balance-direction labels.
 */
package com.meltavan.u3.gl.pz.util;

public class Constants {
	private Constants(){}
	public static String STR_SYSCODE_GL="GL";

	public static String STR_PARAM_MAXERROR_CURR="GL_Param_CurrDecLen";//货币金额
	public static String STR_PARAM_MAXERROR_QTY="GL_Param_QtyDecLen";//数量
	public static String STR_PARAM_MAXERROR_PRICE="GL_Param_PriceDecLen";//单价
	public static String STR_DIR_DEBIT="借"; 
	public static String STR_DIR_CREDIT="贷"; 
	public static String STR_DIR_EQUAL="平";
}
