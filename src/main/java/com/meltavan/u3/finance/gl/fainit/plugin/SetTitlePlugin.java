/*
 * Sets the window title on form creation from the formTitle setting, if one was given.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

/**
 * 更改窗口标题
 */
public class SetTitlePlugin extends Plugin implements FormCreateListener{
	// 设置窗口标题
	private String formTitle;
	
	public SetTitlePlugin() {
		super();
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		if (this.formTitle != null) {
			form.setFormTitle(this.formTitle);
		}
	}

	/**
	 * Only the formTitle key is stored and other keys are ignored; a later call replaces the
	 * title.
	 */
	public void setValue(String key, String value) {
		if (key.equals("formTitle")) {
			this.formTitle = value;
		} 
	}
}
