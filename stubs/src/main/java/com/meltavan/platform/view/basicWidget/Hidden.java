// Stand-in for the platform's Hidden: a hidden field with a default value; it holds what is set on it.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.Widget;

public class Hidden extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public void setDefaultValue(String defaultValue) {
		set("defaultValue", defaultValue);
	}
}
