// Stand-in for the platform's IBeforeAction: a bill plug-in asked before the action; false stops it.
package com.meltavan.platform.bill;

import com.meltavan.platform.view.DataMsgBus;

public interface IBeforeAction {
	boolean doBeforeAction(DataMsgBus bus);
}
