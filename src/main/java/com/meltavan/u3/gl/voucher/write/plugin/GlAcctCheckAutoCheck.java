/*
 * Matches voucher lines that reduce an account's balance against lines that increase it, and
 * records each match. autoCheck finds the account by code and builds one query over posted lines
 * of that account and currency. It runs the query twice: once narrowed by the caller's condition
 * to get the lines to settle, and once unnarrowed to get the candidates. It then walks both lists
 * oldest first. writeCheck records each match and raises the line's check amounts both in the
 * database and in the in-memory row, so open() sees the new remainder at the next comparison. All
 * rows one call writes share a single check number.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import static com.meltavan.u3.finance.gl.acctcheck.util.AutoCheck.query;
import static com.meltavan.u3.finance.gl.acctcheck.util.AutoCheck.update;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 往来自动核销：存储过程 p_GL_AcctCheck_AutoCheck，作为数据库函数注册（db/schema.sql 的 CREATE ALIAS）。
 * 调用：exec p_GL_AcctCheck_AutoCheck 业务类型,科目编码,币种,条件,辅助核算字段,名称,核销人,核销时间
 * 业务类型第二位为1时按往来业务号(cTranNo)相同核销，否则不限业务号；条件(" and cTranNo='..'"
 * 或 " and cEntryGUID='..'")选出待核销的分录，即使余额减少的分录；按凭证日期先后与同一科目、币种、
 * 辅助核算的余额增加分录逐笔核销，写 GL_AcctCheck（每对两行，同一核销号），累加分录的核销金额。
 * 返回核销的笔数。与 p_GL_AcctAutoCheck（007 的 AutoCheck：整个科目的未核销往来、含往来初始数据、每对一个
 * 核销号）规则不同，只共用其 JDBC 帮助方法。
 */
public final class GlAcctCheckAutoCheck {

	private GlAcctCheckAutoCheck() {
	}

	public static int autoCheck(Connection conn, String busiType, String acctCode, String curGUID, String where,
			String itemFields, String name, String checker, String checkDate) throws SQLException {
		// An unknown account code returns 0 and writes nothing. Row keys are read in lower case
		// here and throughout the class.
		List<Map<String, Object>> acct = query(conn, "select cGUID,iBalanceDir from GL_Account where cCode=?",
				new Object[] { acctCode });
		if (acct.isEmpty()) {
			return 0;
		}
		String acctGUID = (String) acct.get(0).get("cguid");
		int dir = ((Number) acct.get(0).get("ibalancedir")).intValue();
		// 调用方把 cIDFieldName 中的 GUID 换成了 Code，分录上按 GUID 字段比较
		List<String> items = new ArrayList<String>();
		// A null or blank list means lines match on account, currency and, optionally, transaction
		// number only. Every "Code" in a name is replaced, so "cDeptCode" becomes "cDeptGUID".
		if (itemFields != null) {
			for (String f : itemFields.split(",")) {
				if (f.trim().length() > 0) {
					items.add(f.trim().replaceAll("Code", "GUID"));
				}
			}
		}
		String cond = where == null ? "" : where;
		// iAMT is the line's signed net, debit minus credit, so a credit of 80 gives -80. Wrapping
		// the select as t lets the caller's condition use aliases such as cEntryGUID, and "1=1"
		// lets that condition start with " and".
		StringBuilder sql = new StringBuilder("select * from (select l.cGUID cEntryGUID,l.cVouGUID,l.cTranNo,l.iCurRate,")
				.append("l.iDebitAMT-l.iCreditAMT iAMT,l.iDebitAMT_F-l.iCreditAMT_F iAMT_F,")
				.append("coalesce(l.iCheckAMT,0) iCheckAMT,coalesce(l.iCheckAMT_F,0) iCheckAMT_F,v.dVouDate");
		for (String f : items) {
			sql.append(",l.").append(f);
		}
		sql.append(" from GL_VoucherLine l join GL_Voucher v on v.cGUID=l.cVouGUID")
				.append(" where v.iStatus=1 and l.cAcctGUID=? and l.cCurGUID=?) t where 1=1 ");
		String base = sql.toString();
		String order = " order by dVouDate,cEntryGUID";
		Object[] params = new Object[] { acctGUID, curGUID };

		// Both lists are ordered by voucher date, then entry GUID, so the oldest lines are settled
		// and consumed first.
		List<Map<String, Object>> settling = query(conn, base + cond + order, params);
		// sameTran is true only when the last character of busiType is '1'.
		boolean sameTran = busiType != null && busiType.endsWith("1");
		// The candidate maps live for the whole call, so amounts settled against a candidate
		// shrink what later settling lines can take from it.
		List<Map<String, Object>> opposite = query(conn, base + order, params);
		int pairs = 0;
		long checkNo = 0;
		for (Map<String, Object> s : settling) {
			// A line is settled only if its sign opposes the balance direction. With dir 1, an
			// iAMT of -50 gives -1 and is kept, while positive and zero amounts are skipped.
			if (dir * ((BigDecimal) s.get("iamt")).signum() >= 0) {
				continue;
			}
			for (Map<String, Object> o : opposite) {
				// A candidate must strictly increase the balance and carry equal non-null values
				// in every assist field. Under sameTran it also needs the same transaction number,
				// so a settling line without one matches nothing.
				if (dir * ((BigDecimal) o.get("iamt")).signum() <= 0 || !sameItems(s, o, items)
						|| sameTran && (s.get("ctranno") == null || !s.get("ctranno").equals(o.get("ctranno")))) {
					continue;
				}
				// Each pair settles the smaller remainder, taking local and foreign amounts
				// separately. For example, 30 left against 50 settles 30 and leaves 20 on the
				// candidate.
				BigDecimal amt = open(s, "").min(open(o, ""));
				BigDecimal amtF = open(s, "_f").min(open(o, "_f"));
				if (amt.signum() == 0 && amtF.signum() == 0) {
					continue;
				}
				// The number is fetched as the highest iCheckNo plus 1, only when the first pair
				// is found, and is reused for every later pair.
				if (checkNo == 0) {
					List<Map<String, Object>> no = query(conn,
							"select coalesce(max(iCheckNo),0)+1 as iCheckNo from GL_AcctCheck", new Object[0]);
					checkNo = ((Number) no.get(0).get("icheckno")).longValue();
				}
				writeCheck(conn, s, 1, amt, amtF, checkNo, acctGUID, curGUID, busiType, checker, checkDate, items);
				writeCheck(conn, o, -1, amt, amtF, checkNo, acctGUID, curGUID, busiType, checker, checkDate, items);
				pairs++;
				// Scanning moves on to the next settling line once both of its remainders reach
				// zero.
				if (open(s, "").signum() == 0 && open(s, "_f").signum() == 0) {
					break;
				}
			}
		}
		return pairs;
	}

