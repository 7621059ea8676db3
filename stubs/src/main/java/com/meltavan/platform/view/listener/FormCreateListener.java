// Stand-in for the platform's FormCreateListener: the host calls it when the form opens.
package com.meltavan.platform.view.listener;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

public interface FormCreateListener {
	void onFormCreate(AbstractForm form, DataMsgBus bus);
}
