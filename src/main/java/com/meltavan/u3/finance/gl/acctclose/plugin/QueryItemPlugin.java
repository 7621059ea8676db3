/*
 * Reads year and month from the bus, takes the verdict from the errorMessage_fuzhu entry of
 * Check.checkFuZhu, and writes a tick or cross, a Y or N flag and a status text into label3,
 * checklabel3 and itemBalance, before sending a browser command that continues the close chain.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Check;

import java.util.Map;

public class QueryItemPlugin  extends Plugin implements SubmitListener{

	public void setValue(String key, String value) {
		
		
	}
	/**
	 * Shows the auxiliary-ledger check, then chains to the next step.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		// A missing or non-numeric year or month makes new Integer throw, so no widget is updated
		// and nothing is submitted.
		Integer year = new Integer(bus.getString("year"));
		Integer month = new Integer(bus.getString("month"));
		
		if(checkItem(year, month)){
			form.updateWidgetValue("label3","√",bus);
			form.updateWidgetValue("checklabel3","Y",bus);
			form.updateWidgetValue("itemBalance","总账与辅助账平衡",bus);
			
		}
		else{
			form.updateWidgetValue("label3","×",bus);
			form.updateWidgetValue("checklabel3","N",bus);
			// Only the failure branch touches isAcctBalance, so a success here never clears an N
			// left by an earlier check.
			form.updateWidgetValue("isAcctBalance","N",bus);
			form.updateWidgetValue("itemBalance","总账与辅助账不平",bus);
		}
		
		JsCommand cmd = new JsCommand();
		// Submits step13 after one second whatever the result, so the chain continues even when
		// unbalanced.
		cmd.addCommandSentence("setTimeout(function(){PT.submit('finance_gl_acctclose_close','step13');},1000);");
		form.sendCommand(cmd);		
	}
	
	/**
	 * Only errorMessage_fuzhu counts. An exception, or a missing key, gives false.
	 */
	private boolean checkItem(Integer year, Integer month){

		boolean b = true;
		try {
			Map map = Check.checkFuZhu(year.intValue(), month.intValue());
			String errorMessage_fuzhu = (String) map.get("errorMessage_fuzhu");
			if ("".equals(errorMessage_fuzhu)) {
				b = true;
			} else {
				b = false;
			}
		} catch (Exception e) {
			// Only the class and method name are printed, not the exception itself.
			System.out.println("com.meltavan.u3.finance.gl.acctclose.plugin.QueryItemPlugin : checkItem()");
			b = false;
		}
		
		return b;
	}
}
