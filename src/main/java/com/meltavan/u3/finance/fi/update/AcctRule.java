/*
 * Holds one account-code rename, the code to find and the code to write instead, read by
 * AcctUpdater and XjllUpdater.
 */
package com.meltavan.u3.finance.fi.update;

/**
 * 科目更新规则
 */
public class AcctRule {

	/**
	 * 旧科目编码
	 */
	private String oldAcct;
	
	/**
	 * 新科目编码
	 */
	private String newAcct;
	
	public AcctRule(){
		
	}
	
	public AcctRule(String oldAcct,String newAcct){
		this.oldAcct = oldAcct;
		this.newAcct = newAcct;
	}

	public String getOldAcct() {
		return oldAcct;
	}

	public void setOldAcct(String oldAcct) {
		this.oldAcct = oldAcct;
	}

	public String getNewAcct() {
		return newAcct;
	}

	public void setNewAcct(String newAcct) {
		this.newAcct = newAcct;
	}
	
}
