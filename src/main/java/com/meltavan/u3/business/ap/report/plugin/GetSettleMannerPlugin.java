/*
 * Shows the settlement method in the form's paytype widget, both when the form is created and on
 * submit. The value is read from the AP or AR payment preference, chosen by the payType set
 * through setValue.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class GetSettleMannerPlugin extends Plugin implements SubmitListener,FormCreateListener {
	
	private String payType;
	
	public void setValue(String key,String val){
		if("payType".equals(key))
			payType = val;
	}
	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		onFormCreate(form,bus);
	}
	
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// If payType is unset or not recognised, the widget is set to an empty string.
		form.updateWidgetValue("paytype", this.getSettleManner(payType));
	}
	
	/**
	 * 获取结算方式
	 * @param apOrAr 应收应付标识
	 * @return 结算方式，标识无法识别时为空串
	 */
	public String getSettleManner(String apOrAr){
		// The match ignores case, so "ap" and "AP" both select the payables preference.
		if("AP".equalsIgnoreCase(apOrAr)){
			return Prefer.get("A3_SC_SettleManner_apPayment").toString();
		}
		else if("AR".equalsIgnoreCase(apOrAr)){
			return Prefer.get("A3_SC_SettleManner_arPayment").toString();
		}else{
			return "";
		}

	} 

}
