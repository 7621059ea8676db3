/*
 * Submit listener that reads className, funcName and debug (default false) from the message bus,
 * passes the bus itself to BuffaloService.submit as the parameter map, and hands the resulting map
 * back to the form.
 */
package com.meltavan.u3.gl.pz.manager;

import java.util.Map;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * @desc    凭证类重新定义插件类
 *
 */
public class RedirectPlugin implements SubmitListener {
	
	public void doSubmitAction(AbstractForm form,DataMsgBus bus){		
		String className=bus.getString("className");
		String funcName=bus.getString("funcName");
		Boolean debug=bus.getBoolean("debug",false);
		Map result = new BuffaloService().submit(className,funcName,bus,debug);
        form.setReturn(result); 
	}	
}
