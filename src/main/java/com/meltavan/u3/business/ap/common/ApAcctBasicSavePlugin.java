/*
 * Saves edited account settings by passing the submitted data to a platform
 * NameMappingUpdatePlugin that updates AP_AcctSetLine rows matched on cGUID, then writes a log
 * entry and tells the user the save succeeded.
 */
package com.meltavan.u3.business.ap.common;

import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 
* @ClassName: ApAcctBasicSavePlugin
* @Description: 更新往来科目基础设置
 */
public class ApAcctBasicSavePlugin extends Plugin implements SubmitListener {
	private String mainTable = "AP_AcctSetLine";
	public void setValue(String name, String value) {
	}
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		NameMappingUpdatePlugin plugin = new NameMappingUpdatePlugin();
		// This array is passed below as the update fields, so any column that should be written
		// from the form must be listed here.
		String[] updateFieldName = new String[] { "cARAcctGUID",
				"cAPAcctGUID", 
				"cARAdvAcctGUID", "cAPAdvAcctGUID",
				"cExcAcctGUID", "cARAcctGUID_F",
				"cARAcctGUID_F1", "cARAcctGUID_F2",
				"cARAcctGUID_F3", "cAPAcctGUID_F",
				"cAPAcctGUID_F1", "cAPAcctGUID_F2",
				"cAPAcctGUID_F3", "cARAdvAcctGUID_F",
				"cARAdvAcctGUID_F1", "cARAdvAcctGUID_F2",
				"cARAdvAcctGUID_F3", "cAPAdvAcctGUID_F",
				"cAPAdvAcctGUID_F1", "cAPAdvAcctGUID_F2",
				"cAPAdvAcctGUID_F3" ,
				"cPurAcctGUID", "cPurTaxAcctGUID",
				"cDiscAcctGUID","cSalAcctGUID", "cSalTaxAcctGUID","cSettleAcctGUID","cReimbCarriageGUID" };
		plugin.setMainKeyFields(new String[] { "cGUID" });
		plugin.setMainUpdateFields(updateFieldName);
		plugin.setTable(mainTable);
		// 执行更新
		plugin.doSubmitInTransaction(form, dataMsgBus);
		dataMsgBus.log("更新往来科目基础设置");
		form.sendMessage("保存成功！");
		
	}
}
