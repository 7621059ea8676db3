/*
 * Rewrites account codes in XJLL(...) calls as AcctUpdater does for ACCT, but assist rules are
 * never applied. Each match of XJLL_PATTERN has the code in its first argument renamed and is
 * spliced back in place. main prints sample results without using a database.
 */
package com.meltavan.u3.finance.fi.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class XjllUpdater implements IFormulaUpdater{
	
	/**
	 * The first argument must be digits only, so XJLL("1001:1001",...) does not match and stays
	 * unchanged; the second must be CJK characters and the third letters.
	 */
	public static final String XJLL_PATTERN =  "XJLL\\(\"[0-9]+\",\"[\\u4e00-\\u9fa5]+\",\"[a-zA-Z]*\",[\\-]?[0-9]+,[\\-]?[0-9]+,[\\-]?[0-9]+\\)";
	
	public String doUpdate(String formula, UpdateRule rule) {
		AcctRule acctRule = rule.getAcctRule();
		
		Pattern pattern = Pattern.compile(XJLL_PATTERN);
		Matcher matcher = pattern.matcher(formula);
		
		StringBuffer sb=new StringBuffer();
		while(matcher.find()){
			String acctExpress = matcher.group();
			
			if(acctRule != null){
				acctExpress = this.doAcctUpdate(acctExpress, acctRule);
			}
			
			matcher.appendReplacement(sb, acctExpress);
		}
		
		matcher.appendTail(sb);
		
		String result = sb.toString();
		// Blank only when the formula itself is blank.
		if(StringUtils.isBlank(result)){
			return formula;
		}
		
		return result;
	}
	
	
	/**
	 * 科目替换
	 * @param origin
	 * @param acctRule
	 */
	private String doAcctUpdate(String origin,AcctRule acctRule){
		//旧科目编码
		String oldAcct = acctRule.getOldAcct();
		//科目引用匹配规则
		String pattern =  "\\b("+oldAcct+")\\b";
		//新科目编码
		String newAcct = acctRule.getNewAcct();
		
		StringBuffer sb=new StringBuffer();
		
		//查找科目引用参数结束位置：,
		int endIndex = origin.indexOf(",");;
		String replaceBefore = origin.substring(0, endIndex);
		
		//将参数之前的科目编码替换
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(replaceBefore);
		
		while(m.find()){
			m.appendReplacement(sb, newAcct);
		}
		
		m.appendTail(sb);
		
		sb.append(origin.substring(endIndex));
		
		return sb.toString();
	}
	
	public static void main(String[] args) {
		UpdateRule rule =  new UpdateRule();
		
		AcctRule acctRule = new AcctRule();
		acctRule.setOldAcct("1001");
		acctRule.setNewAcct("1002");
		
		List<String> testFormulas = new ArrayList<String>();
		testFormulas.add("XJLL(\"010101\",\"借\",\"RMB\",0,-3,-1) + XJLL(\"1001\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"1001\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"1001:1001\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"10011\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"110011\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"110011:1001\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"1:1\",\"借\",\"RMB\",0,-3,-1)");
		testFormulas.add("XJLL(\"1001:10011\",\"借\",\"RMB\",0,-3,-1)");
		
		rule.setAcctRule(acctRule);
		XjllUpdater updater = new XjllUpdater();
		
		for (String formula : testFormulas) {
			System.out.println("更新前："+ formula);
			System.out.println("更新后："+updater.doUpdate(formula, rule));
		}
	}

}
