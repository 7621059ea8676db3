/*
 * Turns the iRecordedVoucher choice into a list filter condition on whether a GL voucher exists.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.plugin.CustomFilterPlugin;

public class RecordedVoucherFilterPlugin extends Plugin
  implements CustomFilterPlugin
{
  public String doFilter(DataMsgBus data)
  {
    // "0" yields a condition where the voucher GUID length is 0, meaning no voucher. "1" yields a
    // length of at least 1, meaning a voucher exists. Null or any other value adds no condition.
    String operator = data.getString("iRecordedVoucher");
    if (operator == null)
    {
      return "";
    }

    if (operator.equals("0")) {
      return "(len(isnull(GL_Voucher.cGUID,''))={iRecordedVoucher})";
    }

    if (operator.equals("1")) {
      return "(len(isnull(GL_Voucher.cGUID,''))>={iRecordedVoucher})";
    }

    return "";
  }

  public String[] usedProperties() {
    return new String[] { "iRecordedVoucher" };
  }

  public void setValue(String key, String value)
  {
  }
}
