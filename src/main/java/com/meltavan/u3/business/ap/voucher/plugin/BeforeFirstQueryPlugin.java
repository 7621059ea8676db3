/*
 * Presets the list filter when the form is created. The default filter shows documents not yet
 * recorded (iRecordedVoucher 0), and only audited ones (iAuditStatus 1) when audit control is on
 * for the configured subsystem. The same values are sent to the bus and stored in the page bus as
 * "filter". initDate is set to the begin date of the subsystem's initial period. isAuditControl
 * throws if the setting row is missing, which stops form creation.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BeforeFirstQueryPlugin extends Plugin implements FormCreateListener {

    private String cSubSysCode = "";

    public void setValue(String key, String value) {
        if ("cSubSysCode".equals(key)) {
            this.cSubSysCode = value;
        }
    }

    public void onFormCreate(AbstractForm form, DataMsgBus param) {
        boolean isAuditControl = AuditControlValidPlugin.isAuditControl(cSubSysCode);

        if (isAuditControl) {
            param.send("list.iAuditStatus", 1);
        }
        // The unrecorded condition is applied whether or not audit control is on.
        param.send("iRecordedVoucher", 0);
        param.send("initDate", getInitDate());

        Map<String, Object> filter = new HashMap<String, Object>();
        if (isAuditControl) {
            filter.put("list.iAuditStatus", 1);
        }
        filter.put("iRecordedVoucher", 0);
        // The page-bus copy mirrors the values sent to the bus above.
        form.storeIntoPageBus("filter", filter);
    }

    private Date getInitDate() {
        // Takes "begin" from the initial-period map of the configured subsystem and unwraps it
        // with ApUtil.getValue before casting to Date.
        Date start = (Date) ApUtil.getValue(ApUtil.getInitPeriodDate(cSubSysCode).get("begin"));
        return start;
    }

}
