/*
 * Merge step that leaves vouchers unmerged: doMergeVoucher returns the list it was given, and the
 * name is stored in and read back from the plugin description.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 不合并凭证
 */
public class NotMergeVoucher extends Plugin implements MergeVoucher {

	
	public void setValue(String key, String value) {
		
	}

	public List<Map> doMergeVoucher(List<Map> vouchers, boolean isoldmodel,
			boolean isdetail,DataMsgBus in) {
		return vouchers;
	}

	public String getName() {
		
		return getDesp();
	}

	public void setName(String name) {
		setDesp(name);
	}

}
