/*
 * Builds a multi-column assist-item detail ledger for one configured column set. On submit it
 * reads the filter from the DataMsgBus and loads the column accounts. It then builds three SQL
 * statements, sums the opening balances and loads the voucher lines. Each line is spread into its
 * account's column, period and year summary rows are added, and an opening-balance row with
 * running balances is put in front before the assistgrid widget is filled. Every step reads
 * instance fields set by init (period, analysis method, column map, assist keys, SQL strings), so
 * init must run first and getSqls must run before getInitMap and the voucher query. The analysis
 * method decides how columns behave: -1 (balance) keeps signed running balances per column, while
 * 1 (occurrence) drops opposite-side lines when xsjdfs is "false".
 */
package com.meltavan.u3.finance.gl.acctbook.multigeneralmxz;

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
import com.meltavan.u3.finance.gl.acctbook.util.AssistDynaSQL;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.ResultHandler;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 项目综合多栏辅助账明细账.
 *
 */
public class MultiGeneralMxzFilterPlugin extends SqlPlugin implements SubmitListener {

	private Boolean isTx;
	/** 操作 */
	private String action;
	/** 开始月 */
	private Number sMonth;
	/** 结束月*/
	private Number eMonth;
	/** 开始年*/
	private Number sYear;
	/** 结束年*/
	private Number eYear;
	
	/** 项目综合多栏账id */
	private String cMulColGUID;
	/** 项目综合多栏账名称 */
	private String cName;
	
	/** -1-余额分析  1-发生额分析   分析方法*/
	private String iAnalyMethod;

	/** 综合多栏明细 */
	private List<Map> mulAccts;
	/** 综合多栏设置 */
	private Map<String,Map> mulMap;
	/** 辅助核算项 */
	private List<Map> hsxm;
	
	/** 辅助核算项key，以:分隔 */
	private String itemsKey;
	/** 辅助核算项编码及名称key */
	private String itemsInfoKey;
	/** itemKey+cAcctCode */
	private String keys;


	/**
	 * 是否包含未过账(为1时只取已过账凭证)
	 */
	private String include;
	/** 项目期间累计前期发生 */
	private String xsjdfs;
	/** 显示期初余额及累计*/
	private String showEndBalance;

	/** 辅助账期初**/
	private String initZzSql;
	/** 辅助账发生额sql**/
	private String initVouSumSql;
	/** 查凭证的明细 sql**/
	private String queryVouSql;

	/** 各栏目本年累计列id，以:分隔 */
	private String mulLineYearIds;
	/** 各栏目列id，不含Year，以:分隔 */
	private String mulLineIds;

	/**
	 * Ignores plugin settings passed by key; every input this class uses is read from the bus in
	 * init.
	 */
	@Override
	public void setValue(String key, String value) {
	}

