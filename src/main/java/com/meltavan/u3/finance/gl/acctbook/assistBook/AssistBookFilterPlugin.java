/*
 * Answers the auxiliary-ledger query form. doSubmitAction checks the chosen account and period,
 * builds three SQL statements from templates, and loads opening balances and period voucher sums.
 * It then shows the merged rows, plus a totals row, in the grid. init must run first, because it
 * fills the fields and bus values that updateForm, getSqls and addSumRow read. For a non-leaf
 * account, detail rows are rolled up before merging. Headers and grid columns are rebuilt only for
 * the filter action, while the grid data is refreshed on every submit.
 */
package com.meltavan.u3.finance.gl.acctbook.assistBook;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.AssistDynaSQL;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>类名： AssistBookFilterPlugin</p>
 */
public class AssistBookFilterPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	private Boolean isTx;
	private String action;
	private Map<String, Object> acctInfo;
	private String cAcctCode;
	private String cAcctName;
	private String cAcctFullName;
	private String cFullCode;
	private String iBalanceDir;
	private String iLeaf;
	private String cCurGUID; // 币种guid
	/**
	 * True when Util.isNative returns a non-blank value; passed to the grid format list.
	 */
	private boolean sort;
	private String cUomGUID; // 计量单位guid
	private String bz; //币种名
	private String uom; //计量单位名
	private Number sYear;
	private Number sMonth;
	private Number eYear;
	private Number eMonth;
	private Number iInitYear; // 账簿初始年份
	private Number iInitMonth; // 账簿初始月份
	private Number curYear; // 当前年份
	private Number curMonth; // 当前月份
	private String include;
	private String noShow1;
	private String noShow2;
	private List<Map> hsxm;
	private String keys; // 核算项目keys
	private String gridName;
	private String initZzSql; // 期初数
	private String initVouSumSql; // 本期期初余额数据
	private String queryVouSumSql; // 本期期初余额下面明细查询sql
	private String showAcctFullName; // 是否显示科目全称
	
	/**
	 * 初始化参数
	 * @param bus
	 */
	private void init(DataMsgBus bus){
		// The account code is required, and a missing one stops the submit before any query runs.
		cAcctCode = bus.getString("cAcctCode");
		if (cAcctCode == null){
			throw new RuntimeException("科目为空");
		}
		isTx = Util.isTx(bus);
		if (StringUtil.isBlank(Util.isNative(bus))) { // 未选择
			sort = false;
		} else { // 选择
			sort = true;
		}
		// Removed so the account lookup runs with no currency value left on the bus; the account's
		// own currency is read from acctInfo below.
		bus.remove("cCurGUID");
		acctInfo = this.getDbService().queryFirstRow("finance_gl_acctbook_account.getAcctInfoByCode", bus);
		
		if (acctInfo == null){
			throw new BusinessException("该科目不存或已被禁用!");
		}
		bus.send("showForbidden", "2"); // 查询界面不包含禁用科目
		// Period bounds are parsed as short, so a missing or non-numeric value throws
		// NumberFormatException.
		sYear = Short.parseShort(bus.getString("sYear"));
		sMonth = Short.parseShort(bus.getString("sMonth"));
		eYear = Short.parseShort(bus.getString("eYear"));
		eMonth = Short.parseShort(bus.getString("eMonth"));
		action = bus.getCurrentAction();
		include = bus.getString("include");
		noShow1 = bus.getString("noShow1");
		noShow2 = bus.getString("noShow2");
		Map sysDate = Util.getSystemDate();
		iInitYear =  (Number) sysDate.get("iInitYear");
		iInitMonth = (Number) sysDate.get("iInitMonth");
		curYear = (Number) sysDate.get("iYear");
		curMonth = (Number) sysDate.get("iMonth");
		// Initial and current periods go on the bus, so the queries run later with this bus can
		// read them.
		bus.send("iInitYear", iInitYear);
		bus.send("iInitMonth", iInitMonth);
		bus.send("curYear", curYear);
		bus.send("curMonth", curMonth);
		hsxm = bus.getList("hsxm");
		keys = Key.getKeys(hsxm);
		cAcctName = acctInfo.get("cAcctName").toString();
		cAcctFullName = acctInfo.get("cAcctFullName").toString();
		cFullCode = acctInfo.get("cFullCode").toString();
		cCurGUID = (String)acctInfo.get("cCurGUID");
		cUomGUID = (String)acctInfo.get("cUomGUID");
		iBalanceDir = acctInfo.get("iBalanceDir").toString();
		iLeaf = acctInfo.get("iLeaf").toString();
		bz = (String) acctInfo.get("cCurName");
		uom = (String) acctInfo.get("cUomName");
		gridName = "assistgrid";
		String sql = null;
		// keys is split on colons, and each item filter with a value is copied under its key plus
		// "To". For example, a value D1 under dept is also sent as deptTo=D1.
		String[] keyss = keys.split(":");
		for (String itemKey : keyss) {
			String itemValue = bus.getString(itemKey);
			if (StringUtil.isNotBlank(itemValue)) {
				bus.send(itemKey + "To", itemValue);
			}
		}
		// minNum and maxNum both start at the account's full code. For a non-leaf account (iLeaf
		// "0"), getSubAccountRange is then called on the bus.
		bus.send("minNum", cFullCode);
		bus.send("maxNum", cFullCode);
		if("0".equals(iLeaf)){
			Util.getSubAccountRange(bus);
		} 
		showAcctFullName = bus.getString("showAcctFullName");
	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Order matters: init fills the fields, updateForm needs them for headers and columns, and
		// getSqls needs hsxm and include before any query runs.
		init(bus);
		updateForm(form, bus);
		getSqls(bus);
		
		// list1 holds opening balances built from the ledger-init and voucher-sum statements;
		// list2 holds the period's voucher sums.
		List list1 = InitUtil.getAssistInitListByPeriod(this.createSql(initZzSql), this.createSql(initVouSumSql), keys, bus);
		Eso vousumEso = this.createSql(queryVouSumSql).getEso(bus);
		List list2 = this.getDbService().executeQuery(vousumEso);
		
		// Rows are rolled up to the account described by acctInfo before merging.
		if("0".equals(iLeaf)){ //非明细科目
			list1 = InitUtil.getNoMxzAssistInitList(list1, acctInfo);
			list2 = Util.getNoMxzAssistByMxzAssist(list2, acctInfo);
		}
		// Opening and period rows are joined on the item keys, and the two noShow flags are passed
		// through as read from the bus.
		List<Map> dataList = Util.addInitAndVouSum(list1, list2, keys, noShow1, noShow2, null, null);
		// The totals row is added before formatting, so it is formatted like the data rows.
		addSumRow(dataList);
		FormatUtil.outputFormat(dataList);
		bus.send("queryResult", dataList);
		form.updateWidgetValue(gridName, dataList);
	}

	/**
	 * 初始化Sql
	 * @param bus
	 */
	public void getSqls(DataMsgBus bus){
		// The same select, join, condition, order and group fragments fill all three templates.
		AssistDynaSQL sql = AssistDynaSQL.getAssistDynaSQL(hsxm, null, bus);
		String selectItems = sql.getSelectItems();
		String joinItems = sql.getJoinItems();
		String condItems = sql.getConditionIems();
		String orderItems = sql.getOrderItems();
		String groupItems = sql.getGroupItems();
		String includeNoPosterSql = "";
		// include "1" limits the two voucher statements to posted vouchers; the ledger-init
		// statement is not changed.
		if ("1".equals(include)){
			includeNoPosterSql = " and v.cPosterGUID is not null ";
		}
		// Dropping the first comma turns an order fragment like ",a,b" into "a,b".
		String orderItem = " order by " + orderItems.replaceFirst(",", "");
		// ALIAS in the join fragment becomes ab for the ledger-init template and vl for both
		// voucher templates.
		initZzSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAssitInit_byPeriod")
		.replace("select_items", selectItems).replace("join_items", joinItems.replaceAll("ALIAS", "ab"))
		.replace("condition_items", condItems).replaceFirst("group_items", groupItems)
		.replace("order_items", orderItem);
		initVouSumSql = DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byPeriod")
		.replace("select_items", selectItems).replace("join_items", joinItems.replaceAll("ALIAS", "vl"))
		.replace("condition_items", condItems + includeNoPosterSql).replaceFirst("group_items", groupItems)
		.replace("order_items", orderItem);
		queryVouSumSql = DbSvr.getSQL("finance_gl_acctbook_reveout_zz.getAssistVouSumList")
		.replace("select_items", selectItems).replace("join_items", joinItems.replaceAll("ALIAS", "vl"))
		.replace("condition_items", condItems + includeNoPosterSql).replaceFirst("group_items", groupItems)
		.replace("order_items", orderItem);
		// Data-right conditions are applied last, after every placeholder has been filled.
		RightConstructSqlPlugin rcs = RightConstructSqlPlugin.getInstance();
		initZzSql = rcs.getDataRightSqlBySql(initZzSql);
		initVouSumSql = rcs.getDataRightSqlBySql(initVouSumSql);
		queryVouSumSql = rcs.getDataRightSqlBySql(queryVouSumSql);
	}
	
	/**
	 * 增加累计行
	 * @param formDatasList
	 */
	public void addSumRow(List<Map> formDatasList){
		// No rows means no totals row.
		if (formDatasList.isEmpty()){
			return;
		}
		Map add = new HashMap();
		add.put("GRID_COLUMNNUM", "累计");
		add.put("iBalanceDir", iBalanceDir);
		for (Map m : formDatasList) {
			// Each row's amounts are summed into the totals row, with the row's currency and unit
			// GUIDs passed along. The row's direction is then set from its own balance direction.
			MathUtil.addTo(m, add, "{iInit}:{iDebit}:{iCredit}:{iYearDebit}:{iYearCredit}:{iEnd}", (String) m.get("cCurGUID"), (String) m.get("cUomGUID"));
			MathUtil.addDirByEnd(m, m.get("iBalanceDir").toString());
		}
		// The totals row uses the account's balance direction for both iInit and iEnd, and it is
		// appended after all data rows.
		MathUtil.addDirByEnd(add, "iInit:iEnd", iBalanceDir);
		formDatasList.add(add);
	}
	
	public void updateForm(AbstractForm form, DataMsgBus bus){
		// Only the filter action refreshes the title, period, currency, items layout and grid
		// columns.
		if ("filter".equals(action)) {	
			// showAcctFullName must be exactly "true" to show the full account name.
			String acctName = "true".equals(showAcctFullName) ? cAcctFullName : cAcctName;
			form.updateWidgetValue("AccountTitle", "[" + cAcctCode + "]" + acctName, bus);
			form.updateWidgetValue("month", Util.getQijianByPeriod(sYear, sMonth, eYear, eMonth), bus);
			//币种
			form.updateWidgetValue("cur", bz , bus);
			//是否存在计量单位
			if(cUomGUID!=null){
				form.updateWidgetValue("uom", uom , bus);
				form.executeJs("w('uom').showing();"); 
				
			}else{
				form.executeJs("w('uom').hiding();"); 
				
			}

			form.updateWidgetValue("title", cAcctName+ "辅助账", bus);
			form.updateWidgetValue("printtitle", cAcctName + "辅助账", bus);
			form.updateWidgetLocalData("geshi", Util.getGridFormatorList(cCurGUID, cUomGUID, sort));
			form.updateWidgetValue("itemsKey", keys);
			form.updateLayout("items", Util.getHsxmLayout(hsxm, "items", form.getId(), false, true, bus), bus);
			// The grid is rebuilt after the items layout has been updated.
			createGrid(form, bus);
		} 
	}
	
	/**
	 * 创建Grid
	 * @param form
	 * @param bus
	 */
	public void createGrid(AbstractForm form, DataMsgBus bus){
		// Columns are one per selected item, then opening, debit, credit, yearly debit, yearly
		// credit and closing balance. flush runs once, after all of them have been added.
		XListGrid grid = new XListGrid(gridName, form, bus);
		grid.addHsxmCols(hsxm, null);
		grid.addInitEndComponent("iInit", "期初", true, false);
		grid.addBasicComponent("iDebit", "借方", false);
		grid.addBasicComponent("iCredit", "贷方", false);
		grid.addBasicComponent("iYearDebit", "借方累计", false);
		grid.addBasicComponent("iYearCredit", "贷方累计", false);
		grid.addInitEndComponent("iEnd", "余额", true, false);
		grid.flush();
	}
}
