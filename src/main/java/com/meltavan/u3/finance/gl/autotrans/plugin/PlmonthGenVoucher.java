/*
 * Builds the month-end cost-transfer voucher that moves stock cost into a cost account in
 * proportion to what a revenue account recorded as sold. getVoucherDetail calls getVoucherMap,
 * which checks that the three submitted accounts share a structure, resolves each to a leaf GUID
 * array, checks voucher data rights, stores placctMap in the submitted data and hands everything
 * to getPlmonthVoucherLine. For each leaf it takes either the per-auxiliary balance path or the
 * plain balance path, runs checkNum, and emits a debit line to the cost account plus a credit line
 * to the goods account through getVoucherLine. checkNum can stop the run with a
 * PauseConfirmException whose resubmit script sets the con/con1 flags, so the rerun skips the
 * check the user confirmed. The submitted data map is shared and mutated along the way (con,
 * placctMap).
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3.finance.gl.autotrans.exception.PauseConfirmException;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * 业务描述：生成成本结转的凭证模板实现
 * </p>
 * <p>
 * 程序名称：PlmonthGenVoucher
 * </p>
 */
public class PlmonthGenVoucher extends MapTypeGenVoucher implements GenVoucher {
	/**
	 * These three fields hold data keys rather than account values: setValue stores the configured
	 * key names, and getVoucherMap reads the actual account with MapUtils.getString(data,
	 * storeAcct) and so on.
	 */
	private String storeAcct; // 商品科目
	private String profitAcct; // 主营业务收入科目
	private String costAcct; // 主营业务成本科目

	// 生产结转
	public static final String PLMONTH_SALE = "sale";
	// 按存货结转
	public static final String PLMONTH_STORE = "store";

	/**
	 * Most entries map a name onto itself; vouLine_qty and cTransNum share the target cTransNum,
	 * vouLine_amt and cTransAmt share cTransAmt, and vouLine_price and cAveragePrice share
	 * cAveragePrice, so on the debit line the later puts of cTransNum, cTransAmt and cAveragePrice
	 * land on the same keys as the earlier vouLine_* puts.
	 */
	public PlmonthGenVoucher() {
		defaultMapping.put("vouType", "cVouTypeGUID"); // 凭证类别GUID
		defaultMapping.put("vouLine", "vouLine"); // 凭证行
		defaultMapping.put("vouLine_acct", "cAcctGUID"); // 凭证行的科目GUID
		defaultMapping.put("vouLine_summary", "cSummary"); // 凭证行的摘要
		defaultMapping.put("vouLine_price", "cAveragePrice"); // 凭证行的单价
		defaultMapping.put("vouLine_qty", "cTransNum"); // 凭证行的数量
		defaultMapping.put("vouLine_amt", "cTransAmt"); // 凭证行的金额
		defaultMapping.put("storeacct", "storeacct");
		defaultMapping.put("profitacct", "profitacct");
		defaultMapping.put("costacct", "costacct");
		defaultMapping.put("cCostCode", "cCostCode");
		defaultMapping.put("cCostName", "cCostName");
		defaultMapping.put("cUnitName", "cUnitName");
		defaultMapping.put("cSaleAmt", "cSaleAmt");
		defaultMapping.put("cSaleNum", "cSaleNum");
		defaultMapping.put("cStoreAmt", "cStoreAmt");
		defaultMapping.put("cStoreNum", "cStoreNum");
		defaultMapping.put("cTransAmt", "cTransAmt");
		defaultMapping.put("cTransNum", "cTransNum");
		defaultMapping.put("cAveragePrice", "cAveragePrice");
		defaultMapping.put("cStoreCode", "cStoreCode");
		defaultMapping.put("cStoreName", "cStoreName");
	}

