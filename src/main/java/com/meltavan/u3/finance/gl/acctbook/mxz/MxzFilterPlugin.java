/*
 * Builds the detail ledger for one account over a period or date range when the form submits. init
 * reads the filter from the bus, resolves the range, loads the account row and writes derived
 * values back to the bus. doSubmitAction then loads opening balances and runs the voucher-line
 * SQL, rewritten for the display options and wrapped in a data-right filter. In month-sum mode,
 * getMonthSumMap totals the lines and fills vouLineMap, and the month loop emits opening, line,
 * period-total and year-total rows. Otherwise the lines go through SplitAndAdd and addSumRows, and
 * addInitAndEnd adds running balances. Every later method reads fields set in init, so init must
 * run first on each submit.
 */
package com.meltavan.u3.finance.gl.acctbook.mxz;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.SplitAndAdd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MxzFilterPlugin extends SqlPlugin implements SubmitListener{

	/**
	 * Current bus action; "exportAll" makes updateForm refresh only print info and stops
	 * doSubmitAction from pushing rows to the grid.
	 */
	private String action;
	/** 是否为纳税明细账 **/
	private Boolean isTx;
	/**
	 * "byDate" selects the start/end date filter; any other value, including null, selects the
	 * period filter.
	 */
	private String radio1;
	/**
	 * Start and end of the range, resolved in init; they bound the month iteration and are used in
	 * the print text.
	 */
	private Number sYear;
	private Number sMonth;
	private Number eYear;
	private Number eMonth;
	private String startDate;
	private String endDate;
	/**
	 * System opening period and current period from Util.getSystemDate, also echoed onto the bus
	 * in init.
	 */
	private Number iInitYear;
	private Number iInitMonth;
	private Number curYear;
	private Number curMonth;
	private String cAcctCode;
	private String cAcctName;
	private String cAcctFullName;
	private String cFullCode;
	private String iBalanceDir;
	private String cCurGUID;// 原币ID
	private String cUomGUID;// 计量单位ID
	private boolean sort;// 是否排除原币本位币
	private String bz;
	private String uom;// 数量单位
	private String include;
	
	private String showOppAcct;
	private String showOppAccName;
	private String showTranDate;
	private String ShowSettleType;
	
	private String showAcct;
	private String monthSum;
	/**
	 * Voucher lines grouped under cAcctCode:iYear:iMonth; rebuilt by each getMonthSumMap call and
	 * read only for leaf accounts in the month loop.
	 */
	private Map<String, List> vouLineMap;
	/**
	 * Reset to true by init and cleared once a voucher line or a nonzero opening or year-to-date
	 * amount is seen.
	 */
	private boolean noIH;
	private String showAcctFullName;
	
	/**
	 * Ignores every key and value.
	 */
	@Override
	public void setValue(String key, String value) {
	}
	
	/**
	 * Only meaningful after doSubmitAction has run for the current request.
	 */
	public boolean noInitAndHappen(){
		return noIH;
	}

	/**
	 * Throws BusinessException when the account code is missing, the start period is after the
	 * end, the account row is not found, or include is "1" and the start lies after the current
	 * system period.
	 */
	private void init(DataMsgBus bus) {
		cAcctCode = bus.getString("cAcctCode");
		if (cAcctCode == null)
			throw new BusinessException("科目为空");
		isTx = Util.isTx(bus);
		
		// Any value other than "1", including a missing one, sends "false".
		if ("1".equals(bus.getString("radio3"))) {
			bus.send("firstLvSplit", "true");
		} else {
			bus.send("firstLvSplit", "false");
		}
		// Captured here because getInitList may later remove cCurGUID from the bus in month-sum
		// mode.
		String busCurGUID = bus.getString("cCurGUID");
		action = bus.getCurrentAction();

		showOppAcct = bus.getString("showOppAcct");
		showOppAccName = bus.getString("showOppAccName");
		showTranDate = bus.getString("showTranDate");
		
		showAcct = bus.getString("showAcct");
		monthSum = bus.getString("monthSum");

		Map systemDate = Util.getSystemDate();
		iInitYear = (Number) systemDate.get("iInitYear");
		iInitMonth = (Number) systemDate.get("iInitMonth");
		curYear = (Number) systemDate.get("iYear");
		curMonth = (Number) systemDate.get("iMonth");
		bus.send("iInitYear", iInitYear);
		bus.send("iInitMonth", iInitMonth);
		bus.send("curYear", curYear);
		bus.send("curMonth", curMonth);

		radio1 = bus.getString("radio1");
		if ("byDate".equals(radio1)) {
			startDate = bus.getString("startDate");
			endDate = bus.getString("endDate");
			Map startDateMap = DateUtil.getDateMap(startDate);
			Map endDateMap = DateUtil.getDateMap(endDate);
			sYear = (Number) startDateMap.get("year");
			sMonth = (Number) startDateMap.get("month");
			eYear = (Number) endDateMap.get("year");
			eMonth = (Number) endDateMap.get("month");
		} else {
			String periodStr = bus.getString("period");
			if (StringUtil.isNotBlank(periodStr)) {
				// A value such as "yyyy.mm" is split on the dot; start and end both become that
				// single period. Non-numeric parts make parseShort throw NumberFormatException.
				String[] ss = periodStr.split("[.]");
				sYear = Short.parseShort(ss[0]);
				eYear = Short.parseShort(ss[0]);
				sMonth = Short.parseShort(ss[1]);
				eMonth = Short.parseShort(ss[1]);
				bus.send("sYear", sYear);
				bus.send("eYear", eYear);
				bus.send("sMonth", sMonth);
				bus.send("eMonth", eMonth);
			} else {
				// This path requires all four values on the bus; a null or blank one makes
				// parseShort throw.
				sYear = Short.parseShort(bus.getString("sYear"));
				sMonth = Short.parseShort(bus.getString("sMonth"));
				eYear = Short.parseShort(bus.getString("eYear"));
				eMonth = Short.parseShort(bus.getString("eMonth"));
			}
		}
		// A positive result means the start period is later than the end period.
		if (DateUtil.periodCompare(sYear, sMonth, eYear, eMonth) > 0)
			throw new BusinessException("开始期间大于结束期间");

		Map acctInfo = (Map)this.getDbService().queryFirstRow(
				"finance_gl_acctbook_account.getAcctInfoByCode", bus);
		if(acctInfo == null){
			throw new BusinessException("该科目不存或已被禁用!");
		}

		if (acctInfo == null)
			throw new BusinessException("科目为空");

		// These four columns must be non-null in the account row, or toString throws
		// NullPointerException.
		cAcctName = acctInfo.get("cAcctName").toString();
		cAcctFullName = acctInfo.get("cAcctFullName").toString();
		cFullCode = acctInfo.get("cFullCode").toString();
		iBalanceDir = acctInfo.get("iBalanceDir").toString();

		// sort ends up false only when the account and the bus both carry a currency and
		// Util.isNative returns blank for the bus currency; every other case gives true.
		cCurGUID = (String) acctInfo.get("cCurGUID");
		if (StringUtil.isNotBlank(cCurGUID) && StringUtil.isNotBlank(busCurGUID)) {
			if (StringUtil.isBlank(Util.isNative(busCurGUID)))
				sort = false;
			else
				sort = true;
		} else
			sort = true;
		cUomGUID = (String) acctInfo.get("cUomGUID");

		bz = (String) acctInfo.get("cCurName");
		uom = (String) acctInfo.get("cUomName");

		include = bus.getString("include");
		if ("1".equals(include)) {
			if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0) {
				throw new BusinessException("所选期间无发生额!");
			}
		}

		// Both bounds are the account's own full code; this is the range handed to
		// Util.getSubAccountRange.
		bus.send("minNum", cFullCode);
		bus.send("maxNum", cFullCode);
		Util.getSubAccountRange(bus);
		
		this.noIH = true;
		showAcctFullName = bus.getString("showAcctFullName");
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// init must precede getInitList, because getInitList reads monthSum and radio1 and its
		// empty-list fallback uses the account fields.
		init(bus);

		List initList = getInitList(bus);

		List datas = null;

		String vouLineSqlKey = null;
		if ("byDate".toString().equals(radio1)) {
			vouLineSqlKey = "finance_gl_acctbook_mxz.4showOppAcctCodeAndName";
		} else {
			vouLineSqlKey = "finance_gl_acctbook_mxz.5showOppAcctCodeAndName";
		}

		String vouLineSql = DbSvr.getSQL(vouLineSqlKey);

		// String.replace rewrites every " order by " occurrence, so " order by X" becomes " order
		// by acctCode, X" and one account's lines stay together.
		if ("true".equals(monthSum)) {
			vouLineSql = vouLineSql.replace(" order by ",
					" order by acctCode, ");
		}

		// "2" swaps the name function for an empty literal, "0" switches to the code-only
		// function, and otherwise showAcctFullName "true" switches to the full-name function that
		// also takes cVouGUID. Each replace is literal, so SQL text without the exact substring is
		// left unchanged.
		if ("2".equals(showOppAccName)) {
			vouLineSql = vouLineSql.replace(
					"[dbo].fn_getKmCodeNames2(cOppAcctGUID,',')", "''");
		} else if ("0".equals(showOppAccName)) {
			vouLineSql = vouLineSql.replace("fn_getKmCodeNames2",
					"fn_getKmCodes");
		} else if ("true".equals(showAcctFullName)) {
			vouLineSql = vouLineSql
					.replace(
							"fn_getKmCodeNames2(cOppAcctGUID,',')",
							"fn_getKmCodeFullNames3(cOppAcctGUID,',',cVouGUID)");
		}

		// The data-right filter wraps the SQL before bus parameters are bound; the bus may already
		// have been trimmed by getInitList.
		Eso queryEso = createSql(RightConstructSqlPlugin.getInstance()
				.getDataRightSqlBySql(vouLineSql)).getEso(bus);
		List<Map> vouLineList = this.getDbService().executeQuery(queryEso);//获取期间内的明细账凭证
		
		if(vouLineList != null && !vouLineList.isEmpty()){
			this.noIH = false;
		}
		
		if ("true".equals(monthSum)) {
			List monthList = new ArrayList();
			Map<String, Map> monthSumMap = getMonthSumMap(vouLineList);
			for (Object obj : initList) {
				
				Map map = (Map) obj;
				
				if(this.noIH && (MathUtil.getMapValue(map, "iInitAMT").compareTo(MathUtil.zero) != 0 || MathUtil.getMapValue(map, "iYearCreditAMT").compareTo(MathUtil.zero) != 0 || MathUtil.getMapValue(map, "iYearDebitAMT").compareTo(MathUtil.zero) != 0)){
					this.noIH = false;
				}
				
				String iLeaf = String.valueOf(map.get("iLeaf"));
				String acctCCurGUID = (String) map.get("cCurGUID");
				String acctCUomGUID = (String) map.get("cUomGUID");

				String balanceDir = map.get("iBalanceDir").toString();

				Map<String, BigDecimal> monthDataMap = new HashMap<String, BigDecimal>();
				Iterator itPeriod = DateUtil
						.createPeriodIterator(sYear, sMonth, eYear, eMonth);
				while (itPeriod.hasNext()) {
					Map periodMap = (Map) itPeriod.next();
					// When a period starts a new year, the year-to-date credit and debit fields
					// are dropped so accumulation restarts. Because iYear is overwritten right
					// after, only the first month of each new year triggers this: in a range from
					// month 11 of year Y to month 2 of Y+1, only month 1 of Y+1 does.
					if(!periodMap.get("iYear").toString().equals(String.valueOf(map.get("iYear")))){
						MapUtil.remove(map, "{iYearCredit}:{iYearDebit}");
					}
					MapUtil.copy(periodMap, map, "iYear:iMonth");
					
					// Same key shape as getMonthSumMap and vouLineMap, so the lookups line up.
					String key = Key.getKey(map, "cAcctCode:iYear:iMonth");
					Map monMxzSum = monthSumMap.get(key);
					
					// The opening row takes map's current iInit as its iEnd, which after the
					// previous month's updates is the balance carried forward.
					Map initMap = new HashMap<String, BigDecimal>();
					initMap.put("cSummary", "期初余额");
					MapUtil.copyTo(map, initMap, "cAcctCode:cAcctName:cAcctFullName:{iYearCredit}:{iYearDebit}",
							acctCCurGUID, acctCUomGUID);
					MapUtil.copyTo(map,
							"iYear:iMonth:{iInit}",
							initMap, "year:month:{iEnd}",
							acctCCurGUID, acctCUomGUID);
					MathUtil.addDirByInit(initMap,
							"iEnd", balanceDir);
					
					boolean monthNoMxz = true;
					List vouList = null;
					// Leaf accounts list individual voucher lines with a running balance; non-leaf
					// accounts use only the month aggregate, which includes sub-account amounts
					// rolled up by getMonthSumMap.
					if ("1".equals(iLeaf)) {
						vouList = vouLineMap.get(key);
						if (vouList != null && !vouList.isEmpty()) {
							monthNoMxz = false;
							for (Object vouObj : vouList) {
								Map vouMap = (Map) vouObj;

								// Updating iInit before copying it into the line's iEnd makes each
								// line show the balance after its own amounts.
								MathUtil.calculate(map,
										"iInit", vouMap, map, "iInit",
										balanceDir);
								// 累加本期数据
								MathUtil.addTo(vouMap,
										monthDataMap,
										"{iCredit}:{iDebit}",
										acctCCurGUID, acctCUomGUID);
								MathUtil.addTo(vouMap,
										"{iCredit}:{iDebit}",
										map,
										"{iYearCredit}:{iYearDebit}",
										acctCCurGUID, acctCUomGUID);

								MapUtil.copyTo(map, "{iInit}",
										vouMap, "{iEnd}",
										acctCCurGUID, acctCUomGUID);
								MathUtil.addDirByEnd(vouMap,
										balanceDir);
							}
						}
					} else {
						MathUtil.calculate(map,
								"iInit", monMxzSum, map, "iInit",
								balanceDir);
						MathUtil.addTo(monMxzSum,
								monthDataMap,
								"{iCredit}:{iDebit}",
								acctCCurGUID, acctCUomGUID);
						MathUtil.addTo(monMxzSum,
								"{iCredit}:{iDebit}",
								map,
								"{iYearCredit}:{iYearDebit}",
								acctCCurGUID, acctCUomGUID);
					}
					// Totals come from monMxzSum, while the ending balance is map's iInit after
					// the month's lines.
					Map monthMap = new HashMap<String, BigDecimal>();
					monthMap.put("cSummary", "本期合计");
					MapUtil.copyTo(monMxzSum,
							monthMap,
							"{iCredit}:{iDebit}",
							acctCCurGUID, acctCUomGUID);
					MapUtil.copyTo(map,
							"cAcctCode:cAcctName:cAcctFullName:iYear:iMonth:{iInit}",
							monthMap,
							"cAcctCode:cAcctName:cAcctFullName:year:month:{iEnd}",
							acctCCurGUID, acctCUomGUID);
					MathUtil.addDirByEnd(monthMap, balanceDir);

					// monthNoMxz stays true for non-leaf accounts, so for them only the three zero
					// amounts decide whether the month is hidden.
					boolean noShow = "1"
							.equals(bus.getString("noShow1"));
					if (noShow
							&& monthNoMxz
							&& MathUtil.getMapValue(monthMap, "iDebitAMT")
									.compareTo(MathUtil.zero) == 0
							&& MathUtil.getMapValue(monthMap, "iCreditAMT")
									.compareTo(MathUtil.zero) == 0
							&& MathUtil.getMapValue(monthMap, "iEndAMT")
									.compareTo(MathUtil.zero) == 0) {

					} else {
						// Year-to-date credit and debit come from the running map totals; the
						// ending balance and direction are copied from the period-total row.
						Map yearMap = new HashMap<String, BigDecimal>();
						yearMap.put("cSummary", "本年累计");
						MapUtil.copy(map, "cAcctCode:cAcctName:cAcctFullName:iYear:iMonth",
								yearMap, "cAcctCode:cAcctName:cAcctFullName:year:month");
						MapUtil.copyTo(map, "{iYearCredit}:{iYearDebit}",
								yearMap, "{iCredit}:{iDebit}",
								acctCCurGUID, acctCUomGUID);
						MapUtil.copyTo(monthMap, yearMap, "{iEnd}:iEndDir", acctCCurGUID, 
								acctCUomGUID);

						// Row order per month: opening balance, voucher lines, period total, year
						// total.
						monthList.add(initMap);

						if (vouList != null && !vouList.isEmpty()) {
							monthList.addAll(vouList);
						}

						monthList.add(monthMap);
						monthList.add(yearMap);
					}
				}
			}
			datas = monthList;
		} else {
			
			// Only the first opening row is used; getInitList never returns an empty list, so
			// get(0) is always available.
			Map map = (Map)initList.get(0);
			if(this.noIH && ((MathUtil.getMapValue(map, "iInitAMT").compareTo(MathUtil.zero) != 0) || (MathUtil.getMapValue(map, "iYearCreditAMT").compareTo(MathUtil.zero) != 0) || (MathUtil.getMapValue(map, "iYearDebitAMT").compareTo(MathUtil.zero) != 0))){
				this.noIH = false;
			}

			// The split lines get summary rows first, so addInitAndEnd can fill those rows'
			// balances from the preceding voucher line.
			datas = this.addSumRows(new SplitAndAdd().doSplit(
					vouLineList, bus));

			this.addInitAndEnd(
					(Map) initList.get(0), datas);
		}

		FormatUtil.outputFormat(datas);

		this.updateForm(form, bus);

		// Results are always sent on the bus; the grid widget is skipped only for exportAll.
		bus.send("queryResult", datas);
		
		if (!"exportAll".equals(action)) {
			form.updateWidgetValue("mxzgrid", datas, bus);
		}
		
	}
	
	/**
	 * 将明细账按月份/科目编码合计，同时按相同 key 收集凭证行
	 * 
	 * @return key 为 cAcctCode:iYear:iMonth 的合计数据
	 */
	public Map<String, Map> getMonthSumMap(List<Map> dataList) {
		// Each voucher line is stored once under its own key, while its amounts are also added
		// under every superior account's key. Parent keys therefore appear only in the totals map.
		vouLineMap = new HashMap<String, List>();
		Map<String, Map> montSumMap = new TreeMap<String, Map>(new MapUtil.MyComparator());
		String conFields = "iCreditAMT:iCreditAMT_F:iCreditQTY:iDebitAMT:iDebitAMT_F:iDebitQTY";
		for (Map data : dataList) {
			// 水平合计--------------------
			String dataKey = Key.getKey(data, "cAcctCode:iYear:iMonth");
			Map dataSum = montSumMap.get(dataKey);
			// The first line for a key copies the six amount fields; later lines for that key are
			// added to them.
			if (dataSum == null) {
				HashMap map = new HashMap();
				MapUtil.copy(data, map, conFields);
				montSumMap.put(dataKey, map);
			} else {
				MathUtil.addTo(data, dataSum, conFields,
						(String) data.get("cCurGUID"),
						(String) data.get("cUomGUID"));
			}
			List mxzList = vouLineMap.get(dataKey);
			if (mxzList == null) {
				mxzList = new ArrayList();
				vouLineMap.put(dataKey, mxzList);
			}
			mxzList.add(data);

			// 垂直合计---------------------
			String[] accts = Util.getSupAcctCodes(data.get("cFullCode")
					.toString());

			if (accts != null && accts.length > 0) {
				for (String kmCode : accts) {

					int idx = dataKey.indexOf(":");
					dataKey = kmCode + dataKey.substring(idx);

					Map sumMap = montSumMap.get(dataKey);
					if (sumMap == null) {
						HashMap map = new HashMap();
						MapUtil.copy(data, map, conFields);
						montSumMap.put(dataKey, map);
					} else {
						MathUtil.addTo(data, sumMap, conFields,
								(String) data.get("cCurGUID"),
								(String) data.get("cUomGUID"));
					}
				}
			}
		}

		return montSumMap;
	}

	@SuppressWarnings("unchecked")
	private List<Map> getInitList(DataMsgBus bus) {

		// Month-sum mode drops the level bounds and currency filter from the shared bus. This also
		// affects the voucher query that doSubmitAction runs later with the same bus.
		if ("true".equals(monthSum)) {
			bus.remove("minLevel");
			bus.remove("maxLevel");
			bus.remove("cCurGUID");
			bus.send("showForBidden", 2);
		}

		List initList = null;
		if ("byDate".equals(radio1))
			initList = InitUtil
					.getAcctInitListByDate(
							"finance_gl_acctbook_basic.getAcctInit_byPeriod",
							"finance_gl_acctbook_basic.getAcctVouSum_byDate",
							"cAcctCode", bus);
		else
			initList = InitUtil
					.getAcctInitListByPeriod(
							"finance_gl_acctbook_basic.getAcctInit_byPeriod",
							"finance_gl_acctbook_basic.getAllVouSum_byPeriod",
							"cAcctCode", bus);

		// A placeholder row with a balanced ("平") direction keeps later get(0) calls and the month
		// loop working when no opening data exists.
		if (initList.isEmpty()) {
			Map initMap = new HashMap<String, BigDecimal>();
			initMap.put("cAcctCode", cAcctCode);
			initMap.put("cAcctName", cAcctName);
			initMap.put("cAcctFullName", cAcctFullName);
			initMap.put("iBalanceDir", iBalanceDir);
			initMap.put("iInitDir", "平");
			initList.add(initMap);
		}
		return initList;
	}

	/**
	 * 根据不同的分组条件加入合计行
	 */
	private List<Map> addSumRows(List<Map> lists) {

		String sumFields = "iDebitAMT;iCreditAMT;iDebitAMT_F;iCreditAMT_F;iDebitQTY;iCreditQTY";

		SumRowPlugin srPlugin4Year = new SumRowPlugin();// 累计
		srPlugin4Year.setGroupKey("period");
		srPlugin4Year.setRoundKey("iYear");
		srPlugin4Year.setValue("cSummary", "本年累计");
		srPlugin4Year.setValue("sum", sumFields);

		SumRowPlugin srPlugin4Month = new SumRowPlugin();// 本期合计
		srPlugin4Month.setGroupKey("period");
		srPlugin4Month.setValue("cSummary", "本期合计");
		srPlugin4Month.setValue("sum", sumFields);

		if ("byDate".equals(radio1)) {

			SumRowPlugin srPlugin4DayMonth = new SumRowPlugin(); // 本日合计
			srPlugin4DayMonth.setGroupKey("dVouDate");
			srPlugin4DayMonth.setValue("sum", sumFields);
			srPlugin4DayMonth.setValue("cSummary", "本日合计");

			srPlugin4Month.mountPlugin(srPlugin4DayMonth);// 挂载天合计
		}

		srPlugin4Year.mountPlugin(srPlugin4Month);// 挂载月合计

		return srPlugin4Year.doResult(null, null, lists);// 计算累计
	}

	@SuppressWarnings({ "serial", "unchecked" })
	public void addInitAndEnd(Map initMap, List<Map> dataList) {
		// 期初行
		Map initData = new HashMap();
		initData.put("cSummary", "期初余额");
		initData.put("cAcctCode", this.cAcctCode);
		initData.put("cAcctName", this.cAcctName);
		initData.put("cAcctFullName", this.cAcctFullName);
		
		MapUtil.copyTo(initMap, "{iInit}:iInitDir", initData, "{iEnd}:iEndDir",
				cCurGUID, cUomGUID);
		MathUtil.addUP(initData, "iEnd", cCurGUID, cUomGUID);

		// 本期合计行
		if ((dataList == null || dataList.size() == 0)
				&& (MathUtil.getMapValue(initMap, "iYearDebitAMT")
						.compareTo(MathUtil.zero) != 0 || MathUtil.getMapValue(
						initMap, "iYearCreditAMT").compareTo(MathUtil.zero) != 0)) {

			Map sumData = new HashMap();
			sumData.put("cSummary", "本期合计");
			sumData.put("cAcctCode", this.cAcctCode);
			sumData.put("cAcctName", this.cAcctName);
			sumData.put("cAcctFullName", this.cAcctFullName);
			dataList.add(sumData);

			// 本年累计行
			Map sumData2 = new HashMap();
			sumData2.put("cSummary", "本年累计");
			sumData2.put("cAcctCode", this.cAcctCode);
			sumData2.put("cAcctName", this.cAcctName);
			sumData2.put("cAcctFullName", this.cAcctFullName);
			dataList.add(sumData2);
		}

		if (dataList != null && !dataList.isEmpty()) {

			Map lastVou = null;

			Map erMap = new HashMap();
			for (Map data : dataList) {

				String cVouGUID = (String) data.get("cVouGUID");
				if (StringUtil.isNotBlank(cVouGUID)) {

					if ("true".equals(showAcct))
						data.put("cAcctName", data.get("cAcctDispName"));

					MathUtil.calculate(initMap, "iInit",
							data, initMap, "iInit", iBalanceDir);
					MapUtil.copyTo(initMap, "{iInit}", data,
							"{iEnd}", cCurGUID, cUomGUID);

					MathUtil.addDirByEnd(data, iBalanceDir);
					MathUtil.addUP(data, "iEnd", cCurGUID, cUomGUID);

					MathUtil.addER(data, erMap);

					lastVou = data;
				} else {
					
					String cSummary = (String) data.get("cSummary");
					if ("本日合计".equals(cSummary)
							|| "本期合计".equals(cSummary)
							|| "本年累计".equals(cSummary)) {
						
						if(lastVou == null){
							MapUtil.copyTo(initData, data, "{iEnd}:iEndDir:iEndUP",
									cCurGUID, cUomGUID);
						}else{
							MapUtil.copyTo(lastVou, data, "{iEnd}:iEndDir:iEndUP",
									cCurGUID, cUomGUID);
						}
						
						// 纠正累计 iYearDebit / iYearCredit
						if ("本年累计".equals(cSummary)
								&& (lastVou==null || lastVou.get("iYear").toString().equals(sYear.toString()))) {
							MathUtil.addTo(initMap,
									"{iYearDebit}:{iYearCredit}", data,
									"{iDebit}:{iCredit}", cCurGUID, cUomGUID);
						}

						MathUtil.addUP(data, "iDebit:iCredit", cCurGUID, cUomGUID);
					}
				}
			}
		}
		dataList.add(0, initData);
	}

	/**
	 * JavaScript snippets are collected in js and run once at the end, so one executeJs call
	 * applies all column and widget changes.
	 */
	public void updateForm(AbstractForm form, DataMsgBus bus) {
		if ("exportAll".equals(action)) {
			updatePrintInfo(bus);
			return;
		}

		StringBuilder js = new StringBuilder();

		// The account caption widget is updated only on the daily-ledger form during a filter
		// action.
		if ("filter".equals(action)
				&& "finance_gl_acctbook_daily".equals(form.getId()))
			form.updateWidgetValue("kemu", "[" + cAcctCode
					+ "]"
					+ ("true".equals(this.showAcctFullName) ? this.cAcctFullName
							: this.cAcctName));

		if ("filter".equals(action) || "update".equals(action)) {
			form.updateWidgetValue("bz", bz, bus);

			// The quantity-unit widget is shown only when the account has a unit.
			if (cUomGUID == null) {
				js.append("w('uom').hiding();");
				form.updateWidgetValue("uom", "", bus);
			} else {
				js.append("w('uom').showing();");
				form.updateWidgetValue("uom", uom, bus);
			}

			List formaterData = new ArrayList();
			// With the opposite-account column shown, the format selector is disabled and given
			// the list built with no currency or unit.
			if ("true".equals(showOppAcct)) {
				js.append("PT.wid('geshi').setDisabled(true);");
				formaterData = Util.getGridFormatorList(null, null, true);
				form.updateWidgetLocalData("geshi", formaterData);
			} else {
				js.append("PT.wid('geshi').setDisabled(false);");
				formaterData = Util.getGridFormatorList(cCurGUID, cUomGUID,
						sort);
				form.updateWidgetLocalData("geshi", formaterData);
			}

			// 是否显示对方科目名称---------------
			if ("true".equals(showOppAcct)) {
				js.append("w('mxzgrid').hideColumnByName('OppAcctName',false);");
			} else {
				js.append("w('mxzgrid').hideColumnByName('OppAcctName',true);");
			}

			// 是否显示交易日期---------------
			if ("true".equals(showTranDate)) {
				js.append("w('mxzgrid').hideColumnByName('dTranDate',false);");
			} else {
				js.append("w('mxzgrid').hideColumnByName('dTranDate',true);");
			}

			if ("true".equals(showAcct)) {
				js.append("w('mxzgrid').hideColumnByName(['cAcctCode','cAcctName'],false);");
			} else if ("false".equals(showAcct)) {
				js.append("w('mxzgrid').hideColumnByName(['cAcctCode','cAcctName'],true);");
			}
		}

		if ("filter".equals(action) || "update".equals(action)
				|| "query".equals(action)) {

			// The period selector is locked only on the detail-ledger form while month sums are
			// on.
			if (form.getId().equals("finance_gl_acctbook_mxz")) {// 明细账

				if ("true".equals(monthSum))
					js.append("w('period').setDisabled(true);");
				else
					js.append("w('period').setDisabled(false);");
			}

			if ("byDate".equals(radio1)) {
				form.updateWidgetValue("qijian",
						Util.getQijianByDate(startDate, endDate), bus);
			} else {
				form.updateWidgetValue("qijian",
						Util.getQijianByPeriod(sYear, sMonth, eYear, eMonth),
						bus);
			}

			updatePrintInfo(bus);
			form.updateWidgetValue("printtitle",
					bus.getString("printtitle"), bus);
			form.updateWidgetValue("printmemo", bus.getString("printmemo"),
					bus);
		}
		
		form.executeJs(js.toString());
	}

	/**
	 * Column sets: currency plus unit adds exchange-rate, quantity, unit-price and foreign-amount
	 * columns; currency alone adds the rate and foreign amounts; unit alone adds quantity and unit
	 * price; neither gives plain amounts. The optional account, opposite-account and
	 * transaction-date columns are spliced in after the same positions in each set.
	 */
	public void setPrintInfo(DataMsgBus bus) {
		String printbottom = bus.getString("printbottom");
		bus.put("pt_control_printtitle", bus.getString("printtitle"));
		bus.put("pt_control_printmemo", bus.getString("printmemo"));
		bus.put("pt_control_printbottom", printbottom == null ? "" : printbottom);
		
		String acct = "";
		if ("true".equals(showAcct))
			acct = ",cAcctCode,cAcctName";
		
		String oppAcctName = "";
		if ("true".equals(showOppAcct)) {
			oppAcctName = ",OppAcctName";
		}
		
		String tranDate = "";
		if("true".equals(showTranDate)){
			tranDate = ",dTranDate";
		}

		String columnStr = null;

		if (cCurGUID != null && cUomGUID != null) {
			columnStr = "GRID_COLUMNNUM,month,day"
					+ acct
					+ ",voucherCode,cSummary"
					+ oppAcctName
					+ tranDate
					+ ",ER,iDebitQTY,iDebitUP,iDebitAMT_F,iDebitAMT,iCreditQTY,iCreditUP,iCreditAMT_F,iCreditAMT"
					+ ",iEndDir,iEndQTY,iEndUP,iEndAMT_F,iEndAMT";

		} else if (cCurGUID != null) {
			columnStr = "GRID_COLUMNNUM,month,day"
					+ acct
					+ ",voucherCode,cSummary"
					+ oppAcctName
					+ tranDate
					+ ",ER,iDebitAMT_F,iDebitAMT,iCreditAMT_F,iCreditAMT"
					+ ",iEndDir,iEndAMT_F,iEndAMT";
		} else if (cUomGUID != null) {
			columnStr = "GRID_COLUMNNUM,month,day"
					+ acct
					+ ",voucherCode,cSummary"
					+ oppAcctName
					+ tranDate
					+ ",iDebitQTY,iDebitUP,iDebitAMT,iCreditQTY,iCreditUP,iCreditAMT"
					+ ",iEndDir,iEndQTY,iEndUP,iEndAMT";

		} else {
			columnStr = "GRID_COLUMNNUM,month,day" + acct + ",voucherCode,cSummary"
					+ oppAcctName + tranDate + ",iDebitAMT,iCreditAMT,iEndDir,iEndAMT";
		}

		MxzGridPrintHeader.getInstance().parse(columnStr, bus);
	}
	
	public void updatePrintInfo(DataMsgBus bus){
		
		// The title suffix depends on whether init found a tax ledger; the local bz holds the memo
		// text and shadows the currency-name field read as this.bz.
		String printtitle = cAcctName + (isTx ? "纳税明细账":"明细账");
		String kmStr = "[" + cAcctCode + "]"
				+ ("true".equals(showAcctFullName) ? cAcctFullName : cAcctName);

		String qijian = "byDate".equals(radio1) ? Util.getQijianByDate(
				startDate, endDate) : Util.getQijianByPeriod(sYear, sMonth,
				eYear, eMonth);
		String bz = "科目:" + kmStr + "; 期间:" + qijian + "; 币种:"
				+ this.bz + "; ";
		// The unit part is appended only when the account has a unit GUID.
		if (StringUtil.isNotBlank(cUomGUID))
			bz += "数量单位:" + uom;
		
		bus.send("printtitle", printtitle);
		bus.send("printmemo", bz);
	}

}
