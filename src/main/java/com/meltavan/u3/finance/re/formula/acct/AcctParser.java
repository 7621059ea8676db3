package com.meltavan.u3.finance.re.formula.acct;

import java.util.regex.Matcher;

import com.meltavan.platform.exception.CodeException;

/**
 * Parses the first ACCT(...) term of a formula; a formula without a well-formed term, an unknown
 * fetch type or an account part without a code gives a CodeException.
 */
public class AcctParser {

	/** The fetch types: opening and end balance, debit and credit amount; S before them: quantity. */
	public static final String TYPES = ",QC,QM,JF,DF,SQC,SQM,SJF,SDF,";

	private Acct result;

	public AcctParser(String formula) {
		Matcher m = new AcctFormula().getRealPattern().matcher(formula == null ? "" : formula);
		if (!m.find()) {
			throw new CodeException("finance_re_formula_acct_01", new String[] { formula });
		}
		if (TYPES.indexOf("," + m.group(2) + ",") < 0) {
			throw new CodeException("finance_re_formula_acct_02", new String[] { m.group(2) });
		}
		result = new Acct(m.group(2), m.group(3), m.group(4), m.group(5), m.group(6));
		for (String part : m.group(1).split(",")) {
			String[] items = part.split("\\|");
			String[] codes = items[0].split(":", -1);
			if (codes[0].trim().equals("")) {
				throw new CodeException("finance_re_formula_acct_03", new String[] { part });
			}
			AccountParam param = new AccountParam(codes[0].trim(), codes.length > 1 && !codes[1].trim().equals("") ? codes[1].trim() : codes[0].trim());
			for (int i = 1; i < items.length; i++) {
				int at = items[i].indexOf('@');
				if (at <= 0) {
					throw new CodeException("finance_re_formula_acct_03", new String[] { items[i] });
				}
				String[] range = items[i].substring(at + 1).split(":", -1);
				param.getAssiParamList().add(new AssistantParam(items[i].substring(0, at), range[0], range.length > 1 ? range[1] : range[0]));
			}
			result.getAccountParam().add(param);
		}
	}

	public Acct getResult() {
		return result;
	}
}
