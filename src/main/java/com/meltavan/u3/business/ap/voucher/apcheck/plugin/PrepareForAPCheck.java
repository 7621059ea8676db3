/*
 * Contract for plugins that build a voucher map from check-line maps and request data, and carry a
 * settable name.
 */
package com.meltavan.u3.business.ap.voucher.apcheck.plugin;

import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

public interface PrepareForAPCheck {
	
	public Map<String,Object> doPrepareAPCheck(List<Map> maps, DataMsgBus msg);
	
	void setName(String name);
	
	String getName();
}
