/*
 * Narrows SQL text by rewriting each matched from/join table as a filtered subquery that keeps the
 * same alias. getDataRightSqlBySql does the work. On every call it reads the current user's rights
 * and the item-table map from the database, scans the SQL with TABLE, builds a condition for each
 * table through getCondition and getColumns, and splices that condition in with appendReplacement.
 * The other public methods only fetch SQL or wrap their input around that method. The static
 * column cache is shared by all callers of the one instance.
 */
package com.meltavan.a6.common.dataRight.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.service.SecurityService;

/**
 * 数据权限：把SQL收窄到当前用户可见的行。
 * <p>
 * 权限取自 pl_data_set（cResc='ASJQX'，cUser=当前用户，cDataItem=数据项，cDataValues=可见的cGUID列表）；
 * 没有某数据项的行（或其值为空）时，该数据项不受限。SQL中 from/join 的每个表（别名不变）按它所带的数据项收窄：
 * 表本身是数据项的档案（GL_Account、GL_VoucherType、GL_AcctItemType.cSQLTableName 所指的核算项目表）时按其cGUID，
 * 表中有与数据项同名的列（如 GL_Voucher.cVouTypeGUID、V_GL_VoucherLine.cAcctGUID）时按该列（空值不受限）。
 */
public class RightConstructSqlPlugin extends SqlPlugin {
	private static final RightConstructSqlPlugin instance = new RightConstructSqlPlugin();
	/**
	 * Group 1 is from/join, group 2 is the table with an optional dbo. prefix, group 3 is the bare
	 * name, and group 4 is the alias. The lookahead stops a following keyword such as where or
	 * left from being read as an alias. A parenthesised subquery after from does not match \w+ and
	 * is left as it is.
	 */
	private static final Pattern TABLE = Pattern.compile(
			"(?i)\\b(from|join)\\s+((?:dbo\\.)?(\\w+))(?:\\s+(?:as\\s+)?(?!(?:on|where|inner|left|right|full|cross|join|group|order|union|having|with)\\b)(\\w+))?");
	/**
	 * Keys have the form "<db url>|<lowercase table>". A ConcurrentHashMap is used because every
	 * caller of the singleton shares this cache.
	 */
	private static final Map<String, List<String>> columns = new ConcurrentHashMap<String, List<String>>();

	public static RightConstructSqlPlugin getInstance() {
		return instance;
	}

	public String getDataRightSqlBySql(String sql) {
		return getDataRightSqlBySql(sql, null);
	}

