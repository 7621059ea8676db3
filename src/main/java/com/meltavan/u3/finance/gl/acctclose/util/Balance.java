/*
 * Compares figures in three ways: fcBalance checks parent accounts against their child totals,
 * formulaBalance checks that ending balances sum to zero, and dcYearBalance and dcMonthEndBalance
 * check that debit and credit sides are equal. Each comparison uses MathUtil.compareBigDecimal
 * with INT_TYPE_CUR, and a result of zero counts as equal. getResultMap gathers the raw numbers
 * these checks use into one map. Each method except getUnBalanceVoucher has a two-argument
 * overload that passes the default service. getUnBalanceVoucher takes no DbSvr and always uses the
 * default service.
 */
package com.meltavan.u3.finance.gl.acctclose.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Closing checks that return display text. Each but fcBalance catches and prints exceptions,
 * returning whatever was built so far; fcBalance, whose empty text means balanced, rethrows them. A
 * null DbSvr falls back to the default service.
 */
public class Balance {
	public static String fcBalance(int year, int month) {
		return fcBalance(year, month, DbSvr.getDbService(null));
	}

	/**
	 * 比较父级科目与其子级科目的合计值，返回值 空：平
	 */
	public static String fcBalance(int year, int month, DbSvr svr) {
		// Holds the mismatch messages. It stays empty when every parent matches its children.
		String str = "";
		BigDecimal fIniAmt = BigDecimal.ZERO;// 年初余额
		BigDecimal fLDAmt = BigDecimal.ZERO;// 本年借方金额
		BigDecimal fLCAmt = BigDecimal.ZERO;// 本年贷方金额
		BigDecimal fBLDAmt = BigDecimal.ZERO;// 本期借方金额
		BigDecimal fBLCAmt = BigDecimal.ZERO;// 本期贷方金额
		BigDecimal fIDebAmt = BigDecimal.ZERO;
		BigDecimal fICreAmt = BigDecimal.ZERO;
		BigDecimal fDebQty = BigDecimal.ZERO;
		BigDecimal fCreQty = BigDecimal.ZERO;
		BigDecimal fICreQty = BigDecimal.ZERO;
		try {
			if (svr == null) {
				svr = DbSvr.getDbService(null);
			}
			MathUtil mu = MathUtil.getMathUtil();
			SqlInfo sqlParet = SqlInfo
					.createWithId("finance_gl_acctclose_search.7");
			SqlInfo sqlChildren = SqlInfo
					.createWithId("finance_gl_acctclose_search.8");

			// Query 7 returns the parent accounts and query 8 returns the child totals, both for
			// the given year and month.
			List<Map> listParet = svr.getListResult(sqlParet.getRawSql(),
					new Object[] { year, month });
			List<Map> listChildren = svr.getListResult(sqlChildren.getRawSql(),
					new Object[] { year, month });

			// Parents are keyed by cAcctGUID so that each child total can find its parent through
			// cParentID. If two rows share a GUID, the later one wins.
			Map<String, Map> lMap = new HashMap<String, Map>();
			for (Map map : listParet) {
				lMap.put((String) map.get("cAcctGUID"), map);
			}

			for (Map map : listChildren) {

				// 子级合计行对应的父级科目
				Map mapchild = lMap.get((String) map.get("cParentID"));
				// Child totals with no matching parent row produce no message.
				if (mapchild == null)
					continue;
				BigDecimal childIniAmt = (BigDecimal) map.get("iInitAMT");
				BigDecimal childLDAmt = (BigDecimal) map.get("iYearDebitAMT");
				BigDecimal childLCAmt = (BigDecimal) map.get("iYearCreditAMT");
				BigDecimal childBLDAmt = (BigDecimal) map.get("iDebitAMT");
				BigDecimal childBLCAmt = (BigDecimal) map.get("iCreditAMT");
				BigDecimal parentIniAmt = (BigDecimal) mapchild.get("iInitAMT");
				BigDecimal parentLDAmt = (BigDecimal) mapchild.get("iYearDebitAMT");
				BigDecimal parentLCAmt = (BigDecimal) mapchild.get("iYearCreditAMT");
				BigDecimal parentBLDAmt = (BigDecimal) mapchild.get("iDebitAMT");
				BigDecimal parentBLCAmt = (BigDecimal) mapchild.get("iCreditAMT");

				// Each of the five amounts is checked on its own, so one parent can add up to five
				// messages. Each message fills the template's cName and cCode with the parent's
				// name and code.
				if (mu.compareBigDecimal(parentIniAmt, childIniAmt, Constants.INT_TYPE_CUR) != 0) {
					String strError = Constants.STR_ERROR_BALANCE_INITAMT
							.replace("cName",
									mapchild.get("cName").toString()).replace("cCode",mapchild.get("cCode").toString());
					// "<br>" is added only between messages, so the text never starts with one.
					if (str.length() > 0)
						str += "<br>";
					str += strError;
				}
				if (mu.compareBigDecimal(parentLDAmt, childLDAmt, Constants.INT_TYPE_CUR) != 0) {
					String strError = Constants.STR_ERROR_BALANCE_YEARDEBITAMT
							.replace("cName",
									mapchild.get("cName").toString()).replace("cCode",mapchild.get("cCode").toString());
					if (str.length() > 0)
						str += "<br>";
					str += strError;
				}

				if (mu.compareBigDecimal(parentLCAmt, childLCAmt, Constants.INT_TYPE_CUR) != 0) {
					String strError = Constants.STR_ERROR_BALANCE_YEARCREDITAMT
							.replace("cName",
									mapchild.get("cName").toString()).replace("cCode",mapchild.get("cCode").toString());
					if (str.length() > 0)
						str += "<br>";
					str += strError;
				}

				if (mu.compareBigDecimal(parentBLDAmt, childBLDAmt, Constants.INT_TYPE_CUR) != 0) {
					String strError = Constants.STR_ERROR_BALANCE_DEBITAMT
							.replace("cName",
									mapchild.get("cName").toString()).replace("cCode",mapchild.get("cCode").toString());
					if (str.length() > 0)
						str += "<br>";
					str += strError;
				}

				if (mu.compareBigDecimal(parentBLCAmt, childBLCAmt, Constants.INT_TYPE_CUR) != 0) {
					String strError = Constants.STR_ERROR_BALANCE_CREDITAMT
							.replace("cName",
									mapchild.get("cName").toString()).replace("cCode",mapchild.get("cCode").toString());
					if (str.length() > 0)
						str += "<br>";
					str += strError;
				}
			}
		} catch (Exception e) {
			// Any failure, checked or not, is wrapped and rethrown, so a caller never mistakes a
			// failed check for an empty, balanced result.
			throw new RuntimeException(e);
		}

		return str;
	}

