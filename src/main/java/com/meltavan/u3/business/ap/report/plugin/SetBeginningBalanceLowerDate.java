/*
 * Before the payables report query runs, keeps the lower date bound in the message bus no earlier
 * than the "SC" initial period begin date; the SQL passes through unchanged.
 */
package com.meltavan.u3.business.ap.report.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IBeforeQuery;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Date;

/**应付账表起期不能小于账套起期*/
public class SetBeginningBalanceLowerDate extends Plugin implements IBeforeQuery{

	@Override
	public void setValue(String key, String value) {
		
	}

	@Override
	public SqlInfo doBeforeQuery(SqlInfo sqlInfo, DataMsgBus msgBus) {
		Date dDateLower = msgBus.getDate("dDateLower");
		Date beginDate = (Date) ApUtil.getInitPeriodDate("SC").get("begin");
		
		// An absent lower date, or one that is1After2 reports as earlier than the begin date, is
		// replaced by the begin date.
		if(null==dDateLower ||DateUtil.is1After2(beginDate, dDateLower)){
			msgBus.put("dDateLower", beginDate);
		}
		return sqlInfo;
	}

}
