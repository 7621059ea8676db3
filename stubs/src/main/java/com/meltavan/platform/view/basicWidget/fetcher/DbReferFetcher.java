// Stand-in for the platform's DbReferFetcher: a reference pop-up over SQL. dataSet is the item query
// (columns code, name, value); condition, with {code} standing for what the user typed, narrows it (it is
// added to the item query's where clause, so it names the table's columns);
// itemQrySql, when set, replaces the item query.
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;

public class DbReferFetcher extends ReferFetcher implements ValueInf {
	private static final Pattern CODE = Pattern.compile("'([^']*)\\{code\\}([^']*)'");
	protected String dataSet;
	protected String condition;
	protected String itemQrySql;

	public void setValue(String name, String value) {
		if ("dataSet".equalsIgnoreCase(name)) {
			dataSet = value;
		} else if ("condition".equalsIgnoreCase(name)) {
			condition = value;
		} else if ("itemQrySql".equalsIgnoreCase(name)) {
			itemQrySql = value;
		}
	}

	protected String filteRules() {
		return null;
	}

	public List<Map> getListItems(AbstractForm form, DataMsgBus bus, String initValue) {
		String sql = itemQrySql != null ? itemQrySql : dataSet;
		List<Object> params = new ArrayList<Object>();
		if (condition != null && StringUtil.isNotBlank(initValue)) {
			Matcher m = CODE.matcher(condition);
			StringBuffer where = new StringBuffer();
			while (m.find()) {
				params.add(m.group(1) + initValue + m.group(2));
				m.appendReplacement(where, "?");
			}
			m.appendTail(where);
			sql = sql + (hasWhere(sql) ? " and (" : " where (") + where + ")";
		}
		return DbSvr.getDbService(null).getListResult(sql, params.toArray());
	}

	/** Whether the query has its own where clause (outside brackets and quotes): the condition names its columns. */
	private static boolean hasWhere(String sql) {
		int depth = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && (c == '(' || c == ')')) {
				depth += c == '(' ? 1 : -1;
			} else if (!quoted && depth == 0 && sql.regionMatches(true, i, " where ", 0, 7)) {
				return true;
			}
		}
		return false;
	}

	public Map getAffix(String value, boolean getAll) {
		for (Map item : getListItems(null, DataMsgBus.getCurrBus(), null)) {
			if (value != null && value.equals(String.valueOf(item.get("code")))) {
				return item;
			}
		}
		return null;
	}
}
