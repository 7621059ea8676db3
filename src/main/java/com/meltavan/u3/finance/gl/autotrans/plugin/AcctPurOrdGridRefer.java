/*
 * Fills one grid row from a lookup query. getReferContent reads the row id and code from the
 * message bus, runs the configured query when a code is given, and writes each column of the first
 * result row into the matching cell of that row. When the code is empty or nothing matches, it
 * reruns the query with its where clause cut off, only to learn the column names, and blanks those
 * cells instead. setValue must run first, since it builds both queries and collects every property
 * into the map handed to the bus.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcctPurOrdGridRefer implements ValueInf,GridReferGetter {

	private SqlInfo sqlinfo;
	private SqlInfo vagsql;
	
	private Map<String,Object> map = new HashMap<String,Object>();
	
	@Override
	public String getReferContent(GridCommand command, DataMsgBus msg) {
		
		// Every configured property goes to the bus before rowid and code are read.
		msg.sendout(map);
		
		String rowId =  IsNull(msg.getString("rowid"));
		String code  =  IsNull(msg.getString("code"));
		
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		
		List<Map<String,Object>> list = null;
		
		// An empty code skips the query, so the row is cleared below.
		if(!code.equals("")){
			 list = dbsvr.executeQuery(sqlinfo.getEso(msg));
		}
		
		if(list==null||list.isEmpty()){
			
			//没有数据时，按去掉where条件后的查询列清空该行
			String sql = sqlinfo.getPureSql();
			
			int where = sql.toLowerCase().indexOf("where");
			
			// Only the text before the first "where", matched in any case, is kept; a match at
			// index 0 leaves the statement whole.
			if(where>0){
				sql = sql.substring(0, where);
			}
			
			List<Map<String,Object>> lists= dbsvr.getListResult(sql, new Object[0]);
			
			
			
			if(lists==null||lists.isEmpty()){
				// With no rows even unfiltered, no column names are known, so no script is
				// returned.
				return null;
			}
			
			Map<String,Object> m = lists.get(0);
			
			for(Object keys:m.keySet()){
				command.setCellValue(rowId, keys.toString(), "");
			}

			return command.getScriptContent();
		}
		
		Map<String,Object> m = list.get(0);
		
		for(Object keys:m.keySet()){
			// Null column values become empty strings.
			command.setCellValue(rowId, keys.toString(), m.get(keys)==null?"":m.get(keys).toString());
		}
		
		return command.getScriptContent();
	}
	
	public String getAcSql(DataMsgBus msg){
		
		// msg is not read; the SQL comes only from the vagsql or vagsqlid setting.
		return vagsql.getSql();
	}
	

	@Override
	public void setValue(String key, String value) {
		
		if("sql".equalsIgnoreCase(key)){
			sqlinfo  = new SqlInfo(value);
		}else if("sqlid".equalsIgnoreCase(key)){
			sqlinfo =  SqlInfo.createWithId(value);
		}else if("vagsqlid".equalsIgnoreCase(key)){
			vagsql  = SqlInfo.createWithId(value);
		}
		
		if("vagsql".equalsIgnoreCase(key)){
			vagsql  = new SqlInfo(value);
		}
		
		
		// Recorded for every key, including ones not recognised above.
		map.put(key, value);
		
	}

	
	/**
	 * Returns "" for null or for text that trims to "null" in any case; otherwise it returns the
	 * untrimmed text.
	 */
	private String IsNull(Object obj){
		if(obj==null){
			return "";
		}else{
			if(obj.toString().trim().equalsIgnoreCase("null")){
				return "";
			}
		}
		
		return obj.toString();
	}
	
	
}
