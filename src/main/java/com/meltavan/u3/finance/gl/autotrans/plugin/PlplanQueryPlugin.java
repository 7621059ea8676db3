/*
 * Sets up the planned-price transfer form when it is created. It fills diff1, store1, plus1 and
 * plus2 with fixed code/name options, selects the first of each, and then restores the saved
 * cDefine choices and voucher type over those defaults. It does not set the account widgets
 * itself; it passes the whole map from AcctUtil.getCodeBySpecFlag to the bus. It ends by
 * publishing the current GL year.month as "yearmonth", and if that period is closed it shows an
 * alert and closes the tab.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**计划价转移页面插件
 */
public class PlplanQueryPlugin implements FormCreateListener {

	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		DbSvr dbsvr = DbSvr.getDbService(null);
		
		//差异科目的字典选择
		@SuppressWarnings("rawtypes")
		List datadiff = new ArrayList();
		// Each option map pairs a code with a display name; list position decides which option is
		// the default.
		Map matdiff1 = new HashMap();
		matdiff1.put("code", "1");
		matdiff1.put("name", "差异科目期初余额");
		datadiff.add(matdiff1);
		Map matdiff2 = new HashMap();
		matdiff2.put("code", "2");
		matdiff2.put("name", "差异科目期末余额");
		datadiff.add(matdiff2);
		Map matdiff3 = new HashMap();
		matdiff3.put("code", "3");
		matdiff3.put("name", "差异科目本期借方");
		datadiff.add(matdiff3);
		Map matdiff4 = new HashMap();
		matdiff4.put("code", "4");
		matdiff4.put("name", "差异科目本期贷方");
		datadiff.add(matdiff4);
		Map matdiff5 = new HashMap();
		matdiff5.put("code", "5");
		matdiff5.put("name", "差异科目本期净额");
		datadiff.add(matdiff5);
		form.updateWidgetLocalData("diff1", datadiff);
		// Selects the first option map (code "1"); saved settings below may replace it.
		form.updateWidgetValue("diff1", datadiff.get(0));

		//库存科目的字典选择
		@SuppressWarnings("rawtypes")
		List datastore = new ArrayList();
		Map matstore1 = new HashMap();
		matstore1.put("code", "1");
		matstore1.put("name", "库存科目期初余额");
		datastore.add(matstore1);
		Map matstore2 = new HashMap();
		matstore2.put("code", "2");
		matstore2.put("name", "库存科目期末余额");
		datastore.add(matstore2);
		Map matstore3 = new HashMap();
		matstore3.put("code", "3");
		matstore3.put("name", "库存科目本期借方");
		datastore.add(matstore3);
		Map matstore4 = new HashMap();
		matstore4.put("code", "4");
		matstore4.put("name", "库存科目本期贷方");
		datastore.add(matstore4);
		Map matstore5 = new HashMap();
		matstore5.put("code", "5");
		matstore5.put("name", "库存科目本期净额");
		datastore.add(matstore5);
		form.updateWidgetLocalData("store1", datastore);
		form.updateWidgetValue("store1", datastore.get(0));

		//第一个加减符号的字典选择
		@SuppressWarnings("rawtypes")
		List dataplus1 = new ArrayList();
		// Two sign options: code "1" is "+" and code "2" is "–".
		Map matplus1 = new HashMap();
		matplus1.put("code", "1");
		matplus1.put("name", "+");
		dataplus1.add(matplus1);
		Map matplus2 = new HashMap();
		matplus2.put("code", "2");
		matplus2.put("name", "–");
		dataplus1.add(matplus2);
		form.updateWidgetLocalData("plus1", dataplus1);
		form.updateWidgetValue("plus1", dataplus1.get(0));

		//第二个加减符号的字典选择
		@SuppressWarnings("rawtypes")
		List dataplus2 = new ArrayList();
		Map matplus3 = new HashMap();
		matplus3.put("code", "1");
		matplus3.put("name", "+");
		dataplus2.add(matplus3);
		Map matplus4 = new HashMap();
		matplus4.put("code", "2");
		matplus4.put("name", "–");
		dataplus2.add(matplus4);
		form.updateWidgetLocalData("plus2", dataplus2);
		form.updateWidgetValue("plus2", dataplus2.get(0));

		// Hands the account map to the bus in one call instead of updating storeacct, profitacct,
		// costacct and diffacct one by one.
		bus.sendout(AcctUtil.getCodeBySpecFlag(dbsvr));
		
		String specFlag = "50";
		
		/*******************描述上次处理背景值**********************/
		String cDefine = "";// 上次选择的背景值
		String voucherType = "";// 上次生成凭证的类型

