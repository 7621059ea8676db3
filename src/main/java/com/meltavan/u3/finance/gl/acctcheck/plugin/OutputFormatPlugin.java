/*
 * Formats values for display. doFormat handles the date keyword itself; for anything else it
 * converts the value to a BigDecimal, uses compare to drop values that are zero at the requested
 * precision, and prints the rest with grouping and exactly getScale(formatString) fraction digits.
 * getScale maps curr, price and qty to decimal lengths read from preferences and parses any other
 * name as an integer.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class OutputFormatPlugin {
	public static String doFormat(Object obj, String formatString) {
		if (obj == null || formatString == null || formatString.length() <= 0)	return null;
		String result = null;
		try {
			if (formatString.equalsIgnoreCase("date"))
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				// A longer string keeps its first ten characters. A string of ten or fewer goes to
				// SimpleDateFormat.format, which rejects a String, so the catch returns it
				// unchanged.
				if (obj.getClass().getName().equals("java.lang.String")  && ((String)obj).length() > 10)
					result = ((String)obj).substring(0, 10);
				else
					result = formatter.format(obj.getClass().cast(obj));
				return result;
			}
			BigDecimal v = toBigDecimal(obj);
			// A value equal to zero within the tolerance leaves result null, so zero formats as
			// null. Any failure, such as a non-numeric value or format name, returns
			// obj.toString().
			if (compare(obj, 0, formatString) != 0)
			{
				NumberFormat formatter = java.text.NumberFormat.getInstance();
				formatter.setGroupingUsed(true);
				formatter.setMinimumFractionDigits(getScale(formatString));
				formatter.setMaximumFractionDigits(getScale(formatString));
				result =  formatter.format(v);
			}
		}
		catch (Exception ex)
		{
			result = obj.toString();
		}
		return result;
	}

	/**
	 * 比较两个浮点数大小
	 * 
	 * @param v1
	 *            数字一
	 * @param v2
	 *            数字二
	 * @param s
	 *            用于判断参数的小数位
	 * @return -1:数字一小于数字二<br>
	 *         0:数字一等于数字二<br>
	 *         1:数字一大于数字二
	 * */

	public static int compare(Object v1, Object v2, String s) {
		if (v1 == null && v2 != null)	return -1;
		if (v1 != null && v2 == null)	return 1;
		if (v1 == null && v2 == null)	return 0;
		// When the precision string is missing, every pair of non-null values compares as greater.
		if (s == null || s.length() <= 0)	return 1;
		BigDecimal b1 = toBigDecimal(v1);
		BigDecimal b2 = toBigDecimal(v2);
		int maxlen = Math.max(b1.scale(), b2.scale());
		b1.setScale(maxlen);
		b2.setScale(maxlen);
		BigDecimal v = toBigDecimal(v1).subtract(toBigDecimal(v2));
		int ld = getScale(s);
		// The tolerance is 10^-ld; rounding down to ld places strips the binary error of 0.1.
		// Example: with ld=2, 1.004 against 1 differs by 0.004, which is below 0.01, so the result
		// is 0; 0.98 against 1 differs by -0.02, so the result is -1.
		if (ld >= 0)
		{
			BigDecimal d = new BigDecimal(0.1);
			BigDecimal temp = d.pow(ld).setScale(ld, BigDecimal.ROUND_DOWN);
			return (v.abs().compareTo(temp) < 0) ? 0 : ((v.compareTo(temp.negate()) <= 0) ? -1 : 1);
		}
		else
		{
			// A negative scale compares the exact difference.
			return v.compareTo(BigDecimal.ZERO);
		}
	}

	/**
	 * 将传入对象都转换成decimal类型的数据
	 * */
	public static BigDecimal toBigDecimal(Object v) {
		BigDecimal result = new BigDecimal(0);
		try
		{
			// A Double uses its exact binary expansion, so 0.1 becomes a long decimal. A null or
			// unparsable value surfaces as IllegalArgumentException.
			if (v.getClass().getName().equals("java.lang.String"))
				result = new BigDecimal((String)v);
			else if (v.getClass().getName().equals("java.lang.Double"))
				result = new BigDecimal(((Double)v));
			else if (v.getClass().getName().equals("java.lang.Integer"))
				result = new BigDecimal((Integer)v);
			else if (v.getClass().getName().equals("java.lang.Long"))
				result = new BigDecimal((Long)v);
			else if (v instanceof BigDecimal)
				result = (BigDecimal)v;
			else
				result = new BigDecimal(v.toString());
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException(ex);
		}
		return result;
	}


	/** 根据类型字符串获得小数位长度 */
	public static int getScale(String sType) {
		int result;
		// Any other name that is not an integer throws NumberFormatException, which doFormat
		// catches.
		if (sType.equalsIgnoreCase("curr"))
			result = Integer.parseInt(Prefer.get("GL_Param_CurrDecLen"));
		else if (sType.equalsIgnoreCase("price"))
			result = Integer.parseInt(Prefer.get("GL_Param_PriceDecLen"));
		else if (sType.equalsIgnoreCase("qty"))
			result = Integer.parseInt(Prefer.get("GL_Param_QtyDecLen"));
		else
			result = Integer.parseInt(sType);
		return result;
	}
}
