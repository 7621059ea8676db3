/*
 * Listens for submits on the closing check report, but its submit handler has an empty body, so a
 * submit changes nothing.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 显示结账检查报告
 */
public class ShowReportPlugin extends CommonSqlPlugin implements SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {

	}
}
