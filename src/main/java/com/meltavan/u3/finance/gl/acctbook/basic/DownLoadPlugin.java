package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.io.File;

/**
 * 下载指定路径的文件（导出目录 tableexport 中的文件）
 *
 */
public class DownLoadPlugin extends SqlPlugin implements SubmitListener {

	
	public void setValue(String key, String value) {

	}

	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			String filePath=bus.getString("filePath");
			File file=new File(filePath);
			// Only a file of the folder that the exports write to (tableexport\ in the web root) is sent.
			String folder=new File(ProductInfo.getWebRealPath()+"tableexport").getCanonicalPath()+"\\";
			if(file.exists() && file.getCanonicalPath().startsWith(folder)){
				bus.send("download", file);
			}
			else{
				form.executeJs("alert('文件不存在!');");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

}
