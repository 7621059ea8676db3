/*
 * Sets the form title when the form opens, using the "formTitle" value passed to setValue; without
 * one the title is left unchanged.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

/**
 * 按照配置的表单标题进行设置
 */
public class SetTitlePlugin extends Plugin implements FormCreateListener{
	
	private String formTitle;

	public void onFormCreate(AbstractForm firstForm, DataMsgBus msg) {
		if(formTitle != null){
			firstForm.setFormTitle(formTitle);
		}
	}

	public void setValue(String k, String v) {
		// Other keys are ignored, and a later "formTitle" replaces an earlier one.
		if(k.equals("formTitle"))
			this.formTitle = v;
	}

}
