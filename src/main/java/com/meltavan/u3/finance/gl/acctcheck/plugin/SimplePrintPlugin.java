/*
 * Produces table print data by calling a mounted plugin's doSubmitAction through reflection and
 * returning the list it leaves under "queryResult". mountPlugin must run first; otherwise, or if
 * the call fails, the form gets a message and null is returned.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class SimplePrintPlugin extends AbstractTablePrintPlugin implements ExtendPoint {

	private Object queryPlugin;
	
	public List<Map> orgData(AbstractForm form,DataMsgBus msg) {
		
		if(queryPlugin == null){
			form.sendMessage("InnerPlugin is Null");
			return null;
		}
		
		boolean isExits = false;
		Method md = null;
		Method[] mds = queryPlugin.getClass().getMethods();
		// Among public methods named doSubmitAction the last one listed is used, and it must
		// accept the form and message as its arguments.
		for(Method m : mds){
			if(m.getName().equals("doSubmitAction")){
				isExits = true;
				md = m;
			}
		}
		
		if(isExits == false){
			form.sendMessage("InnerPlugin No doSubmitAction Method");
			return null;
		}
				
		try {
			//调用目的是把计算结果返回到msg中去
			md.invoke(queryPlugin,form,msg);
		} catch (Exception e) {
			e.printStackTrace();
			form.sendMessage("InnerPlugin doSubmitAction Failed");
			return null;
		}
		
		//取出计算结果，返回到框架
		return (List<Map>)msg.getValue("queryResult");
	}

	public void mountPlugin(Object plugin) {
		queryPlugin = plugin;
		
	}

}
