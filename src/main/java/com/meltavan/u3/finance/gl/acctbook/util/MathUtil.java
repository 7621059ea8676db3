/*
 * Does BigDecimal arithmetic on general-ledger amount maps, where each figure is a family of keys
 * that share a prefix and end in AMT, AMT_F, QTY and Dir. getMapValue is the common reader and
 * turns a missing map or key into zero. The add and subtract overloads return results, while the
 * addTo and subtractTo overloads write them back into a map. The direction helpers convert between
 * signed balances and a positive balance with a 借/贷/平 label, and addUP and addER derive unit
 * prices and exchange rates from those fields. The instance compare methods use the tolerance set
 * up by getMathUtil.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class MathUtil
{
	/**
	 * Tolerance used by the compare methods. It stays null unless it is set, so instances should
	 * come from getMathUtil.
	 */
	private java.math.BigDecimal maxErro;

	public java.math.BigDecimal getMaxErro() {
		return maxErro;
	}

	public void setMaxErro(java.math.BigDecimal maxErro) {
		this.maxErro = maxErro;
	}
	
	/**
	 * This field is static, so setPrecision on any instance changes it for all instances. zero is
	 * built once at class load with scale 8 and does not follow later changes.
	 */
	private static int precision = 8;
    public static BigDecimal zero = BigDecimal.ZERO.setScale(MathUtil.precision);

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		MathUtil.precision = precision;
	}

	public int compareNumber(Number n1,Number n2){
		// Differences up to maxErro count as equal, so with 1E-8 the values 1.000000001 and 1.0
		// compare as 0.
		if(Math.abs(n1.doubleValue()-n2.doubleValue())<=getMaxErro().doubleValue())return 0;
		return n1.doubleValue()-n2.doubleValue()>0 ? 1:-1;
	}
	
	public int compareDouble(double d1,double d2){
		if(Math.abs(d1-d2)<=getMaxErro().doubleValue())return 0;
		return d1-d2>0 ? 1:-1;
	}
	
	public int compareBigDecimal(java.math.BigDecimal d1,java.math.BigDecimal d2){
		if(d1.subtract(d2).abs().compareTo(getMaxErro())<=0)return 0;
		return d1.compareTo(d2);
	}
	
	public Number round(Number n){
		return n;
	}
	
	public static long getMax(long a1,long a2){
		return a1>a2 ? a1 : a2;
	}
	
	public static long getMin(long a1,long a2){
		return a1>a2?a2:a1;
	}
	
	public static MathUtil getMathUtil(){
		MathUtil mu=new MathUtil();
		mu.init();
		return mu;
	}
	
	private void init(){
		this.setMaxErro(new BigDecimal(1E-8));
		this.setPrecision(8);
	}
	/**
	 * 获取map中值 失败时返回0
	 * @param source
	 * @param k
	 * @return BigDecimal
	 */
	public static BigDecimal getMapValue(Map source,String k) {
		// A null map or a missing key reads as zero with scale 8. Any other value is parsed from
		// its toString text, so numbers stored as strings also work.
		if (source == null) {
			return zero;
		}
		Object value = source.get(k);
		if (value == null) {
			return zero;
		}
		return new BigDecimal(value.toString());
	}
	
	public static BigDecimal add(Map source,Map target,String sourceK,String targetK){
		BigDecimal source_big = getMapValue(source, sourceK);
		BigDecimal target_big = getMapValue(target, targetK);
		return source_big.add(target_big);
	}
	
	public static BigDecimal add(Map source,String sourceK,Map target,String targetK){
		BigDecimal source_big = getMapValue(source, sourceK);
		BigDecimal target_big = getMapValue(target, targetK);
		return source_big.add(target_big);
	}
	
	public static BigDecimal add(Map source,Map target,String k){
		return add(source, target, k, k);
	}
	
	public static BigDecimal add(Map source,String sourceK,String targetK){
		return add(source, source, sourceK, targetK);
	}
	
	/**
	 * Adds in place: target[f] becomes its current value (zero if absent) plus addNum, and the new
	 * total is also returned.
	 */
	public static BigDecimal addTo(BigDecimal addNum,Map target,String f){
		BigDecimal target_big = getMapValue(target, f);
		BigDecimal result = target_big.add(addNum);
		target.put(f, result);
		return result;
	}
	
	public static void addTo(Map source, String sourceF, Map target,
			String targetF, String curGuid, String uomGuid) {
		// Null maps, or field lists of different lengths, leave the target unchanged. An empty
		// target is filled by MapUtil.copy, which skips null source values. Otherwise each pair is
		// added, so target {a:5} with source {b:3} over fields b→a leaves a at 8. Blank names are
		// skipped.
		if (source == null || target == null) {
			return;
		}
		List _sourceF = Key.parseKey(sourceF, curGuid, uomGuid);
		List _targetF = Key.parseKey(targetF, curGuid, uomGuid);
		if (_sourceF.size() == _targetF.size()) {
			if (target.isEmpty()) {
				MapUtil.copy(source, _sourceF, target, _targetF);
			} else {
				for (int i = 0; i < _sourceF.size(); i++) {
					String sf = (String) _sourceF.get(i);
					String tf = (String) _targetF.get(i);
					if (StringUtil.isNotBlank(sf)
							&& StringUtil.isNotBlank(tf)) {
						target.put(tf, add(source, sf, target, tf));
					}
				}
			}
		}
	}

	public static void addTo(Map source, Map target, String fields,
			String curGuid, String uomGuid) {
		addTo(source, fields, target, fields, curGuid, uomGuid);
	}
	
	public static void addTo(Map source, String sourceF, Map target,
			String targetF, String curGuid, String uomGuid, String with) {
		// Each target field becomes itself plus with times the source field, so with "-1"
		// subtracts, and with must be decimal text. A null source adds zero, and lists of
		// different lengths change nothing.
		if (sourceF == null || target == null) {
			return;
		}
		List _sourceF = Key.parseKey(sourceF, curGuid, uomGuid);
		List _targetF = Key.parseKey(targetF, curGuid, uomGuid);
		if (_sourceF.size() == _targetF.size()) {
			for (int i = 0; i < _sourceF.size(); i++) {
				target.put(_targetF.get(i), MathUtil.getMapValue(target,
						(String) _targetF.get(i)).add(
						new BigDecimal(with).multiply(MathUtil.getMapValue(
								source, (String) _sourceF.get(i)))));
			}
		}

	}

	public static void addTo(Map source, String sourceF, Map target,
			String targetF, String with) {
		// Works like the overload above, but the field strings go through the one-argument
		// Key.parseKey with no currency or unit ids.
		if (sourceF == null || target == null) {
			return;
		}
		List _sourceF = Key.parseKey(sourceF);
		List _targetF = Key.parseKey(targetF);
		if (_sourceF.size() == _targetF.size()) {
			for (int i = 0; i < _sourceF.size(); i++) {
				target.put(_targetF.get(i), MathUtil.getMapValue(target,
						(String) _targetF.get(i)).add(
						new BigDecimal(with).multiply(MathUtil.getMapValue(
								source, (String) _sourceF.get(i)))));
			}
		}

	}

	public static void addTo(Map source, Map target, String fields, String with) {
		addTo(source, fields, target, fields, with);
	}
	
	public static void removeKeycContains(Map source,String removeS) {
		// Removing through the iterator is what allows keys to be deleted during the walk over the
		// key set.
		Iterator i = source.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			if(key.toString().contains(removeS)){
				i.remove();
			}
		}
	}
	
	public static void removeKeys(Map source, String str){
		String[] remove = str.split(":");
		for(String to : remove){
			source.remove(to);
		}
	}
	
	public static Map subtractTo(Map source, String sourceF, String targetF,
			String withamtf, String withqty) {
		return subtractTo(source, sourceF, source, targetF, withamtf, withqty);
	}
	
	public static Map subtractTo(Map source, String sourceF, Map target,
			String targetF, String withamtf, String withqty) {
		// Writes into source, not target. For each pair, source[fs+AMT] becomes itself minus
		// target[fsT+AMT]; for example, iEndAMT 100 less iInitAMT 30 gives 70. The AMT_F and QTY
		// suffixes are included only when their flag is non-null. Null maps or unequal list
		// lengths return source unchanged.
		if (source == null || target == null) {
			return source;
		}
		String[] fs = sourceF.split(":");
		String[] fsT = targetF.split(":");
		if (fs.length == fsT.length) {
			for (int i = 0; i < fs.length; i++) {
				source.put(fs[i] + "AMT", MathUtil.getMapValue(source,
						fs[i] + "AMT").subtract(
						MathUtil.getMapValue(target, fsT[i] + "AMT")));
				if (withamtf != null) {
					source.put(fs[i] + "AMT_F", MathUtil.getMapValue(source,
							fs[i] + "AMT_F").subtract(
							MathUtil.getMapValue(target, fsT[i] + "AMT_F")));
				}
				if (withqty != null) {
					source.put(fs[i] + "QTY", MathUtil.getMapValue(source,
							fs[i] + "QTY").subtract(
							MathUtil.getMapValue(target, fsT[i] + "QTY")));
				}
			}
		}
		return source;
	}
	
	public static BigDecimal subtract(Map source,Map target,String sourceK,String targetK){
		BigDecimal source_big = getMapValue(source, sourceK);
		BigDecimal target_big = getMapValue(target, targetK);
		return source_big.subtract(target_big);
	}
	
	public static BigDecimal subtract(Map source,Map target,String k){
		return subtract(source, target, k, k);
	}
	
	public static BigDecimal subtract(Map source,String sourceK,String targetK){
		return subtract(source, source, sourceK, targetK);
	}
	
	/**
	 * 除法
	 * 
	 * @param amt
	 * @param qty
	 * @return BigDecimal
	 */
	public static BigDecimal divide(BigDecimal amt, BigDecimal qty) {
		// The scale comes from the GL_Param_PriceDecLen preference, with rounding half up. A zero
		// divisor makes BigDecimal throw, which addItemUP avoids by checking the quantity first.
		return amt.divide(qty,  Integer.parseInt(Prefer.get("GL_Param_PriceDecLen")), BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Each of to+AMT, to+AMT_F and to+QTY becomes accountP's prefix field plus iend's debit minus
	 * credit, multiplied by sub. With a prefix field of 100, debit 50, credit 20 and sub "1", the
	 * result is 130; with sub "-1" it is 70. A null accountP starts from zero, and a null total is
	 * replaced by a new map that is returned.
	 */
	public static Map calculate(Map accountP,String prefix,Map iend,Map total,String to,String sub) {
		if (total == null) {
			total = new HashMap();
		}
		BigDecimal _DebitAMT = zero;
		BigDecimal _DebitAMT_F = zero;
		BigDecimal _DebitQty = zero;
		if (accountP!=null) {
			 _DebitAMT = getMapValue(accountP, prefix+"AMT");
			 _DebitAMT_F = getMapValue(accountP, prefix+"AMT_F");
			 _DebitQty = getMapValue(accountP, prefix+"QTY");
		}
		total.put(to+"AMT", _DebitAMT.add(subtract(iend,"iDebitAMT","iCreditAMT").multiply(new BigDecimal(sub))));
		total.put(to+"AMT_F", _DebitAMT_F.add(subtract(iend,"iDebitAMT_F","iCreditAMT_F").multiply(new BigDecimal(sub))));
		total.put(to+"QTY", _DebitQty.add(subtract(iend,"iDebitQTY","iCreditQTY").multiply(new BigDecimal(sub))));
		return total;
	}
	
	public static void addEndTo(Map source, Map target) {
		// Both maps are first made signed in place, with 贷 amounts negated, so adding the fields
		// named by {iEnd} nets one side against the other. addDirByEnd then stores the magnitude
		// and relabels the direction, treating positive as 借. Both maps need a non-null iEndDir.
		setDebitDirEnd(source);
		setDebitDirEnd(target);
		addTo(source, target, "{iEnd}", "*", "*");
		addDirByEnd(target, "1");
	}

	public static void setDebitDirEnd(Map end) {
		// Only a 贷 label negates the three end fields; any other label leaves them as they are.
		if ("贷".equals(end.get("iEndDir").toString())) {
			end.put("iEndAMT", MathUtil.getMapValue(end, "iEndAMT").negate());
			end.put("iEndAMT_F", MathUtil.getMapValue(end, "iEndAMT_F")
					.negate());
			end.put("iEndQTY", MathUtil.getMapValue(end, "iEndQTY").negate());
		}
	}

	public static void negate(Map amount, String sourceF) {
		if (amount == null) {
			return;
		}
		List fl = Key.parseKey(sourceF);
		// Missing fields are written as zero, because getMapValue reads them as zero before
		// negating.
		for (int i = 0; i < fl.size(); i++) {
			amount.put(fl.get(i), MathUtil.getMapValue(amount,
					(String) fl.get(i)).negate());
		}
	}

	public static void addDirByInit(Map context, String sourceK) {
		addDirByInit(context, sourceK, context.get("iBalanceDir").toString());
	}

	public static void addDirByInit(Map context, String sourceK,
			String isDebit) {
		StringBuilder dirKey = new StringBuilder();
		dirKey.append(sourceK);
		dirKey.append("Dir");
		BigDecimal D = getMapValue(context, sourceK + "AMT");
		// The label depends only on whether AMT is zero and on the flag, not on the amount's sign.
		// A zero amount gives 平; otherwise "1" gives 借 and anything else gives 贷.
		if (D.compareTo(BigDecimal.ZERO) == 0) {
			context.put(dirKey.toString(), "平");
		} else {
			if (isDebit.equals("1")) {
				context.put(dirKey.toString(), "借");
			} else {
				context.put(dirKey.toString(), "贷");
			}
		}
	}

	public static void addDebitEndToInit(Map end, Map initContext) {
		// When iBalanceDir is "-1", the end amounts are negated in the end map itself before being
		// added to the fields named by {iInit}. iInitDir is then set, and the {iEnd} fields and
		// iEndDir are removed from initContext.
		if ("-1".equals(initContext.get("iBalanceDir").toString())) {
			end.put("iEndAMT", MathUtil.getMapValue(end, "iEndAMT").negate());
			end.put("iEndAMT_F", MathUtil.getMapValue(end, "iEndAMT_F")
					.negate());
			end.put("iEndQTY", MathUtil.getMapValue(end, "iEndQTY").negate());
		}
		addTo(end, "{iEnd}", initContext, "{iInit}", "*", "*");
		addDirByInit(initContext, "iInit");
		MapUtil.remove(initContext, "{iEnd}:iEndDir");
	}

	public static void addDirByEnd(Map amout, String sourceF, String isDebit) {
		String[] fs = sourceF.split(":");
		for (String f : fs) {
			addEndAndDir(amout, f, isDebit);
		}
	}

	public static void addDirByEnd(Map ias, String isDebit) {
		addEndAndDir(ias, "iEnd", isDebit);
	}

	private static void addEndAndDir(Map ias, String sourceK, String isDebit) {
		// isDebit must parse as a short. The label follows the sign of AMT times that flag: AMT
		// -50 with "1" gives 贷, with "-1" gives 借, and a zero product gives 平. After that, a
		// negative AMT flips all three fields, so AMT is stored as a magnitude and AMT_F and QTY
		// follow AMT's sign rather than their own.
		short isnums = Short.parseShort(isDebit);
		BigDecimal AMT = MathUtil.getMapValue(ias, sourceK + "AMT");
		BigDecimal AMT_F = MathUtil.getMapValue(ias, sourceK + "AMT_F");
		BigDecimal QTY = MathUtil.getMapValue(ias, sourceK + "QTY");
		int cResult = AMT.compareTo(BigDecimal.ZERO);
		if (cResult * isnums == 0) {
			ias.put(sourceK + "Dir", "平");
		} else {
			if (cResult * isnums > 0) {
				ias.put(sourceK + "Dir", "借");
			} else {
				ias.put(sourceK + "Dir", "贷");
			}
		}
		if (cResult < 0) {
			AMT = AMT.negate();
			AMT_F = AMT_F.negate();
			QTY = QTY.negate();
		}
		ias.put(sourceK + "AMT", AMT);
		ias.put(sourceK + "AMT_F", AMT_F);
		ias.put(sourceK + "QTY", QTY);
	}

	public static void addUP(Map map, String sourceF, String isMj, String curGuid) {
		// A blank curGuid skips every field. Otherwise each ':'-separated prefix gets its unit
		// price from addItemUP.
		if (StringUtil.isBlank(curGuid)) {
			return;
		}
		String[] sourceFs = sourceF.split(":");
		for (String f : sourceFs) {
			addItemUP(map, f, isMj, curGuid);
		}
	}

	public static void addER(Map ias, Map<String, Map> f2curgmap) {
		if (ias == null) {
			return;
		}
		String acctCode = MapUtils.getString(ias, "cacctcode");
		// Currency settings are cached in f2curgmap per account code, so f2curgmap must not be
		// null. A code with no currency row returns without being cached, so it is queried again
		// on the next call.
		if (StringUtil.isNotBlank(acctCode)) {
			Map curg = f2curgmap.get(acctCode);
			if (curg == null) {
				curg = DbSvr
						.getDbService(null)
						.getOneRecorder(
								"select cur.iPrecision,cur.cOperator from gl_account acct left join gl_currency cur on acct.cCurGUID=cur.cGUID where acct.cCode=? and acct.cCurGUID is not null ",
								new Object[]{acctCode});
				if (curg == null) {
					return;
				} else {
					f2curgmap.put(acctCode, curg);
				}
			}
			// A missing iPrecision defaults to 1. The rate is skipped when either end amount is
			// zero, which keeps both divisions defined. Operator "*" stores AMT divided by AMT_F,
			// "/" stores the inverse, and any other operator stores nothing. For AMT 700, AMT_F
			// 100, operator "*" and precision 4, iEndER is 7.0000.
			int precision = Integer.parseInt(MapUtils.getString(curg,
					"iPrecision", "1"));
			String operator = MapUtils.getString(curg, "cOperator");
			BigDecimal AMT = getMapValue(ias, "iEndAMT");
			BigDecimal AMT_F = getMapValue(ias, "iEndAMT_F");
			if (AMT.compareTo(BigDecimal.ZERO) == 0
					|| AMT_F.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}
			if ("*".equals(operator)) {
				ias.put("iEndER", AMT
						.divide(AMT_F, precision, BigDecimal.ROUND_HALF_UP));
			} else if ("/".equals(operator)) {
				ias.put("iEndER", AMT_F.divide(AMT, precision,
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	private static void addItemUP(Map ias, String sourceK, String isMj,
			String curGuid) {
		if (StringUtil.isBlank(curGuid)) {
			return;
		}
		BigDecimal QTY = getMapValue(ias, sourceK + "QTY");
		// A zero quantity leaves no UP field. A non-blank isMj divides AMT_F instead of AMT. The
		// stored price is the absolute value, so a negative balance still yields a positive price.
		if (QTY.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		if (StringUtil.isNotBlank(isMj))
			ias.put(sourceK + "UP", divide(getMapValue(ias, sourceK + "AMT_F"), QTY).abs());
		else {
			ias.put(sourceK + "UP", divide(getMapValue(ias, sourceK + "AMT"), QTY).abs());
		}
	}
}
