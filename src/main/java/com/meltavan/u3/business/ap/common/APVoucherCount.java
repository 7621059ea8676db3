/*
 * Fills the form's VoucherCount widget on submit with a preference value, choosing the preference
 * key from the cSysCode value on the message bus.
 */
package com.meltavan.u3.business.ap.common;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class APVoucherCount extends SqlPlugin implements SubmitListener {
	@Override
	public void setValue(String key, String value) {
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		// A missing cSysCode becomes an empty string, so it takes the else branch, as does any
		// value other than exactly "AR".
		String sysCode = dataMsgBus.getString("cSysCode") == null?"":dataMsgBus.getString("cSysCode").toString();
		String key = "";
		if(sysCode.equals("AR")){
			key = "U3_AR_VoucherCount";
		}else{
			key = "U3_AP_VoucherCount";
		}
		form.updateWidgetValue("VoucherCount", Prefer.get(key));
	}
}
