/*
 * On submit, reads a comma-separated list of month numbers from the bus value "yy". When it is
 * non-empty, it sets widgets c1 to c12 to "false", then sets "c" plus each listed item to "true".
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class PlatSefUpdateYm extends SqlPlugin implements SubmitListener{

	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		String yy=IsNull(bus.getString("yy"));
		String[] s=null;
		
		
		if(!yy.equals("")){
			for(int i=1;i<13;i++){
				// All twelve boxes are cleared first, so only the listed months end up "true".
				form.updateWidgetValue("c"+i,"false");
			}
			
			// split drops trailing empty strings, so the added comma changes nothing; "3,5" ticks
			// c3 and c5, while items are not trimmed, so "3, 5" targets "c 5".
			s=(yy+",").split(",");
			
			if(s!=null&&s.length>0){
				for(int k=0;k<s.length;k++){
					form.updateWidgetValue("c"+s[k],"true");
				}
			}
		}
		return;
	}

	
	public void setValue(String key, String value) {
		
	}
	
	private String IsNull(Object value){
		if (value == null){
			return "";
		}
		if (value.toString().trim().equalsIgnoreCase("null")){
			return "";
		}
		return value.toString();
	}

}
