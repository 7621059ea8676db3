// Stand-in for the platform's SqlLoadPlugin: loads a bill. The main SQL (by id, run with the bus) gives
// the head row, whose values go on the bus and, with updateView, onto the form's widgets; the sub SQL
// gives the lines, put on the grid named by list.
package com.meltavan.platform.bill;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class SqlLoadPlugin extends SqlPlugin implements SubmitListener {
	private String mainSqlId;
	private String subSqlId;
	private String list;
	private boolean updateView;

	public void setMainSqlId(String mainSqlId) {
		this.mainSqlId = mainSqlId;
	}

	public void setSubSqlId(String subSqlId) {
		this.subSqlId = subSqlId;
	}

	public void setList(String list) {
		this.list = list;
	}

	public void setUpdateView(boolean updateView) {
		this.updateView = updateView;
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (StringUtil.isNotBlank(mainSqlId)) {
			Map head = getDbService().queryFirstRow(mainSqlId, bus);
			if (head != null) {
				for (Iterator<?> it = head.entrySet().iterator(); it.hasNext();) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
					bus.send(String.valueOf(e.getKey()), e.getValue());
					if (updateView) {
						form.updateWidgetValue(String.valueOf(e.getKey()), e.getValue(), bus);
					}
				}
			}
		}
		if (StringUtil.isNotBlank(subSqlId)) {
			List lines = getDbService().queryForList(subSqlId, bus);
			bus.send(list, lines);
			form.updateWidgetValue(list, lines, bus);
		}
	}
}
