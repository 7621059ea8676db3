/*
 * Custom query filter that snaps date fields on the bus to day boundaries before a query runs. The
 * names in include are tested for a Lower or Upper substring; matching fields are read from the
 * bus and written back with send. Lower bounds become 00:00:00 and upper bounds become 23:59:59 of
 * the same day. doFilter contributes no SQL text itself and returns an empty string.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.plugin.CustomFilterPlugin;

import java.util.Calendar;
import java.util.Date;

/**
 * 处理时间
 * bus获取字段的值，返回到bus用send
 * 
 */
public class DatetimeFilterPlugin extends Plugin implements CustomFilterPlugin {
    /**
     * Must be set through setValue("include", ...) before doFilter runs, since doFilter loops over
     * it.
     */
    private String[] include = null;

    public void setValue(String key, String value) {
        if ("include".equals(key))
            include = CsUtil.splitString(value);
    }

    public String doFilter(DataMsgBus bus) {
        for (int k = 0; k < include.length; k++) {
            // indexOf > 0 means the marker may not begin the name. For example,
            // GL_Voucher.dVouDateLower is a lower bound, and GL_Voucher.dVouDateUpper is an upper
            // bound. Names with no marker are skipped.
            if (include[k].indexOf("lower") > 0)
                this.setLowerDate(include[k], bus);
            else if (include[k].indexOf("Lower") > 0)
                this.setLowerDate(include[k], bus);
            else if (include[k].indexOf("upper") > 0)
                this.setUpperDate(include[k], bus);
            else if (include[k].indexOf("Upper") > 0)
                this.setUpperDate(include[k], bus);
        }
        return "";
    }

    private void setLowerDate(String prop, DataMsgBus bus) {
        Date date = (Date)bus.getDate(prop);
        // A field missing from the bus is left as it is.
        if (date == null)
            return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only hour, minute and second are set, so milliseconds keep the value they had in the
        // original date.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        bus.send(prop, cal.getTime());
    }

    private void setUpperDate(String prop, DataMsgBus bus) {
        Date date = (Date)bus.getDate(prop);
        if (date == null)
            return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A date at 08:15 becomes 23:59:59 of the same day, so the upper bound includes the whole
        // day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        bus.send(prop, cal.getTime());
    }

    public String[] usedProperties() {
        return null;
    }
}
