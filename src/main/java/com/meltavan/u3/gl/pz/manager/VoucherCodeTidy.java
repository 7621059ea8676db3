/*
 * Reads every matching voucher GUID into a list and closes that query before any code is
 * rewritten. It then updates each voucher's code one row at a time and writes the count into the
 * counter row, inserting that row when the update finds none.
 */
package com.meltavan.u3.gl.pz.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 整理凭证断号：存储过程 P_GL_VoucherCodeTidy，作为数据库函数注册（db/schema.sql 的 CREATE ALIAS）。
 * 调用：exec P_GL_VoucherCodeTidy 年,月,凭证字GUID
 * 该期间该凭证字的凭证（iStatus 1 正常、2 作废）按原凭证号顺序重新编为 1..n，
 * 凭证号计数器 PT_SequenceKeyTable（name=pzcode_凭证字_年月）置为 n。返回凭证张数。
 */
public final class VoucherCodeTidy {

	private VoucherCodeTidy() {
	}

	public static int tidy(Connection conn, int iYear, int iMonth, String cVouTypeGUID) throws SQLException {
		List<String> guids = new ArrayList<String>();
		// cCode is cast to int so that 2 sorts before 10; dVouDate and then cGUID break ties
		// between equal numbers, so the order is fixed.
		PreparedStatement ps = conn.prepareStatement("select cGUID from GL_Voucher where (iStatus=1 or iStatus=2)"
				+ " and iYear=? and iMonth=? and cVouTypeGUID=? order by cast(cCode as int),dVouDate,cGUID");
		try {
			ps.setInt(1, iYear);
			ps.setInt(2, iMonth);
			ps.setString(3, cVouTypeGUID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				guids.add(rs.getString(1));
			}
		} finally {
			ps.close();
		}
		ps = conn.prepareStatement("update GL_Voucher set cCode=? where cGUID=?");
		try {
			for (int i = 0; i < guids.size(); i++) {
				// The list position is zero-based, so the first voucher gets code "1" and the last
				// gets the list size.
				ps.setString(1, String.valueOf(i + 1));
				ps.setString(2, guids.get(i));
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
		// Year and month are appended with no separator or padding, so month 3 gives a suffix like
		// "_YYYY3" and month 12 gives "_YYYY12".
		String key = "pzcode_" + cVouTypeGUID + "_" + iYear + iMonth;
		ps = conn.prepareStatement("update PT_SequenceKeyTable set currvalue=? where name=?");
		try {
			ps.setInt(1, guids.size());
			ps.setString(2, key);
			// Zero updated rows means the counter does not exist yet, so it is inserted with the
			// same value, which is 0 when no vouchers matched.
			if (ps.executeUpdate() == 0) {
				PreparedStatement ins = conn.prepareStatement("insert into PT_SequenceKeyTable (name,currvalue) values (?,?)");
				try {
					ins.setString(1, key);
					ins.setInt(2, guids.size());
					ins.executeUpdate();
				} finally {
					ins.close();
				}
			}
		} finally {
			ps.close();
		}
		return guids.size();
	}
}
