// Stand-in for the platform's DbSvr: runs the project's SQL over JDBC on H2 in SQL Server mode.
// The database comes from the system property db.url (default the file database ./data/u3); a named
// service such as "xtdbsvr" uses db.url.<name> when set, else the same database. On first connect to a
// database without tables the project's schema (db/schema.sql) is run. Rows are NoCaseProxyMaps
// (column order kept, look-up ignoring case) with SQL Server's number types.
package com.meltavan.platform.db;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import com.meltavan.platform.util.NoCaseProxyMap;
import com.meltavan.platform.view.DataMsgBus;

public class DbSvr {
	public static final String H2_OPTIONS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	private static final Map<String, DbSvr> services = new HashMap<String, DbSvr>();
	private static final Pattern EXEC = Pattern.compile("(?is)^\\s*exec(?:ute)?\\s+([\\w.]+)\\s*(.*?);?\\s*$");
	private static final Pattern SP_WHO = Pattern.compile("(?is)^\\s*exec(?:ute)?\\s+sp_who\\s*;?\\s*$");
	private static final Pattern KILL = Pattern.compile("(?is)^\\s*kill\\s+(\\d+)\\s*;?\\s*$");
	private static final Pattern REPLICATE = Pattern.compile("(?i)\\breplicate\\s*\\(");
	private static final Pattern YEAR_ALIAS = Pattern.compile("(?i)(?<=[\\w\\])])(?<!\\bby)(\\s+as)?\\s+(year|month)\\b(?=\\s*(,|\\bfrom\\b))");
	private static final Pattern SUBSTRING0 = Pattern.compile("(?i)\\bsubstring\\s*\\(([^,()]+),\\s*0\\s*,");
	private static final Pattern CONVERT_STYLE = Pattern.compile("(?i)\\bconvert\\s*\\(\\s*(n?varchar\\s*(?:\\(\\s*\\d+\\s*\\))?)\\s*,");
	private static final Pattern CAST_CODE = Pattern.compile("(?i)\\bcast\\s*\\(\\s*([\\w.]*\\bcCode)\\s+as\\s+int(?:eger)?\\s*\\)");
	private static final Pattern DATEPART = Pattern.compile("(?i)\\bdatepart\\s*\\(\\s*\\[?(year|month|day)\\]?\\s*,");
	private static final Pattern ALIAS = Pattern.compile("(?s)^(\\s*)([A-Za-z_]\\w*)\\s*=(?![=>])\\s*(.+?)(\\s*)$");

	private final DataSource dataSource;
	private Connection conn;
	private int txDepth;

