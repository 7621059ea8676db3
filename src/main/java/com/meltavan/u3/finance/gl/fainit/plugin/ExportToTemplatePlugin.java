/*
 * Exports the three maps sent as km, fz and wl into one Excel workbook under tableexport below the
 * web real path. ExportToTemplateService writes it through the default database service, and the
 * form is then marked to return.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.service.ExportToTemplateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportToTemplatePlugin extends  SqlPlugin implements
SubmitListener{

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
	
		DbSvr db=DbSvr.getDbService(null);
		List<Map<String,String>> excelList = new ArrayList<Map<String,String>>();
		excelList.add((Map<String,String>)(bus.getMapObject("km")));
		excelList.add((Map<String,String>)(bus.getMapObject("fz")));
		excelList.add((Map<String,String>)(bus.getMapObject("wl")));
		String fileName =ProductInfo.getWebRealPath()+"tableexport\\期初数据导入模板.xls";
		// Sheet names pair with excelList by position, so km goes to the first sheet, fz to the
		// second and wl to the third. Reordering either one mismatches them.
		String[] sheetName = new String[]{"科目初始余额表","科目辅助账","往来业务初始"};
		ExportToTemplateService etts = new ExportToTemplateService(fileName, sheetName, (List) excelList);
		etts.export(db);
		form.setReturn(true);
	
	}

	public void setValue(String property, String value) {
	}

}
