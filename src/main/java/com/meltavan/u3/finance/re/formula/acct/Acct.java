/*
 * Holds the fields of one parsed ACCT term. The constructor sets fetch type, currency, year and
 * periods, while the account list starts empty and is filled afterwards through its getter.
 */
package com.meltavan.u3.finance.re.formula.acct;

import java.util.ArrayList;

/**
 * A parsed ACCT term: accounts, fetch type, currency, year and period range ("0" = current).
 */
public class Acct {

	/**
	 * getAccountParam returns this live list, and AcctParser appends one entry to it for each
	 * comma-separated account part.
	 */
	private ArrayList<AccountParam> accountParam = new ArrayList<AccountParam>();

	private String type;

	private String currency;

	/**
	 * The year and periods are kept as the matched digit text, which may begin with a minus sign.
	 */
	private String iRptYear;

	private String iStartPeriod;

	private String iEndPeriod;

	public Acct(String type, String currency, String iRptYear, String iStartPeriod, String iEndPeriod) {
		this.type = type;
		this.currency = currency;
		this.iRptYear = iRptYear;
		this.iStartPeriod = iStartPeriod;
		this.iEndPeriod = iEndPeriod;
	}

	public ArrayList<AccountParam> getAccountParam() {
		return accountParam;
	}

	public String getType() {
		return type;
	}

	public String getCurrency() {
		return currency;
	}

	public String getIRptYear() {
		return iRptYear;
	}

	public String getIStartPeriod() {
		return iStartPeriod;
	}

	public String getIEndPeriod() {
		return iEndPeriod;
	}
}
