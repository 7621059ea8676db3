// Stand-in for the platform's DataService: the values of one data item that the current user may see
// under a right kind, from the data-right table pl_data_set (cResc, cUser, cDataItem, cDataValues, the
// values a quoted comma list as the project's own SQL reads it).
package com.meltavan.platform.system.security.dataright;

import java.util.ArrayList;
import java.util.List;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;

public class DataService {
	public static List<String> getDataRightStringList(String resc, String dataItem) {
		List<String> values = new ArrayList<String>();
		String list = DbSvr.getDbService(null).getStringResult(
				"select cDataValues from pl_data_set where cResc = ? and cUser = ? and cDataItem = ?", resc, SecurityService.getId(), dataItem);
		for (String v : (list == null ? "" : list).split(",")) {
			if (v.trim().length() > 0) {
				values.add(v.trim().replace("'", ""));
			}
		}
		return values;
	}
}
