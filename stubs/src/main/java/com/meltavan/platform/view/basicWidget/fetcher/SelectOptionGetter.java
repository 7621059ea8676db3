// Stand-in for the platform's SelectOptionGetter: the options of a select widget.
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;

public interface SelectOptionGetter {
	List<Map> getOptions(DataMsgBus bus);
}
