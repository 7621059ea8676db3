package com.meltavan.u3.finance.re.formula.acct;

/**
 * An assist item condition of an account parameter: the item type name and its code range.
 */
public class AssistantParam {

	private String name;

	private String start;

	private String end;

	public AssistantParam(String name, String start, String end) {
		this.name = name;
		this.start = start;
		this.end = end;
	}

	public String getName() {
		return name;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}
}
