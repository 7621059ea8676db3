/*
 * Serializable bean holding one relation entry of a table mapping: a SQL string, a related table
 * and field, and their display names. It only stores and returns these values, and each of them
 * starts null.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;

public class Relating implements Serializable {
	private static final long serialVersionUID = -140911903478037180L;

	private String sql;

	private String reltable;

	private String relfield;

	private String relfieldname;

	private String reltablename;

	public String getRelfield() {
		return relfield;
	}

	public void setRelfield(String relfield) {
		this.relfield = relfield;
	}

	public String getRelfieldname() {
		return relfieldname;
	}

	public void setRelfieldname(String relfieldname) {
		this.relfieldname = relfieldname;
	}

	public String getReltable() {
		return reltable;
	}

	public void setReltable(String reltable) {
		this.reltable = reltable;
	}

	public String getReltablename() {
		return reltablename;
	}

	public void setReltablename(String reltablename) {
		this.reltablename = reltablename;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
