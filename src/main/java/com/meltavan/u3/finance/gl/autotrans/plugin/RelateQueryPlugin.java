/*
 * Fills form widgets from one database row. The bus value named by the configured "id" attribute
 * is the single parameter of the plugin's SQL, and each column of the returned map is written to
 * the widget with the same name.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.Map;

public class RelateQueryPlugin extends AutoTranSqlPlugin implements
		SubmitListener {
	private String id = null;
	
	public void setValue(String name,String value){
		super.setValue(name, value);
		if("id".equalsIgnoreCase(name))
			this.id=value;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String target=(String) bus.getValue(this.id);
		// The query is skipped when the value is null, empty, or the text "null" in any case.
		if(target!=null && !target.equalsIgnoreCase("null") && !target.equals("")){
			Map eqNames = getDm().queryForMap(getSql(), new Object[]{target});
			Iterator it = eqNames.keySet().iterator();
			while(it.hasNext()){
				String name = (String) it.next();
				form.updateWidgetValue(name, (String)eqNames.get(name));
			}
		}
	}

}
