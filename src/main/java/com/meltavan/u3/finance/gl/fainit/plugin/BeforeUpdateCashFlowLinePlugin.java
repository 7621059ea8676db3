/*
 * Fills missing fields on each cash flow line before it is saved: a generated cGUID when the key
 * is blank, and the bus's selectedCur when the currency is blank. It returns true and sets no
 * iNewFlag.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BeforeUpdateCashFlowLinePlugin extends SqlPlugin implements IBeforeEach{
	public void setValue(String key, String value) {

	}

	@SuppressWarnings("all")
	public boolean doBeforeEach(DataMsgBus bus, Map values) {
		if(!values.containsKey("cGUID") || StringUtils.isBlank((String)values.get("cGUID"))) {
			String newGUID = SimpleKey.getInstance().genKey();
			values.put("cGUID", newGUID);
		}
		if(!values.containsKey("cCurGUID") || StringUtils.isBlank((String)values.get("cCurGUID"))) {
			String selectedCur = bus.getString("selectedCur");
			values.put("cCurGUID", selectedCur);
		}
		return true;
	}

}
