/*
 * Loads the accounts that have a multi-column book into the grid through one shared handler. The
 * handler runs both when the form opens and on each submit. It binds a fixed SQL id to the bus and
 * rewrites the statement for data rights before querying.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.List;
import java.util.Map;

/**
 * 描述：科目多栏账，加载所有存在多栏账的科目
 * 
 */
public class KmMulColInitRefreshPlugin extends SqlPlugin implements
		SubmitListener, FormCreateListener {

	@Override
	public void setValue(String key, String value) {

	}

	private void operationHandler(AbstractForm form, DataMsgBus dataMsgBus) {
		// Runs on the bus before the statement below is bound from it.
		Util.isTx(dataMsgBus);

		Eso eso = this
				.createSqlWithId("finance_gl_acctbook_mulcolinit.getMulColAccount").getEso(dataMsgBus);
		eso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(eso);
		List<Map<String, Object>> list = this.getDbService().executeQuery(eso);

		form.updateWidgetValue("grid", list);

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {

		operationHandler(form, dataMsgBus);

	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {

		operationHandler(form, dataMsgBus);

	}

}
