/*
 * Loads form data through a platform SqlLoadPlugin when the form is created and again on each
 * submit, using the SQL id configured through setValue.
 */
package com.meltavan.u3.business.ap.common;

import com.meltavan.platform.bill.SqlLoadPlugin;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class ApAcctBasicLoadPlugin extends Plugin implements
			FormCreateListener,SubmitListener {
	private String sqlid = "";
	public void setValue(String name, String value) {
		if("sqlid".equals(name))
			sqlid = value;
	}
	public void onFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {
		load(form, dataMsgBus);
	}
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		load(form, dataMsgBus);
	}
	private void load(AbstractForm form, DataMsgBus dataMsgBus) {
		SqlLoadPlugin plugin = new SqlLoadPlugin();
		// Each call builds a fresh SqlLoadPlugin and reads only the "sqlid" setting; if that
		// setting was never given, the empty default is passed as the main SQL id.
		plugin.setMainSqlId(sqlid);
		plugin.setUpdateView(true);
		plugin.doSubmitAction(form, dataMsgBus);
	}
}
