/*
 * Sets up the planned-price transfer form when it is created or submitted. It fills the diff1,
 * store1, plus1 and plus2 dropdowns with fixed code/name options and selects the first of each. It
 * then fills four account widgets from AcctUtil.getCodeBySpecFlag and lays the choices last saved
 * in the cDefine record, and the saved voucher type, over those defaults. Last, it reads the
 * current GL year.month, publishes it on the bus as "yearmonth", and closes the tab with an alert
 * if that period is already closed.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**计划价转移页面刷新插件
 */
public class PlplanFreshPlugin extends SqlPlugin implements FormCreateListener,
		SubmitListener {

	/**
	 * Empty: field values pushed to this plugin have no effect.
	 */
	@Override
	public void setValue(String field, String value) {

	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// Passed as the only parameter of the saved-settings query below.
		String specFlag = "50";

		DbSvr dbsvr = DbSvr.getDbService(null);
		
		//差异科目的字典选择
		@SuppressWarnings("rawtypes")
		List datadiff = new ArrayList();
		// Each option is a map with a code and a display name; the list order decides which option
		// becomes the default.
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
		// Local data supplies the option list; the next call selects the first map (code "1")
		// until saved settings override it.
		form.updateWidgetLocalData("diff1", datadiff);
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
		// Sign dropdown with two options: code "1" is "+" and code "2" is "–".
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

		// The returned map supplies storeacct, profitacct, costacct and diffacct; IsNull turns a
		// missing key or a literal "null" into an empty string, so the widget is blanked rather
		// than given null.
		Map cFlags = AcctUtil.getCodeBySpecFlag(dbsvr);
		form.updateWidgetValue("storeacct", IsNull(cFlags.get("storeacct")));
		form.updateWidgetValue("profitacct", IsNull(cFlags.get("profitacct")));
		form.updateWidgetValue("costacct", IsNull(cFlags.get("costacct")));
		form.updateWidgetValue("diffacct", IsNull(cFlags.get("diffacct")));

		/*******************描述上次处理背景值**********************/
		String cDefine = "";// 上次选择的背景值
		String voucherType = "";// 上次生成凭证的类型

		// Only the first row is read; a null result leaves cDefine and voucherType empty, which
		// skips both the restore block and the vouchtype update.
		Map<String, Object> loadDefine = dbsvr.queryFirstRow(
				"finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",
				new Object[] { specFlag });

		if (loadDefine != null) {
			cDefine = AcctUtil.IsNull(loadDefine.get("cDefine"));
			voucherType = AcctUtil.IsNull(loadDefine.get("cVouTypeGUID"));
		}
		if (!cDefine.equals("")) {
			// cDefine is a comma-separated list of key=value entries read by position: 0 radio1, 1
			// radio2 or radio3, 2 radio4, 3 diff1, 4 diff2, 5 store1, 6 store2, 7 plus1, 8 plus2;
			// fewer than nine entries throws ArrayIndexOutOfBoundsException.
			String[] radioselect = cDefine.split(",");
			// Keeps the text after the first '=', e.g. "k=plan" gives "plan"; with no '=' indexOf
			// returns -1, so substring(0) keeps the whole entry.
			String isChargetoCostName = radioselect[0].substring(radioselect[0]
					.indexOf("=") + 1);

			form.updateWidgetValue("radio1", isChargetoCostName, bus);
			// Matches monthTransfer anywhere in the entry, key or value. The matching radio gets
			// the value and the other is cleared in the browser, so only one of radio2 and radio3
			// holds a value. If neither word appears, both keep their current values.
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

			// Runs after entry 1 is restored, so for "plan" it wins: profitacct and radio2 are
			// disabled, radio2 is cleared and radio3 is forced to monthAdjust.
			if (isChargetoCostName.equals("plan")) {
				String jsExec = "PT.wid('profitacct').setDisabled(true);PT.wid('radio2').setDisabled(true);PT.wid('radio2').set(null);PT.wid('radio3').set('monthAdjust');";
				JsCommand jsCmd = new JsCommand();
				jsCmd.addCommandSentence(jsExec);
				form.sendCommand(jsCmd);
			}

		}
		// The period is published on the bus before the closed-period check, so it is sent even
		// when the tab is then closed.
		String yearmonth = AcctUtil
				.IsNull(dbsvr.queryForString("finance_gl_autotrans.002",
						new Object[] { Constants.STR_SYSCODE_GL }));
		bus.send("yearmonth", yearmonth);
		if (!voucherType.equals("")) {
			form.updateWidgetValue("vouchtype", voucherType, bus);
		}

		String moduleCode = "GL";
		// yearmonth must hold two integers around a dot; an empty or dotless value makes valueOf
		// or the [1] index throw.
		String[] aYearMonth = yearmonth.split("\\.");
		Integer iYear = Integer.valueOf(aYearMonth[0]);
		Integer iMonth = Integer.valueOf(aYearMonth[1]);
		// 判断账套是否结账
		if (dbsvr
				.isExist(
						"finance_gl_autotrans_plmonth.querycolse",
						new Object[] {
								iYear, iMonth, moduleCode })) {
			// A match means the current year and month are closed for the GL module: the browser
			// shows an alert naming the period and closes the current tab.
			String jsAlert = "alert('" + yearmonth
					+ " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
			JsCommand jsCmd = new JsCommand();
			jsCmd.addCommandSentence(jsAlert);
			form.sendCommand(jsCmd);
			return;
		}

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// A submit repeats the full setup, which resets dropdown defaults, re-reads the saved
		// settings and runs the closed-period check again.
		onFormCreate(form,bus);
	
	}

	/**
	 * Trims the value's text. Null, or the word null in any case with or without padding, yields
	 * an empty string: " NULL " gives "" and " abc " gives "abc".
	 */
	public static String IsNull(Object object) {
		if (object == null) {
			return "";
		} else if (object.toString().trim().equalsIgnoreCase("null")) {
			return "";
		} else {
			return object.toString().trim();
		}
	}

}
