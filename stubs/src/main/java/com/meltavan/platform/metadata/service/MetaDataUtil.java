// Stand-in for the platform's MetaDataUtil: the form metadata. The widgets of a layout are read from the
// table PT_LayoutWidget (cBusCode, cLayoutName, WidgetId, cDisplayName, iOrder).
package com.meltavan.platform.metadata.service;

import java.util.List;

import com.meltavan.platform.db.DbSvr;

public class MetaDataUtil {
	public static List getLayoutWidgetByBusCode(String busCode, String layoutName) {
		return DbSvr.getDbService(null).getListResult(
				"select WidgetId, cDisplayName from PT_LayoutWidget where cBusCode = ? and cLayoutName = ? order by iOrder", busCode, layoutName);
	}
}
