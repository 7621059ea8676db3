// Stand-in for the platform's PlainToolbar: a toolbar; holds its buttons at the places given.
package com.meltavan.platform.view.toolbar;

import java.util.ArrayList;
import java.util.List;

import com.meltavan.platform.view.Widget;
import com.meltavan.platform.view.basicWidget.FlatButton;

public class PlainToolbar extends Widget {
	@SuppressWarnings("unchecked")
	public void addToolbarButton(FlatButton button, int index) {
		if (get("buttons") == null) {
			set("buttons", new ArrayList<FlatButton>());
		}
		((List<FlatButton>) get("buttons")).add(index, button);
	}
}
