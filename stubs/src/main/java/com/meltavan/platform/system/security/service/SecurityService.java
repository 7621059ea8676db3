// Stand-in for the platform's SecurityService: the logged-in user and account set, from system properties
// (u3.user.guid, u3.user.name, u3.account.id, u3.account.name, u3.login.date yyyy-MM-dd) with plain defaults.
// securityCheck is the platform's licence/permission check: this stand-in always refuses it.
package com.meltavan.platform.system.security.service;

import java.security.MessageDigest;
import java.util.Date;

public class SecurityService {
	public static String getId() {
		return System.getProperty("u3.user.guid", "U0001");
	}

	/** The user's id (as getId; the platform's user id, which the callers store as creator, poster, cashier). */
	public static String getUserId() {
		return getId();
	}

	public static String getName() {
		return System.getProperty("u3.user.name", "admin");
	}

	public static String getIP() {
		return "127.0.0.1";
	}

	public static String getAccount() {
		return System.getProperty("u3.account.id", "001");
	}

	public static String getAccountName() {
		return System.getProperty("u3.account.name", "Demo");
	}

	public static Date getLoginDate() {
		String d = System.getProperty("u3.login.date");
		return d == null ? new Date() : java.sql.Date.valueOf(d);
	}

	public static void securityCheck(String actionId) {
		throw new SecurityException("licence check refused for " + actionId);
	}

	/** MD5 of the password in hex, as the user table stores it. */
	public static String encodePassword(String password) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest((password == null ? "" : password).getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
