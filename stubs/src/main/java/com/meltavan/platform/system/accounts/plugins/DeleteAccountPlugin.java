// Stand-in for the platform's DeleteAccountPlugin: deletes the account set named by the bus value accid:
// its row in accinfo and everything in its own database.
package com.meltavan.platform.system.accounts.plugins;

import java.sql.SQLException;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbException;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class DeleteAccountPlugin extends SqlPlugin implements SubmitListener {
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String accId = bus.getString("accid");
		try {
			U3C.getAccountDbSvr(accId).update("drop all objects");
		} catch (SQLException e) {
			throw new DbException(e);
		}
		getDbService("xtdbsvr").update("delete from accinfo where accid = ?", new Object[] { accId });
	}
}
