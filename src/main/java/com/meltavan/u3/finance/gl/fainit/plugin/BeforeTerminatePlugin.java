/*
 * Handles two submit actions for the opening-balance setup, chosen by the bus value "action".
 * "reInit" checks the settings in a fixed order and sets "changed" to "false" only when every
 * check passes. "terminate" joins the messages from the Check and Balance routines and sets
 * "balance" to "true" only when no problem text remains. Both use the start and current periods
 * from ParamUtil.getTimeMap, kept in fields, and any other action does nothing.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Balance;
import com.meltavan.u3.finance.gl.fainit.util.Check;
import com.meltavan.u3.finance.gl.fainit.util.Constants;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.util.Map;

public class BeforeTerminatePlugin extends SqlPlugin implements
		SubmitListener {
	/**
	 * The database service and the four periods are filled on each submit from the current time
	 * settings.
	 */
	private DbSvr db;
	private int iInitYear;
	private int iInitMonth;
	private int iYear;
	private int iMonth;

	/**
	 * @inheritDoc
	 * @see com.meltavan.platform.core.SqlPlugin#setValue(java.lang.String,
	 *      java.lang.String)
	 */
	public void setValue(String id, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		try {
			String controlSec;
			// 默认取总账参数，特定控制段时取TX参数
			String subSysCodeGL = "GL";
			String operateString = (String) msgBus.getValue("action");
			db = this.getDbService();
			// The control section "ftc_va_", in any letter case, switches the settings from "GL"
			// to "TX".
			controlSec=msgBus.getString("PT_CONTROL_SEC");
			if(controlSec!=null&&controlSec.equalsIgnoreCase("ftc_va_"))
			{
				subSysCodeGL="TX";
			}
			Map timeMap = ParamUtil.getTimeMap(db, subSysCodeGL);
			String balanceString = null;
			
			// A missing time entry causes an exception here, which the catch below returns as an
			// error message.
			iInitYear = Integer.parseInt(timeMap.get("iInitYear").toString());
			iInitMonth = Integer.parseInt(timeMap.get("iInitMonth").toString());
			iYear = Integer.parseInt(timeMap.get("iYear").toString());
			iMonth = Integer.parseInt(timeMap.get("iMonth").toString());
			if (operateString.equals("reInit")) {// 重新初始化
				// 判断是否存在凭证
				Number vchCount = db.getNumberResult(this.createSqlWithId("finance_gl_fainit_search.21").getRawSql(), new Object[]{iYear});
				// Both voucher counts are queried before any check, even when an earlier check
				// ends the method.
				Number vchCount2 = db.getNumberResult(this.createSqlWithId("finance_gl_fainit_search.21_x").getRawSql());
				// TX的启用期间须与总账一致
				if("TX".equals(subSysCodeGL)){
					// For "TX" the start year and month must match the general ledger's exactly
					// before any other check runs.
					Map timeMapGL = ParamUtil.getTimeMap(db, "GL");
					int iInitYearGL = Integer.parseInt(timeMapGL.get("iInitYear").toString());
					int iInitMonthGL = Integer.parseInt(timeMapGL.get("iInitMonth").toString());
					if(iInitYear != iInitYearGL || iInitMonth != iInitMonthGL){
						form.sendMessage(Constants.STR_ERROR_CHECK_TXINITANDGLINIT);
						return;
					}
				}
				// Reinitialising requires the current period to still equal the start period.
				if (iInitYear != iYear || iInitMonth != iMonth) {
					form.sendMessage(Constants.STR_ALERT_NOT_INIT);
					return;
				}
				if (vchCount.intValue() > 0) {
					if("TX".equals(subSysCodeGL)){
						form.sendMessage(Constants.STR_ALERT_VOUCHER_EXIST);
					}else{
						form.sendMessage(Constants.STR_ALERT_VOUCHER_EXIST);
					}
					return;
				}
				// The second count, from query 21_x, must also be zero before the form is
				// released.
				if (vchCount2.intValue() > 0) {
					form.sendMessage(Constants.STR_ALERT_INIT_CHECKED);
					return;
				}
				form.updateWidgetValue("changed", "false", msgBus);
				return;
			} else if(operateString.equals("terminate")) {// 结束初始化
				// 检查总账和辅助账
				balanceString = "";
				if (balanceString.length() > 0) {
					form.setReturn(balanceString);
					return;
				} else {
					// 检查账簿及余额表
					balanceString += Check.checkZZAndFZ(iInitYear, iInitMonth, db);
					// 检查辅助表与科目一致
					balanceString += Check.checkZZAndWL(iInitYear, iInitMonth, db);
					// 校验辅助帐期初
					balanceString += Check.checkFZAndWL(iInitYear, iInitMonth, db);
					// 校验外币帐与本位币帐
					balanceString += Balance.fcBalance(iInitYear, iInitMonth, db);
					// 检查试算平衡,各行各列公式的计算（期初余额及累计发生额）
					String sumString = Balance.formulaBalance(iInitYear, iInitMonth, db);
					// 本年累计期末和本月期初同方向的合计
					String yearDCBalance = Balance.dcYearBalance(iInitYear, iInitMonth, db);
					// 本月余额齐方向的合计
					String initDCBalance = Balance.dcMonthInitBalance(iInitYear, iInitMonth, db);
					// These three results are appended only when they contain the inequality sign
					// or the matching unequal constant.
					if (sumString.indexOf("≠") >= 0) {
						balanceString += sumString;
					}
					if (yearDCBalance.indexOf(Constants.STR_BALANCE_YEARDC_UNEQUAL) >= 0) {
						balanceString += yearDCBalance;
					}
					if (initDCBalance.indexOf(Constants.STR_BALANCE_INITDC_UNEQUAL) >= 0) {
						balanceString += initDCBalance; 
					}
					// An empty result means every check passed. Any text at all keeps
					// initialisation open and returns the fixed message.
					if (balanceString.length() == 0) {
						form.updateWidgetValue("balance", "true", msgBus);// 通过校验					
					} else {
						form.setReturn("初始数据不平衡，系统不允许结束初始化！");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during the checks is returned to the form with the exception message
			// attached.
			form.setReturn("校验初始数据时发生错误：" + e.getMessage());
		}
	}

}
