/*
 * Holds the GL system code, the GL_Param keys for the foreign-currency, quantity and unit-price
 * decimal lengths, and the debit, credit and balanced direction labels.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

public class Constants {

	public static String STR_SYSCODE_GL = "GL";
	public static String STR_PARAM_MAXERROR_CURR = "GL_Param_CurrDecLen";	//GL_Param表中外币小数位参数
	public static String STR_PARAM_MAXERROR_QTY = "GL_Param_QtyDecLen";		//GL_Param表中数量小数位参数
	public static String STR_PARAM_MAXERROR_PRICE = "GL_Param_PriceDecLen";	//GL_Param表中单价小数位参数
	
	private Constants(){
		
	}
	
	public static String STR_DIR_DEBIT	= "借";
	public static String STR_DIR_CREDIT	= "贷";
	public static String STR_DIR_EQUAL	= "平";
}
