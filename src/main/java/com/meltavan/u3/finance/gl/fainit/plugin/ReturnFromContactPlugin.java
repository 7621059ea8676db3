/*
 * After the contact dialog submits, reloads one assist_grid row from the database and pushes it
 * back to the grid. The row id and row data come from the bus, and fresh query values overwrite
 * matching keys.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 对话框框提交后返回的插件
 */
public class ReturnFromContactPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	/**
	 * 提交后更新表格数据
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String sqlId = "finance_gl_fainit_search.4_x";
				
		String sql = createSqlWithId(sqlId).getRawSql();
		try {

				// 表格命令
				GridCommand cmd = new GridCommand("assist_grid");

				// 获取数据库服务
				DbSvr db = this.getDbService();
				// 获取数据总线里的当前行
				String rowId = (String) bus.getValue("rowId");
				// Must be a HashMap holding cGUID, which keys the lookup.
				HashMap currentLine = (HashMap) bus.getValue("assistLine");
				// 获取当前行的详细内容
				Map temp = db.getOneRecorder(sql, currentLine.get("cGUID"));
				// Columns the query does not return keep their values from the bus.
				currentLine.putAll(temp);
				cmd.updateRow(rowId, currentLine);
			form.sendCommand(cmd);
		} catch (Exception e) {
			// On failure, nothing is sent, the grid is left unchanged and the error goes to the caller.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

}
