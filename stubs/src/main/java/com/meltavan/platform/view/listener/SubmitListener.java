// Stand-in for the platform's SubmitListener: the host calls it when the page submits.
package com.meltavan.platform.view.listener;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public interface SubmitListener {
	void doSubmitAction(AbstractForm form, DataMsgBus bus);
}