		// A missing row leaves both saved values empty, so the restore block and the vouchtype
		// update are skipped.
		Map<String, Object> loadDefine = dbsvr.queryFirstRow(
				"finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",
				new Object[] { specFlag });

		if (loadDefine != null) {
			cDefine = AcctUtil.IsNull(loadDefine.get("cDefine"));
			voucherType = AcctUtil.IsNull(loadDefine.get("cVouTypeGUID"));
		}
		if (!cDefine.equals("")) {
			// Entries are read by position 0 to 8, one per widget; fewer than nine comma-separated
			// entries throws ArrayIndexOutOfBoundsException.
			String[] radioselect = cDefine.split(",");
			// Text after the first '=', e.g. "k=plan" gives "plan"; an entry without '=' is kept
			// whole because indexOf returns -1.
			String isChargetoCostName = radioselect[0].substring(radioselect[0]
					.indexOf("=") + 1);

			form.updateWidgetValue("radio1", isChargetoCostName, bus);
			// Whichever of radio2 and radio3 matches gets the value and the other is cleared in
			// the browser; if the entry names neither, both are left unchanged.
			if (radioselect[1].indexOf("monthTransfer") >= 0) {
				form.updateWidgetValue("radio2", radioselect[1]
						.substring(radioselect[1].indexOf("=") + 1), bus);
				String jsExec = "PT.wid('radio3').set(null);";
				JsCommand jsCmd = new JsCommand();
				jsCmd.addCommandSentence(jsExec);
				form.sendCommand(jsCmd);
			} else if (radioselect[1].indexOf("monthAdjust") >= 0) {
				form.updateWidgetValue("radio3", radioselect[1]
						.substring(radioselect[1].indexOf("=") + 1), bus);
				String jsExec = "PT.wid('radio2').set(null);";
				JsCommand jsCmd = new JsCommand();
				jsCmd.addCommandSentence(jsExec);
				form.sendCommand(jsCmd);
			}
			form.updateWidgetValue("radio4", radioselect[2]
					.substring(radioselect[2].indexOf("=") + 1), bus);
			
			form.updateWidgetValue("diff1", radioselect[3]
					.substring(radioselect[3].indexOf("=") + 1), bus);
			form.updateWidgetValue("diff2", radioselect[4]
					.substring(radioselect[4].indexOf("=") + 1), bus);
			form.updateWidgetValue("store1", radioselect[5]
					.substring(radioselect[5].indexOf("=") + 1), bus);
			form.updateWidgetValue("store2", radioselect[6]
					.substring(radioselect[6].indexOf("=") + 1), bus);
			form.updateWidgetValue("plus1", radioselect[7]
					.substring(radioselect[7].indexOf("=") + 1), bus);
			form.updateWidgetValue("plus2", radioselect[8]
					.substring(radioselect[8].indexOf("=") + 1), bus);

			// This comes after entry 1 is restored, so "plan" always ends with radio2 disabled and
			// empty, profitacct disabled and radio3 set to monthAdjust.
			if (isChargetoCostName.equals("plan")) {
				String jsExec = "PT.wid('profitacct').setDisabled(true);PT.wid('radio2').setDisabled(true);PT.wid('radio2').set(null);PT.wid('radio3').set('monthAdjust');";
				JsCommand jsCmd = new JsCommand();
				jsCmd.addCommandSentence(jsExec);
				form.sendCommand(jsCmd);
			}

		}
		
		// Restores the saved voucher type only when one was found.
		if (!voucherType.equals("")) {
			form.updateWidgetValue("vouchtype", voucherType, bus);
		}
		
		String yearmonth = AcctUtil
				.IsNull(dbsvr.queryForString("finance_gl_autotrans.002",
						new Object[] { Constants.STR_SYSCODE_GL }));
		bus.send("yearmonth", yearmonth);

		String moduleCode = "GL";
		// The period string must be integer.integer; an empty value or one without a dot throws
		// before the check.
		String[] aYearMonth = yearmonth.split("\\.");
		Integer iYear = Integer.valueOf(aYearMonth[0]);
		Integer iMonth = Integer.valueOf(aYearMonth[1]);
		// 判断账套是否结账
		if (dbsvr
				.isExist(
						"finance_gl_autotrans_plmonth.querycolse",
						new Object[] {
								iYear, iMonth, moduleCode })) {
			// A closed GL period for this year and month triggers an alert naming the period, then
			// closes the current tab.
			String jsAlert = "alert('" + yearmonth
					+ " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
			JsCommand jsCmd = new JsCommand();
			jsCmd.addCommandSentence(jsAlert);
			form.sendCommand(jsCmd);
			return;
		}
	}

}
