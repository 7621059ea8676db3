/*
 * Runs a list of check queries taken from the bus on submit and stops at the first one that counts
 * zero, returning its message.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class CommonCheckerPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String str, String obj) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Map> checkList = (List<Map>) (List) bus.getList("check");
		// Entries without a sql key are skipped. The first query that gives 0 sets the form's
		// return to its msg, or to 'false' when msg is missing, and later checks do not run; when
		// every query passes, nothing is returned.
		for (Map m : checkList) {
			if (m.keySet().contains("sql")) {
				Eso eso = createSql((String) m.get("sql")).getEso(bus);
				if (getDbService().exeEsoForNumber(eso).intValue() == 0) {
					String msg = (String) m.get("msg");
					if (msg == null) {
						msg = "false";
					}
					form.setReturn(msg);
					return;
				}

			}

		}

	}

}
