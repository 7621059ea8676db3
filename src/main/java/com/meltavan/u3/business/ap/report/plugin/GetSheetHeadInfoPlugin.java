/*
 * On submit, runs the query named by sqlID with the bus as parameters. It then copies cName, cCode
 * and cAddTel from the first returned row into the form widgets of the same names.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class GetSheetHeadInfoPlugin extends SqlPlugin implements SubmitListener {
	
	private String sqlID;
	/**
	 * The database service is obtained once, when the plugin is created.
	 */
	private DbSvr db = getDbService();
	
	public void setValue(String key, String val){
		if("sqlID".equals(key)){
			this.sqlID = val;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Map> rs = db.queryForList(sqlID, bus);
		// If the query returns no rows, the three widgets keep their current values.
		if(null == rs || 0 >= rs.size()){
			return;
		}
		// Only the first row is used; a null column is shown as an empty string.
		Map m = rs.get(0);
		String temp = null;
		//设置名称
		temp = m.get("cName") == null ? "" : m.get("cName").toString();
		form.updateWidgetValue("cName", temp);
		//设置编码
		temp = m.get("cCode") == null ? "" : m.get("cCode").toString();
		form.updateWidgetValue("cCode", temp);	
		//设置地址电话
		temp = m.get("cAddTel") == null ? "" : m.get("cAddTel").toString();
		form.updateWidgetValue("cAddTel", temp);
	}



}
