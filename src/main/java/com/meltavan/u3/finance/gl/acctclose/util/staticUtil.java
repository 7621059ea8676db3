/*
 * Holds one shared DbSvr, obtained from DbSvr.getDbService(null), as a public static field.
 */
package com.meltavan.u3.finance.gl.acctclose.util;

import com.meltavan.platform.db.DbSvr;

public final class staticUtil {
	public static DbSvr db=DbSvr.getDbService(null);
}
