/*
 * When the form is created, runs a configured named query that takes its parameters from the
 * form's message bus and binds the resulting rows to the grid widget mygrid. It then sends a
 * client script that makes that grid read-only, and any failure is printed and swallowed so that
 * the form still opens.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.List;

//	科目余额表查询窗口打开自动加载凭证类型
public class AcctSumFilterCreatePlugin extends SqlPlugin implements FormCreateListener{

	/**
	 * Empty, so field values pushed to this plugin are ignored.
	 */
	public void setValue(String fieldName, String value) {
	}

	public void onFormCreate(AbstractForm abstractForm, DataMsgBus msgBus) {
		try {
			String code = "finance_gl_voucher_collect_filter.pzlx";//查询sql的配置名
			List results = getDbService().queryForList(code,msgBus);  //执行sql ,传入封装条件的msgBus
			
			abstractForm.updateWidgetValue("mygrid", results, msgBus);	//结果绑定到 mygrid 表格上
			JsCommand commands = new JsCommand();
			// Sent only after the grid has been filled, and it turns off editing on the grid's
			// client-side object.
			commands.addCommandSentence("var mygrid= PT.wid('mygrid').getObj();mygrid.setEditable(false);");
			abstractForm.sendCommand(commands);
		} catch (Exception e) {
			// Only the stack trace is printed, so on failure the grid may be left empty and
			// editable.
			e.printStackTrace();
		}
		
	}

}