	/**
	 * Loads all per-request state into the fields, and doSubmitAction calls it first so later
	 * steps see this request's values. Short.parseShort throws NumberFormatException when any of
	 * the four year/month strings is missing or not numeric.
	 */
	public void init(DataMsgBus bus) {
		//操作方式：新建面板/查询
		action = bus.getCurrentAction();
		isTx = Util.isTx(bus);
		Util.isNative(bus);
		Util.getSubAccountRange(bus);
		//开始年
		sYear = Short.parseShort(bus.getString("sYear"));
		//结束年
		eYear = Short.parseShort(bus.getString("eYear"));
		//开始月
		sMonth = Short.parseShort(bus.getString("sMonth"));
		//结束月
		eMonth = Short.parseShort(bus.getString("eMonth"));

		// 传递年月信息
		Map systemDate = Util.getSystemDate();
		// Forwards the system's initial and current year and month to the page through the bus.
		bus.send("iInitYear", systemDate.get("iInitYear"));
		bus.send("iInitMonth", systemDate.get("iInitMonth"));
		bus.send("curYear", systemDate.get("iYear"));
		bus.send("curMonth", systemDate.get("iMonth"));

		cMulColGUID = bus.getString("cMulColGUID");
		//取项目综合多栏名称和分析方法
		Map oneRecorder = getDbService().getOneRecorder("select s.cName,s.iAnalyMethod from GL_MulColAcctBookSet s where s.cGUID=?", new Object[] { cMulColGUID });
		// A missing set record stops the query with a BusinessException before any column data is
		// read.
		if (oneRecorder == null) {
			throw new BusinessException("项目综合多栏账不存在,请重新设置!");
		}
		this.cName = oneRecorder.get("cName").toString();
		this.iAnalyMethod = oneRecorder.get("iAnalyMethod").toString();

		//综合多栏栏目（带数据权限）
		Eso eso = createSqlWithId("finance_gl_acctbook_multi_general.getMulColLineAccts").getEso(bus);
		// mulAccts, and everything derived from it (column ids, mulMap, grid columns), comes from
		// the data-right wrapped query.
		Eso dataRightSqlByEso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(eso);
		mulAccts = getDbService().executeQuery(dataRightSqlByEso);
		//mulLineYearIds,mulLineIds
		getMulLineIds();

		//收集栏目编码，建立栏目索引
		List<String> acctlist = new ArrayList<String>();
		mulMap = new HashMap();
		//用于显示栏目名称单选框
		String mulNameRadio = bus.getString("mulNameRadio");
		// Indexes each column row by cColCode; addDetails and getInitMap look columns up by a
		// row's cAcctCode, so every account code they see must be one of these column codes.
		// mulNameRadio "1" shows only the code, "2" shows "[code]name", and any other value keeps
		// the stored name.
		for (Object value : mulAccts) {
			String cColCode = ((Map) value).get("cColCode").toString();
			if ("1".equals(mulNameRadio)) {
				((Map) value).put("cColName", cColCode);
			} else if ("2".equals(mulNameRadio)) {
				((Map) value).put("cColName", "[" + cColCode + "]" + ((Map) value).get("cColName"));
			}
			mulMap.put(cColCode, (Map) value);
			acctlist.add(cColCode);
		}
		bus.send("acctlist", acctlist);
		//是否包含未过账：为1时只取已过账凭证
		include = bus.getString("include");
		//项目期间累计前期发生：false 否 true 是
		xsjdfs = bus.getString("xsjdfs");
		//显示期初余额及累计
		showEndBalance = bus.getString("showEndBalance");
		hsxm = bus.getList("hsxm");
		//辅助核算项key
		itemsKey = Key.getKeys(hsxm);
		// Pairs each assist code key with its name key by replacing "Code" with "Name", e.g.
		// cDeptCode gives cDeptCode:cDeptName.
		for (String key : itemsKey.split(":")) {
			if (itemsInfoKey == null) {
				itemsInfoKey = key + ":" + key.replace("Code", "Name");
			} else {
				itemsInfoKey += key + ":" + key.replace("Code", "Name");
			}
		}
		// Passed to InitUtil as the key for opening-balance rows: the assist item keys plus the
		// account.
		keys = itemsKey + ":" + "cAcctCode";
	}

