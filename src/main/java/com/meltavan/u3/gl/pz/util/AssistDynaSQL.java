/*
 * Builds SQL fragments for a ledger query from a list of accounting item settings and from filter
 * parameters. getAssistDynaSQL walks the list once and skips items whose assisttype is "0". For
 * each other item it appends select columns, group-by columns, left joins, code-range conditions
 * and order-by columns to five builders. Customer and supplier items may first add a grouping
 * level chosen by bywhichway, and material items add their unit. After the loop the order-by codes
 * are joined into an items key expression, and everything is stored in an instance that exposes
 * the fragments only through getters, together with the tag flag.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 通过制单设置中设置的辅助项，拼接sql语句模板
 *
 */
public class AssistDynaSQL {

	/**
	 * Starts with a comma and ends with the items key column aliased itemsKey, so it is meant to
	 * follow existing select columns.
	 */
	private String select_items;
	/**
	 * A chain of left joins; each item's own join reads " on ALIAS.<field>", so the query it is
	 * spliced into has to name the table holding the item fields ALIAS.
	 */
	private String join_items;
	/**
	 * A series of " and ..." clauses meant to follow an existing where condition.
	 */
	private String condition_items;
	/**
	 * Starts with a comma and holds both code and name of each item and grouping level, matching
	 * the non-key select columns.
	 */
	private String group_items;
	/**
	 * Starts with a comma and has no "order by" keyword; it is also the source of the items key.
	 */
	private String order_items;

	/**
	 * Instances come only from getAssistDynaSQL.
	 */
	private AssistDynaSQL() {
	}

	/**
	 * 将值中的单引号转义，用于拼入SQL字符串字面量
	 */
	private static String sqlValue(String value) {
		// Doubling quotes keeps a value such as O'Neil inside its literal as 'O''Neil'. Every
		// caller passes a non-blank value, so value is never null here.
		return value.replace("'", "''");
	}

