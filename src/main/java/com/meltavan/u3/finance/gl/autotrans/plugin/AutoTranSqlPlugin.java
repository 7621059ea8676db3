/*
 * Loads SQL text by id through SqlMgr. One id fills sql, while a semicolon-separated list fills
 * sqls in the same order, read back with getSql(index). Each setValue call also fetches the
 * DataManager bean, but only while dm is still null.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlMgr;
import com.meltavan.platform.util.Context;
import com.meltavan.u3.finance.gl.autotrans.dao.DataManager;

import java.util.ArrayList;

/**
 * 按sqlid加载SQL，多个sqlid以分号分隔
 */
public class AutoTranSqlPlugin extends Plugin {
	private String sql;
	private String[] sqls;
	private DataManager dm;

	public void setValue(String key, String value) {
		if ("sqlid".equalsIgnoreCase(key)) {
			String[] values=value.split(";");
			// A value without a semicolon splits into one element, so the whole value is a single
			// id.
			if(values.length<=1){
				sql = SqlMgr.getSql(value);
			}else{
				ArrayList<String> list=new ArrayList<String>();				
				if (values != null && values.length > 0) {
					for (String sqlid : values) {
						list.add(SqlMgr.getSql(sqlid));
					}
				}
				sqls=new String[list.size()];
				list.toArray(sqls);
			}
		}
		if (dm == null) {
			dm = (DataManager) Context.getBean("DataManager");
		}
	}


	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public DataManager getDm() {
		return dm;
	}

	public void setDm(DataManager dm) {
		this.dm = dm;
	}

	public String getSql(int index) {
		// An index out of range, or a single id loaded so that sqls is null, gives null.
		if(sqls!=null&&sqls.length>index){
			return sqls[index];
		}
		return null;
	}
}
