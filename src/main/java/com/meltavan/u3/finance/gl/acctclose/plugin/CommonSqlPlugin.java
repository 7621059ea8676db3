/*
 * Base plugin that turns the sqlid setting into SQL text and supplies the AcctCloseDataManager
 * bean to subclasses, which read queries by position.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlMgr;
import com.meltavan.platform.util.Context;
import com.meltavan.u3.finance.gl.acctclose.dao.DataManager;

import java.util.ArrayList;
import java.util.List;

public class CommonSqlPlugin extends Plugin {

	private DataManager dm;

	private String sql;

	private String[] sqls;

	public void setValue(String name, String value) {
		if ("sqlid".equalsIgnoreCase(name)) {
			// One id fills sql. Several ids separated by ; fill sqls in the same order and leave
			// sql unchanged, so "a;b;c" gives getSql(0) to getSql(2).
			String[] idstr = value.split(";");
			if (idstr.length <= 1) {
				this.sql = SqlMgr.getSql(value);
			} else {
				List<String> temp = new ArrayList<String>();
				for (String s : idstr)
					temp.add(SqlMgr.getSql(s));

				this.sqls = new String[temp.size()];
				temp.toArray(this.sqls);
			}
		}

		// The bean is fetched on the first setValue call of any name, so getDm returns null until
		// then unless setDm was used.
		if (this.dm == null)
			this.dm = (DataManager) Context.getBean("AcctCloseDataManager");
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

	/**
	 * Returns null when the index is at or past the array length, or when no multi-id setting was
	 * given.
	 */
	public String getSql(int i) {
		if (this.sqls != null && this.sqls.length > i)
			return this.sqls[i];
		return null;
	}
}
