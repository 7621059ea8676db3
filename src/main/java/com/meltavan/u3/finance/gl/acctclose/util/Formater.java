/*
 * Builds DecimalFormat patterns for currency, price and quantity by cutting the template
 * "0.0000000000" to "0." plus the number of decimals read from preferences.
 */
package com.meltavan.u3.finance.gl.acctclose.util;

import com.meltavan.platform.preference.Prefer;

import java.text.DecimalFormat;

/**
 * 类型的格式化工具
 * 本类主要提供不同的类型的精度格式化，如数字的小数点之后的位数等精度。
 * @see java.text.DecimalFormat
 * 
 */
public class Formater {

	public static DecimalFormat getCurrFormater(){
		String tempStr="0.0000000000";
		// For example, a preference of 2 gives substring(0, 4) = "0.00"; a value above 10 makes
		// substring throw StringIndexOutOfBoundsException.
		String temp=tempStr.substring(0, 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_CURR)));
		return new DecimalFormat(temp);
	}
	
	public static DecimalFormat getPriceFormater(){
		String tempStr="0.0000000000";
		String temp=tempStr.substring(0, 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_PRICE)));
		return new DecimalFormat(temp);
	}
	
	public static DecimalFormat getQTYFormater() {
		String tempStr="0.0000000000";
		String temp=tempStr.substring(0, 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_QTY).trim()));
		return new DecimalFormat(temp);
	}
}
