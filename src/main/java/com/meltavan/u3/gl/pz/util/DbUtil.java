/*
 * Plain JDBC access beside DbSvr: it loads connection properties from a classpath resource, opens
 * a connection and caches it in a ThreadLocal for reuse by later calls on the same thread.
 * queryList runs raw SQL on that cached connection.
 */
package com.meltavan.u3.gl.pz.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DbUtil {

	/**
	 * Holds one connection per thread, returned while it stays open and replaced once it is found
	 * closed.
	 */
	private static ThreadLocal<Connection> tl = new ThreadLocal<Connection>();

	/**
	 * acctinfo is a classpath resource with the properties that getConnection(Properties) takes,
	 * its own jdbc.url among them; without one, the fixed URL set below is taken.
	 */
	public static Connection getConnection(String acctinfo) {
		Properties props = new Properties();
		InputStream in = null;
		try {
			// 加载SQL配置文件
			in = DbUtil.class.getResourceAsStream(acctinfo);
			props.load(in);
		} catch (Exception e) {
			e.printStackTrace();
			// Any load failure, including a missing resource that leaves the stream null, becomes
			// a RuntimeException carrying only the message.
			throw new RuntimeException(e.getMessage());
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
		// A fixed default URL is filled in only when the resource sets no jdbc.url.
		props.setProperty("jdbc.url",props.getProperty("jdbc.url","jdbc:sqlserver://192.168.18.75:2188;databaseName=A6120232010"));
		return getConnection(props);
	}

	// 获取数据库连接对象
	public static Connection getConnection(Properties props) {
		// While this thread's cached connection is open, props are ignored, so a different
		// database cannot be reached on that thread until the cached connection closes.
		Connection conn = tl.get();
		try {
			if (conn != null) {
				if (!conn.isClosed()) {
					return conn;
				}
			}
			String dburl = props.getProperty("jdbc.url");
			String dbName = props.getProperty("jdbc.username");
			String dbPass = props.getProperty("jdbc.password");
			String jdbcDriver = props.getProperty("jdbc.driverClassName");

			// Only the URL and driver are required; a missing username or password is passed as
			// null to DriverManager.
			if (dburl == null || jdbcDriver == null) {
				throw new Exception("数据库参数不全");
			}

			// 加载并注册JDBC驱动
			Class.forName(jdbcDriver);
			// 连接数据库
			conn = DriverManager.getConnection(dburl, dbName, dbPass);
			tl.set(conn);

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return conn;
	}

	/**
	 * Uses the per-thread connection from /product.properties and prints each column's name, Java
	 * class, SQL type and value to standard output. Errors are printed and swallowed, and the
	 * finally block closes the result set and statement but not the shared connection.
	 */
	public static List<Map> queryList(String sql) {
		Statement pstm = null;
		ResultSet rs = null;
		List<Map> list = new ArrayList<Map>();
		// 得到Statement对象
		try {
			Connection conn = DbUtil
					.getConnection("/product.properties");
			pstm = conn.createStatement();
			// 执行SQL语句，返回结果集
			rs = pstm.executeQuery(sql);

			ResultSetMetaData rsMeta = rs.getMetaData();

			String columnName;
            int columnCount = rsMeta.getColumnCount();
			while (rs.next()) {
				Map map=new HashMap();
				// 输出每列的名称、类型和值
				for(int i=1;i<=columnCount;i++){
					columnName=rsMeta.getColumnName(i);
					
					
					String className = rsMeta.getColumnClassName(i);
					String typeName = rsMeta.getColumnTypeName(i);
					Object value = rs.getObject(i);
					System.out.println(columnName+","+className+","+typeName+","+value+","+(value==null?"null":value.getClass().getName()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (pstm != null) pstm.close(); } catch (Exception e) { }
		}

		return list;
	}

	public static void main(String[] args) throws Exception {
	}
	public static String getAcctInfo(){
		
		return "";
	}
}
