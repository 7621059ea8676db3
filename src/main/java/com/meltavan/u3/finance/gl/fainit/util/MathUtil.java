/*
 * Holds per-instance decimal precision and maximum-error settings for currency and quantity, and
 * compares BigDecimal values after rounding them to the chosen precision. getMathUtil creates an
 * instance and calls init, which reads the currency and quantity decimal-length preferences once,
 * so later preference changes do not reach an existing instance. An instance made with new keeps
 * precision 0 and null max errors until its setters are called.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;

public class MathUtil {

	// 最大误差小数点位数
	private int curPrecision;

	private int QTYPrecision;

	// 最大误差
	private BigDecimal curMaxErro;

	private BigDecimal QTYMaxErro;

	public BigDecimal getCurMaxErro() {
		return curMaxErro;
	}

	public void setCurMaxErro(BigDecimal curMaxErro) {
		this.curMaxErro = curMaxErro;
	}

	// ------------------setter方法------------------------

	public void setCurPrecision(int precision) {
		this.curPrecision = precision;
	}

	public void setQTYMaxErro(BigDecimal qTYMaxErro) {
		QTYMaxErro = qTYMaxErro;
	}

	public void setQTYPrecision(int precision) {
		QTYPrecision = precision;
	}

	// ------------------getter方法------------------------

	public BigDecimal getMaxErro(int type) {
		if (type == Constants.INT_TYPE_QTY)
			return QTYMaxErro;
		else if (type == Constants.INT_TYPE_CUR)
			return curMaxErro;
		else
			return null;
	}

	public int getPrecision(int type) {
		if (type == Constants.INT_TYPE_QTY)
			return QTYPrecision;
		else if (type == Constants.INT_TYPE_CUR)
			return curPrecision;
		else
			return -1;
	}

	/**
	 * 按精度比较数字大小
	 * 
	 * @param value1
	 *            Number
	 * @param value2
	 *            Number
	 * @return int
	 */
	public int compareNumber(Number value1, Number value2, int type) {

		int scale = getPrecision(type);

		// Both arguments must be BigDecimal instances or the cast throws ClassCastException. Each
		// is rounded HALF_UP first, so with precision 2 the values 1.004 and 1.001 both become
		// 1.00 and compare as 0, while 1.005 becomes 1.01.
		BigDecimal bd1 = ((BigDecimal) value1).setScale(scale,
				BigDecimal.ROUND_HALF_UP);
		BigDecimal bd2 = ((BigDecimal) value2).setScale(scale,
				BigDecimal.ROUND_HALF_UP);

		return bd1.compareTo(bd2);
	}

	/**
	 * 按精度比较数字大小
	 * 
	 * @param value1
	 *            BigDecimal
	 * @param value2
	 *            BigDecimal
	 * @return int
	 */
	public int compareBigDecimal(BigDecimal value1, BigDecimal value2, int type) {

		int scale = getPrecision(type);

		BigDecimal bd1 = value1
				.setScale(scale, BigDecimal.ROUND_HALF_UP);
		BigDecimal bd2 = value2.setScale(scale,
				BigDecimal.ROUND_HALF_UP);

		return bd1.compareTo(bd2);
	}

	/**
	 * 原样返回数字，不做四舍五入
	 * 
	 * @param digit
	 *            Number
	 * @return Number
	 */
	public Number round(Number digit) {

		return digit;
	}

	/**
	 * 获取MathUtil工具
	 * 
	 * @return MathUtil
	 */
	public static MathUtil getMathUtil() {
		MathUtil util = new MathUtil();
		util.init();
		return util;
	}

	private void init() {
		// trim lets values with surrounding spaces parse; a null preference throws
		// NullPointerException and non-numeric text throws NumberFormatException.
		int curLen = Integer
				.parseInt(Prefer.get(
						Constants.STR_PARAM_MAXERROR_CURR).trim());
		int QTYLen = Integer
				.parseInt(Prefer.get(
						Constants.STR_PARAM_MAXERROR_QTY).trim());
		this.setCurPrecision(curLen);
		this.setQTYPrecision(QTYLen);
		// movePointLeft turns the decimal length into one unit of the last kept place: length 2
		// gives 0.01, length 0 gives 1.
		this.setCurMaxErro(BigDecimal.ONE.movePointLeft(curLen));
		this.setQTYMaxErro(BigDecimal.ONE.movePointLeft(QTYLen));
	}

}
