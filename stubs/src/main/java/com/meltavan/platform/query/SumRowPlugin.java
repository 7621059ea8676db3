// Stand-in for the platform's SumRowPlugin: inserts subtotal rows into query results. The project's
// own DynamicSumRowPlugin (004) holds the same engine (group key, round key, summed fields, template
// row, mounted inner plug-in); this stand-in is that engine with the plain doResult over the rows.
package com.meltavan.platform.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.report.plugin.DynamicSumRowPlugin;

public class SumRowPlugin extends DynamicSumRowPlugin {
	public List<Map> doResult(DataMsgBus bus, SqlInfo sqlInfo, List<Map> rows) {
		Map<String, Object> context = new HashMap<String, Object>();
		List<Map> result = new ArrayList<Map>();
		for (int i = 0; i < rows.size(); i++) {
			context.put(NewGroup, false);
			if (i == rows.size() - 1) {
				context.put(TheEndRow, "true");
			}
			List<Map> last = onEachRow(rows.get(i), context, result);
			result.add(rows.get(i));
			if (i == rows.size() - 1) {
				result.addAll(last);
			}
			context.put(LastRowKey, rows.get(i));
		}
		return result;
	}
}
