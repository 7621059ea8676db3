/*
 * Serves grid lookups against an assist-item table whose name comes from the bus key cHsxmTName.
 * setValue must first supply referSql and dataSql, where the literal text tableName marks where
 * the table name goes. getAcSql returns the list query, and getReferContent fills one grid row
 * from the first matching record. Both run checkTableName and checkItemType before any SQL is
 * used, and either check stops the lookup with IllegalArgumentException.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

import java.util.List;
import java.util.Map;

public class GridValueFetcher implements ValueInf,GridReferGetter {
	
	private String referSql;
	
	private String dataSql;
	
	private String[] referCols;

	/**
	 * The referSql and dataSql keys match in any case, but referCols must match exactly; referCols
	 * is a semicolon-separated list of columns to blank when no record is found.
	 */
	public void setValue(String k, String v) {
		if("referSql".equalsIgnoreCase(k))
			this.referSql = v;
		else if("dataSql".equalsIgnoreCase(k))
			this.dataSql = v;
		else if("referCols".equals(k)){
			this.referCols = v.split(";");
		}
	}

	public Object getReferContent(GridCommand cmd, DataMsgBus msg) {
		String rowId = msg.getString("rowid");
		String refValue = msg.getString("code");
		
		//取出表名，把表名替换进SQL
		String tableName = msg.getString("cHsxmTName");
		DbSvr db = (DbSvr)Context.getBean("dbsvr");
		checkItemType(db, tableName, null);
		// Every occurrence of the text tableName in dataSql is replaced, and the looked-up code is
		// the only bound parameter.
		List data = db.getListResult(dataSql.replace("tableName", checkTableName(tableName)), new Object[]{refValue});
		
		Map map = null;
		if(data != null && !data.isEmpty())
			map = (Map) data.get(0);
		// Each column of the first record is written to the cell of the same name in row rowId,
		// with SQL null written as an empty string.
		if(map != null){
			for(Object key:map.keySet()){
				Object value = map.get(key);
				String v = (value == null) ? "" :(value.toString());
				cmd.setCellValue(rowId, key.toString(), v);
			}
		}else if(referCols != null && referCols.length > 0){
			for(String refC:referCols){
				String column = refC.trim();
				// Entries that trim to empty, as in a;;b, are skipped.
				if(column == null || "".equalsIgnoreCase(column)){
					continue;
				}else{
					cmd.setCellValue(rowId, column, "");
				}
			}
		}
		return cmd.getScriptContent();
	}

	
	public String getAcSql(DataMsgBus msg) {
		String tableName = msg.getString("cHsxmTName");
		String querySql = referSql.replace("tableName", checkTableName(tableName));
		checkItemType((DbSvr)Context.getBean("dbsvr"), tableName, msg.getString("cRemark"));
		// The remark is appended as a raw condition only after checkItemType has found a
		// registered row with this table and exactly this remark.
		if(msg.getString("cRemark") != null && msg.getString("cRemark").length() > 0){
			querySql +=  " and " + msg.getString("cRemark");
		}
		return querySql;
	}

	private static String checkTableName(String name) {
		if (name == null || !name.matches("[\\w.]+"))
			throw new IllegalArgumentException("Invalid table name");
		return name;
	}

	// The table and the remark are those of an assist item type (GL_AcctItemType); others are refused.
	private static void checkItemType(DbSvr db, String table, String remark) {
		// A blank argument disables its filter, because passing 1 makes its 1=? true. Example:
		// table T1 with no remark queries (cSQLTableName='T1' or 1=0) and (cRemark=null or 1=1).
		// When both are blank, nothing is checked.
		boolean noTable = StringUtil.isBlank(table), noRemark = StringUtil.isBlank(remark);
		if (!(noTable && noRemark) && !db.isHasResult("select 1 from GL_AcctItemType where (cSQLTableName=? or 1=?) and (cRemark=? or 1=?)",
				table, noTable ? 1 : 0, remark, noRemark ? 1 : 0))
			throw new IllegalArgumentException("not an assist item type: " + table);
	}

}
