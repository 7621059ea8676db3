/*
 * Before a query runs, puts the bus's unionColumns list into the SQL text in place of every "@"
 * and "#". The list is first checked to contain only letters, digits, '_', '.' and ','.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.view.DataMsgBus;

public class OrgnizeUnionPlugin extends Plugin implements IBeforeQuery {

	/**
	 * Takes no configuration.
	 */
	public void setValue(String key,String val){

	}
	
	public SqlInfo doBeforeQuery(SqlInfo sqls, DataMsgBus bus) {
		String oraSql = sqls.getRawSql();
		String name = checkColumnNames(getUnionColumns(bus));//要合并的列名
		// With no union columns in the message the SQL is left unchanged.
		if (name == null) {
			return sqls;
		}
		// The allowed characters include no '$' or '\', so the list is inserted literally by
		// replaceAll. For example, "cSupCode,cName" fills both a select list and a group by
		// clause.
		oraSql = oraSql.replaceAll("@", name);
		oraSql = oraSql.replaceAll("#", name);
		return new SqlInfo(oraSql);
	}
	
	public static String getUnionColumns(DataMsgBus bus){
		return bus.getString("unionColumns");
	}

	/**
	 * 列名列表只允许由逗号分隔的列名组成
	 */
	private static String checkColumnNames(String columns){
		if(columns == null){
			return null;
		}
		for(int i = 0; i < columns.length(); i++){
			char c = columns.charAt(i);
			// Any other character, including a space, throws IllegalArgumentException and stops
			// the query.
			if(!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == ',')){
				throw new IllegalArgumentException("unionColumns: " + columns);
			}
		}
		return columns;
	}

}
