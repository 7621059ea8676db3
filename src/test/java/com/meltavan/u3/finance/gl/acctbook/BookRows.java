package com.meltavan.u3.finance.gl.acctbook;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The sample account set of the 006 book tests (rows.sql: GL opened 2024-01, current period 2024-03). */
final class BookRows {
	static final String A = "com.meltavan.u3.finance.gl.acctbook.";

	private BookRows() {
	}

	static void load(String dbName) throws Exception {
		System.setProperty("db.url", "jdbc:h2:mem:" + dbName);
		InputStream in = BookRows.class.getResourceAsStream("rows.sql");
		String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String sql : script.split(";\\s*\n")) {
			String s = sql.replaceAll("(?m)^--.*$", "").trim();
			if (s.length() > 0) {
				DbSvr.getDbService(null).update(s, new Object[0]);
			}
		}
	}

	static Host.Result run(String... args) {
		String[] a = args.clone();
		a[1] = A + a[1];
		return Host.run(a);
	}

	/** The rows of a grid value, in the order of the given field. */
	@SuppressWarnings("unchecked")
	static List<Map> rows(Host.Result r, String widget) {
		if (r.error != null) {
			throw new AssertionError(r.error);
		}
		return (List<Map>) r.form.getWidgetValue(widget);
	}

	/** The first row whose field has the value. */
	static Map find(List<Map> rows, String field, Object value) {
		for (Map row : rows) {
			if (value.equals(row.get(field))) {
				return row;
			}
		}
		throw new AssertionError("no row with " + field + "=" + value + " in " + rows);
	}

	static double num(Map row, String field) {
		Object v = row.get(field);
		return v == null ? 0 : Double.parseDouble(v.toString().replace(",", ""));
	}
}
