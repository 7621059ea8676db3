/*
 * On submit, looks up iBookType for the account code in the "account" bus value and writes it to
 * the form widget cPatternGUID. A null or empty code returns before any query is run. setValue
 * does nothing.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class SetAcctPatternPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String control, String values) {
		
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		String acctcode=msg.getString("account");
		if(acctcode==null||acctcode.length()<=0)
			return;
		
		String cPatternGUID = this.getDbService().getStringResult("select iBookType from gl_account where cCode=?", new Object[]{acctcode});
		
		form.updateWidgetValue("cPatternGUID", cPatternGUID);
	}

}
