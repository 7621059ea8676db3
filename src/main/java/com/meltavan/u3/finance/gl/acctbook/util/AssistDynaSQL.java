/*
 * Builds SQL fragments for querying by assist accounting items. Each list row whose assisttype is
 * not "0" adds code and name columns, a left join from the base table (written as ALIAS.) to the
 * item table, code range conditions, and group and order columns. The customer or supplier item
 * can also add one analysis dimension chosen by the bus value bywhichway. Range bounds come from
 * the bus, falling back to the row. getAssistDynaSQL assembles everything into a new instance that
 * is read through getters. tag tells whether the query narrows to one account code and one code
 * per item.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

public class AssistDynaSQL {
	
	private String select_items;//select语句需要查询的辅助核算项字段
	/**
	 * Sequence of " left join ..." clauses, each starting with a space so they can be concatenated
	 * as is.
	 */
	private String join_items;
	/**
	 * Sequence of " and ..." clauses, each starting with " and " so they extend an existing
	 * condition.
	 */
	private String condition_items;
	/**
	 * Group-by columns, each preceded by a comma, meant to follow columns already in a GROUP BY
	 * list.
	 */
	private String group_items;
	private String order_items;
	/**
	 * SQL expression that joins every item code column with ':' into one string, for example
	 * D.cCode+':'+P.cCode.
	 */
	private String items_key;
	/**
	 * Code column of the customer or supplier analysis dimension, preceded by a comma; empty when
	 * no dimension applies.
	 */
	private String order_whichway;
	/**
	 * True only if minNum equals a non-blank maxNum and every processed item has equal start and
	 * end codes.
	 */
	private boolean tag;
	/**
	 * Private, so instances come only from getAssistDynaSQL, which fills every field.
	 */
	private AssistDynaSQL(){
		
	}
	
	/**
	 * flag is "cust" or "sup" to enable the analysis dimension for the matching item. List rows
	 * need cHsxmFName and cHsxmTName. At least one row with an assisttype other than "0" must be
	 * present, or the substring call near the end fails on the empty order list.
	 */
	public static AssistDynaSQL getAssistDynaSQL(List<Map> list,String flag,DataMsgBus bus){
		StringBuilder select_items = new StringBuilder();
		StringBuilder join_items = new StringBuilder();
		StringBuilder condition_items = new StringBuilder();
		StringBuilder group_items = new StringBuilder();
		StringBuilder order_items = new StringBuilder();
		StringBuilder order_whichway = new StringBuilder();
		boolean tag = true;
		String minNum = bus.getString("minNum");
		String maxNum = bus.getString("maxNum");
		// A blank minNum, or a range spanning different account codes, clears tag before any item
		// is read.
		if(StringUtil.isBlank(minNum) || !minNum.equals(maxNum)){
			tag = false;
		}
		for(Map map : list){
			String assisttype = (String)map.get("assisttype");
			// Rows typed "0" contribute nothing: no column, join, condition or group entry.
			if("0".equals(assisttype)) continue;
			String fkName = map.get("cHsxmFName").toString();
			// For fkName cDeptGUID this gives cDeptCode and cDeptName, used both as column aliases
			// and as bus keys for the range.
			String proCodeName = fkName.replace("GUID", "Code");
			String proName = fkName.replace("GUID", "Name");
			String realTableName = map.get("cHsxmTName").toString();
			//tableName为表别名，同一张表被多个字段引用时加后缀区分
			String tableName;
			if(fkName.equals("CRevenueGUID")){
				tableName = realTableName + "1";
			}else if(fkName.equals("CFuntionOutGUID")){
				tableName = realTableName + "2";
			}else if(fkName.equals("CEcomomicOutGUID")){
				tableName = realTableName + "3";
			}else{
				tableName = realTableName;
			}
			select_items.append(",").append(tableName).append(".cCode ").append(proCodeName);
			// Material names get the spec in parentheses using + string concatenation: cName Bolt
			// with cSpec M6 gives Bolt(M6), and a null spec gives Bolt followed by a space.
			if("CM_Material".equalsIgnoreCase(realTableName)){
				select_items.append(",").append(tableName).append(".cName+case when "
						).append(tableName).append(".cSpec is null then ' ' else '('+").append(tableName).append(".cSpec+')' end ").append(proName);
			}else{
				select_items.append(",").append(tableName).append(".cName ").append(proName);
			}
			// For realTableName CM_Department and fkName cDeptGUID this appends " left join
			// CM_Department CM_Department on ALIAS.cDeptGUID=CM_Department.cGUID".
			join_items.append(" left join ").append(realTableName).append(" ").append(tableName).append(" on ALIAS.").append(fkName).append("=").append(tableName).append(".cGUID");
			
			String startCode = bus.getString(proCodeName);
			boolean isBlankCode = true;
			// A blank bus value or the "----" placeholder falls back to the row's cHsxmCode; the
			// end code follows the same rule with cHsxmCodeTo.
			if(StringUtil.isBlank(startCode) || startCode.equals("----")){
				startCode = (String)map.get("cHsxmCode");
			}
			if(StringUtil.isNotBlank(startCode)){
				condition_items.append(" and ").append(tableName).append(".cCode>='").append(escapeSql(startCode)).append("'");
				isBlankCode = false;
			}
			String endCode = bus.getString(proCodeName+"To");
			if(StringUtil.isBlank(endCode) || endCode.equals("----")){
				endCode = (String)map.get("cHsxmCodeTo");
			}
			if(StringUtil.isNotBlank(endCode)){
				condition_items.append(" and ").append(tableName).append(".cCode<='").append(escapeSql(endCode)).append("'");
				isBlankCode = false;
			}
			// With no bound on either side, rows still need a matching item code, so this left
			// join then drops base rows that have no item.
			if(isBlankCode){
				condition_items.append(" and ").append(tableName).append(".cCode is not null");
			}
			// The upper status bound is left as the literal text {itemStatus:1} inside the
			// condition string.
			condition_items.append(" and ").append(tableName).append(".iStatus>=1 and ").append(tableName).append(".iStatus<={itemStatus:1}");
			
			// Compared after the fallbacks: start 01 with end 01 keeps tag, while start 01 with
			// end 02, or a missing start, clears it.
			if(startCode == null || !startCode.equals(endCode)){
				tag = false;
			}
			// Group columns mirror the selected ones, including cSpec for material, since the
			// select expression reads it.
			group_items.append(",").append(tableName).append(".cCode").append(",").append(tableName).append(".cName");
			if("CM_Material".equalsIgnoreCase(realTableName)){
				group_items.append(",").append(tableName).append(".cSpec");
			}
			//order_items和order_whichway将作为排序字段在对结果集做统计的时使用
			order_items.append(",").append(tableName).append(".cCode");
			// Material items also select the unit name through CM_Unit, joined on the item table's
			// cUnitGUID, and group by it.
			if("cMateGUID".equals(fkName)){
				select_items.append(",cMateUnit.cName cMateUnitName");
				join_items.append(" left join CM_Unit cMateUnit").append(" on ").append(tableName).append(".cUnitGUID").append("=").append("cMateUnit.cGUID");
				group_items.append(",cMateUnit.cName");
				
			}else if("cCustGUID".equals(fkName) && "cust".equals(flag)){
				//针对客户辅助核算项按分析方式追加字段
				//分析方式有四种：按地区，按客户分类，按业务员，按部门。
				String bywhichway = bus.getString("bywhichway");
				// Each analysis branch adds code and name columns under fixed aliases, a left join
				// from the customer table, and a range from that dimension's bus keys (without the
				// "----" fallback). It also adds a not-null check when both bounds are blank,
				// group columns and one order_whichway column. A bywhichway value matching no
				// branch adds nothing.
				if("by_area".equals(bywhichway)){
					//按照客户地区分类
					select_items.append(",cCustArea.cCode cAreaCode,cCustArea.cName cAreaName");
					join_items.append(" left join CM_AreaClass cCustArea on cCustArea.cGUID").append("=").append(tableName).append(".cAreaID");
					boolean b = true;
					String i = bus.getString("areacode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustArea.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("areacodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustArea.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cCustArea.cCode is not null");
					}
					group_items.append(",cCustArea.cCode,cCustArea.cName");
					order_whichway.append(",cCustArea.cCode");
					
				}else if("by_class".equals(bywhichway)){
					//按客户分类分析
					select_items.append(",cCustClass.cCode cClassCode,cCustClass.cName cClassName");
					join_items.append(" left join CM_CustomerClass cCustClass on cCustClass.cGUID").append("=").append(tableName).append(".cClassGUID ");
					boolean b = true;
					String i = bus.getString("classcode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustClass.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("classcodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustClass.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cCustClass.cCode is not null");
					}
					group_items.append(",cCustClass.cCode,cCustClass.cName");
					order_whichway.append(",cCustClass.cCode");
					
				}else if("by_operator".equals(bywhichway)){
					//按客户所属业务员分析
					select_items.append(",cCustOperator.cCode cOperatorCode,cCustOperator.cName cOperatorName");
					join_items.append(" left join CM_Employee cCustOperator on cCustOperator.cGUID").append("=").append(tableName).append(".cEmpGUID");
					boolean b = true;
					String i = bus.getString("operatorcode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustOperator.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("operatorcodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustOperator.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cCustOperator.cCode is not null");
					}
					group_items.append(",cCustOperator.cCode,cCustOperator.cName");
					order_whichway.append(",cCustOperator.cCode");
					
				}else if("by_dept".equals(bywhichway)){
					//按客户所属部门分析
					select_items.append(",cCustDept.cCode cDeptCode,cCustDept.cName cDeptName");
					group_items.append(",cCustDept.cCode,cCustDept.cName");
					join_items.append(" left join CM_Department cCustDept on cCustDept.cGUID").append("=").append(tableName).append(".cDeptGUID ");
					boolean b = true;
					String i = bus.getString("deptcode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustDept.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("deptcodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cCustDept.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cCustDept.cCode is not null");
					}
					order_whichway.append(",cCustDept.cCode");
					
				}
			}else if("cSupGUID".equals(fkName) && "sup".equals(flag)){
				//针对供应商辅助核算项按分析方式追加字段
				//分析方式有四种：按地区，按供应商分类，按业务员，按部门。
				String bywhichway = bus.getString("bywhichway");
				// Same four analysis branches as for customers, joining from the supplier table
				// and its own class table.
				if("by_area".equals(bywhichway)){
					//按照供应商地区分类
					select_items.append(",cSupArea.cCode cAreaCode,cSupArea.cName cAreaName");
					group_items.append(",cSupArea.cCode,cSupArea.cName");
					join_items.append(" left join CM_AreaClass cSupArea on cSupArea.cGUID").append("=").append(tableName).append(".cAreaGUID");
					boolean b = true;
					String i = bus.getString("areacode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupArea.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("areacodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupArea.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cSupArea.cCode is not null");
					}
					order_whichway.append(",cSupArea.cCode");
					
				}else if("by_class".equals(bywhichway)){
					//按供应商分类分析
					select_items.append(",cSupClass.cCode cClassCode,cSupClass.cName cClassName");
					group_items.append(",cSupClass.cCode,cSupClass.cName");
					join_items.append(" left join CM_SupplierClass cSupClass on cSupClass.cGUID").append("=").append(tableName).append(".cClassGUID ");
					boolean b = true;
					String i = bus.getString("classcode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupClass.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("classcodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupClass.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cSupClass.cCode is not null");
					}
					order_whichway.append(",cSupClass.cCode");
					
				}else if("by_operator".equals(bywhichway)){
					//按供应商所属业务员分析
					select_items.append(",cSupOperator.cCode cOperatorCode,cSupOperator.cName cOperatorName");
					group_items.append(",cSupOperator.cCode,cSupOperator.cName");
					join_items.append(" left join CM_Employee cSupOperator on cSupOperator.cGUID").append("=").append(tableName).append(".cEmpGUID");
					boolean b = true;
					String i = bus.getString("operatorcode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupOperator.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("operatorcodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupOperator.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cSupOperator.cCode is not null");
					}
					order_whichway.append(",cSupOperator.cCode");
					
				}else if("by_dept".equals(bywhichway)){
					//按供应商所属部门分析
					select_items.append(",cSupDept.cCode cDeptCode,cSupDept.cName cDeptName");
					group_items.append(",cSupDept.cCode,cSupDept.cName");
					join_items.append(" left join CM_Department cSupDept on cSupDept.cGUID").append("=").append(tableName).append(".cDeptGUID ");
					boolean b = true;
					String i = bus.getString("deptcode");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupDept.cCode>='").append(escapeSql(i)).append("'");
						b = false;
					}
					i = bus.getString("deptcodeto");
					if(StringUtil.isNotBlank(i)){
						condition_items.append(" and cSupDept.cCode<='").append(escapeSql(i)).append("'");
						b = false;
					}
					if(b){
						condition_items.append(" and cSupDept.cCode is not null");
					}
					order_whichway.append(",cSupDept.cCode");
					
				}
			}
		}
		//解析完毕，开始组装
		AssistDynaSQL instance = new AssistDynaSQL();
		// order_items starts with a comma, so substring(1) drops it before each remaining comma
		// becomes +':'+. For example, ",D.cCode,P.cCode" becomes "D.cCode+':'+P.cCode " with a
		// trailing space.
		String order_items_key = order_items.substring(1).replaceAll(",", "+':'+") + " ";
		instance.items_key = order_items_key;
		// The key expression is appended to the select list as column itemsKey, so each result row
		// carries its combined item code.
		instance.select_items = select_items.append(",").append(order_items_key).append(" itemsKey").toString();
		instance.group_items = group_items.toString();
		instance.join_items = join_items.toString();
		instance.condition_items = condition_items.toString();		
		instance.order_items = order_items.toString();
		instance.order_whichway = order_whichway.toString();
		instance.tag = tag;
		return instance;
	}

	//转义单引号，防止拼入SQL字符串常量时被截断
	private static String escapeSql(String value){
		// Doubling each quote turns it's into it''s, which SQL reads back as one quote inside the
		// literal.
		return value.replace("'", "''");
	}

	public String getSelectItems() {
		return select_items;
	}

	public String getJoinItems() {
		return join_items;
	}

	public String getConditionIems() {
		return condition_items;
	}

	public String getGroupItems() {
		return group_items;
	}
	
	public String getOrderItems(){
		return order_items;
	}

	/**
	 * Expression only, without the itemsKey alias that getSelectItems adds.
	 */
	public String getItemsKey() {
		return items_key;
	}

	public String getOrderWhichway() {
		return order_whichway;
	}
	/**
	 * Tells callers the query is narrowed to one account code and one code per item.
	 */
	public boolean isTag() {
		return tag;
	}

	
}
