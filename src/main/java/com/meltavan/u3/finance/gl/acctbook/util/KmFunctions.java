/*
 * Looks up GL_Account rows for a comma-separated list of account cGUIDs and joins one text value
 * per found row with sep. The public methods differ only in the SQL column expression they pass to
 * join, which runs one prepared statement per id.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 明细账对方科目的数据库函数(dbo.fn_getKmCodes, fn_getKmCodeNames2, fn_getKmCodeFullNames3):
 * 由逗号分隔的科目cGUID串得到科目编码、编码+名称或编码+全称, 以sep连接.
 */
public class KmFunctions {

	public static String getKmCodes(Connection conn, String acctGUIDs, String sep) throws SQLException {
		return join(conn, acctGUIDs, sep, "cCode");
	}

	public static String getKmCodeNames2(Connection conn, String acctGUIDs, String sep) throws SQLException {
		return join(conn, acctGUIDs, sep, "cCode + ' ' + cName");
	}

	public static String getKmCodeFullNames3(Connection conn, String acctGUIDs, String sep, String vouGUID) throws SQLException {
		return join(conn, acctGUIDs, sep, "cCode + ' ' + cFullName");
	}

	private static String join(Connection conn, String acctGUIDs, String sep, String column) throws SQLException {
		// Null or blank input returns null, not an empty string.
		if (acctGUIDs == null || acctGUIDs.trim().length() == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		PreparedStatement ps = conn.prepareStatement("select " + column + " from GL_Account where cGUID = ?");
		try {
			// Ids are trimmed, and an id with no row is skipped: for "a,b,c" with b missing, the
			// result is a's value, sep, then c's value.
			for (String guid : acctGUIDs.split(",")) {
				ps.setString(1, guid.trim());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					// The separator goes only before the second and later values.
					sb.append(sb.length() > 0 ? sep : "").append(rs.getString(1));
				}
				rs.close();
			}
		} finally {
			ps.close();
		}
		return sb.toString();
	}
}
