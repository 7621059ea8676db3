/*
 * Loads the dimension list with a configured SQL id and writes it into the hsxm widget, both when
 * the form opens and on each submit.
 */
package com.meltavan.u3.finance.gl.acctbook.cashflow;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 获取辅助核算（现金流量表）
 */
public class SetHsxmGridPlugin extends SqlPlugin implements  
		SubmitListener, FormCreateListener {

	private String getHsxmlxSqlid;

	@Override
	public void setValue(String key, String value) {
		// Only the getHsxmlxSqlid key is kept; if it is never set, the id passed to queryForList
		// stays null.
		if ("getHsxmlxSqlid".equals(key))
			this.getHsxmlxSqlid = value;
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		// 初始化辅助核算控件
		List<Map> result = (List<Map>) getDbService().queryForList(
				getHsxmlxSqlid, msgBus);
		form.updateWidgetValue("hsxm", result, msgBus);
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus msgBus) {
		this.doSubmitAction(form, msgBus);
	}

}
