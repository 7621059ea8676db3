/*
 * Reads className, funcName and debug (false when absent) from the bus and runs them through a new
 * BuffaloService submit with the same bus. The result is stored as the form's return value, so
 * context must be non-null.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class RedirectPlugin  implements SubmitListener{
	//参数：className表示类名，funcName表示函数名称，debug表示调试标志
	@Override
	public void doSubmitAction(AbstractForm context, DataMsgBus par) {
		String className = par.getString("className");
		String funcName = par.getString("funcName");
		Boolean debug = par.getBoolean("debug", false);
		//调用指定类的指定方法，并把结果设置为返回值
		BuffaloService bs = new BuffaloService();
		Object o = bs.submit(className, funcName, par, debug);
		context.setReturn(o);
	}
	
}
