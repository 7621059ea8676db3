/*
 * Runs a single query, whose id is configured through setValue, and writes the resulting
 * nested-flag string into the form's NestedFlag widget.
 */
package com.meltavan.u3.gl.pz.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 功能描述:是否嵌套标志查询
 */
public class GetNestedFlagPlugin_kmhz extends SqlPlugin implements SubmitListener
{
	private String getNestedFlagSqlid	= null;

	@Override
	public void setValue(String key, String value)
	{
		if ("getNestedFlagSqlid".equals(key))
		{
			this.getNestedFlagSqlid = value;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus)
	{
		// getNestedFlagSqlid must be set before submit, and the query is run with no parameters.
		String nf = this.getDbService().queryForString(this.getNestedFlagSqlid, new Object[0]);
		form.updateWidgetValue("NestedFlag", nf);
	}

}
