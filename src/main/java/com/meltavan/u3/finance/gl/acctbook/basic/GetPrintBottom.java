/*
 * Builds a print-footer line from the session user name, a queried company name and the login
 * date, and writes it to the printbottom widget when the form opens.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

public class GetPrintBottom extends SqlPlugin implements FormCreateListener {
	private String user = "";
	private String company = "";
	private String date = "";

	public void setValue(String property, String value) {
	}

	public void onFormCreate(AbstractForm form, DataMsgBus bean) {
		user = bean.getInSession("name") == null ? "" : bean.getInSession("name").toString();
		company = getDbService().exeEsoForString(createSqlWithId("finance_gl_acctbook_basic.getCompany").getEso(bean));
		// If the query yields no company, the account name is used.
		company = (company == null) ? SecurityService.getAccountName() : company;
		date = SecurityService.getLoginDate().toLocaleString();
		// Keeps only the text before the first space, which is the date part of the locale string.
		date = date.substring(0, date.indexOf(" "));
		form.updateWidgetValue("printbottom", "公司:" + company + "; 制单:" + user + "; 日期:" + date);
	}

}
