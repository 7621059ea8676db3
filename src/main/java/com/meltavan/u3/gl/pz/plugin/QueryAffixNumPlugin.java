/*
 * Answers a submit by asking the PzService bean for the voucher attachment count, worked out from
 * the bus contents, and returns it as the form result.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.gl.pz.service.PzService;

/**
 * 获取凭证附件数量
 * 
 * 
 */
public class QueryAffixNumPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String valuekey, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm f, DataMsgBus ds) {
		PzService pzService = (PzService) Context.getBean("PzService");
		f.setReturn(pzService.getVouAffixDbNum(ds));
	}
}
