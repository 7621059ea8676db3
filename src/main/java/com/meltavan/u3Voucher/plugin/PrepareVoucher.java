/*
 * Contract for turning one bill's form data into a voucher map, with a settable name.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

/**
 * 预处理凭证
 */
public interface PrepareVoucher {
	public  Map<String, Object>  doPrepareVoucher(Map formData,
			DataMsgBus in);
	
	public void setName(String name);
	
	public String getName();
}
