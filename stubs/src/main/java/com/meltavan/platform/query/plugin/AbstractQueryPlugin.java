// Stand-in for the platform's AbstractQueryPlugin: a query plug-in that runs its SQL (setting "sqlid",
// ids separated by ';') with the bus and puts the rows on the grid named by the setting "list".
package com.meltavan.platform.query.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public abstract class AbstractQueryPlugin extends SqlPlugin implements SubmitListener {
	private String[] sqlIds = new String[0];
	private String list = "grid";

	public void setValue(String name, String value) {
		if ("sqlid".equalsIgnoreCase(name)) {
			sqlIds = CsUtil.splitString(value);
		} else if ("list".equalsIgnoreCase(name)) {
			list = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<SqlInfo> sqls = new ArrayList<SqlInfo>();
		for (String id : sqlIds) {
			sqls.add(createSqlWithId(id));
		}
		form.updateWidgetValue(list, executeQuery(form, bus, sqls), bus);
	}

	public List<Map> executeQuery(AbstractForm form, DataMsgBus bus, List<SqlInfo> sqls) {
		List<Map> rows = new ArrayList<Map>();
		for (SqlInfo sql : sqls) {
			rows.addAll(getDbService().executeQuery(sql.getEso(bus)));
		}
		return rows;
	}
}
