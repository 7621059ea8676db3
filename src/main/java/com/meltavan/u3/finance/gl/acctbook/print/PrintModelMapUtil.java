/*
 * Maps a print type and a flag to fixed GUIDs that name template tables. getMainTableGUID gives
 * the main table and getAppendTableGUID gives the appended table. Both accept the same pairs:
 * print types 2 to 5, each with flags "0", "1" or "2", which makes twelve pairs per method. Any
 * other print type or flag, including a null flag, falls through every branch and returns null, so
 * callers must handle null. The flag is compared with equals on the literal, so a null flag raises
 * no exception.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

/**
 * 返回数据模板信息表中对应的GUID
 */
public class PrintModelMapUtil { 
		
	/**
	 * For example, type 2 with flag "1" returns the second GUID in the type-2 branch, and type 6
	 * returns null.
	 */
	public static String getMainTableGUID(int printType, String flag){
		String result = null;
		int type1=2, type2=3,type3=4,type4=5;
		if (printType == type1) {
			if("0".equals(flag)){
			    result="626755351981494148";
			}else if("1".equals(flag)){
				result="626625324312707778";
			}else if("2".equals(flag)){
				result="626429051510151401";
			}
		} else if (printType == type2) {
			if("0".equals(flag)){
			    result="627674180690648620";
			}else if("1".equals(flag)){
				result="627110940793554121";
			}else if("2".equals(flag)){
				result="627674180690648396";
			}
		} else if (printType == type3) {
			if("0".equals(flag)){
			    result="626755351981494340";
			}else if("1".equals(flag)){
				result="626755351981494646";
			}else if("2".equals(flag)){
				result="626934173684274132";
			}
		} else if (printType == type4) {
			if("0".equals(flag)){
			    result="627008536198548549";
			}else if("1".equals(flag)){
				result="626934173684274526";
			}else if("2".equals(flag)){
				result="627008536198548149";
			}
		}
		return result;
	}

	public static String getAppendTableGUID(int printType, String flag){
		String result = null;
		int type1=2, type2=3,type3=4,type4=5;
		if (printType == type1) {
			if("0".equals(flag)){
			    result="626755351981494265";
			}else if("1".equals(flag)){
				result="626625324312707852";
			}else if("2".equals(flag)){
				result="626625324312707686";
			}
		} else if (printType == type2) {
			if("0".equals(flag)){
			    result="627674180690648734";
			}else if("1".equals(flag)){
				result="627110940793554264";
			}else if("2".equals(flag)){
				result="627674180690648502";
			}
		} else if (printType == type3) {
			if("0".equals(flag)){
			    result="626755351981494482";
			}else if("1".equals(flag)){
				result="626755351981494788";
			}else if("2".equals(flag)){
				result="626934173684274277";
			}
		} else if (printType == type4) {
			if("0".equals(flag)){
			    result="627008536198548726";
			}else if("1".equals(flag)){
				result="626934173684274736";
			}else if("2".equals(flag)){
				result="627008536198548335";
			}
		}
		return result;
	}
}
