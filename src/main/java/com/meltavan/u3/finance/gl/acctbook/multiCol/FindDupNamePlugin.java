/*
 * Checks for a duplicate name. The configured count query is bound from the bus, and a count above
 * zero sets the form's return to "true"; otherwise the return is left as it was.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 描述：判断名称是否重复
 * 
 */
public class FindDupNamePlugin extends SqlPlugin implements SubmitListener {
	/**
	 * SQL id of the count query, set from the configuration key sqlid.
	 */
	private String sqlid;

	@Override
	public void setValue(String key, String value) {
		if("sqlid".equals(key)) {
			this.sqlid = value;
		}
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		int i = this.getDbService().queryForNumber(sqlid, dataMsgBus).intValue();
		if(i > 0) {
			form.setReturn("true");
		}
		
	}

}
