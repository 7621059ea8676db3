/*
 * Sets the form title and fills the from/to account year and period fields from the first row of a
 * configured query when the form opens; setValue must receive "sqlid" first, since onFormCreate
 * runs that query.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.List;
import java.util.Map;

public class AcctStmtInitPlugin extends SqlPlugin implements FormCreateListener{

	private SqlInfo sqlInfo;
	private String formTitle;
	
	
	public void setValue(String k, String v) {
		
		if("sqlid".equals(k)){
			this.sqlInfo = this.createSqlWithId(v);
		}
		if("formTitle".equals(k)){
			this.formTitle = v;
		}
		
	}
	
	/**
	 * 将科目查询的最新年/期间带入表头查询条件
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus msg) {
		if(formTitle != null){
			form.setFormTitle(formTitle);
		}
		
		DbSvr db = this.getDbService();
		List<Map> maps = db.executeQuery(
				this.sqlInfo.getEso(msg));
		// Both ends of the range get the first row's year and month; with no rows the fields keep
		// their values.
		if(maps != null && !maps.isEmpty()){
			Map map = maps.get(0);
			form.updateWidgetValue("acctYear", map.get("iYear"),msg);
			form.updateWidgetValue("acctPer", map.get("iMonth"),msg);
			form.updateWidgetValue("acctYearTo", map.get("iYear"),msg);
			form.updateWidgetValue("acctPerTo", map.get("iMonth"),msg);
		}
	}
}
