/*
 * Loads a header record and its detail grid into the voucher-generation settings form by
 * configuring a new SqlLoadPlugin from three string settings and handing the call to it. setValue
 * supplies the settings before use, and the same load runs both when the form is created and when
 * it is submitted.
 */
package com.meltavan.u3Voucher.setting.plugin;

import com.meltavan.platform.bill.SqlLoadPlugin;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * <B>类名</B>：SettingLoadPlugin<BR>
 * <B>概要说明</B>：系统生成凭单设置
 */
public class SettingLoadPlugin extends Plugin implements SubmitListener,FormCreateListener {
	
	private String mainSqlid = "";
	private String subSqlid = "";
	private String gridName = "";
	
	/**
	 * Keys are matched exactly and case-sensitively, and any other key is ignored. A setting that
	 * is never given stays the empty string.
	 */
	public void setValue(String key, String value) {
		if("mainSqlid".equals(key)) {
			mainSqlid = value;
		} else if("subSqlid".equals(key)) {
			subSqlid = value;
		} else if("gridName".equals(key)) {
			gridName = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus db) {		
		SqlLoadPlugin sqlLoad = new SqlLoadPlugin();
		//主表sqlId
		sqlLoad.setMainSqlId(mainSqlid);
		//子表sqlId
		sqlLoad.setSubSqlId(subSqlid);
		//子表grid名称
		sqlLoad.setList(gridName);
		//overwrite attribute behavior of "updateView" of SqlLoadPlugin
		sqlLoad.setUpdateView(true);
		sqlLoad.doSubmitAction(form, db);
	}

	public void onFormCreate(AbstractForm form, DataMsgBus db) {
		doSubmitAction(form,db);
	}
}
