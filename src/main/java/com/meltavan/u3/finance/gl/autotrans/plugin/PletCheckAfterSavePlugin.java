/*
 * Guards the reclassification transfer. It runs both when the form opens, through onFormCreate
 * delegating to doSubmitAction, and on submit. It parses the "yearmonth" period and alerts if the
 * GL period is closed. It then collects account GUIDs, either from the comma-separated "cAcctGUID"
 * field in detail mode or from the checked "list" rows. It asks whether any unposted vouchers
 * touch those accounts in the period. It finishes by sending a client script that submits the
 * transfer action, either after a confirmation or directly, and skips later plugins.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.InfoUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Title: PletCheckAfterSavePlugin
 * Description: 专汇重分类结转前校验<br/>
 */
public class PletCheckAfterSavePlugin extends AutoTranSqlPlugin implements SubmitListener,
		FormCreateListener {

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		this.doSubmitAction(form, bus);
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// "yearmonth" must be a year and a month separated by a dot. Without a dot, the month
		// index below fails.
		String sYearMonth = bus.getString("yearmonth");
		String[] aYearMonth = sYearMonth.split("\\.");
		Integer iYear = Integer.valueOf(aYearMonth[0]);
		Integer iMonth = Integer.valueOf(aYearMonth[1]);
		String sCopare = bus.getString("check_plet");
		String cSubSysCode = "GL";
		// 检查当前期间是否已结账
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		// Any CO_SysClosing row for this year, month and subsystem "GL" counts as closed. The
		// script hides the "pbar" layout before alerting.
		boolean bState = dbSvr
				.isHasResult(
						new StringBuffer(
								"select cGUID from CO_SysClosing where iYear=")
								.append(iYear).append(" and iMonth=")
								.append(iMonth).append(" and cSubSysCode='")
								.append(cSubSysCode).append("'").toString(),
						new Object[] {});
		if (bState) {
			String sState = "PT.hideLayout('pbar');alert('" + aYearMonth[0] + "." + aYearMonth[1]
					+ " 期间已经结账，不允许再结转！')";
			JsCommand jcState = new JsCommand();
			jcState.addCommandSentence(sState);
			form.sendCommand(jcState);
			return;
		}
		// Only "1" selects detail mode. Detail mode reads GUIDs from the field and submits the
		// "_detail" action.
		String pldetail = AcctUtil.IsNull(bus.getString("pldetail"));
		String actionSql = "finance_gl_autotrans_plet";
		boolean bAcctLine = false;
		// 科目GUID的占位符及参数
		StringBuffer cAcctGUIDs = new StringBuffer();
		List<Object> acctParams = new ArrayList<Object>();
		if (pldetail.equals("1")) {
			String cAcctGUIDDetail = AcctUtil.IsNull(bus
					.getString("cAcctGUID"));
			if (!cAcctGUIDDetail.equals("")) {
				bAcctLine = true;
			}
			if (!cAcctGUIDDetail.equals("")) {
				// Each GUID adds one "?," placeholder and one parameter, so the counts always
				// match. For example, "g1,g2" gives "?,?," with parameters [g1, g2].
				String[] cAcctGUIDDetails = cAcctGUIDDetail.split(",");
				for (String guid : cAcctGUIDDetails) {
					cAcctGUIDs.append("?,");
					acctParams.add(guid);
				}
			}
			actionSql = "finance_gl_autotrans_plet_detail";
		} else {
			List avBook = (List) bus.getValue("list");
			if (avBook != null && avBook.size() > 0) {
				for (int i = 0; i < avBook.size(); i++) {
					Map mBook = (Map) avBook.get(i);
					if (mBook.get("checked").equals("1")) {
						cAcctGUIDs.append("?,");
						acctParams.add((String) mBook.get("id"));
						bAcctLine = true;
					}
				}
			}
		}
		// A false value here means nothing was collected. Returning at this point keeps cAcctGUIDs
		// non-empty for the trailing-comma trim below.
		if (!bAcctLine) {
			String sState = "PT.hideLayout('pbar');alert('没有需要调汇结转的科目数据！')";
			JsCommand jcState = new JsCommand();
			jcState.addCommandSentence(sState);
			form.sendCommand(jcState);
			return;
		}
		// 查询本期所选科目是否存在未记账凭证
		boolean bIsdateinterval = dbSvr
				.isHasResult(
						new StringBuffer(
								" SELECT a.cGUID FROM GL_Voucher a,GL_VoucherLine b,GL_Account c   where a.cguid=b.cvouguid and b.cacctguid=c.cguid and a.cPosterGUID is null and a.iStatus=1 and  a.iYear=")
								.append(iYear).append(" and a.iMonth=")
								.append(iMonth).append(" and c.cguid in (")
								.append(
										cAcctGUIDs.substring(0, cAcctGUIDs
												.length() - 1)).append(")")
								.toString(), acctParams.toArray());
		// The prompt appears only when unposted vouchers exist and check_plet is exactly "false".
		// Otherwise the else branch submits without asking.
		if (bIsdateinterval && sCopare.equals("false")) {
			String sMsg = InfoUtil.getInfo("finance_gl_autotrans_plet_08");
			StringBuffer sbSrcPackage = new StringBuffer();
			// An empty pldetail submits with config1 only. Any other value builds a script that
			// reads the code, vouchtype, yearmonth, check_plet and cAcctGUID widgets and passes
			// them as a query string with pldetail=1.
			if (pldetail.equals("")) {
				sbSrcPackage.append("var a=window.confirm('").append(sMsg)
						.append("');if(a==true)PT.submit('").append(actionSql)
						.append("','config1');");
			} else {
				sbSrcPackage
						.append(
								"var code = PT.wid('code').get();var vouchtype = PT.wid('vouchtype').get();var yearmonth = PT.wid('yearmonth').get();var check_plet = PT.wid('check_plet').get();var cAcctGUID = PT.wid('cAcctGUID').get();var param = 'code='+code+'&vouchtype='+vouchtype+'&yearmonth='+yearmonth+'&check_plet='+check_plet+'&cAcctGUID='+cAcctGUID+'&pldetail=1';var a=window.confirm('")
						.append(sMsg).append("');if(a==true)PT.submit('")
						.append(actionSql).append("','config1',").append("null")
						.append(",param").append(");");
			}
			JsCommand jcPromptUser = new JsCommand();
			jcPromptUser.addCommandSentence(sbSrcPackage.toString());
			form.sendCommand(jcPromptUser);
			// The client script now drives the next submit, so the remaining server plugins are
			// skipped.
			this.skipNextPlugin();
		} else {
			// 直接进行结转
			StringBuffer sbSrcPackage = new StringBuffer();
			if (pldetail.equals("")) {
				sbSrcPackage.append("PT.submit('").append(actionSql).append(
						"','config1'").append(");");
			} else {
				sbSrcPackage
						.append(
								"var code = PT.wid('code').get();var vouchtype = PT.wid('vouchtype').get();var yearmonth = PT.wid('yearmonth').get();var check_plet = PT.wid('check_plet').get();var cAcctGUID = PT.wid('cAcctGUID').get();var param='code='+code+'&vouchtype='+vouchtype+'&yearmonth='+yearmonth+'&check_plet='+check_plet+'&cAcctGUID='+cAcctGUID+'&pldetail=1'; ;PT.submit('")
						.append(actionSql).append("','config1',").append("null")
						.append(",param").append(");");
			}
			JsCommand jcPromptUser = new JsCommand();
			jcPromptUser.addCommandSentence(sbSrcPackage.toString());
			form.sendCommand(jcPromptUser);
			// This branch skips later plugins as well, since the transfer is started by the
			// submitted script.
			this.skipNextPlugin();
		}
	}
}
