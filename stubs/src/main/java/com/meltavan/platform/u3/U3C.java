// Stand-in for the platform's U3C: the current account set and the database of any account set.
package com.meltavan.platform.u3;

import java.sql.SQLException;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

public class U3C {
	public static String getCurrentAccountId() {
		return SecurityService.getAccount();
	}

	public static DbSvr getAccountDbSvr(String accountId) throws SQLException {
		return DbSvr.getDbServiceWithDataSource(U3AccountDataSource.createDataSourceById(accountId));
	}
}
