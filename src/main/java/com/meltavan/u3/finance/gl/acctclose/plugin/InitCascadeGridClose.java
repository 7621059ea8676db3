/*
 * Fills a configured grid with the result of one fixed account query, both when the form opens and
 * on submit.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;

public class InitCascadeGridClose extends SqlPlugin implements SubmitListener,
		FormCreateListener {

	private String tablename;

	private List<String> conditions = new ArrayList<String>();

	private String queryField;

	private String grid;

	/**
	 * Names and values are trimmed first. grid, tablename and queryField match ignoring case. Any
	 * other name containing con, such as con1 or second, appends its value to conditions in call
	 * order, and all other names are ignored.
	 */
	@Override
	public void setValue(String name, String value) {
		String l_name = name.trim();
		String l_value = value.trim();

		if ("grid".equalsIgnoreCase(l_name)) {
			this.grid = l_value;
		} else if ("tablename".equalsIgnoreCase(l_name)) {
			this.tablename = l_value;
		} else if ("queryField".equalsIgnoreCase(l_name)) {
			this.queryField = l_value;
		} else if (l_name.contains("con")) {
			this.conditions.add(l_value);
		}

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		this.doQuery(form, bus);
	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		this.doQuery(form, bus);
	}

	private void doQuery(AbstractForm form, DataMsgBus bus) {
		StringBuffer sb = new StringBuffer("select ");
		sb.append(this.queryField).append(" from ").append(this.tablename)
				.append(" where ");
		for (String s : this.conditions) {
			sb.append(s + " and ");
		}

		String sql = sb.toString();
		if (!this.conditions.isEmpty()) {
			sql = sql.substring(0, sql.length() - 5);
		}
		// Selects active leaf accounts that are not bank, cash or cash-flow accounts and whose
		// account type has a null iProLo, sorted by code. iAcctItem 0 is shown as 否 and any other
		// value as 是.
		SqlInfo sqlinfo = new SqlInfo(
				"SELECT a.cGUID,a.ccode code,a.cname name,(CASE WHEN a.iAcctItem = '0' THEN '否' ELSE '是' END) as iAcctItem,b.iProLo "
						+ "FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 and  b.iProLo is null "
						+ " and  a.ileaf=1 and a.iBank=0 and a.iCash=0 and a.iCashFlow=0"
						+ " order by a.ccode asc");
		List list = this.getDbService().executeQuery(sqlinfo.getEso(bus));

		// The query result list becomes the value of the widget named by the grid setting.
		form.updateWidgetValue(this.grid, list, bus);
	}

}
