// Stand-in for the platform's Grid: a data grid; holds what is set; has a header (empty at first) and pages unless told not.
package com.meltavan.platform.view.basicWidget.grid;

import com.meltavan.platform.view.Widget;

public class Grid extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public String getName() {
		return (String) get("name");
	}

	public void setWidth(String width) {
		set("width", width);
	}

	public String getWidth() {
		return (String) get("width");
	}

	public void setHeight(String height) {
		set("height", height);
	}

	public String getHeight() {
		return (String) get("height");
	}

	public void setStyle(String style) {
		set("style", style);
	}

	public String getStyle() {
		return (String) get("style");
	}

	public void setPageAction(String pageAction) {
		set("pageAction", pageAction);
	}

	public String getPageAction() {
		return (String) get("pageAction");
	}

	public void setHeader(Header header) {
		set("header", header);
	}

	public Header getHeader() {
		if (get("header") == null) {
			set("header", new Header());
		}
		return (Header) get("header");
	}

	public void hasPage(boolean hasPage) {
		set("hasPage", hasPage);
	}

	public void setHasPage(boolean hasPage) {
		set("hasPage", hasPage);
	}

	public boolean isHasPage() {
		return !Boolean.FALSE.equals(get("hasPage"));
	}

	public void setEvent(Event event) {
		set("event", event);
	}

	public void setFormid(String formid) {
		set("formid", formid);
	}

	public void setState(String state) {
		set("state", state);
	}

	public void setLayout(String layout) {
		set("layout", layout);
	}

	public void setLeftSpaceWidth(String leftSpaceWidth) {
		set("leftSpaceWidth", leftSpaceWidth);
	}

	public void setTopSpaceWidth(String topSpaceWidth) {
		set("topSpaceWidth", topSpaceWidth);
	}

	public void setBlankCount(int blankCount) {
		set("blankCount", blankCount);
	}

	public void setBlankrow(String blankrow) {
		set("blankrow", blankrow);
	}

	public void setSubmitall(String submitall) {
		set("submitall", submitall);
	}

	public void setSequencenum(String sequencenum) {
		set("sequencenum", sequencenum);
	}

	public void setBackgroundColor(String backgroundColor) {
		set("backgroundColor", backgroundColor);
	}

	public void setCallbackfunc(String callbackfunc) {
		set("callbackfunc", callbackfunc);
	}

	public void setCanBeReset(boolean canBeReset) {
		set("canBeReset", canBeReset);
	}
}
