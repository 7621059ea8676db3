/*
 * A refer fetcher whose every hook does nothing: setValue ignores its arguments, and filteRules,
 * getAffix and getListItems each return null, so a form wired to it gets no filter rules, affixes
 * or list items from this class.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.ReferFetcher;

import java.util.List;
import java.util.Map;

public class BasicReferFetcher extends ReferFetcher implements ValueInf {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	protected String filteRules() {
		return null;
	}

	@Override
	public Map getAffix(String str, boolean isNumber) {
		return null;
	}

	@Override
	public List<Map> getListItems(AbstractForm form, DataMsgBus bus,
				String extraKey) {
		return null;
	}

}
