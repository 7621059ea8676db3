// Stand-in for the platform's ReferFetcher: the base of reference pop-ups (the list of items matching
// what the user typed, and the details of one item).
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public abstract class ReferFetcher {
	protected abstract String filteRules();

	public abstract Map getAffix(String value, boolean getAll);

	public abstract List<Map> getListItems(AbstractForm form, DataMsgBus bus, String initValue);
}
