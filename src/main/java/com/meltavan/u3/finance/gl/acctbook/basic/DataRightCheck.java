/*
 * Checks on submit that the account named on the bus is visible under data rights, and answers
 * 'false' through the form's return when it is not.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class DataRightCheck extends SqlPlugin implements SubmitListener {
	/**
	 * The check below runs only when acctCheck, set through setValue, is exactly the string
	 * 'true'.
	 */
	private String acctCheck;
	private String itemCheck;

	public void setValue(String name, String value) {
		if ("acctCheck".equals(name))
			this.acctCheck = value;
		else if ("itemCheck".equals(name))
			this.itemCheck = value;
	}

	@SuppressWarnings("unchecked")
	public void doSubmitAction(final AbstractForm form, final DataMsgBus bus) {
		try {
			if ("true".equals(acctCheck)) {
				Eso eso = createSql(
						"select count(*) from gl_account at where $equal(at.cGUID,cAcctGUID) and $equal(at.cCode,cAcctCode) ").getEso(bus);
				// The count runs after the data-right wrapping, so 0 covers both a missing account
				// and one outside the user's rights.
				eso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(
						eso);
				if (getDbService().exeEsoForNumber(eso).intValue() == 0) {
					// This exception lands in the catch below, as does any error from building or
					// running the query, and each case ends as the return 'false'.
					throw new RuntimeException();
				}
			}
			if ("true".equals(itemCheck)) {

			}

		} catch (Exception e) {
			form.setReturn("false");
		}
	}
}
