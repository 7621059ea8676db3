package com.meltavan.u3.finance.re.formula.acct;

import java.util.ArrayList;
import java.util.List;

/**
 * One account parameter of ACCT: an account code (or code range) with its assist item conditions.
 */
public class AccountParam {

	private String code;

	private String endCode;

	private List<AssistantParam> assiParamList = new ArrayList<AssistantParam>();

	public AccountParam(String code, String endCode) {
		this.code = code;
		this.endCode = endCode;
	}

	public String getCode() {
		return code;
	}

	public String getEndCode() {
		return endCode;
	}

	public List<AssistantParam> getAssiParamList() {
		return assiParamList;
	}
}
