/*
 * Turns one report formula into a number. getOneOrientData finds each ACCT term with the pattern
 * from AcctFormula and has AcctParser parse it into an Acct. It swaps the term for the bracketed
 * total that getAcctValue reads through DbSvr. What remains holds only numbers, operators and
 * brackets, and goes to the nested Calc parser. An error from any step comes back as a message
 * string instead of a number.
 */
package com.meltavan.u3.finance.re.provider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.re.formula.acct.AccountParam;
import com.meltavan.u3.finance.re.formula.acct.Acct;
import com.meltavan.u3.finance.re.formula.acct.AcctFormula;
import com.meltavan.u3.finance.re.formula.acct.AcctParser;
import com.meltavan.u3.finance.re.formula.acct.AssistantParam;

/**
 * Report data from the account books (iInitAMT kept in the account's direction). getOneOrientData
 * computes the formula in the bus value
 * params (iRptYear, iStartPeriod, iEndPeriod, cFormula, bIncludeVoucher "1" to add the unposted
 * vouchers): each ACCT term is read from GL_AccountBook (V_GL_AC_AssistBook when it names assist
 * items), then the arithmetic (+ - * / and brackets) is worked out. The answer is a BigDecimal, or
 * the error text when the formula cannot be computed.
 */
public class ReportDataProvider {

	public Object getOneOrientData(DataMsgBus bus) {
		Map params = (Map) bus.get("params");
		String formula = str(params.get("cFormula"));
		try {
			Matcher m = new AcctFormula().getRealPattern().matcher(formula);
			StringBuffer expr = new StringBuffer();
			while (m.find()) {
				// Each value is wrapped in brackets so a negative total stays one factor.
				// toPlainString avoids exponent forms such as 1E+3, which Calc cannot read.
				m.appendReplacement(expr, "(" + getAcctValue(new AcctParser(m.group()).getResult(), params).toPlainString() + ")");
			}
			m.appendTail(expr);
			return new Calc(expr.toString()).eval();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught. That covers Calc's IllegalArgumentException and a
			// malformed number such as "1.2.3".
			return "公式【" + formula + "】无法计算：" + e.getMessage();
		}
	}

