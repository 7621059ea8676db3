/*
 * Puts the pairs configured through setValue on the bus when the form is created, then sends
 * dVouDate as today's date. Because the date is sent after the map, it is the last value written
 * for that key.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.HashMap;
import java.util.Map;

public class InitAgeChoosePlugin extends Plugin implements FormCreateListener {

    private Map<String, Object> map = new HashMap<String, Object>();

    public void setValue(String key, String value) {

        map.put(key, value);
    }

    public void onFormCreate(final AbstractForm originForm, final DataMsgBus dataMsgBus) {

        dataMsgBus.sendout(map);

        dataMsgBus.send("dVouDate", DateUtil.today());

    }

}
