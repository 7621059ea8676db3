// Stand-in for the platform's CreateAccountPlugin: creates an account set from the bus values accid and
// accname: its row in the system table accinfo (accid, accname, dbname) and its own database, which
// gets the schema on first connect (see U3AccountDataSource).
package com.meltavan.platform.system.accounts.plugins;

import java.sql.SQLException;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbException;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class CreateAccountPlugin extends SqlPlugin implements SubmitListener {
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String accId = bus.getString("accid");
		getDbService("xtdbsvr").update("insert into accinfo (accid, accname, dbname) values (?, ?, ?)",
				new Object[] { accId, bus.getString("accname"), "u3_" + accId });
		try {
			U3C.getAccountDbSvr(accId).getConnection();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
}
