/*
 * A serializable bean of six strings describing a field: name, cnname, type, width, align and
 * sort. They are set and read only through plain accessors, with no checks.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;

public class ReferField implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private String cnname;

	private String type;

	/**
	 * width is stored as a String like every other member and is never parsed or validated here.
	 */
	private String width;

	private String align;

	private String sort;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCnname() {
		return cnname;
	}

	public void setCnname(String cnname) {
		this.cnname = cnname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}
}
