/*
 * Produces the period-by-period assist-item balance report for one account. doSubmitAction first
 * calls init, which reads the filter values, the account and its item types into fields. It then
 * calls getSqls, which fills three SQL templates from those fields. It loads opening balances,
 * adds items that only have voucher movement, and walks every period, carrying each row's closing
 * balance into the next period as its opening. Optional steps roll detail items up to a parent
 * level and keep only rows with a nonzero opening and no movement. It then adds per-period total
 * rows and applies balance direction before sending the rows to "queryResult" and the "assistgrid"
 * widget.
 */
package com.meltavan.u3.finance.gl.acctbook.assistitem;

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
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssistItemFilterPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Set from the bus in init; updateForm rebuilds the period label and grid only when it is
	 * "filter".
	 */
	private String action;
	
	private Number sMonth;
	private Number eMonth;
	private Number sYear;
	private Number eYear;
	private String cAcctCode;
	private String cAcctName;
	private String cCurGUID;
	private String cUomGUID;
	private String iBalanceDir;
	private String include;
	private String showUP;
	private String bySupItem;
	private String supLev;
	private String ininot0period0;
	//辅助核算项类型list
	private List<Map> hsxm;
	/**
	 * True when Util.isNative returns a non-blank value; passed on to the grid format list.
	 */
	private boolean sort;
	/**
	 * 合计行对应字段的值
	 */
	private String cSummaryId;

	/**
	 * "cAcctCode:" plus itemsKey; it is the composite key that matches opening rows to voucher-sum
	 * rows and orders the result.
	 */
	private String keys;
	private String itemsKey;
	/**
	 * itemsKey's code fields paired with the matching Name fields, used to copy identity columns
	 * into rows built from voucher sums.
	 */
	private String itemInfoKey;
	/**
	 * The three SQL texts are filled by getSqls and only read in doSubmitAction.
	 */
	private String initZzSql;
	private String initVouSumSql;
	private String queryVouSumSql;

	public void setValue(String code, String value) {
	}

	public void init(DataMsgBus dm) {
		action = dm.getCurrentAction();

		// Short.parseShort throws NumberFormatException when a year or month is missing or not
		// numeric.
		sYear = Short.parseShort(dm.getString("sYear"));
		eYear = Short.parseShort(dm.getString("eYear"));
		sMonth = Short.parseShort(dm.getString("sMonth"));
		eMonth = Short.parseShort(dm.getString("eMonth"));
		if (StringUtil.isBlank(Util.isNative(dm))) {
			sort = false;
		} else {
			sort = true;
		}
		Map map = Util.getSystemDate();
		dm.send("iInitYear", map.get("iInitYear"));
		dm.send("iInitMonth", map.get("iInitMonth"));
		dm.send("curYear", map.get("iYear"));
		dm.send("curMonth", map.get("iMonth"));

		String acctCode = dm.getString("cAcctCode");
		// 可以选择的辅助核算项目
		hsxm = (List<Map>) dm.getValue("hsxm");
		// Without caller-supplied item types, the types attached to this account's lines are
		// loaded by account code; supplied types only get their table and field names filled in.
		if (hsxm == null || hsxm.isEmpty()) {
			hsxm = getDbService()
							.getListResult(
									"select  distinct '1' as assisttype, ait.cGUID as cHsxmlxGUID, ait.cIDFieldName as cHsxmFName, ait.cSQLTableName as cHsxmTName,ait.cCode as cHsxmlxCode,ait.cName as cHsxmlx,ait.cSearchUIName as cHsxmUIName,ait.cRemark from GL_AccountLine al left join GL_Account a on a.cGUID = al.cAcctGUID left join GL_AcctItemType ait on ait.cGUID = al.cAcctItemTypeGUID where a.cCode=?",
											new Object[] { acctCode });
		} else {
			resolveItemTypeNames(hsxm);
		}

		Map acctInfo = (Map) getDbService().queryFirstRow("finance_gl_acctbook_account.getAcctInfoByCode", dm);
		// A missing account row stops the query with a business error.
		if (acctInfo == null) {
			throw new BusinessException("该科目不存或已被禁用!");
		}
		String cFullCode = acctInfo.get("cFullCode").toString();
		cAcctName = acctInfo.get("cAcctName").toString();
		cCurGUID = (String) acctInfo.get("cCurGUID");
		cUomGUID = (String) acctInfo.get("cUomGUID");
		iBalanceDir = acctInfo.get("iBalanceDir").toString();
		// The account's full code is sent as both minNum and maxNum, a range of one code.
		dm.send("minNum",cFullCode);
		dm.send("maxNum",cFullCode);

		include = dm.getString("include");
		showUP = dm.getString("showUP");
		ininot0period0 = dm.getString("ininot0period0");
		bySupItem = dm.getString("bySupItem");
		supLev = dm.getString("supLev");

		itemsKey = Key.getKeys(hsxm);

		// replaceAll swaps every "Code" for "Name", so an items key "cItemCode" gives
		// "cItemCode:cItemName".
		itemInfoKey = itemsKey + ":" + itemsKey.replaceAll("Code", "Name");
		keys = "cAcctCode:" + itemsKey;
		// addSumRows writes "合计" into this field of each total row, and doSubmitAction tells total
		// rows apart by it.
		cSummaryId = "period";

	}

	/**
	 * 按辅助核算类型GUID从GL_AcctItemType读取表名与字段名
	 * 
	 * @param items
	 */
	private void resolveItemTypeNames(List<Map> items) {
		for (Map item : items) {
			// Only entries with assisttype "1" are looked up; any other entry is left unchanged.
			if (!"1".equals(String.valueOf(item.get("assisttype")))) {
				continue;
			}
			List<Map> rows = getDbService().getListResult(
					"select ait.cIDFieldName as cHsxmFName, ait.cSQLTableName as cHsxmTName from GL_AcctItemType ait where ait.cGUID=?",
					new Object[] { item.get("cHsxmlxGUID") });
			// An unknown type GUID stops the query rather than leaving the table or field name
			// empty.
			if (rows == null || rows.isEmpty()) {
				throw new BusinessException("辅助核算项目类型不存在!");
			}
			Map row = rows.get(0);
			item.put("cHsxmFName", row.get("cHsxmFName"));
			item.put("cHsxmTName", row.get("cHsxmTName"));
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dm) {
		// init must run before getSqls, which reads hsxm and include from the fields init sets.
		this.init(dm);

		// 获取sql
		this.getSqls(dm);
		// 期初
		List zcList = InitUtil.getAssistInitListByPeriod(this.createSql(initZzSql), this.createSql(initVouSumSql), keys, dm);
		// 非往来明细项
		Set itemKeys = new HashSet();
		// 未过滤的key值
		Map totalAllKeys = new HashMap();
		// The index holds copies, so the later per-period updates to zcList rows leave it
		// untouched.
		for (Iterator iterator = zcList.iterator(); iterator.hasNext();) {
			Map m = new HashMap();
			m.putAll((Map) iterator.next());

			totalAllKeys.put(Key.getKey(m, keys), m);

			itemKeys.add(Key.getKey(m, itemsKey));
		}
		// 获取辅助核算凭证汇总数据
		List vouSum = getDbService().executeQuery(this.createSql(queryVouSumSql).getEso(dm));
		// 未过滤的key值备份
		Map vouSumAll = new HashMap();

		List<Map> addList = new ArrayList<Map>();
		for (Iterator iterator = vouSum.iterator(); iterator.hasNext();) {
			Map m = (Map) iterator.next();
			// Voucher sums are also indexed with year and month, so each period's lookup finds
			// only that period's movement.
			vouSumAll.put(Key.getKey(m, keys + ":iYear:iMonth"), m);
			String key = Key.getKey(m, keys);
			Map temp = (Map) totalAllKeys.get(key);
			// A voucher-sum key with no opening row gets a new row carrying only identity fields,
			// so items with movement but no opening still appear; it is also indexed so later
			// periods add no duplicate.
			if (temp == null) {
				// 期初中不存在
				Map n = new HashMap();
				MapUtil.copy(m, n, itemInfoKey + ":cAcctCode:cAcctName:cCurGUID:cUomGUID:itemsKey:iBalanceDir");
				addList.add(n);
				totalAllKeys.put(key, n);
				itemKeys.add(Key.getKey(n, itemsKey));
			}
		}

		if (!addList.isEmpty()) {
			zcList.addAll(addList);
			// Appended rows are re-sorted by account and item keys to sit among the opening rows.
			ListUtil.sort(zcList, keys);
		}

		// 带方向的期初累计数
		List resultList = new ArrayList();
		// 返回结果
		List<Map> resultList2;
		// 期初累计数
		Map initSum = new HashMap();

		for (Iterator iterator = DateUtil.createPeriodIterator(sYear, sMonth, eYear, eMonth); iterator.hasNext();) {
			Map period = (Map) iterator.next();
			String key = Key.getKey(period, "iYear:iMonth");
			Map initSumByYearMon = (Map) initSum.get(key);
			if (initSumByYearMon == null) {
				initSumByYearMon = new HashMap();
				initSum.put(key, initSumByYearMon);
			}

			for (Iterator iterator1 = zcList.iterator(); iterator1.hasNext();) {
				Map zc = (Map) iterator1.next();
				// 初始汇总
				MathUtil.addTo(zc, initSumByYearMon, "{iInit}", cCurGUID, cUomGUID);

				// The period is stamped on zc before the key is built, so the lookup uses this
				// period's year and month.
				MapUtil.copy(period, zc, "iYear:iMonth");
				key = Key.getKey(zc, keys + ":iYear:iMonth");
				Map vouSum2 = (Map) vouSumAll.get(Key.getKey(zc, keys + ":iYear:iMonth"));
				String curGUID = (String) zc.get("cCurGUID");
				String uomGUID = (String) zc.get("cUomGUID");
				String dir = zc.get("iBalanceDir").toString();
				// 精细至期间的数据
				Map rMap1 = new HashMap();
				rMap1.put("period", period.get("iYear") + "." + period.get("iMonth"));

				// rMap1 snapshots zc before iInit is rolled forward, so it shows this period's
				// opening.
				rMap1.putAll(zc);

				MapUtil.copyTo(vouSum2, rMap1, "{iDebit}:{iCredit}", cCurGUID, cUomGUID);

				MathUtil.calculate(zc, "iInit", vouSum2, zc, "iInit", iBalanceDir);

				// In month 1 the year-to-date totals restart from that month's movement; in later
				// months the movement is added on. Credit feeds iYearCredit and debit feeds
				// iYearDebit.
				if ("1".equals(zc.get("iMonth").toString())) {
					MapUtil.copyTo(vouSum2, "{iCredit}:{iDebit}", zc, "{iYearCredit}:{iYearDebit}", cCurGUID, cUomGUID);
				} else {
					MathUtil.addTo(vouSum2, "{iCredit}:{iDebit}", zc, "{iYearCredit}:{iYearDebit}", cCurGUID, cUomGUID);
				}

				MapUtil.copyTo(zc, "{iYearCredit}:{iYearDebit}:{iInit}", rMap1, "{iYearCredit}:{iYearDebit}:{iEnd}",
						cCurGUID, cUomGUID);

				MathUtil.addUP(rMap1, "iInit:iDebit:iCredit:iYearDebit:iYearCredit:iEnd", cCurGUID, cUomGUID);
				resultList.add(rMap1);
			}
		}

		// 非末级辅助项
		if ("true".equals(bySupItem)) {
			// Rolls detail items into parent rows at the level read again from the bus.
			resultList = getSubItemInfoByMxzItem(resultList, itemKeys, (String) dm.getString("supLev"));
		}

		// 期初不为零本期发生为零
		if ("true".equals(ininot0period0)) {
			List resultList3 = new ArrayList();
			for (Iterator iterator = resultList.iterator(); iterator.hasNext();) {
				Map m = (Map) iterator.next();
				// A row with opening amount 100 and zero debit and credit is kept; one with debit
				// 5 is dropped.
				boolean init = MathUtil.getMapValue(m, "iInitAMT").compareTo(MathUtil.zero) != 0;
				boolean period1 = MathUtil.getMapValue(m, "iCreditAMT").compareTo(MathUtil.zero) == 0;
				boolean period2 = MathUtil.getMapValue(m, "iDebitAMT").compareTo(MathUtil.zero) == 0;
				if (init && period1 && period2) {
					resultList3.add(m);
				}
			}
			resultList = resultList3;
		}

		// 增加合计行
		resultList2 = this.addSumRows(resultList);

		for (Iterator iterator = resultList2.iterator(); iterator.hasNext();) {
			Map m = (Map) iterator.next();
			// Total rows get direction from the end balance for both opening and closing, while
			// ordinary rows get opening and closing direction separately.
			if ("合计".equals((String) m.get("period"))) {
				MathUtil.addUP(m, "iInit:iDebit:iCredit:iYearDebit:iYearCredit:iEnd", cCurGUID, cUomGUID);
				MathUtil.addDirByEnd(m, "iInit:iEnd", iBalanceDir);
			} else {
				MathUtil.addDirByInit(m, "iInit", iBalanceDir);
				MathUtil.addDirByEnd(m, iBalanceDir);
			}
		}

		// 更新布局设置data
		this.updateForm(form, dm);

		// 根据用户设置格式化数据
		FormatUtil.outputFormat(resultList2);

		dm.send("queryResult", resultList2);
		form.updateWidgetValue("assistgrid", resultList2);
	}

	/**
	 * 获取非末级辅助项信息
	 * 
	 * @param itemKeys
	 * @return
	 */
	private List<Map> getSubItemInfoByMxzItem(List<Map> dataList, Set<String> itemKeys, String supLev) {
		// Integer.parseInt throws on a blank level; the level is a 1-based segment index into the
		// full code.
		final int supLevel = Integer.parseInt(supLev);

		// 非末级辅助项对应末级辅助项
		Map itemSupItemKeys = new HashMap();
		// 非末级辅助项对应辅助项信息
		Map supItemKeysInfo = new HashMap();
		// 辅助项表名称
		String tableName = null;
		// 非末级辅助项代码字段
		String itemCode = null;
		// 非末级辅助项名称字段
		String itemName = null;

		// 按非末级辅助项
		if ("true".equals(bySupItem)) {

			// 获取辅助项信息
			for (Iterator it = hsxm.iterator(); it.hasNext();) {
				// The first item type with assisttype "1" supplies the table; a field named
				// cItemGUID gives the column aliases cItemCode and cItemName.
				Map assistIt = (Map) it.next();
				if ("1".equals((String) assistIt.get("assisttype"))) {
					tableName = assistIt.get("cHsxmTName").toString();
					itemCode = assistIt.get("cHsxmFName").toString().replace("GUID", "Code");
					itemName = assistIt.get("cHsxmFName").toString().replace("GUID", "Name");
					break;
				}
			}

			Eso eso;
			Map queryMap = new HashMap();
			queryMap.put("itemCodeSet", itemKeys);
			// The item codes collected from opening and voucher rows are looked up in the item
			// table to get their full codes.
			eso = this.createSql("select cCode,cFullCode from " + tableName + " where #in(cCode,itemCodeSet)").getEso(
					queryMap);
			List<Map> itemlist = this.getDbService().executeQuery(eso);

			// 获取非末级辅助项
			for (Iterator it = itemlist.iterator(); it.hasNext();) {
				Map item = (Map) it.next();
				String fcode = item.get("cFullCode").toString();
				// For full code "01.02.03" and level 2 the code has 3 segments, so the item maps
				// to parent "02"; codes with no more segments than the level keep their own rows.
				String[] split = fcode.split("[.]");
				if (split.length > supLevel)
					itemSupItemKeys.put(item.get("cCode").toString(), split[supLevel - 1]);
			}

			// 获取非末级辅助项信息
			if (!itemSupItemKeys.isEmpty()) {
				queryMap.put("supCodeSet", itemSupItemKeys.values());
				eso = this.createSql(
						"select cCode " + itemCode + ",cName " + itemName + " from " + tableName
								+ " where  #in(cCode,supCodeSet)").getEso(queryMap);
				itemlist = this.getDbService().executeQuery(eso);
				for (Iterator it = itemlist.iterator(); it.hasNext();) {
					Map item = (Map) it.next();
					// Parent info is keyed by parent code, and its columns carry the item field
					// aliases, so parent rows fill the same grid columns.
					supItemKeysInfo.put(item.get(itemCode).toString(), item);
				}
			}
		}

		List resultList = new ArrayList();

		Map itemSupItemKeysMap = new HashMap();
		for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
			boolean add = true;
			Map m = (Map) iterator.next();

			if ("true".equals(bySupItem)) {
				String period = (String) m.get("period");

				// 按非末级辅助项
				String supCode = (String) itemSupItemKeys.get(m.get(itemCode).toString());
				// 存在非末级辅助项，需要合计
				if (supCode != null) {
					add = false;
					// One parent row is made per period and parent code. The first child seeds it
					// with parent info and the period and account fields, and every child's
					// amounts are added into it.
					String key = period + ":" + supCode;
					Map supMap = (Map) itemSupItemKeysMap.get(key);
					if (supMap == null) {
						supMap = new HashMap();
						supMap.putAll(((Map) supItemKeysInfo.get(supCode)));
						MapUtil.copy(m, supMap, "period:cAcctCode:cAcctName");
						resultList.add(supMap);
						itemSupItemKeysMap.put(key, supMap);
					}
					// 加入到合计中
					MathUtil.addTo(m, supMap,
							"{iInit}:{iDebit}:{iCredit}:{iYearDebit}:{iYearCredit}:{iEnd}", cCurGUID, cUomGUID);
				}

			}
			if (add) {
				resultList.add(m);
			}

		}

		// Parent and remaining detail rows are ordered by period, then account and item keys.
		ListUtil.sort(resultList, "period:" + keys);
		return resultList;
	}

	/**
	 * 加期间合计
	 * 
	 * @param dataList
	 * @return
	 */
	public List<Map> addSumRows(List<Map> dataList) {
		// 包含的金额字段
		String sumItems = "iInitAMT;iInitAMT_F;iInitQTY;"
				+ "iDebitAMT;iDebitAMT_F;iDebitQTY;"
				+ "iCreditAMT;iCreditAMT_F;iCreditQTY;"
				+ "iYearDebitAMT;iYearDebitAMT_F;iYearDebitQTY;"
				+ "iYearCreditAMT;iYearCreditAMT_F;iYearCreditQTY;"
				+ "iEndAMT;iEndAMT_F;iEndQTY";

		SumRowPlugin sp = new SumRowPlugin();
		sp.setGroupKey("period");
		sp.setValue("sum", sumItems);
		sp.setValue(cSummaryId, "合计");

		return sp.doResult(null, null, dataList);
	}

	private void getSqls(DataMsgBus dm) {
		// 对sql语句功能段进行动态组装
		AssistDynaSQL dynav = AssistDynaSQL.getAssistDynaSQL(this.hsxm, null, dm);
		String select_items = dynav.getSelectItems();
		String join_items = dynav.getJoinItems();
		String condition_items = dynav.getConditionIems();
		String order_items = dynav.getOrderItems();
		String group_items = dynav.getGroupItems();
		// 科目排序在前
		String order_clause = "order by acct.cCode" + order_items;
		// The voucher-sum query orders by year and month first, then account and item.
		String order_clause2 = " order by v.iYear,v.iMonth,acct.cCode" + order_items;
		// 只取已记账凭证
		String include_cond = "";
		// include "1" limits both voucher-sum queries to posted vouchers; the opening-balance
		// query gets no such condition.
		if ("1".equals(include)) {
			include_cond = " and v.cPosterGUID is not null ";
		}

		/*
		 * 期初辅助核算汇总语句，并对其进行处理
		 */
		String initZzSql1 = DbSvr.getSQL("finance_gl_acctbook_basic.getAssitInit_byPeriod");
		// ALIAS in the join fragment becomes the table alias each template uses: "ab" here, "vl"
		// in the voucher queries.
		String join_items1 = join_items.replaceAll("ALIAS", "ab");
		initZzSql1 = initZzSql1.replace("select_items", select_items);
		initZzSql1 = initZzSql1.replace("join_items", join_items1);
		initZzSql1 = initZzSql1.replace("condition_items", condition_items);
		// replaceFirst fills only the first group_items occurrence in the template.
		initZzSql1 = initZzSql1.replaceFirst("group_items", group_items);
		initZzSql1 = initZzSql1.replace("order_items", order_clause);
		initZzSql = initZzSql1;
		/*
		 * 期初辅助核算凭证汇总语句，并对其进行处理
		 */
		String initVouSumSql1 = DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byPeriod");
		String join_items2 = join_items.replaceAll("ALIAS", "vl");
		initVouSumSql1 = initVouSumSql1.replace("select_items", select_items);
		initVouSumSql1 = initVouSumSql1.replace("join_items", join_items2);
		initVouSumSql1 = initVouSumSql1.replace("condition_items", condition_items + include_cond);
		initVouSumSql1 = initVouSumSql1.replaceFirst("group_items", group_items);
		initVouSumSql1 = initVouSumSql1.replace("order_items", order_clause);
		initVouSumSql = initVouSumSql1;

		/*
		 * 辅助核算汇总语句，并对其进行处理
		 */
		String ofSql1 = DbSvr.getSQL("finance_gl_acctbook_reveout_zz.getAssistVouSumList");
		String ofSql1_select_items = select_items + ",v.iYear,v.iMonth,cast(v.iYear as varchar)+'.'+cast(v.iMonth as varchar) period";
		ofSql1 = ofSql1.replace("select_items", ofSql1_select_items);
		String ofSql1_join_items = join_items.replaceAll("ALIAS", "vl");
		ofSql1 = ofSql1.replace("join_items", ofSql1_join_items);
		ofSql1 = ofSql1.replace("condition_items", condition_items + include_cond);
		String ofSql1_group_items = group_items + ",v.iYear,v.iMonth";
		ofSql1 = ofSql1.replaceFirst("group_items", ofSql1_group_items);
		ofSql1 = ofSql1.replace("order_items", order_clause2);
		queryVouSumSql = ofSql1;

		// With showAcctFullName "true", all three queries return the account's full name as
		// cAcctName.
		if("true".equals(dm.getString("showAcctFullName"))){
			initZzSql= initZzSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
			initVouSumSql = initVouSumSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
			queryVouSumSql = queryVouSumSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
		}
	}

	public void updateForm(AbstractForm form, DataMsgBus dataBus) {
		if ("filter".equals(action)) {
			// Only the "filter" action refreshes the period label, the format list and the grid
			// layout.
			form.updateWidgetValue("period", sYear + "年" + sMonth + "期 至 " + eYear + "年" + eMonth + "期", dataBus);

			form.updateWidgetLocalData("geshi", Util.getGridFormatorList(cCurGUID, cUomGUID, sort));

			this.createGrid(form, dataBus);
		}
	}

	public void createGrid(AbstractForm form, DataMsgBus dataBus) {
		XListGrid grid = new XListGrid("assistgrid", form, dataBus);

		grid.addColumn("period", "年度期间", "70");
		grid.addColumn("cAcctCode", "科目编码", "70");
		grid.addColumn("cAcctName", "科目名称", "85");
		grid.addHsxmCols(hsxm);

		// Boolean.valueOf returns false for null or any text other than "true".
		boolean showUnitPrice = Boolean.valueOf(showUP).booleanValue();

		grid.addInitEndComponent("iInit", "期初", true, showUnitPrice);
			grid.addBasicComponent("iDebit", "本期借方发生", showUnitPrice);
		grid.addBasicComponent("iCredit", "本期贷方发生", showUnitPrice);

		grid.addBasicComponent("iYearDebit", "借方累计", showUnitPrice);
		grid.addBasicComponent("iYearCredit", "贷方累计", showUnitPrice);

		grid.addInitEndComponent("iEnd", "余额", true, showUnitPrice);

		grid.flush();

		// The amount columns are joined with commas; amtf stays null when there are none.
		String amtf = null;
		for (Iterator it = grid.getAMTFCols().iterator(); it.hasNext();) {
			String a = (String) it.next();
			if (amtf == null)
				amtf = a;
			else
				amtf += "," + a;
		}

		// The quantity columns are joined the same way; qty stays null when there are none.
		String qty = null;
		for (Iterator it = grid.getQTYCols().iterator(); it.hasNext();) {
			String a = (String) it.next();
			if (qty == null)
				qty = a;
			else
				qty += "," + a;
		}

		// 更新格式设置组件data
		form.updateWidgetValue("geshi_amt_f", amtf);
		form.updateWidgetValue("geshi_qty", qty);
	}
}
