/*
 * Reuses the assist book submit but runs only the currency and unit check, skipping the item-type
 * and duplicate checks.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public class BeforeUpdateContactBookPlugin extends BeforeUpdateAssistBookPlugin {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		db = this.getDbService();
		checkCur(bus);
	}

}
