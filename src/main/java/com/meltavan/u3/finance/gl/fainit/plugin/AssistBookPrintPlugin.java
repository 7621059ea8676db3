/*
 * Returns auxiliary-book print rows by reading the account, year, month, select text and where
 * text from the bus and passing them to GetAssistBookPlugin.getAssistBook. Any exception is
 * rethrown wrapped in a RuntimeException.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

public class AssistBookPrintPlugin  extends  AbstractTablePrintPlugin {

	public List<Map> orgData(AbstractForm form, DataMsgBus msgBus) {
		List<Map> assist_book = null;
		
		try
		{
		DbSvr db=this.getDbService();
		String acctId=msgBus.getString("cAcctGUID");
		String year=msgBus.getString("iYear");
		String month=msgBus.getString("iMonth");
		String itemWhere=msgBus.getString("cWhereSQL");
		String itemSelect=msgBus.getString("item_select");
	
		assist_book = new GetAssistBookPlugin().getAssistBook(db,acctId,year,month,itemSelect,itemWhere);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return assist_book;
	}

}
