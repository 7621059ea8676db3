/*
 * Formats and parses money amounts with a number of decimals read from the GL_Param_CurrDecLen
 * preference, and steps numeric code strings up or down by one while keeping their width.
 * formatToFinancial and unFormat map that preference to a fixed DecimalFormat pattern;
 * formatStringToFinancial builds the pattern from any precision, and formatListToFinancial applies
 * it in place to chosen keys of each row.
 */
package com.meltavan.a6.finance.ca.util;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NumberUtil {
	public final static String defaultDecLen = "2";
	
	/**
	 * Null becomes zero and strings, with "" read as 0, are parsed to BigDecimal; other objects go
	 * straight to DecimalFormat. A preference outside 0–9 leaves the locale's default pattern, and
	 * the separator symbols come from the default locale.
	 */
	public static String formatToFinancial(Object obj){
		if(obj==null){
			obj = new BigDecimal(0);
		}else if(obj instanceof String){
			if(obj.equals("")){
				obj = "0";
			}
			obj = new BigDecimal(obj.toString());
		}
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		String currDecLen = Prefer.get("GL_Param_CurrDecLen");
		if(currDecLen.equals("2")){
			df.applyPattern("#,##0.00");
		}
		if(currDecLen.equals("3")){
			df.applyPattern("#,##0.000");
		}
		if(currDecLen.equals("4")){
			df.applyPattern("#,##0.0000");
		}
		if(currDecLen.equals("5")){
			df.applyPattern("#,##0.00000");
		}
		if(currDecLen.equals("6")){
			df.applyPattern("#,##0.000000");
		}
		if(currDecLen.equals("7")){
			df.applyPattern("#,##0.0000000");
		}
		if(currDecLen.equals("8")){
			df.applyPattern("#,##0.00000000");
		}
		if(currDecLen.equals("9")){
			df.applyPattern("#,##0.000000000");
		}
		if(currDecLen.equals("0")){
			df.applyPattern("#,##0");
		}
		if(currDecLen.equals("1")){
			df.applyPattern("#,##0.0");
		}
		return df.format(obj);
	}

	/**
	 * Rounds the input to the configured decimals by formatting it and stripping the grouping
	 * commas again: with "2", "1,234.567" becomes 1234.567, formats as "1,234.57" under
	 * DecimalFormat's half-even rounding, and returns 1234.57. Blank input returns 0.
	 */
	public static BigDecimal unFormat(String formattedStr){
		if(StringUtils.isBlank(formattedStr)){
			return new BigDecimal("0");
		}
		String str = formattedStr.replace(",","");
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		String currDecLen = Prefer.get("GL_Param_CurrDecLen");
		if(currDecLen.equals("2")){
			df.applyPattern("#,##0.00");
		}
		if(currDecLen.equals("3")){
			df.applyPattern("#,##0.000");
		}
		if(currDecLen.equals("4")){
			df.applyPattern("#,##0.0000");
		}
		if(currDecLen.equals("5")){
			df.applyPattern("#,##0.00000");
		}
		if(currDecLen.equals("6")){
			df.applyPattern("#,##0.000000");
		}
		if(currDecLen.equals("7")){
			df.applyPattern("#,##0.0000000");
		}
		if(currDecLen.equals("8")){
			df.applyPattern("#,##0.00000000");
		}
		if(currDecLen.equals("9")){
			df.applyPattern("#,##0.000000000");
		}
		if(currDecLen.equals("0")){
			df.applyPattern("#,##0");
		}
		if(currDecLen.equals("1")){
			df.applyPattern("#,##0.0");
		}
		String str2 = df.format(new BigDecimal(str)).toString().replace(",","").replace(",","")
				.replace(",","").replace(",","");
		return new BigDecimal(str2);
	}
	
	/**
	 * maxCode must be a non-empty decimal string. With a leading zero the result is left-padded
	 * back to the input width, so "0099" gives "0100"; without one the width may grow, "99" giving
	 * "100".
	 */
	public static String nextString(String maxCode){
		String fir = maxCode.substring(0, 1);
		String next ;
		BigDecimal max = new BigDecimal(maxCode);
		if(fir.equals("0")){
			next = max.add(BigDecimal.ONE).toString();
			int len1 = maxCode.length();
			int len2 = next.length();
			int len = len1 - len2;
			for(int i=0;i<len;i++){
				next = "0"+next;
			}
		}else{
			
			next = max.add(BigDecimal.ONE).toString();
		}
		return next;
	}

	/**
	 * Mirror of nextString with subtraction: "0100" gives "0099".
	 */
	public static String preString(String maxCode){
		String fir = maxCode.substring(0, 1);
		String next ;
		BigDecimal max = new BigDecimal(maxCode);
		if(fir.equals("0")){
			next = max.subtract(BigDecimal.ONE).toString();
			int len1 = maxCode.length();
			int len2 = next.length();
			int len = len1 - len2;
			for(int i=0;i<len;i++){
				next = "0"+next;
			}
		}else{

			next = max.subtract(BigDecimal.ONE).toString();
		}
		return next;
	}

	/**
	 * Rewrites each listed key in every map in place, skipping null values; non-string values are
	 * formatted from their toString.
	 */
	public static void formatListToFinancial(List<Map> list ,String... keys){
		if(list == null){
			return ;
		}
		if(list.size() == 0){
			return ;
		}
		for(Map map : list){
			for(String key : keys){
				if(map.get(key) != null){
					map.put(key ,formatStringToFinancial(map.get(key).toString())  );
				}
			}
		}
	}

	/**
	 * Uses 2 decimals unless the preference is set; for example "3" gives the pattern #,##0.000.
	 */
	public static String formatStringToFinancial(String value){

		Integer precision = Integer.parseInt(NumberUtil.defaultDecLen);
		String currDecLen = Prefer.get("GL_Param_CurrDecLen");
		if(StringUtils.isNotBlank(currDecLen)) {
			precision = Integer.parseInt(currDecLen);
		}
		return formatStringToFinancial(value, precision);
	}

	/**
	 * Appends one zero per decimal after "#,##0.", so precision 2 yields #,##0.00 and
	 * "123456.000000000" formats as "123,456.00".
	 */
	public static String formatStringToFinancial(String value, int precision){
		String s = "#,##0";
		StringBuilder ext = new StringBuilder();
		for(int i=0;i<precision;i++){
			ext.append("0");
		}
		s = s + ".";
		s = s + ext;

		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		df.applyPattern(s);
		return df.format(new BigDecimal(value));
	}
	public static void main(String[] args){
		BigDecimal bd = new BigDecimal(0);
		System.out.println(formatToFinancial(bd));
		System.out.println(formatToFinancial("0"));
		System.out.println(formatToFinancial("4.00"));
		System.out.println(formatToFinancial("5099.32"));
		System.out.println(formatStringToFinancial("123456.000000000", 2));
	}
}