	/**
	 * 根据商品科目、主营业务收入科目、主营业务成本科目的综合条件获取生成成本的凭证分录行
	 * 
	 * @param data
	 * @return
	 */
	private List<Map> getPlmonthVoucherLine(DbSvr dbSvr, String[] storeAcctGuid, String[] profitAcctGuid,
			String[] costAcctGuid, Map data) {
		// Returns null, not an empty list, when there are no goods leaves; getVoucherDetail treats
		// a null vouLines the same as an empty one.
		if (storeAcctGuid == null || storeAcctGuid.length < 1)
			return null;

		// Store mode writes con=1 into the caller's data, so neither checkNum overload raises the
		// sales-over-stock confirmation; the zero-stock confirmation still applies unless con1 is
		// 1.
		if (getGenType(data).equalsIgnoreCase(PLMONTH_STORE)) // 按存货取数
			data.put("con", "1"); // 不需要进行库存商品数量检查

		// The array holds the year at index 0 and the month at index 1.
		String[] yearMonth = getYearMonth(data);
		String year = yearMonth[0];
		String month = yearMonth[1];

		// 根据科目进行分录行的生成
		List<Map> vouLines = new ArrayList<Map>();

		// The auxiliary-accounting kind of the current leaf; "n" selects the plain balance path.
		String strFuZhu = null; // 核算种类
		// profitAcctGuid[i] and costAcctGuid[i] are read in parallel with storeAcctGuid[i]. The
		// three accounts have the same structure (checked in getVoucherMap), so the arrays are
		// equally long and position i pairs the leaf accounts in code order.
		for (int i = 0; i < storeAcctGuid.length; i++) { // 循环科目（商品科目、主营业务收入科目、主营业务成本科目）
			// 根据判断辅助核算类型.然后选择取数的方式
			Map str = AcctUtil.getCodeNameFuzhu(dbSvr, storeAcctGuid[i]);
			// Reset for every leaf so a previous leaf's kind cannot carry over when the lookup
			// returns nothing.
			strFuZhu = "";
			if (str != null && !str.isEmpty()) {
				strFuZhu = MapUtils.getString(str, "fuzhu", "");
			}
			// 按科目取数.
			Map profitNumCreditMap = null; // 借方期末数量数据.
			Map storeMap = null;
			List<Map> profitMapsList = null; // 借方期末数量数据.
			List<Map> storeMapsList = null;
			List<Map> voucherLines = null;

			// A failed lookup (null) and any kind other than "n", including the empty default, all
			// take the per-auxiliary path; only an explicit "n" reads single summed balances.
			if (str == null || !strFuZhu.equals("n")) { // 判断该科目的核算种类
				profitMapsList = AcctUtil.getQmNumAmtAssist(dbSvr, profitAcctGuid[i], year, month, MapUtils
						.getBooleanValue(data, "check_plmonth", true));
				storeMapsList = AcctUtil.getQmNumAmtAssist(dbSvr, storeAcctGuid[i], year, month, MapUtils
						.getBooleanValue(data, "check_plmonth", true));

				// A null list is replaced with an empty one so addNullList has something to append
				// zero rows to.
				if (storeMapsList == null)
					storeMapsList = new ArrayList<Map>();
				// 没有期初的时候 进行期初的补充
				if (CollectionUtils.isEmpty(storeMapsList)
						|| (profitMapsList.size() != storeMapsList.size()))
					addNullList(dbSvr, storeAcctGuid[i], year, month, storeMapsList, profitMapsList);

				// 检查传入的数量
				checkNum(data, profitMapsList, storeMapsList);
				// iaccItem true makes getVoucherLine read the QmAMT/QmNum balance fields and
				// attach the matching auxiliary row to each line as acctItem.
				voucherLines = genVouLineAssist(vouLines.size(), profitMapsList, storeMapsList, costAcctGuid[i],
						storeAcctGuid[i], data, true);

				// A null or empty result means every pair for this leaf was skipped (for example,
				// zero sales), so nothing is added.
				if (voucherLines != null && !voucherLines.isEmpty())
					vouLines.addAll(voucherLines);

			} else {
				// The plain path reads the revenue leaf's credit-side quantity and the goods
				// leaf's balance as one map each; check_plmonth defaults to true when the data
				// lacks it.
				profitNumCreditMap = AcctUtil.getQmNumCredit(dbSvr, profitAcctGuid[i], year, month, MapUtils
						.getBooleanValue(data, "check_plmonth", true));
				storeMap = AcctUtil.getQm(dbSvr, storeAcctGuid[i], year, month, MapUtils.getBooleanValue(data,
						"check_plmonth", true));

				// 检查传入的数量
				checkNum(data, profitNumCreditMap, storeMap);
				// iaccItem false makes getVoucherLine read tempAMT/tempQTY instead of QmAMT/QmNum
				// and attach no acctItem.
				voucherLines = getVoucherLine(vouLines.size(), profitNumCreditMap, storeMap, costAcctGuid[i],
						storeAcctGuid[i], data, false);

				if (voucherLines != null && !voucherLines.isEmpty())
					vouLines.addAll(voucherLines);
			}
		}
		// Lines from every leaf are appended in leaf order, debit line before credit line for each
		// pair.
		return vouLines;
	}

	/**
	 * @notes 期初补充
	 * @param dbSvr
	 * @param cacctGuid
	 * @param year
	 * @param month
	 * @param storeMapsList
	 * @param profitMapsList
	 */
	private void addNullList(DbSvr dbSvr, String cacctGuid, String year, String month, List<Map> storeMapsList,
			List<Map> profitMapsList) {
		// For every revenue row whose auxiliary key has no goods row, a zero-balance goods row is
		// appended so genVouLineAssist can still pair it. Example: revenue rows for departments A
		// and B with a goods row only for A add one zero row for B, which then reaches checkNum
		// with QmNum 0.
		if (storeMapsList == null)
			storeMapsList = new ArrayList<Map>();

		/**
		 * 通过辅助项重拼生成新的 key 如果没有Map value
		 */
		Map<String, Map> assistMaps = getAssistIndexMap(storeMapsList);

		//获得null Store来填充期初
		Map nullStore = dbSvr.queryFirstRow("finance_gl_autotrans_plmonth.getNullStoreMap", new Object[] {
				year, month, cacctGuid });

		// New rows are collected separately and appended after the loop, so assistMaps is only
		// ever checked against the goods rows that already existed.
		List<Map> newstoreMapsList = new ArrayList<Map>();
		for (Map map : profitMapsList) {
			// 判断出来是否有期初
			String key = complexAssist(map);
			// Two revenue rows with the same missing key each add a zero row, because new rows are
			// not entered into assistMaps.
			if (assistMaps.get(key) != null) {
				continue;
			} else {
				// Copying the revenue row keeps its auxiliary fields, so the new row's
				// complexAssist key equals the revenue row's key and the equality matching in
				// checkNum and genVouLineAssist pairs them.
				Map newMap = new HashMap(map);
				newMap.put("debitAMT", 0);
				newMap.put("iInitAMT", 0);
				newMap.put("netAMT", 0);
				newMap.put("creditNum", 0);
				newMap.put("iDebitAMT", 0);
				newMap.put("iDebitQTY", 0);
				newMap.put("iCreditQTY", 0);
				// Unit, balance direction, code and GUID come from the single row returned by the
				// getNullStoreMap query for this account, year and month; every other amount and
				// quantity is set to 0.
				newMap.put("cUOMGUID", nullStore.get("cUOMGUID"));

				newMap.put("QmAMT", 0);
				newMap.put("iInitQty", 0);
				newMap.put("iBalanceDir", nullStore.get("iBalanceDir"));
				newMap.put("cAcctCode", nullStore.get("cCode"));
				newMap.put("cAcctGUID", nullStore.get("cGUID"));
				newMap.put("creditAMT", 0);
				newMap.put("QmNum", 0);
				newMap.put("iCreditAMT", 0);

				newstoreMapsList.add(newMap);
			}
		}
		storeMapsList.addAll(newstoreMapsList);
	}

