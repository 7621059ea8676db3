/*
 * Contract for a voucher source that builds one voucher, several vouchers, or a map of detail
 * values from business data; the constants are transfer type codes.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.u3.finance.gl.autotrans.model.Voucher;

import java.util.List;
import java.util.Map;

public interface GenVoucher {
	public static final String TRANTYPE_PLET = "102";//损益结转
	public static final String TRANTYPE_PLMONTH = "105"; //暂估结转
	public static final String TRANTYPE_PLPLAN = "106"; //计划成本价
	 
	public Voucher getVoucher(Map busiData);
	public List<Voucher> getVouchers(Map busiData);
	public Map getVoucherDetail(Map busiData);
}
