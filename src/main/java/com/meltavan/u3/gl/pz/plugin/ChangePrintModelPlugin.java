/*
 * Supplies print model choices for an account page and saves a template configuration change. On
 * creation, a named query fed by the whole message bus fills the cPrintModelGUID widget. On
 * submit, the presence of ctplguid picks the path: with it, the template configuration is updated
 * from ctplguid and ctpltypeguid; without it, the same print model list is returned to the caller.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

public class ChangePrintModelPlugin extends SqlPlugin implements FormCreateListener,SubmitListener{

	public void setValue(String fieldName, String value) {
	}

	public void onFormCreate(AbstractForm abstractForm , DataMsgBus msgBus) {
		
		String pGuid =msgBus.getValue("cPatternGUID") == null ? "" : msgBus.getValue("cPatternGUID").toString();
		
		// The whole message bus serves as the query's parameter source, so the values the page
		// sent decide which models are listed.
		List result = getDbService().queryForList("finance_gl_accountsum.getPrintModelByAcctPage",msgBus);

		abstractForm.updateWidgetValue("cPrintModelGUID", result,msgBus);
	}
	public void doSubmitAction(AbstractForm abstractForm , DataMsgBus msgBus) {
		
		//保存模板配置更改
		if(msgBus.getValue("ctplguid") != null) {
			
			String ctplguid = msgBus.getValue("ctplguid").toString();
			// Read without the null check applied to ctplguid, so the page must send both values
			// together.
			String ctpltypeguid = msgBus.getValue("ctpltypeguid").toString();
			// getSQL fetches the statement text by its configured name; the arguments are bound in
			// the order ctplguid, then ctpltypeguid.
			String code = DbSvr.getSQL("finance_gl_accountsum.updateTplConfig");
			getDbService().update(code, new Object[]{ctplguid,ctpltypeguid});
		}
		else {
			
			String pGuid =msgBus.getValue("cPatternGUID") == null ? "" : msgBus.getValue("cPatternGUID").toString();
			
			// Uses the same query as form creation, so a submit without ctplguid gets back the
			// list the widget was filled with.
			List result = getDbService().queryForList("finance_gl_accountsum.getPrintModelByAcctPage",msgBus);
			abstractForm.setReturn(result);
		}
		
	}

}
