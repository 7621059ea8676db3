/*
 * On submit, sends a File for templates\tem_import.zip under the web real path to the bus under
 * the key "download", and prints any exception.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class DownloadTemplate implements SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			String webRealPath = ProductInfo.getWebRealPath(); 
			bus.send("download", new File(webRealPath + "\\templates\\tem_import.zip"));
		}catch (Exception ee) {
			ee.printStackTrace();
		}
	}

}