	/**
	 * 拼接所有辅助项
	 */
	private String complexAssist(Map map) {
		// Concatenates each of the 19 auxiliary key names with its value.
		// StringBuffer.append(Object) writes "null" for an absent key, so here an absent value and
		// an empty string give different keys, unlike the equality chains elsewhere, which default
		// both to "".
		StringBuffer key = new StringBuffer();
		String[] param = { "auxiliary_cCustGUID", "auxiliary_cDeptGUID", "auxiliary_cEmpGUID",
				"auxiliary_cSupGUID", "auxiliary_cAccItemGUID1", "auxiliary_cAccItemGUID2",
				"auxiliary_cAccItemGUID3", "auxiliary_cAccItemGUID4", "auxiliary_cAccItemGUID5",
				"auxiliary_cAccItemGUID6", "auxiliary_cAccItemGUID7", "auxiliary_cAccItemGUID8",
				"auxiliary_cAccItemGUID9", "auxiliary_cAccItemGUID10", "auxiliary_cMateGUID",
				"auxiliary_cStorGUID", "auxiliary_CRevenueGUID", "auxiliary_CFuntionOutGUID",
				"auxiliary_CEcomomicOutGUID" };

		for (String par : param) {
			// Example: a row with only auxiliary_cDeptGUID=D1 yields
			// "auxiliary_cCustGUIDnullauxiliary_cDeptGUIDD1auxiliary_cEmpGUIDnull..." through all
			// 19 names.
			key.append(par).append(map.get(par));
		}
		return key.toString();

	}

	/**
	 * Indexes goods rows by complexAssist key; when two rows share a key, the later one replaces
	 * the earlier, which is harmless because addNullList only tests whether a key is present.
	 */
	private Map<String, Map> getAssistIndexMap(List<Map> storeMapsList) {
		Map<String, Map> assistMaps = new HashMap();
		// 生成一个新的key 辅助项唯一
		for (Map map : storeMapsList) {
			String key = complexAssist(map);
			assistMaps.put(key, map);

		}

		return assistMaps;
	}

	/**
	 * 检查库存商品和主营业务收入的数量比例
	 * 
	 * @param data
	 *            模板页面提交的数据
	 * @param profitNumCreditMap
	 *            从主营业务收入科目查找的信息
	 * @param storeMap
	 *            从库存商品科目查询的信息
	 */
	private void checkNum(Map data, Map profitNumCreditMap, Map storeMap) {
		// 从Map中取出销售商品的数量
		BigDecimal creditNum = new BigDecimal(AcctUtil.Isnull(profitNumCreditMap.get("creditNum")));
		// 从Map中取出库存商品的数量
		BigDecimal tempQTY = new BigDecimal(AcctUtil.Isnull(storeMap.get("tempQTY")));

		// 取出科目编码，用于显示
		String cAcctCodeProfit = AcctUtil.IsNull(profitNumCreditMap.get("cAcctCode"));
		// The plain-path check compares the revenue creditNum with the goods tempQTY. Sales over
		// stock is tested first, then zero stock, so one run can hit both prompts in turn.
		String cAcctCodeStore = AcctUtil.IsNull(storeMap.get("cAcctCode"));

		// Both flags default to "0" and become "1" only through the resubmit script of an earlier
		// confirmation.
		String con = MapUtils.getString(data, "con", "0");
		String con1 = MapUtils.getString(data, "con1", "0");

		// 判断商品的销售数量是否大于库存数量，如果大于，则提示用户继续还是取消
		if (creditNum.compareTo(tempQTY) > 0) {
			// Example: creditNum 5, tempQTY 0 and no flags throw the first prompt with
			// con=1;con1=0. The rerun passes that test and throws the zero-stock prompt with
			// con1=1;con=1. The third run passes both tests.
			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append("\u3010").append(cAcctCodeProfit).append("\u3011\u5546\u54c1\u9500\u552e\u6570\u91cf\u5927\u4e8e\u5e93\u5b58\u5546\u54c1\u3010").append(cAcctCodeStore);
			msgBuffer.append("\u3011\u6570\u91cf\uff0c\u60a8\u8981\u7ee7\u7eed\u5417\uff1f");
			// The resubmit script reposts form pt_formid with action pt_control_action, adds the
			// confirmed flag and carries the other flag's current value, so earlier confirmations
			// are not lost.
			if (!con.equals("1")) // 如果con=1，表示用户选择继续
				throw new PauseConfirmException(msgBuffer.toString(), "PT.submit('" + data.get("pt_formid")
						+ "','" + data.get("pt_control_action") + "',null,'con=1;con1=" + con1 + "');");
		}

		// 检验库存商品数量是否为0，如果为0，则提示用户继续或者取消
		if (tempQTY.compareTo(BigDecimal.ZERO) == 0) {
			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append("\u5e93\u5b58\u5546\u54c1\u3010").append(cAcctCodeStore).append("\u3011\u6570\u91cf\u4e3a0\uff0c\u60a8\u8981\u7ee7\u7eed\u5417\uff1f");
			// Runs even when the first test passed, because a zero stock with zero sales is not
			// caught by the sales-over-stock comparison.
			if (!con1.equals("1")) // 如果con1=1，表示用户选择继续
				throw new PauseConfirmException(msgBuffer.toString(), "PT.submit('" + data.get("pt_formid")
						+ "','" + data.get("pt_control_action") + "',null,'con1=1;con=" + con + "');");
		}
	}

