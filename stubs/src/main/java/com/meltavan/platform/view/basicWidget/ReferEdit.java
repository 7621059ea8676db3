// Stand-in for the platform's ReferEdit: a field with a reference pop-up; it holds what is set on it.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.Widget;

public class ReferEdit extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	public void setCaption(String caption) {
		set("caption", caption);
	}

	/** The reference's item query (columns code, name, value), as DbReferFetcher's dataSet. */
	public void setDataSet(String dataSet) {
		set("dataSet", dataSet);
	}

	public void setLabelWidth(String labelWidth) {
		set("labelWidth", labelWidth);
	}

	public void setRequire(boolean require) {
		set("require", require);
	}
}
