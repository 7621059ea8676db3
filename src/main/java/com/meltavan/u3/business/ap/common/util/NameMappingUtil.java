/*
 * Builds and runs parameterized insert and update statements for a table from a map of column
 * names to values. Callers pass the table, columns and map directly, or set them on the instance
 * first and call the no-argument forms. Both paths go through the inner MapBuilder, which picks
 * the value columns and, for updates, separates out the key columns. Inserts skip blank values and
 * can generate a string key; an update runs only when a row matching its keys already exists.
 */
package com.meltavan.u3.business.ap.common.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.busutil.MsgException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description: 更新映射工具类
 */
public class NameMappingUtil {

	private static Log log = LogFactory.getLog(NameMappingUtil.class);
	
	/**
	 * tableName, keys, fields and valueMap are read only by insert(), insert(keyField) and
	 * update(); the methods that take explicit arguments ignore them.
	 */
	private String tableName = null;
	
	private String[] keys = null;
	
	private String[] fields = null;
	
	/**
	 * Starts empty, so calling insert() with a table name set but no fields or values throws the
	 * empty-map error.
	 */
	private Map<String, Object> valueMap = new HashMap<String, Object>();
	

	public String[] getFields() {
		return fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Map<String, Object> getValueMap() {
		return valueMap;
	}

	public void setValueMap(Map<String, Object> valueMap) {
		this.valueMap = valueMap;
	}

	/**
	 * 按当前表名、字段和值插入
	 */
	public void insert(){
		insert(this.tableName, this.fields, this.valueMap);
	}
	
	/**
	 * 插入操作，忽略空值字段
	 * @param tableName
	 * @param valueMap
	 */
	public void insert(String tableName, Map<String, Object> valueMap) {
		
		if(tableName==null||"".equals(tableName)){
			throw new MsgException("The table name is null or empty!"); 
		}
		
		if(valueMap==null||valueMap.isEmpty()){
			throw new MsgException("The value map is null or empty!"); 
		}
		
		// Columns whose value is null or an empty string are left out of the statement entirely.
		Map<String, Object> rMap = new HashMap<String, Object>();
		
		for(String field : valueMap.keySet()){
			
			if(valueMap.get(field) == null ||"".equals(valueMap.get(field))){
				continue;
			}
			
			rMap.put(field, valueMap.get(field));
		}
		
		// The column list, the placeholders and the parameters all come from the same unchanged
		// HashMap, whose keySet and values iterate in matching order, so each ? lines up with its
		// column; for example, {cA=1, cB=2} gives "insert into T(cA,cB) values(?,?)" with params
		// [1,2], in whatever order the map yields.
		String sql = "insert into "+tableName+"("+getKeys(rMap)+") values("+getValues(rMap)+")";
		log.debug(sql);
		
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		Object[] params = getParams(rMap);
		
		log.debug(rMap.toString());
		
		dbSvr.update(sql, params);
		
	}
	
	/**
	 * 主键为String的插入操作
	 * @param keyField
	 */
	public String insert(String keyField){
		return insert(keyField, this.tableName, this.fields, this.valueMap);
	}
	
	/**
	 * 主键为String的插入操作
	 * @param keyField
	 * @param valueMap
	 */
	public String insert(String keyField, String tableName, Map<String, Object> valueMap) {
		
		// The generated id is written into the passed map, so the caller's map keeps it
		// afterwards, and it overwrites any value already under keyField.
		String id = SimpleKey.getInstance().genKey();
		
		valueMap.put(keyField, id);
		
		insert(tableName, valueMap);
		
		return id;
	}
	
	/**
	 * 对于插入数据来说key、field不用过多区分，在该过程中也只是使用value
	 * @param tableName
	 * @param fields
	 * @param dataMsgBus
	 */
	public void insert(String tableName, String[] fields, Map<String, Object> dataMsgBus) {
		
		// With null keys, MapBuilder only selects the value columns: every named field must exist
		// in the map, and an empty fields array means the whole map is used.
		MapBuilder builder = new MapBuilder(null, fields, dataMsgBus);
		
		insert(tableName, builder.valueMap);
		
	}

	/**
	 * 主键为String的插入操作
	 * @param keyField
	 * @param tableName
	 * @param fields
	 * @param dataMsgBus
	 * @return
	 */
	public String insert(String keyField, String tableName, 
						String[] fields, Map<String, Object> dataMsgBus) {
		
		MapBuilder builder = new MapBuilder(null, fields, dataMsgBus);
		
		return insert(keyField, tableName, builder.valueMap);
		
	}
	
	/**
	 * 参数键值
	 * @param map
	 * @return
	 */
	private String getKeys(Map<String, Object> map){
		
		if(map != null && !map.isEmpty()){
			
			StringBuffer keys = new StringBuffer();
			
			for(String key : map.keySet()){
				
				if(keys.length() != 0){
					keys.append(",");
				}
				
				keys.append(key);
			}
			
			return keys.toString();
			
		}
		
		return "";
	}
	
	/**
	 * 参数值
	 * 
	 * @param map
	 * @return
	 */
	private String getValues(Map<String, Object> map){
		
		if(map != null && !map.isEmpty()){
			
			StringBuffer values = new StringBuffer();
			
			for(int i = 0; i < map.values().size(); i++){
				
				if( values.length() != 0 ){
					values.append(",");
				}
				
				values.append("?");
			}
			
			return values.toString();
		}
		
		return "";
	}
	
	/**
	 * 参数数组
	 * 
	 * @param map
	 * @return
	 */
	private Object[] getParams(Map<String, Object> map){
		
		if(map != null && !map.isEmpty()){
			return map.values().toArray();
		}
		
		return null;
	}
	
	/**
	 * 参数数组
	 * 
	 * @param map1
	 * @param map2
	 * @return
	 */
	private Object[] getParams(Map<String, Object> map1, Map<String, Object> map2){
		
		// The set values come first and the key values after them, matching the set clause
		// followed by the where clause in update.
		if(map1 != null && !map1.isEmpty()){
			
			List paramList = new ArrayList();
			
			for(String key : map1.keySet()){
				paramList.add(map1.get(key));
			}
			
			if(map2 != null && !map2.isEmpty()){
				
				for(String key : map2.keySet()){
					paramList.add(map2.get(key));
				}
				
				return paramList.toArray();
						
			}else{
				return paramList.toArray();
			}
			
		}
		
		return null;
	}
	
	/**
	 * 更新
	 */
	public void update(){
		update(this.tableName, this.keys, this.fields, this.valueMap);
	}
	
	/**
	 * 更新
	 * @param tableName
	 * @param keys
	 * @param valueMap
	 */
	public void update(String tableName, String[] keys, 
			Map<String, Object> valueMap) {
		update(tableName, keys, null, valueMap);
	}
		
	/**
	 * 更新
	 * @param tableName
	 * @param keys
	 * @param fields
	 * @param valueMap
	 */
	public void update(String tableName, String[] keys, String[] fields, 
			Map<String, Object> valueMap) {
		
		if(tableName==null||"".equals(tableName)){
			throw new MsgException("The table name is null or empty!"); 
		}
		
		if(valueMap==null||valueMap.isEmpty()){
			throw new MsgException("The value map is null or empty!"); 
		}
		
		// check the master record whether exist
		List keyList  = new ArrayList();
		
		for (int i = 0; i < keys.length; i++) {
			
			Object obj = valueMap.get(keys[i]);
			
			keyList.add(obj);
			
		}
		
		List dataList = ApUtil.loadDetail(tableName, keys, keyList.toArray());
		
		// When no stored row matches the keys, the method returns without updating anything and
		// without throwing.
		if(dataList==null||dataList.isEmpty()){
			return;
		}
		
		// MapBuilder moves the key columns into keyMap and drops them from the set columns; when
		// fields is null, builder.valueMap is the caller's own map, so removing keys and nulling
		// values below also changes that map.
		MapBuilder builder = new MapBuilder(keys, fields, valueMap);
		
		for(String key : builder.valueMap.keySet()){
			// Values that are null, an empty string, or the text "null" in any letter case are
			// written as SQL NULL.
			if(valueMap.get(key) == null ||
					"".equals(builder.valueMap.get(key))||"null".equalsIgnoreCase(valueMap.get(key).toString())){
				builder.valueMap.put(key, null);
			}
		}
		
		// getKeyValueString joins the pairs with commas, and replacing each comma with " and "
		// turns the key pairs into the where condition; for example, keys {cCurrentGUID} and
		// fields {cARAcctGUID} give "update T set cARAcctGUID = ?  where cCurrentGUID = ? ".
		String sql = "update " + tableName + " set " +
					 getKeyValueString(builder.valueMap) + 
					 " where " +
					 getKeyValueString(builder.keyMap).replace(",", " and ");
		
		log.debug(sql);
		
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		
		Object[] params = getParams(builder.valueMap, builder.keyMap);
		
		log.debug(Arrays.toString(params));
		
		dbSvr.update(sql, params);
	}
	
	/**
	 * 参数键值
	 * @param map
	 * @return
	 */
	private static String getKeyValueString(Map<String, Object> map){
		
		if(map != null && !map.isEmpty()){
			
			StringBuffer keyvalue = new StringBuffer();
			
			for(String key : map.keySet()){
				
				if(keyvalue.length() != 0){
					keyvalue.append(",");
				}
				
				keyvalue.append(key).append(" = ? ");
			}
			
			return keyvalue.toString();
			
		}
		
		return "";
	}
	
	/**
	 * Splits a row map into set values and key values; the value fields are checked before the
	 * keys, and a missing field or key throws a MsgException.
	 */
	private class MapBuilder{
		
		Map<String, Object> valueMap = new HashMap<String, Object>();
		
		Map<String, Object> keyMap = new HashMap<String, Object>();

		public MapBuilder(String[] keys, String[] fields, 
				Map<String, Object> dataMsgBus) {
			
			// 处理value
			if(fields==null||fields.length==0){
				// 不传fields表示所有map亦为value
				this.valueMap = dataMsgBus;
			}else{
				// 传fields表示指定的为value
				for (int i = 0; i < fields.length; i++) {
					
					if(!dataMsgBus.containsKey(fields[i])){
						throw new MsgException("The field[" + fields[i] + "] didn't exist in the value map."); 
					}
					
					this.valueMap.put(fields[i], dataMsgBus.get(fields[i]));
					
				}
			}
			
			// 处理key
			if(keys==null||keys.length==0){
				// Inserts pass null keys and stop here, keeping every value column.
				return;
			}
			
			// 处理key，先验证所有key是否在map中
			for (int i = 0; i < keys.length; i++) {
				
				if(!dataMsgBus.containsKey(keys[i])){
					throw new MsgException("The key[" + keys[i] + "] didn't exist in the value map."); 
				}
				
				this.keyMap.put(keys[i], dataMsgBus.get(keys[i]));
				
			}
			
			// 移除所有value中的key
			for (int i = 0; i < keys.length; i++) {
				// A key that is also named in fields is removed from the set columns, so it
				// appears only in the where clause.
				this.valueMap.remove(keys[i]);
			}
		}
	}

}
