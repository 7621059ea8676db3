/*
 * Adds a closing row to a non-empty age-range result, numbered one past the row count and labelled
 * with the last row's iTotalDay plus "天以上".
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAgeAfterSearchPlugin implements IDoResult {

	public List<Map> doResult(DataMsgBus msg, SqlInfo sqlInfo, List<Map> data) {
		if (data != null && data.size() > 0)
		{
			Map record=data.get(data.size() - 1);
			
			Map<String, Object> lastM = new HashMap<String, Object>();
			
			// With three rows ending at iTotalDay 90, the added row gets iNumber 4 and "90天以上";
			// iTotalDay must be a Short.
			lastM.put("iNumber", ((Integer)(data.size() + 1)).shortValue());
			lastM.put("cBeginEndDay", Short.toString((Short)record.get("iTotalDay")) + "天以上");
			
			data.add(lastM);
			
			return data;
		}
		return data;
	}

}
