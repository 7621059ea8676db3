/*
 * Fills the hsxm widget when the assist filter form opens. It uses the assist item types of the
 * account on the bus, or an empty list when no account is given.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;

/**
 * 期初余额-辅助过滤器 初始化插件
 */
public class InitAssistFilterPlugin extends SqlPlugin implements FormCreateListener {

	public void setValue(String key, String value) {
	}

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// The whole bus is passed as the query parameters.
		if (bus.getValue("cAcctGUID") != null) {
			form.updateWidgetValue("hsxm",
					getDbService().queryForList("finance_gl_fainit_search.getItemType", bus), bus);
		} else {
			form.updateWidgetValue("hsxm", new ArrayList(), bus);
		}
	}
}
