/*
 * Compares and zero-tests BigDecimal amounts after rounding them half-up to a per-type scale, with
 * currency and quantity settings kept in instance fields. getMathUtil creates an instance and runs
 * init, which reads both decimal lengths from preferences and derives each tolerance as ten to the
 * minus that length. Callers pick the settings by passing Constants.INT_TYPE_CUR or INT_TYPE_QTY
 * as the type argument.
 */
package com.meltavan.u3.finance.gl.acctclose.util;

import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;

/**
 * 数字类型的操作工具类
 * 本类主要提供数字类型的操作，如：比较大小
 */
public class MathUtil {
	//避免误差的最大精度
	private int curPrecision;

	private int QTYPrecision;
	
	//避免误差的最大值
	private BigDecimal curMaxErro;
	
	private BigDecimal QTYMaxErro;
	
	public BigDecimal getCurMaxErro() {
		return curMaxErro;
	}

	public void setCurMaxErro(BigDecimal curMaxErro) {
		this.curMaxErro = curMaxErro;
	}

	public void setCurPrecision(int curPrecision) {
		this.curPrecision = curPrecision;
	}

	public void setQTYMaxErro(BigDecimal maxErro) {
		QTYMaxErro = maxErro;
	}

	public void setQTYPrecision(int precision) {
		QTYPrecision = precision;
	}

	/**
	 * 自动根据当前调用的方法类型而返回对应类型数字类型的避免误差的临界值。
	 * @param type  Constants.INT_TYPE_CUR:币种精度  Constants.INT_TYPE_QTY:数量精度
	 * @return 返回对应数字类型精度下规定的误差范围值
	 */
	public BigDecimal getMaxErro(int type){
		if(type==Constants.INT_TYPE_QTY){
			return QTYMaxErro;
		}else if(type==Constants.INT_TYPE_CUR){
			return curMaxErro;
		}
		return null;
	}
	
	/**
	 * 返回对应类型精度下的最大精度值
	 * @param type 数字类型
	 * @return 该类型的最大精度
	 */
	public int getPrecision(int type){
		if(type==Constants.INT_TYPE_QTY){
			return QTYPrecision;
		}else if(type==Constants.INT_TYPE_CUR){
			return curPrecision;
		}
		return -1;
	}

	/**
	 * 按类型精度四舍五入后比较两个数
	 * @param obj1 比较项1：数字类型（须为BigDecimal）
	 * @param obj2 比较项2：数字类型（须为BigDecimal）
	 * @return 大于返回1，等于返回0，小于返回-1
	 */
	public int compareNumber(Number obj1,Number obj2,int type){
		int precision=getPrecision(type);
		// Throws ClassCastException unless both arguments are BigDecimal; with precision 2, 1.005
		// rounds to 1.01 and 1.004 to 1.00, so they compare as 1.
		BigDecimal obj1_bd=((BigDecimal)obj1).setScale(precision, BigDecimal.ROUND_HALF_UP);
		BigDecimal obj2_bd=((BigDecimal)obj2).setScale(precision, BigDecimal.ROUND_HALF_UP);
		return obj1_bd.compareTo(obj2_bd);
	}
	
	/**
	 * 按类型精度四舍五入后比较两个数
	 * @param obj1 比较项1
	 * @param obj2 比较项2
	 * @return 大于返回1，等于返回0，小于返回-1
	 */
	public int compareBigDecimal(BigDecimal obj1,BigDecimal obj2,int type){
		int precision=getPrecision(type);
		// setScale returns a new BigDecimal, so reassigning the parameters leaves the caller's
		// values unchanged.
		obj1=obj1.setScale(precision, BigDecimal.ROUND_HALF_UP);
		obj2=obj2.setScale(precision, BigDecimal.ROUND_HALF_UP);
		
		return obj1.compareTo(obj2);
	}
	/**
	 * 按类型精度四舍五入后是否为0
	 * @param obj 待判断的数
	 * @return 为0返回true
	 */
	public boolean isZero(BigDecimal obj,int type){
		int precision=getPrecision(type);
		// With precision 2, 0.004 rounds to 0.00 and counts as zero, while 0.005 rounds to 0.01
		// and does not.
		BigDecimal obj_bd=obj.setScale(precision, BigDecimal.ROUND_HALF_UP);
		if(obj_bd.compareTo(BigDecimal.ZERO)==0){
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * 原样返回传入的数
	 * @param obj 数字
	 * @return 传入的数
	 */
	public Number round(Number obj){
		return obj;
	}
	
	/**
	 * 生成具体处理代数运算的实例。
	 * @return 已初始化精度的实例
	 */
	public static MathUtil getMathUtil(){
		MathUtil mathUtil=new MathUtil();
		// init must run before use; a bare new MathUtil() leaves both precisions at 0 and both
		// tolerances null.
		mathUtil.init();
		return mathUtil;
	}
	/**
	 * 初始化精度
	 * 需要根据设定的参数，按照参数的值设定相应的精度信息。
	 */
	private void init(){
		//币种精度
		int temp_curPrecision=Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_CURR).trim());
		//数量精度
		int temp_qtyPrecision=Integer.parseInt(Prefer.get(Constants.STR_PARAM_MAXERROR_QTY).trim());
		
		setCurPrecision(temp_curPrecision);
		setQTYPrecision(temp_qtyPrecision);
		// initial the curMaxErro parameter
		setCurMaxErro(BigDecimal.ONE.movePointLeft(temp_curPrecision));
		
		// For example, a length of 3 gives a tolerance of 0.001; the currency tolerance above is
		// derived the same way.
		setQTYMaxErro(BigDecimal.ONE.movePointLeft(temp_qtyPrecision));
	}

}
