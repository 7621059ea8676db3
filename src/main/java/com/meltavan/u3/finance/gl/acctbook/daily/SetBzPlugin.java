/*
 * Refreshes the currency choices whenever an account is submitted. With cAcctCode present, it runs
 * the configured getBzSqlid query and loads the rows as cCurGUID's local data. It then writes one
 * chosen code into both cCurGUID and cCurGUID_. getBzSqlid must already have been set through
 * setValue, or the query runs with a null id.
 */
package com.meltavan.u3.finance.gl.acctbook.daily;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SetBzPlugin  extends SqlPlugin implements SubmitListener{
	
	private String getBzSqlid;
	
	
	public void setValue(String valueKey, String value) {
		if("getBzSqlid".equals(valueKey)){
			getBzSqlid=value;
		}
	}


	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String cAcctCode = dataMsgBus.getString("cAcctCode");
		if(cAcctCode!=null){
			List bz = this.getDbService().queryForList(getBzSqlid, dataMsgBus);
			form.updateWidgetLocalData("cCurGUID", bz);
			String cCurGUID_ = dataMsgBus.getString("cCurGUID_");
			// The value already on the bus wins. Only when it is blank and rows came back is the
			// first row's "code" used. A blank value with no rows is written back unchanged.
			if(StringUtil.isBlank(cCurGUID_) && !bz.isEmpty()){
				cCurGUID_=(String) ((Map)bz.get(0)).get("code");
			}
			
			form.updateWidgetValue("cCurGUID", cCurGUID_);
			form.updateWidgetValue("cCurGUID_", cCurGUID_);
		}else{
			// Without an account, the option list is emptied, but neither widget value is touched.
			List bz=new ArrayList();
			form.updateWidgetLocalData("cCurGUID", bz);
		}
		
		
	}

}
