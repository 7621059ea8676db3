/*
 * Runs the general-ledger against detail-ledger check for the submitted period and sets label1,
 * checklabel1 and lineBalance to the pass or fail marks, also setting isAcctBalance to N on
 * failure. It then schedules the next close step.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Check;

public class QueryLinePlugin  extends CommonSqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		/**
		 * form,页面的FORM
		 * bus,页面中的消息总线
		 * */
	
		Integer year = new Integer(bus.getString("year"));
		Integer month = new Integer(bus.getString("month"));

		if(checkLine(year, month)){
			form.updateWidgetValue("label1","√",bus);
			form.updateWidgetValue("checklabel1","Y",bus);
			form.updateWidgetValue("lineBalance","总账与明细账平衡",bus);
		}
		else{
			form.updateWidgetValue("label1","×",bus);
			form.updateWidgetValue("checklabel1","N",bus);
			form.updateWidgetValue("isAcctBalance","N",bus);
			form.updateWidgetValue("lineBalance","总账与明细账不平",bus);
		}
		
		JsCommand cmd = new JsCommand();
		// The step12 submit is scheduled one second later whatever the check result, so the close
		// sequence continues even after a failure.
		cmd.addCommandSentence("setTimeout(function(){PT.submit('finance_gl_acctclose_close','step12');},1000);");
		form.sendCommand(cmd);

	}
	
	/**
	 * True only for an empty message from Check.checkMingXi; a null message or any exception
	 * counts as unbalanced.
	 */
	private boolean checkLine(Integer year, Integer month){

		boolean b = true;
		try {
			String errorMessage_mingxi = Check.checkMingXi(year.intValue(), month.intValue());
			if("".equals(errorMessage_mingxi)){
				b = true;
			}
			else{
				b = false;
			}
		} catch (Exception e) {
			b = false;
		}
		
		return b;
	}
}
