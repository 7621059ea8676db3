/*
 * Refreshes the reclassification form on submit. It first requires GL initialization (SQL 2) and
 * at least one voucher word (SQL 3); if either is missing it alerts and closes the tab. It then
 * loads the stored settings (SQL 0), sends them on the bus, and fills the code widgets, resolving
 * the profit and loss pair from "prolossacct". Next it reads the current GL period (SQL 1) and
 * closes the tab if that period is closed. Only after every check passes does it fill "list" with
 * the accounts from SQL 4. Each early return skips all steps after it.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Title: PletFreshPlugin
 * Description:刷新专汇重分类<br/>
 */
public class PletFreshPlugin extends AutoTranSqlPlugin implements SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		boolean bIniState = DbSvr.getDbService(null).isHasResult(this.getSql(2),
				new Object[] { Constants.STR_SYSCODE_GL });
		if (!bIniState) {
			String sState = "alert('请先将总账系统初始化！');top.mainUI.closeTab(window.name);";
			JsCommand jcState = new JsCommand();
			jcState.addCommandSentence(sState);
			form.sendCommand(jcState);
			return;
		}
		boolean bchar = DbSvr.getDbService(null).isHasResult(this.getSql(3),
				new Object[] { });
		if (!bchar) {
			String bh = "alert('凭证字不能为空，请先设置基础数据中的凭证字！');top.mainUI.closeTab(window.name);";
			JsCommand jchar = new JsCommand();
			jchar.addCommandSentence(bh);
			form.sendCommand(jchar);
			return;
		}
		Map<?, ?> mPletSet = this.getDm().queryForMap(this.getSql(0), new Object[] {});
		// With no stored settings, the code widgets keep their current values.
		if (MapUtils.isNotEmpty(mPletSet)) {
			bus.sendout(mPletSet);
			//汇兑损益科目
			String cAcctCode = MapUtils.getString(mPletSet, "code", "");
			form.updateWidgetValue("code", cAcctCode);
			// "prolossacct" holds "profitGUID,lossGUID". The widgets are set only when both parts
			// are present.
			Map<String, String> prolossAcct = this.getProLossAcct(MapUtils.getString(mPletSet, "prolossacct", ""));
			if(MapUtils.isNotEmpty(prolossAcct)){
				form.updateWidgetValue("profitCode", MapUtils.getString(prolossAcct, "profitAcctCode"));
				form.updateWidgetValue("lossCode", MapUtils.getString(prolossAcct, "lossAcctCode"));
			}
		}
		// The period string must be a year and a month separated by a dot, and it is split the
		// same way as in the transfer check.
		String yearMonth = this.getDm().queryForString(
				this.getSql(1), new String[]{Constants.STR_SYSCODE_GL});
		bus.send("yearmonth", yearMonth);
		String cSubSysCode = "GL";
		String[] aYearMonth = yearMonth.split("\\.");
		Integer iYear = Integer.valueOf(aYearMonth[0]);
		Integer iMonth = Integer.valueOf(aYearMonth[1]);
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		// Any CO_SysClosing row for this GL period counts as closed, and the tab is then closed.
		boolean bState = dbSvr
				.isHasResult(
						new StringBuffer(
								"select cGUID from CO_SysClosing where iYear=")
								.append(iYear).append(" and iMonth=")
								.append(iMonth).append(" and cSubSysCode='")
								.append(cSubSysCode).append("'").toString(),
						new Object[] {});
		if (bState) {
			String sState = "alert('" + yearMonth + " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
			JsCommand jcState = new JsCommand();
			jcState.addCommandSentence(sState);
			form.sendCommand(jcState);
			return;
		}
		List alPletAccount = this.getDm().queryForList(
				this.getSql(4), new Object[] {});
		//创建外币专汇科目列表
		form.updateWidgetValue("list", alPletAccount, bus);
	}
	
	private Map<String, String> getProLossAcct(String sAcct){
		// The string is split on commas. The first part is the profit GUID and the second the loss
		// GUID, each resolved to its cFullCode. An empty string splits to one element and yields
		// an empty map. Parts after the second are ignored.
		Map<String, String> mProLossAcct = new HashMap<String, String>();
		String[] cAcctGUIDs = sAcct.split(",");
		if(cAcctGUIDs != null && cAcctGUIDs.length > 1){
			DbSvr dbSvr = DbSvr.getDbService(null);
			mProLossAcct.put("profitAcctGUID", cAcctGUIDs[0]);
			mProLossAcct.put("profitAcctCode", dbSvr.getStringResult("select cFullCode from GL_Account where cGUID=?", new Object[]{cAcctGUIDs[0]}));
			mProLossAcct.put("lossAcctGUID", cAcctGUIDs[1]);
			mProLossAcct.put("lossAcctCode", dbSvr.getStringResult("select cFullCode from GL_Account where cGUID=?", new Object[]{cAcctGUIDs[1]}));
		}
		return mProLossAcct;
	}
}
