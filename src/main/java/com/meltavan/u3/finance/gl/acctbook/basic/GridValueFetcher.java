/*
 * Serves a grid reference field in two parts. getAcSql builds the SQL that lists the choices, and
 * getReferContent looks up one chosen code and writes the columns of its first matching row into
 * that grid row. Both read their SQL text from properties set through setValue. Both replace a
 * literal tableName or cRemark in that text with the cHsxmTName and cRemark bus values, after
 * checkItemType has matched that pair against GL_AcctItemType. getAcSql also fills {code} and
 * {top} from the reference preferences, and can add an account-item-type join and data-right
 * conditions.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GridValueFetcher implements ValueInf,GridReferGetter{
	private String referSql;
	private String dataSql;
	private String[] referCols;
	private String control;

	/**
	 * referSql and dataSql match the property name ignoring case, while referCols and control need
	 * the exact name. referCols is split on semicolons, so "cName;cSpec" names two columns.
	 */
	public void setValue(String property, String value) {
		if ("referSql".equalsIgnoreCase(property)) {
			this.referSql = value;
		} else if ("dataSql".equalsIgnoreCase(property)) {
			this.dataSql = value;
		} else if ("referCols".equals(property)) {
			this.referCols = value.split(";");
		} else if("control".equals(property)) {
			this.control =value;
		}
	}

	@SuppressWarnings({ "unchecked" })
	public Object getReferContent(GridCommand gridcmd, DataMsgBus bean) {
		String gridcode = bean.getString("rowid");// 行号
		String code = bean.getString("code");// 编码
		String tableName = bean.getString("cHsxmTName");
		// Only letters, digits, underscore, dot and # are accepted, because the name is pasted
		// into the SQL text rather than bound as a parameter.
		if (StringUtil.isNotBlank(tableName) && !tableName.matches("[\\w.#]+"))
			throw new IllegalArgumentException("invalid table name");
		String remark = bean.getString("cRemark");
		DbSvr db = (DbSvr) Context.getBean("dbsvr");
		checkItemType(db, tableName, remark);
		String sql = this.dataSql.toString();
		// Replacement is plain text, so every tableName in dataSql changes, and the remark is
		// appended as a raw SQL condition at the end of the statement.
		if (this.dataSql.contains("tableName") && tableName !=null && tableName.length() > 0) {
			sql = this.dataSql.replace("tableName", tableName);
			if (tableName.equalsIgnoreCase("cm_material"))
				sql = sql.replaceFirst("cName", "cName+case when cSpec is null then ' ' else '('+cSpec+')' end ");
			if (remark !=null && remark.length() > 0)
				sql = sql.concat(" and " + remark);
		} else if (this.dataSql.contains("cRemark") && remark !=null && remark.length() > 0) {
			sql = this.dataSql.replace("cRemark", remark);
		}
		// The code is the only bound parameter, so dataSql is expected to hold exactly one ?.
		List rtnSet = db.getListResult(sql, new Object[] { code });
		// When nothing matches, each listed referCols column of the row is set to empty, so values
		// from an earlier choice do not remain.
		if (rtnSet == null || rtnSet.isEmpty()) {
			if(this.referCols != null && this.referCols.length > 0){
				String tmpCol = null;
				for(String s : referCols){
					tmpCol = s.trim();
					if(tmpCol == null || "".equalsIgnoreCase(tmpCol))
						continue;
					gridcmd.setCellValue(gridcode, tmpCol, "");
				}
			}
		}else {
			// Only the first row is used; each of its column names becomes a cell name, and a null
			// value is written as an empty string.
			Map rst = (Map) rtnSet.get(0);
			for (Iterator it = rst.keySet().iterator(); it.hasNext();) {
				Object res = it.next();
				Object item =rst.get(res);
				item = item==null?"":item.toString();
				gridcmd.setCellValue(gridcode, res.toString(), item.toString());
			}
		}
		return gridcmd.getScriptContent();
	}

	public String getAcSql(DataMsgBus bean) {
		Util.isTx(bean);
		String tableName = bean.getString("cHsxmTName");
		if (StringUtil.isNotBlank(tableName) && !tableName.matches("[\\w.#]+"))
			throw new IllegalArgumentException("invalid table name");
		String remark = bean.getString("cRemark");
		checkItemType((DbSvr) Context.getBean("dbsvr"), tableName, remark);
		String sql = referSql;
		if (referSql.contains("tableName") && tableName !=null && tableName.length() > 0) {
			if (tableName.equalsIgnoreCase("cm_material"))
				sql = sql.replace("tableName", tableName).replaceFirst("cName",
						"cName+case when cSpec is null then ' ' else '('+cSpec+')' end as cName");
			// Department and assist item type tables list only leaf rows; the condition goes
			// before " order by " when there is one, otherwise at the end.
			if (tableName.equals("CM_Department") || tableName.startsWith("GL_AcctIItemType")) {
				if(sql.contains(" order by "))
					sql = sql.replace(" order by ", " and iLeaf=1 order by ");
				else
					sql=sql.concat(" and iLeaf=1");
			}
			if (remark !=null && remark.length() > 0)
				if(sql.contains(" order "))
					sql = sql.replace("tableName", tableName).replace(" order "," and "+ remark+" order ");
				else
					sql = sql.replace("tableName", tableName).concat(" and " + remark);
			sql = sql.replace("tableName", tableName);
		} else if (remark !=null&& remark.length() > 0) {
			sql = sql.replace("cRemark", remark);
		}
		// With REF_MatchStyle blank, {code} becomes %{code}%, which still holds {code} for later
		// filling; {top} becomes REF_MaxCount, or 100 when that is not set.
		sql = sql.replace("{code}", Util.getREFStyle("{code}")).replace("{top}",Util.getREFMaxCount());
		// 按核算项目类型过滤科目
		String acctItemType = bean.getString("acctItemType");
		if (StringUtil.isNotBlank(acctItemType)) {
			// For this form only, accounts are limited through gl_accountline: "t1,t2" builds
			// where cAcctItemTypeGUID='t1' or cAcctItemTypeGUID='t2', with the leading or removed
			// by replaceFirst, grouped with having count(*)=2 and joined as al on acct.cGUID
			// before every " where " in sql.
			if ("finance_gl_acctbook_multi_general_setup".equals(bean.getString("pt_formid"))) {
				StringBuilder ib = new StringBuilder(
						"(select a.cAcctGUID from (select cAcctGUID from gl_accountline where ");
				String[] s = acctItemType.split(",");
				for (String string : s) {
					ib = ib.append(" or cAcctItemTypeGUID='").append(string.replace("'", "''"))
							.append("'");
				}
				ib = ib.append(") a group by a.cAcctGUID having count(*)=").append(s.length).append(") al ");
				String joinStr=ib.toString().replaceFirst("or", "");
				sql = sql.replace(" where ", " join " + joinStr + " on al.cAcctGUID=acct.cGUID where "); 
			}
		}

		// Data-right filtering applies when either the control property or the bus value control
		// is the string true.
		if("true".equals(this.control) || "true".equals(bean.getString("control")))
			sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return sql;
	}

	// The table and the remark are those of an assist item type (GL_AcctItemType); others are refused.
	private static void checkItemType(DbSvr db, String table, String remark) {
		// Each "or 1=?" gets 1 when its value is blank, which makes that test always true, so a
		// table with no remark is checked on cSQLTableName alone; when both are blank, nothing is
		// checked.
		boolean noTable = StringUtil.isBlank(table), noRemark = StringUtil.isBlank(remark);
		if (!(noTable && noRemark) && !db.isHasResult("select 1 from GL_AcctItemType where (cSQLTableName=? or 1=?) and (cRemark=? or 1=?)",
				table, noTable ? 1 : 0, remark, noRemark ? 1 : 0))
			throw new IllegalArgumentException("not an assist item type: " + table);
	}
}
