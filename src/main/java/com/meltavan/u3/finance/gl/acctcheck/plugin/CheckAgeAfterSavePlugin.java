/*
 * After the age-range grid "gridZlqj" is saved, sends the cGUID of each row flagged iNewFlag back
 * to its grid row, matched by GRID_ROWID.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAgeAfterSavePlugin implements SubmitListener {

	/**
	 * 保存之后的操作
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		//取得返回值，遍历所有的Map，查找哪些数据是新增的，哪些是修改和未修改过的。
		GridCommand cmd = new GridCommand("gridZlqj");
		List<Map> listdata = (List<Map>) msg.getValue("gridZlqj");
		
		if(listdata != null){
			for(Map temp:listdata){
				// Unflagged rows are skipped, and the command is still sent when the list is null
				// or no row matches.
				if( temp.containsKey("iNewFlag")){
					//这是一个新的数据
					HashMap v = new HashMap();
					v.put("cGUID", (String)temp.get("cGUID"));
					cmd.updateRow(temp.get("GRID_ROWID").toString(), v);
				}
			}
		}
	
		form.sendCommand(cmd);
	}

}
