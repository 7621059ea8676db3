// Stand-in for the platform's TableLayout: widgets in a table, groupSize to a row; holds its settings and widgets.
package com.meltavan.platform.view.layout;

import com.meltavan.platform.view.Layout;

public class TableLayout extends Layout {
	public void setGroupSize(int groupSize) {
		set("groupSize", groupSize);
	}
}
