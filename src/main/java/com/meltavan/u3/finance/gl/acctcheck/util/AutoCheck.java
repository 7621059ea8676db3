/*
 * Runs automatic write-off matching on one JDBC connection supplied by the caller. Nothing here
 * commits or rolls back, so the caller keeps control of the transaction. autoCheck loads the open
 * items in date and transaction-number order, groups them into debit and credit lists, and walks
 * each group with two indexes, calling write for both rows of every pair. write inserts the check
 * record, adds the matched amount to the source row, and lowers the remaining amounts in the
 * in-memory row, which is what lets the matching loop advance.
 */
package com.meltavan.u3.finance.gl.acctcheck.util;

import com.meltavan.platform.keygen.SimpleKey;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 自动核销（存储过程 p_GL_AcctAutoCheck）：科目、币种下未核销完的往来，按核算项目（calItemOrder 的编码字段）
 * 分组，核销策略 cCheckPly 为 "21" 时还须往来业务号相同；组内借贷两方按业务日期先后逐笔核销，每对写两条
 * GL_AcctCheck（同一核销号，cDefine1 为策略），并回写凭证行或往来初始数据的已核销金额。返回核销的对数。
 */
public class AutoCheck {

	public static int autoCheck(Connection conn, String acctCode, String curGUID, String itemOrder, String checkDate, String ply,
			String userId) throws SQLException {
		// A blank itemOrder yields no codes, so every row falls into one group unless strategy 21
		// adds the transaction number.
		String[] codes = itemOrder == null || itemOrder.trim().length() == 0 ? new String[0] : itemOrder.split(",");
		Map<String, List<Map<String, Object>>[]> groups = new LinkedHashMap<String, List<Map<String, Object>>[]>();
		for (Map<String, Object> row : query(conn, "select * from v_GL_AC_AcctCheckInit_u_Voucher where cAcctCode = ? and cCurGUID = ?"
				+ " and iCheckAMT_F <> 0 order by dTranDate, cTranNo", acctCode, curGUID)) {
			StringBuilder key = new StringBuilder();
			for (String code : codes) {
				// Columns are looked up in lower case because query lowercases labels, and an
				// absent column adds the text null. Example: codes cDeptCode,cPersonCode give keys
				// such as D01|P07|.
				key.append(row.get(code.trim().toLowerCase())).append('|');
			}
			if ("21".equals(ply)) {
				key.append(row.get("ctranno"));
			}
			List<Map<String, Object>>[] sides = groups.get(key.toString());
			if (sides == null) {
				sides = new List[] { new ArrayList<Map<String, Object>>(), new ArrayList<Map<String, Object>>() };
				groups.put(key.toString(), sides);
			}
			// A direction above zero goes to side 0 (debit) and anything else to side 1 (credit).
			// The LinkedHashMap keeps groups in the order of their first row.
			sides[((Number) row.get("icheckamtdir")).intValue() > 0 ? 0 : 1].add(row);
		}
		int pairs = 0;
		// An empty table gives 0, so the first pair gets check number 1; both rows of a pair share
		// that number.
		Number last = (Number) query(conn, "select isnull(max(iCheckNo), 0) n from GL_AcctCheck").get(0).get("n");
		int checkNo = last.intValue();
		for (List<Map<String, Object>>[] sides : groups.values()) {
			int d = 0, c = 0;
			// Rows left over on the longer side stay unmatched.
			while (d < sides[0].size() && c < sides[1].size()) {
				Map<String, Object> dr = sides[0].get(d), cr = sides[1].get(c);
				// Each pair takes the smaller remaining amount, worked out separately for foreign
				// and local currency. Example: a debit of 100 against a credit of 60 checks 60.
				// The credit drops to 0 and c advances, while the debit keeps 40 for the next
				// credit.
				BigDecimal amtF = abs(dr, "icheckamt_f").min(abs(cr, "icheckamt_f"));
				BigDecimal amt = abs(dr, "icheckamt").min(abs(cr, "icheckamt"));
				checkNo++;
				pairs++;
				for (Map<String, Object> item : new Map[] { dr, cr }) {
					write(conn, item, checkNo, amtF, amt, codes, checkDate, ply, userId);
				}
				// An index moves only when its row's foreign-currency remainder reaches zero; on
				// an exact match both indexes move.
				if (abs(dr, "icheckamt_f").signum() == 0) {
					d++;
				}
				if (abs(cr, "icheckamt_f").signum() == 0) {
					c++;
				}
			}
		}
		return pairs;
	}

