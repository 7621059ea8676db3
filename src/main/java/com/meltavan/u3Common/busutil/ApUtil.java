/*
 * Static helpers for business code. getBigDecimal turns nulls, blank strings and numbers into
 * BigDecimal, and every arithmetic method builds on it; division and multiplication round half-up
 * to a scale held in one static field. The loaders and period methods go through
 * DbSvr.getDbService(null). The period methods read the year and month from the subsystem's
 * CO_SysInit row, look up leaf GL_Period rows, and throw CodeException when either row is missing.
 */
package com.meltavan.u3Common.busutil;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>类名</b>： ApUtil<br>
 * <b>概要说明</b>：往来业务公用工具：取数、数值运算、期间<br>
 * 数值为空时按0计算；除数为0时结果为0。
 */
public class ApUtil {

	/** 除法、乘法结果的小数位数，默认9位 */
	private static int pre = 9;

	/**
	 * pre is static, so a new precision applies to every later multiple and division call from any
	 * caller.
	 */
	public static void setPre(int precision) {
		pre = precision;
	}

	// ---- 数值 ----
	public static BigDecimal getBigDecimal(Object o) {
		// Blank strings count as zero, and other values are parsed from their text. An Integer 5
		// gives 5, while text that is not a number throws NumberFormatException.
		if (o == null || o.toString().trim().length() == 0)
			return BigDecimal.ZERO;
		if (o instanceof BigDecimal)
			return (BigDecimal) o;
		return new BigDecimal(o.toString().trim());
	}

	public static Number getNumber(Object o) {
		return getBigDecimal(o);
	}

	public static Number getNegative(Object o) {
		return getBigDecimal(o).negate();
	}

	public static Number plug(Object a, Object b) {
		return bigPlug(a, b);
	}

	public static Number subtration(Object a, Object b) {
		return bigSub(a, b);
	}

	public static Number division(Object a, Object b) {
		return bigDiv(a, b);
	}

	public static Number multiple(Object a, Object b) {
		// Unlike bigMulti, the product is rounded to pre places: with pre 9, 1.5 times 2 gives
		// 3.000000000.
		return getBigDecimal(a).multiply(getBigDecimal(b)).setScale(pre, RoundingMode.HALF_UP);
	}

	public static BigDecimal bigPlug(Object a, Object b) {
		return getBigDecimal(a).add(getBigDecimal(b));
	}

	public static BigDecimal bigSub(Object a, Object b) {
		return getBigDecimal(a).subtract(getBigDecimal(b));
	}

	public static BigDecimal bigDiv(Object a, Object b) {
		BigDecimal divisor = getBigDecimal(b);
		// A null, blank or zero divisor yields zero instead of an ArithmeticException. Otherwise,
		// with pre 9, 1 divided by 3 gives 0.333333333.
		if (divisor.signum() == 0)
			return BigDecimal.ZERO;
		return getBigDecimal(a).divide(divisor, pre, RoundingMode.HALF_UP);
	}

	public static BigDecimal bigMulti(Object a, int b) {
		return getBigDecimal(a).multiply(BigDecimal.valueOf(b));
	}

	// ---- 取值 ----
	public static Object NVL(Object value, Object defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static Object getValue(Object value) {
		return value;
	}

	/** 按一个字段取表的一行，没有时为null */
	@SuppressWarnings("rawtypes")
	public static Map loadMain(String table, String keyField, Object value) {
		return DbSvr.getDbService(null).load(table, keyField, value);
	}

	/** 按多个字段取表的各行 */
	@SuppressWarnings("rawtypes")
	public static List loadDetail(String table, String[] keys, Object[] values) {
		// Table and key names go into the SQL as text and only the values are bound, so keys and
		// values must line up by position. An empty key array selects the whole table.
		StringBuilder sql = new StringBuilder("select * from ").append(table);
		for (int i = 0; i < keys.length; i++)
			sql.append(i == 0 ? " where " : " and ").append(keys[i]).append("=?");
		return DbSvr.getDbService(null).getListResult(sql.toString(), values);
	}

	/** 本位币 */
	public static String getNative() {
		return DbSvr.getDbService(null).getStringResult("select cGUID from GL_Currency where iNative=1");
	}

	// ---- 期间 ----
	/** 子系统当前期间：iYear、iMonth（Integer），iPeriod（年月，如"202405"） */
	@SuppressWarnings("rawtypes")
	public static Map getCurPeriod(String cSubSysCode) {
		Map init = getSysInit(cSubSysCode);
		int year = getNumber(init.get("iYear")).intValue();
		int month = getNumber(init.get("iMonth")).intValue();
		Map<String, Object> period = new HashMap<String, Object>();
		period.put("iYear", Integer.valueOf(year));
		period.put("iMonth", Integer.valueOf(month));
		// iPeriod is year times 100 plus month, so 2024 and 5 give "202405".
		period.put("iPeriod", String.valueOf(year * 100 + month));
		return period;
	}

	/** 子系统当前期间的起止日期：begin、end */
	@SuppressWarnings("rawtypes")
	public static Map getCurPeriodDate(String cSubSysCode) {
		Map init = getSysInit(cSubSysCode);
		return getPeriodDate(init.get("iYear"), init.get("iMonth"));
	}

	/** 子系统启用期间的起止日期：begin、end */
	@SuppressWarnings("rawtypes")
	public static Map getInitPeriodDate(String cSubSysCode) {
		Map init = getSysInit(cSubSysCode);
		return getPeriodDate(init.get("iInitYear"), init.get("iInitMonth"));
	}

	/** 日期所在的会计期间：iYear、iMonth */
	@SuppressWarnings("rawtypes")
	public static Map getPeriodByDate(Date date) {
		// The date is bound twice, once for each edge of the period.
		return DbSvr.getDbService(null).getOneRecorder(
				"select iYear,iMonth from GL_Period where iLeaf=1 and dBeginDate<=? and dEndDate>=?", date, date);
	}

	@SuppressWarnings("rawtypes")
	private static Map getSysInit(String cSubSysCode) {
		Map init = DbSvr.getDbService(null).getOneRecorder("select * from CO_SysInit where cSubSysCode=?", cSubSysCode);
		if (init == null)
			throw new CodeException("ap.period.noInit", new String[] { cSubSysCode });
		return init;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map getPeriodDate(Object year, Object month) {
		Map period = DbSvr.getDbService(null).getOneRecorder(
				"select dBeginDate,dEndDate from GL_Period where iLeaf=1 and iYear=? and iMonth=?", year, month);
		if (period == null)
			throw new CodeException("ap.period.noPeriod", new String[] { String.valueOf(year), String.valueOf(month) });
		// The dates are renamed begin and end, so callers need not know GL_Period's column names.
		Map result = new HashMap();
		result.put("begin", period.get("dBeginDate"));
		result.put("end", period.get("dEndDate"));
		return result;
	}
}
