// Stand-in for the platform's Label: a text label; it holds what is set on it.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.Widget;
import com.meltavan.platform.view.basicHelp.Inline;

public class Label extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public void setCaption(String caption) {
		set("caption", caption);
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public void setAlign(String align) {
		set("align", align);
	}

	public void setColor(String color) {
		set("color", color);
	}

	public void setFontSize(String fontSize) {
		set("fontSize", fontSize);
	}

	public void setColspan(String colspan) {
		set("colspan", colspan);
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

	public void setInline(Inline inline) {
		set("inline", inline);
	}
}
