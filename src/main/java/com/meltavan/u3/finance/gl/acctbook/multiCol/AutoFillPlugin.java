/*
 * Lists candidate codes and names from an assist item type's table into assistgrid. The table name
 * and filter remark come from the bus. The table name must consist only of word characters and
 * dots, and the pair must match a GL_AcctItemType row before either is spliced into SQL. The
 * finished query is passed through the data-right rewriter before it runs.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 描述：根据核算项目表和附加过滤条件返回辅助核算的备选项
 * 
 */
public class AutoFillPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@SuppressWarnings({ "unchecked", "rawtypes", "null" })
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String table = dataMsgBus.getString("cHsxmTName");
		if (table == null || !table.matches("[\\w.]+"))
			throw new IllegalArgumentException("Invalid table name");
		String filterCondition = dataMsgBus.getString("cRemark");
		checkItemType(this.getDbService(), table, filterCondition);
		filterCondition = StringUtil.isBlank(filterCondition) ? "" : " where " + filterCondition;
		// Department and other item-type tables keep only leaf rows. With no remark the clause
		// becomes ' where iLeaf=1 '; otherwise ' and iLeaf=1 ' is appended to the remark's where
		// clause.
		if (table.equals("CM_Department")||table.startsWith("GL_AcctIItemType"))//部门和其他辅助核算项目只显示末级
			filterCondition = filterCondition.equals("") ? (filterCondition + " where iLeaf=1 ") : (filterCondition + " and iLeaf=1 ");
		String sql = null;
		// Material names carry the spec in parentheses when one exists, so name Bolt with spec M6
		// lists as Bolt(M6); with no spec a single space is appended instead.
		if("CM_Material".equalsIgnoreCase(table)){
			sql = "select cCode cColCode,cName+case when cSpec is null then ' ' else '('+cSpec+')' end cColName from "
					+ table + " alias " + filterCondition + " order by cCode";
		}else{
			sql = "select cCode cColCode,cName cColName from " + table + " alias " + filterCondition + " order by cCode";
		}
			
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		List<Map<String, Object>> assistgridlist = this.getDbService().getListResult(sql);
		form.updateWidgetValue("assistgrid", assistgridlist);
	}

	// The table and the remark are those of an assist item type (GL_AcctItemType); others are refused.
	private static void checkItemType(DbSvr db, String table, String remark) {
		// Each blank argument switches its own condition off through the 1=? flag. When both are
		// blank, no lookup runs and nothing is refused. For example, a blank remark with table
		// CM_Department only checks that some item type uses that table.
		boolean noTable = StringUtil.isBlank(table), noRemark = StringUtil.isBlank(remark);
		if (!(noTable && noRemark) && !db.isHasResult("select 1 from GL_AcctItemType where (cSQLTableName=? or 1=?) and (cRemark=? or 1=?)",
				table, noTable ? 1 : 0, remark, noRemark ? 1 : 0))
			throw new IllegalArgumentException("not an assist item type: " + table);
	}

}
