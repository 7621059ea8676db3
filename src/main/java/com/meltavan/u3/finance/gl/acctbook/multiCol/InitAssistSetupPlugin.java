/*
 * Fills the assist setting grid from the configured query, which is bound to the bus and narrowed
 * by the data-right rewriter. A submit runs the same load as form creation, so a refresh and a
 * fresh open produce the same list.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 描述：辅助核算设置列表
 * 
 * 
 */
public class InitAssistSetupPlugin extends SqlPlugin implements FormCreateListener, SubmitListener {
	/**
	 * SQL id of the list query, set from the configuration key getAllMulColSetSqlid; it must be
	 * set before the form opens.
	 */
	private String getAllMulColSetSqlid;

	@Override
	public void setValue(String key, String value) {
		if("getAllMulColSetSqlid".equals(key)) {
			this.getAllMulColSetSqlid = value;
		}
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {
		Eso eso = this.createSqlWithId(getAllMulColSetSqlid).getEso(dataMsgBus);
		eso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(eso);
		List<Map<String, Object>> list = this.getDbService().executeQuery(eso);
		form.updateWidgetValue("setupgrid", list, dataMsgBus);

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		onFormCreate(form, dataMsgBus);
	}

}
