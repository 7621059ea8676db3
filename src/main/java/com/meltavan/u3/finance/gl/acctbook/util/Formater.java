/*
 * Builds DecimalFormat objects whose number of fraction digits comes from a preference, one each
 * for currency, price and quantity.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.preference.Prefer;

import java.text.DecimalFormat;

public class Formater {
	public static DecimalFormat getCurrFormater(){
		String number = "0.0000000000";
		// The pattern is '0.' plus N zeros, where N is the preference value; N=2 gives length 4
		// and '0.00'. Because the template holds ten zeros, an N above 10 makes substring throw.
		int length = 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_CURR));
		String str = number.substring(0,length);
		return new DecimalFormat(str);
	}
	
	public static DecimalFormat getPriceFormater(){
		String number = "0.0000000000";
		int length = 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_PRICE));
		String str = number.substring(0,length);
		return new DecimalFormat(str);
	}
	
	public static DecimalFormat getQTYFormater(){
		String number = "0.0000000000";
		int length = 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_QTY));
		String str = number.substring(0,length);
		return new DecimalFormat(str);
	}
}
