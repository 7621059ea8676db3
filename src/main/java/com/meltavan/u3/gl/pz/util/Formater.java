/*
 * Builds DecimalFormat patterns whose number of decimal places comes from the ledger preferences
 * named in Constants.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.preference.Prefer;

import java.text.DecimalFormat;

public class Formater {
	/**
	 * 货币的格式化
	 * @return
	 */
	public static DecimalFormat getCurrFormater(){
		String s="0.0000000000";
		// Keeps "0." plus n zeros, where n is the preference value, e.g. 2 gives "0.00". A value
		// above 10 makes substring throw, and a non-numeric one fails in parseInt.
		String p=s.substring(0, 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_CURR)));
	    return new DecimalFormat(p);
	}
	public static DecimalFormat getPriceFormater(){
		String s="0.0000000000";
		String p=s.substring(0, 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_PRICE)));
	    return new DecimalFormat(p);
	}
	public static DecimalFormat getQTYFormater(){
		String s="0.0000000000";
		String p=s.substring(0, 2+Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_QTY)));
	    return new DecimalFormat(p);
	}
}
