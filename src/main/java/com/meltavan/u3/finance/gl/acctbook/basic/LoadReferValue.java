/*
 * On form submit, for each configured source field, looks up the row whose cCode equals that
 * field's value in the table named by a bus value, and writes its code, name and GUID into a
 * widget. setValue must have set tableKey and sources first.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

public class LoadReferValue extends SqlPlugin implements SubmitListener {
	
	private String tableKey;
	
	/**
	 * 参照控件columns属性下的id值数组
	 */
	private String[] sources;
	/**
	 * 显示位置控件的id的数组
	 */
	private String[] targets;
	
	public void setValue(String key, String value) {
		if ("sources".equals(key)) {
			if (StringUtil.isNotBlank(value))
				sources = value.split(";");
		} else if ("targets".equals(key)) {
			if (StringUtil.isNotBlank(value))
				targets = value.split(";");
		} 
		else if ("tableKey".equals(key)) {
			this.tableKey=value;
		}
	}
	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		//原始单据表名
		String tableName=bus.getString(tableKey);
		Map<String,String> itemMap=null;		
		// The table name is spliced into the SQL text, so a name containing anything but letters,
		// digits, underscore or dot skips every lookup.
		if(StringUtil.isNotBlank(tableName) && tableName.matches("[A-Za-z0-9_.]+")){
			for (int i = 0; i < this.sources.length; i++) {
				String sql;
				//存货编号的时候，需要拼接名称和规格
				if("CM_Material".equalsIgnoreCase(tableName)){
					sql = "select cCode code,cName+case when cSpec is null then ' ' else '('+cSpec+')' end name,cGUID value from ";
				}else{
					sql = "select cCode code,cName name,cGUID value from ";
				}
				String value=bus.getString(sources[i]);
				sql += tableName + " where cCode=?";
				itemMap = this.getDbService().getOneRecorder(sql, new Object[]{value});
				// targets[i] receives the result for sources[i], so a configured targets needs at
				// least as many entries as sources.
				if (this.targets != null && this.targets.length != 0){
					form.updateWidgetValue(targets[i], itemMap);
				}
				else
					form.updateWidgetValue(sources[i], itemMap);
			}
		}	
	}
		
}
