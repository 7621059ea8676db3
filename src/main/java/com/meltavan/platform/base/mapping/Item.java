/*
 * A serializable bean of five strings: id, name, icon, onclick and langclick. Each stays null
 * until its setter is called. The class only stores and returns these values and checks none of
 * them.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;

public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String icon;

	private String onclick;

	private String langclick;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getOnclick() {
		return onclick;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public String getLangclick() {
		return langclick;
	}

	public void setLangclick(String langclick) {
		this.langclick = langclick;
	}
}
