/*
 * Fills the "agePeriod" widget with bracket rows from report.checkAge_search, both on form
 * creation and on submit. The pairs configured through setValue are sent to the bus first, so the
 * query can use them as parameters. BillAgeAnalPlugin reads its bracket columns from the same
 * query.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.Map;

public class InitBillAgeAnalyFilterPlugin extends SqlPlugin implements FormCreateListener, SubmitListener {

    /**
     * Configuration pairs from setValue; they are sent on both paths before the query runs.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    public void setValue(String key, String value) {

        map.put(key, value);
    }

    @Override
    public void doSubmitAction(AbstractForm originForm, DataMsgBus dataMsgBus) {

        dataMsgBus.sendout(map);

        // Submit reloads the brackets so the widget shows what is currently stored.
        originForm.updateWidgetValue("agePeriod", this.getDbService().queryForList("report.checkAge_search", dataMsgBus), dataMsgBus);

    }

    @Override
    public void onFormCreate(AbstractForm originForm, DataMsgBus dataMsgBus) {

        dataMsgBus.sendout(map);
        originForm.updateWidgetValue("agePeriod", this.getDbService().queryForList("report.checkAge_search", dataMsgBus), dataMsgBus);

    }

}
