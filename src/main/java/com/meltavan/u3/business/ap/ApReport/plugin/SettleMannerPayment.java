/*
 * Chooses the settle-manner preference from the cFlag given through setValue and writes it to the
 * "paytype" widget. "AR" in any case selects the receivable preference, and any other value the
 * payable one. On form creation it also loads the age brackets from report.checkAge_search into
 * "agePeriod" before setting paytype. cFlag must be configured, since it is read from the plugin's
 * own map and toString is called on it.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;

public class SettleMannerPayment extends SqlPlugin implements FormCreateListener, SubmitListener {
    private Map<String, Object> map = new HashMap<String, Object>();

    public void setValue(String key, String value) {

        map.put(key, value);
    }

    @Override
    public void doSubmitAction(AbstractForm originForm, DataMsgBus dataMsgBus) {

        dataMsgBus.sendout(map);
        // cFlag comes from the configured pairs, not from the submitted form values.
        String cFlag = map.get("cFlag").toString();

        String state = "";
        if (cFlag.equalsIgnoreCase("AR")) {
            state = Prefer.get("A3_SC_SettleManner_arPayment").toString();
        } else {
            state = Prefer.get("A3_SC_SettleManner_apPayment").toString();

        }
        originForm.updateWidgetValue("paytype", state);

    }

    @Override
    public void onFormCreate(AbstractForm originForm, DataMsgBus dataMsgBus) {

        dataMsgBus.sendout(map);
        String cFlag = map.get("cFlag").toString();
        // Bracket rows are loaded with the configured pairs already on the bus as query
        // parameters.
        originForm.updateWidgetValue("agePeriod", this.getDbService().queryForList("report.checkAge_search", dataMsgBus), dataMsgBus);

        String state = "";

        if (cFlag.equalsIgnoreCase("AR")) {
            state = Prefer.get("A3_SC_SettleManner_arPayment").toString();
        } else {
            state = Prefer.get("A3_SC_SettleManner_apPayment").toString();

        }

        originForm.updateWidgetValue("paytype", state);

    }

}
