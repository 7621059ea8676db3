// Stand-in for the platform's ReferEdit: a field with a reference pop-up; it holds what is set on it.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.Widget;

public class ReferEdit extends Widget {
	public void setLabelWidth(String labelWidth) {
		set("labelWidth", labelWidth);
	}

	public void setRequire(boolean require) {
		set("require", require);
	}
}
