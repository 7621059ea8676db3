/*
 * Bundles the account rename and the assist renames applied in one run. Either may be null;
 * AcctUpdater then skips that part, and XjllUpdater reads only the account rule.
 */
package com.meltavan.u3.finance.fi.update;

import java.util.List;

/**
 * 更新规则，整合科目和账盘
 */
public class UpdateRule {
	
	private AcctRule acctRule;
	
	private List<AssistRule> assistRules;
	
	public UpdateRule(){
		
	}
	
	public UpdateRule(AcctRule acctRule,List<AssistRule> assistRules){
		this.acctRule = acctRule;
		this.assistRules = assistRules;
	}

	public AcctRule getAcctRule() {
		return acctRule;
	}

	public void setAcctRule(AcctRule acctRule) {
		this.acctRule = acctRule;
	}

	public List<AssistRule> getAssistRules() {
		return assistRules;
	}

	public void setAssistRules(List<AssistRule> assistRules) {
		this.assistRules = assistRules;
	}
}
