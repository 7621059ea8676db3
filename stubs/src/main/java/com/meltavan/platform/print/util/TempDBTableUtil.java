// Stand-in for the platform's TempDBTableUtil: keeps print rows in a table on H2 named after a key (one text column per row key, plus the row number) and reads pages back.
package com.meltavan.platform.print.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.meltavan.platform.db.DbSvr;

public class TempDBTableUtil {
	private static final String ROWNO = "PT_RowNo";
	private final DbSvr db = DbSvr.getDbService(null);

	/** The table of a key: PT_Tmp_ and the key's letters, digits and underscores. */
	private static String table(String name) {
		return "PT_Tmp_" + name.replaceAll("\\W", "");
	}

	private static String quote(String column) {
		return "\"" + column.replace("\"", "\"\"") + "\"";
	}

	public void clearTempTable(String name) {
		db.update("drop table if exists " + table(name));
	}

	/**
	 * Writes the rows (null values as NULL, others as printed text) with their numbers from 0;
	 * columns: the given ones, or null for every key of the rows. create: (re)create the table
	 * first, else append to it.
	 */
	public void persistRsdata(List<Map> rsdata, List<String> columns, String name, boolean create) {
		List<String> cols = new ArrayList<String>();
		if (columns != null) {
			cols.addAll(columns);
		} else {
			Set<String> seen = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (Map row : rsdata) {
				for (Object key : row.keySet()) {
					if (seen.add(String.valueOf(key))) {
						cols.add(String.valueOf(key));
					}
				}
			}
		}
		int start = 0;
		if (create) {
			clearTempTable(name);
			StringBuilder ddl = new StringBuilder("create table ").append(table(name)).append(" (").append(ROWNO).append(" int not null");
			for (String col : cols) {
				ddl.append(", ").append(quote(col)).append(" nvarchar(max)");
			}
			db.update(ddl.append(")").toString());
		} else {
			start = db.getNumberResult("select count(*) from " + table(name)).intValue();
		}
		StringBuilder insert = new StringBuilder("insert into ").append(table(name)).append(" (").append(ROWNO);
		StringBuilder marks = new StringBuilder("?");
		for (String col : cols) {
			insert.append(", ").append(quote(col));
			marks.append(", ?");
		}
		String sql = insert.append(") values (").append(marks).append(")").toString();
		for (int i = 0; i < rsdata.size(); i++) {
			Object[] params = new Object[cols.size() + 1];
			params[0] = start + i;
			for (int c = 0; c < cols.size(); c++) {
				Object v = rsdata.get(i).get(cols.get(c));
				params[c + 1] = v == null ? null : PrintModel.text(v);
			}
			db.update(sql, params);
		}
	}

	/** Rows start..end (from 0, both included), in order; columns: the given ones, or null for all. */
	public List<Map> queryTempData(String name, List<String> columns, int start, int end) {
		StringBuilder select = new StringBuilder();
		if (columns == null) {
			select.append("*");
		} else {
			select.append(ROWNO);
			for (String col : columns) {
				select.append(", ").append(quote(col));
			}
		}
		List<Map> rows = db.getListResult("select " + select + " from " + table(name) + " where " + ROWNO + " between ? and ? order by "
				+ ROWNO, start, end);
		for (Map row : rows) {
			row.remove(ROWNO);
		}
		return rows;
	}
}
