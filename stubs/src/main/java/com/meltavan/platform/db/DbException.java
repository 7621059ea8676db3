// Stand-in for the platform's unchecked database error: a failed statement, with its SQL.
package com.meltavan.platform.db;

public class DbException extends RuntimeException {
	public DbException(Throwable cause) {
		super(cause);
	}

	public DbException(Throwable cause, String sql) {
		super(cause.getMessage() + " [SQL: " + sql + "]", cause);
	}
}