	/** The value of one ACCT term: balances (QC, QM) in each account's direction, debit and credit amounts as they stand. */
	private BigDecimal getAcctValue(Acct acct, Map params) {
		String year = pick(acct.getIRptYear(), params.get("iRptYear"));
		String start = pick(acct.getIStartPeriod(), params.get("iStartPeriod"));
		String end = pick(acct.getIEndPeriod(), params.get("iEndPeriod"));
		String type = acct.getType();
		// A type starting with S reads quantity columns and is cut to its base, so "SQM" becomes
		// "QM" over QTY. Otherwise a currency code selects the foreign-amount columns.
		String col = type.startsWith("S") ? "QTY" : acct.getCurrency().equals("") ? "AMT" : "AMT_F";
		type = type.startsWith("S") ? type.substring(1) : type;
		boolean book = true;
		BigDecimal total = BigDecimal.ZERO;
		// Pass 0 reads the books. Pass 1 adds unposted voucher lines and runs only when
		// bIncludeVoucher is "1".
		for (int pass = 0; pass < 2; pass++, book = false) {
			if (!book && !"1".equals(str(params.get("bIncludeVoucher")))) {
				break;
			}
			String value = type.equals("JF") ? "iDebit" + col : type.equals("DF") ? "iCredit" + col
					: book && type.equals("QC") ? "iInit" + col
					: book ? "iInit" + col + " + a.iBalanceDir * (iDebit" + col + " - iCredit" + col + ")"
					: "a.iBalanceDir * (iDebit" + col + " - iCredit" + col + ")";
			// Every branch has two month placeholders, so the argument list keeps one shape, and
			// "0 = ?" takes a bound 0. For QC on the voucher pass, lines before the start month
			// are summed.
			String months = type.equals("JF") || type.equals("DF") ? "b.iMonth between ? and ?"
					: type.equals("QC") ? (book ? "b.iMonth = ? and 0 = ?" : "b.iMonth < ? and 0 = ?")
					: (book ? "0 = ? and b.iMonth = ?" : "0 = ? and b.iMonth <= ?");
			for (AccountParam p : acct.getAccountParam()) {
				List<Object> args = new ArrayList<Object>();
				StringBuilder sql = new StringBuilder("select sum(").append(value).append(") from ");
				sql.append(!book ? "V_GL_VoucherLine" : p.getAssiParamList().isEmpty() ? "GL_AccountBook" : "V_GL_AC_AssistBook");
				sql.append(" b join GL_Account a on a.cGUID = b.cAcctGUID where a.iLeaf = 1");
				// Each side compares a prefix cut to that end code's own length. Start "1001" and
				// end "1002" take every leaf whose first four characters fall between them.
				sql.append(" and substring(a.cCode, 1, ?) >= ? and substring(a.cCode, 1, ?) <= ? and b.iYear = ? and ").append(months);
				args.add(p.getCode().length());
				args.add(p.getCode());
				args.add(p.getEndCode().length());
				args.add(p.getEndCode());
				args.add(Integer.valueOf(year));
				args.add(Integer.valueOf(type.equals("QM") ? "0" : start));
				args.add(Integer.valueOf(type.equals("QC") ? "0" : end));
				if (!book) {
					sql.append(" and b.dPostDate is null");
				}
				if (!acct.getCurrency().equals("")) {
					sql.append(" and b.cCurGUID = (select cGUID from GL_Currency where cCode = ?)");
					args.add(acct.getCurrency());
				}
				for (AssistantParam a : p.getAssiParamList()) {
					String field = DbSvr.getDbService(null).getStringResult("select cIDFieldName from GL_AcctItemType where cName = ?", a.getName());
					if (field == null || !field.matches("\\w+")) {
						throw new IllegalArgumentException("不存在" + a.getName() + "辅助核算");
					}
					// The ID field name becomes the matching code column, so cDeptGUID filters on
					// b.cDeptCode.
					String code = "b." + field.replaceAll("(?i)GUID", "Code");
					if (!str(a.getStart()).equals("")) {
						sql.append(" and ").append(code).append(" >= ?");
						args.add(a.getStart());
					}
					if (!str(a.getEnd()).equals("")) {
						sql.append(" and ").append(code).append(" <= ?");
						args.add(a.getEnd());
					}
				}
				Number n = DbSvr.getDbService(null).getNumberResult(sql.toString(), args.toArray());
				// A null sum, which comes from no matching rows, leaves the total as it was.
				total = n == null ? total : total.add(new BigDecimal(n.toString()));
			}
		}
		return total;
	}

	private static String pick(String own, Object current) {
		// The term's own value wins unless it is null, empty or "0". In that case the bus value is
		// used, trimmed.
		return own == null || own.equals("") || own.equals("0") ? str(current) : own;
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString().trim();
	}

	/** Works out + - * / with brackets over decimal numbers. */
	private static class Calc {
		private final String s;
		private int pos;

		Calc(String s) {
			this.s = s.replace(" ", "");
		}

		BigDecimal eval() {
			BigDecimal v = sum();
			if (pos < s.length()) {
				throw new IllegalArgumentException("无法识别【" + s.substring(pos) + "】");
			}
			return v;
		}

		private BigDecimal sum() {
			BigDecimal v = product();
			while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
				v = s.charAt(pos++) == '+' ? v.add(product()) : v.subtract(product());
			}
			return v;
		}

		private BigDecimal product() {
			BigDecimal v = factor();
			while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
				// Division uses DECIMAL128, so a non-terminating quotient such as 1/3 is rounded
				// to 34 digits instead of throwing.
				v = s.charAt(pos++) == '*' ? v.multiply(factor()) : v.divide(factor(), MathContext.DECIMAL128);
			}
			return v;
		}

		private BigDecimal factor() {
			// A leading minus negates the next factor, so "--2" gives 2 and "-(3)" gives -3.
			if (pos < s.length() && s.charAt(pos) == '-') {
				pos++;
				return factor().negate();
			}
			if (pos < s.length() && s.charAt(pos) == '(') {
				pos++;
				BigDecimal v = sum();
				if (pos >= s.length() || s.charAt(pos++) != ')') {
					throw new IllegalArgumentException("括号不配对");
				}
				return v;
			}
			int from = pos;
			while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
				pos++;
			}
			if (from == pos) {
				throw new IllegalArgumentException("无法识别【" + s.substring(from) + "】");
			}
			return new BigDecimal(s.substring(from, pos));
		}
	}
}
