/*
 * Contract for recording prepared vouchers against a form; each implementation returns whether
 * recording went ahead.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 凭证处理适配器，实现记账处理的统一接口
 * @see AbstractRecordVoucherPlugin
 */
public interface RecordVoucherAdaptor {
	public boolean doRecordVoucher(List<Map> vouchers,AbstractForm view,
			DataMsgBus in);
}