	public static String formulaBalance(int year, int month) {
		return formulaBalance(year, month, DbSvr.getDbService(null));
	}

	/**
	 * 等式平衡检查
	 */
	public static String formulaBalance(int year, int month, DbSvr svr) {
		String s = "";
		try {
			if (svr == null) {
				svr = DbSvr.getDbService(null);
			}
			MathUtil mu = MathUtil.getMathUtil();
			List<Map> lListcAcctCode = svr.queryForList(
					"finance_gl_acctclose_search.9_2", new Object[] { year,
							month });
			// Null sums are skipped. For example, ending amounts 500 and -500 add up to 0, which
			// gives "="; any other total gives "≠". If the query fails, the result is "".
			BigDecimal fSum = new BigDecimal(0);
			for (Map map : lListcAcctCode) {
				if (map.get("sum_iEndAMT") != null) {
					fSum = fSum.add((BigDecimal) map.get("sum_iEndAMT"));
				}
			}
			if (mu.compareBigDecimal(fSum, BigDecimal.ZERO, Constants.INT_TYPE_CUR) == 0) {
				s = "=";
			} else {
				s = "≠";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static String dcYearBalance(int year, int month) {
		return dcYearBalance(year, month, DbSvr.getDbService(null));
	}

	public static String dcYearBalance(int year, int month, DbSvr svr) {
		String s = "";
		try {
			if (svr == null) {
				svr = DbSvr.getDbService(null);
			}
			MathUtil mu = MathUtil.getMathUtil();
			SqlInfo sql = SqlInfo
					.createWithId("finance_gl_acctclose_search.11");
			// If no record comes back, both sides stay zero and the equal text is returned.
			Map map = svr.getOneRecorder(sql.getRawSql(), new Object[] { year,
					month });
			
			BigDecimal debitAmt = new BigDecimal(0);
			BigDecimal creditAmt = new BigDecimal(0);
			if (map != null) {
				if (map.get("sum_iYearDebitAMT") != null) {
					debitAmt = (BigDecimal) map.get("sum_iYearDebitAMT");
				}
				if (map.get("sum_iYearCreditAMT") != null) {
					creditAmt = (BigDecimal) map.get("sum_iYearCreditAMT");
				}

			}
			if (mu.compareBigDecimal(debitAmt, creditAmt, Constants.INT_TYPE_CUR) == 0) {
				s = Constants.STR_BALANCE_YEARDC_EQUAL;
			} else {
				// The unequal text ends with the absolute difference in currency format. For
				// example, debit 1200 and credit 1000 append 200 formatted.
				DecimalFormat df = Formater.getCurrFormater();
				s = Constants.STR_BALANCE_YEARDC_UNEQUAL
						+ (df.format(debitAmt.subtract(creditAmt).abs()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static String dcMonthEndBalance(int year, int month) {
		return dcMonthEndBalance(year, month, DbSvr.getDbService(null));
	}

	/**
	 * 期末余额借贷平衡
	 */
	public static String dcMonthEndBalance(int year, int month, DbSvr svr) {
		String s = "";
		try {
			if (svr == null) {
				svr = DbSvr.getDbService(null);
			}
			MathUtil mu = MathUtil.getMathUtil();
			// Query 10 runs twice: -1 as the first argument gives crenidtAmt and 1 gives debitAmt.
			BigDecimal crenidtAmt = (BigDecimal) svr.queryForNumber(
					"finance_gl_acctclose_search.10", new Object[] { -1, year,
							month });
			BigDecimal debitAmt = (BigDecimal) svr.queryForNumber(
					"finance_gl_acctclose_search.10", new Object[] { 1, year,
							month });
			// A null sum counts as zero, so having no rows on both sides is reported as equal.
			if (crenidtAmt == null) {
				crenidtAmt = new BigDecimal(0);
			}
			if (debitAmt == null) {
				debitAmt = new BigDecimal(0);
			}
			if (mu.compareBigDecimal(crenidtAmt, debitAmt,
					Constants.INT_TYPE_CUR) == 0) {
				s = Constants.STR_BALANCE_ENDDC_EQUAL;
			} else {
				DecimalFormat df = Formater.getCurrFormater();
				s = Constants.STR_BALANCE_ENDDC_UNEQUAL
						+ (df.format(crenidtAmt.subtract(debitAmt).abs()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public static Map getResultMap(int year, int month) {
		return getResultMap(year, month, DbSvr.getDbService(null));
	}

	/**
	 * Keys are each row's cCode plus "value" (code 1001 becomes "1001value") mapped to
	 * sum_iEndAMT, plus Credit, Debit, iYearDebitAMT and iYearCreditAMT. Rows sharing a code
	 * overwrite each other. All puts come after all queries, so a failed query leaves the map
	 * empty.
	 */
	public static Map getResultMap(int year, int month, DbSvr svr) {
		Map<String, Object> resultM = new HashMap<String, Object>();
		try {
			if (svr == null) {
				svr = DbSvr.getDbService(null);
			}
			List<Map> lListcAcctCode = svr.queryForList(
					"finance_gl_acctclose_search.9_2", new Object[] { year,
							month });

			BigDecimal crenidtAmt = (BigDecimal) svr.queryForNumber(
					"finance_gl_acctclose_search.10", new Object[] { -1, year,
							month });
			BigDecimal debitAmt = (BigDecimal) svr.queryForNumber(
					"finance_gl_acctclose_search.10", new Object[] { 1, year,
							month });
			if (crenidtAmt == null) {
				crenidtAmt = new BigDecimal(0);
			}
			if (debitAmt == null) {
				debitAmt = new BigDecimal(0);
			}
			SqlInfo sql = SqlInfo
					.createWithId("finance_gl_acctclose_search.11");
			Map map = svr.getOneRecorder(sql.getRawSql(), new Object[] { year,
					month });
			BigDecimal iYearDebitAMT = new BigDecimal(0);
			BigDecimal iYearCreditAMT = new BigDecimal(0);
			if (map != null) {
				if (map.get("sum_iYearDebitAMT") != null) {
					iYearDebitAMT = (BigDecimal) map.get("sum_iYearDebitAMT");
				}
				if (map.get("sum_iYearCreditAMT") != null) {
					iYearCreditAMT = (BigDecimal) map.get("sum_iYearCreditAMT");
				}

			}
			for (Map m : lListcAcctCode) {
				resultM.put(m.get("cCode") + "value", m.get("sum_iEndAMT"));
			}
			resultM.put("Credit", crenidtAmt);
			resultM.put("Debit", debitAmt);
			resultM.put("iYearDebitAMT", iYearDebitAMT);
			resultM.put("iYearCreditAMT", iYearCreditAMT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultM;
	}

	/**
	 * 取未平衡凭证错误提示
	 */
	public static String getUnBalanceVoucher(int year, int month) {
		// There is no try block here, so a failing query or preference propagates to the caller.
		DbSvr svr = DbSvr.getDbService(null);
		StringBuffer sb = new StringBuffer();
		List<Map> list = svr.queryForList(
				"finance_gl_acctclose_search.16", new Object[] { year,
						month });
		// The preference must parse as an int. It is read before the null check, so it is parsed
		// even when the list is null.
		int scale = Integer
				.parseInt((String) Prefer.get(Constants.STR_PARAM_MAXERROR_CURR));
		if (list == null)
			return "";
		// Each voucher adds a line that starts with "<br/>". The line holds the filled template
		// followed by "dis" rounded half-up to the preference scale; with scale 2, 0.005 becomes
		// 0.01.
		for (Map map : list) {
			sb.append("<br/>")
					.append(Constants.STR_ERROR_BALANCE_VOUCHER.replace(
							"cVouType", map.get("cVouTypeCode").toString())
							.replace("cVouCode",
									map.get("cVouCode").toString()))
					.append(new BigDecimal(map.get("dis").toString()).setScale(
							scale, BigDecimal.ROUND_HALF_UP).toString());
		}
		return sb.toString();
	}

}
