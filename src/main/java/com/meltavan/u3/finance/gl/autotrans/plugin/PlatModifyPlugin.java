/*
 * On form creation, loads one transfer voucher by the bus value "mguid". The header row from named
 * query .03 is sent out to the form's fields, and the line rows from query .04 go to the bus under
 * "list".
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

public class PlatModifyPlugin extends SqlPlugin implements FormCreateListener{
	
	public void setValue(String key, String value) {
		
	}

	@SuppressWarnings("unchecked")
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		String guid = IsNull(bus.getString("mguid"));
		// 主表信息
        bus.sendout(getDbService(null).queryFirstRow("finance_gl_autotrans_plat.03", new Object[]{ guid}));
        // 分录信息
        bus.send("list", getDbService(null).queryForList("finance_gl_autotrans_plat.04", new Object[]{ guid}));
	}
	
	/**
	 * Null or text trimming to "null" in any case becomes "", so the queries get "" as the guid.
	 */
	private String IsNull(Object value) {
		if (null == value) {
			return "";
		}
		if (value.toString().trim().equalsIgnoreCase("null")) {
			return "";
		}
		return value.toString();
	}
}
