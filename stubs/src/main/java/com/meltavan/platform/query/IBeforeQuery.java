// Stand-in for the platform's IBeforeQuery: a query plug-in that reworks the SQL before it runs.
package com.meltavan.platform.query;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;

public interface IBeforeQuery {
	SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus bus);
}
