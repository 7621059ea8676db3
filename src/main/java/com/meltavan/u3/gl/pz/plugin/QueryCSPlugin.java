/*
 * Looks up a control parameter's realvalue in pt_csgl by the code passed on the bus as CS, and
 * returns that string to the form.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 
 * 获取控制参数之
 * 
 * 
 */
public class QueryCSPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String valuekey, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm f, DataMsgBus ds) {
		String cs = (String)ds.getString("CS");
		String sql = "select realvalue from pt_csgl where code=?";
		String retest = "y";
		// The CS code is bound as a parameter, not joined into the SQL text.
		f.setReturn(getDbService().getStringResult(sql, new Object[] { cs }));
	}
}
