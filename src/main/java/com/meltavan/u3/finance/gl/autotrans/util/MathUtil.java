/*
 * Compares and zero-tests BigDecimal amounts at a decimal precision chosen by field type, currency
 * or quantity. getMathUtil builds an instance, and init reads both decimal lengths from
 * preferences and derives a tolerance of one unit in the last place for each. The comparisons
 * round both sides half-up to that precision first, so differences below half a unit are ignored.
 */
package com.meltavan.u3.finance.gl.autotrans.util;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;

public class MathUtil {
	private int  curPrecision;
	private int  QTYPrecision;
	private BigDecimal curMaxErro;
	private BigDecimal QTYMaxErro;
	
	public BigDecimal getCurMaxErro() {
		return curMaxErro;
	}
	public void setCurMaxErro(BigDecimal curMaxErro) {
		this.curMaxErro = curMaxErro;
	}
	public void setCurPrecision(int currPrecision) {
		this.curPrecision = currPrecision;
	}
	public void setQTYMaxErro(BigDecimal maxErro) {
		QTYMaxErro = maxErro;
	}
	public void setQTYPrecision(int precision) {
		QTYPrecision = precision;
	}
	
	public BigDecimal getMaxErro(int fieldType){
		if (fieldType == Constants.INT_TYPE_QTY){
			return QTYMaxErro;
		}else if(fieldType == Constants.INT_TYPE_CUR){
			return curMaxErro;
		}
		return null;
	}
	
	/**
	 * An unknown field type gives -1, which setScale treats as rounding to the tens place.
	 */
	public int getPrecision(int fieldType){
		if (fieldType == Constants.INT_TYPE_QTY){
			return QTYPrecision;
		}else if(fieldType == Constants.INT_TYPE_CUR){
			return curPrecision;
		}
		return -1;
	}
	
	/** 比较两个数  
	 * @param fValue
	 * @param sValue
	 * @return
	 */
	public int compareNumber(Number fValue, Number sValue,int fieldType){
		// Both arguments must actually be BigDecimal, or the cast throws ClassCastException.
		BigDecimal fbValue = (BigDecimal) fValue;
		BigDecimal sbValue = (BigDecimal) sValue;
		int percision = this.getPrecision(fieldType);
		// With precision 2, 1.005 rounds to 1.01, so comparing it with 1.01 returns 0.
		return fbValue.setScale(percision, BigDecimal.ROUND_HALF_UP).compareTo(sbValue.setScale(percision, BigDecimal.ROUND_HALF_UP));
	}
	
	/** 比较大数字  
	 * @param fValue
	 * @param sValue
	 * @return
	 */
	public int compareBigDecimal(BigDecimal fValue,BigDecimal sValue,int fieldType){
		int percision = this.getPrecision(fieldType);
		return fValue.setScale(percision, BigDecimal.ROUND_HALF_UP).compareTo(sValue.setScale(percision, BigDecimal.ROUND_HALF_UP));
	}
	
	/** 0判断
	 * @param bCurValue
	 * @return
	 */
	public boolean isZero(BigDecimal bCurValue,int fieldType){
		int percision = this.getPrecision(fieldType);
		// compareTo ignores scale, so 0.00 equals ZERO; with precision 2, 0.004 counts as zero but
		// 0.005 rounds to 0.01.
		if (bCurValue.setScale(percision, BigDecimal.ROUND_HALF_UP).compareTo(BigDecimal.ZERO) == 0){
			return true;
		}
		return false;
	}
	
	/** 原样返回，不做舍入
	 * @param orignal
	 * @return
	 */
	public Number round(Number orignal){
		return orignal;
	}
	
	/**
	 * Instances made with new skip init, so their precisions stay 0 and their tolerances stay
	 * null.
	 */
	public static MathUtil getMathUtil(){
		MathUtil math = new MathUtil();
		math.init();
		return math;
	}
	
	private void init(){
		// Each preference must hold integer text, as surrounding spaces are trimmed, or parseInt
		// throws NumberFormatException.
		int intCurrPrecision = Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_CURR).trim());
		int intQTYPrecision = Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_QTY).trim());
		this.setCurPrecision(intCurrPrecision);
		this.setQTYPrecision(intQTYPrecision);
		// With precision 2, one moved two places left gives a tolerance of 0.01.
		this.setCurMaxErro(BigDecimal.ONE.movePointLeft(intCurrPrecision ));
		this.setQTYMaxErro(BigDecimal.ONE.movePointLeft(intQTYPrecision));
	}
}
