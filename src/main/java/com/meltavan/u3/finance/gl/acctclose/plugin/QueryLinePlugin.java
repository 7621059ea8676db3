package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Check;

public class QueryLinePlugin  extends CommonSqlPlugin implements SubmitListener {

	@Override
	public void setValue(String arg0, String arg1) {

	}

	public void doSubmitAction(AbstractForm arg0, DataMsgBus arg1) {
		/**
		 * arg0,页面的FORM
		 * arg1,页面中的消息总线
		 * */
	
		Integer year = new Integer(arg1.getString("year"));
		Integer month = new Integer(arg1.getString("month"));

		// On failure this also sets isAcctBalance to N, and nothing here sets it back to Y.
		if(checkLine(year, month)){
			arg0.updateWidgetValue("label1","√",arg1);
			arg0.updateWidgetValue("checklabel1","Y",arg1);
			arg0.updateWidgetValue("lineBalance","总账与明细账平衡",arg1);
		}
		else{
			arg0.updateWidgetValue("label1","×",arg1);
			arg0.updateWidgetValue("checklabel1","N",arg1);
			arg0.updateWidgetValue("isAcctBalance","N",arg1);
			arg0.updateWidgetValue("lineBalance","总账与明细账不平",arg1);
		}
		
		JsCommand cmd = new JsCommand();
		// Submits step12 after one second whatever the result.
		cmd.addCommandSentence("setTimeout(function(){PT.submit('finance_gl_acctclose_close','step12');},1000);");
		arg0.sendCommand(cmd);

	}
	
	/**
	 * Only an empty errorMessage_mingxi counts as balanced. Exceptions become false without being
	 * logged.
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
