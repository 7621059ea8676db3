/*
 * Runs the general-ledger against current-account balance check for the submitted period and
 * reports the result on the close form. doSubmitAction sets label2, checklabel2 and checkBalance
 * from checkcheck, and also sets isAcctBalance to N on failure. It then always finishes the 'bar'
 * widget and sets 'checked' to Y through a script, whatever the outcome.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Check;

import java.util.Map;

public class QueryCheckPlugin  extends Plugin implements SubmitListener{
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		Integer year = new Integer(bus.getString("year"));
		Integer month = new Integer(bus.getString("month"));
		
		if(checkcheck(year, month)){
			form.updateWidgetValue("label2","√",bus);
			form.updateWidgetValue("checklabel2","Y",bus);
			form.updateWidgetValue("checkBalance","总账与往来账平衡",bus);
		}
		else{
			form.updateWidgetValue("label2","×",bus);
			form.updateWidgetValue("checklabel2","N",bus);
			form.updateWidgetValue("isAcctBalance","N",bus);
			form.updateWidgetValue("checkBalance","总账与往来账不平",bus);
		}
		
		JsCommand cmd = new JsCommand();
		cmd.addCommandSentence("PT.wid('bar').finish('处理完成');"
				+ "PT.wid('checked').set('Y');");
		form.sendCommand(cmd);
	}

	public void setValue(String key, String value) {
			
	}
	
	/**
	 * True only when Check.checkFuZhu returns an empty errorMessage_wanglai; a null message or any
	 * exception counts as unbalanced.
	 */
	private boolean checkcheck(Integer year, Integer month){

		boolean b = true;
		try {
			Map map = Check.checkFuZhu(year.intValue(), month.intValue());
			String errorMessage_wanglai = (String) map.get("errorMessage_wanglai");
			if ("".equals(errorMessage_wanglai)) {
				b = true;
			} else {
				b = false;
			}
		} catch (Exception e) {
			System.out.println("com.meltavan.u3.finance.gl.acctclose.plugin.QueryCheckPlugin : checkcheck()");
			b = false;
		}
		
		return b;
	}

}
