/*
 * Lets account closing go ahead only for the current general-ledger period. The submitted year and
 * month are compared with the period read through SQL id finance_gl_acctclose.16. On a match, the
 * client starts the progress bar and, after one second, submits form finance_gl_acctclose_close at
 * step11.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;

import java.util.Map;

public class CheckVoucherPlugin extends CommonSqlPlugin implements
		SubmitListener {

	private DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Bus values and the current period are parsed to Integer and then compared as strings, so
		// a month of "03" matches 3. Non-numeric input raises NumberFormatException.
		Integer closeYear = new Integer(bus.getString("year"));
		Integer closeMonth = new Integer(bus.getString("month"));

		Map current = this.getCurrentPeriod();
		Integer year = new Integer(current.get("year").toString());
		Integer month = new Integer(current.get("month").toString());

		if (closeYear.toString().equals(year.toString())
				&& closeMonth.toString().equals(month.toString())) {

			String res = "0";
			if (res.equalsIgnoreCase("0")) {
				JsCommand command = new JsCommand();
				command.addCommandSentence("PT.wid('bar').start();setTimeout(function(){PT.submit('finance_gl_acctclose_close','step11');},1000);");
				form.sendCommand(command);
			}
		} else {
			throw new BusinessException("不是当前期间，不能结账！");
		}

	}

	private Map getCurrentPeriod() {
		return this.dbSvr.queryFirstRow(
				"finance_gl_acctclose.16",
				new Object[] { Constants.STR_SYSCODE_GL });
	}

}
