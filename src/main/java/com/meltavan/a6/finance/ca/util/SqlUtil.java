/*
 * Runs SQL through the platform database service: each string variant wraps the text in SqlInfo,
 * binds it into an Eso against an empty map or a DataMsgBus, looks up the "dbsvr" bean from
 * Context on every call, and executes it. Methods return a single string, the first row, or all
 * rows, and getMapResult builds a one-key lookup on top of exeForMap.
 */
package com.meltavan.a6.finance.ca.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlUtil {


	public static String exeForString(String sql) {
		SqlInfo sqlInfo = new SqlInfo(sql);
		Eso orderSQL = sqlInfo.getEso(new HashMap());
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		return dbsvr.exeEsoForString(orderSQL);
	}

	
	public static String exeForString(String sql,DataMsgBus dataMsgBus) {
		SqlInfo sqlInfo = new SqlInfo(sql);
		Eso orderSQL = sqlInfo.getEso(dataMsgBus);
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		return dbsvr.exeEsoForString(orderSQL);
	}

	/**
	 * Returns only the first row; a null or empty result gives a new empty map rather than null.
	 */
	public static Map exeForMap(String sql) {
		SqlInfo sqlInfo = new SqlInfo(sql);
		Eso orderSQL = sqlInfo.getEso(new HashMap());
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		List list = dbsvr.executeQuery(orderSQL);
		Map returnMap = new HashMap();
		if(list == null || list.size() == 0){
			return returnMap;
		}
		returnMap = (Map) list.get(0);
		return returnMap;
	}

	public static Map exeForMap(Eso orderSQL) {
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		List list = dbsvr.executeQuery(orderSQL);
		Map returnMap = new HashMap();
		if(list == null || list.size() == 0){
			return returnMap;
		}
		returnMap = (Map) list.get(0);
		return returnMap;
	}

	public static Map exeForMap(String sql ,DataMsgBus dataMsgBus) {
		SqlInfo sqlInfo = new SqlInfo(sql);
		Eso orderSQL = sqlInfo.getEso(dataMsgBus);
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		List list = dbsvr.executeQuery(orderSQL);
		Map returnMap = new HashMap();
		if(list == null){
			return returnMap;
		}
		if(list.size() == 0){
			return returnMap;
		}
		returnMap = (Map) list.get(0);
		return returnMap;
	}

	/**
	 * Passes executeQuery's result through unchanged, without the empty-result handling of
	 * exeForMap.
	 */
	public static List<Map> exeForList(String sql) {
		SqlInfo sqlInfo = new SqlInfo(sql);
		Eso orderSQL = sqlInfo.getEso(new HashMap());
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		return dbsvr.executeQuery(orderSQL);
	}

	public static List<Map> exeForList(Eso orderSQL) {
		DbSvr dbsvr =(DbSvr) Context.getBean("dbsvr");
		return dbsvr.executeQuery(orderSQL);
	}

	/**
	 * Strings are quoted and Numbers inlined as they are; any other type, null included, keeps the
	 * quoted String.valueOf form set first, so null is compared against the text 'null'.
	 */
	public static Map getMapResult(String table, String key, Object value){
		Map returnMap = new HashMap();
		// quotes inside the value are doubled so it stays a single SQL literal
		String str = "'" + String.valueOf(value).replace("'", "''") + "'";
		if(value instanceof String){
			str = "'" + String.valueOf(value).replace("'", "''") + "'";
		} else if(value instanceof Number){
			str = value.toString();
		}
		String sql = "select * from "+table+" where "+key+"="+str ;
		return exeForMap(sql);
	}
}
