// Stand-in for the platform's Event: the script handlers and options of a grid; it holds what is set on it.
package com.meltavan.platform.view.basicWidget.grid;

import com.meltavan.platform.view.Widget;

public class Event extends Widget {
	/** Keeps the handler script under the event's name; the third argument (null at every call) is not kept. */
	public void setEvent(String name, String handler, String arg) {
		set(name, handler);
	}

	public void setEnableColumnAutoSize(boolean enableColumnAutoSize) {
		set("enableColumnAutoSize", enableColumnAutoSize);
	}

	public void setEnableAutoSizeSaving(boolean enableAutoSizeSaving) {
		set("enableAutoSizeSaving", enableAutoSizeSaving);
	}

	public void setEnableBuffering(int enableBuffering) {
		set("enableBuffering", enableBuffering);
	}

	public void setOnRowSelectHandler(String onRowSelectHandler) {
		set("onRowSelectHandler", onRowSelectHandler);
	}

	public void setOnEditCellHandler(String onEditCellHandler) {
		set("onEditCellHandler", onEditCellHandler);
	}

	public void setOnRowDblClickedHandler(String onRowDblClickedHandler) {
		set("onRowDblClickedHandler", onRowDblClickedHandler);
	}

	public void setOnRowAddedHandler(String onRowAddedHandler) {
		set("onRowAddedHandler", onRowAddedHandler);
	}

	public void setOnBeforeRowDeletedHandler(String onBeforeRowDeletedHandler) {
		set("onBeforeRowDeletedHandler", onBeforeRowDeletedHandler);
	}

	public void setOnBeforeSelect(String onBeforeSelect) {
		set("onBeforeSelect", onBeforeSelect);
	}

	public void setOnCellChanged(String onCellChanged) {
		set("onCellChanged", onCellChanged);
	}

	public void setOnRightClick(String onRightClick) {
		set("onRightClick", onRightClick);
	}
}
