// Stand-in for the platform's Combox: a drop-down; holds what is set; its static options go to the page as its local data.
package com.meltavan.platform.view.basicWidget;

import java.util.List;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Widget;
import com.meltavan.platform.view.basicHelp.Inline;

public class Combox extends Widget {
	/** Sends the options (rows with code and name) to the page as the combox's local data; the bus value of the name stays the chosen code. */
	public static void setStaticOptions(DataMsgBus bus, String name, List options) {
		if (bus.getForm() != null) {
			bus.getForm().updateWidgetLocalData(name, options);
		}
	}

	public void setName(String name) {
		set("name", name);
	}

	public String getName() {
		return (String) get("name");
	}

	public void setCaption(String caption) {
		set("caption", caption);
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public void setLabelWidth(String labelWidth) {
		set("labelWidth", labelWidth);
	}

	public void setLeftSpaceWidth(String leftSpaceWidth) {
		set("leftSpaceWidth", leftSpaceWidth);
	}

	public void setRequire(boolean require) {
		set("require", require);
	}

	public void setDisabled(boolean disabled) {
		set("disabled", disabled);
	}

	public void setHidden(String hidden) {
		set("hidden", hidden);
	}

	public void setAddnull(String addnull) {
		set("addnull", addnull);
	}

	public void setOnchange(String onchange) {
		set("onchange", onchange);
	}

	public void setInline(Inline inline) {
		set("inline", inline);
	}
}
