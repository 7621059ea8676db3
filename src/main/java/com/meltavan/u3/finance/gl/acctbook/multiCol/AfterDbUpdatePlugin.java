/*
 * Writes a change-log entry after a save. The bus's current action picks the verb (add, modify or
 * delete), which is followed by the configured label and the record's cName; any other action logs
 * nothing.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 描述：记录账簿变更日志
 *
 */
public class AfterDbUpdatePlugin extends SqlPlugin implements SubmitListener{

	/**
	 * Label for the logged object, set from the configuration key log.
	 */
	private String log;

	@Override
	public void setValue(String key, String value) {
		if("log".equals(key)) {
			this.log = value;
		}
		
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		
		String action = dataMsgBus.getCurrentAction();
		String name = dataMsgBus.getString("cName");
		
		if("insert".equals(action)) {
			dataMsgBus.log("新增" + log + ":" + name);
		} else if("update".equals(action)) {
			dataMsgBus.log("修改" + log + ":" + name);
		} else if("delete".equals(action)) {
			dataMsgBus.log("删除" + log + ":" + name);
		}
		
	}

}
