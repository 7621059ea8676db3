// Stand-in for the platform's RadioGroup: radio buttons whose choices come from a value fetcher; holds what is set.
package com.meltavan.platform.view.basicWidget;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.Widget;

public class RadioGroup extends Widget {
	public void setName(String name) {
		set("name", name);
	}

	/** Keeps the fetcher (a StaticFetcher of value and label) that gives the choices; the bus is not used here. */
	public void setTempValueFetcher(DataMsgBus bus, Object fetcher) {
		set("tempValueFetcher", fetcher);
	}
}
