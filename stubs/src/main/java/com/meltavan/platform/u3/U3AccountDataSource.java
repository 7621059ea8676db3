// Stand-in for the platform's U3AccountDataSource: the data source of an account set. The current
// account set is the db.url database; another one, id X, is db.url.account_X when set, else the
// db.url database named with the suffix _X (created with the schema on first use).
package com.meltavan.platform.u3;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

public class U3AccountDataSource {
	public static DataSource createDataSourceById(String accountId) {
		String url;
		if (accountId == null || accountId.equals(SecurityService.getAccount())) {
			url = DbSvr.url(null);
		} else if (System.getProperty("db.url.account_" + accountId) != null) {
			url = DbSvr.url("account_" + accountId);
		} else {
			String base = DbSvr.url(null);
			int semi = base.indexOf(';');
			url = base.substring(0, semi) + "_" + accountId + base.substring(semi);
		}
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(url);
		return ds;
	}

	public static void removeDataSource(String accountId) {
	}
}