	/**
	 * 检查库存商品和主营业务收入的数量比例
	 * 
	 * @param data
	 *            模板页面提交的数据
	 * @param profitMapsList
	 *            主营业务收入数据
	 * @param storeMapsList
	 *            库存商品数据
	 */
	private void checkNum(Map data, List<Map> profitMapsList, List<Map> storeMapsList) {
		// The per-auxiliary check reads the same flags as the plain check; with both confirmed
		// there is nothing left to ask.
		String con = MapUtils.getString(data, "con", "0");
		String con1 = MapUtils.getString(data, "con1", "0");

		// 如果已经选择了跳过检查的选项，则直接返回
		if (con.equals("1") && con1.equals("1"))
			return;

		// With either list empty there is no pair to compare.
		if (profitMapsList == null || profitMapsList.size() <= 0 || storeMapsList == null
				|| storeMapsList.size() <= 0)
			return;

		// 匹配对应的主营业务收入科目和库存商品科目，提示用户
		for (Map profitNumCreditMap : profitMapsList) {
			// Every revenue row is compared with every goods row, and rows count as a pair when
			// all 19 auxiliary values are equal, with an absent value treated as "". Only the
			// first failing pair throws, and stock is read from QmNum rather than tempQTY.
			for (Map storeMap : storeMapsList) {
				// 考虑到多种辅助核算，需要判断所有辅助核算类型
				if (MapUtils.getString(profitNumCreditMap, "auxiliary_cCustGUID", "").equals(
						MapUtils.getString(storeMap, "auxiliary_cCustGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cDeptGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cDeptGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cEmpGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cEmpGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cSupGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cSupGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID1", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID1", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID2", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID2", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID3", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID3", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID4", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID4", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID5", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID5", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID6", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID6", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID7", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID7", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID8", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID8", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID9", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID9", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID10", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID10", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cMateGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cMateGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cStorGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cStorGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_CRevenueGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_CRevenueGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_CFuntionOutGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_CFuntionOutGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_CEcomomicOutGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_CEcomomicOutGUID", ""))) {
					// 从Map中取出销售商品的数量
					BigDecimal creditNum = new BigDecimal(MapUtils.getString(profitNumCreditMap, "creditNum",
							"0"));
					// 从Map中取出库存商品的数量
					BigDecimal tempQTY = new BigDecimal(MapUtils.getString(storeMap, "QmNum", "0"));

					// 取出科目编码，用于显示
					String cAcctCodeProfit = AcctUtil.IsNull(profitNumCreditMap.get("cAcctCode"));
					// The account codes are only used to build the prompt text.
					String cAcctCodeStore = AcctUtil.IsNull(storeMap.get("cAcctCode"));

					// 判断商品的销售数量是否大于库存数量，如果大于，则提示用户继续还是取消
					if (creditNum.compareTo(tempQTY) > 0 && !con.equals("1")) {
						// Because of the else-if, a pair whose sales exceed stock while con is
						// already 1 can still fall through to the zero-stock test below.
						StringBuffer msgBuffer = new StringBuffer();
						msgBuffer.append("\u3010").append(cAcctCodeProfit).append("\u3011\u5546\u54c1\u9500\u552e\u6570\u91cf\u5927\u4e8e\u5e93\u5b58\u5546\u54c1\u3010").append(
								cAcctCodeStore);
						msgBuffer.append("\u3011\u6570\u91cf\uff0c\u60a8\u8981\u7ee7\u7eed\u5417\uff1f");

						// 如果con=1，表示用户选择继续
						throw new PauseConfirmException(msgBuffer.toString(), "PT.submit('"
								+ data.get("pt_formid") + "','" + data.get("pt_control_action")
								+ "',null,'con=1;con1=" + con1 + "');");

					} else if (tempQTY.compareTo(BigDecimal.ZERO) == 0 && !con1.equals("1")) {

						// 检验库存商品数量是否为0，如果为0，则提示用户继续或者取消
						StringBuffer msgBuffer = new StringBuffer();
						// Reached when stock is exactly zero, compared with compareTo so that 0.00
						// counts.
						msgBuffer.append("\u5e93\u5b58\u5546\u54c1\u3010").append(cAcctCodeStore).append("\u3011\u6570\u91cf\u4e3a0\uff0c\u60a8\u8981\u7ee7\u7eed\u5417\uff1f");

						// 如果con1=1，表示用户选择继续
						throw new PauseConfirmException(msgBuffer.toString(), "PT.submit('"
								+ data.get("pt_formid") + "','" + data.get("pt_control_action")
								+ "',null,'con1=1;con=" + con + "');");
					}
				}
			}
		}
	}

