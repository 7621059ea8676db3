/*
 * Three flag fields, each 1 or 0 as a string, serialised under tags named exactly as the fields,
 * for example <curcheck>0</curcheck> with the defaults.
 */
package com.meltavan.u3.finance.gl.autotrans.model;

public class Config extends BaseXmlObj{

	/**
	 * 是否需要修改凭证
	 * 1表示需要，0表示不需要
	 */
	public String bvouchedit = "0";
	
	/**
	 * 是否允许增删分录
	 * 1表示需要，0表示不需要
	 */
	public String bvouchaddordele = "0";
	
	/**
	 * 是否需要判断金额为0
	 * 1表示需要判断，0表示不需要判断
	 */
	public String curcheck = "0";

	static {
		// Tags go into the map shared by all BaseXmlObj subclasses and keyed by field name alone,
		// so a same-named field in another subclass would share one tag.
		map.put("bvouchedit","bvouchedit");
		map.put("bvouchaddordele","bvouchaddordele");
		map.put("curcheck","curcheck");
	}

	public Config() {
		
		super();
	}

	public String getBvouchaddordele() {
		return bvouchaddordele;
	}

	public void setBvouchaddordele(String bvouchaddordele) {
		this.bvouchaddordele = bvouchaddordele;
	}

	public String getBvouchedit() {
		return bvouchedit;
	}

	public void setBvouchedit(String bvouchedit) {
		this.bvouchedit = bvouchedit;
	}

	public String getCurcheck() {
		return curcheck;
	}

	public void setCurcheck(String curcheck) {
		this.curcheck = curcheck;
	}


}
