/*
 * Arithmetic helpers for debit and credit amounts held as BigDecimal values in maps, plus an
 * instance-based comparator that allows a tolerance. Static getMapValue reads a key as a
 * BigDecimal, giving zero for a missing map or value, and add, subtract, addTo and subtractTo
 * build on it; addTo and subtractTo write their results back into a map. The end-balance methods
 * work in three steps: setDebitDirEnd turns a credit balance into a signed debit figure, addTo
 * sums, and addEndAndDir turns the signed result back into a non-negative amount with a 借, 贷 or 平
 * direction. Instances made by getMathUtil carry the tolerance and precision that the compare
 * methods read.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MathUtil {

	/**
	 * 计算的最大误差
	 */
	private BigDecimal maxErro;

	public BigDecimal getMaxErro() {
		return maxErro;
	}

	public void setMaxErro(BigDecimal maxErro) {
		this.maxErro = maxErro;
	}

	/**
	 * 精度
	 */
	private int precision;

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	/**
	 * Compares through double values: with a tolerance of 1e-8, 1.000000005 against 1 gives 0, and
	 * 1.1 against 1 gives 1.
	 */
	public int compareNumber(Number param1, Number param2) {
		if ((Math.abs(param1.doubleValue() - param2.doubleValue()) <= getMaxErro()
				.doubleValue())) {
			return 0;
		} else if ((param1.doubleValue() - param2.doubleValue()) > 0) {
			return 1;
		} else {
			return -1;

		}
	}

	public int compareDouble(double param1, double param2) {
		if ((Math.abs(param1 - param2) <= getMaxErro().doubleValue())) {
			return 0;
		} else if ((param1 - param2) > 0) {
			return 1;
		} else {
			return -1;

		}
	}

	public int compareBigDecimal(BigDecimal param1, BigDecimal param2) {
		// The exact BigDecimal difference is checked against the tolerance first; outside it, the
		// sign of compareTo is returned.
		if ((param1.subtract(param2).abs().compareTo(getMaxErro()) <= 0)) {
			return 0;
		} else {
			return param1.compareTo(param2);
		}
	}

	public Number round(Number param) {
		return param;
	}

	/**
	 * 比较两个数值，返回较大值
	 * 
	 * @param value1
	 * @param value2
	 * @return 较大值
	 */
	public static long getMax(long value1, long value2) {
		if ((value1 > value2)) {
			return value1;
		} else {
			return value2;
		}
	}

	/**
	 * 比较两个数值，返回较小值
	 * 
	 * @param value1
	 * @param value2
	 * @return 较小值
	 */
	public static long getMin(long value1, long value2) {
		if ((value1 > value2)) {
			return value2;
		} else {
			return value1;
		}
	}

	/**
	 * Factory that sets the tolerance and precision through init; the compare methods rely on the
	 * tolerance being set.
	 */
	public static MathUtil getMathUtil() {
		MathUtil util = new MathUtil();
		util.init();
		return util;
	}

	/**
	 * 初始化 这里去全局的 误差值，精度不可以支持太多的维度
	 * 
	 */
	private void init() {
		// A tolerance near 1e-8 and a precision of 8 line up with the 8-decimal scale that divide
		// produces.
		this.setMaxErro(new BigDecimal(0.00000001));
		this.setPrecision(8);
	}

	/**
	 * 获得一个map中属性的值，如果map或属性不存在，返回0.
	 * 
	 * @param map
	 * @param key
	 * @return 属性值
	 */
	public static BigDecimal getMapValue(Map map, String key) {
		if (map == null) {
			return BigDecimal.ZERO;
		}
		// The cast means a value of another Number type, such as Double, throws
		// ClassCastException; only a missing value is turned into zero.
		BigDecimal value = (BigDecimal) map.get(key);
		if (value == null) {
			value = BigDecimal.ZERO;
		}
		return value;
	}

	/**
	 * 加操作strictValue + weakValue. 根据key值.
	 * 
	 */
	public static BigDecimal add(Map strictValue, Map weakValue,
			String strictKey, String weakKey) {
		// Missing values count as zero: a map {a=5} plus a map without b gives 5.
		return getMapValue(strictValue, strictKey).add(
				getMapValue(weakValue, weakKey));
	}

	public static BigDecimal add(Map strictMap, String strictKey, Map weakMap,
			String weakKey) {
		return getMapValue(strictMap, strictKey).add(
				getMapValue(weakMap, weakKey));
	}

	public static BigDecimal add(Map strictValue, Map weakValue, String key) {
		return add(strictValue, weakValue, key, key);
	}

	public static BigDecimal add(Map strictMap, String strictKey, String key) {
		// Adds two keys of the same map: {x=3, y=4} gives 7.
		return add(strictMap, strictMap, strictKey, key);
	}

	/**
	 * 加操作strictValue + weakValue. 根据key值,加到weakValue中,并且替换weakValue
	 * 
	 */
	public static void addTo(Map strictMap, String strictKeys, Map weakMap,
			String weakKeys, String isRole, String inforClsGuid) {
		// Null maps leave everything unchanged. When the weak map is empty the values are copied
		// instead of added, so keys absent from the strict map become null there rather than zero.
		if (strictMap == null || weakMap == null) {
			return;
		}
		List strictKeyList = Key.parseKey(strictKeys, isRole, inforClsGuid);
		List weakKeyList = Key.parseKey(weakKeys, isRole, inforClsGuid);
		// Key lists of different length make the call do nothing, with no exception.
		if (strictKeyList.size() == weakKeyList.size()) {
			if (weakMap.isEmpty()) {
				// 目标为空时直接拷贝
				MapUtil.copy(strictMap, strictKeys, weakMap, weakKeys);
			} else {
				// Each weak key receives the strict value plus its own current value: strict a=5
				// and weak b=2 give b=7.
				for (int i = 0; i < strictKeyList.size(); i++) {
					weakMap.put(
							weakKeyList.get(i),
							add(strictMap, (String) strictKeyList.get(i),
									weakMap, (String) weakKeyList.get(i)));
				}
			}
		}
	}

	public static void addTo(Map strictValue, Map weakValue, String key,
			String isRole, String inforClsGuid) {
		addTo(strictValue, key, weakValue, key, isRole, inforClsGuid);
	}

	public static void addTo(Map strictValue, String strictKey, Map weakValue,
			String weakKey) {
		if (strictValue == null || weakValue == null) {
			return;
		}
		// The currency and unit ids come from the weak (target) map, under cCurGUID and cUomGUID.
		addTo(strictValue, strictKey, weakValue, weakKey, (String) weakValue
				.get("cCurGUID"), (String) weakValue.get("cUomGUID"));
	}

	public static void addTo(Map strictValue, Map weakValue, String key) {
		addTo(strictValue, key, weakValue, key);
	}

	public static void addTo(Map strictValue, String strictKey, String weakKey) {
		// Adds within a single map, putting the value of strictKey plus the value of weakKey under
		// weakKey.
		addTo(strictValue, strictKey, strictValue, weakKey);
	}

	public static void addTo(Map strictValue, Map weakValue, String key,
			String isRole) {
		addTo(strictValue, key, weakValue, key, isRole);
	}

	/**
	 * 加操作strictValue * factor + weakValue. 根据key值,加到weakValue中,并且替换weakValue.
	 * 
	 * @param factor
	 *            系数
	 */
	public static void addTo(Map strictValue, String strickKey, Map weakValue,
			String weakKey, String factor) {
		// Uses the one-argument Key.parseKey and has no copy branch for an empty map, so missing
		// values count as zero. factor must parse as a BigDecimal, otherwise NumberFormatException
		// is thrown; factor "-1" with strict a=3 and weak b=10 gives b=7.
		if (strickKey == null || weakValue == null) {
			return;
		}
		BigDecimal factorBig = new BigDecimal(factor);
		List strickKeyList = Key.parseKey(strickKey);
		List weakKeyList = Key.parseKey(weakKey);

		if (strickKeyList.size() == weakKeyList.size()) {
			for (int i = 0; i < strickKeyList.size(); i++) {

				weakValue.put(weakKeyList.get(i), getMapValue(weakValue,
						(String) weakKeyList.get(i)).add(
						factorBig.multiply(getMapValue(strictValue,
								(String) strickKeyList.get(i)))));
			}

		}
	}

	public static void removeKeycContains(Map strictValue, String target) {
		// Removes through the iterator so the key set can shrink during the loop; the match is a
		// plain substring test on key.toString().
		for (Iterator it = strictValue.keySet().iterator(); it.hasNext();) {
			if (it.next().toString().contains(target)) {
				it.remove();
			}
		}
	}

	public static Map subtractTo(Map firstMap, String firstKeys,
			String secondKeys, String foreign, String qty) {
		// Subtracts one key group from another within the same map.
		return subtractTo(firstMap, firstKeys, firstMap, secondKeys, foreign,
				qty);
	}

	/**
	 * 方法描述：将两个map集合的双数金额做减法
	 */
	public static Map subtractTo(Map firstMap, String firstKeys,
			Map secondMap, String secondKeys, String foreign, String qty) {

		// Keys are suffixed, not parsed: each colon-separated name always gets AMT, and gets AMT_F
		// or QTY only when foreign or qty is non-null. Their values are never read. For example,
		// firstKeys "iDebit" with secondKeys "iCredit" sets iDebitAMT to iDebitAMT minus
		// iCreditAMT. A null map returns firstMap unchanged.
		if (firstMap == null || secondMap == null) {
			return firstMap;
		}
		String[] strictKeyList = firstKeys.split(":");
		String[] weakKeyList = secondKeys.split(":");
		// Key lists of different length return the map unchanged.
		if (strictKeyList.length == weakKeyList.length) {
			for (int i = 0; i < strictKeyList.length; i++) {

				firstMap.put(strictKeyList[i] + "AMT", MathUtil.getMapValue(
						firstMap, strictKeyList[i] + "AMT").subtract(
						MathUtil.getMapValue(secondMap, weakKeyList[i]
								+ "AMT")));
				if (foreign != null) {
					firstMap.put(strictKeyList[i] + "AMT_F", MathUtil
							.getMapValue(firstMap, strictKeyList[i] + "AMT_F")
							.subtract(
									MathUtil.getMapValue(secondMap,
											weakKeyList[i] + "AMT_F")));
				}
				if (qty != null) {
					firstMap.put(strictKeyList[i] + "QTY", MathUtil.getMapValue(
							firstMap, strictKeyList[i] + "QTY").subtract(
							MathUtil.getMapValue(secondMap, weakKeyList[i]
									+ "QTY")));
				}
			}
		}

		return firstMap;
	}

	public static BigDecimal subtract(Map strictValue, Map weakValue,
			String strictKey, String weakKey) {
		return getMapValue(strictValue, strictKey).subtract(
				getMapValue(weakValue, weakKey));
	}

	public static BigDecimal subtract(Map strictValue, Map weakValue, String key) {

		return subtract(strictValue, weakValue, key, key);
	}

	public static BigDecimal subtract(Map strictValue, String strictKey,
			String weakKey) {
		return subtract(strictValue, strictValue, strictKey, weakKey);
	}

	/**
	 * 除法，保留8位小数。
	 */
	public static BigDecimal divide(BigDecimal strict, BigDecimal weak) {
		// Divides at 100 significant digits, then rounds to 8 decimals with HALF_DOWN: 10/3 gives
		// 3.33333333, and a tie such as 0.000000005 rounds to 0.00000000. A zero divisor throws
		// ArithmeticException.
		return strict.divide(weak, new MathContext(100)).setScale(8,
				BigDecimal.ROUND_HALF_DOWN);
	}

	/**
	 * 初期金额的计算。
	 */
	public static BigDecimal calculate(Map map, String keys, String scale) {
		// Computes the init value plus the debit value minus the credit value, times scale,
		// reading keys made from the iInit, iDedit and iCredit prefixes and the given suffix. With
		// init 100, debit 30, credit 10 and scale "-1", the result is 80.
		return getMapValue(map, "iInit" + keys).add(
				MathUtil.subtract(map, "iDedit" + keys, "iCredit" + keys)
						.multiply(new BigDecimal(scale)));
	}

	
	//==========以上是预处理===============
	// ==========用于期末余额计算相关方法=================*****
	/**
	 * 期末余额相加，结果加到tempMap中并重新设定方向
	 * @param destMap 要加的期末余额
	 * @param tempMap 相加结果存放的地方
	 */
	public static void addEndTo(Map destMap, Map tempMap) {
		// Both maps are first made signed, so the sum nets debit against credit. addDirByEnd with
		// "1" then sets the direction from the sign and makes the amounts non-negative: dest 50 贷
		// and temp 80 借 give temp 30 借.
		setDebitDirEnd(destMap);
		setDebitDirEnd(tempMap);
		addTo(destMap, tempMap, "{iEnd}", "*", "*");
		addDirByEnd(tempMap,"1");
	}

	
	/**
	 * 贷方向的目的不可以，调整成借方结构。
	 * @param destMap
	 */
	public static void setDebitDirEnd(Map destMap){
		// iEndDir must be present, because toString on a missing value throws
		// NullPointerException. Only the three iEnd amounts are negated, and the direction value
		// is left as it is.
		if(("贷").equals(destMap.get("iEndDir").toString())){
			destMap.put("iEndAMT", getMapValue(destMap,"iEndAMT").negate());
			destMap.put("iEndAMT_F", getMapValue(destMap,"iEndAMT_F").negate());
			destMap.put("iEndQTY", getMapValue(destMap,"iEndQTY").negate());
		}
	}


	/**
	 * 初始余额的方向设定方法
	 */
	public static void addDirByInit(Map map, String key) {
		 String iDir = key + "Dir";
		 // A zero amount gives 平 whatever iBalanceDir is. Otherwise "1" gives 借 and any other
		 // value gives 贷, without regard to the sign of the amount. iBalanceDir must be present.
		 String iBalanceDir = map.get("iBalanceDir").toString();
		if (getMapValue(map, key + "AMT").compareTo(BigDecimal.ZERO) == 0) {
			map.put(iDir, "平");
		} else {
			if(iBalanceDir.equals("1")){
				map.put(iDir, "借");	
			}else{
				map.put(iDir, "贷");
			}

		}
	}

	/**
	 * 贷方向的科目，符号反转，才能调用该类
	 * @param endMap
	 * @param initMap 初始余额表
	 */
	public static void addDebitEndToInit(Map endMap, Map initMap) {
		// For an iBalanceDir of "-1", the end amounts in endMap are negated in place before being
		// added into the init keys. Afterwards the init direction is set, and the end keys and
		// iEndDir are removed from initMap.
		if (("-1").equals(initMap.get("iBalanceDir").toString())) {
			endMap.put("iEndAMT", getMapValue(endMap,"iEndAMT").negate());
			endMap.put("iEndAMT_F", getMapValue(endMap,"iEndAMT_F").negate());
			endMap.put("iEndQTY", getMapValue(endMap,"iEndQTY").negate());
		}
		addTo(endMap, "{iEnd}", initMap, "{iInit}", "*", "*");
		addDirByInit(initMap, "iInit");
		MapUtil.remove(initMap, "{iEnd}:iEndDir");
	}

	/**
	 * 期末的方向的设定，符号调整为借方。
	 */
	public static void addDirByEnd(Map map, String keys, String balanceDir) {
		// Applies the direction logic to each colon-separated key prefix in turn.
		String[] keysArray = keys.split(":");
		for (String key : keysArray) {
			addEndAndDir(map, key, balanceDir);
		}

	}
	/**
	 * 期末的方向的设定，符号调整为借方。
	 */
	public static void addDirByEnd(Map map, String balanceDir) {
			addEndAndDir(map, "iEnd", balanceDir);
	}
	
	

	private static void addEndAndDir(Map map, String key, String balanceDir) {
		 // balanceDir must parse as a short. The direction follows the sign of AMT times balance:
		 // AMT -20 gives 贷 with balance 1 and 借 with balance -1, and a zero AMT gives 平. When AMT
		 // is negative, AMT, AMT_F and QTY are all negated, so AMT_F and QTY follow the sign of
		 // AMT rather than their own.
		 short balance=Short.parseShort(balanceDir);
		 BigDecimal endBig = getMapValue(map, key + "AMT");
		 BigDecimal endBig_F = getMapValue(map, key + "AMT_F");
		 BigDecimal qty = getMapValue(map, key + "QTY");
		 int judge=endBig.compareTo(BigDecimal.ZERO);
		 
		if(judge*balance==0){
			map.put(key + "Dir", "平");
		}else {
			if(judge*balance>0) {
				map.put(key + "Dir", "借");
			}else{
				map.put(key + "Dir", "贷");
			}
		}
		
		if(judge<0){
			endBig= endBig.negate();
			endBig_F=endBig_F.negate();
			qty=qty.negate();
		}
		// All three keys are written back, so absent ones become explicit zeros.
		map.put(key + "AMT", endBig);
		map.put(key + "AMT_F", endBig_F);
		map.put(key + "QTY", qty);

	}
	
	public static void addDirByEnd(Map map) {
		// Reads the balance direction from the map itself, so iBalanceDir must be present.
		addDirByEnd(map,map.get("iBalanceDir").toString());
	}

	/**
	 * 期末,初始的，的单价处理方法
	 */
	public static void addUP(Map map, String key) {
		// Returns early when a unit id is present or the quantity is zero, which avoids dividing
		// by zero. The unit price is the foreign amount per unit when cCurGUID is non-blank, else
		// the local amount per unit: AMT 100 with QTY 3 gives UP 33.33333333.
		if (StringUtil.isNotBlank((String) map.get("cUomGUID"))) {
			return;
		}
		BigDecimal qty = getMapValue(map, key + "QTY");
		if (qty.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		
		if (StringUtil.isNotBlank((String) map.get("cCurGUID"))) {
			map.put(key + "UP", MathUtil.divide(getMapValue(map, key + "AMT_F"),
					qty));
		} else {
			map.put(key + "UP", MathUtil.divide(getMapValue(map, key + "AMT"),
					qty));
		}
	}
}
