/*
 * Adds no filter condition itself. It publishes the subsystem's current period begin and end
 * dates, year and month onto the bus and returns an empty condition.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.plugin.CustomFilterPlugin;

import java.util.Date;
import java.util.Map;

public class VoucherDateFilterPlugin extends Plugin
  implements CustomFilterPlugin
{
  private String cSubSysCode = "";

  public String doFilter(DataMsgBus data) {
    Map periodDate = ApUtil.getCurPeriodDate(this.cSubSysCode);

    Date date1 = (Date)periodDate.get("begin");
    Date date2 = (Date)periodDate.get("end");

    data.send("dBeginDate", date1);
    data.send("dEndDate", date2);

    Map period = ApUtil.getCurPeriod(this.cSubSysCode);
    // The period map must hold Integer values for iYear and iMonth, or the casts fail.
    int year = ((Integer)period.get("iYear")).intValue();
    int month = ((Integer)period.get("iMonth")).intValue();
    data.send("iYear", Integer.valueOf(year));
    data.send("iMonth", Integer.valueOf(month));

    return "";
  }

  /**
   * Returns null because the plugin reads no bus properties.
   */
  public String[] usedProperties()
  {
    return null;
  }

  public void setValue(String key, String value)
  {
    // Unlike the other plugins here, the key match is case-sensitive.
    if ("cSubSysCode".equals(key)) {
      this.cSubSysCode = value;
    }
  }
}
