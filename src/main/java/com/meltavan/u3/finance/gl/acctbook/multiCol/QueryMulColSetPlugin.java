/*
 * Fills the set list grid both when the form opens and on submit, through one shared handler that
 * runs the grid SQL template against the bus values.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class QueryMulColSetPlugin extends SqlPlugin implements SubmitListener,FormCreateListener{

	@Override
	public void setValue(String attr, String val) {
	}

	public void operationHandler(AbstractForm form, DataMsgBus dataMsgBusDto) {
		String system=dataMsgBusDto.getString("sys");
		Eso eso = createSqlWithId("finance_gl_acctbook_multi_general_init.grid").getEso(dataMsgBusDto);
		String sql=eso.getSql();
		if(system!=null && system.equalsIgnoreCase("tx"))
		{
			// In tax mode ("tx" in any case) only tax-account sets are listed. The template's SQL
			// must end where an appended "and" condition is valid, and its parameters are reused
			// unchanged.
			sql+=" and iTaxAccount=1";
		}
		form.updateWidgetValue("grid",getDbService().getListResult(sql,eso.getParams()),dataMsgBusDto);
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dataMsgBusDto){
		operationHandler(form, dataMsgBusDto);
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBusDto){
		operationHandler(form, dataMsgBusDto);
	}

}