	/**
	 * 根据主营业务收入科目和商品科目的结转金额计算成本科目金额
	 */
	private List<Map> getVoucherLine(int index, Map profitNumCreditMap, Map storeMap, String costAcctGuid,
			String storeAcctGuid, Map data, boolean iaccItem) {
		// Turns one revenue/goods pair into a debit line on the cost account and a credit line on
		// the goods account, or returns null when there is nothing to transfer. Scales come from
		// the GL decimal-length preferences, each defaulting to 2 when unset.
		int currDecLen = Integer.parseInt(Prefer.get("GL_Param_CurrDecLen") != null ? Prefer.get("GL_Param_CurrDecLen")
				: "2"); // 默认精确到角分
		int qtyDecLen = Integer.parseInt(Prefer.get("GL_Param_QtyDecLen") != null ? Prefer.get("GL_Param_QtyDecLen")
				: "2"); // 默认精确到 2
		int priceDecLen = Integer
				.parseInt(Prefer.get("GL_Param_PriceDecLen") != null ? Prefer.get("GL_Param_PriceDecLen") : "2"); // 默认精确到 2

		// 从Map中取出销售商品的数量
		BigDecimal CreditNum = MathUtil.getBigDecimal(MapUtils.getString(profitNumCreditMap, "creditNum", "0"));
		// 贷方发生额
		BigDecimal profitDebitAmt = MathUtil.getBigDecimal(MapUtils
				.getNumber(profitNumCreditMap, "creditAMT", 0));

		// 从Map中取出库存商品的数量
		BigDecimal QmNum = null;
		// 库存商品的借方金额
		BigDecimal storeAmt = null;
		// 库存商品的借方数量
		BigDecimal storeNum = null;
		// iaccItem selects which balance fields are read: tempAMT/tempQTY for the plain path,
		// QmAMT/QmNum for the per-auxiliary path.
		if (!iaccItem) {
			// 从Map中取出借方金额
			storeAmt = MathUtil.getBigDecimal(MapUtils.getNumber(storeMap, "tempAMT", 0));

			// 从Map中取出借方数量
			storeNum = MathUtil.getBigDecimal(MapUtils.getNumber(storeMap, "tempQTY", 0));
		} else {
			// 从Map中取出库存商品累计金额
			storeAmt = MathUtil.getBigDecimal(MapUtils.getNumber(storeMap, "QmAMT", 0));

			// 从Map中取出库存商品累计数量
			storeNum = MathUtil.getBigDecimal(MapUtils.getNumber(storeMap, "QmNum", 0));
		}

		// 成本科目的实时单价
		BigDecimal iUnitPrice = BigDecimal.ZERO;

		// 结转金额
		BigDecimal tmpAmt = BigDecimal.ZERO;
		// 结转数量量
		BigDecimal tmpNum = BigDecimal.ZERO;

		BigDecimal iSaleNum = null;
		Map<String, Object> map1 = null;
		// getGenType only returns sale or store, so this branch is store mode and the inner store
		// test always holds. When sales exceed stock, the transfer is capped at the stock
		// quantity, and a pair with no stock amount or quantity is skipped.
		if (!getGenType(data).equalsIgnoreCase(PLMONTH_SALE)) { // 按存货结转时进行库存商品与销售商品的数量判断
			if (CreditNum.compareTo(storeNum) > 0) { // 判断数量如果不匹配
				if (getGenType(data).equalsIgnoreCase(PLMONTH_STORE)) { // 按商品结转
					if (storeAmt.compareTo(BigDecimal.ZERO) == 0) // 商品借方发生额为0，不进行成本结转
						return null;
					if (storeNum.compareTo(BigDecimal.ZERO) == 0) // 商品借方数量为0，不进行成本结转
						return null;
					// setScale without a rounding mode throws ArithmeticException if the quantity
					// has more decimals than qtyDecLen.
					iSaleNum = storeNum.setScale(qtyDecLen);
					map1 = new HashMap<String, Object>(storeMap);
				}
			} else {
				// 生产结转
				if (CreditNum.compareTo(BigDecimal.ZERO) == 0) // 商品借方数量为0，不进行成本结转
					return null;
				// When stock covers the sales, the transfer quantity is the sold quantity, and the
				// revenue row becomes the debit line's acctItem.
				iSaleNum = CreditNum.setScale(qtyDecLen);
				map1 = new HashMap<String, Object>(profitNumCreditMap);
			}
		} else {
			// 生产销售
			if (CreditNum.compareTo(BigDecimal.ZERO) == 0) { // 商品借方数量为0，不进行成本结转
				return null;
			}

			// Sale mode always transfers the sold quantity, even when it exceeds stock, and
			// returns null only when nothing was sold.
			iSaleNum = CreditNum.setScale(qtyDecLen);
			map1 = new HashMap<String, Object>(profitNumCreditMap);
		}

		// 通用的分录行
		List<Map> rtn = new ArrayList<Map>();

		// The same summary constant is used for both lines and is what getRemark returns.
		String summary = Constants.STR_TRANDFER_VOUCHER_MONTH;
		// getVoucherMap puts placctMap into data before any line is built; it is keyed by account
		// GUID and supplies ccode, cname and cUnitName.
		Map placctMap = (Map) data.get("placctMap");

		Map vouLnieBorrow = new HashMap();
		vouLnieBorrow.put(getMapping("vouLine_acct"), costAcctGuid);
		vouLnieBorrow.put(getMapping("vouLine_summary"), summary);

		// Example: storeAmt 1000 and storeNum 3 with priceDecLen 2 give a unit price of 333.33
		// (HALF_UP).
		if (storeNum.compareTo(BigDecimal.ZERO) != 0) {
			iUnitPrice = storeAmt.divide(storeNum, priceDecLen, BigDecimal.ROUND_HALF_UP);
			vouLnieBorrow.put(getMapping("vouLine_price"), iUnitPrice + "");
		} else {
			// With zero stock the price comes from fixPrice, which returns 0 when no earlier
			// voucher line matches the auxiliary values.
			iUnitPrice = fixPrice(data, storeMap);// 库存数量为0时取最近凭证分录的单价
			if (iUnitPrice != null)
				vouLnieBorrow.put(getMapping("vouLine_price"), iUnitPrice + "");
		}

		// Transferring the whole stock quantity takes the whole stock amount, so no rounding
		// residue is left. Example: selling 3 of 3 at 1000 transfers 1000, not 3 × 333.33 =
		// 999.99. Selling 2 transfers 2 × 333.33 = 666.66, rounded to currDecLen.
		if (iSaleNum.compareTo(storeNum) == 0) {
			tmpAmt = storeAmt;
		} else { // 取金额
			// This multiplies by CreditNum rather than iSaleNum; in store mode, once sales exceed
			// stock, iSaleNum equals storeNum and the branch above applies instead.
			tmpAmt = CreditNum.multiply(iUnitPrice).setScale(currDecLen, BigDecimal.ROUND_HALF_UP);
		}

		// iDir 1 marks the debit line to the cost account; the credit line below uses 0.
		vouLnieBorrow.put("iDir", 1);
		vouLnieBorrow.put(getMapping("vouLine_qty"), iSaleNum.setScale(qtyDecLen) + "");
		vouLnieBorrow.put(getMapping("vouLine_amt"), tmpAmt + "");
		if (iaccItem) {
			vouLnieBorrow.put("isAcctItem", 1);
			// In store mode with sales over stock, map1 is a copy of the goods row; otherwise it
			// is a copy of the revenue row.
			vouLnieBorrow.put("acctItem", map1);
		}

		// Only the debit line carries the cost/goods codes and the sale, stock and transfer
		// figures; getVoucherDetail keeps only lines that have cCostCode.
		vouLnieBorrow.put(this.getMapping("cCostCode"), ((Map) placctMap.get(costAcctGuid)).get("ccode"));
		vouLnieBorrow.put(this.getMapping("cCostName"), ((Map) placctMap.get(costAcctGuid)).get("cname"));
		vouLnieBorrow.put(this.getMapping("cUnitName"), ((Map) placctMap.get(costAcctGuid)).get("cUnitName"));
		vouLnieBorrow.put(this.getMapping("cSaleAmt"), new BigDecimal(profitDebitAmt + "").setScale(
				currDecLen, BigDecimal.ROUND_HALF_UP));// 销售金额
		vouLnieBorrow.put(this.getMapping("cSaleNum"), new BigDecimal(CreditNum + "").setScale(
				qtyDecLen, BigDecimal.ROUND_HALF_UP));// 销售数量
		vouLnieBorrow.put(this.getMapping("cStoreAmt"), new BigDecimal(storeAmt + "").setScale(
				currDecLen, BigDecimal.ROUND_HALF_UP));// 库存金额
		vouLnieBorrow.put(this.getMapping("cStoreNum"), new BigDecimal(storeNum + "").setScale(
				qtyDecLen, BigDecimal.ROUND_HALF_UP));// 库存数量
		vouLnieBorrow.put(this.getMapping("cTransAmt"), new BigDecimal(tmpAmt + "").setScale(
				currDecLen, BigDecimal.ROUND_HALF_UP));// 结转金额
		vouLnieBorrow.put(this.getMapping("cTransNum"), new BigDecimal(iSaleNum + "").setScale(
				qtyDecLen, BigDecimal.ROUND_HALF_UP));// 结转数量
		// iSaleNum is nonzero on every path that reaches this line, so the average price (tmpAmt
		// divided by the transfer quantity) always has a nonzero divisor.
		vouLnieBorrow.put(this.getMapping("cAveragePrice"), tmpAmt.divide(iSaleNum, priceDecLen,
				BigDecimal.ROUND_HALF_UP));
		vouLnieBorrow.put(this.getMapping("cStoreCode"), ((Map) placctMap.get(storeAcctGuid)).get("ccode"));
		vouLnieBorrow.put(this.getMapping("cStoreName"), ((Map) placctMap.get(storeAcctGuid)).get("cname"));

		rtn.add(vouLnieBorrow);

		// The credit line mirrors the debit line's amount, quantity and unit price on the goods
		// account, which keeps the pair balanced.
		Map vouLineLend = new HashMap();
		vouLineLend.put(getMapping("vouLine_acct"), storeAcctGuid);
		vouLineLend.put(getMapping("vouLine_summary"), summary);
		vouLineLend.put("iDir", 0);
		vouLineLend.put(getMapping("vouLine_amt"), tmpAmt + "");
		vouLineLend.put(getMapping("vouLine_qty"), iSaleNum.setScale(qtyDecLen) + "");
		vouLineLend.put(getMapping("vouLine_price"), iUnitPrice + "");
		if (iaccItem) {
			vouLineLend.put("isAcctItem", 1);
			// The credit line carries the goods row itself, not a copy.
			vouLineLend.put("acctItem", storeMap);
		}
		rtn.add(vouLineLend);

		return rtn;
	}

