// Stand-in for the platform's Eso: one SQL statement with its positional parameters (and optional JDBC types).
package com.meltavan.platform.db;

public class Eso {
	private final String sql;
	private final Object[] params;
	private final int[] types;

	public Eso(String sql, Object[] params) {
		this(sql, params, null);
	}

	public Eso(String sql, Object[] params, int[] types) {
		this.sql = sql;
		this.params = params == null ? new Object[0] : params;
		this.types = types;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	public int[] getTypes() {
		return types;
	}

	/** The statement with each parameter written in as a literal. */
	public String toStaticSql() {
		StringBuilder sb = new StringBuilder();
		int p = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '?' && p < params.length) {
				Object v = params[p++];
				sb.append(v == null ? "null" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toString() {
		return sql + " " + java.util.Arrays.toString(params);
	}
}
