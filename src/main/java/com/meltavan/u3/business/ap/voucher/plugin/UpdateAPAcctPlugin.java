/*
 * On submit, fills the account widget with the payable or receivable account for the chosen
 * supplier and currency. The widget names are configurable through setValue.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3Common.busutil.ApUtil;

public class UpdateAPAcctPlugin extends Plugin
  implements SubmitListener
{
  private String acctWidget = "cAcctAPGUID";

  private String curWidget = "cCurGUID";

  private String supWidget = "cSupGUID";
  private String cSubSysCode = "";

  public void doSubmitAction(AbstractForm form, DataMsgBus bus)
  {
    String supId = bus.getString(this.supWidget);
    String curId = bus.getString(this.curWidget);
   // The flag sent on the bus takes priority, and the configured cSubSysCode is used only when the
   // bus has none.
   String cFlag = (String)ApUtil.NVL(bus.getString("cFlag"), this.cSubSysCode);

    if (supId == null) {
      return;
    }

    String acct = "";
    // Any flag other than "AP" or "AR" leaves acct empty, so the widget is not touched.
    if("AP".equals(cFlag)){
    	acct = AcctUtil.getApAcct(supId, curId);
    }else if("AR".equals(cFlag)){
    	acct = AcctUtil.getArAcct(supId, curId);
    }
    // A null or empty account leaves the existing widget value unchanged instead of clearing it.
    if ((acct == null) || ("".equals(acct))) {
      return;
    }
    form.updateWidgetValue(this.acctWidget, acct);
  }

  /**
   * Keys are matched case-insensitively, and unknown keys are ignored.
   */
  public void setValue(String key, String value)
  {
    if ("acctWidget".equalsIgnoreCase(key))
      this.acctWidget = value;
    else if ("curWidget".equalsIgnoreCase(key))
      this.curWidget = value;
    else if ("supWidget".equalsIgnoreCase(key))
      this.supWidget = value;
    else if ("cSubSysCode".equalsIgnoreCase(key))
        this.cSubSysCode = value;
  }
}
