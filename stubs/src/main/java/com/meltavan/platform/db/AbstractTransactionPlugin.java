// Stand-in for the platform's AbstractTransactionPlugin: a submit plug-in whose work runs in one
// database transaction, committed when doSubmitInTransaction returns and rolled back when it throws.
package com.meltavan.platform.db;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public abstract class AbstractTransactionPlugin extends SqlPlugin implements SubmitListener {
	public abstract void doSubmitInTransaction(AbstractForm form, DataMsgBus bus);

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = getDbService();
		try {
			db.beginTransaction();
			doSubmitInTransaction(form, bus);
			db.commit();
		} catch (RuntimeException e) {
			db.rollback();
			throw e;
		} catch (java.sql.SQLException e) {
			db.rollback();
			throw new DbException(e);
		}
	}
}