	/** 只收窄 tables 中列出的表 */
	public String getDataRightSqlBySql(String sql, List tables) {
		// Rights are read first. A user with no rights gets the SQL back unchanged, and the item
		// tables are never queried.
		Map<String, List<String>> rights = getRights();
		if (sql == null || rights.isEmpty()) {
			return sql;
		}
		Map<String, String> itemTables = getItemTables();
		StringBuffer out = new StringBuffer();
		Matcher m = TABLE.matcher(sql);
		while (m.find()) {
			String table = m.group(3);
			// The filter is checked against the bare name (group 3), case-insensitively, so
			// "dbo.GL_Voucher" in the SQL matches an entry "gl_voucher".
			if (tables != null && !containsIgnoreCase(tables, table)) {
				continue;
			}
			String cond = getCondition(table, itemTables, rights);
			// A match that is skipped or has an empty condition is never replaced. Its original
			// text is still copied by the next appendReplacement or by appendTail, so it stays
			// exactly as written.
			if (cond.length() > 0) {
				// Example: with rights cvoutypeguid=[a,b], "from GL_Voucher v" becomes "from
				// (select * from GL_Voucher where (cVouTypeGUID is null or cVouTypeGUID in
				// ('a','b'))) v". Without an alias, the bare name is reused so outer references
				// still resolve.
				String alias = m.group(4) == null ? table : m.group(4);
				// quoteReplacement stops any $ or \ in the values from being read as group
				// references.
				m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + " (select * from " + m.group(2) + " where "
						+ cond + ") " + alias));
			}
		}
		m.appendTail(out);
		return out.toString();
	}

	/** SQL结果中当前用户无权看到的行 */
	public String getDataRightExcludeSqlBySql(String sql) {
		// If the user has no rights, the narrowed SQL equals the input, so "sql except sql"
		// returns no rows.
		return sql + " except " + getDataRightSqlBySql(sql);
	}

	public String getDataRightSqlBySqlid(String sqlid) {
		return getDataRightSqlBySql(DbSvr.getSQL(sqlid));
	}

	public Eso getDataRightSqlByEso(Eso eso) {
		// The rewrite only inserts literal values and no ? placeholders, so the original params
		// and types still line up with the new text.
		return new Eso(getDataRightSqlBySql(eso.getSql()), eso.getParams(), eso.getTypes());
	}

	public SqlInfo getDataRightSqlBySqlInfo(SqlInfo sqlInfo) {
		return new SqlInfo(getDataRightSqlBySql(sqlInfo.getRawSql()));
	}

	/** 当前用户的数据项及其可见值 */
	private Map<String, List<String>> getRights() {
		Map<String, List<String>> rights = new LinkedHashMap<String, List<String>>();
		// This runs once per call for the logged-in user's id. Rights are not cached, so a change
		// in pl_data_set applies to the next call.
		List<Map> rows = getDbService().getListResult(
				"select cDataItem, cDataValues from pl_data_set where cResc='ASJQX' and cUser=?", SecurityService.getId());
		for (Map row : rows) {
			List<String> values = new ArrayList<String>();
			// String.valueOf turns a null cDataValues into "null", and that value is dropped
			// below, so the item stays unrestricted. Quotes are stripped, so "'a','b'" and "a,b"
			// give the same list.
			for (String v : String.valueOf(row.get("cDataValues")).split(",")) {
				v = v.trim().replace("'", "");
				if (v.length() > 0 && !"null".equals(v)) {
					values.add(v);
				}
			}
			if (row.get("cDataItem") != null && !values.isEmpty()) {
				// Keys are lowercased so that lowercase column names and item-table values can
				// find them.
				rights.put(row.get("cDataItem").toString().toLowerCase(), values);
			}
		}
		return rights;
	}

	/** 表名(小写) -> 以其cGUID为值的数据项 */
	private Map<String, String> getItemTables() {
		Map<String, String> itemTables = new HashMap<String, String>();
		// These three fixed entries can be replaced by GL_AcctItemType rows, because those rows
		// are put afterwards with lowercased keys.
		itemTables.put("gl_account", "cacctguid");
		itemTables.put("v_gl_account", "cacctguid");
		itemTables.put("gl_vouchertype", "cvoutypeguid");
		List<Map> types = getDbService().getListResult(
				"select cSQLTableName, cIDFieldName from GL_AcctItemType where cSQLTableName is not null and cIDFieldName is not null");
		for (Map t : types) {
			itemTables.put(t.get("cSQLTableName").toString().trim().toLowerCase(), t.get("cIDFieldName").toString().trim().toLowerCase());
		}
		return itemTables;
	}

	private String getCondition(String table, Map<String, String> itemTables, Map<String, List<String>> rights) {
		StringBuilder cond = new StringBuilder();
		String own = itemTables.get(table.toLowerCase());
		// The own-table condition applies only when the user has a rights row for the item the
		// table holds.
		if (own != null && rights.containsKey(own)) {
			cond.append("cGUID in (").append(quote(rights.get(own))).append(")");
		}
		// Each column whose lowercased name is a rights item adds a condition. The conditions are
		// joined with and, so a table must pass all of them.
		for (String col : getColumns(table)) {
			List<String> values = rights.get(col.toLowerCase());
			if (values != null) {
				// A null column value is let through, so rows without the item stay visible.
				cond.append(cond.length() > 0 ? " and " : "").append("(").append(col).append(" is null or ").append(col)
						.append(" in (").append(quote(values)).append("))");
			}
		}
		return cond.toString();
	}

	private List<String> getColumns(String table) {
		// The URL prefix keeps column lists from different databases apart even when table names
		// match.
		String key = DbSvr.url(null) + "|" + table.toLowerCase();
		List<String> cols = columns.get(key);
		if (cols == null) {
			try {
				cols = getDbService().getColumnNames(table);
			} catch (RuntimeException e) {
				return new ArrayList<String>();
			}
			columns.put(key, cols);
		}
		return cols;
	}

	private static String quote(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			// Each value is single-quoted with any embedded quote doubled. For example, [a,b]
			// gives 'a','b'.
			sb.append(sb.length() > 0 ? "," : "").append("'").append(v.replace("'", "''")).append("'");
		}
		return sb.toString();
	}

	private static boolean containsIgnoreCase(List tables, String table) {
		for (Object t : tables) {
			// String.valueOf means a null entry compares as the text "null".
			if (table.equalsIgnoreCase(String.valueOf(t))) {
				return true;
			}
		}
		return false;
	}
}
