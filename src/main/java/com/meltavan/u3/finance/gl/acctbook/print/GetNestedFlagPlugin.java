package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 连年结转标识设置
 */
public class GetNestedFlagPlugin extends SqlPlugin implements SubmitListener{
	
	private String getNestedFlagSqlid ;//sqlid

	@Override
	public void setValue(String key, String value) {
		if ("getNestedFlagSqlid".equals(key)) {
			getNestedFlagSqlid = value;
		}
	}
	

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// The flag is read through the configured SQL id (or a default one) and written to the form's NestedFlag widget; the
		// bus is not used.
		String sqlid = getNestedFlagSqlid != null ? getNestedFlagSqlid : "finance_gl_acctbook_print_pub.NestedFlag";
		String NestedFlag=getDbService().queryForString(sqlid);		
			form.updateWidgetValue("NestedFlag",NestedFlag);
	}
}
