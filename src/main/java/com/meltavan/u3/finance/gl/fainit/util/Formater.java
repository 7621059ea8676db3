package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.preference.Prefer;

import java.text.DecimalFormat;

public class Formater {
	public static DecimalFormat getCurrFormater() {
		String maxError = Prefer.get(Constants.STR_PARAM_MAXERROR_CURR);

		int len = Integer.parseInt(maxError);

		String pattern = "#,##0.0000000000"; // 最多十位小数

		// "#,##0." is 6 characters, so 6 + len keeps len decimal places: len 2 gives "#,##0.00"; len 0 gives "#,##0".
		// len above 10 or below 0 throws StringIndexOutOfBoundsException, and non-numeric text
		// throws NumberFormatException.
		pattern = pattern.substring(0, len == 0 ? 5 : 5 + 1 + len); // #,##0. 后面相差的长度

		return new DecimalFormat(pattern);
	}

	public static DecimalFormat getPriceFormater() {
		String maxError = Prefer.get(Constants.STR_PARAM_MAXERROR_PRICE);

		int len = Integer.parseInt(maxError);

		String pattern = "#,##0.0000000000"; // 最多十位小数

		pattern = pattern.substring(0, len == 0 ? 5 : 5 + 1 + len); // #,##0. 后面相差的长度

		return new DecimalFormat(pattern);
	}
	
	
	public static DecimalFormat getQTYFormater() {
		String maxError = Prefer.get(Constants.STR_PARAM_MAXERROR_QTY);

		int len = Integer.parseInt(maxError);

		String pattern = "#,##0.0000000000"; // 最多十位小数

		pattern = pattern.substring(0, len == 0 ? 5 : 5 + 1 + len); // #,##0. 后面相差的长度

		return new DecimalFormat(pattern);
	}
}
