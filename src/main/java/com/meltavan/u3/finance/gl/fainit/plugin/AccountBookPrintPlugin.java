/*
 * Supplies print data for the account-book report. It adjusts the filter values on the message bus
 * and then runs the print query with that bus as its parameter source.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountBookPrintPlugin  extends AbstractTablePrintPlugin {

	public List<Map> orgData(AbstractForm form, DataMsgBus msgBus) {
		return getData(msgBus);
	}

	private List<Map> getData(DataMsgBus msgBus) {
		Map ret = new HashMap();
		ret.put("DETAIL", new ArrayList());
		// As on the entry form, iStatus 3 is added only when "jinyong" is the text "true".
		if (msgBus.getValue("jinyong") != null&& msgBus.getValue("jinyong").toString().equals("true")) {
			msgBus.send("iStatus", 3);
		}
		if(msgBus.getValue("minNum")!=null)
		{
			String temp=msgBus.getString("minNum");
			// The minimum is cut to the text up to and including the first dot, so "12.5" becomes
			// "12."; with no dot, indexOf gives -1 and the value becomes "".
			msgBus.send("minNum", temp.substring(0,temp.indexOf(".")+1));
		}
		if(msgBus.getValue("maxNum")!=null)
		{
			String temp=msgBus.getString("maxNum");
			String minValue=temp.substring(0,temp.indexOf(".")+1);
			// The maximum is cut the same way and padded with nines, so "12.5" becomes
			// "12.9999999999".
			msgBus.send("maxNum",minValue+"9999999999");
		}
		// The current year comes from the general-ledger time settings and is sent as a string.
		msgBus.send("iCurrtYear",ParamUtil.getTimeMap(DbSvr.getDbService(null), "GL").get("iYear")+"");
		return DbSvr.getDbService(null).queryForList(
		"finance_gl_fainit_search.getPrintData",msgBus);
}

	@Override
	public void setValue(String id, String value) {
		super.setValue(id, value);
	}

}
