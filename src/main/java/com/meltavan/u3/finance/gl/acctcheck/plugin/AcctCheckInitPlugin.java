/*
 * When the form is created, sends a client-side script that opens this form's filter dialog by the
 * form's id, so query criteria are requested first; setValue ignores every property.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;

/**
 * 帐簿查询主界面，显示后调用filter
 */
public class AcctCheckInitPlugin extends SqlPlugin implements FormCreateListener {

	@Override
	public void setValue(String property, String value) {

	}
	public void onFormCreate(AbstractForm form, DataMsgBus data) {

		JsCommand command = new JsCommand();
		command.addCommandSentence("PT.wid('" + form.getId()+ "').showFilter();");
		form.sendCommand(command);	
	
	}
		
	
	
}
