/*
 * Runs an automatic reconciliation inside the caller's transaction when the form is submitted. It
 * logs the check policy name, puts derived parameters on the bus and then executes one SQL
 * statement whose parameters are read from the bus. setValue must have received the "autoCheck"
 * property before submit, because the statement is built from siAutoCheck.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AcctAutoCheckPlugin extends AbstractTransactionPlugin implements SubmitListener{

	private SqlInfo siAutoCheck;
	public void setValue(String property, String value) {
		if ("autoCheck".equals(property)) {
			this.siAutoCheck = this.createSqlWithId(value);
		}
	}

	public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
		bus.log("自动核销["+bus.getValue("cCheckPlyName")+"]");
		DbSvr db=this.getDbService();
		SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm:ss.SSS");
		// Trims the field list and turns every GUID column name into its Code twin, for example
		// "aGUID,bGUID" becomes "aCode,bCode".
		bus.send("calItemOrder",((String)bus.getValue("cFieldList")).trim().replaceAll("GUID", "Code"));
		// Appends the current time with a leading space, such as " 14:05:09.123", to the check
		// date string.
		bus.send("cCheckDate",(String)bus.getValue("dCheckDate")+sdf.format(new Date()));
		// Prefixes "2" to the policy code, so "A" is sent as "2A".
		bus.send("cCheckPly","2"+(String)bus.getValue("cCheckPly"));
		bus.send("userid",SecurityService.getId());
		db.execute(this.siAutoCheck.getEso(bus));
	
	}

}
