package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.db.DbSvr;

import java.util.Map;

/**
 * 字典维护的外挂业务BUS对象类必须实现的接口
 *
 */
public interface IdictYwBus {
	/**
	 * 添加字典项之前，该处写入自己的代码，用于验证（在事务外面执行，该处不能进行数据库的更新操作）
	 * 
	 * @param table
	 *            表结构
	 * @param saveMap
	 *            MAP保存数据
	 * @return 错误信息MAP
	 */
	public Map addItem(Table table, Map saveMap);

	/**
	 * 修改字典项之前，该处写入自己的代码，用于验证（在事务外面执行，该处不能进行数据库的更新操作）
	 * 
	 * @param table
	 *            表结构
	 * @param saveMap
	 *            MAP保存数据
	 * @return 错误信息MAP
	 */
	public Map editItem(Table table, Map saveMap);

	/**
	 * 删除之前，该处写入自己的代码，用于验证（在事务外面执行，该处不能进行数据库的更新操作）
	 * 
	 * @param table
	 *            表结构
	 * @param delid
	 *            删除的数据
	 * @return 错误信息MAP
	 */
	public Map delItem(Table table, String delid);

	/**
	 * 禁用之前，该处写入自己的代码，用于验证（在事务外面执行，该处不能进行数据库的更新操作）
	 * 
	 * @param table
	 *            表结构
	 * @param ids
	 *            要禁用或者设置为1的数据GUID
	 * @param setco
	 *            要设置的值
	 * @return 错误信息MAP
	 */
	public Map forbidItem(Table table, String ids, int setco);

	public void addItemTransaction(DbSvr dbsvr, Table table, Map saveMap);

	/**
	 * 修改之后的用于在"保存"事务中做一些相关处理，比如跟数据库中其他表的一致性校验等
	 * 
	 * @param table
	 *            表结构
	 * @param saveMap
	 *            MAP保存数据
	 */
	public void editItemTransaction(DbSvr dbsvr, Table table, Map saveMap);

	/**
	 * 删除之后的用于在"删除"事务中做一些相关处理，比如跟数据库中其他表的一致性校验等
	 * 
	 * @param table
	 *            表结构
	 * @param delid
	 *            删除的数据
	 */
	public void delItemTransaction(DbSvr dbsvr, Table table, String delid);

	/**
	 * 禁用之后的用于在"保存"事务中做一些相关处理，比如跟数据库中其他表的一致性校验等
	 * 
	 * @param table
	 *            表结构
	 * @param ids
	 *            要禁用或者设置为1的数据GUID
	 * @param setco
	 *            要设置的值
	 */
	public void forbidItemTransaction(DbSvr dbsvr, Table table, String ids,
			int setco);

	public Map editItemPre(Table table, Map saveMap);
}
