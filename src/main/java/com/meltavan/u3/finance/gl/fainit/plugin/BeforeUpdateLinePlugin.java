/*
 * Fills defaults on each line before it is saved, in the same order as the account line plugin. It
 * has no time-stamp check and no rounding, and a missing unit becomes an empty string rather than
 * null. Any exception is printed and rethrown wrapped in RuntimeException.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BeforeUpdateLinePlugin extends SqlPlugin implements IBeforeEach{

	public void setValue(String key, String value) {
		
	}

	public boolean doBeforeEach(DataMsgBus bus, Map line) {
		try {
			if(!line.containsKey("cGUID") || StringUtils.isBlank((String)line.get("cGUID"))) {
				String key = SimpleKey.getInstance().genKey();
				line.put("cGUID", key);
				line.put("iNewFlag", true);
			}
			// Account, currency and unit are set together only when the account is blank, which
			// overwrites any currency already on the line.
			if(!line.containsKey("cAcctGUID") || StringUtils.isBlank((String)line.get("cAcctGUID"))) {
				line.put("cAcctGUID", (String)bus.getValue("cAcctGUID"));
				line.put("cCurGUID", (String)bus.getValue("cCurGUID"));
				if(bus.getValue("cUomGUID") != null) {
					line.put("cUomGUID", (String)bus.getValue("cUomGUID"));
				} else {
					line.put("cUomGUID", "");
				}
			}
			if(!line.containsKey("iYear") || StringUtils.isBlank((String)line.get("iYear"))) {
				line.put("iYear", bus.getValue("iYear"));
				line.put("iMonth", bus.getValue("iMonth"));
			}
			// A null bus currency falls back to cNativeCurGUID, which must then be present.
			if(!line.containsKey("cCurGUID") || line.get("cCurGUID")==null || StringUtils.isBlank((String)line.get("cCurGUID"))) {
				if(bus.getValue("cCurGUID")!=null) {
					line.put("cCurGUID", (String)bus.getValue("cCurGUID"));
				} else {
					line.put("cCurGUID", bus.getValue("cNativeCurGUID").toString());
				}
			}
			// An empty-string unit is still blank, so this block runs again but writes the same
			// value.
			if (!line.containsKey("cUomGUID")||line.get("cUomGUID")==null || StringUtils.isBlank((String)line.get("cUomGUID"))) {
				if(bus.getValue("cUomGUID") != null) {
					line.put("cUomGUID", (String)bus.getValue("cUomGUID"));
				} else {
					line.put("cUomGUID", "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return true;
	}

}
