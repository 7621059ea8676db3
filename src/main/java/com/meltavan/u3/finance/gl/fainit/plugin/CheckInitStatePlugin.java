/*
 * When the form opens, its state is set from the GL or TX initialisation flag, chosen by the
 * control section. Before initialisation, a tab with no opening data is closed after an alert.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

/**
 * 根据初始化状态设置页面状态并判断是否完成期初数据录入的插件
 *
 */
public class CheckInitStatePlugin extends SqlPlugin implements FormCreateListener {
	public void setValue(String key, String value) {

	}

	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		String syscode = "GL";
		DbSvr db = this.getDbService();		
		
		//根据控制前缀确定系统编码
		String modual = bus.getString("PT_CONTROL_SEC");
		if(modual!=null && modual.equalsIgnoreCase("ftc_va_")){
			syscode = "TX";
		}
	
		// A state of 0 means not yet initialised, and only that case needs the opening-data check.
		if(ParamUtil.getInitState(db, syscode)==0){
			//未初始化
			form.setStateToShow("unterminated");
			//判断是否完成期初数据录入
			Number accSubjectSize = db.queryForNumber("finance_gl_fainit_search.27",bus);
			// A null or zero count from the bus-parameterised query is treated as no opening data
			// having been entered.
			if(accSubjectSize==null || accSubjectSize.equals(0)){
				JsCommand js = new JsCommand();
				js.addCommandSentence("alert('请先设置期初数据！');top.mainUI.closeTab(window.name);");
				form.sendCommand(js);
				return;
			}
		}else{
			//已初始化
			form.setStateToShow("terminated");
		}

	}
}