	/**
	 * Items with assisttype "0" add nothing. At least one other item is required, because
	 * substring(1) on an empty order list throws StringIndexOutOfBoundsException.
	 */
	public static AssistDynaSQL getAssistDynaSQL(List<Map> allAssistList,
			DataMsgBus params) {
		StringBuilder selectSB = new StringBuilder();
		StringBuilder joinSB = new StringBuilder();
		StringBuilder conditionSB = new StringBuilder();
		StringBuilder groupbySB = new StringBuilder();
		StringBuilder orderbySB = new StringBuilder();
		
		// 判断核算条件的起止值是否相同，而且同为单一核算项
		boolean tag = true;
		// Both bounds must be non-blank and equal: minNum "1001" with maxNum "1001" keeps tag,
		// while "1001" with "1002", or a blank minNum, clears it.
		String minNum = params.getString("minNum");
		String maxNum = params.getString("maxNum");
		if (StringUtil.isBlank(minNum) || !minNum.equals(maxNum)) {
			tag = false;
		}
		
		for (Map assistMap : allAssistList) {
			if ("0".equals((String)assistMap.get("assisttype"))) {//非辅助核算项直接跳过
				continue;
			}
			
			// Every counted item must carry cHsxmFName and cHsxmTName, since toString on a missing
			// one throws NullPointerException.
			String cHsxmFName = assistMap.get("cHsxmFName").toString();
			// Aliases come from the field name. For example, cCustGUID gives cCustCode and
			// cCustName, and every "GUID" in the name is replaced.
			String cCodeAlias = cHsxmFName.replace("GUID", "Code");
			String cNameAlias = cHsxmFName.replace("GUID", "Name");
			String cHsxmTName = assistMap.get("cHsxmTName").toString();
			// Material items also select and group by the unit name, joined through the item
			// table's cUnitGUID, while the order list and items key stay unchanged.
			if ("cMateGUID".equals(cHsxmFName)) {
				selectSB.append(",cMateUnit.cName cMateUnitName");
				groupbySB.append(",cMateUnit.cName");
				joinSB.append(" left join ").append("CM_Unit cMateUnit")
						.append(" on ").append(cHsxmTName).append(".cUnitGUID")
						// 材料档案中存放主计量单位的字段
						.append("=").append("cMateUnit.cGUID");
			} else if ("cCustGUID".equals(cHsxmFName)) {
				// For customers and suppliers, bywhichway adds a grouping level. Its columns are
				// appended before the item's own, so the items key leads with that level's code.
				String bywhichway = params.getString("bywhichway");
				// Any other bywhichway value, null included, adds no grouping level, and only the
				// item's own columns follow.
				if ("by_area".equals(bywhichway)) {
					selectSB.append(",cCustArea.cCode cCustAreaCode,cCustArea.cName cCustAreaName");
					groupbySB.append(",cCustArea.cCode,cCustArea.cName");
					joinSB.append(" left join ")
							.append("CM_AreaClass cCustArea on cCustArea.cGUID")
							.append("=").append(cHsxmTName).append(".cAreaID");
					// i stays 1 only when neither the from code nor the to code of the grouping
					// level was given.
					int i = 1;
					String cAreaCode = params.getString("cCustAreaCode");
					if (StringUtil.isNotBlank(cAreaCode)) {
						conditionSB.append(" and cCustArea.cCode>='")
						.append(sqlValue(cAreaCode)).append("'");
						i = 0;
					}
					cAreaCode = params.getString("cCustAreaCodeTo");
					if (StringUtil.isNotBlank(cAreaCode)) {
						conditionSB.append(" and cCustArea.cCode<='")
						.append(sqlValue(cAreaCode)).append("'");
						i = 0;
					}
					// With neither bound given, "is not null" still drops rows that the left join
					// left without this level.
					if (i != 0) {
						conditionSB.append(
								" and cCustArea.cCode is not null");
					}
					// Appended before the item's own code at the end of the loop, so ordering and
					// the items key list the level first.
					orderbySB.append(",cCustArea.cCode");
				} else if ("by_class".equals(bywhichway)) {
					selectSB.append(
							",cCustClass.cCode cCustClassCode,cCustClass.cName cCustClassName");
					groupbySB.append(",cCustClass.cCode,cCustClass.cName");
					joinSB.append(" left join ")
							.append("CM_CustomerClass cCustClass on cCustClass.cGUID")
							.append("=").append(cHsxmTName).append(".cClassGUID ");
					int i = 1;
					String cCustClassCode = params.getString("cCustClassCode");
					if (StringUtil.isNotBlank(cCustClassCode)) {
						conditionSB.append(" and cCustClass.cCode>='")
								.append(sqlValue(cCustClassCode)).append("'");
						i = 0;
					}
					cCustClassCode = params.getString("cCustClassCodeTo");
					if (StringUtil.isNotBlank(cCustClassCode)) {
						conditionSB.append(" and cCustClass.cCode<='")
								.append(sqlValue(cCustClassCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cCustClass.cCode is not null");
					}
					orderbySB.append(",cCustClass.cCode");
				} else if ("by_operator".equals(bywhichway)) {
					selectSB.append(
							",cCustOperator.cCode cCustOperatorCode,cCustOperator.cName cCustOperatorName");
					groupbySB.append(",cCustOperator.cCode,cCustOperator.cName");
					joinSB.append(" left join ")
							.append("CM_Employee cCustOperator on cCustOperator.cGUID")
							.append("=").append(cHsxmTName).append(".cEmpGUID");
					int i = 1;
					String cCustOperatorCode = params
							.getString("cCustOperatorCode");
					if (StringUtil.isNotBlank(cCustOperatorCode)) {
						conditionSB.append(" and cCustOperator.cCode>='")
								.append(sqlValue(cCustOperatorCode)).append("'");
						i = 0;
					}
					cCustOperatorCode = params
							.getString("cCustOperatorCodeTo");
					if (StringUtil.isNotBlank(cCustOperatorCode)) {
						conditionSB.append(" and cCustOperator.cCode<='")
								.append(sqlValue(cCustOperatorCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cCustOperator.cCode is not null");
					}
					orderbySB.append(",cCustOperator.cCode");
				} else if ("by_dept".equals(bywhichway)) {
					selectSB.append(
							",cCustDept.cCode cCustDeptCode,cCustDept.cName cCustDeptName");
					groupbySB.append(",cCustDept.cCode,cCustDept.cName");
					joinSB.append(" left join ")
							.append("CM_Department cCustDept on cCustDept.cGUID")
							.append("=").append(cHsxmTName).append(".cDeptGUID ");
					int i = 1;
					String cCustDeptCode = params
							.getString("cCustDeptCode");
					if (StringUtil.isNotBlank(cCustDeptCode)) {
						conditionSB.append(" and cCustDept.cCode>='")
								.append(sqlValue(cCustDeptCode)).append("'");
						i = 0;
					}
					cCustDeptCode = params
							.getString("cCustDeptCodeTo");
					if (StringUtil.isNotBlank(cCustDeptCode)) {
						conditionSB.append(" and cCustDept.cCode<='")
								.append(sqlValue(cCustDeptCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cCustDept.cCode is not null");
					}
					orderbySB.append(",cCustDept.cCode");
				}
				
			} else if ("cSupGUID".equals(cHsxmFName)) {
				// Mirrors the customer branch with cSup aliases, supplier tables and bounds read
				// from the cSup keys; here the area join uses the item table's cAreaGUID rather
				// than cAreaID.
				String bywhichway = params.getString("bywhichway");
				if ("by_area".equals(bywhichway)) {
					selectSB.append(",cSupArea.cCode cSupAreaCode,cSupArea.cName cSupAreaName");
					groupbySB.append(",cSupArea.cCode,cSupArea.cName");
					joinSB.append(" left join ")
							.append("CM_AreaClass cSupArea on cSupArea.cGUID")
							.append("=").append(cHsxmTName).append(".cAreaGUID");
					int i = 1;
					String cAreaCode = params.getString("cSupAreaCode");
					if (StringUtil.isNotBlank(cAreaCode)) {
						conditionSB.append(" and cSupArea.cCode>='")
						.append(sqlValue(cAreaCode)).append("'");
						i = 0;
					}
					cAreaCode = params.getString("cSupAreaCodeTo");
					if (StringUtil.isNotBlank(cAreaCode)) {
						conditionSB.append(" and cSupArea.cCode<='")
						.append(sqlValue(cAreaCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cSupArea.cCode is not null");
					}
					orderbySB.append(",cSupArea.cCode");
				} else if ("by_class".equals(bywhichway)) {
					selectSB.append(
							",cSupClass.cCode cSupClassCode,cSupClass.cName cSupClassName");
					groupbySB.append(",cSupClass.cCode,cSupClass.cName");
					joinSB.append(" left join ")
							.append("CM_SupplierClass cSupClass on cSupClass.cGUID")
							.append("=").append(cHsxmTName).append(".cClassGUID ");
					int i = 1;
					String cSupClassCode = params.getString("cSupClassCode");
					if (StringUtil.isNotBlank(cSupClassCode)) {
						conditionSB.append(" and cSupClass.cCode>='")
								.append(sqlValue(cSupClassCode)).append("'");
						i = 0;
					}
					cSupClassCode = params.getString("cSupClassCodeTo");
					if (StringUtil.isNotBlank(cSupClassCode)) {
						conditionSB.append(" and cSupClass.cCode<='")
								.append(sqlValue(cSupClassCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cSupClass.cCode is not null");
					}
					orderbySB.append(",cSupClass.cCode");
				} else if ("by_operator".equals(bywhichway)) {
					selectSB.append(
							",cSupOperator.cCode cSupOperatorCode,cSupOperator.cName cSupOperatorName");
					groupbySB.append(",cSupOperator.cCode,cSupOperator.cName");
					joinSB.append(" left join ")
							.append("CM_Employee cSupOperator on cSupOperator.cGUID")
							.append("=").append(cHsxmTName).append(".cEmpGUID");
					int i = 1;
					String cSupOperatorCode = params
							.getString("cSupOperatorCode");
					if (StringUtil.isNotBlank(cSupOperatorCode)) {
						conditionSB.append(" and cSupOperator.cCode>='")
								.append(sqlValue(cSupOperatorCode)).append("'");
						i = 0;
					}
					cSupOperatorCode = params
							.getString("cSupOperatorCodeTo");
					if (StringUtil.isNotBlank(cSupOperatorCode)) {
						conditionSB.append(" and cSupOperator.cCode<='")
								.append(sqlValue(cSupOperatorCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cSupOperator.cCode is not null");
					}
					orderbySB.append(",cSupOperator.cCode");
				} else if ("by_dept".equals(bywhichway)) {
					selectSB.append(
							",cSupDept.cCode cSupDeptCode,cSupDept.cName cSupDeptName");
					groupbySB.append(",cSupDept.cCode,cSupDept.cName");
					joinSB.append(" left join ")
							.append("CM_Department cSupDept on cSupDept.cGUID")
							.append("=").append(cHsxmTName).append(".cDeptGUID ");
					int i = 1;
					String cSupDeptCode = params
							.getString("cSupDeptCode");
					if (StringUtil.isNotBlank(cSupDeptCode)) {
						conditionSB.append(" and cSupDept.cCode>='")
								.append(sqlValue(cSupDeptCode)).append("'");
						i = 0;
					}
					cSupDeptCode = params
							.getString("cSupDeptCodeTo");
					if (StringUtil.isNotBlank(cSupDeptCode)) {
						conditionSB.append(" and cSupDept.cCode<='")
								.append(sqlValue(cSupDeptCode)).append("'");
						i = 0;
					}
					if (i != 0) {
						conditionSB.append(
								" and cSupDept.cCode is not null");
					}
					orderbySB.append(",cSupDept.cCode");
				}
			}
			// Every counted item contributes its code and name, aliased from the field name, after
			// any grouping-level columns added above.
			selectSB.append(",").append(cHsxmTName).append(".cCode ")
					.append(cCodeAlias).append(",").append(cHsxmTName)
					.append(".cName ").append(cNameAlias);
			groupbySB.append(",").append(cHsxmTName).append(".cCode")
					.append(",").append(cHsxmTName).append(".cName");
			// The joined field is written with the literal prefix "ALIAS.".
			joinSB.append(" left join ").append(cHsxmTName).append(" on ALIAS.")
					.append(cHsxmFName).append("=").append(cHsxmTName)
					.append(".cGUID");
			// The from bound is read from the parameter named by the code alias, for example
			// cCustCode. Given cCustCode "----" and cHsxmCode "01", the fallback gives " and
			// <table>.cCode>='01'".
			String startValue = params.getString(cCodeAlias);
			int i = 1;
			if (StringUtil.isBlank(startValue)
					// 实际情况，"----"表示取空值
					|| startValue.equals("----")) {
				startValue = (String) assistMap.get("cHsxmCode");
			}
			if (StringUtil.isNotBlank(startValue)) {
				conditionSB.append(" and ").append(cHsxmTName)
						.append(".cCode>='").append(sqlValue(startValue)).append("'");
				i = 0;
			}
			// The to bound uses the alias plus "To", for example cCustCodeTo, with the same
			// fallback, here to cHsxmCodeTo.
			String endValue = params.getString(cCodeAlias + "To");
			if (StringUtil.isBlank(endValue)
					// 实际情况，"----"表示取空值
					|| endValue.equals("----")) {
				endValue = (String) assistMap.get("cHsxmCodeTo");
			}
			if (StringUtil.isNotBlank(endValue)) {
				conditionSB.append(" and ").append(cHsxmTName)
						.append(".cCode<='").append(sqlValue(endValue)).append("'");
				i = 0;
			}
			if (i != 0) {
				conditionSB.append(" and ").append(cHsxmTName)
						.append(".cCode is not null");
			}
			// A null start, including one after the fallback, counts as "not the same".
			if (startValue == null
					|| !startValue.equals(endValue)) {
				// Start "01" with end "01" keeps tag; start "01" with end "02", or a null end,
				// clears it.
				tag = false;
			}
			// Order entries hold only codes, one per grouping level and item, in list order.
			orderbySB.append(",").append(cHsxmTName).append(".cCode");
		}
		AssistDynaSQL assistDynaSQL = new AssistDynaSQL();
		// 各核算项编码以':'连接，作为分组键
		String itemsKeyExpr = orderbySB.substring(1).replaceAll(",", "+':'+") + " ";
		assistDynaSQL.items_key = itemsKeyExpr;
		// The key expression is appended to the select list as column itemsKey, so callers get it
		// both here and from getItemsKey.
		assistDynaSQL.select_items = selectSB.append(",").append(itemsKeyExpr)
				.append(" itemsKey").toString();
		assistDynaSQL.group_items = groupbySB.toString();
		assistDynaSQL.join_items = joinSB.toString();
		assistDynaSQL.condition_items = conditionSB.toString();
		assistDynaSQL.order_items = orderbySB.toString();
		// Instances are filled only here; every field is set before return and nothing changes
		// them afterwards.
		assistDynaSQL.tag = tag;
		return assistDynaSQL;
	}
	
	public String getSelectItems() {
		return select_items;
	}

	public String getJoinItems() {
		return join_items;
	}

	/**
	 * Never empty once an item was counted, since each item adds either its bounds or an "is not
	 * null" check.
	 */
	public String getConditionIems() {
		return condition_items;
	}

	public String getGroupItems() {
		return group_items;
	}

	public String getOrderItems() {
		return order_items;
	}

	/**
	 * The same expression as in the select list, without the itemsKey alias.
	 */
	public String getItemsKey() {
		return items_key;
	}

	private String items_key;

	private boolean tag;
	
	/**
	 * 核算项起止值是否都相同，而且是单核算项
	 */
	public boolean isTag() {
		// False whenever minNum and maxNum differ or any counted item's range is open or spans
		// more than one code.
		return tag;
	}
}
