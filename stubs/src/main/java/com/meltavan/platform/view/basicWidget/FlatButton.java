// Stand-in for the platform's FlatButton: a toolbar button; it holds what is set on it.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.Widget;

public class FlatButton extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public void setCaption(String caption) {
		set("caption", caption);
	}

	public void setImg(String img) {
		set("img", img);
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public void setOnclick(String onclick) {
		set("onclick", onclick);
	}
}
