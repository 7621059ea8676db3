/*
 * A serializable bean holding three SQL strings (sql1, sql2, sql3), five field-name strings and a
 * list of ReferField beans. Every member is read and written through plain getters and setters,
 * with no checks or defaults, so each stays null until set.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;
import java.util.ArrayList;

public class Refer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sql1;

	private String sql2;

	private String sql3;

	private String guidfield;

	private String gridguidfield;

	private String leaffield;

	private String treefield;

	private String rtnfield;

	/**
	 * The getter returns and the setter stores the list object itself, so any change to it through
	 * either path shows up in this bean.
	 */
	private ArrayList<ReferField> referfield;

	public String getSql1() {
		return sql1;
	}

	public void setSql1(String sql1) {
		this.sql1 = sql1;
	}

	public String getSql2() {
		return sql2;
	}

	public void setSql2(String sql2) {
		this.sql2 = sql2;
	}

	public String getSql3() {
		return sql3;
	}

	public void setSql3(String sql3) {
		this.sql3 = sql3;
	}

	public String getGuidfield() {
		return guidfield;
	}

	public void setGuidfield(String guidfield) {
		this.guidfield = guidfield;
	}

	public String getGridguidfield() {
		return gridguidfield;
	}

	public void setGridguidfield(String gridguidfield) {
		this.gridguidfield = gridguidfield;
	}

	public String getLeaffield() {
		return leaffield;
	}

	public void setLeaffield(String leaffield) {
		this.leaffield = leaffield;
	}

	public String getTreefield() {
		return treefield;
	}

	public void setTreefield(String treefield) {
		this.treefield = treefield;
	}

	public String getRtnfield() {
		return rtnfield;
	}

	public void setRtnfield(String rtnfield) {
		this.rtnfield = rtnfield;
	}

	public ArrayList<ReferField> getReferfield() {
		return referfield;
	}

	public void setReferfield(ArrayList<ReferField> referfield) {
		this.referfield = referfield;
	}
}
