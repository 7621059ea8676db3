/*
 * When the form opens, fills the "items" widget with the item types whose cVersion contains the
 * current edition code, as code/name pairs taken from each type's cGUID and name and ordered by
 * cCode.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.List;
import java.util.Map;

public class AssistFilterCreatePlugin extends SqlPlugin implements FormCreateListener {
	/**
	 * No settings are read; every name and value is ignored.
	 */
	@Override
	public void setValue(String name, String value) {

	}

	@Override
	public void onFormCreate(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		List<Map<String,String>> listResult = getDbService().getListResult("select cGUID code,cName name from gl_acctitemtype where cVersion like '%" + EditionService.getCode() + "%' order by cCode", new Object[0]);
		abstractForm.updateWidgetLocalData("items",listResult);
	}
}
