// Stand-in for the platform's IBeforeEach: a bill plug-in asked before each grid row is saved; false skips it.
package com.meltavan.platform.bill;

import java.util.Map;

import com.meltavan.platform.view.DataMsgBus;

public interface IBeforeEach {
	boolean doBeforeEach(DataMsgBus bus, Map row);
}