	/**
	 * 当库存商品数量为0时，取辅助项一致的最近凭证分录的单价
	 * 
	 */

	private BigDecimal fixPrice(Map data, Map storeMap) {

		// Queries recent voucher lines for the period and the goods row's cAcctCode, and returns
		// the unit price of the first returned line whose auxiliary values match the goods row
		// according to equalAssitItem.
		String[] yearMonth = getYearMonth(data);
		String year = yearMonth[0];
		String month = yearMonth[1];
		String cGuid = MapUtils.getString(storeMap, "cAcctCode");

		// Opens its own database service instead of reusing the caller's dbSvr.
		DbSvr dbsvr = DbSvr.getDbService(null);
		List<Map> iUnitPrices = (List<Map>) (List) dbsvr.queryForList("finance_gl_autotrans_plmonth.getLatestVouLine",
				new Object[] { year, month, cGuid });

		// 取辅助项一致的凭证分录单价
		for (Map map : iUnitPrices) {
			if (equalAssitItem(map, storeMap)) {
				return new BigDecimal(MapUtils.getString(map, "iUnitPrice"));
			}
		}

		// Returns 0, never null, when nothing matches.
		return BigDecimal.ZERO;
	}

	/**
	 * 根据主营业务收入科目和商品科目的结转金额计算成本科目金额(有辅助核算科目)
	 * 
	 * @param profitMapsList
	 *            主营业务收入科目所有辅助核算的汇总数据
	 * @param storeMapsList
	 *            商品科目所有辅助核算的汇总数据
	 * @param costAcctGuid
	 *            成本科目guid
	 * @param storeAcctGuid
	 *            商品科目guid
	 * @param data
	 *            界面提交数据
	 * @return List<Map> 项目和数据集合
	 */
	private List<Map> genVouLineAssist(int index, List<Map> profitMapsList, List<Map> storeMapsList,
			String costAcctGuid, String storeAcctGuid, Map data, boolean iaccItem) {
		// Returns an empty list rather than null when either side has no rows. Every matching pair
		// produces lines, so duplicate auxiliary rows on either side produce more than one pair.
		List<Map> vouLineMapList = new ArrayList<Map>();
		if (profitMapsList == null || profitMapsList.size() <= 0 || storeMapsList == null
				|| storeMapsList.size() <= 0)
			return vouLineMapList;
		// 匹配对应的主营业务收入科目和库存商品科目
		for (Map profitNumCreditMap : profitMapsList) {
			for (Map storeMap : storeMapsList) {
				// 考虑到多种辅助核算，需要判断所有辅助核算类型
				if (MapUtils.getString(profitNumCreditMap, "auxiliary_cCustGUID", "").equals(
						MapUtils.getString(storeMap, "auxiliary_cCustGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cDeptGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cDeptGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cEmpGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cEmpGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cSupGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cSupGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID1", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID1", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID2", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID2", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID3", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID3", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID4", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID4", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID5", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID5", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID6", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID6", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID7", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID7", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID8", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID8", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID9", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID9", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cAccItemGUID10", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cAccItemGUID10", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cMateGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cMateGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_cStorGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_cStorGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_CRevenueGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_CRevenueGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_CFuntionOutGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_CFuntionOutGUID", ""))
						&& MapUtils.getString(profitNumCreditMap, "auxiliary_CEcomomicOutGUID", "").equals(
								MapUtils.getString(storeMap, "auxiliary_CEcomomicOutGUID", ""))) {
					// The index argument is the running count of lines so far, starting from the
					// caller's vouLines.size().
					List<Map> voucherLines = getVoucherLine(index + vouLineMapList.size(),
							profitNumCreditMap, storeMap, costAcctGuid, storeAcctGuid, data, iaccItem);
					if (voucherLines != null && !voucherLines.isEmpty())
						vouLineMapList.addAll(voucherLines);
				}
			}
		}
		return vouLineMapList;
	}

