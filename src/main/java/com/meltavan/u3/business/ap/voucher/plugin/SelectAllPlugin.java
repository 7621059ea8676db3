/*
 * On submit, sets default list filters: the audit status when audit control applies, "not yet
 * recorded" for vouchers, and, for AP or AR, a fixed offset type when the matching setting is off.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;

public class SelectAllPlugin extends Plugin
  implements SubmitListener
{
  /**
   * Set through setValue and matched case-insensitively. It stays empty if unset, and then neither
   * the AP nor the AR branch runs.
   */
  private String cSubSysCode = "";

  @Override
public void doSubmitAction(AbstractForm form, DataMsgBus data)
  {
    if(AuditControlValidPlugin.isAuditControl(cSubSysCode)) {
		data.send("list.iAuditStatus", 1);
	}

    // Sent on every submit, so the recorded-voucher filter starts at 0.
    data.send("iRecordedVoucher", 0);
    if("AP".equals(cSubSysCode)){
	    if(!VoucherUtil.isAdvBalanceApVoucherRecordVoucher()){
	    	data.send("", "预付冲应付");
	    }
	}else if("AR".equals(cSubSysCode)){
	    if(!VoucherUtil.isAdvBalanceArVoucherRecordVoucher()){
	    	data.send("", "预收冲应收");
	    }
	}
  }

  @Override
public void setValue(String key, String value) {
    if ("cSubSysCode".equalsIgnoreCase(key))
      this.cSubSysCode = value;
  }
}
