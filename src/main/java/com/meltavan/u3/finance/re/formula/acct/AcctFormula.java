package com.meltavan.u3.finance.re.formula.acct;

import java.util.regex.Pattern;

/**
 * The account function of the report formulas, e.g. ACCT("1001:1005|客户@01:09","QM","",0,1,12):
 * accounts (code or code range, then "|" assist item type name "@" code or code range, each
 * part separated by ","), fetch type, currency code ("" = native), year, start and end period
 * (0 = the current ones).
 */
public class AcctFormula {

	private static final Pattern REAL_PATTERN = Pattern.compile(
			"ACCT\\(\"([^\"]*)\",\"([A-Z]*)\",\"(\\w*)\",(-?[0-9]+),(-?[0-9]+),(-?[0-9]+)\\)");

	/** The pattern that finds each ACCT(...) term of a formula (groups: accounts, type, currency, year, start, end). */
	public Pattern getRealPattern() {
		return REAL_PATTERN;
	}
}
