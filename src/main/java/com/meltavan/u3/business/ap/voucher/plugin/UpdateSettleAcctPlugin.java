/*
 * On submit, looks up the account tied to the chosen settlement type and currency and writes it
 * into the account widget. All three widget names can be overridden through setValue.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;

public class UpdateSettleAcctPlugin extends Plugin
  implements SubmitListener
{
  private String settleWidget = "cSettleTypeGUID";

  private String curWidget = "cCurGUID";

  private String acctWidget = "cAcctGUID";

  public void doSubmitAction(AbstractForm form, DataMsgBus bus)
  {
    String settleId = bus.getString(this.settleWidget);
    String curId = bus.getString(this.curWidget);
    String settleAcct;
    // Without a settlement type no lookup is made and the widget keeps its value.
    if (settleId == null) {
      return;
    }
    else {
      settleAcct = AcctUtil.getSettleAcct(settleId, curId);
    }
    // Only a null account is skipped. An empty string would still be written into the widget.
    if (settleAcct == null) {
      return;
    }
    form.updateWidgetValue(this.acctWidget, settleAcct);
  }

  public void setValue(String key, String value)
  {
    if ("settleWidget".equalsIgnoreCase(key))
      this.settleWidget = value;
    else if ("curWidget".equalsIgnoreCase(key))
      this.curWidget = value;
    else if ("acctWidget".equalsIgnoreCase(key))
      this.acctWidget = value;
  }
}
