/*
 * Builds SQL text from a Table definition to read dictionary tables as pages, tree levels and
 * tree-linked grids, and carries out add, save, enable/disable and delete on them. Each write
 * method packs its arguments into a DataMsgBus under an action name and passes it to the inherited
 * doSubmitAction. doSubmitInTransaction reads the same keys back for that action name, so the
 * names "table", "saveMap", "ids", "setStatus" and "delid" must match on both sides. When the
 * Table names a ywclass, that bean is fetched from Context and its matching IdictYwBus transaction
 * hook is called with this object's db service.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Field;
import com.meltavan.platform.base.mapping.Refer;
import com.meltavan.platform.base.mapping.Relating;
import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.util.List;
import java.util.Map;

public class DictManager extends AbstractTransactionPlugin {
	/**
	 * 获取结果列表，参数为SQL命令
	 * 
	 * @param sql
	 *            SQL命令
	 * @return 查询结果列表
	 */
	public List getList(String sql) {
		return getDbService().getListResult(sql);
	}

	/**
	 * 获取一条记录，参数为SQL命令
	 * 
	 * @param sql
	 *            SQL命令
	 * @param params
	 *            SQL参数
	 * @return 一条查询结果组成的Map
	 */
	public Map getMap(String sql, Object... params) {
		return getDbService().getOneRecorder(sql, params);
	}

	/**
	 * 获取表记录总数
	 * 
	 * @param table
	 *            表结构定义
	 * @return 记录总数
	 */
	public int getTotalRow(Table table) {
		StringBuffer sb = new StringBuffer();
		// The count is aliased as count so it can be read back by that key below. The where item
		// is appended only when it is non-null and not exactly empty.
		sb.append("select count(*) as count from ").append(table.getName());
		if (table.getWhereitem() != null && !table.getWhereitem().equals("")) {
			sb.append(" where ").append(table.getWhereitem());
		}
		// The single row's count value goes through toString and parseInt, so it works whatever
		// numeric type the driver returns for count(*).
		return Integer.parseInt(getDbService().getOneRecorder(sb.toString())
				.get("count").toString());
	}

	/**
	 * 获取字典表的分页数据
	 * 
	 * @param table
	 *            数据表结构定义
	 * @param page
	 *            当前页
	 * @param rows
	 *            分页大小
	 * @param total
	 *            总记录数
	 * @return 结果列表
	 */
	public List getPageData(Table table, int page, int rows, int total) {
		StringBuffer sb = new StringBuffer();

		// With rows > 0 the page is taken with TOP and a NOT IN subquery. For page 3 and rows 10,
		// the subquery selects the first 20 orderfield values in order and the outer query returns
		// the next 10 rows by orderfield. Page 1 gives TOP 0, an empty subquery, so the first rows
		// come back. orderfield values must be unique, or rows sharing a value with a skipped row
		// drop out of later pages. With rows 0 or less, the whole filtered table is returned.
		if (rows > 0) {
			sb.append("select TOP ").append(rows).append(" * from ").append(
					table.getName()).append(" where ").append(
					table.getOrderfield()).append(" NOT IN (SELECT TOP ")
					.append((page - 1) * rows).append(" ").append(
							table.getOrderfield()).append(" FROM ").append(
							table.getName());
			// The where item filters the subquery so the offset counts only matching rows.
			if (table.getWhereitem() != null
					&& table.getWhereitem().trim().length() > 0) {
				sb.append(" where ").append(table.getWhereitem());
			}
			sb.append(" ORDER BY ").append(table.getOrderfield()).append(") ");
			// The same where item is repeated on the outer query, joined with and after the NOT IN
			// test, so rows outside the filter are not returned.
			if (table.getWhereitem() != null
					&& table.getWhereitem().trim().length() > 0) {
				sb.append("and ").append(table.getWhereitem());
			}
			sb.append(" ORDER BY ").append(table.getOrderfield()).append("");

		} else {
			sb.append("select * from ").append(table.getName());
			if (table.getWhereitem() != null
					&& table.getWhereitem().trim().length() > 0) {
				sb.append(" where ").append(table.getWhereitem());
			}
			sb.append(" ORDER BY ").append(table.getOrderfield()).append("");
		}
		return getDbService().getListResult(sb.toString());
	}

	/**
	 * 获取树形结构字典表的数据列表
	 * 
	 * @param table
	 *            表结构定义
	 * @return 结果数据列表
	 */
	public List getTreeData(Table table) {
		StringBuffer sb = new StringBuffer();
		// A root node is a row of the tree table whose parent field value matches no treeguid in
		// that table. The tree where item and order field are added only when they hold non-blank
		// text.
		sb.append("select * from ").append(table.getTreetable()).append(
				" where ").append(table.getTreeparentfield()).append(
				" not in (select ").append(table.getTreeguid()).append(
				" from ").append(table.getTreetable()).append(")");
		if (table.getTreewhereitem() != null
				&& table.getTreewhereitem().trim().length() > 0) {
			sb.append(" and ").append(table.getTreewhereitem());
		}
		if (table.getTreeorderfield() != null
				&& table.getTreeorderfield().trim().length() > 0) {
			sb.append(" order by ").append(table.getTreeorderfield());
		}
		return getDbService().getListResult(sb.toString());
	}

	/**
	 * 获取树形结构字典表的二级节点数据列表
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param parentKey
	 *            父节点GUID
	 * @return 结果列表
	 */
	public List getTreeNextList(Table table, String parentKey) {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append(table.getTreetable());
		// Selects the direct children of parentKey. The parent value is bound as the only
		// parameter, while the optional tree filter is inlined as text.
		sb.append(" where ").append(table.getTreeparentfield()).append("=?");
		if (table.getTreewhereitem() != null
				&& table.getTreewhereitem().trim().length() > 0) {
			sb.append(" and ").append(table.getTreewhereitem());
		}
		if (table.getTreeorderfield() != null
				&& table.getTreeorderfield().trim().length() > 0) {
			sb.append(" order by ").append(table.getTreeorderfield());
		}
		return getDbService().getListResult(sb.toString(),
				new Object[] { parentKey });
	}

	/**
	 * 获取树形字典表中，选中树形节点之后，右边表格的记录总数
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param parentKey
	 *            父节点GUID
	 * @return 记录总数
	 */
	public int getTreeNodeGridTotalRow(Table table, String parentKey) {
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) as count from ").append(table.getName());
		// relatreefield links a grid row to the selected tree node. Without a where item it
		// becomes the sole condition, so the placeholder is always present and parentKey is always
		// bound.
		if (table.getWhereitem() != null && !table.getWhereitem().equals("")) {
			sb.append(" where ").append(table.getWhereitem());
			sb.append(" and ").append(table.getRelatreefield()).append("=?");
		} else {
			sb.append(" where ").append(table.getRelatreefield()).append("=?");
		}
		return Integer.parseInt(getDbService().getOneRecorder(sb.toString(),
				new Object[] { parentKey }).get("count").toString());
	}

	/**
	 * 获取树形字典表中，选中树形节点之后，右边表格的结果数据列表
	 * 
	 * @param table
	 *            数据表结构定义
	 * @param parentKey
	 *            树形节点父节点GUID
	 * @param pageIndex
	 *            页号
	 * @param pageSize
	 *            分页大小
	 * @param total
	 *            总记录数
	 * @return 结果列表
	 */
	public List getTreeNodeGridList(Table table, String parentKey,
			int pageIndex, int pageSize, int total) {
		StringBuffer sb = new StringBuffer();
		Object[] params;
		// Uses the same TOP and NOT IN paging as getPageData, with the relatreefield condition
		// added to both the subquery and the outer query.
		if (pageSize > 0) {
			sb.append("select TOP ").append(pageSize).append(" * from ").append(
					table.getName()).append(" where ").append(
					table.getOrderfield()).append(" NOT IN (SELECT TOP ")
					.append((pageIndex - 1) * pageSize).append(" ").append(
							table.getOrderfield()).append(" FROM ").append(
							table.getName());
			if (table.getWhereitem() != null
					&& table.getWhereitem().trim().length() > 0) {
				sb.append(" where ").append(table.getWhereitem());
				// This placeholder is the first one in the text and takes the first parentKey.
				sb.append(" and ").append(table.getRelatreefield()).append("=?");
			} else {
				sb.append(" where ").append(table.getRelatreefield()).append(
						"=?");
			}

			sb.append(" ORDER BY ").append(table.getOrderfield()).append(") ");
			if (table.getWhereitem() != null
					&& table.getWhereitem().trim().length() > 0) {
				sb.append("and ").append(table.getWhereitem());
			}
			// The second placeholder restricts the outer query to the same node. params holds
			// parentKey twice, in text order.
			sb.append(" and ").append(table.getRelatreefield()).append("=?");
			sb.append(" ORDER BY ").append(table.getOrderfield()).append("");
			params = new Object[] { parentKey, parentKey };

		} else {
			// The unpaged case has only one placeholder, so it gets one parameter.
			sb.append("select * from ").append(table.getName()).append(
					" where ").append(table.getRelatreefield()).append("=?");
			if (table.getWhereitem() != null
					&& table.getWhereitem().trim().length() > 0) {
				sb.append(" and ").append(table.getWhereitem());
			}
			sb.append(" ORDER BY ").append(table.getOrderfield()).append("");
			params = new Object[] { parentKey };
		}
		return getDbService().getListResult(sb.toString(), params);
	}

	/**
	 * 发布增加一个字典项的消息
	 * 
	 * @param table
	 *            表结构定义
	 * @param saveMap
	 *            保存一个字典项的MAP
	 */
	public void addItem(Table table, Map saveMap) {
		// The action name must equal the string tested in doSubmitInTransaction. The form argument
		// is null, and doSubmitInTransaction never reads its form.
		DataMsgBus bus = new DataMsgBus();
		bus.setNewAction("addItem");
		bus.send("table", table);
		bus.send("saveMap", saveMap);
		this.doSubmitAction(null, bus);
	}

	/**
	 * 获取一条字典项的记录
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param guid
	 *            字典项GUID
	 * @return 一条查询结果组成的Map
	 */
	public Map getOneDict(Table table, String guid) {
		String sql = "select * from " + table.getName() + " where "
				+ table.getGuidfield() + "=?";
		return getDbService().getOneRecorder(sql, new Object[] { guid });
	}

	/**
	 * 发布保存一个字典项的消息
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param saveMap
	 *            保存一个字典项的MAP
	 */
	public void saveItem(Table table, Map saveMap) {
		DataMsgBus bus = new DataMsgBus();
		bus.setNewAction("saveItem");
		bus.send("table", table);
		bus.send("saveMap", saveMap);
		this.doSubmitAction(null, bus);
	}

	/**
	 * 发布禁用或者解禁一个字典项的消息
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param ids
	 *            要禁用或者解禁的字典项GUID
	 * @param setStatus
	 *            要禁用或者解禁的状态，1表示解禁，0表示禁用
	 */
	public void forbidItem(Table table, String ids, int setStatus) {
		DataMsgBus bus = new DataMsgBus();
		bus.setNewAction("forbidItem");
		bus.send("table", table);
		bus.send("ids", ids);
		// setStatus is boxed into the bus. The handler reads it back with toString and parseInt
		// and inlines it into the update.
		bus.send("setStatus", setStatus);
		this.doSubmitAction(null, bus);
	}

	/**
	 * 发布删除一个字典项的消息
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param delId
	 *            要删除的字典项GUID，跟table一起传输
	 */
	public void delItems(Table table, String delId) {
		DataMsgBus bus = new DataMsgBus();
		bus.setNewAction("delItems");
		bus.send("table", table);
		// The key is lowercase delid, which both delete handlers read.
		bus.send("delid", delId);
		this.doSubmitAction(null, bus);
	}

	/**
	 * 发布删除一个树形结构的字典项的消息
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param delId
	 *            要删除的字典项GUID
	 */
	public void delTreeItems(Table table, String delId) {
		DataMsgBus bus = new DataMsgBus();
		// Tree deletes go to delDictTreeItemNest, which removes every row under delId as well as
		// delId itself.
		bus.setNewAction("delTreeItems");
		bus.send("table", table);
		bus.send("delid", delId);
		this.doSubmitAction(null, bus);
	}

	/**
	 * 获取一个字典表的某一父结点下的结果列表
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param parentKey
	 *            父节点GUID
	 * @return 结果列表
	 */
	public List<Map> getNextList(Table table, String parentKey) {
		// ralfield is the parent-link column in the main table itself, unlike getTreeNextList,
		// which uses the separate tree table. The order field is checked for length without
		// trimming.
		String ralfield = table.getRalfield();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from ").append(table.getName());
		sb.append(" where ").append(ralfield).append("=?");
		if (table.getWhereitem() != null
				&& table.getWhereitem().trim().length() > 0) {
			sb.append(" and ").append(table.getWhereitem());
		}
		if (table.getOrderfield() != null && table.getOrderfield().length() > 0) {
			sb.append(" order by ").append(table.getOrderfield());
		}
		return getDbService().getListResult(sb.toString(),
				new Object[] { parentKey });
	}

	/**
	 * 判断某一字段指定值在字典表中是否存在
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param relating
	 *            判断某一个字段值在字典表中是否存在的定义
	 * @param value
	 *            查询字段的值
	 * @return true表示存在，false表示不存在
	 */
	public boolean getRelaingItem(Table table, Relating relating, String value) {
		boolean re = false;
		// The Relating's own SQL runs with value as its single parameter, so it must hold exactly
		// one placeholder. Any returned row makes the result true.
		String sql = relating.getSql();
		Object[] params = { value };
		if (getDbService().getListResult(sql, params).size() > 0) {
			re = true;
		}
		return re;
	}

	/**
	 * 获取层次字典表的树顶结点列表
	 * 
	 * @param table
	 *            字典表结构定义
	 * @return 结果列表
	 */
	public List getTreeRoot(Table table) {
		StringBuffer sb = new StringBuffer();
		// fieldkey is the key column matched against ralfield. A root is any row whose parent
		// value is not the key of some row in the same table.
		String guid = table.getFieldkey();
		String parent = table.getRalfield();
		sb.append("select * from ").append(table.getName()).append(" where ")
				.append(parent).append(" not in (select ").append(guid).append(
						" from ").append(table.getName()).append(")");
		if (table.getWhereitem() != null && table.getWhereitem().length() > 0) {
			sb.append(" and ").append(table.getWhereitem());
		}
		if (table.getOrderfield() != null
				&& table.getOrderfield().length() > 0) {
			sb.append(" order by ").append(table.getOrderfield());
		}
		return getDbService().getListResult(sb.toString());
	}

	/**
	 * 列出字典表中某一结点的下端所有字典项的结果列表
	 * 
	 * @param table
	 *            字典表结构定义
	 * @param parentKey
	 *            父节点GUID
	 * @return 结果列表
	 */
	public List getDictChildList(Table table, String parentKey) {
		// No where item or order is applied, so every direct child is returned, including rows a
		// filter would hide. The recursive tree delete uses this to reach all descendants.
		String sql = "select * from " + table.getName() + " where "
				+ table.getRalfield() + "=?";
		return getDbService().getListResult(sql, new Object[] { parentKey });
	}

	/**
	 * 获取树形表格分离结构的表格的顶节点列表
	 * 
	 * @param refer
	 *            用于定义树形表格分离结构的表结构定义
	 * @return 顶节点列表
	 */
	public List getTreeGridRootList(Refer refer) {
		// sql1 runs with no parameters. sql2 and sql3 below each get parentKey as their only
		// parameter.
		return getDbService().getListResult(refer.getSql1());
	}

	/**
	 * 获取树形表格分离结构的表格，树表右边表格的结果列表
	 * 
	 * @param refer
	 *            用于定义树形表格分离结构的表结构定义
	 * @param parentKey
	 *            父节点GUID
	 * @return 结果列表
	 */
	public List getTreeGridList(Refer refer, String parentKey) {
		return getDbService().getListResult(refer.getSql2(),
				new Object[] { parentKey });
	}

	/**
	 * 获取树形表格分离结构的表格树表右边表格详细接口的结果列表
	 * 
	 * @param refer
	 *            用于定义树形表格分离结构的表结构定义
	 * @param parentKey
	 *            父节点GUID
	 * @return 结果列表
	 */
	public List getTreeAndGridDetail(Refer refer, String parentKey) {
		return getDbService().getListResult(refer.getSql3(),
				new Object[] { parentKey });
	}

	/**
	 * 处理事务的保存或者删除消息，实现业务接口
	 * 
	 * @param form
	 *            业务数据的FORM，本类中调用时该参数值为空
	 * @param para
	 *            业务参数，addItem-添加，saveItem-保存，delItems-删除，forbidItem-禁用或解禁，delTreeItems-删除树形分支
	 */
	public void doSubmitInTransaction(AbstractForm form, DataMsgBus para) {
		// Dispatches on the action set by the public write methods. An action matching none of the
		// five names does nothing.
		if (para.isAction("addItem")) {
			// 表结构
			Table table = (Table) para.getValue("table");
			// 增加一条字典的MAP
			Map saveMap = (Map) para.getValue("saveMap");
			// System.nanoTime as text is written to timefield when one is configured.
			String time = String.valueOf(System.nanoTime());

			StringBuffer sb = new StringBuffer();
			StringBuffer sbValue = new StringBuffer();
			int psize = 0;
			// There is one slot for the guid, one more when a time field is set, and one per
			// field. With a time field and 3 fields, psize is 5: guid at 0, time at 1 and the
			// fields at 2 to 4.
			if (table.getTimefield() != null
					&& table.getTimefield().trim().length() > 0) {
				psize = table.getField().size() + 2;
			} else {
				psize = table.getField().size() + 1;
			}
			Object[] params = new Object[psize];
			int[] sqlType = new int[psize];
			//添加SQL语句
			sb.append("insert into ").append(table.getName()).append(" (")
					.append(table.getGuidfield());
			sbValue.append("?");
			params[0] = saveMap.get(table.getGuidfield());
			sqlType[0] = Types.VARCHAR;
			int i = 1;
			
			if (table.getTimefield() != null
					&& table.getTimefield().trim().length() > 0) {
				sb.append(",").append(table.getTimefield());
				sbValue.append(",?");
				params[1] = time;
				sqlType[1] = Types.VARCHAR;
				i = 2;
			}

			// Columns and placeholders are appended in the same order as params, so the i-th ?
			// gets params[i].
			for (Field field : table.getField()) {
				sb.append(",").append(field.getName());
				sbValue.append(",?");
				Object obj = saveMap.get(field.getName());
				// dbdata must be non-null since equals is called on it. "int" binds the value
				// unconverted as SMALLINT. "date" text goes through Date.valueOf, which needs
				// yyyy-mm-dd form and throws otherwise. "bigdecimal" text is parsed as BigDecimal
				// and throws on non-numeric text. Null or empty date and decimal values become
				// null, and any other type binds as VARCHAR.
				if (field.getDbdata().equals("int")) {
					params[i] = obj;
					sqlType[i] = Types.SMALLINT;
				} else if (field.getDbdata().equals("date")) {
					params[i] = (obj == null || obj.toString().length() == 0) ? null
							: Date.valueOf(obj.toString());
					sqlType[i] = Types.DATE;
				} else if (field.getDbdata().equals("bigdecimal")) {
					params[i] = (obj == null || obj.toString().length() == 0) ? null
							: new BigDecimal(obj.toString());
					sqlType[i] = Types.DECIMAL;
				} else {
					params[i] = obj;
					sqlType[i] = Types.VARCHAR;
				}
				i++;
			}
			sb.append(") values (").append(sbValue).append(")");
			// The business hook runs before the insert statement, with the same db service. An
			// exception from it means the insert is never reached.
			if (table.getYwclass() != null && !table.getYwclass().equals("")) {
				IdictYwBus bus = (IdictYwBus) Context.getBean(table
						.getYwclass());
				bus.addItemTransaction(this.getDbService(), table, saveMap);
			}
			//添加一个字典项
			this.getDbService().update(sb.toString(), params, sqlType);
		} else if (para.isAction("saveItem")) {
			// 表结构
			Table table = (Table) para.getValue("table");
			// 保存一条字典的MAP
			Map saveMap = (Map) para.getValue("saveMap");
			String time = String.valueOf(System.nanoTime());

			StringBuffer sb = new StringBuffer();
			// The update needs the same slot count as the insert: the optional time, one per
			// field, and the guid for the where clause in the last slot.
			int psize = 0;
			if (table.getTimefield() != null
					&& table.getTimefield().trim().length() > 0) {
				psize = table.getField().size() + 2;
			} else {
				psize = table.getField().size() + 1;
			}
			Object[] params = new Object[psize];
			int[] sqlType = new int[psize];
			sb.append("update ").append(table.getName()).append(" set ");
			// Unlike the insert, slots start at 0 because the guid comes last. With a time field
			// and fields a and b, "update T set time=?,a=?,b=? where guid=?" binds time, a, b and
			// guid in that order.
			int i = 0;
			if (table.getTimefield() != null
					&& table.getTimefield().trim().length() > 0) {
				sb.append(table.getTimefield()).append("=?,");
				params[i] = time;
				sqlType[i] = Types.VARCHAR;
				i++;
			}
			for (int z = 0; z < table.getField().size(); z++) {
				Field field = table.getField().get(z);
				// The last field is written without a trailing comma so the list ends right before
				// the where clause.
				if (z == table.getField().size() - 1) {
					sb.append(field.getName()).append("=?");
				} else {
					sb.append(field.getName()).append("=?,");
				}
				Object obj = saveMap.get(field.getName());
				// Uses the same type conversion as the insert branch.
				if (field.getDbdata().equals("int")) {
					params[i] = obj;
					sqlType[i] = Types.SMALLINT;
				} else if (field.getDbdata().equals("date")) {
					params[i] = (obj == null || obj.toString().length() == 0) ? null
							: Date.valueOf(obj.toString());
					sqlType[i] = Types.DATE;
				} else if (field.getDbdata().equals("bigdecimal")) {
					params[i] = (obj == null || obj.toString().length() == 0) ? null
							: new BigDecimal(obj.toString());
					sqlType[i] = Types.DECIMAL;
				} else {
					params[i] = obj;
					sqlType[i] = Types.VARCHAR;
				}
				i++;
			}
			sb.append(" where ").append(table.getGuidfield()).append("=?");
			params[i] = saveMap.get(table.getGuidfield());
			sqlType[i] = Types.VARCHAR;
			// The hook runs before the update, as in the insert branch.
			if (table.getYwclass() != null && !table.getYwclass().equals("")) {
				IdictYwBus bus = (IdictYwBus) Context.getBean(table
						.getYwclass());
				bus.editItemTransaction(this.getDbService(), table, saveMap);
			}
			this.getDbService().update(sb.toString(), params, sqlType);
		} else if (para.isAction("delItems")) {
			// 表结构
			Table table = (Table) para.getValue("table");
			// 删除的记录
			String delId = (String) para.getValue("delid");
			StringBuffer sb = new StringBuffer();
			// Deletes only the single row whose guidfield equals delId. Child rows are not touched
			// here, unlike in delTreeItems.
			sb.append("delete from ").append(table.getName()).append(" where ")
					.append(table.getGuidfield()).append("=?");

			if (table.getYwclass() != null && !table.getYwclass().equals("")) {
				IdictYwBus bus = (IdictYwBus) Context.getBean(table
						.getYwclass());
				bus.delItemTransaction(this.getDbService(), table, delId);
			}
			this.getDbService().update(sb.toString(), new Object[] { delId });
		} else if (para.isAction("forbidItem")) {
			// 表结构
			Table table = (Table) para.getValue("table");
			String ids = (String) para.getValue("ids");
			// The status arrives as a boxed int and is parsed back. It is written into the SQL as
			// a number and the time as a quoted literal, so only ids is bound.
			int setco = Integer.parseInt(para.getValue("setStatus").toString());
			StringBuffer sb = new StringBuffer();
			sb.append("update ").append(table.getName()).append(" set ").append(
					table.getStatusfield()).append("=").append(setco);
			if (table.getTimefield() != null
					&& table.getTimefield().trim().length() > 0) {
				String time = String.valueOf(System.nanoTime());
				sb.append(",").append(table.getTimefield()).append("='").append(
						time).append("'");
			}
			// ids is compared with = on guidfield, so it matches a row whose guid equals the whole
			// string.
			sb.append(" where ").append(table.getGuidfield()).append("=?");
			if (table.getYwclass() != null && !table.getYwclass().equals("")) {
				IdictYwBus bus = (IdictYwBus) Context.getBean(table
						.getYwclass());
				bus.forbidItemTransaction(this.getDbService(), table, ids,
						setco);
			}
			this.getDbService().update(sb.toString(), new Object[] { ids });
		} else if (para.isAction("delTreeItems")) {
			Table table = (Table) para.getValue("table");
			// 删除的记录
			String delId = (String) para.getValue("delid");
			// No hook is called here; delDictTreeItemNest calls the delete hook for each removed
			// row.
			delDictTreeItemNest(table, delId);
		}
	}

	/**
	 * 递归调用的删除树形字典的一个分支的私有函数实现
	 * 
	 * @param table
	 *            字典表结构
	 * @param delGuid
	 *            删除的GUID
	 */
	private void delDictTreeItemNest(Table table, String delGuid) {
		// Deletes depth-first, removing each child subtree before the node itself: for A with
		// child B and grandchild C, the deletes run C, B, A. Child guids come from guidfield
		// through toString, so they must be non-null. The parent links must not form a cycle,
		// since the recursion keeps no visited set.
		List childList = getDictChildList(table, delGuid);
		if (childList != null && childList.size() > 0) {
			for (Map map : (List<Map>) childList) {
				delDictTreeItemNest(table, map.get(table.getGuidfield())
						.toString());
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("delete from ").append(table.getName()).append(" where ")
				.append(table.getGuidfield()).append("=?");
		this.getDbService().update(sb.toString(), new Object[] { delGuid });
		// Here the hook runs after the row is deleted, whereas the other actions call theirs
		// before their statement.
		if (table.getYwclass() != null && !table.getYwclass().equals("")) {
			IdictYwBus bus = (IdictYwBus) Context.getBean(table.getYwclass());
			bus.delItemTransaction(this.getDbService(), table, delGuid);
		}
	}
}
