/*
 * Rewrites account codes inside ACCT(...) calls of a report formula, leaving other text as it is.
 * doUpdate finds each call with ACCT_PATTERN and passes it to doAcctUpdate for the account rule.
 * It then passes it to doAssistUpdate once per assist rule, in list order, and splices the result
 * back. The account rename only edits the first argument up to '@' or the first comma, and assist
 * renames only edit name@code segments.
 */
package com.meltavan.u3.finance.fi.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 科目引用更新
 */
public class AcctUpdater implements IFormulaUpdater {
	
	/**
	 * Matches ACCT("codes","UPPERCASE","word",int,num,num), where the last two numbers may have
	 * decimal parts; a call with spaces after its commas is not matched.
	 */
	public static final String ACCT_PATTERN =  "(ACCT){1}\\(\"[\\-,\\w,\\|,@,:,\\u4e00-\\u9fa5,\\_,\\[,\\],\\/]+\",\"[A-Z]+\",\"\\w*\",[\\-]?[0-9]+,[\\-]?[0-9]+(\\.[0-9]+)*,[\\-]?[0-9]+(\\.[0-9]+)*\\)";
	
	/**
	 * 执行更新方法，替换科目函数中的科目编码
	 * @param formula
	 * @param rule
	 * @return
	 */
	public String doUpdate(String formula, UpdateRule rule) {
		AcctRule acctRule = rule.getAcctRule();
		List<AssistRule> assistRules = rule.getAssistRules();
		
		Pattern pattern = Pattern.compile(ACCT_PATTERN);
		Matcher matcher = pattern.matcher(formula);
		
		StringBuffer sb=new StringBuffer();
		while(matcher.find()){
			String acctExpress = matcher.group();
			
			if(acctRule != null){
				acctExpress = this.doAcctUpdate(acctExpress, acctRule);
			}
			
			if(assistRules != null){
				for (AssistRule assistRule : assistRules) {
					acctExpress = this.doAssistUpdate(acctExpress, assistRule);
				}
			}
			
			// The rewritten call is used as a replacement string, so a '$' or '\' brought in by a
			// new code would be read as a group reference or escape.
			matcher.appendReplacement(sb, acctExpress);
		}
		
		matcher.appendTail(sb);
		
		String result = sb.toString();
		// A blank result only comes from a blank formula, which is returned as given.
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
		
		//查找科目引用参数结束位置，存在两种，账盘：@,总账：,
		int endIndex = 0;
		String replaceBefore = "";
		
		int index1 = origin.indexOf("@");
		int index2 = origin.indexOf(",");
		
		// '@' cannot sit at index 0 because the text starts with ACCT(, so a positive index means
		// an assist part exists. ACCT("1001|客户@1001:",... is then cut to ACCT("1001|客户, and the
		// code after '@' is left for doAssistUpdate.
		if(index1 > 0){
			endIndex = index1;
			replaceBefore = origin.substring(0, endIndex);
		}else{
			// Without '@' the first comma ends the code argument: with 1001→1002,
			// ACCT("1001:1005","QC",... becomes ACCT("1002:1005","QC",...; the remaining arguments
			// are appended unchanged.
			endIndex = index2;
			replaceBefore = origin.substring(0, endIndex);
		}
		
		//将参数之前的科目编码替换
		Pattern p = Pattern.compile(pattern);
		// oldAcct enters the regex unescaped between word boundaries, so 1001 matches in
		// "11001:1001" only as the second code, never inside 11001 or 10011.
		Matcher m = p.matcher(replaceBefore);
		
		while(m.find()){
			m.appendReplacement(sb, newAcct);
		}
		
		m.appendTail(sb);
		
		sb.append(origin.substring(endIndex));
		
		return sb.toString();
	}
	
	/**
	 * 账盘参数替换
	 * @param origin
	 * @return
	 */
	private String doAssistUpdate(String origin,AssistRule assistRule) {
		String assistName = assistRule.getAssistName();
		String oldCode = assistRule.getOldCode();
		String newCode = assistRule.getNewCode();
		
		// For 客户 in "1001|客户@10011:1001|部门@1001" this picks only 客户@10011:1001, since digits and
		// colons must be followed by '|' or a quote.
		String pattern = assistName+"@(\\d|\\:)+(?=\\||\")";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(origin);
		
		StringBuffer matchStr = new StringBuffer();
		while(m.find()){
			String s = m.group();
			
			//替换科目引用参数中的科目编码
			String replaceRegex="\\b("+oldCode+")\\b";
			// Within that segment only whole codes change: with 1001→9999, 客户@10011:1001 becomes
			// 客户@10011:9999.
			Pattern pattern2 = Pattern.compile(replaceRegex);
			Matcher matcher = pattern2.matcher(s);
			
			StringBuffer replaceStr = new StringBuffer();
			while(matcher.find()){
				matcher.appendReplacement(replaceStr, newCode);
			}
			
			matcher.appendTail(replaceStr);
			
			m.appendReplacement(matchStr, replaceStr.toString());
		}
		
		m.appendTail(matchStr);
		
		return matchStr.toString();
	}
	
	/**
	 * Prints before/after text for the raw regexes and for sample formulas run through doUpdate
	 * with both rules; no database is used.
	 */
	public static void main(String[] args) {
		Pattern p = Pattern.compile("\\b(1001)\\b");
		Matcher m = p.matcher("ACCT(\"1001:1001\",\"\",\"\",0,0,0) + ACCT(\"1001\",\"\",\"\",0,0,0)");
		
		StringBuffer sb = new StringBuffer();
		while(m.find()){
			m.appendReplacement(sb, "1002");
		}
		
		m.appendTail(sb);
		System.out.println("测试科目替换:"+sb);
		
		
		Pattern p2 = Pattern.compile("客户@(\\d|\\:)+(?=\\||\")");
		Matcher m2 = p2.matcher("ACCT(\"1001|客户@12:001|部门@002\",\"\",\"\",0,0,0) + ACCT(\"1001\",\"\",\"\",0,0,0)");
		
		StringBuffer sb2 = new StringBuffer();
		while(m2.find()){
			m2.appendReplacement(sb2, "1002");
		}
		
		m2.appendTail(sb2);
		System.out.println("测试辅助核算替换:"+sb2);
		
		UpdateRule rule =  new UpdateRule();
		
		AcctRule acctRule = new AcctRule();
		acctRule.setOldAcct("1001");
		acctRule.setNewAcct("1002");
		
		AssistRule assistRule = new AssistRule();
		assistRule.setAssistName("客户");
		assistRule.setOldCode("1001");
		assistRule.setNewCode("9999");
		
		List<AssistRule> assists = new ArrayList<AssistRule>();
		assists.add(assistRule);
		
		rule.setAssistRules(assists);
		
		List<String> testFormulas = new ArrayList<String>();
		testFormulas.add("ACCT(\"11001:1005\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"1001:1005\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"110012:1005\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"11001:1001\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"11001:10011\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"11001:21001\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"1001|客户@1001:\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"1001|客户@1001:1002\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"11001|客户@10011:1001\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"11001|客户@10011:1001|部门@1001\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		testFormulas.add("ACCT(\"11001|客户@10011:1001|部门@1001:\",\"QC\",\"RMB\",0,0,0) + ACCT(\"21001\",\"QM\",\"\",0,0,0)");
		
		rule.setAcctRule(acctRule);
		AcctUpdater updater = new AcctUpdater();
		
		for (String formula : testFormulas) {
			System.out.println("更新前："+ formula);
			System.out.println("更新后："+updater.doUpdate(formula, rule));
		}
	}
}
