/*
 * Blanks repeated voucher information in a result list: a row whose voucher code and period match
 * the last kept row has its voucher code, date and period fields removed in place.
 */
package com.meltavan.u3.finance.gl.acctbook.cashflow;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;

import java.util.List;
import java.util.Map;

public class CashFlowIDoResult implements IDoResult {

	//隐藏重复的数据
	public List<Map> doResult(DataMsgBus msgBus, SqlInfo sql, List<Map> resultList) {
		Map prev = null;
		for (Map map: resultList) {
			// prev moves only when a new voucher starts, so later rows are compared with the
			// group's first row, which still has its fields.
			if (MapUtil.compare(prev, map, "vouchercode:period")==0)
				MapUtil.remove(map, "vouchercode:date:period");
			else
				prev = map;
		}
		return resultList;
	}
}