	/**
	 * 检查是生产销售还是按存货结转
	 * 
	 * @param data
	 *            模板页面提交的数据
	 * @return String
	 */
	private String getGenType(Map data) {
		// radio1 is tested first, so sale wins when both are set; comparison ignores case, and
		// anything unrecognised falls back to sale. Example: radio1 "" and radio2 "STORE" give
		// store.
		String sale = MapUtils.getString(data, "radio1", "");
		String store = MapUtils.getString(data, "radio2", "");
		// 生产结转
		if (sale.equalsIgnoreCase(PLMONTH_SALE)) {
			return PLMONTH_SALE;
		} else if (store.equalsIgnoreCase(PLMONTH_STORE)) {
			return PLMONTH_STORE;
		}
		// 如果没有选，则默认为生产结转
		return PLMONTH_SALE;
	}

	/**
	 * 初始化生成的凭证
	 * 
	 * @param voucherType
	 *            凭证类别
	 * @return 初始化的凭证数据
	 */
	private Map initVoucher(String voucherType) {
		// The new voucher map holds only the voucher type; getVoucherMap adds the accounts, period
		// and lines.
		Map rtn = new HashMap();
		rtn.put(this.getMapping("vouType"), voucherType);
		return rtn;
	}

	/**
	 * 检查用户是否有凭证查看的权限
	 * 
	 * @param storeAcctGuid
	 *            商品科目guid
	 * @param profitAcctGuid
	 *            主营业务收入科目guid
	 */
	private void checkDataRight(DbSvr dbSvr, String[] storeAcctGuid, String[] profitAcctGuid, String year,
			String month) {
		// Both account sets are checked before anything is thrown, so one message can name the
		// denials from both.
		String re = AcctUtil.checkAcctVoucherDataRight(dbSvr, SecurityService.getId(), storeAcctGuid, year,
				month);
		String re1 = AcctUtil.checkAcctVoucherDataRight(dbSvr, SecurityService.getId(), profitAcctGuid,
				year, month);
		if (StringUtil.isNotBlank(re)) {
			if (StringUtil.isNotBlank(re1)) {
				throw new BusinessException("\u60a8\u6ca1\u6709\u51ed\u8bc1" + re + "," + re1 + "\u7684\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u5bf9\u5e94\u7ed3\u8f6c");
			} else {
				throw new BusinessException("\u60a8\u6ca1\u6709\u51ed\u8bc1" + re + "\u7684\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u5bf9\u5e94\u7ed3\u8f6c");
			}
		} else {
			if (StringUtil.isNotBlank(re1))
				throw new BusinessException("\u60a8\u6ca1\u6709\u51ed\u8bc1" + re1 + "\u7684\u6743\u9650\uff0c\u4e0d\u5141\u8bb8\u5bf9\u5e94\u7ed3\u8f6c");
		}
	}

	@Override
	public List<Voucher> getVouchers(Map data) {
		return null;
	}

	/**
	 * Throws a BusinessException when no lines were built, then drops every line without a cost
	 * code. Credit lines from getVoucherLine never set that key, so only debit lines remain. If
	 * the filter empties the list, it throws again.
	 */
	@Override
	public Map getVoucherDetail(Map data) {
		Map voucherMap = getVoucherMap(data);
		List vouLines = (List) voucherMap.get(getMapping("vouLine"));
		if (vouLines == null || vouLines.size() == 0)
			throw new com.meltavan.platform.exception.BusinessException("\u7ed3\u8f6c\u91d1\u989d\u4e3a0\uff0c\u4e0d\u9700\u8981\u7ed3\u8f6c\u6210\u672c\uff01");
		// 过滤无效数据
		Iterator iterator = vouLines.iterator();
		Map vouline = null;
		while (iterator.hasNext()) {
			vouline = (Map) iterator.next();
			if (vouline.get(getMapping("cCostCode")) == null) {
				iterator.remove();
			}
		}

		if (vouLines == null || vouLines.size() == 0)
			throw new com.meltavan.platform.exception.BusinessException("\u7ed3\u8f6c\u91d1\u989d\u4e3a0\uff0c\u4e0d\u9700\u8981\u7ed3\u8f6c\u6210\u672c\uff01");

		return voucherMap;
	}

