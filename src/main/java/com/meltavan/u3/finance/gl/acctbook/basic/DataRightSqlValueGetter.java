/*
 * Supplies select options from a SQL statement configured by sqlid or as raw sql, resolved against
 * the bus and, unless control is 'false', wrapped with data-right limits before it is run.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.List;
import java.util.Map;

/**
 * 根据sqlid获取值列表
 *
 */
public class DataRightSqlValueGetter implements ValueInf, SelectOptionGetter {
	private SqlInfo sqlinfo;

	/**
	 * Whichever key is set last wins, since each one replaces sqlinfo.
	 */
	public void setValue(String key, String value) {
		if ("sqlid".equals(key)) {
			sqlinfo = SqlInfo.createWithId(value);
		} else if ("sql".equals(key)) {
			sqlinfo = new SqlInfo(value);
		}
	}

	public List<Map> getOptions(DataMsgBus bus) {
		// With no query configured the getter returns null; rights are applied by default here,
		// whereas CheckKemuPlugin applies them only when control is 'true'.
		if (sqlinfo != null) {
			Util.isTx(bus);
			Eso eso = sqlinfo.getEso(bus);
			if(!"false".equals(bus.getString("control")))
				eso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(
					eso);

			return DbSvr.getDbService(null).executeQuery(eso);
		}
		return null;
	}
}
