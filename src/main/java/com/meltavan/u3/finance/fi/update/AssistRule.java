/*
 * Holds one assist-accounting update rule: an assist name with its old code and new code. The
 * values are given through the three-argument constructor or the setters.
 */
package com.meltavan.u3.finance.fi.update;

/**
 * 辅助核算更新规则
 */
public class AssistRule {

	/**
	 * 辅助核算名称
	 */
	private String assistName;

	/**
	 * 旧辅助核算编码
	 */
	private String oldCode;

	/**
	 * 新辅助核算编码
	 */
	private String newCode;

	/**
	 * Leaves all three fields null, to be filled later through the setters.
	 */
	public AssistRule(){
		
	}

	public AssistRule(String assistName,String oldCode,String newCode){
		this.assistName = assistName;
		this.oldCode = oldCode;
		this.newCode = newCode;
	}

	public String getAssistName() {
		return assistName;
	}

	public void setAssistName(String assistName) {
		this.assistName = assistName;
	}

	public String getOldCode() {
		return oldCode;
	}

	public void setOldCode(String oldCode) {
		this.oldCode = oldCode;
	}

	public String getNewCode() {
		return newCode;
	}

	public void setNewCode(String newCode) {
		this.newCode = newCode;
	}
}
