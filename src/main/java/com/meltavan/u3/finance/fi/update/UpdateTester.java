/*
 * Two manual entry points that run FiFormulaUpdateService and write to fi_report.
 */
package com.meltavan.u3.finance.fi.update;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;

public class UpdateTester implements SubmitListener {

	/**
	 * Renames account 1001 to 99999 in every stored formula; this needs the "dbsvr" bean in
	 * Context.
	 */
	public static void main(String[] args) {
		FiFormulaUpdateService svr = new FiFormulaUpdateService();
		
		UpdateRule rule = new UpdateRule();
		AcctRule acctRule = new AcctRule();
		acctRule.setOldAcct("1001");
		acctRule.setNewAcct("99999");
		rule.setAcctRule(acctRule);
		svr.setRule(rule);
		svr.updateFormula();
	}
	
	/**
	 * Applies only assist renames, code 1001 under 客户 and 部门. The account rule is null, so account
	 * codes and XJLL calls stay unchanged. form and bus are not read.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		AcctRule rule = new AcctRule("1001", "999999");
		AssistRule assistRule = new AssistRule("客户", "1001", "999");
		
		List<AssistRule> rules = new ArrayList<AssistRule>();
		rules.add(assistRule);
		rules.add(new AssistRule("部门", "1001", "222"));
		
		UpdateRule updateRule = new UpdateRule(null, rules);
		FiFormulaUpdateService updateService = new FiFormulaUpdateService(updateRule);
		updateService.updateFormula();
	}
}
