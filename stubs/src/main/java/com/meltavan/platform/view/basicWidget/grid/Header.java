// Stand-in for the platform's Header: a grid's columns in order, with its event and grid name; holds what is set.
package com.meltavan.platform.view.basicWidget.grid;

import java.util.ArrayList;
import java.util.List;

import com.meltavan.platform.view.Widget;

public class Header extends Widget {
	public void addColumn(Column column) {
		getHeadRows().add(column);
	}

	/** The columns added so far: the header's own list. */
	@SuppressWarnings("unchecked")
	public List<Column> getHeadRows() {
		if (get("columns") == null) {
			set("columns", new ArrayList<Column>());
		}
		return (List<Column>) get("columns");
	}

	public void setEvent(Event event) {
		set("event", event);
	}

	public Event getEvent() {
		return (Event) get("event");
	}

	public void setGridName(String gridName) {
		set("gridName", gridName);
	}

	public String getGridName() {
		return (String) get("gridName");
	}
}
