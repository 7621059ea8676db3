/*
 * After contact lines are deleted, recalculates the assist book, then the account's book, then
 * parent accounts under the root code, in that order. It then sets GL_Param_IsIniCheckDetail to
 * "y" when count query 38 returns zero. Any failure is printed and replaced by CodeException
 * finance_gl_fainit_04.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.AcctBookService;

public class COAfterDeleteLinePlugin extends SqlPlugin implements SubmitListener {
	private DbSvr db;

	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			db = this.getDbService();

			String cAssistBookGUID = bus.getString("cAssistBookGUID");
			String cAcctGUID = bus.getString("cAcctGUID");
			// cRootGUID holds a code, not a key: the text of cFullCode before its first '.', for
			// example "1122" from "1122.01".
			String cRootGUID = db
				.getStringResult("select top 1 substring(cFullCode,0,charindex('.',cFullCode)) cRootCode from GL_Account where cGUID=?"
					, new Object[] { cAcctGUID });
			AcctBookService.recalculateAssisBook(db, cAssistBookGUID);
			AcctBookService.recalculateAcctBook(db, cAcctGUID);
			AcctBookService.updateParent(db, cRootGUID);
			// Passing null makes setParam use the db field assigned above.
			setParam(null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CodeException("finance_gl_fainit_04");
		}
	}
	/**
	 * When called with null outside doSubmitAction, the db field must already be set.
	 */
	public void setParam(DbSvr db) {
		if(db == null)
			db = this.db;
		if (db.queryForNumber("finance_gl_fainit_search.38")
				.intValue() == 0) {
			db.execute("finance_gl_fainit_update.7"
					, new Object[] { "y", "GL_Param_IsIniCheckDetail" });
		}
	}
}