	/**
	 * 转换凭证map为凭证实体
	 * 
	 * @param data
	 * @return
	 */
	private Voucher vouMap2Voucher(Map data) {
		// Fills the voucher header with fixed values (no attachments, empty cashier, transfer type
		// 105) and records the entering user as id^name. The lines are converted by
		// vouList2VouLine from the vouLine entry of the map.
		Voucher rtn = new Voucher();
		String summary = Constants.STR_TRANDFER_VOUCHER_MONTH;
		rtn.getHeader().setAffix("0"); // 附件数
		rtn.getHeader().setCashier(""); // 出纳
		String enter = SecurityService.getId() + "^" + SecurityService.getName();
		rtn.getHeader().setEnter(enter.trim()); // 填表人
		rtn.getHeader().setRemark(summary); // 说明默认成本结转
		rtn.getHeader().setType(MapUtils.getString(data, this.getMapping("vouType"))); // 凭证类别
		rtn.getHeader().setTrantype("105"); // 结转类型
		rtn.getHeader().setGenTranfVoucher("");
		rtn.getConfig().setCurcheck("1");
		rtn.getBody().getVoucherLines().addAll(vouList2VouLine((List) data.get(getMapping("vouLine"))));
		return rtn;
	}

	/**
	 * 获取由“凭证模板实现类”使用的凭证集合
	 * 
	 * @param data
	 *            模板提交的数据
	 * @return Map
	 */
	@Override
	protected Map getVoucherMap(Map data) {
		// The steps run in a fixed order: structures are compared before the leaf arrays are
		// resolved, which is what lets getPlmonthVoucherLine index the three arrays in parallel.
		// Rights are checked before any balance is read. placctMap is placed in data before the
		// lines are built, because getVoucherLine reads it.
		DbSvr dbSvr = DbSvr.getDbService(null);
		String cAcctCodeStore = AcctUtil.getFullCode(MapUtils.getString(data, storeAcct));
		String cAcctCodeProfit = AcctUtil.getFullCode(MapUtils.getString(data, profitAcct));
		String cAcctCodeCost = AcctUtil.getFullCode(MapUtils.getString(data, costAcct));
		// As PlmonthSavePlugin requires, the three accounts must have the same structure.
		String structure = AcctUtil.getAcctStructure(dbSvr, MapUtils.getString(data, storeAcct));
		if (!structure.equals(AcctUtil.getAcctStructure(dbSvr, MapUtils.getString(data, profitAcct)))
				|| !structure.equals(AcctUtil.getAcctStructure(dbSvr, MapUtils.getString(data, costAcct))))
			throw new CodeException("finance_gl_autotrans_plmonth.acctCheckStructure", new String[] { MapUtils.getString(data, storeAcct),
					MapUtils.getString(data, profitAcct), MapUtils.getString(data, costAcct) });
		// Each array holds the leaf GUIDs under the submitted account code.
		String[] storeAcctGuid = AcctUtil.getAcctGUIDLeafArray(dbSvr, cAcctCodeStore);
		String[] profitAcctGuid = AcctUtil.getAcctGUIDLeafArray(dbSvr, cAcctCodeProfit);
		String[] costAcctGuid = AcctUtil.getAcctGUIDLeafArray(dbSvr, cAcctCodeCost);
		// 检查权限
		String[] yearMonth = getYearMonth(data);
		String year = yearMonth[0];
		String month = yearMonth[1];
		this.checkDataRight(dbSvr, storeAcctGuid, profitAcctGuid, year, month);
		Map voucher = this.initVoucher(MapUtils.getString(data, "vouchtype"));
		voucher.put(this.getMapping("storeacct"), MapUtils.getString(data, storeAcct)); // 凭证设置商品科目
		voucher.put(this.getMapping("profitacct"), MapUtils.getString(data, profitAcct)); // 凭证设置主营业务收入科目
		voucher.put(this.getMapping("costacct"), MapUtils.getString(data, costAcct)); // 凭证设置主营业务成本科目
		voucher.put(this.getMapping("yearmonth"), data.get("yearmonth")); // 凭证设置年月
		// check_plmonth is copied from the data; getPlmonthVoucherLine treats a missing value as
		// true.
		voucher.put(this.getMapping("check_plmonth"), data.get("check_plmonth"));
		Map comData = AcctUtil.getPlMonthAccount(dbSvr, cAcctCodeStore, cAcctCodeProfit, cAcctCodeCost);
		data.put("placctMap", comData);
		List voucherLines = getPlmonthVoucherLine(dbSvr, storeAcctGuid, profitAcctGuid, costAcctGuid, data);
		voucher.put(this.getMapping("vouLine"), voucherLines);
		return voucher;
	}

	/**
	 * The parent sees every key first; the three account keys are matched ignoring case and
	 * additionally stored here for getVoucherMap.
	 */
	@Override
	public void setValue(String key, String value) {
		super.setValue(key, value);
		if ("storeAcct".equalsIgnoreCase(key))
			this.storeAcct = value;
		else if ("profitAcct".equalsIgnoreCase(key))
			this.profitAcct = value;
		else if ("costAcct".equalsIgnoreCase(key))
			this.costAcct = value;
	}

	/**
	 * Matches the trantype "105" that vouMap2Voucher writes into the header.
	 */
	@Override
	protected String getTransType() {
		return "105";
	}

	/**
	 * Same summary text as every line built by getVoucherLine.
	 */
	@Override
	protected String getRemark(Map data) {
		return Constants.STR_TRANDFER_VOUCHER_MONTH;
	}
}
