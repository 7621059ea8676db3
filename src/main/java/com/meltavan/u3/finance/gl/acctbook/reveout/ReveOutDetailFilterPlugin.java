/*
 * Builds an auxiliary-accounting detail ledger for one submit. doSubmitAction calls init to read
 * filter options from the message bus into fields and derive grouping keys, then getSqls to fill
 * SQL templates and apply data-right filtering. It then loads opening balances and voucher rows,
 * and addSumRows inserts subtotal rows through a chained SumRowPlugin. addInitAndEnd adds running
 * opening and ending balances to those rows and merges in items that had no movement, using
 * addNoHappenInfo. All state lives in instance fields, so the call order matters: getSqls may
 * switch on showInit, which init has just reset to false.
 */
package com.meltavan.u3.finance.gl.acctbook.reveout;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @explain: 科目明细
 */
public class ReveOutDetailFilterPlugin extends SqlPlugin implements
        SubmitListener {
	/** 是否标准版本 */
	private Boolean isTx;
	/** 按钮动作 */
	private String action;
	/** 辅助核算类型 */
	private String contact;
	//组件属性
	private Number sYear;
	private Number sMonth;
	private Number eYear;
	private Number eMonth;
	private String startDate;
	private String endDate;
	/**
	 * Initial and current year/month come from Util.getSystemDate in init and are also sent back
	 * on the context under the same names.
	 */
	private Number iInitYear;
	private Number iInitMonth;
	private Number curYear;
	private Number curMonth;
	/** 日期方式 */
	private String radio1;
	/** 核算项目类型信息 */
	private List<Map> hsxm;
	/** 核算项目key */
	private String itemsKey;
	/** 核算项目信息key */
	private String itemInfoKey;
	/** 拖动栏目信息key */
	private String whichInfoKey;
	/** 拖动栏目key */
	private String whichKey;
	/** 分组key */
	private String keys;
	/** 显示币种 */
	private String showCurrency;
	/** 显示科目单位 */
	private String showAcctUnit;
	/** 显示物料单位 */
	private String showMatUnit;
	/** 按科目 */
	private String byAcct;
	/** 按核算项目 */
	private String byAcctItem;
	/** 按地区、类别、操作员 */
	private String bywhichway;
	/** 按which */
	private String byWhich;
	/** which小计 */
	private String wSummId;
	/** 是否显示期初 */
	private Boolean showInit;
	/** 是否合计 */
	private String allPeriodTotal;
	/** 是否包含未记账凭证 */
	private String include;
	/** 摘要列id */
	private String cSummaryId;
	/** 核算项目侧组件名称 */
	private String gridName;
	//语句定义
	/** 初始化期辅助核算期初sql */
	private String initZzSql;
	/** 初始化期辅助核算凭证汇总sql */
	private String initVouSumSql;
	/** 查询辅助核算凭证sql */
	private String queryVouSql;
	/** DB Service */
	private DbSvr dbSvr;

	/**
	 * Only the "contact" variable is kept; every other name is ignored. contact decides whether
	 * the which-dimension takes part in grouping and ordering, and only for "cust" or "sup".
	 */
	@Override
	public void setValue(String varName, String value) {
		if ("contact".equals(varName)) {
			this.contact = value;
		}
	}

	/**
	 * 初始化参数
	 * 						
	 * @param context
	 */
	private void init(DataMsgBus context) {
		// 重新初始化类成员变量
		dbSvr = getDbService();
		// Fixed grid widget name, shared by doSubmitAction, which fills it, and createGrid, which
		// builds it.
		gridName = "assistgrid";
		// 移动标准
		isTx = Util.isTx(context);
		action=context.getCurrentAction();
		Util.getSubAccountRange(context);
		//日期
		Map map=Util.getSystemDate();
		this.iInitYear=(Number)map.get("iInitYear");
		this.iInitMonth=(Number)map.get("iInitMonth");
		this.curYear=(Number)map.get("iYear");
		this.curMonth=(Number)map.get("iMonth");
		context.send("iInitYear", iInitYear);
		context.send("iInitMonth", iInitMonth);
		context.send("curYear", curYear);
		context.send("curMonth", curMonth);
		this.radio1=context.getString("radio1");
		// In byDate mode the year and month come from the two date strings. Otherwise they are
		// parsed with Short.parseShort, which throws NumberFormatException on a blank, non-numeric
		// or out-of-range value.
		if("byDate".equals(radio1)){
			this.startDate=context.getString("startDate");
			this.endDate=context.getString("endDate");
			Map dateMap1=DateUtil.getDateMap(startDate);
			Map dateMap2=DateUtil.getDateMap(endDate);
			this.sYear=(Number)dateMap1.get("year");
			this.sMonth=(Number)dateMap1.get("month");
			this.eYear=(Number)dateMap2.get("year");
			this.eMonth=(Number)dateMap2.get("month");
		}else{
			this.sYear=Short.parseShort(context.getString("sYear"));
			this.sMonth=Short.parseShort(context.getString("sMonth"));
			this.eYear=Short.parseShort(context.getString("eYear"));
			this.eMonth=Short.parseShort(context.getString("eMonth"));
		}
		//核算项目
		this.hsxm=(List<Map>)context.getValue("hsxm");
		// With no item types supplied, the item types linked to the account code are loaded
		// instead, and minNum/maxNum are both set to that account's full code, so the range covers
		// that single account.
		if(hsxm==null||hsxm.size()==0){
			//如果没有核算项目，则去获取科目下的核算项目
			String cAcctCode=context.getString("cAcctCode");
			String sql="select  distinct '1' as assisttype,"
				+" ait.cGUID as cHsxmlxGUID, ait.cIDFieldName as cHsxmFName, ait.cSQLTableName as cHsxmTName," 
				+"ait.cCode as cHsxmlxCode,ait.cName as cHsxmlx," 
				+"ait.cSearchUIName as cHsxmUIName,ait.cRemark"
				+" from GL_AccountLine al"
				+" left join GL_Account a on a.cGUID = al.cAcctGUID"
				+" left join GL_AcctItemType ait on ait.cGUID = al.cAcctItemTypeGUID"
				+" where a.cCode=?";
			hsxm=this.dbSvr.getListResult(sql, new Object[]{cAcctCode});
			String fullCode=this.dbSvr.queryForString("finance_gl_acctbook_account.getFullCode", new Object[]{cAcctCode});
			context.send("minNum", fullCode);
			context.send("maxNum", fullCode);
		}
		this.showAcctUnit = context.getString("showAcctUnit");
		this.showMatUnit = context.getString("showMatUnit");
		this.byAcct=context.getString("byAcct");
		this.byAcctItem=context.getString("byAcctItem");
		this.bywhichway=context.getString("bywhichway");
		this.showCurrency=context.getString("showCurrency");
		// Reset on every submit; getSqls may set it to true afterwards, so it must run after init.
		this.showInit=false;
		this.allPeriodTotal=context.getString("allPeriodTotal");
		this.include=context.getString("include");
		//辅助核算分组KEY
		this.itemsKey=Key.getKeys(hsxm);
		//辅助核算包含代码和名称
		this.itemInfoKey=null;
		// Pairs each code field in itemsKey with its name field by replacing "Code" with "Name".
		// For example, "cCustCode:cDeptCode" gives "cCustCode:cCustName:cDeptCode:cDeptName". An
		// empty itemsKey splits to one empty token and yields ":".
		for(String itemId:this.itemsKey.split(":")){
			if(itemInfoKey==null){
				itemInfoKey=itemId+":"+itemId.replace("Code", "Name");
			}else{
				itemInfoKey+=":"+itemId+":"+itemId.replace("Code", "Name");
			}
		}
		// Picks one of four which-dimensions. The chosen flag, group key and code/name pair feed
		// grouping, subtotal rows and copied columns.
		if("by_area".equals(bywhichway)){
			this.byWhich=context.getString("byArea");
			this.whichKey="cAreaCode";
			this.whichInfoKey="cAreaCode:cAreaName";
		}else if ("by_class".equals(bywhichway)) {
			this.byWhich=context.getString("byClass");
			this.whichKey="cClassCode";
			this.whichInfoKey="cClassCode:cClassName";
		}else if ("by_operator".equals(bywhichway)) {
			this.byWhich=context.getString("byOperator");
			this.whichKey="cOperatorCode";
			this.whichInfoKey="cOperatorCode:cOperatorName";
		}else if ("by_dept".equals(bywhichway)) {
			this.byWhich=context.getString("byDept");
			this.whichKey="cDeptCode";
			this.whichInfoKey="cDeptCode:cDeptName";
		}
		//设置小计行摘要
		if("true".equals(byWhich)){
			if("by_area".equals(bywhichway)){
				this.wSummId="地区小计";
			}else if ("by_class".equals(bywhichway)) {
				this.wSummId="类别小计";
			}else if ("by_operator".equals(bywhichway)) {
				this.wSummId="操作员小计";
			}else if ("by_dept".equals(bywhichway)) {
				this.wSummId="分管部门小计";
			}
		}
		//分组Key
		String gKey="";
		String gSortKey="";
		if("true".equals(byAcct)){
			gKey+=":cAcctCode";
		}else{
			gSortKey=":cAcctCode";
		}
		if("cust".equals(contact)||"sup".equals(contact)){
			if("true".equals(byWhich)){
				gKey+=":"+this.whichKey;
			}else{
				gSortKey+=":"+this.whichKey;
			}
		}
		if("true".equals(byAcctItem)){
			gKey+=":"+this.itemsKey;
		}else{
			gSortKey+=":"+this.itemsKey;
		}
		this.keys=(gKey+gSortKey).replaceFirst(":", "");
		this.cSummaryId="cSummary";
	}

	/**
	 * 查询，遍历查询结果更新界面数据
	 * 
	 * @param form
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	public void doSubmitAction(AbstractForm form, DataMsgBus context) {
		//初始化参数
		this.init(context);
		//获取语句
		getSqls(context);
		//查询期初和凭证
		List result=null;
		// The opening-balance builder depends on the date mode; both variants get the same two
		// prepared statements and the grouping keys.
		List<Map> initAssistList;
		if("byDate".equals(radio1)){
			initAssistList = InitUtil.getAssistInitListByDate(
					createSql(this.initZzSql), createSql(this.initVouSumSql),
					this.keys, context);
		}else{
			initAssistList = InitUtil.getAssistInitListByPeriod(
					createSql(this.initZzSql), createSql(this.initVouSumSql),
					this.keys, context);
		}
		// Voucher rows come back in the vouOrder sort built by getSqls, which the subtotal and
		// balance passes rely on.
		Eso eso = createSql(this.queryVouSql).getEso(context);
		result = this.dbSvr.executeQuery(eso);
		// 填补本期、本年、合计等信息
		result=this.addInitAndEnd(this.addSumRows(result), initAssistList, this.keys);
		//更新表格
		this.updateForm(form, context);
		//金额格式化
		FormatUtil.outputFormat(result);
		context.send("queryResult", result);
		form.updateWidgetValue(gridName, result, context);
	}

	/**
	 * 为核算项目添加一些常规信息如期初、期初方向、期末、期末方向、期初本年累计、期初本年累计、期初合计、期末合计等
	 * 
	 * @param list
	 * @param initList
	 * @param keys
	 * @return
	 */
	public List<Map> addInitAndEnd(List<Map> list, List<Map> initList, String keys) {
		//期初值
		Map<String, Map> initValueMap=new HashMap<String, Map>();
		// Openings are indexed by their composite key value; if two openings share a key, the
		// later one replaces the earlier.
		for (Map initValue : initList) {
			initValueMap.put(Key.getKey(initValue, keys), initValue);
		}
		//结果list
		List<Map> result = new ArrayList<Map>();
		//保存上一个循环的项目的map
		Map preMap=null;
		//保存上一个本期合计行
		Map preYearAccu=null;
		//期初本年累计map
		Map map1 = new HashMap();
		// 判断是否显示初始记录
		if (showInit) {
			for (Map map : initValueMap.values()) {
				MathUtil.addTo(map, "{iYearDebit}:{iYearCredit}", map1, "{iDebit}:{iCredit}", (String) map.get("cCurGUID"), (String) map.get("cUomGUID"));
			}
		}
		String key=null;//记录当前循环的项目
		for (Map map : list) {
			// A non-blank cVouGUID marks a voucher line. Any other row is a subtotal or total row
			// produced by addSumRows.
			if (StringUtil.isNotBlank((String) map.get("cVouGUID"))) {
				//本条记录为凭证数据
				key=Key.getKey(map, keys);
				Map initMap = initValueMap.get(key);
				// An item with movement but no opening gets a new opening map: identifying fields
				// copied from the row, direction "平". It is registered under the key so later rows
				// with the same key reuse it.
				if (initMap == null) {
					initMap = new HashMap();
					// 添加项目信息
					String mapKey="cAcctCode:cAcctName:cFullCode:iBalanceDir:cCurGUID:cUomGUID:"
							+this.itemInfoKey;
					if(StringUtil.isNotBlank(this.whichInfoKey)){
						mapKey+=":"+this.whichInfoKey;
					}
					MapUtil.copy(map, initMap, mapKey);
					initMap.put("iInitDir", "平");
					initValueMap.put(key, initMap);
				}
				//幣種
				String cCurGUID=(String)initMap.get("cCurGUID");
				//科目單位
				String cUomGUID=(String)initMap.get("cUomGUID");
				//初始余额方向
				String initDir=initMap.get("iBalanceDir").toString();
				
				// When openings are shown, an 期初余额 row is emitted before the first voucher row
				// whose key differs from the previous voucher row. Its ending balance is the
				// item's opening.
				if(this.showInit&&MapUtil.compare(map, preMap, keys)!=0){
					//输出期初记录
					Map initInfo=new HashMap();
					initInfo.put(this.cSummaryId, "期初余额");
					String infoKeys="cAcctCode:cAcctName:"+this.itemInfoKey;
					if(StringUtil.isNotBlank(this.whichInfoKey)){
						infoKeys+=":"+this.whichInfoKey;
					}
					MapUtil.copy(map, initInfo, infoKeys);
					MapUtil.copyTo(initMap, "{iInit}:iInitDir", 
							initInfo, "{iEnd}:iEndDir"
							,cCurGUID, cUomGUID);
					//计算本项目期初金额
					MathUtil.addUP(initInfo, "iEnd", cCurGUID, cUomGUID);
					result.add(initInfo);
				}
				//计算初值
				MathUtil.calculate(initMap, "iInit", map, initMap, "iInit", initDir);
				MathUtil.addDirByInit(initMap, "iInit");
				// hasHappen marks keys that had movement. Later filters use it to separate
				// openings with and without movement.
				initMap.put("hasHappen", "true");
				// 复制期初、期末到map,并计算期末
				MapUtil.copyTo(initMap, "{iInit}", map, "{iEnd}", cCurGUID, cUomGUID);
				MathUtil.addDirByEnd(map, initDir);
				MathUtil.addUP(map, "iInit:iCredit:iDebit:iEnd", cCurGUID, cUomGUID);
				// Subtotal rows read currency, unit, balance direction and year from preMap, so a
				// voucher row must precede any subtotal row; otherwise preMap is null here.
				preMap=map;
			} else {
				//记录当前循环项目
				key= (String) map.get(this.cSummaryId);
				//币种
				String cCurGUID=(String)preMap.get("cCurGUID");
				//科目单位
				String cUomGUID=(String)preMap.get("cUomGUID");
				//上一条记录的余额方向
				String preDir = preMap.get("iBalanceDir").toString();
				// With openings shown, each subtotal kind takes its ending balance from the
				// running iInit values of the matching opening maps. Those values already include
				// every voucher row processed so far.
				if (this.showInit) {
					//显示期初记录
					if ("项目小计".equals(key)) {
						MapUtil.copyTo(preMap, map, this.itemInfoKey+":cAcctCode:cAcctName:"+"{iEnd}:iEndUP:iEndDir",
									cCurGUID, cUomGUID);
						MathUtil.addUP(map, "iDebit:iCredit", cCurGUID, cUomGUID);
					} else if (key != null && key.equals(this.wSummId)) {
						// 总账科目及核算维度不同币种的应该分别处理
						String filter="cAcctCode:"+this.whichKey;
						String filterValue=Key.getKey(preMap, filter);
						List<Map> subList = ListUtil.filterByKeyValue(initValueMap.values(), filter, filterValue);
						// 加上期初数
						for (Map subMap : subList) {
							MathUtil.addTo(subMap, "{iInit}", 
									map, "{iEnd}", 
								(String)subMap.get("cCurGUID"), 
								(String)subMap.get("cUomGUID"));
						}
						MathUtil.addDirByEnd(map, preDir);
						MathUtil.addUP(map, "iDebit:iCredit:iEnd", cCurGUID, cUomGUID);
					} else if ("科目小计".equals(key)) {
						// 总账科目及核算维度不同币种的应该分别处理
						List<Map> subList = ListUtil.filterByKeyValue(initValueMap.values(), "cAcctCode", Key.getKey(preMap, "cAcctCode"));
						// 加上期初余额
						for (Map subMap : subList) {
							MathUtil.addTo(subMap, "{iInit}", 
									map, "{iEnd}", 
								(String)subMap.get("cCurGUID"), 
								(String)subMap.get("cUomGUID"));
						}
						MathUtil.addDirByEnd(map, preDir);
						MathUtil.addUP(map, "iDebit:iCredit:iEnd", cCurGUID, cUomGUID);
						MapUtil.copy(preMap, map, "cAcctCode:cAcctName");
					} else if ("本期合计".equals(key)) {
						// 合计按科目即本位币合计
						for (Map subMap : initValueMap.values()) {
							MathUtil.addTo(subMap, "{iInit}", 
								map, "{iEnd}", 
								(String)subMap.get("cCurGUID"), 
								(String)subMap.get("cUomGUID"),
								subMap.get("iBalanceDir").toString());
						}
						MathUtil.addDirByEnd(map, "1");
						MathUtil.addUP(map, "iDebit:iCredit:iEnd", null, "*");
						// Kept so the following 本年累计 row can copy this ending balance.
						preYearAccu=map;
					} else if ("本年累计".equals(key)) {
						MapUtil.copyTo(preYearAccu, map, "{iEnd}:iEndUP:iEndDir","*","*");
						// Opening year-to-date amounts from map1 are added only when the last
						// voucher row falls in the start year, so later years start their
						// accumulation from the vouchers alone.
						if(preMap.get("iYear").toString().equals(this.sYear.toString())){
							MathUtil.addTo(map1, map, "{iDebit}:{iCredit}","*","*");
						}
						MathUtil.addUP(map, "iDebit:iCredit:iEnd", null, "*");
					} else if ("跨期累计".equals(map.get(this.cSummaryId))) {
						for (Map subMap : initValueMap.values()) {
							MathUtil.addTo(subMap, "{iInit}", 
								map, "{iEnd}", 
								(String)subMap.get("cCurGUID"), 
								(String)subMap.get("cUomGUID"),
								subMap.get("iBalanceDir").toString());
						}
						MathUtil.addDirByEnd(map, "1");
						MathUtil.addUP(map, "iDebit:iCredit:iEnd", null, "*");
					} 
				} else {
					// Without openings, only 本年累计 rows change. In the start year, map1 is rebuilt
					// from the year-to-date amounts of items with movement; in any other year it
					// is left empty, so nothing extra is added.
					if ("本年累计".equals(key)) {
						// 如果是当前年的累计，且不显示期初则特殊处理
						if(preMap.get("iYear").toString().equals(this.sYear.toString())){
							map1=new HashMap();
							List<Map> subList = ListUtil.filterByHasKey(initValueMap.values(), "hasHappen");
							// 加上本期累计及本年累计
							for (Map subMap : subList) {
								MathUtil.addTo(subMap, "{iYearDebit}:{iYearCredit}", 
										map1, "{iDebit}:{iCredit}",
									(String)subMap.get("cCurGUID"), 
									(String)subMap.get("cUomGUID"));
							}
						}else{
							map1=new HashMap();
						}
						MathUtil.addTo(map1, map, "{iDebit}:{iCredit}","*","*");
						MathUtil.addUP(map, "iDebit:iCredit", null, "*");
					} 
				}

			}
			// Every input row, voucher or subtotal, is kept in its original order; opening rows
			// are inserted just before it.
			result.add(map);
		}
		// Items that have an opening but no movement are still listed: they are sorted by the
		// grouping keys and merged into the rows.
		if (this.showInit) {
			// 本期没有发生的期初余额
			List<Map> noHandleInitList = ListUtil.filterByNoKey(initValueMap.values(), "hasHappen");
			// 按分组key排序
			ListUtil.sort(noHandleInitList, keys);
			// 返回前加入期初余额、项目小计、本期
			if (noHandleInitList != null && !noHandleInitList.isEmpty()) {
				// If there were no rows at all, the last merged row (a 本年累计 copy in
				// non-cross-period mode) also receives the opening year-to-date amounts from map1.
				boolean flag=false;
				if(result==null||result.isEmpty()){
					flag=true;
				}
				result = this.addNoHappenInfo(noHandleInitList, result, keys);
				if(flag){
					Map map=result.get(result.size()-1);
					if("本年累计".equals(((String)map.get(this.cSummaryId)).toString())){
						MathUtil.addTo(map1, map, "{iDebit}:{iCredit}","*","*");
					}
				}
			}
		} 
		return result;
		
	}

	/**
	 * 补充无操作记录期间信息如：期初数、项目小计、本期、本年累计等
	 * 
	 * @param noHaInitList
	 * @param listValue
	 * @param keys
	 * @return
	 */
	public List<Map> addNoHappenInfo(List<Map> noHaInitList, List<Map> listValue, String keys) {
		//项目下标
		int k = 0;
		//结果值
		List returnValues = new ArrayList();
		// Walks the existing rows and, before each opening or subtotal row, inserts the
		// no-movement items that belong before it. The shared cursor k ensures each item is
		// inserted once. This requires noHaInitList and listValue to be sorted by the same keys.
		for (Map mapValue : listValue) {
			if (StringUtil.isBlank((String) mapValue.get("cVouGUID"))) {
				String cSummary = (String) mapValue.get(this.cSummaryId);
				// Before an opening row, insert the items whose key sorts before that row's key.
				if ("期初余额".equals(cSummary)) {
					k = addNoHapInitRowToList(noHaInitList, k, mapValue, returnValues, 0);
				} else if (cSummary != null && cSummary.equals(this.wSummId)) {
					k = addNoHapInitRowToList(noHaInitList, k, mapValue, returnValues, 1);
				} else if ("科目小计".equals(cSummary)) {
					k = addNoHapInitRowToList(noHaInitList, k, mapValue, returnValues, 2);
				} else if ("本期合计".equals(cSummary) ||"跨期累计".equals(cSummary)) {
					// Before a period or cross-period total, every remaining item is inserted; no
					// comparison row is needed.
					k = addNoHapInitRowToList(noHaInitList, k, null, returnValues, 3);
				}
			}
			returnValues.add(mapValue);
		}
		// Whatever is left goes at the end, closed by the final total rows; the cursor returned by
		// this last call is not needed.
		if("true".equals(this.allPeriodTotal)){
			addNoHapInitRowToList(noHaInitList, k, null, returnValues, 5);
		}else {
			addNoHapInitRowToList(noHaInitList, k, null, returnValues, 4);
		}
		return returnValues;
	}
	
	/**
	 * 填补无操作记录期间
	 * @param noHaInitList
	 * @param k
	 * @param m1 用于对比填补期初小计
	 * @param returnValues
	 * @param opt 0：填补到m1之前，1：填补同科目及which，2：填补同科目，3：填补全部，4：填补全部并添加"本期合计"和"本年累计"，5：填补全部并添加"跨期累计"
	 * @return
	 */
	private int addNoHapInitRowToList(List<Map> noHaInitList, int k, Map m1, List<Map> returnValues, int opt) {
		Map mm = null;
		Map mt = null;
		String cCurGUID,cUomGUID;
		String initDir; 
		// Continues from cursor k. opt 0 stops at the first item whose key is not below m1, opt 1
		// when account plus which-value differ from m1, and opt 2 when the account differs.
		// Options 3 to 5 never stop early and use up the list.
		for (; k < noHaInitList.size(); k++) {
			mm = noHaInitList.get(k);
			if (opt==0&&MapUtil.compare(mm, m1, this.keys) >=0||
					opt==1&&MapUtil.compare(mm, m1, "cAcctCode:"+this.whichKey) !=0 ||
					opt==2&&MapUtil.compare(mm, m1, "cAcctCode") !=0) {
				break;
			} 
			//下个元素
			Map nextMap=k==noHaInitList.size()-1?null:noHaInitList.get(k+1);
			//币种
			cCurGUID=(String)mm.get("cCurGUID");
			//计量单位
			cUomGUID=(String)mm.get("cUomGUID");
			initDir = mm.get("iBalanceDir").toString();
			// 添加期初余额
			mt = new HashMap();
			mt.put(this.cSummaryId, "期初余额");
			mt.put("iYear", this.sYear);
			mt.put("iMonth", this.sMonth);
			String keys="cAcctCode:cAcctName:"+this.itemInfoKey;
			if(StringUtil.isNotBlank(this.whichInfoKey)){
				keys+=":"+this.whichInfoKey;
			}
			MapUtil.copy(mm, mt, keys);
			MapUtil.copyTo(mm, "{iInit}:iInitDir", 
					mt, "{iEnd}:iEndDir"
					,cCurGUID, cUomGUID);
			MathUtil.addUP(mt, "iEnd", cCurGUID, cUomGUID);
			returnValues.add(mt);
			// With a balance and no movement, the item subtotal just repeats the opening as its
			// ending balance.
			if("true".equals(this.byAcctItem)){
				// 添加项目小计
				mt = new HashMap();
				mt.put(this.cSummaryId, "项目小计");
				MapUtil.copy(mm, mt, keys);
				MapUtil.copyTo(mm, "{iInit}", mt, "{iEnd}", cCurGUID, cUomGUID);
				MathUtil.addDirByEnd(mt, initDir);
				MathUtil.addUP(mt, "iEnd", cCurGUID, cUomGUID);
				returnValues.add(mt);
			}
			// A which-subtotal is added only when this item is the last of its account/which group
			// and that group differs from m1's, whose own subtotal row already follows. It sums
			// the openings of all no-movement items in the group.
			if("true".equals(this.byWhich)
					&&MapUtil.compare(mm, m1, "cAcctCode:"+this.whichKey)!=0
					&&MapUtil.compare(mm, nextMap, "cAcctCode:"+this.whichKey)!=0){
				mt = new HashMap();
				mt.put(this.cSummaryId, this.wSummId);
				MapUtil.copy(mm, mt, this.whichInfoKey+":cAcctCode:cAcctName:");
				List<Map> xmList=ListUtil.filterByKeyValue(noHaInitList, "cAcctCode:"+this.whichKey, Key.getKey(mm, "cAcctCode:"+this.whichKey));
				for (Map initMap : xmList) {
					MathUtil.addTo(initMap, "{iInit}", 
							mt, "{iEnd}", 
						(String)initMap.get("cCurGUID"), 
						(String)initMap.get("cUomGUID"));
				}
				MathUtil.addDirByEnd(mt, initDir);
				MathUtil.addUP(mt, "iEnd", cCurGUID, cUomGUID);
				returnValues.add(mt);
			}
			// Account subtotal under the same rule: the item is last of its account, and the
			// account differs from m1's. It sums all no-movement openings of that account.
			if("true".equals(this.byAcct)&&MapUtil.compare(mm, m1, "cAcctCode")!=0
					&&MapUtil.compare(mm, nextMap, "cAcctCode")!=0){
				mt = new HashMap();
				mt.put(this.cSummaryId, "科目小计");
				MapUtil.copy(mm, mt, "cAcctCode:cAcctName");
				List<Map> xmList=ListUtil.filterByKeyValue(noHaInitList, "cAcctCode", Key.getKey(mm, "cAcctCode"));
				for (Map initMap : xmList) {
					MathUtil.addTo(initMap, "{iInit}", 
							mt, "{iEnd}", 
							(String)initMap.get("cCurGUID"), 
							(String)initMap.get("cUomGUID"));
				}
				MathUtil.addDirByEnd(mt, initDir);
				MathUtil.addUP(mt, "iEnd", cCurGUID, cUomGUID);
				returnValues.add(mt);
			}
			// 添加本期合计
			if (opt==4&&nextMap==null) {
				mt = new HashMap();
				mt.put(this.cSummaryId, "本期合计");
				for (Map subMap :noHaInitList) {
					MathUtil.addTo(subMap, "{iInit}", 
							mt, "{iEnd}", 
							(String)subMap.get("cCurGUID"), 
							(String)subMap.get("cUomGUID"),
							subMap.get("iBalanceDir").toString());
				}
				MathUtil.addDirByEnd(mt, "1");
				MathUtil.addUP(mt, "iEnd", null, "*");
				returnValues.add(mt);
				// 添加本年累计
				Map yearAccu = new HashMap();
				yearAccu.putAll(mt);
				yearAccu.put(this.cSummaryId, "本年累计");
				returnValues.add(yearAccu);
			}
			// Option 5 ends with a single cross-period total, computed the same way.
			if (opt==5&&nextMap==null) {
				mt = new HashMap();
				mt.put(this.cSummaryId, "跨期累计");
				for (Map subMap :noHaInitList) {
					MathUtil.addTo(subMap, "{iInit}", 
							mt, "{iEnd}", 
							(String)subMap.get("cCurGUID"), 
							(String)subMap.get("cUomGUID"),
							subMap.get("iBalanceDir").toString());
				}
				MathUtil.addDirByEnd(mt, "1");
				MathUtil.addUP(mt, "iEnd", null, "*");
				returnValues.add(mt);
			}
		}
		// Returned so the next call resumes after the items already inserted.
		return k;
	}
	
	/**
	 * 添加小计行(按汇总字段和小计行KEY)
	 * 
	 * @param result
	 * @return
	 */
	public List<Map> addSumRows(List<Map> result) {
		//金額字段组
		String sum="iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY";
		//小计插件链表
		List<SumRowPlugin> sumList=new ArrayList<SumRowPlugin>();
		//跟着一个执行插件
		SumRowPlugin prePlugin=null;
		// Plugins are listed from the innermost group outward: item, which-dimension, account,
		// then totals. The loop below mounts each one onto the next, and doResult is called on the
		// last.
		if("true".equals(this.byAcctItem)){
			SumRowPlugin unit=new SumRowPlugin();
			unit.setGroupKey("itemsKey");
			unit.setValue("sum", sum);
			unit.setValue(this.cSummaryId, "项目小计");
			sumList.add(unit);
		}
		if("true".equals(this.byWhich)){
			SumRowPlugin unit=new SumRowPlugin();
			unit.setValue(this.cSummaryId, this.wSummId);
			if ("by_area".equals(this.bywhichway)) {
				unit.setGroupKey("cAreaCode");
			} else if ("by_class".equals(this.bywhichway)) {
				unit.setGroupKey("cClassCode");
			} else if ("by_operator".equals(this.bywhichway)) {
				unit.setGroupKey("cOperatorCode");
			} else if ("by_dept".equals(this.bywhichway)) {
				unit.setGroupKey("cDeptCode");
			}
			unit.setValue("sum", sum);
			sumList.add(unit);
		}
		if("true".equals(this.byAcct)){
			SumRowPlugin unit=new SumRowPlugin();
			unit.setGroupKey("cAcctCode");
			unit.setRound(true);
			unit.setValue(this.cSummaryId, "科目小计");
			unit.setValue("sum", sum);
			sumList.add(unit);
		}
		
		// Cross-period mode uses one total with an empty group key. Otherwise a period total and a
		// year total are added, the year total with iYear as its round key.
		if("true".equals(this.allPeriodTotal)){
			SumRowPlugin unit=new SumRowPlugin();
			unit.setGroupKey("");
			unit.setValue(this.cSummaryId, "跨期累计");
			unit.setValue("sum", sum);
			sumList.add(unit);
		}else {
			SumRowPlugin sum1=new SumRowPlugin();
			sum1.setGroupKey("period");
			sum1.setValue(this.cSummaryId, "本期合计");
			sum1.setValue("sum", sum);
			sumList.add(sum1);
			
			SumRowPlugin sum2=new SumRowPlugin();
			sum2.setGroupKey("period");
			sum2.setRoundKey("iYear");
			sum2.setValue(this.cSummaryId, "本年累计");
			sum2.setValue("sum", sum);
			sumList.add(sum2);
		}
		SumRowPlugin unit=null;
		Iterator<SumRowPlugin> its=sumList.iterator();
		while(its.hasNext()){
			unit=its.next();
			if(prePlugin!=null){
				unit.mountPlugin(prePlugin);
			}
			prePlugin=unit; 
		}
		// prePlugin is never null here, because one of the two total branches always adds a
		// plugin.
		result=prePlugin.doResult(null, null, result);
		return result;
	}

	/**
	 * 获取查询语句
	 * @param context
	 */
	public void getSqls(DataMsgBus context) {
		// 期初sql
		AssistDynaSQL assitSql = AssistDynaSQL
				.getAssistDynaSQL(this.hsxm, this.contact, context);
		// 取动态语句
		String select_items = assitSql.getSelectItems();
		String join_items = assitSql.getJoinItems();
		String condition_items = assitSql.getConditionIems();
		String group_items = assitSql.getGroupItems();
		String order_items = assitSql.getOrderItems();
		String order_whichway=assitSql.getOrderWhichway();
		// Openings are shown when the dynamic SQL reports per-currency handling, or when both
		// account and item grouping are on.
		boolean needByCurrency = assitSql.isTag();
		
		if(needByCurrency || "true".equals(this.byAcct) && "true".equals(this.byAcctItem)){
			this.showInit=true;
		}
		//排序字段
		String orderStr="";
		String preOrderStr="";
		String sufOrderStr="";
		//凭证按年月排序
		if(!"true".equals(this.allPeriodTotal)){
			orderStr+=",v.iYear,v.iMonth";
		}
		
		if("true".equals(this.byAcct)){
			orderStr+=",acct.cCode";
			preOrderStr+=",acct.cCode";
		}else{
			sufOrderStr+=",acct.cCode";
		}
		
		if("cust".equals(contact)||"sup".equals(contact)){
			if("true".equals(this.byWhich)){
				orderStr+=order_whichway;
				preOrderStr+=order_whichway;
			}else{
				sufOrderStr+=order_whichway;
			}
		}
		
		if("true".equals(this.byAcctItem)){
			orderStr+=order_items;
			preOrderStr+=order_items;
		}else{
			sufOrderStr+=order_items;
		}
		//按科目，which，项目
		String order=" order by "+(preOrderStr+sufOrderStr).replaceFirst(",", "");
		//月份、日期，按科目，which，项目
		String vouOrder=" order by "+(orderStr
				+",convert(varchar(100),v.dTranDate,23),vt.iNumber,vt.cCode,cast(v.cCode as int)"
				).replaceFirst(",", "");
		vouOrder+=sufOrderStr+",vl.iRows";
		
		//是否包含未记账凭证
		String nonAccVou="";
		// When include is "1", rows are limited to vouchers whose cPosterGUID is not null.
		if("1".equals(this.include)){
			nonAccVou=" and v.cPosterGUID is not null ";
		}
		//初始化期初sql
		this.initZzSql = 
			DbSvr.getSQL("finance_gl_acctbook_basic.getAssitInit_byPeriod")
				.replace("select_items", select_items)
				.replace("join_items",  join_items.replaceAll("ALIAS", "ab"))
				.replace("condition_items", condition_items)
				.replaceFirst("group_items",  group_items)
				.replace("order_items", order);
		//初始化单据小计sql
		//查询单据sql
		if("byDate".equals(this.radio1)){
			this.initVouSumSql=DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byDate");
			this.queryVouSql=DbSvr.getSQL("finance_gl_acctbook_reveout_detail.getAssistVouList_byDate");
		}else{
			this.initVouSumSql=DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byPeriod");
			this.queryVouSql=DbSvr.getSQL("finance_gl_acctbook_reveout_detail.getAssistVouList_byPeriod");
		}
		// Here ALIAS is replaced across the whole statement, not only inside the join text.
		this.initVouSumSql=this.initVouSumSql
				.replace("select_items", select_items)
				.replace("join_items", join_items)
				.replaceAll("ALIAS", "vl")
				.replace("condition_items", condition_items+nonAccVou)
				.replace("group_items",  group_items)
				.replace("order_items", order);
		this.queryVouSql=this.queryVouSql
				.replace("select_items", select_items)
				.replace("join_items", join_items.replaceAll("ALIAS", "vl"))
				.replace("condition_items", condition_items+nonAccVou)
				.replace("group_items",  group_items)
				.replace("order_items", vouOrder);
		//获取数据权限
		List<String> list=new ArrayList<String>();
		list.add("GL_VoucherType");
		RightConstructSqlPlugin dataRightPlugin=RightConstructSqlPlugin.getInstance();
		this.initZzSql=dataRightPlugin.getDataRightSqlBySql(this.initZzSql);
		this.initVouSumSql=dataRightPlugin.getDataRightSqlBySql(this.initVouSumSql);
		this.queryVouSql=dataRightPlugin.getDataRightSqlBySql(this.queryVouSql, list);
		String showAcctFullName=context.getString("showAcctFullName");
		// The full-name swap matches the exact text "acct.cName cAcctName"; statements that do not
		// contain it stay unchanged.
		if("true".equals(showAcctFullName)){
			this.initZzSql=this.initZzSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
			this.initVouSumSql=this.initVouSumSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
			this.queryVouSql=this.queryVouSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");		
		}
	}
	
	/**
	 * 更新界面
	 * 
	 * @param form
	 * @param context
	 */
	public void updateForm(AbstractForm form, DataMsgBus context) {
		// Layout, hidden itemsKey, period caption and grid are rebuilt only on the "filter"
		// action; other actions leave the grid as it is.
		if ("filter".equals(this.action)) {
			form.updateLayout("items", Util.getHsxmLayout(this.hsxm, "items",
					form.getId(), true, false, context), context);
			// 保存隐藏字段值,用于报表打印
			form.updateWidgetValue("itemsKey", this.itemsKey);
			
			if("byDate".equals(this.radio1)){
				form.updateWidgetValue("period", this.startDate+" -- "+this.endDate, context);
			}else{
				form.updateWidgetValue("period", this.sYear+"年"+this.sMonth+"期 至 "+this.eYear+"年"+this.eMonth+"期", context);
			}
			
			this.createGrid(form, context);
		}
	}

	/**
	 * 创建grid
	 * @param form
	 * @param context
	 */
	public void createGrid(AbstractForm form, DataMsgBus context) {
		// 生成表格
		XListGrid grid = new XListGrid(this.gridName, form, context);
		// Uses the raw sYear string from the context, not the parsed field.
		grid.addDateComponent(context.getString("sYear"));
		
		// cVouGUID is kept as a hidden column; it is the field that separates voucher rows from
		// subtotal rows.
		grid.addHiddenCol("cVouGUID");
		grid.addHiddenCol("cFullCode");
		grid.addHiddenCol("iYear");
		grid.addHiddenCol("iMonth");
		
		grid.addColumn("voucherCode", "凭证字号", "60");
		if("true".equals(context.getString("showTranNo"))){
			grid.addColumn("cTranNo", "往来业务号", "60");
		}
		
		grid.addColumn("cAcctCode", "科目代码", "60");
		grid.addColumn("cAcctName", "科目名称", "100");
		
		if("true".equals(this.showAcctUnit)){
			grid.addColumn("cUomName", "科目单位", "55");
		}
		
		if ("true".equals(this.showCurrency)) {
			grid.addColumn("cCurName", "科目币种", "55");
		}
		
		grid.addHsxmCols(this.hsxm,showMatUnit,this.bywhichway);
		grid.addColumn("cSummary", "摘要", "150");
		grid.addBasicComponent("iDebit", "借方", true);
		grid.addBasicComponent("iCredit", "贷方", true);
		grid.addInitEndComponent("iEnd", "余额", true, true);
		//刷新
		grid.flush();
	}
}
