/*
 * Opens JDBC connections from properties, read either from a classpath resource or from a
 * Properties object. It keeps one connection per thread in a ThreadLocal, so later calls on the
 * same thread get the same open connection back. queryList takes its connection from the
 * /product.properties resource. For every row it prints each column's name, class, type name and
 * value to standard output.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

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
	 * Holds one connection per thread; it is replaced only when it is missing or closed.
	 */
	private static ThreadLocal<Connection> connectionHolder = new ThreadLocal<Connection>();

	/**
	 * @throws RuntimeException 向上抛出
	 * @param propertiesPath properties文件的地址,
	 * 		 注意用"/"开头,如：/db1.properties
	 */
	public static Connection getConnection(String propertiesPath){
		// The path is resolved on the classpath by Class.getResourceAsStream. A missing resource
		// gives a null stream, which makes Properties.load fail; that failure, like any read
		// error, leaves this method as a RuntimeException.
		Properties properties = new Properties();
		try {
			try (InputStream in = DbUtil.class.getResourceAsStream(propertiesPath)) {
				properties.load(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		// A jdbc.url missing from the file is filled with a fixed default before the connection is
		// built.
		properties.setProperty("jdbc.url", properties.getProperty("jdbc.url", "jdbc:sqlserver://192.168.18.75:2188;databaseName=A6120232010"));
		return getConnection(properties);
	}

	/**
	 * @throws RuntimeException 向上抛出
	 * @param properties 必须得拥有
	 * 		jdbc.driverClassName
	 * 		jdbc.url
	 * 两个属性，其他属性可无
	 */
	public static Connection getConnection(Properties properties){
		// Properties only matter when the thread has no live connection, so a second call with
		// different settings on the same thread still returns the first connection.
		Connection connection = DbUtil.connectionHolder.get();
		try {
			if(connection == null || connection.isClosed()){
				String url = properties.getProperty("jdbc.url");
				// Username and password may be absent; they are then passed to DriverManager as
				// null.
				String user = properties.getProperty("jdbc.username");
				String pwd = properties.getProperty("jdbc.password");
				String driver = properties.getProperty("jdbc.driverClassName");
				if(url==null || driver==null){
					throw new Exception("数据库参数不全");
				}
				Class.forName(driver);
				connection = DriverManager.getConnection(url, user, pwd);
				connectionHolder.set(connection);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return connection;
	}

	/**
	 * 执行sql语句，逐列打印结果信息
	 * @param sql select开头的sql语句
	 * @return 未填充数据的链表
	 */
	public static List<Map> queryList(String sql){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		ResultSetMetaData metadata = null;
		try {
			conn = DbUtil.getConnection("/product.properties");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			metadata = rs.getMetaData();
			int count = metadata.getColumnCount();
			Map map = null;
			while(rs.next()){
				map = new HashMap();
				for(int i=1;i<=count;i++){
					String key = metadata.getColumnName(i);
					String s = metadata.getColumnClassName(i);
					String r = metadata.getColumnTypeName(i);
					Object value = rs.getObject(i);
					System.out.println(key+","+s+","+r+","+value+","+(value == null ? "null" : value.getClass().getName()));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the result set and statement are closed; the connection stays in the thread
			// holder for reuse.
			try { if(rs != null) rs.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if(stmt != null) stmt.close(); } catch (Exception e) { e.printStackTrace(); }
		}
		return list;
	}

	public static void main(String[] args) throws Exception {
	}

	public static String getAcctInfo(){
		return "";
	}
}
