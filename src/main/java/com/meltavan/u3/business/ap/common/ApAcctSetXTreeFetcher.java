/*
 * Turns the ApAcctSetType query rows into select options: each option is a map with code, name,
 * leaf set to true, and an arguments array holding code and then name.
 */
package com.meltavan.u3.business.ap.common;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApAcctSetXTreeFetcher implements ValueInf, SelectOptionGetter {

	@Override
	public List<Map> getOptions(DataMsgBus dataMsgBus) {
		
		List<Map> nodeList = new ArrayList<Map>();
		
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		List listData = null;
		listData = dbsvr.queryForList("u3_ap_common.ApAcctSetType", dataMsgBus);
		// No rows yields an empty option list, unlike the tree fetcher above, which returns a
		// placeholder node.
		if(listData==null||listData.isEmpty()){
		}else{
			for (Iterator iterator = listData.iterator(); iterator.hasNext();) {
				Map dataW = (Map) iterator.next();
				String cCode = (String) ApUtil.getValue(dataW.get("cCode"));
				String cName = (String) ApUtil.getValue(dataW.get("cName"));
				// A new HashMap is built per row, so the options share no state with the query
				// result.
				Map node = new HashMap();
				node.put("code", cCode);
				node.put("name",  cName);
				node.put("leaf",  true);
				node.put("arguments", new String[]{cCode,cName});
				nodeList.add(node);
			}
		}
		
		return nodeList;
	}
	
	
	

	@Override
	public void setValue(String key, String value) {
		
	}

}
