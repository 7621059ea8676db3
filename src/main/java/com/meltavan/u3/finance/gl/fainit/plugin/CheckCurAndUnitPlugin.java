/*
 * Runs before a save of the opening-balance grid and rejects the save when a leaf account's
 * currency, unit of measure, or presence of auxiliary items no longer matches gl_account. initMap
 * loads every account into lookup maps keyed by account GUID. doBeforeAction then walks the grid
 * rows and stops at the first mismatch. gridName and checkUnit must be supplied through setValue
 * before the check runs.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检验在当前年度期初中是否被更改过科目的币种或者计量单位和主控项目的插件
 *
 */
public class CheckCurAndUnitPlugin extends SqlPlugin implements IBeforeAction {
	/**
	 * Name of the bus list holding the grid rows. It is empty until setValue supplies it.
	 */
	private String gridName = "";
	/**
	 * Only "1" enables the unit-of-measure comparison and the loading of unitMap.
	 */
	private String checkUnit = "";
	private Map nameMap = null;
	private Map curMap = null;
	private Map unitMap = null;
	private Map iAcctItemMap = null;

	public boolean doBeforeAction(DataMsgBus bus) {
		String key = "";
		//币种检查标志
		int curFlag = 0;
		//计量检查标志
		int unitFlag = 0;
		//主控检查标志
		int iAcctItemFlag = 0;
		
		//取得加帐前的本位币
		String cNativeCurGuid = bus.getValue("cNativeCurGUID").toString(); 

		// 建立币种和计量单位，名称间的MAP
		this.initMap();
		//获取表格数据
		List<Map> list = bus.getList(this.gridName);
		// initMap has already queried gl_account, even when there are no rows to check.
		if(list==null || list.isEmpty()){
			return true;
		}
		
		//遍历表格
		for(Map m : list){
			//判断是否为末级
			if(m.get("iLeaf").equals("0")){
				// Rows whose iLeaf equals the string "0" are skipped.
				continue;
			}
			// key keeps the current account after a break, so the exception below names the
			// mismatching account.
			key = m.get("cAcctGUID").toString();
			//判断币种是否发生变动
			if(m.get("cCurGUID")!=null && !m.get("cCurGUID").equals("") 
					&& (!m.get("cCurGUID").equals(curMap.get(key)) && (!m.get("cCurGUID").equals(cNativeCurGuid) || curMap.get(key)!=null))){
				// A blank row currency is never a change. A row currency equal to the native
				// currency is accepted when the account stores none. For example, stored null with
				// a native row value passes, while stored null with another currency fails.
				curFlag = 1;
				break;
			}
			//判断计量单位是否发生变动
			if(this.checkUnit.equals("1") && 
					((m.get("cUomGUID")!=null && !m.get("cUomGUID").equals("") && !m.get("cUomGUID").equals(unitMap.get(key))) ||
					((m.get("cUomGUID")==null || m.get("cUomGUID").equals("")) && unitMap.get(key)!=null))){
				// Either a different non-blank unit, or a blank unit where the account stores one,
				// counts as a change.
				unitFlag = 1;
				break;
			}
			//判断主控是否发生变化
			if(!m.get("iAcctItem").toString().equals(iAcctItemMap.get(key).toString())){
				// Both sides are compared as strings of the 0/1 flag computed in initMap's query.
				iAcctItemFlag = 1;
				break;
			}
		}

		// Only one flag can be set because each one breaks the loop, and currency is tested before
		// unit, then auxiliary items.
		if(curFlag!=0){
			throw new BusinessException("科目【"+this.nameMap.get(key)+"】的币种已经被修改，请刷新总账期初页面后重新录入保存");
		}
		if(unitFlag!=0){
			throw new BusinessException("科目【"+this.nameMap.get(key)+"】的计量单位已经被修改，请刷新总账期初页面后后重新录入保存");
		}
		if(iAcctItemFlag!=0){
			throw new BusinessException("科目【"+this.nameMap.get(key)+"】的辅助核算项目已经被修改，请刷新总账期初页面后后重新录入保存");
		}
		return true;
	}
	/**
	 * 初始化MAP
	 */
	private void initMap(){
		// iAcctItem is 1 when the account has at least one gl_accountline row, otherwise 0.
		List<Map> list = this.getDbService().getListResult("select cGUID cAcctGUID,cName,cCurGUID,cUomGUID, case when exists (select * from gl_accountline where cAcctGUID=t.cGUID) then 1 else 0 end as iAcctItem from gl_account t", new Object[]{});
		curMap = new HashMap();
		nameMap = new HashMap();
		iAcctItemMap = new HashMap();
		if(this.checkUnit.equals("1")){
			unitMap = new HashMap();
		}
		for(Map m : list){
			String key = m.get("cAcctGUID").toString();
			curMap.put(key, m.get("cCurGUID"));
			nameMap.put(key, m.get("cName"));
			this.iAcctItemMap.put(key, m.get("iAcctItem"));
			
			if(this.checkUnit.equals("1")){
				unitMap.put(key, m.get("cUomGUID"));
			}
		}		
	}
	
	public void setValue(String key, String value) {
		// Keys other than these two are ignored.
		if(key.equals("gridName")){
			this.gridName = value;
		}else if(key.equals("checkUnit")){
			this.checkUnit = value;
		}
	}
}
