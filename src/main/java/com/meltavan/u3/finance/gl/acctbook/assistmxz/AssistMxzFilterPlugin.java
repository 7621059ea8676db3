/*
 * Builds and fills the auxiliary-item detail ledger grid for one account. doSubmitAction runs a
 * fixed sequence. First, init reads the bus and the account row into fields and sends derived
 * values back to the bus. Then updateForm rebuilds the header and columns on a filter action, and
 * getSqls fills three SQL strings from templates. Last, opening balances and voucher lines are
 * queried, optionally merged per voucher, given subtotal rows and running balances, and written to
 * the grid. The fields carry state between these steps, so the order must hold.
 */
package com.meltavan.u3.finance.gl.acctbook.assistmxz;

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
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.ResultHandler;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组装辅助明细账表格并执行查询
 * 
 */

public class AssistMxzFilterPlugin extends SqlPlugin implements
		SubmitListener {
	
	
	private Boolean isTx;
	private String action; // filter:点击筛选，否则是返回当前页面
	/**
	 * Start and end year and month: derived from startDate and endDate when radio1 is "byDate",
	 * otherwise parsed from the bus as Short.
	 */
	private Number sYear;
	private Number sMonth;
	private Number eYear;
	private Number eMonth;
	private String startDate; // 起始日期，筛选用
	private String endDate; // 结束日期，筛选用
	private Number iInitYear; // 账簿使用期间。初始化表的会计期间
	private Number iInitMonth;
	private Number curYear; // 账簿当前年、月
	private Number curMonth;
	/**
	 * Query mode: "byDate" selects the date templates and adds a daily total row; any other value
	 * means by period.
	 */
	private String radio1;
	
	private String cAcctCode; // 查询科目
	private String cFullCode;
	private String cAcctName;
	private String cAcctFullName;
	private String iBalanceDir; // 余额方向
	private String iLeaf;
	private String cCurGUID;
	private String cUomGUID;
	private String bz; // 币种名称
	private String uom; // 计量单位名称
	/**
	 * True when Util.isNative returns non-blank text; passed on when building the format dropdown.
	 */
	private boolean sort; // 本位币首列显示
 
	private List<Map> hsxm; // 核算项目
	/**
	 * Colon-separated; each part is split out in init and used as a bus key.
	 */
	private String keys; // 核算项目部分的参数键名列表
	private String itemInfoKey; // 用来取grid返回数据中需要显示的核算项目参数，用在查询辅助科目
	private String gridName; // 表格id
	private String showAcctName; // 是否显示科目名称
	private String showTranDate; // 是否显示业务日期
	private String include; // 是否包含未记账凭证
	
	/**
	 * These three are filled by getSqls with item fragments substituted and data-rights conditions
	 * applied, and are read only after that call.
	 */
	private String initZzSql; // 查询初始化期初数的sql
	private String initVouSumSql; // 查询凭证汇总期初数的sql
	private String queryVouSumSql; // 查询凭证明细的sql
	private String showAcctFullName;

	@Override
	public void setValue(String nodeName, String value) {
	}

	/**
	 * Must run first on every submit. It throws RuntimeException when cAcctCode is null and
	 * BusinessException when no account row is found, and sends period values to the bus so the
	 * SQL run later can bind them.
	 */
	public void init(DataMsgBus msgBus) {
		cAcctCode = msgBus.getString("cAcctCode"); // 查询科目
		if (cAcctCode == null)
			throw new RuntimeException("科目为空");
		isTx = Util.isTx(msgBus);
		if (StringUtil.isBlank(Util.isNative(msgBus)))
			sort = false;
		else
			sort = true;

		// 查询时cCurGUID_显示位币种，重新获取cCurGUID
		msgBus.remove("cCurGUID");

		// 根据code查科目表信息
		Map acctInfo = getDbService().queryFirstRow(
				"finance_gl_acctbook_account.getAcctInfoByCode", msgBus);
		if (acctInfo == null) {
			throw new BusinessException("该科目不存在或已被禁用!");
		}
		// 0表示tab页,1表示按钮触发,2表示菜单触发
		// 设置为默认值2,因为1和2执行同一个方法
		msgBus.send("showForbidden", "2");

		// Compared with "filter" in updateForm to decide whether the header and columns are
		// rebuilt.
		action = msgBus.getCurrentAction();
		Map systemDate = Util.getSystemDate();

		iInitYear = (Number) systemDate.get("iInitYear");
		iInitMonth = (Number) systemDate.get("iInitMonth");
		curYear = (Number) systemDate.get("iYear");
		curMonth = (Number) systemDate.get("iMonth");
		msgBus.send("iInitYear", iInitYear);
		msgBus.send("iInitMonth", iInitMonth);
		msgBus.send("curYear", curYear);
		msgBus.send("curMonth", curMonth);

		// 单选按钮 byDate 按日期，否则按期间
		radio1 = msgBus.getString("radio1");
		// Date mode derives the four period numbers from the two dates and sends them to the bus.
		// Period mode finds them on the bus as text and only parses them, so a missing or
		// non-numeric value throws NumberFormatException.
		if ("byDate".equals(radio1)) {
			startDate = msgBus.getString("startDate");
			endDate = msgBus.getString("endDate");
			Map sTime = DateUtil.getDateMap(startDate);
			Map eTime = DateUtil.getDateMap(endDate);
			sYear = (Number) sTime.get("year");
			sMonth = (Number) sTime.get("month");
			eYear = (Number) eTime.get("year");
			eMonth = (Number) eTime.get("month");
			msgBus.send("sYear", sYear);
			msgBus.send("sMonth", sMonth);
			msgBus.send("eYear", eYear);
			msgBus.send("eMonth", eMonth);
		} else {
			sYear = (Short.parseShort(msgBus.getString("sYear")));
			sMonth = (Short.parseShort(msgBus.getString("sMonth")));
			eYear = (Short.parseShort(msgBus.getString("eYear")));
			eMonth = (Short.parseShort(msgBus.getString("eMonth")));
		}

		hsxm = (List<Map>) msgBus.getValue("hsxm");
		keys = Key.getKeys(hsxm);
		cAcctName = acctInfo.get("cAcctName").toString();
		cAcctFullName = acctInfo.get("cAcctFullName").toString();
		cFullCode = acctInfo.get("cFullCode").toString();
		cCurGUID = (String) acctInfo.get("cCurGUID");
		cUomGUID = (String) acctInfo.get("cUomGUID");
		iBalanceDir = acctInfo.get("iBalanceDir").toString();
		iLeaf = acctInfo.get("iLeaf").toString();
		bz = (String) acctInfo.get("cCurName");
		uom = (String) acctInfo.get("cUomName");
		include = msgBus.getString("include");

		gridName = "assistmxzgrid";

		String itemKey = null;
		String itemValue = null;
		// 将核算项目编码开始和结束设置到msgBus中便于查询
		for (String s1 : keys.split(":")) {
			itemValue = msgBus.getString(s1);
			if (StringUtil.isNotBlank(itemValue)) {
				msgBus.send(s1+"To", itemValue);
			}
		}
		// 科目范围开始(结束)
		msgBus.send("minNum", cFullCode);
		msgBus.send("maxNum", cFullCode);
		// The range start and end both equal the account's full code; a non-leaf account (iLeaf
		// "0") then hands that range to Util.getSubAccountRange through the bus.
		if ("0".equals(iLeaf))
			Util.getSubAccountRange(msgBus);
		// Appends, for each item key, the key followed by the same key with "Code" replaced by
		// "Name".
		for (String s : keys.split(":")) {
			itemKey = s;
			if (itemInfoKey == null)
				itemInfoKey = itemKey + ":"
						+ itemKey.replace("Code", "Name");
			else
				itemInfoKey += itemKey + ":"
						+ itemKey.replace("Code", "Name");
		}

		// 显示科目名称/业务日期/科目全名称
		showAcctName = msgBus.getString("showAcctName");
		showTranDate = msgBus.getString("showTranDate");
		showAcctFullName = msgBus.getString("showAcctFullName");
	}

	/**
	 * @description 主要方法，执行查询并返回
	 * @param form
	 * @param msgBus
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		// init must come first because updateForm, getSqls and all later steps read the fields it
		// sets; getSqls must finish before the SQL strings are used below.
		init(msgBus);
		updateForm(form,msgBus);
		
		getSqls(msgBus);
		
		List<Map> initMapList = null; // 核算维度的期初数

		if ("byDate".equals(radio1)) {
			// The helper matches radio1, just as getSqls chose the byDate or byPeriod templates.
			initMapList = InitUtil.getAssistInitListByDate(createSql(initZzSql),createSql(initVouSumSql), keys, msgBus);
		} else {
			initMapList = InitUtil.getAssistInitListByPeriod(createSql(initZzSql),createSql(initVouSumSql), keys, msgBus);
		}

		// initMap sums year debit, year credit and opening amounts over all opening rows. A row
		// whose direction differs from the account's iBalanceDir contributes its opening negated,
		// so an opening of 100 adds as -100.
		Map<String, Map> initMap = new HashMap<String, Map>();
		for (Map m : initMapList) {
			String dir = m.get("iBalanceDir").toString(); // 初始化方向
			// 初始化方向与余额方向不同，则把期初取负
			if (!iBalanceDir.equals(dir))
				MathUtil.negate(m, "{iInit}");
			MathUtil.addTo(m, initMap, "{iYearDebit}:{iYearCredit}:{iInit}",
					cCurGUID, cUomGUID);
		}
		// Lines come in vouOrder order, and the running balance in addInitAndEnd depends on that
		// order.
		Eso eso = createSql(queryVouSumSql).getEso(msgBus);
		List<Map> dataSum = getDbService().executeQuery(eso);
		// 按凭证合并
		if ("true".equals(msgBus.getString("apzhz"))) {
			// Lines that share voucher, account and every item value are merged, with debit and
			// credit summed. Summary and transaction date join the key only when requested, so
			// differing values keep those lines apart.
			String mergeKey = "cVouGUID:cAcctCode:" + keys;
			if ("true".equals(msgBus.getString("asumhz"))) // 按摘要汇总时合并摘要
				mergeKey += ":cSummary";
			if ("true".equals(showTranDate))
				mergeKey += ":dTranDate";
			dataSum = ResultHandler.mergeVouLines(dataSum,
					"{iDebit}:{iCredit}", mergeKey);
		}
		// 增加合计、本年累计行
		List<Map> resultList = addSumRows(dataSum);
		// 加入期初余额行，计算出每笔分录的期末余额
		addInitAndEnd(initMap, resultList);
		// 设置输出格式
		FormatUtil.outputFormat(resultList);
		// 输出前备份查询结果，用来导出
		msgBus.send("queryResult", resultList);
		// 更新表格
		form.updateWidgetValue(gridName, resultList, msgBus);
    }

	// 更新期初余额，计算每一笔分录的期末余额
	@SuppressWarnings("unchecked")
	public void addInitAndEnd(Map initMap, List<Map> resultList) {
		// The opening row takes initMap's iInit as its balance before the loop moves iInit, so it
		// shows the figure at the start of the range.
		Map initLine = new HashMap();
		initLine.put("cSummary", "期初余额");// 作为后面拷贝用
		MapUtil.copyTo(initMap, "{iInit}", initLine, "{iEnd}", cCurGUID,
				cUomGUID);
		MathUtil.addUP(initLine, "iEnd", cCurGUID, cUomGUID);
		MathUtil.addDirByInit(initLine, "iEnd", iBalanceDir);
		Map lastMap = null;
		// initMap's iInit acts as the running balance. Each voucher line moves it by that line's
		// debit and credit according to iBalanceDir and receives the result as iEnd, while lastMap
		// keeps the latest voucher line for the subtotal rows that follow.
		for (Map lineMap : resultList) {
			// Rows with a cVouGUID are voucher lines and skip the subtotal handling through
			// continue. Other rows are subtotals: the 本年累计 row gets the opening year debit and
			// credit only when no voucher line precedes it or the last line's iYear equals sYear,
			// so later years in the range do not repeat them. Every subtotal copies iEnd, its
			// direction and unit price from lastMap.
			if (StringUtil.isNotBlank((String) lineMap.get("cVouGUID"))) {// 凭证分录行
				// 根据余额方向累计期初
				MathUtil.calculate(initMap, "iInit", lineMap, initMap, "iInit",
						iBalanceDir);
				// 累计后的期初作为本行余额
				MapUtil.copyTo(initMap, "{iInit}", lineMap, "{iEnd}", cCurGUID,
						cUomGUID);
				MathUtil.addUP(lineMap, "iEnd", cCurGUID, cUomGUID);
				MathUtil.addDirByEnd(lineMap, iBalanceDir);
				lastMap = lineMap;
				continue;
			} else if ("本年累计".equals((String) lineMap.get("cSummary"))
					&& (lastMap == null ? true : lastMap.get("iYear").toString()
							.equals(sYear.toString()))) {
				// 本年累计加上期初中的年借贷累计
				MathUtil.addTo(initMap, "{iYearCredit}:{iYearDebit}", lineMap,
						"{iCredit}:{iDebit}", cCurGUID, cUomGUID);
			}
			// 借方、贷方计算单价
			MathUtil.addUP(lineMap, "iDebit:iCredit", cCurGUID, cUomGUID);
			// 合计行沿用上一分录的余额、方向、单价
			MapUtil.copyTo(lastMap, lineMap, "{iEnd}:iEndDir:iEndUP", cCurGUID,
					cUomGUID);
		}
		// Inserted only after the loop, so the loop never treats the opening row as a subtotal.
		resultList.add(0, initLine);
	}

	// 增加合计、本年累计行
	public List<Map> addSumRows(List<Map> resultList) {
		// The six amount, foreign-amount and quantity columns summed on every subtotal row,
		// separated by ';'.
		String valsum = "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY";

		// The plugins nest: the annual plugin wraps the period total, which in date mode wraps the
		// daily total. Only the outer plugin's doResult is called, with the others mounted beneath
		// it.
		SumRowPlugin annualSumPlugin = new SumRowPlugin();
		annualSumPlugin.setGroupKey("period");
		annualSumPlugin.setRoundKey("iYear"); // 取年
		annualSumPlugin.setValue("cSummary", "本年累计");
		annualSumPlugin.setValue("sum", valsum);

		// 摘要：本期合计
		SumRowPlugin bqhjPlugin = new SumRowPlugin();
		bqhjPlugin.setGroupKey("period");
		bqhjPlugin.setValue("cSummary", "本期合计");
		bqhjPlugin.setValue("sum", valsum);
		if ("byDate".equals(radio1)) { // 按日期查询返回时增加日合计
			// 日合计
			SumRowPlugin dateSumPlugin = new SumRowPlugin(); // 日合计插件
			dateSumPlugin.setGroupKey("dVouDate"); // 以日期为分组
			dateSumPlugin.setValue("sum", valsum);
			dateSumPlugin.setValue("cSummary", "本日合计");
			bqhjPlugin.mountPlugin(dateSumPlugin);
		}
		annualSumPlugin.mountPlugin(bqhjPlugin);
		return annualSumPlugin.doResult(null, null, resultList);
	}

	// 获取查询sql
	public void getSqls(DataMsgBus msgBus) {

		// Item-dependent SQL fragments come from hsxm; the order fragment starts with a comma.
		AssistDynaSQL assistDynaSQL = AssistDynaSQL.getAssistDynaSQL(hsxm,
				null, msgBus);
		String selectItems = assistDynaSQL.getSelectItems();
		String joinItems = assistDynaSQL.getJoinItems();
		String conditionIems = assistDynaSQL.getConditionIems();
		String orderItems = assistDynaSQL.getOrderItems();
		String groupItems = assistDynaSQL.getGroupItems();

		// Only the two voucher queries get the posted-only filter when include is "1"; the
		// account-table opening query never does.
		String include2 = "";
		if ("1".equals(include))
			include2 = " and v.cPosterGUID is not null ";
		// order by 处理，去前面的逗号
		String zzOrder = " order by "
				+ orderItems.replaceFirst(",", "") + ",acct.cCode";
		// Example: orderItems ",x.cCode" gives zzOrder " order by x.cCode,acct.cCode". It then
		// becomes ",x.cCode,acct.cCode,vl.iRows" for vouOrder. zzOrder is built first, so it never
		// contains vl.iRows.
		orderItems += ",acct.cCode,vl.iRows";
		// 凭证按业务日期、凭证类别、凭证号排序，凭证头中的cCode转为int排序
		String vouOrder = " order by convert(varchar(100),v.dTranDate,23),vt.iNumber,vt.cCode,cast(v.cCode as int)"
				+ orderItems;
		
		// 查询初始化表中的期初数
		initZzSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAssitInit_byPeriod")
				.replace("select_items", selectItems).replace("join_items",joinItems.replaceAll("ALIAS", "ab"))
				.replace("condition_items", conditionIems)
				.replaceFirst("group_items", groupItems).replace("order_items",zzOrder);

		// 按日期查询
		if ("byDate".equals(radio1)) {
			// ALIAS in the join fragment becomes vl for voucher-line queries, as it became ab for
			// the opening query above. group_items is replaced at every occurrence here, but only
			// at its first occurrence in that opening query.
			initVouSumSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byDate")
					.replace("select_items", selectItems)
					.replace("join_items",joinItems.replaceAll("ALIAS", "vl"))
					.replace("condition_items",conditionIems+ include2)
					.replace("group_items", groupItems)
					.replace("order_items",zzOrder);

			queryVouSumSql = DbSvr.getSQL("finance_gl_acctbook_reveout_detail.getAssistVouList_byDate")
					.replace("select_items", selectItems)
					.replace("join_items",joinItems.replaceAll("ALIAS", "vl"))
					.replace("condition_items",conditionIems + include2)
					.replace("order_items",vouOrder);
		} else {// 按期间查询
			initVouSumSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byPeriod")
					.replace("select_items", selectItems)
					.replace("join_items",joinItems.replaceAll("ALIAS", "vl"))
					.replace("condition_items",conditionIems+ include2)
					.replace("group_items", groupItems)
					.replace("order_items",zzOrder);

			queryVouSumSql = DbSvr.getSQL("finance_gl_acctbook_reveout_detail.getAssistVouList_byPeriod")
					.replace("select_items", selectItems)
					.replace("join_items",joinItems.replaceAll("ALIAS", "vl"))
					.replace("condition_items",conditionIems + include2)
					.replace("order_items",vouOrder);
		}
		
		// Swaps the name column by matching its exact text in the template; if the text differs,
		// the SQL is left unchanged.
		if ("true".equals(showAcctFullName)) {// 显示科目全名称
			queryVouSumSql = queryVouSumSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
		}
		
		/*****************************加入权限控制*******************************/
		List<String> needControlForms = new ArrayList<String>();
	    needControlForms.add("GL_VoucherType");
		RightConstructSqlPlugin rightPlugin = RightConstructSqlPlugin.getInstance();
		// All three queries pass through the data-rights plugin, with GL_VoucherType as the
		// controlled form, after every placeholder is filled.
		initZzSql = rightPlugin.getDataRightSqlBySql(initZzSql, needControlForms);
		initVouSumSql = rightPlugin.getDataRightSqlBySql(initVouSumSql, needControlForms);
		queryVouSumSql = rightPlugin.getDataRightSqlBySql(queryVouSumSql, needControlForms);
		
	}

	
	/** 
	 * @description 更新表格部分
	 * @param form
	 * @param msgBus
	 */
	public void updateForm(AbstractForm form,DataMsgBus msgBus) {
		// 点击筛选时更新表格关联部分
		if ("filter".equals(action)) {
			// Reached only on the filter action; other actions leave the header, columns and
			// layout as they were. The account label reads "[code]name", using the full name when
			// showAcctFullName is "true".
			String acctName = "true".equals(showAcctFullName) ? cAcctFullName :cAcctName;
			form.updateWidgetValue("kemu","[" + cAcctCode + "]"+acctName, msgBus); //科目表名称显示	
						
			if ("byDate".equals(radio1)) {
				//期间显示
				form.updateWidgetValue("period",
						Util.getQijianByDate(startDate, endDate), msgBus);
			} else {
				//期间显示
				form.updateWidgetValue("period",
						Util.getQijianByPeriod(sYear, sMonth, eYear, eMonth),
						msgBus);
			}
			//币种显示
			form.updateWidgetValue("bz",bz,msgBus);
			// The unit label shows its name only for an account that has a unit; otherwise it is
			// cleared and hidden.
			if(cUomGUID != null){
				//计量单位显示
				form.updateWidgetValue("uom",uom, msgBus);
				form.executeJs("w('uom').showing();");
			}else{
				//计量单位隐藏
				form.updateWidgetValue("uom","", msgBus);
				form.executeJs("w('uom').hiding();");
			}
			
			createGrid(form, msgBus);

			// 格式下拉框
			form.updateWidgetLocalData("geshi", Util.getGridFormatorList(cCurGUID, cUomGUID, sort));
			// The format list, the item key string and the item layout are rebuilt from the
			// account's currency and unit and from hsxm.
			form.updateWidgetValue("itemsKey", keys, msgBus);
			form.updateLayout("items",
					Util.getHsxmLayout(hsxm, "items", form.getId(), false, false, msgBus), msgBus);
		}
	}
	
	/**
	 * @description 表格信息处理
	 * @param form
	 * @param msgBus
	 */
	public void createGrid(AbstractForm form, DataMsgBus msgBus) {
		// Columns appear in the order they are added: hidden voucher GUID, rate, voucher code,
		// optional account name, the item columns from hsxm, summary, optional transaction date,
		// then debit, credit and balance.
		XListGrid grid = new XListGrid(gridName, form, msgBus);
		grid.addDateComponent(msgBus.getString("sYear"));
		
		grid.addHiddenCol("cVouGUID");
		grid.addColumn("ER", "汇率",  "100");
		grid.addColumn("voucherCode", "凭证字号", "60");
		if ("true".equals(showAcctName)) {// 点击显示科目名称
			grid.addColumn("cAcctName", "科目名称", "100");
		}
		
		grid.addHsxmCols(hsxm, null);
		
		grid.addColumn("cSummary", "摘要", "150");
		if ("true".equals(showTranDate)) {// 点击显示业务日期
			grid.addColumn("dTranDate", "业务日期", "100");
		}
		
		grid.addBasicComponent("iDebit", "借方", true);
		grid.addBasicComponent("iCredit", "贷方", true);
		grid.addInitEndComponent("iEnd", "余额", true, true);

		grid.getColumns();
		grid.flush();
	}
}
