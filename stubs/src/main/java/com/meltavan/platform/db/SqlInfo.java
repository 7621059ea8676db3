// Stand-in for the platform's SqlInfo: a SQL template, either given as text or read by id through SqlMgr.
// getEso(values) expands the template's macros into SQL with positional parameters:
//   {key}            -> ? bound to values[key] (a key may hold dots, e.g. {list.iAuditStatus})
//   {key:fallback}   -> ? when values[key] is set, else the fallback text
//   '..{key}..'      -> inside a quoted literal the value itself (quotes doubled), else the fallback or nothing
//   $equal(col,key)  -> col = ? when values[key] is set, else 1=1   (#equal: always col = ?)
//   $in(col,key)     -> col in (?,...) from a collection, array or comma list, else 1=1 (#in: else 1=0)
//   $between(col,a,b)-> col between ? and ? (or one side only), else 1=1
package com.meltavan.platform.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlInfo implements Cloneable {
	private static final Pattern MACRO = Pattern.compile(
			"([$#])(equal|in|between)\\(\\s*([^,()]+?)\\s*,\\s*([^,()]+?)\\s*(?:,\\s*([^,()]+?)\\s*)?\\)"
					+ "|\\{([\\w.]+)(?::([^}]*))?\\}");
	private String sql;

	public SqlInfo(String sql) {
		this.sql = sql;
	}

	public static SqlInfo createWithId(String id) {
		return new SqlInfo(SqlMgr.getSql(id));
	}

	public String getRawSql() {
		return sql;
	}

	public String getPureSql() {
		return sql;
	}

	public String getSql() {
		return sql;
	}

	public SqlInfo clone() {
		return new SqlInfo(sql);
	}

	public Eso getEso(Map values) {
		List<Object> params = new ArrayList<Object>();
		StringBuffer out = new StringBuffer();
		Matcher m = MACRO.matcher(sql);
		while (m.find()) {
			String text;
			if (m.group(6) != null && quoted(sql, m.start())) {
				Object v = value(values, m.group(6));
				text = v != null ? v.toString().replace("'", "''") : m.group(7) != null ? m.group(7) : "";
			} else if (m.group(6) != null) {
				Object v = value(values, m.group(6));
				if (v == null && m.group(7) != null) {
					text = m.group(7);
				} else {
					params.add(v);
					text = "?";
				}
			} else {
				boolean must = "#".equals(m.group(1));
				String col = m.group(3);
				Object v = value(values, m.group(4));
				if ("equal".equals(m.group(2))) {
					if (v == null && !must) {
						text = "1=1";
					} else {
						params.add(v);
						text = col + " = ?";
					}
				} else if ("in".equals(m.group(2))) {
					List<Object> items = items(v);
					if (items.isEmpty()) {
						text = must ? "1=0" : "1=1";
					} else {
						StringBuilder sb = new StringBuilder(col).append(" in (");
						for (int i = 0; i < items.size(); i++) {
							sb.append(i == 0 ? "?" : ",?");
						}
						params.addAll(items);
						text = sb.append(")").toString();
					}
				} else {
					Object to = m.group(5) == null ? null : value(values, m.group(5));
					if (v != null && to != null) {
						params.add(v);
						params.add(to);
						text = col + " between ? and ?";
					} else if (v != null) {
						params.add(v);
						text = col + " >= ?";
					} else if (to != null) {
						params.add(to);
						text = col + " <= ?";
					} else {
						text = "1=1";
					}
				}
			}
			m.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		m.appendTail(out);
		return new Eso(out.toString(), params.toArray());
	}

	/** Whether position at stands inside a quoted literal. */
	private static boolean quoted(String sql, int at) {
		boolean quoted = false;
		for (int i = 0; i < at; i++) {
			if (sql.charAt(i) == '\'') {
				quoted = !quoted;
			}
		}
		return quoted;
	}

	private static Object value(Map values, String key) {
		if (values == null) {
			return null;
		}
		Object v = values.get(key);
		if (v == null) {
			for (Iterator<?> it = values.entrySet().iterator(); it.hasNext() && v == null;) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				if (key.equalsIgnoreCase(String.valueOf(e.getKey()))) {
					v = e.getValue();
				}
			}
		}
		return v == null || "".equals(v) ? null : v;
	}

	private static List<Object> items(Object v) {
		List<Object> items = new ArrayList<Object>();
		if (v instanceof Collection) {
			items.addAll((Collection<?>) v);
		} else if (v instanceof Object[]) {
			for (Object o : (Object[]) v) {
				items.add(o);
			}
		} else if (v != null) {
			for (String s : v.toString().split(",")) {
				if (s.trim().length() > 0) {
					items.add(s.trim());
				}
			}
		}
		return items;
	}
}