	/** 分录未核销的金额（绝对值） */
	private static BigDecimal open(Map<String, Object> line, String suffix) {
		// Check amounts carry the line's sign, so iAMT -80 with iCheckAMT -30 leaves 50.
		return ((BigDecimal) line.get("iamt" + suffix)).subtract((BigDecimal) line.get("icheckamt" + suffix)).abs();
	}

	private static boolean sameItems(Map<String, Object> a, Map<String, Object> b, List<String> items) {
		for (String f : items) {
			Object va = a.get(f.toLowerCase());
			// A null on the first row fails the match even when the second row's value is also
			// null.
			if (va == null || !va.equals(b.get(f.toLowerCase()))) {
				return false;
			}
		}
		return true;
	}

	/** 写一行核销记录，并把核销金额（与分录同号）累加到分录上 */
	private static void writeCheck(Connection conn, Map<String, Object> line, int checkDir, BigDecimal amt,
			BigDecimal amtF, long checkNo, String acctGUID, String curGUID, String busiType, String checker,
			String checkDate, List<String> items) throws SQLException {
		// The settled amount takes the line's sign, local and foreign each from their own column,
		// so a credit line builds up negative check amounts.
		BigDecimal sAmt = ((BigDecimal) line.get("iamt")).signum() < 0 ? amt.negate() : amt;
		BigDecimal sAmtF = ((BigDecimal) line.get("iamt_f")).signum() < 0 ? amtF.negate() : amtF;
		String stamp = String.valueOf(System.nanoTime());
		StringBuilder cols = new StringBuilder("cGUID,iCheckNo,cVouGUID,cEntryGUID,cAcctGUID,cCurGUID,iCurRate,cTranNo,")
				.append("dCheckDate,cCheckerGUID,iCheckAMT_F,iCheckAMT,iInitBalance,iStatus,iCheckAMTDir,cDefine1,cTimeStamp");
		// The literals put 0 in iInitBalance and 1 in iStatus, so the values list skips those two
		// columns and must follow the remaining column order.
		StringBuilder marks = new StringBuilder("?,?,?,?,?,?,?,?,?,?,?,?,0,1,?,?,?");
		List<Object> values = new ArrayList<Object>();
		values.add(UUID.randomUUID().toString());
		values.add(Long.valueOf(checkNo));
		values.add(line.get("cvouguid"));
		values.add(line.get("centryguid"));
		values.add(acctGUID);
		values.add(curGUID);
		values.add(line.get("icurrate"));
		values.add(line.get("ctranno"));
		values.add(checkDate);
		values.add(checker);
		values.add(sAmtF);
		values.add(sAmt);
		values.add(Integer.valueOf(checkDir));
		values.add(busiType);
		values.add(stamp);
		for (String f : items) {
			cols.append(',').append(f);
			marks.append(",?");
			values.add(line.get(f.toLowerCase()));
		}
		update(conn, "insert into GL_AcctCheck (" + cols + ") values (" + marks + ")", values.toArray());
		update(conn, "update GL_VoucherLine set iCheckAMT=coalesce(iCheckAMT,0)+?,iCheckAMT_F=coalesce(iCheckAMT_F,0)+?,"
				+ "cTimeStamp=? where cGUID=?", new Object[] { sAmt, sAmtF, stamp, line.get("centryguid") });
		// Updating the map keeps open() in step with what was just written, without rereading the
		// line.
		line.put("icheckamt", ((BigDecimal) line.get("icheckamt")).add(sAmt));
		line.put("icheckamt_f", ((BigDecimal) line.get("icheckamt_f")).add(sAmtF));
	}
}
