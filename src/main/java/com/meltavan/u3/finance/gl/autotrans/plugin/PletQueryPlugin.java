/*
 * Initializes the reclassification form when it opens. It sends the stored settings and the
 * resolved profit/loss codes on the bus. It reads the company's cTradeFinCode and uses it to show
 * either the single "code" field or the separate "profitCode" and "lossCode" fields, each with its
 * required validator. It then sends the current GL period and closes the tab if that period is
 * closed. cTradeFinCode is sent on the bus, where the save-side plugins read it to pick the same
 * fields. On submit it returns cDefine4 of a transfer voucher line.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormListener;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Title: PletQueryPlugin
 * Description: 专汇重分类打开表单初始化插件<br/>
 */
public class PletQueryPlugin extends AutoTranSqlPlugin implements FormListener {

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		// An empty or null record leaves the bus without any settings values.
		Map<?, ?> mPletSet = dbSvr.getOneRecorder(this.getSql(0), new Object[] {});
		if(MapUtils.isNotEmpty(mPletSet)){
			bus.sendout(mPletSet);
			Map<String, String> prolossAcct = this.getProLossAcct(MapUtils.getString(mPletSet, "prolossacct", ""));
			if(MapUtils.isNotEmpty(prolossAcct)){
				bus.send("profitCode", MapUtils.getString(prolossAcct, "profitAcctCode"));
				bus.send("lossCode", MapUtils.getString(prolossAcct, "lossAcctCode"));
			}
		}
		// Only the first row's cTradeFinCode is used.
		String cTradeFinCode = DbSvr.getDbService(null).getStringResult("select top 1 cTradeFinCode from CO_CorporationInfo", new Object[] {});
		bus.send("cTradeFinCode", cTradeFinCode);
		// For "010", the profit and loss fields are shown and required. Otherwise only "code" is.
		// Hidden fields have their validator turned off so they cannot block a submit.
		if("010".equals(cTradeFinCode)){
			form.hideWidget("code");
			form.changeValidator("code", false, "");
			form.showWidget("profitCode");
			form.changeValidator("profitCode", true, "msg:汇兑收益科目不能为空！;");
			form.showWidget("lossCode");
			form.changeValidator("lossCode", true, "msg:汇兑损失科目不能为空！;");
		} else {
			form.showWidget("code");
			form.changeValidator("code", true, "msg:汇兑损益科目不能为空！;");
			form.hideWidget("profitCode");
			form.changeValidator("profitCode", false, "");
			form.hideWidget("lossCode");
			form.changeValidator("lossCode", false, "");
		}
		// The period must be a year and a month separated by a dot.
		String sYearMonth = this.getDm().queryForString(
				this.getSql(1),new String[]{Constants.STR_SYSCODE_GL});
		bus.send("yearmonth", sYearMonth);
		String cSubSysCode = "GL";
		String[] aYearMonth = sYearMonth.split("\\.");
		Integer iYear = Integer.valueOf(aYearMonth[0]);
		Integer iMonth = Integer.valueOf(aYearMonth[1]);
		boolean bState = dbSvr
				.isHasResult(
						new StringBuffer(
								"select cGUID from CO_SysClosing where iYear=")
								.append(iYear).append(" and iMonth=")
								.append(iMonth).append(" and cSubSysCode='")
								.append(cSubSysCode).append("'").toString(),
						new Object[] {});
		if (bState) {
			String sState = "alert('" + sYearMonth
					+ " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
			JsCommand jcState = new JsCommand();
			jcState.addCommandSentence(sState);
			form.sendCommand(jcState);
			return;
		}
	}

    private Map<String, String> getProLossAcct(String sAcct){
        // Splits "profitGUID,lossGUID" and resolves both parts to cFullCode. Fewer than two parts
        // yields an empty map, and the bus then gets no codes.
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
    
    @Override 
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // The lookup is for the line with iStatus 1 and iTranfType 60, and its cDefine4 is
        // returned to the form as a string.
        form.setReturn(DbSvr.getDbService(null).getStringResult("select cDefine4 from GL_TransferVoucherLine where iStatus=1 and iTranfType=60", new Object[] {}));
    }
}