	public DbSvr(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** The H2 URL of the account database, or of the named data source. */
	public static String url(String name) {
		String url = System.getProperty("db.url", "jdbc:h2:./data/u3");
		if (name != null && System.getProperty("db.url." + name) != null) {
			url = System.getProperty("db.url." + name);
		}
		return url.contains("MODE=") ? url : url + H2_OPTIONS + (url.startsWith("jdbc:h2:mem:") ? ";DB_CLOSE_DELAY=-1" : "");
	}

	public static synchronized DbSvr getDbService(String name) {
		String url = url(name);
		DbSvr svr = services.get(url);
		if (svr == null) {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL(url);
			svr = new DbSvr(ds);
			services.put(url, svr);
		}
		return svr;
	}

	public static DbSvr getDbServiceWithDataSource(DataSource ds) throws SQLException {
		return new DbSvr(ds);
	}

	public static String getSQL(String sqlId) {
		return SqlMgr.getSql(sqlId);
	}

	public static String getPureSQL(String sqlId) {
		return SqlMgr.getSql(sqlId);
	}

	/** The SQL of an id with its parameters taken from the bus. */
	public static Eso getSqlAndParam(String sqlId, Map values) {
		return byId(sqlId, values);
	}

	public synchronized Connection getConnection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			conn = dataSource.getConnection();
			// SQL Server takes VALUE as a plain name (e.g. "cGUID value" of reference queries); H2 does too when told
			java.sql.Statement st = conn.createStatement();
			st.execute("SET NON_KEYWORDS VALUE");
			// SQL Server's STR(number, length, decimals), which H2 lacks (e.g. STR(iYear+iMonth/100.0,7,2))
			st.execute("CREATE ALIAS IF NOT EXISTS STR FOR \"" + DbSvr.class.getName() + ".str\"");
			st.close();
			ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", null, new String[] { "TABLE" });
			boolean empty = !rs.next();
			rs.close();
			if (empty) {
				RunScript.execute(conn, new InputStreamReader(DbSvr.class.getResourceAsStream("/db/schema.sql"), StandardCharsets.UTF_8));
			}
		}
		return conn;
	}

	/** SQL Server's STR: the number rounded to the decimals, right-aligned in length characters (* when too long). */
	public static String str(java.math.BigDecimal number, int length, int decimals) {
		String s = number == null ? null : number.setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
		return s == null ? null : s.length() > length ? "**********".substring(0, Math.min(length, 10)) : String.format("%" + length + "s", s);
	}

	/** The account database's connection as a data source; SQL prepared on it is rewritten for H2 (toH2) too. */
	public DataSource getDataSource() {
		try {
			final Connection c = getConnection();
			Connection rewriting = (Connection) Proxy.newProxyInstance(DbSvr.class.getClassLoader(), new Class[] { Connection.class },
					(proxy, method, args) -> {
						if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
							args[0] = toH2((String) args[0]);
						}
						try {
							return method.invoke(c, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
			return new SingleConnectionDataSource(rewriting, true);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public JdbcTemplate getJdbcTemplate() {
		return new JdbcTemplate(getDataSource());
	}

	/** The column names of a table, as the database has them. */
	public List<String> getColumnNames(String table) {
		try {
			PreparedStatement ps = getConnection().prepareStatement("select * from " + table + " where 1=0");
			try {
				ResultSetMetaData md = ps.executeQuery().getMetaData();
				List<String> names = new ArrayList<String>();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					names.add(md.getColumnLabel(c));
				}
				return names;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DbException(e, table);
		}
	}

	// ---- transactions (AbstractTransactionPlugin) ----
	public void beginTransaction() throws SQLException {
		if (txDepth++ == 0) {
			getConnection().setAutoCommit(false);
		}
	}

	public void commit() throws SQLException {
		if (--txDepth == 0) {
			getConnection().commit();
			getConnection().setAutoCommit(true);
		}
	}

	public void rollback() {
		try {
			if (txDepth > 0) {
				txDepth = 0;
				getConnection().rollback();
				getConnection().setAutoCommit(true);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	// ---- running SQL ----
	/** SQL Server constructs that H2 cannot run, rewritten just before running. */
	static String toH2(String sql) {
		if (SP_WHO.matcher(sql).matches()) { // sp_who: the sessions (spid) and their database (dbname)
			return "select SESSION_ID as spid, DATABASE() as dbname from INFORMATION_SCHEMA.SESSIONS";
		}
		Matcher k = KILL.matcher(sql);
		if (k.matches()) { // kill <spid>: end that session
			return "call ABORT_SESSION(" + k.group(1) + ")";
		}
		Matcher m = EXEC.matcher(sql);
		if (m.matches()) {
			return "call " + m.group(1) + "(" + m.group(2) + ")";
		}
		sql = REPLICATE.matcher(sql).replaceAll("repeat("); // replicate(s,n): H2 calls it repeat
		sql = YEAR_ALIAS.matcher(sql).replaceAll(" AS [$2]"); // alias year/month: H2 reads "x YEAR" as an interval
		sql = SUBSTRING0.matcher(sql).replaceAll("substring($1,1,-1+"); // substring(s,0,n): SQL Server gives n-1 characters, H2 n
		sql = DATEPART.matcher(sql).replaceAll("extract($1 from "); // datepart([day],d): H2 has extract(day from d)
		sql = convertStyles(sql);
		// cast(cCode as int): SQL Server turns an empty code (a voucher not yet numbered) into 0, H2 refuses it
		sql = CAST_CODE.matcher(sql).replaceAll("cast(case when cast($1 as varchar)='' then '0' else cast($1 as varchar) end as integer)");
		return selectAliases(sql);
	}

	/** convert(varchar(n), d, 120|23) (a date as text in the given style) becomes formatdatetime cast to varchar(n). */
	static String convertStyles(String sql) {
		Matcher m = CONVERT_STYLE.matcher(sql);
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (m.find(i)) {
			int depth = 0, comma = -1, j = m.end();
			for (; j < sql.length() && depth >= 0; j++) {
				char c = sql.charAt(j);
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
				comma = c == ',' && depth == 0 ? j : comma;
			}
			String style = comma < 0 ? "" : sql.substring(comma + 1, j - 1).trim();
			String pattern = "120".equals(style) ? "yyyy-MM-dd HH:mm:ss" : "23".equals(style) ? "yyyy-MM-dd" : null;
			out.append(sql, i, m.start());
			if (pattern == null) {
				out.append(sql, m.start(), m.end());
				i = m.end();
			} else {
				out.append("cast(formatdatetime(cast(").append(convertStyles(sql.substring(m.end(), comma))).append(" as timestamp),'")
						.append(pattern).append("') as ").append(m.group(1)).append(")");
				i = j;
			}
		}
		return out.append(sql.substring(i)).toString();
	}

	/** SQL Server's "alias = expression" in a select list becomes "expression AS alias". */
	static String selectAliases(String sql) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (int s = word(sql, "select", 0); s >= 0; s = word(sql, "select", i)) {
			out.append(sql, i, s + 6);
			int depth = 0, item = s + 6, j = item;
			boolean quoted = false;
			String sep = "";
			for (; j < sql.length(); j++) {
				char c = sql.charAt(j);
				if (c == '\'') {
					quoted = !quoted;
				} else if (!quoted && c == '(') {
					depth++;
				} else if (!quoted && c == ')' && depth-- == 0 || !quoted && depth == 0 && isWord(sql, j, "from")) {
					break;
				} else if (!quoted && c == ',' && depth == 0) {
					out.append(sep).append(alias(selectAliases(sql.substring(item, j))));
					sep = ",";
					item = j + 1;
				}
			}
			out.append(sep).append(alias(selectAliases(sql.substring(item, j))));
			i = j;
		}
		return out.append(sql.substring(i)).toString();
	}

	private static String alias(String item) {
		Matcher m = ALIAS.matcher(item);
		return m.matches() ? m.group(1) + m.group(3) + " AS " + m.group(2) + m.group(4) : item;
	}

	/** The next place at or after from where the word stands outside quotes, or -1. */
	private static int word(String sql, String word, int from) {
		boolean quoted = false;
		for (int i = 0; i + word.length() <= sql.length(); i++) {
			if (sql.charAt(i) == '\'') {
				quoted = !quoted;
			} else if (!quoted && i >= from && isWord(sql, i, word)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isWord(String sql, int i, String word) {
		int end = i + word.length();
		return sql.regionMatches(true, i, word, 0, word.length())
				&& (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_')
				&& (end == sql.length() || !Character.isLetterOrDigit(sql.charAt(end)) && sql.charAt(end) != '_');
	}

	private PreparedStatement prepare(String sql, Object[] params, int[] types) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(toH2(sql));
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
				v = new java.sql.Timestamp(((java.util.Date) v).getTime());
			}
			if (types != null && i < types.length) {
				if (v == null) {
					ps.setNull(i + 1, types[i]);
				} else {
					ps.setObject(i + 1, v, types[i]);
				}
			} else {
				ps.setObject(i + 1, v);
			}
		}
		return ps;
	}

	private List<Map> query(String sql, Object[] params, int[] types) {
		try {
			PreparedStatement ps = prepare(sql, params, types);
			try {
				List<Map> rows = new ArrayList<Map>();
				if (ps.execute()) {
					ResultSet rs = ps.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						Map row = new NoCaseProxyMap();
						for (int c = 1; c <= md.getColumnCount(); c++) {
							row.put(md.getColumnLabel(c), value(rs, c, md.getColumnType(c)));
						}
						rows.add(row);
					}
					rs.close();
				}
				return rows;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DbException(e, sql);
		}
	}

	private static Object value(ResultSet rs, int c, int type) throws SQLException {
		Object v = rs.getObject(c);
		if (v == null) {
			return null;
		}
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
			return Short.valueOf(((Number) v).shortValue());
		case Types.BIGINT:
			long l = ((Number) v).longValue();
			return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		case Types.CLOB:
			return rs.getString(c);
		default:
			return v instanceof java.time.temporal.Temporal ? rs.getTimestamp(c) : v;
		}
	}

	private int run(String sql, Object[] params, int[] types) {
		try {
			PreparedStatement ps = prepare(sql, params, types);
			try {
				return ps.execute() ? 0 : ps.getUpdateCount();
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new DbException(e, sql);
		}
	}

	private static Object first(List<Map> rows) {
		return rows.isEmpty() || rows.get(0).isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static Eso byId(String sqlId, Object[] params) {
		return new Eso(SqlMgr.getSql(sqlId), params);
	}

	private static Eso byId(String sqlId, Map values) {
		return SqlInfo.createWithId(sqlId).getEso(values);
	}

	// ---- raw SQL ----
	public List getListResult(String sql, Object... params) {
		return query(sql, params, null);
	}

	public List getListResultByPage(DataMsgBus bus, SqlInfo sqlInfo) {
		Page page = Page.creatPage(bus);
		Eso eso = sqlInfo.getEso(bus);
		Object total = first(query("select count(*) from (" + eso.getSql() + ") pt_page", eso.getParams(), null));
		page.setTotal(((Number) total).intValue());
		List all = query(eso.getSql(), eso.getParams(), null);
		int from = Math.min(all.size(), page.getRowNumBegin().intValue() - 1);
		return new ArrayList(all.subList(from, Math.min(all.size(), page.getRowNumEnd().intValue())));
	}

	public Map getOneRecorder(String sql, Object... params) {
		List<Map> rows = query(sql, params, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public String getStringResult(String sql, Object... params) {
		return str(first(query(sql, params, null)));
	}

	public Number getNumberResult(String sql, Object... params) {
		return (Number) first(query(sql, params, null));
	}

	public boolean isHasResult(String sql, Object... params) {
		return !query(sql, params, null).isEmpty();
	}

	public int update(String sql) {
		return run(sql, null, null);
	}

	public int update(String sql, Object[] params) {
		return run(sql, params, null);
	}

	public int update(String sql, Object[] params, int[] types) {
		return run(sql, params, types);
	}

	/** Runs a statement given as a SQL id or as SQL text. */
	public int execute(String sqlOrId, Object[] params) {
		return run(sqlOrId.matches("[\\w]+\\.[\\w]+") ? SqlMgr.getSql(sqlOrId) : sqlOrId, params, null);
	}

	// ---- Eso ----
	public List executeQuery(Eso eso) {
		return query(eso.getSql(), eso.getParams(), eso.getTypes());
	}

	public int execute(Eso eso) {
		return run(eso.getSql(), eso.getParams(), eso.getTypes());
	}

	public int executeAllEso(List<Eso> esos) {
		int n = 0;
		for (Eso eso : esos) {
			n += execute(eso);
		}
		return n;
	}

	public Map load(Eso eso) {
		List<Map> rows = executeQuery(eso);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Map load(String table, String keyField, Object value) {
		return getOneRecorder("select * from " + table + " where " + keyField + " = ?", value);
	}

	public String exeEsoForString(Eso eso) {
		return str(first(executeQuery(eso)));
	}

	public Number exeEsoForNumber(Eso eso) {
		return (Number) first(executeQuery(eso));
	}

	// ---- by SQL id ----
	public List queryForList(String sqlId, Object... params) {
		return executeQuery(byId(sqlId, params));
	}

	public List queryForList(String sqlId, Map values) {
		return executeQuery(byId(sqlId, values));
	}

	public Map queryFirstRow(String sqlId, Object... params) {
		return load(byId(sqlId, params));
	}

	public Map queryFirstRow(String sqlId, Map values) {
		return load(byId(sqlId, values));
	}

	public String queryForString(String sqlId, Object... params) {
		return exeEsoForString(byId(sqlId, params));
	}

	public String queryForString(String sqlId, Map values) {
		return exeEsoForString(byId(sqlId, values));
	}

	public Number queryForNumber(String sqlId, Object... params) {
		return exeEsoForNumber(byId(sqlId, params));
	}

	public Number queryForNumber(String sqlId, Map values) {
		return exeEsoForNumber(byId(sqlId, values));
	}

	public boolean isExist(String sqlId, Object... params) {
		return !executeQuery(byId(sqlId, params)).isEmpty();
	}

	public boolean isExist(String sqlId, Map values) {
		return !executeQuery(byId(sqlId, values)).isEmpty();
	}
}
