// Stand-in for the platform's SqlPlugin: a plug-in with the account database and the SQL definitions.
package com.meltavan.platform.core;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public abstract class SqlPlugin extends Plugin {
	public DbSvr getDbService() {
		return DbSvr.getDbService(null);
	}

	public DbSvr getDbService(String name) {
		return DbSvr.getDbService(name);
	}

	public SqlInfo createSqlWithId(String id) {
		return SqlInfo.createWithId(id);
	}

	public SqlInfo createSql(String sql) {
		return new SqlInfo(sql);
	}

	public void setValue(String name, String value) {
	}

	/** Submit hook; a plug-in that answers submit overrides it. */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
	}

	/** Form-created hook; a plug-in that answers form creation overrides it. */
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
	}

	/** The SQL that a list page runs for this plug-in; a plug-in that gives one overrides it. */
	public String getTempSql(DataMsgBus bus) {
		return null;
	}
}
