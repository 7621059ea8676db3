package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 从辅助核算对话框提交后返回的插件
 */
public class ReturnFromAssistPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	/**
	 * 提交后更新表格数据
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// accountMap maps each grid row id to that row's data.
		String sqlId = "finance_gl_fainit_search.1_xx";
		String sql = createSqlWithId(sqlId).getRawSql();
		try {

			// 表格命令
			GridCommand cmd = new GridCommand("zzgrid");

			// 获取数据库服务
			DbSvr db = this.getDbService();
			// 获取数据总线里的当前科目
			Map currentAcctMap = (Map) bus.getValue("accountMap");
			for (Iterator iter = currentAcctMap.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				String lineNum = (String) entry.getKey();
				// 当前科目当前行
				HashMap currentLine = (HashMap) entry.getValue();
				// 获取当前科目的详细内容
				Map temp = db.getOneRecorder(sql, currentLine.get("cGUID"));
				// Database values overwrite the row's existing values for any key that appears in
				// both.
				currentLine.putAll(temp);
				cmd.updateRow(lineNum, currentLine);
			}
			// The command is sent only after all rows are refreshed. If any lookup fails, the grid
			// is left unchanged and the error goes to the caller.
			form.sendCommand(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}
}
