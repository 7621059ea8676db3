/*
 * Checks whether a reverse close may go ahead and changes no data. checkVoucher requires the
 * chosen period to be closed and, when a next period is given, throws if the getSql query finds
 * it. The latest closed GL month and the year-crossing preference then decide whether to throw.
 * Returning normally means the check passed.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.Map;

/**
 * 反结账Plugin
 */
public class BeforeBackClosePlugin extends CommonSqlPlugin implements
		SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String prefer = Prefer.get(Constants.STR_CSCODE_NotCloseOverYear);

		// 检查期间的结账状态
		checkVoucher(dataMsgBus);
		
		StringBuffer yearMonthSql = new StringBuffer();
		yearMonthSql.append(" SELECT max(iYear) year,max(iMonth) month FROM CO_SysClosing WHERE iYear=(SELECT max(iYear) FROM CO_SysClosing WHERE cSubSysCode='");
		yearMonthSql.append(Constants.STR_SYSCODE_GL);
		yearMonthSql.append("') and cSubSysCode='");
		yearMonthSql.append(Constants.STR_SYSCODE_GL);
		yearMonthSql.append("'");
		
		// With no row, month stays "", which lets the check pass.
		Map data = getDm().queryForMap(yearMonthSql.toString(), new String[] {});
		String month = "";
		if (data != null && data.size() > 0) {
			 month = IsNull(data.get("month"));
		}
		// 首选项为 Y 或 true 时，不允许跨年反结账
		if(!("Y".equalsIgnoreCase(prefer) || prefer.equalsIgnoreCase("true")) || !month.equalsIgnoreCase("12")){
			return;
		}
		throw new CodeException("finance_gl_acctclose_09", new String[] {});
	}

	private String IsNull(Object obj) {
		if (obj == null)
			return "";
		if (obj.toString().trim().equalsIgnoreCase("null"))
			return "";
		// Null or the text "null" becomes ""; any other value is returned trimmed.
		return obj.toString().trim();
	}
	/**
	 * 当前期间必须已结账，且下一期间不能是区间月份
	 * @param dataMsgBus
	 */
	private void checkVoucher(DataMsgBus dataMsgBus){

		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		String nextyear = IsNull(dataMsgBus.getString("nextyear")); // 下年
		String nextmonth = IsNull(dataMsgBus.getString("nextmonth")); // 下月

		String PT_CONTROL_SEC = AcctUtil.IsNull(dataMsgBus.getString("PT_CONTROL_SEC"));

		String cSubSysCode = "GL";
		// A non-empty PT_CONTROL_SEC makes the closed-period check use TX and its own message.
		if(!PT_CONTROL_SEC.equals("")) {
			cSubSysCode = "TX";
		}
		DbSvr dbsvr = DbSvr.getDbService(null);
		boolean TxExit = dbsvr.isExist("finance_gl_acctclose.18", new Object[] { year, month, cSubSysCode });
		if(!TxExit) {
			if(cSubSysCode.equals("TX")) {
				throw new CodeException("finance_gl_acctclose_12_TX", new String[] { year, month });
			}else {
				throw new CodeException("finance_gl_acctclose_12", new String[] { year, month });
			}	
		}

		// If the next year or month is missing, the interval-month check is skipped.
		if("".equals(nextyear) || "".equals(nextmonth)) return ;
		
		// 区间月份不能反结账
		TxExit = getDm().checkExist(getSql(), new Object[] { nextmonth, nextyear });
		if(TxExit) {
			throw new CodeException("finance_gl_acctclose_08", new String[] {});
		}
	}

}
