/*
 * A serializable bean holding a name and a text string, both null until set and handled only
 * through plain getters and setters.
 */
package com.meltavan.platform.base.mapping;

import java.io.Serializable;

public class Event implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	private String text;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
