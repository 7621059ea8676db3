// Stand-in for the platform's SqlValueGetter: options read by SQL (setting "sql", or "sqlid" for an id), run with the bus.
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;

public class SqlValueGetter implements ValueInf, SelectOptionGetter {
	private SqlInfo sql;

	public void setValue(String name, String value) {
		if ("sql".equalsIgnoreCase(name)) {
			sql = new SqlInfo(value);
		} else if ("sqlid".equalsIgnoreCase(name)) {
			sql = SqlInfo.createWithId(value);
		}
	}

	public List<Map> getOptions(DataMsgBus bus) {
		return DbSvr.getDbService(null).executeQuery(sql.getEso(bus));
	}
}
