/*
 * Checks each age-range line before save: a line with no iTotalDay is rejected, a blank cGUID is
 * generated with iNewFlag 1, and a missing iStatus defaults to 1.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CheckAgeBeforeSaveLinePlugin implements IBeforeEach {

	/**
	 * 保存之前检查一下数据信息
	 */
	public boolean doBeforeEach(DataMsgBus msg, Map map) {
		if(!map.containsKey("iTotalDay") || map.get("iTotalDay") == null || map.get("iTotalDay").toString().trim().equals("")){
			return false;
		}
		
		
		if(!map.containsKey("cGUID") || StringUtils.isBlank((String)map.get("cGUID"))){
			map.put("cGUID",SimpleKey.getInstance().genKey());
			// CheckAgeAfterSavePlugin looks for iNewFlag to send the new key back to the grid.
			map.put("iNewFlag", 1);
		}
		if(!map.containsKey("iStatus")){
			map.put("iStatus", 1);
		}
		
		return true;
	}

}
