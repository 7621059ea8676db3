// Stand-in for the platform's Img: an image (clickable when given onclick); it holds what is set on it.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.Widget;

public class Img extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public void setImg(String img) {
		set("img", img);
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public void setAlign(String align) {
		set("align", align);
	}

	public void setLeftSpaceWidth(String leftSpaceWidth) {
		set("leftSpaceWidth", leftSpaceWidth);
	}

	public void setStyle(String style) {
		set("style", style);
	}

	public void setOnclick(String onclick) {
		set("onclick", onclick);
	}
}
