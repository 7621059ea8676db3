/*
 * Looks up a profit transfer line by an id read from the bus and copies its columns into form
 * widgets. Then it joins the account's type values with underscores into accttype. setValue must
 * have recorded the bus key under "id" before doSubmitAction runs.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlptRelateQueryPlugin extends AutoTranSqlPlugin implements SubmitListener {
	private String id = null;
	
	@Override
	public void setValue(String key, String value) {
		// The parent keeps its own handling of every key; this override only additionally captures
		// the "id" setting, matched case-insensitively.
		super.setValue(key, value);
		if ("id".equalsIgnoreCase(key)) {
			id = value;
		}
	}
	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String profitId = (String) bus.getValue(id);

		// The first configured SQL takes the profit id as its single parameter. An empty map
		// leaves every widget unchanged, accttype included.
		Map map = getDm().queryForMap(getSql(0), new Object[] {profitId});
		if (!map.isEmpty()) {
			for (String key : (Set<String>) map.keySet()) {
				form.updateWidgetValue(key, (String) map.get(key));
			}

			String profitSubId = (String) map.get("profacct");
			StringBuffer buf = new StringBuffer();
			// The second configured SQL is run with the profacct column from the first result and
			// returns one string per matching type.
			List accType = getDm().queryForList(getSql(1), new Object[] { profitSubId }, String.class);
			if (null != accType && accType.size() > 0) {
				for (String value : (List<String>) accType) {
					buf.append(value).append("_");
				}
			}

			// Drops the trailing separator, so values A and B become "A_B"; no values give an
			// empty accttype.
			int len = buf.length();
			if (len > 0) {
				buf.deleteCharAt(len - 1);
			}
			form.updateWidgetValue("accttype", buf.toString());
		}
	}
}
