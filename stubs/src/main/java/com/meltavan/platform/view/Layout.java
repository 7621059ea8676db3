// Stand-in for the platform's Layout: base of the layouts; holds its settings and the widgets added, in order.
package com.meltavan.platform.view;

import java.util.ArrayList;
import java.util.List;

public class Layout extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public String getName() {
		return (String) get("name");
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public void setHeight(String height) {
		set("height", height);
	}

	public void setLeftSpaceWidth(String width) {
		set("leftSpaceWidth", width);
	}

	public void setRightSpaceWidth(String width) {
		set("rightSpaceWidth", width);
	}

	public void setTopSpaceWidth(String width) {
		set("topSpaceWidth", width);
	}

	public void addEntry(Widget entry) {
		getEntry(null).add(entry);
	}

	/** The widgets added so far (the bus is not used here). */
	@SuppressWarnings("unchecked")
	public List<Widget> getEntry(DataMsgBus bus) {
		if (get("entries") == null) {
			set("entries", new ArrayList<Widget>());
		}
		return (List<Widget>) get("entries");
	}
}
