/*
 * Reports to the caller whether the general ledger is enabled, returning "yes" when the status
 * query yields 1 and "no" otherwise.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Constants;

/**
 * 账务处理启用校验
 *
 */
public class CheckTerminatedPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			//判断总账是否已经启用
			SqlInfo info = this.createSqlWithId("finance_gl_fainit_search.20");
			Number isTerminated = this.getDbService().getNumberResult(info.getRawSql(), new Object[]{Constants.STR_SYSCODE_GL});
			// Any value other than 1, such as 0 or 2, returns "no". A null result throws and is
			// caught below.
			if(isTerminated.intValue()==1){
				form.setReturn("yes");
			}else{
				form.setReturn("no");	
			}
		} catch (Exception e) {
			// On failure no return value is set, and the exception is only printed.
			e.printStackTrace();
		}
	}
}