	/**查询明细账数据并刷新页面*/
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Step order matters. init and getSqls fill the fields and SQL that later steps read.
		// addDetails must come before the merge, which sums the column fields it writes.
		// addSumRows must come before addInitAndEnd, which fills balances into the summary rows it
		// finds.
		init(bus);
		//第一步：数据处理
		getSqls(bus);
		//取期初
		Map initMap = getInitMap(bus);
		//查询凭证明细
		List queryData = getDbService().executeQuery(createSql(queryVouSql).getEso(bus));
		//按科目方向填写栏目列
		queryData = addDetails(queryData);
		//按凭证合并
		if ("true".equals(bus.getString("apzhz"))) {
			// Passes debit, credit and every column field as the fields to merge, and voucher id
			// plus assist keys as the grouping.
			queryData = ResultHandler.mergeVouLines(queryData, "{iCredit}:{iDebit}:" + mulLineIds, "cVouGUID:" + itemsKey);
		}
		//增加辅助项本期合计和本年累计(不包含期初余额)
		queryData = addSumRows(queryData);
		//增加期初余额行及余额列
		addInitAndEnd(initMap, queryData);
		//第二步：页面处理
		updateForm(form, bus);
		//第三步：数据返回页面
		FormatUtil.outputFormat(queryData);
		//返回查询结果
		bus.send("queryResult", queryData);
		// The final list has the opening-balance row first, then detail and summary rows in query
		// order.
		form.updateWidgetValue("assistgrid", queryData, bus);
	}

	/**根据结果集 加上期初行余额行*/
	public void addInitAndEnd(Map initMap, List<Map> queryData) {
		// Walks the rows once and carries running balances in initMap. Each detail row adds its
		// debit minus credit to iEndAMT, and to the foreign and quantity totals when the row has a
		// currency or unit; the sign gives the direction. Example: opening iEndAMT 100 and a row
		// with credit 150 leave -50, so iEndDir is 贷 and iEndAMT shows 50.
		Map initLine = new HashMap();
		initLine.put("cSummary", "期初余额");
		initLine.putAll(initMap);
		//期初行的借、贷方取本年累计借、贷
		MapUtil.copyTo(initMap, "{iYearDebit}:{iYearCredit}", initLine, "{iDebit}:{iCredit}", "*", "*");

		MathUtil.addDirByInit(initLine, "iEnd", "1");
		
		// Last detail row seen; summary rows copy balances from it, and it stays null until the
		// first detail row.
		Map upLine = null;
		for (Map currentLine : queryData) {
			//凭证明细行
			if (StringUtil.isNotBlank((String) currentLine.get("cVouGUID"))) {
				currentLine.get("iBalanceDir").toString();
				String curGUID = (String) currentLine.get("cCurGUID");
				String uomGUID = (String) currentLine.get("cUomGUID");

				//基本余额,外币余额，数量余额三栏
				BigDecimal preBase = MathUtil.addTo(MathUtil.subtract(currentLine, "iDebitAMT", "iCreditAMT"), initMap, "iEndAMT");
				//借贷余额方向
				int dirFlag = preBase.compareTo(BigDecimal.ZERO);
				// preMulBase turns a credit balance positive for display; the foreign and quantity
				// balances take the sign of the base amount, not their own.
				BigDecimal preMulBase = new BigDecimal(1);
				if (dirFlag < 0) {
					currentLine.put("iEndDir", "贷");
					preMulBase = new BigDecimal(-1);
				} else if (dirFlag == 0) {
					currentLine.put("iEndDir", "平");
				} else {
					currentLine.put("iEndDir", "借");
				}
				currentLine.put("iEndAMT", preBase.multiply(preMulBase));

				if (curGUID != null) {
					BigDecimal preForeign = MathUtil.addTo(MathUtil.subtract(currentLine, "iDebitAMT_F", "iCreditAMT_F"), initMap, "iEndAMT_F");
					currentLine.put("iEndAMT_F", preForeign.multiply(preMulBase));
				}

				if (uomGUID != null) {
					BigDecimal preQty = MathUtil.addTo(MathUtil.subtract(currentLine, "iDebitQTY", "iCreditQTY"), initMap, "iEndQTY");
					currentLine.put("iEndQTY", preQty.multiply(preMulBase));
				}

				// In balance analysis each column shows a running balance: the row's column
				// amounts are added into initMap's column totals, which are then copied back over
				// the row's own amounts.
				if ("-1".equals(iAnalyMethod)) {
					MathUtil.addTo(currentLine, initMap, mulLineIds, (String) initMap.get("cCurGUID"), (String) initMap.get("cUomGUID"));
					MapUtil.copy(initMap, currentLine, mulLineIds);
				}
				upLine = currentLine;
			} else {
				//汇总行
				String exp_y = "{iYearDebit}:{iYearCredit}";
				String exp_t = "{iDebit}:{iCredit}";
				// In occurrence analysis summary rows keep their own column sums from addSumRows
				// and only take the balance and direction from the last detail row. In balance
				// analysis their column values become that row's running column balances.
				if ("1".equals(iAnalyMethod)) {
					exp_y += ":" + mulLineYearIds;
					exp_t += ":" + mulLineIds;
					MapUtil.copyTo(upLine, currentLine, "{iEnd}:iEndDir", "*", "*");
				} else {
					MapUtil.copyTo(upLine, currentLine, "{iEnd}:iEndDir" + ":" + mulLineIds, "*", "*");
				}

				// Only year-to-date rows of the starting year, or one met before any detail row,
				// get the opening year totals added. iYearDebit/iYearCredit, plus each column's
				// Year field in occurrence analysis, map onto iDebit/iCredit and the column
				// fields; later years use the rows alone.
				if ("本年累计".equals(currentLine.get("cSummary")) //本年累计
					&& (upLine == null || upLine.get("iYear").toString().equals(sYear.toString()) ) //前面没有明细行 或者 年份等于开始年
				) {
					MathUtil.addTo(initMap, exp_y, currentLine, exp_t, (String) initMap.get("cCurGUID"), (String) initMap.get("cUomGUID"));
				}
			}
		}
		// Inserted last so the loop above runs only over query rows.
		queryData.add(0, initLine);
	}

	/**取期初值 */
	private Map getInitMap(DataMsgBus bus) {
		//按辅助核算分组取期初
		List<Map> result = InitUtil.getAssistInitListByPeriod(createSql(initZzSql), createSql(initVouSumSql), keys, bus);
		// Collapses all opening rows into one map. iEndAMT is the signed sum of iBalanceDir times
		// iInitAMT. Each column's AMT is the amount signed against that column's direction. The
		// year debit/credit totals and each column's YearAMT feed the year-to-date summary row.
		Map initMap = new HashMap();
		for (Map currentLine : result) {
			String cAcctCode = currentLine.get("cAcctCode").toString();
			String initDir = currentLine.get("iBalanceDir").toString();
			String curGUID = (String) currentLine.get("cCurGUID");
			String uomGUID = (String) currentLine.get("cUomGUID");
			//科目设置余额方向
			String dcDir = mulMap.get(cAcctCode).get("iDCDir").toString();

			BigDecimal amt= MathUtil.getMapValue(currentLine, "iInitAMT");
			BigDecimal foreign= MathUtil.getMapValue(currentLine, "iInitAMT_F");
			BigDecimal qty= MathUtil.getMapValue(currentLine, "iInitQTY");
			BigDecimal dirDq = new BigDecimal(initDir);
			// dirDq is the stored balance direction used as a sign; dir is +1 when that direction
			// matches the column's iDCDir and -1 otherwise. Example: column direction 1, row
			// direction -1 and iInitAMT 100 give iEndAMT -100 and column AMT -100.
			BigDecimal dir = initDir.equals(dcDir) ? new BigDecimal(1) : new BigDecimal(-1);

			//按分析方法计算各栏目本年累计
			BigDecimal iYearAmt;
			BigDecimal iYearAmt_F;
			BigDecimal iYearQty;

			BigDecimal credit= MathUtil.getMapValue(currentLine, "iYearCreditAMT");
			BigDecimal credit_F= MathUtil.getMapValue(currentLine, "iYearCreditAMT_F");
			BigDecimal creditqty= MathUtil.getMapValue(currentLine, "iYearCreditQTY");
			BigDecimal debit= MathUtil.getMapValue(currentLine, "iYearDebitAMT");
			BigDecimal debit_F= MathUtil.getMapValue(currentLine, "iYearDebitAMT_F");
			BigDecimal debitqty= MathUtil.getMapValue(currentLine, "iYearDebitQTY");
			// Balance analysis, or occurrence analysis with xsjdfs "true", uses the net year
			// movement on the column's side: debit 80 and credit 30 on a debit column give 50.
			// Plain occurrence analysis takes only that side's total (80).
			if ("-1".equals(iAnalyMethod)||"true".equals(xsjdfs)) {
				if (dcDir.equals("1")) {
					//科目余额方向为借：借-贷
					iYearAmt = debit.subtract(credit);
					iYearAmt_F = debit_F.subtract(credit_F);
					iYearQty = debitqty.subtract(creditqty);
				} else {
					//科目余额方向为贷：贷-借
					iYearAmt = credit.subtract(debit);
					iYearAmt_F = credit_F.subtract(debit_F);
					iYearQty = creditqty.subtract(debitqty);
				}
			} else {
				if (dcDir.equals("1")) {
					//科目余额方向为借，取借方累计
					iYearAmt = debit;
					iYearAmt_F = debit_F;
					iYearQty = debitqty;
				} else {
					//科目余额方向为贷，取贷方累计
					iYearAmt = credit;
					iYearAmt_F = credit_F;
					iYearQty = creditqty;
				}
			}

			MathUtil.addTo(amt.multiply(dirDq), initMap, "iEndAMT");
			MathUtil.addTo(debit, initMap, "iYearDebitAMT");
			MathUtil.addTo(credit, initMap, "iYearCreditAMT");
			MathUtil.addTo(amt.multiply(dir), initMap, cAcctCode + "AMT");
			MathUtil.addTo(iYearAmt, initMap, cAcctCode + "YearAMT");
			// Foreign and quantity totals are accumulated only for rows carrying a currency or
			// unit, so those keys may be absent from initMap.
			if (curGUID != null) {
				MathUtil.addTo(foreign.multiply(dirDq), initMap, "iEndAMT_F");
				MathUtil.addTo(debit_F, initMap, "iYearDebitAMT_F");
				MathUtil.addTo(credit_F, initMap, "iYearCreditAMT_F");
				MathUtil.addTo(foreign.multiply(dir), initMap, cAcctCode + "AMT_F");
				MathUtil.addTo(iYearAmt_F, initMap, cAcctCode + "YearAMT_F");
			}
			if (uomGUID != null) {
				MathUtil.addTo(qty.multiply(dirDq), initMap, "iEndQTY");
				MathUtil.addTo(debitqty, initMap, "iYearDebitQTY");
				MathUtil.addTo(creditqty, initMap, "iYearCreditQTY");
				MathUtil.addTo(qty.multiply(dir), initMap, cAcctCode + "QTY");
				MathUtil.addTo(iYearQty, initMap, cAcctCode + "YearQTY");
			}
		}
		return initMap;
	}



	/**汇总行*/
	public List<Map> addSumRows(List<Map> lines) {
		// Column fields are summed only in occurrence analysis, because in balance analysis
		// addInitAndEnd replaces summary-row column values with running balances. SumRowPlugin
		// takes semicolon-separated fields, hence the colon replacement.
		String sumFields = "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY";
		if ("1".equals(iAnalyMethod)) {
			sumFields += ";" + mulLineIds.replaceAll(":", ";");
		}
		// The period summary (本期合计) is mounted inside the year summary (本年累计, rounded by iYear),
		// and both are grouped on period.
		SumRowPlugin yearSumRow = new SumRowPlugin();
		yearSumRow.setGroupKey("period");
		yearSumRow.setRoundKey("iYear");
		yearSumRow.setValue("sum", sumFields);
		yearSumRow.setValue("cSummary", "本年累计");
		SumRowPlugin sumRow = new SumRowPlugin();
		sumRow.setGroupKey("period");
		sumRow.setValue("sum", sumFields);
		sumRow.setValue("cSummary", "本期合计");
		yearSumRow.mountPlugin(sumRow);
		return yearSumRow.doResult(null, null, lines);
	}

	public void getSqls(DataMsgBus bus) {
		AssistDynaSQL dynaSQL = AssistDynaSQL.getAssistDynaSQL(hsxm, null, bus);
		String select_items = dynaSQL.getSelectItems();
		String join_items = dynaSQL.getJoinItems();
		String condition_items = dynaSQL.getConditionIems();
		String order_items = dynaSQL.getOrderItems();
		String group_items = dynaSQL.getGroupItems();
		// order_items begins with a comma, so the first comma is dropped to form the ORDER BY
		// list; the voucher-line ordering appends it unchanged after the voucher number.
		String order_by = " order by " + (order_items.replaceFirst(",", "")) + ",cAcctCode";
		// Voucher lines sort by transaction day (convert style 23 gives yyyy-mm-dd), voucher type,
		// numeric voucher code, assist items, account and row. addInitAndEnd accumulates balances
		// in this order.
		String vouLine_order_items = " order by convert(varchar(100),v.dTranDate,23),vt.iNumber,vt.cCode,cast(v.cCode as int)" + order_items + ",cAcctCode,vl.iRows";
		String conditionStr = "";
		// 按是否包含未过账添加条件
		if ("1".equals(include)) {
			// The posted-only filter is added to the voucher sum and voucher line queries but not
			// to the opening-balance query.
			conditionStr = " and v.cPosterGUID is not null ";
		}

		// Placeholder words in each template are replaced by the assist SQL. ALIAS becomes ab for
		// the opening table and vl for voucher lines, and group_items is replaced only at its
		// first occurrence.
		initZzSql = DbSvr.getSQL("finance_gl_acctbook_multi_general.getInit")
				.replace("select_items", select_items).replace("join_items", join_items.replaceAll("ALIAS", "ab"))
				.replace("condition_items", condition_items).replaceFirst("group_items", group_items)
				.replace("order_items", order_by);
		initVouSumSql =
				DbSvr.getSQL("finance_gl_acctbook_multi_general.getVouSum")
				.replace("select_items", select_items).replace("join_items", join_items.replaceAll("ALIAS", "vl"))
				.replace("condition_items", condition_items + conditionStr).replaceFirst("group_items", group_items)
				.replace("order_items", order_by);
		queryVouSql = DbSvr.getSQL("finance_gl_acctbook_multi_general.queryVouLines")
				.replace("select_items", select_items)
				.replace("join_items", join_items.replaceAll("ALIAS", "vl"))
				.replace("condition_items", condition_items + conditionStr)
				.replace("order_items", vouLine_order_items);
		// All three statements get the same voucher-type data-right restriction.
		List voucherTypes = new ArrayList<>();
		voucherTypes.add("GL_VoucherType");
		RightConstructSqlPlugin rightPlugin = RightConstructSqlPlugin.getInstance();
		initZzSql = rightPlugin.getDataRightSqlBySql(initZzSql, voucherTypes);
		initVouSumSql = rightPlugin.getDataRightSqlBySql(initVouSumSql, voucherTypes);
		queryVouSql = rightPlugin.getDataRightSqlBySql(queryVouSql, voucherTypes);
	}



	/**按科目方向把借贷金额写入各栏目列，过滤方向不一致的行*/
	public List<Map> addDetails(List<Map> lines) {
		// Builds a new list rather than removing from lines, and rows skipped by the direction
		// check are left out of the result.
		List rows = new ArrayList();
		for (Map data : lines) {
			String acctCode = data.get("cAcctCode").toString();
			String curGUID = (String) data.get("cCurGUID");
			String uomGUID = (String) data.get("cUomGUID");

			BigDecimal ctAmt = MathUtil.getMapValue(data, "iCreditAMT");
			BigDecimal ctForeign = MathUtil.getMapValue(data, "iCreditAMT_F");
			BigDecimal ctQTY = MathUtil.getMapValue(data, "iCreditQTY");
			BigDecimal debitAmt = MathUtil.getMapValue(data, "iDebitAMT");
			BigDecimal debitForeign = MathUtil.getMapValue(data, "iDebitAMT_F");
			BigDecimal debitQTY = MathUtil.getMapValue(data, "iDebitQTY");

			// 过滤方向不一致数据
			String acctDcDir = mulMap.get(acctCode).get("iDCDir").toString();
			//发生额分析且未勾选项目期间累计前期发生时，不允许方向不一致的数据出现。
			if ("1".equals(iAnalyMethod) && "false".equals(xsjdfs) ) {
				//(借方非0且科目为贷)（贷方非0且科目为借）
				if (debitAmt.compareTo(BigDecimal.ZERO) != 0 && acctDcDir.equals("-1")
					|| ctAmt.compareTo(BigDecimal.ZERO) != 0 && acctDcDir.equals("1")) {
					// Occurrence analysis with xsjdfs "false" drops any line whose nonzero base
					// amount is on the side opposite the column; e.g. debit 20 on a
					// credit-direction column is skipped.
					continue;
				}
			}

			//设置方向
			if (debitAmt.compareTo(BigDecimal.ZERO) != 0) {
				if (acctDcDir.equals("1")) {
					data.put(acctCode + "AMT", debitAmt);
					if (curGUID != null) {
						data.put(acctCode + "AMT_F", debitForeign);
					}
					if (uomGUID != null) {
						data.put(acctCode + "QTY", debitQTY);
					}
				} else if ("-1".equals(iAnalyMethod)||xsjdfs.equals("true")) {
					// 方向与科目相反时取负数
					data.put(acctCode + "AMT", debitAmt.negate());
					if (curGUID != null) {
						data.put(acctCode + "AMT_F", debitForeign.negate());
					}
					if (uomGUID != null) {
						data.put(acctCode + "QTY", debitQTY.negate());
					}
				}
			} else {
				// When debit is zero the credit side is used, so an all-zero line on a
				// credit-direction column gets 0 written to its column fields.
				if (acctDcDir.equals("-1")) {
					data.put(acctCode + "AMT", ctAmt);
					if (curGUID != null) {
						data.put(acctCode + "AMT_F", ctForeign);
					}
					if (uomGUID != null) {
						data.put(acctCode + "QTY", ctQTY);
					}
				} else if ("-1".equals(iAnalyMethod)||xsjdfs.equals("true")) {
					data.put(acctCode + "AMT", ctAmt.negate());
					if (curGUID != null) {
						data.put(acctCode + "AMT_F", ctForeign.negate());
					}
					if (uomGUID != null) {
						data.put(acctCode + "QTY", ctQTY.negate());
					}
				}
			}
			rows.add(data);
		}
		return rows;
	}

	/**
	 * 生成各栏目列id：mulLineYearIds 带Year，mulLineIds 不带Year，均以:分隔
	 */
	public void getMulLineIds() {
		// Example: column 1001 with a currency and column 2202 with neither give mulLineYearIds
		// 1001YearAMT:1001YearAMT_F:2202YearAMT and mulLineIds 1001AMT:1001AMT_F:2202AMT.
		// replaceFirst strips the leading colon, and with no columns both strings are empty.
		StringBuilder year = new StringBuilder();
		for (Object mul : mulAccts) {
			String colCode = ((Map) mul).get("cColCode").toString();
			String cCurGUID = (String) ((Map) mul).get("cCurGUID");
			String cUomGUID = (String) ((Map) mul).get("cUomGUID");
			year.append(":").append(colCode).append("YearAMT");
			if (cCurGUID != null) {
				year.append(":").append(colCode).append("YearAMT_F");
			}
			if (cUomGUID != null) {
				year.append(":").append(colCode).append("YearQTY");
			}
		}
		mulLineYearIds = year.toString().replaceFirst(":", "");
		mulLineIds = mulLineYearIds.replaceAll("Year", "");
	}

	/**页面元素更新*/
	public void updateForm(AbstractForm form, DataMsgBus bus) {
		// Only the filter action rebuilds the header, item layout and grid columns; other actions
		// keep the existing form and get only the new data from doSubmitAction.
		if ("filter".equals(action)) {
			//名称
			form.updateWidgetValue("name", cName);
			//年月：0000年00期 至 0000年00期
			form.updateWidgetValue("month", sYear + "年" + sMonth + "期 至 " + eYear + "年" + eMonth + "期");
			form.updateWidgetValue("itemsKey", itemsKey, bus);
			//分析方式：发生额分析  余额分析
			String fxfs = null;
			// Any iAnalyMethod other than -1 is labelled occurrence analysis.
			if ("-1".equals(iAnalyMethod)) {
				fxfs = "余额分析";
			} else {
				fxfs = "发生额分析";
			}
			/**隐藏域*/
			form.updateWidgetValue("fxfs", fxfs, bus);
			//辅助核算内容
			form.updateWidgetValue("itemsKey", itemsKey, bus);

			// 辅助项动态布局变化
			Map layout = new HashMap();
			layout.put("f_label_width", "130px");
			layout.put("f_width", "170px");
			layout.put("t_label_width", "60px");
			layout.put("t_width", "170px");

			form.updateLayout("items", Util.getHsxmLayout(hsxm, "items", form.getId(), true, false, layout, bus), bus);
			//创建grid
			createGrid(form, bus);
		}
	}

	/**
	 * 项目综合多栏账明细账表头
	 */
	public void createGrid(AbstractForm form, DataMsgBus bus) {
		// The grid columns depend on hsxm and mulAccts from init, so the grid must be built after
		// init.
		XListGrid grid = new XListGrid("assistgrid", form, bus);
		grid.addDateComponent(sYear.toString());
		grid.addHiddenCol("cVouGUID");
		grid.addColumn("voucherCode", "凭证字号", "60");
		grid.addColumn("cSummary", "摘要", "100");
		grid.addHsxmCols(hsxm);
		grid.addBasicComponent("iDebit", "借方", false);
		grid.addBasicComponent("iCredit", "贷方", false);
		grid.addInitEndComponent("iEnd", "余额", true, false);
		grid.addMulCols(mulAccts, form);
		grid.flush();
		// Collects the foreign-amount and quantity column ids into comma-separated lists for the
		// page; a list stays null when the grid has no such columns.
		String geshi_amt_f = null;
		String geshi_qty = null;
		for (String f : grid.getAMTFCols()) {
			if (geshi_amt_f == null) {
				geshi_amt_f = f;
				continue;
			}
			geshi_amt_f += "," + f;
		}
		for (String q : grid.getQTYCols()) {
			if (geshi_qty == null) {
				geshi_qty = q;
				continue;
			}
			geshi_qty += "," + q;
		}
		form.updateWidgetValue("geshi_amt_f", geshi_amt_f);
		form.updateWidgetValue("geshi_qty", geshi_qty);
	}

}
