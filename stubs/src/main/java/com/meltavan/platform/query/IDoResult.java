// Stand-in for the platform's IDoResult: a query plug-in that reworks the rows a query returned.
package com.meltavan.platform.query;

import java.util.List;
import java.util.Map;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;

public interface IDoResult {
	List<Map> doResult(DataMsgBus bus, SqlInfo sqlInfo, List<Map> rows);
}