	/** 一方的核销记录（金额带该笔往来的符号），及其已核销金额的回写。 */
	private static void write(Connection conn, Map<String, Object> item, int checkNo, BigDecimal amtF, BigDecimal amt, String[] codes,
			String checkDate, String ply, String userId) throws SQLException {
		// The sign of the original amount iamt_f is applied to both matched amounts, so a negative
		// entry records and subtracts negative values.
		BigDecimal sign = new BigDecimal(((BigDecimal) item.get("iamt_f")).signum() < 0 ? -1 : 1);
		// The same stamp goes on the inserted check row and on the updated source row.
		String stamp = Long.toString(System.nanoTime());
		StringBuilder fields = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		// These seventeen values must stay in the order of the fixed column list in the insert
		// below.
		for (Object v : new Object[] { SimpleKey.getInstance().genKey(), checkNo, item.get("cvouguid"), item.get("centryguid"),
				item.get("cacctguid"), item.get("ccurguid"), item.get("icurrate"), item.get("ctranno"), checkDate, userId,
				amtF.multiply(sign), amt.multiply(sign), item.get("iinitbalance"), 1, item.get("icheckamtdir"), ply, stamp }) {
			params.add(v);
		}
		for (String code : codes) {
			// Each item code maps to its GUID column, for example cDeptCode to cDeptGUID. The
			// value is read from the row by its lowercase name and added after the fixed columns.
			String guid = code.trim().replace("Code", "GUID");
			fields.append(',').append(guid);
			params.add(item.get(guid.toLowerCase()));
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		update(conn, "insert into GL_AcctCheck (cGUID,iCheckNo,cVouGUID,cEntryGUID,cAcctGUID,cCurGUID,iCurRate,cTranNo,dCheckDate,cCheckerGUID,"
				+ "iCheckAMT_F,iCheckAMT,iInitBalance,iStatus,iCheckAMTDir,cDefine1,cTimeStamp" + fields + ") values (" + marks + ")", params.toArray());
		// An iInitBalance of 0 means the entry came from a voucher line; any other value means
		// opening data. Either row is found by its entry GUID.
		String table = ((Number) item.get("iinitbalance")).intValue() == 0 ? "GL_VoucherLine" : "GL_AcctCheckInit";
		update(conn, "update " + table + " set iCheckAMT = isnull(iCheckAMT, 0) + ?, iCheckAMT_F = isnull(iCheckAMT_F, 0) + ?, cTimeStamp = ?"
				+ " where cGUID = ?", new Object[] { amt.multiply(sign), amtF.multiply(sign), stamp, item.get("centryguid") });
		// Lowering the in-memory remainder is what lets autoCheck see a row as used up.
		item.put("icheckamt", ((BigDecimal) item.get("icheckamt")).subtract(amt.multiply(sign)));
		item.put("icheckamt_f", ((BigDecimal) item.get("icheckamt_f")).subtract(amtF.multiply(sign)));
	}

	private static BigDecimal abs(Map<String, Object> row, String key) {
		return ((BigDecimal) row.get(key)).abs();
	}

	/** 行以小写列名为键（也供 p_GL_AcctCheck_AutoCheck 使用） */
	public static List<Map<String, Object>> query(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// When labels repeat, the last column's value wins.
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			ps.close();
		}
	}

	public static void update(Connection conn, String sql, Object[] params) throws SQLException {
		// The statement is closed in finally even on failure; the connection stays open.
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
