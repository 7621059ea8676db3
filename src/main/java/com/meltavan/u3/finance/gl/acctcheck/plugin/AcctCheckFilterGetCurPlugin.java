/*
 * On submit, refreshes the currency dropdown (cCurGUID) and the auxiliary-item grid (hsxm) for the
 * chosen accounts. The four SQL ids come from setValue and run with the bus as parameters. With no
 * account chosen, only the native currency is offered and the grid is cleared. Otherwise the
 * account range is ordered and must match at least one account, or nothing is refreshed.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择科目后：获取原币和核算项目列表
 */
public class AcctCheckFilterGetCurPlugin extends SqlPlugin implements
		SubmitListener {
	private String getBzSqlid;
	private String getHsxmlxSqlid;
	private String getKmSqlid;
	private String getBwbSqlid;

	@Override
	public void setValue(String property, String value) {
		if ("getBzSqlid".equals(property)) {
			getBzSqlid = value;
		} else if ("getHsxmlxSqlid".equals(property)) {
			getHsxmlxSqlid = value;
		} else if ("getKmSqlid".equals(property)) {
			getKmSqlid = value;
		} else if ("getBwbSqlid".equals(property)) {
			getBwbSqlid = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// 查询null 表头币别属性，更新一次Grid 表头币别和表头核算项目
		List<Map> bzRows = new ArrayList<Map>();
		// A present update flag forces the grid to be reset even when hsxm already holds rows.
		if (bus.getValue("cAccount") == null) {
			// 未选科目时：显示本位币，核算项目列表置空
			bzRows = this.getDbService().queryForList(getBwbSqlid, bus);
			form.updateWidgetLocalData("cCurGUID", bzRows);
			if (bus.get("hsxm") == null || bus.getString("update") != null) {
				List<Map> emptyRows = new ArrayList<Map>();
				emptyRows.add(new HashMap());
				form.updateWidgetValue("hsxm", emptyRows, bus);
			}
		} else {
			// A missing upper bound collapses the range to the single chosen account.
			if (bus.getValue("cAccountTo") == null)
				bus.send("cAccountTo", bus.getValue("cAccount"));
			else if (((String) bus.getValue("cAccount")).compareTo((String) bus
					.getValue("cAccountTo")) > 0) {
				// 科目前后对掉
				String tmp = (String) bus.getValue("cAccount");
				bus.send("cAccount", bus.getValue("cAccountTo"));
				bus.send("cAccountTo", tmp);
			}
			List rs = this.getDbService().queryForList(this.getKmSqlid, bus);
			if ((rs == null) || (rs.isEmpty())) {
				return;
			}
			// 查询原币表包含的币别
			if (((String) bus.getValue("cAccount"))
					.equals((String) bus.getValue("cAccountTo"))) {
				bzRows = this.getDbService().queryForList(getBzSqlid, bus);
			} else {
				bzRows = this.getDbService().queryForList(getBwbSqlid, bus);
			}
			form.updateWidgetLocalData("cCurGUID", bzRows);
			if (bus.get("hsxm") == null || bus.get("update") != null) {
				bzRows = this.getDbService().queryForList(getHsxmlxSqlid,bus);
				form.updateWidgetValue("hsxm", bzRows, bus);
			}
		}
	}
}
