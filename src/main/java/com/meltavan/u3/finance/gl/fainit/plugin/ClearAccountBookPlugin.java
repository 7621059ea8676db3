/*
 * Zeroes the nine year-debit, year-credit and opening quantity and amount columns of
 * GL_AccountBook on any submit action. It then runs COAfterDeleteLinePlugin.setParam with the same
 * database service.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class ClearAccountBookPlugin extends SqlPlugin implements
		SubmitListener {

	public void setValue(String property, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = this.getDbService();
		Crud crud = new Crud("GL_AccountBook");
		crud.define("iYearDebitQTY;iYearDebitAMT_F;iYearDebitAMT;iYearCreditQTY;iYearCreditAMT_F;iYearCreditAMT;iInitQTY;iInitAMT_F;iInitAMT",
				new Object[] { Double.valueOf(0), Double.valueOf(0),
						Double.valueOf(0), Double.valueOf(0), Double.valueOf(0), Double.valueOf(0), Double.valueOf(0), Double
						.valueOf(0), Double.valueOf(0) });
		
		// No condition is defined on the Crud, so, unlike the per-account variant, the update is
		// not limited to one cGUID.
		db.execute(crud.getUpdateEso());
		new COAfterDeleteLinePlugin().setParam(db);
	}
}
