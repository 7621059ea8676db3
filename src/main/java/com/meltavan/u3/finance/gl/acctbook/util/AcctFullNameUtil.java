/*
 * Maps each account code to its full name by running one GL_Account query whose level and
 * full-code range conditions are resolved from the bus.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcctFullNameUtil {

	public static Map<String, String> getFullNameMap(DataMsgBus bus){
		Eso eso = new SqlInfo("select cCode,cFullName from GL_Account where $between(iLevel,minLevel,maxLevel) and $between(cFullCode,minNum,maxNum)").getEso(bus);
		List list = DbSvr.getDbService(null).executeQuery(eso);
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator itr = list.iterator(); itr.hasNext();) {
			Map m = (Map) itr.next();
			// A null cCode or cFullName makes toString throw, and when codes repeat, the last row
			// read wins.
			map.put(m.get("cCode").toString(), m.get("cFullName").toString());
		}
		return map;
	}
}
