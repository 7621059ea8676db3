/*
 * Works out which period to close when the closing form opens, and stops early if closing is not
 * allowed. When PT_CONTROL_SEC is empty it takes the general-ledger path, checking that the GL
 * system is initialised; otherwise it takes the tax path through TaxtUtil. The period comes from
 * getSql(0), moved on by one period, or from getCurrentPeriod when that query gives no year. It
 * then publishes year, month, a "年…期" label and a Y/M sign. It closes the window if the period is
 * not enabled and throws if the period is already closed, and for month 12 it loads voucher types
 * and the year-end prompt.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class QueryYearmonthPlugin extends CommonSqlPlugin implements FormCreateListener {

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dmb) {
		DbSvr dbService = DbSvr.getDbService(null);
		// An empty value selects the GL path. Any other value selects the tax path, which also
		// uses closing type "TX" below.
		String controlSec = AcctUtil.IsNull(dmb.getString("PT_CONTROL_SEC"));

		if (controlSec.equals("")) { // 总账
			// If the GL system row is missing, a script alerts and closes the window, and the
			// return skips all period setup.
			if (!getDm().checkExist(getSql(2), new Object[] { Constants.STR_SYSCODE_GL })) {
				String dosomething = "alert('请先将总账系统初始化！');PT.closeWin();";
				JsCommand jsCommand = new JsCommand();
				jsCommand.addCommandSentence(dosomething);
				form.sendCommand(jsCommand);

				return;
			}

		} else {
			TaxtUtil.checkInit(dbService, form); // 账套初始化判断
		}
		// Both placeholders of query 0 get the same GL system code.
		Map map = getDm().queryForMap(getSql(0), new String[] { Constants.STR_SYSCODE_GL, Constants.STR_SYSCODE_GL });
		Integer year;
		Integer month;
		String sign = "M"; // M非年末期间 Y年末期间
		if (map == null || map.isEmpty() || map.get("year") == null || "NULL".equalsIgnoreCase(map.get("year").toString())) {
			// The current period is used as it is, with no step to the next period.
			map = getCurrentPeriod();// 取视图中的当前期间及年份
			year = new Integer(map.get("year").toString());
			month = new Integer(map.get("month").toString());
		} else {
			year = new Integer(map.get("year").toString());
			Integer period = new Integer(map.get("month").toString());
			// The query gives the last closed period, so the next one is closed. Period 3 gives
			// month 4, and period 12 of year N gives year N+1, month 1.
			if (period == 12) {
				year++;
				month = 1;// 对应期间计算出来的是最后一期 加1即为结账的下一年第一个期间
			} else {
				month = period + 1;
			}
		}

		if (month == 12)
			sign = "Y";

		String yearMonth = year + "年" + month + "期";
		// The values are sent before the enablement check, so the fields are already filled even
		// when the window is then closed.
		dmb.send("year", year);
		dmb.send("month", month);
		dmb.send("yearmonth", yearMonth);
		dmb.send("yearmonth2", yearMonth);
		dmb.send("yearmonth3", yearMonth);
		dmb.send("yearmonth4", yearMonth);
		dmb.send("sign", sign);
		// isExsit splices year and month into the SQL text. Both come from Integer values here, so
		// only digits reach it.
		if (!isExsit(year.toString(), month.toString())) {// 期间未启用则不允许结账
			String dosomething = "alert('期间\"" + yearMonth + "\"在会计期间未启用，不允许结账！');PT.closeWin();";
			JsCommand jsCommand = new JsCommand();
			jsCommand.addCommandSentence(dosomething);
			form.sendCommand(jsCommand);

			return;
		}
		
		String closedType = "GL";
		if(controlSec.equals("")){
			closedType = "GL";
		}else{
			closedType = "TX";
		}
		
		// Query 18 looks for a closing record for this year, month and type. The message key
		// chosen depends on the type and is given year and month.
		if(dbService.isExist("finance_gl_acctclose.18", new Object[]{year,month,closedType})){
		// 判断当前期间是否已经结账
			if(closedType.equals("TX")){
				throw new CodeException("finance_gl_acctclose_11_TX",new  String[]{year.toString(), month.toString()});
			}else{
				throw new CodeException("finance_gl_acctclose_11",new  String[]{year.toString(), month.toString()});
			}
		}
		
		
		if(!controlSec.equals("")){
			// This check runs only on the tax path.
			TaxtUtil.checkShouldAcctAMT(dbService, year + "",month + "");
		}

		if (month == 12) {
			// The list needs at least one row, because the first row becomes the default in
			// vouchtype.
			List<Map> vouchTypes = dbService.queryForList("finance_gl_acctclose.24", new Object[0]);

			form.updateWidgetLocalData("vouchtype", vouchTypes);
			form.updateWidgetValue("vouchtype", vouchTypes.get(0));

			String info = "本期间为核算年度最后一个核算期间，请先备份数据或打印输出结账前的数据，是否继续？";
			// 根据参数设置跨账套结年账
			String createAcct = AcctUtil.IsNull(Prefer.get("GL_CloseCreateAcct"));
			// Cross-account year closing is on when GL_CloseCreateAcct is "y" or "true" in any
			// case. It sets njy to "y" and switches the form to add state.
			if (createAcct.equalsIgnoreCase("y") || createAcct.equalsIgnoreCase("true")) {
				info = "本期间为核算年度最后一个核算期间，您设置了跨账套年结，请先备份数据，是否继续？";

				form.updateWidgetValue("njy", "y", dmb);
				form.setStateToShow("add");
			}

			// The same values are sent again after the year-end widget updates.
			dmb.send("year", year);
			dmb.send("month", month);
			dmb.send("yearmonth", yearMonth);
			dmb.send("yearmonth2", yearMonth);
			dmb.send("yearmonth3", yearMonth);
			dmb.send("yearmonth4", yearMonth);
			dmb.send("sign", sign);
		}

	}

	// Returns null if the query throws, after printing the stack trace.
	private Map getCurrentPeriod() {
		Map currentPeriod = null;
		try {
			currentPeriod = getDm().queryForMap(getSql(1), new String[] { Constants.STR_SYSCODE_GL });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentPeriod;
	}

	// True when gl_period has a leaf row (ileaf=1) for the given year and month.
	private boolean isExsit(String year, String month) {
		StringBuffer sql = new StringBuffer(" select cguid from gl_period ");
		sql.append(" where iyear=").append(year).append(" and imonth=").append(month).append(" and ileaf=1");
		return getDm().checkExist(sql.toString(), new Object[] {});
	}
};
