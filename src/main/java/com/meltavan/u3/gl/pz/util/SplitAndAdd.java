/*
 * A SqlPlugin step that reworks a list query result. When the request's showOppAcct is "1", each
 * row flagged with iOppSign 1 is replaced by the lines of the same voucher, loaded with a named
 * SQL statement, and all other rows pass through unchanged. doSplit drains the input list from the
 * front into a new list, so in that case the caller's list ends up empty.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 对xml中的列表查询语句的结果进行后期编辑和数据补充，使达到最终的效果。
 * 
 */
public class SplitAndAdd extends SqlPlugin{

	public List<Map> doSplit(List<Map> result,
			DataMsgBus args) {
		String showOppAcct=args.getString("showOppAcct");
		
		List<Map> temp = new ArrayList<Map>();
		if (result == null || result.isEmpty() ) {
			return result;
		}else if(showOppAcct==null||showOppAcct.equals("1") ==false){
			return result;
		}
		
		while (result.size() > 0) {
			Map tabRow = result.get(0);
			// iOppSign must be a non-null Number, otherwise a NullPointerException or
			// ClassCastException is thrown.
			int iOppSign=((Number)tabRow.get("iOppSign")).intValue();
			if (iOppSign == 1) {
				// The named statement is looked up again for each flagged row.
				String sql = getDbService().getPureSQL("finance_gl_acctbook_mxz.5split");
				splitAndAdd(temp, tabRow, sql);
			} else {
				temp.add(tabRow);
			}
			
			result.remove(0);
		}
		return temp;
	}

	@Override
	public void setValue(String key, String value) {
		
		
	}


	private void splitAndAdd(List<Map> temp, Map row,
			String sql) {

		String oppAcctCodeGuids = row.get("cOppAcctGUID").toString();
		String[] accts = oppAcctCodeGuids.split(",");
	
		// cVouGUID, cAcctCode and cAcctName must be non-null, because toString is called on each
		// of them.
		String sVouGUID=row.get("cVouGUID").toString();
		String sAcctCode=row.get("cAcctCode").toString();
		String sAcctName=row.get("cAcctName").toString();
		
		DbSvr dbService = getDbService();
			// The appended clause binds the voucher id and leaves out flagged lines, so the
			// flagged row itself is never among the results. The statement text must accept a
			// trailing "and" condition, and each returned line gets the flagged row's account code
			// and name.
			String newWhere = " and cVouGUID = ? and iOppSign <> 1";
			List<Map> itemRows = dbService.getListResult(sql + newWhere, new Object[]{sVouGUID});
			for(Map eachMap:itemRows){
				eachMap.put("AcctCode", sAcctCode);
				eachMap.put("AcctName", sAcctName);
				temp.add(eachMap);
			}
	}
}
