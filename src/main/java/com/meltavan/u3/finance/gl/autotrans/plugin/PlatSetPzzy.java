/*
 * Keeps the query text passed under key "getPzzy". On submit it runs that query with the bus as
 * parameters and puts the rows into widget "zygrid", so setValue must supply the query before any
 * submit.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlatSetPzzy extends SqlPlugin implements SubmitListener{

	private  String pzzysql;
	public void setValue(String key, String value) {
		if(key.equals("getPzzy")){
			this.pzzysql=value;
		}
		
	}

	@SuppressWarnings("unchecked")
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Map> list=new ArrayList<Map>();
		list=getDbService().queryForList(pzzysql, bus);
		form.updateWidgetValue("zygrid", list, bus);
	}

}
