// Stand-in for the platform's BusinessKeyMgr: makes named counters (SimpleKeys) on a database.
package com.meltavan.platform.keygen;

import com.meltavan.platform.db.DbSvr;

public class BusinessKeyMgr {
	private DbSvr dbsvr;

	public void setDbsvr(DbSvr dbsvr) {
		this.dbsvr = dbsvr;
	}

	public SimpleKey createSimpleKey(String name, int width) {
		return new SimpleKey(dbsvr == null ? DbSvr.getDbService(null) : dbsvr, name, width);
	}
}
