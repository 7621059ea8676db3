/*
 * Sets the "paytype" widget to the receivable settle-manner preference, both when the form is
 * created and on each submit. Submit delegates to onFormCreate, so the two paths give the same
 * value, and setValue discards its input. The preference must hold a value, because toString is
 * called on it.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

public class CheckArPaymentPlugin implements SubmitListener, FormCreateListener {

    @Override
    public void doSubmitAction(AbstractForm originForm, DataMsgBus dataMsgBus) {

        this.onFormCreate(originForm, dataMsgBus);
    }

    public void setValue(String key, String value) {

    }

    @Override
    public void onFormCreate(AbstractForm originForm, DataMsgBus dataMsgBus) {
        originForm.updateWidgetValue("paytype", Prefer.get("A3_SC_SettleManner_arPayment").toString());
    }

}
