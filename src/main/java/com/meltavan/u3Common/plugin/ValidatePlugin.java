/*
 * On submit, runs each mounted IBeforeAction against the bus. If any returns false, the submit is
 * aborted with a MsgException that lists one bus msg per failure.
 */
package com.meltavan.u3Common.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.MsgException;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证插件：提交时依次执行挂载的{@link IBeforeAction}，有未通过的则提示其消息(bus的msg)
 */
public class ValidatePlugin extends Plugin implements ExtendPoint, SubmitListener {
	private List<IBeforeAction> validators = new ArrayList<IBeforeAction>();

	public void setValue(String key, String value) {
	}

	public void mountPlugin(Object plugin) {
		// Mounted objects of any other type are silently ignored.
		if (plugin instanceof IBeforeAction)
			validators.add((IBeforeAction) plugin);
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		StringBuffer errors = new StringBuffer();
		for (IBeforeAction action : validators) {
			// Validators keep running after a failure, and each failure appends whatever msg holds
			// once that validator returns.
			if (!action.doBeforeAction(bus))
				errors.append(" ● " + bus.getString("msg") + ";");
		}
		// Nothing is thrown when every validator passes.
		if (!"".equals(errors.toString()))
			throw new MsgException(errors.toString());
	}
}
