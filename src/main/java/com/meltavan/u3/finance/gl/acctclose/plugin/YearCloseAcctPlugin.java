/*
 * Opens its form in add state and hands each submit to a new CreateAccountPlugin with the same
 * form and message bus. That plugin does all the work of creating the account for the year close.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.system.accounts.plugins.CreateAccountPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 结年账套插件
 */
public class YearCloseAcctPlugin  extends Plugin implements FormCreateListener,SubmitListener{

	public YearCloseAcctPlugin() {
		super();
	}

	/**
	 * Accepts any name and value and ignores them.
	 */
	public void setValue(String name, String value){}

	public void onFormCreate(AbstractForm form, DataMsgBus dmb) {
		form.setStateToShow("add");
	}

	/**
	 * A new delegate is created on every submit, so no state carries over between submits.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {
			new CreateAccountPlugin().doSubmitAction(form, dmb);

	}

}
