package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

public class DownloadPlugin extends Plugin implements SubmitListener {

	private String filePath;

	private String fileName;

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			String webRealPath = ProductInfo.getWebRealPath(); 
			// Under a path containing WEB-INF, only the part before "/WEB-INF/" is kept, without
			// the slash before a drive letter. "/opt/app/WEB-INF/classes" becomes "/opt/app" and
			// "/D:/app/WEB-INF/classes" becomes "D:/app", and filePath is appended directly.
			if(webRealPath.indexOf("WEB-INF") > 0) {
				webRealPath =  webRealPath.substring(webRealPath.indexOf(":") == 2 ? 1 : 0, webRealPath.indexOf("/WEB-INF/"));
			}
			bus.send("downloader", new File(webRealPath + this.filePath));
			bus.send("filename", this.fileName);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public void setValue(String property, String value) {
		if ("filePath".equalsIgnoreCase(property)) {
			this.filePath = value;
		} else if ("fileName".equalsIgnoreCase(property)) {
			this.fileName = value;
		}
	}
}
