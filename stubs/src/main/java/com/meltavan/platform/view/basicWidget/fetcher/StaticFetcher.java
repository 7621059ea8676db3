// Stand-in for the platform's StaticFetcher: fixed options, each setting code=label one option.
package com.meltavan.platform.view.basicWidget.fetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;

public class StaticFetcher implements ValueInf, SelectOptionGetter {
	private final List<Map> options = new ArrayList<Map>();

	public void setValue(String code, String label) {
		Map<String, String> o = new HashMap<String, String>();
		o.put("code", code);
		o.put("name", label);
		options.add(o);
	}

	public List<Map> getOptions(DataMsgBus bus) {
		return options;
	}

	public String toString() {
		return String.valueOf(options);
	}
}
