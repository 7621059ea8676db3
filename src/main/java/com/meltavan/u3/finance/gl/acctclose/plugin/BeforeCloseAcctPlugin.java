/*
 * Validates a general-ledger period close before it goes ahead. doSubmitAction reads the year,
 * month and check flags from the bus and throws a CodeException at the first rule that fails, so
 * the order of the checks decides which message the user sees. The checks run in this order: named
 * queries for GL readiness, the current period and an existing close; then trial balance and book
 * agreement; then optional business-system and profit-and-loss checks driven by preferences; and
 * last, that the next period exists. IsNull turns bus and query values into trimmed strings. The
 * remaining public helpers read exchange rates, opening balances and the current period by SQL.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Check;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class BeforeCloseAcctPlugin extends SqlPlugin implements SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// One service instance serves every existence check in this method.
		DbSvr dbService = DbSvr.getDbService(null);
		
		// 获取参数
		String closeBussFirst = Prefer.get(Constants.STR_CSCODE_CloseBussFirst);
		String isProlosFazo = Prefer.get(Constants.STR_CSCODE_IsProlosFAZo);
	    // Passed as the third parameter of the query named finance_gl_acctclose.18.
	    String subSysCode = "GL";
		
	    // IsNull turns a missing value or the text "null" into "", so the period comparison below
	    // never meets a null.
	    String year = IsNull(bus.getString("year"));
	    String month = IsNull(bus.getString("month"));
		
		// GL itself is checked first and refused with the same message code that
		// CheckInitOverPlugin uses for GL.
		if(!dbService.isExist("finance_gl_acctclose.17",new Object[]{Constants.STR_SYSCODE_GL})){
			throw new CodeException("finance_gl_acctclose_10");
		}

		
		Map curPeriod = this.getCurrentPeriod();	//获取当前事务日期所对应的会计期间
		String currYear = IsNull(curPeriod.get("year"));
		String currMonth = IsNull(curPeriod.get("month"));
		// Only the current period can be closed. The comparison is on strings, so month "05" does
		// not match month "5".
		if(!(year.equals(currYear) && month.equals(currMonth))){
			throw new CodeException("finance_gl_acctclose_15",new String[]{year,month});
		}
		
		if(dbService.isExist("finance_gl_acctclose.18",new Object[]{year,month,subSysCode})) {

			throw new CodeException("finance_gl_acctclose_11",new String[]{year,month});
		
		}

		// This query takes month before year, unlike the other queries here.
		if (dbService.isExist("finance_gl_acctclose.02", new Object[]{month, year})){	//如果结账了，就提示
			throw new CodeException("finance_gl_acctclose_02");
		}
		
		// 1.总账没平，不能结账
		checkBalance(bus);
		// 2.账本（明细、辅助、往来）余额不一致，不能结账
		checkAcctBalance(bus);

		// 3.参数，结账前是否业务系统结账
		if ("Y".equalsIgnoreCase(closeBussFirst)) {
			// Runs only when the preference is "Y" in any case. A null or any other value skips
			// the check.
			checkBussSys(bus);
		}

		// 4.损益结转，未结转不能结账
		if ("Y".equalsIgnoreCase(isProlosFazo)) {
			checkPlZo(bus);
		}
		
		//5.判断下期间是否存在，不存在，不能结账
		int yearNum = Integer.parseInt(bus.getString("year"));
		// Reads the raw bus values again rather than the trimmed ones.
		int monthNum = Integer.parseInt(bus.getString("month"));
		int nextYear = 0;
		int nextMonth = 0;
		
		// Sign "M" steps to month+1 in the same year. Any other sign steps to month 1 of the next
		// year, so year Y with month 12 gives Y+1 and month 1.
		if("M".equalsIgnoreCase(bus.getString("sign"))){	//下期间为月份时
			nextYear = yearNum;
			nextMonth = monthNum + 1;
		}else{
			nextYear = yearNum + 1;
			nextMonth = 1;
		}
		// The parameters are passed as year, then month.
		if(!dbService.isExist("finance_gl_acctclose.check_next_period",new Object[]{nextYear,nextMonth})){
			throw new CodeException("finance_gl_acctclose_21");
		}
		
	}

	/**
	 * Empty override, so no key/value configuration is kept.
	 */
	@Override
	public void setValue(String key, String value) {
	}
	
	/**
	 * 检查总账平衡试算
	 * @param bus
	 */
	private void checkBalance(DataMsgBus bus){
		// Only an explicit "N" blocks the close. An empty or missing flag passes.
		String isBalance = this.IsNull(bus.getString("isBalance"));
		if("N".equalsIgnoreCase(isBalance)){	//isBalance：Y-表示总账平衡, N-表示总账不平衡
			throw new CodeException("finance_gl_acctclose_06");
		}
	}

	/**
	 * 业务不结账，总账不能结账
	 * @param bus
	 */
	private void checkBussSys(DataMsgBus bus){
		// pre为Y时close不能为N
		for(int i = 0; i < 8; i++){
			// Checks slots 0 to 7. A slot with pre=Y and close=N refuses the close. A missing
			// close flag passes.
			if( bus.getString("pre"+i) != null 
					&& bus.getString("pre"+i).equalsIgnoreCase("Y")){
				if(bus.getString("close"+i) != null 
						&& bus.getString("close"+i).equalsIgnoreCase("N")){
					throw new CodeException("finance_gl_acctclose_03");
				}
			}
		}
	}

	/**
	 * 有未结转的损益科目时，总账不能结账
	 * @param bus
	 */
	private void checkPlZo(DataMsgBus bus){
		// Only "Y" blocks the close. A missing flag becomes "" and passes.
		String hasNotTranPlAcct = this.IsNull(bus.getString("hasNotTranPlAcct"));	//Y-表示有未结转的，需提示
		if("Y".equalsIgnoreCase(hasNotTranPlAcct)){
			throw new CodeException("finance_gl_acctclose_04");
		}
	}
	
	/**
	 * Same test as checkPlZo, but it puts the year and month into message _17.
	 */
	private void checkPlZo1(DataMsgBus bus){
		String year = IsNull(bus.getString("year"));
		String month = IsNull(bus.getString("month"));
		String hasNotTranPlAcct = this.IsNull(bus.getString("hasNotTranPlAcct"));	//Y-表示有未结转的，需提示
		if("Y".equalsIgnoreCase(hasNotTranPlAcct)){
			throw new CodeException("finance_gl_acctclose_17",new String[]{year,month});
		}
	}

	/**
	 * 检查明细账与总账是否一致；参数不允许时，辅助账或往来账不一致也不能结账
	 * @param bus
	 */
	private void checkAcctBalance(DataMsgBus bus){
		String yearStr = IsNull(bus.getString("year"));
		String monthStr = IsNull(bus.getString("month"));
		// An empty year or month stays 0 when it is handed to Check.
		int year = 0;
		int month = 0;
		if(!yearStr.equals("")){
			year = Integer.parseInt(yearStr);
		}
		if(!monthStr.equals("")){
			month = Integer.parseInt(monthStr);
		}
		
		// checkFuZhu runs before checkMingXi so that its map is ready for the preference test. Any
		// non-empty result from checkMingXi refuses the close.
		Map map_fz = Check.checkFuZhu(year, month);
		if(!Check.checkMingXi(year,month).equalsIgnoreCase("")){
			throw new CodeException("finance_gl_acctclose_05");
		}
		// Only "n" or "false" makes the auxiliary and current-account results binding. An empty or
		// any other value skips them.
		String isPermited = IsNull(Prefer.get("GL_IspermitCloseAccountBookComAssistBook"));	//辅助账余额不相等时是否允许结账
		if(!isPermited.equals("")){
			if(isPermited.equalsIgnoreCase("n") || isPermited.equalsIgnoreCase("false")){	//不允许
				// Both messages must be empty strings. The casts require both keys to hold
				// Strings.
				if(!( ((String)map_fz.get("errorMessage_fuzhu")).equals("") &&
						((String)map_fz.get("errorMessage_wanglai")).equals("") )){
					throw new CodeException("finance_gl_acctclose_05");
				}
			}
		}
	}
	
	private Map getCurrentPeriod(){
		DbSvr dbService = DbSvr.getDbService(null);
		return dbService.queryFirstRow("finance_gl_acctclose.16", new Object[]{Constants.STR_SYSCODE_GL});
	}
	/**
	 * Examples: null gives "", " NULL " gives "", and " 05 " gives "05".
	 */
	private String IsNull(Object value){
		if(value == null){
			return "";
		}else{
			if(value.toString().trim().equalsIgnoreCase("null")){
				return "";
			}else{
				return value.toString().trim();
			}
		}
	}
	/**
	 * 根据外币GUID获取外币对象Map
	 * @param curGuid 外币GUID
	 * @return null ---当外币GUID为null时
	 */
	private Map getCurr(String curGuid){
		// A null GUID returns null without querying.
		if(curGuid == null){
			return null;
		}
		return getDbService(null).queryFirstRow("finance_gl_acctclose.21", new Object[]{curGuid});
	}
	/**
	 * 获取调整汇率，返回值为iAdjRate,返回值类型为BigDecimal类型
	 * @param curGuid Currency Guid
	 * @param year Year
	 * @param month Month
	 * @return
	 */
	public BigDecimal getAdjustRate(String curGuid, String year, String month) {
		StringBuffer sql = new StringBuffer(
				" select iAdjRate from gl_exchangrate where iAdjRate is not null and iAdjRate!=0 and cCurGUID=?")
				.append(" and iyear=?").append(
						" and imonth=?").append(
						" order by dcurDate desc");

		// Appending "" turns a null result into "null", which IsNull maps to "" and then to "0".
		// So when no rate matches, the result is BigDecimal zero.
		String num = IsNull(DbSvr.getDbService(null).getNumberResult(sql.toString(), new Object[]{curGuid, year, month}) + "");
		if (num.equals("")) {
			num = "0";
		}
		return new BigDecimal(num);
	}
	
	/**
	 * 获取结转执行表中的调整汇率，返回值为iAdjExchangeRate,返回值类型为BigDecimal类型
	 * @param curGuid Currency Guid
	 * @param year Year
	 * @param month Month
	 * @param acctGuid Account Guid
	 * @return
	 */
	public BigDecimal getTransExeRate(String curGuid, String year, String month, String acctGuid) {
		StringBuffer sql = new StringBuffer(
				" select top 1 iAdjExchangeRate from GL_TranferVoucherExc where iAdjExchangeRate is not null  and cCurGUID=?")
				.append(" and iyear=?").append(
						" and imonth=?").append(" and cAcctGUID=?").append(
								" and istatus=1 order by iSeqNO desc");

		// Uses the same fallback to zero, over rows with status 1, taking the highest iSeqNO
		// first.
		String num = IsNull(DbSvr.getDbService(null).getNumberResult(sql.toString(), new Object[]{curGuid, year, month, acctGuid}) + "");
		if (num.equals("")) {
			num = "0";
		}
		return new BigDecimal(num);
	}
	
	/**
	 * 根据本期间及科目信息取总账的期初余额
	 * @param year Year
	 * @param month Month
	 * @param acctguid Account Guid
	 * @return
	 */
	public Map getAcctInit(String year, String month, String acctguid) {
		StringBuffer sql = new StringBuffer(
				" select iInitAMT_F,iInitAMT  from GL_AccountBook where  iyear=?"
						).append(" and imonth=?")
				.append(" and cAcctGUID=?").append(
						" and istatus=1 ");
		// Returns the status-1 account-book row with the foreign and local opening amounts.
		return getDbService().getOneRecorder(sql.toString(), new Object[]{year, month, acctguid});
	}

	/**
	 * 根据本期间及科目信息取辅助账的期初余额
	 * @param year Year
	 * @param month Month
	 * @param acctguid Account Guid
	 * @return
	 */
	public List<Map> getAssitInit(String year, String month, String acctguid) {
		// Gives the auxiliary columns auxiliary_ aliases. The opening amount is shown as a debit
		// with a credit of '0', in both foreign and local currency.
		StringBuffer sql = new StringBuffer(
				" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=").
				append("?").append(" and imonth=?").append(
				" and cAcctGUID=?").append(" and istatus=1 ");
		List list = getDbService().getListResult(sql.toString(), new Object[]{year, month, acctguid});
		return list;
	}

	/**
	 * 得到当前期间
	 * @return
	 */
	public String getCurPeriod(){
		// STR(year + month/100.0, 7, 2) joins both into one text, so month 3 appears as ".03"
		// after the year.
		StringBuffer sql = new StringBuffer("SELECT STR(iInitYear+iInitMonth/100.0,7,2) yearmonth " +
				"FROM CO_SysInit WHERE cSubSysCode='gl' and iInitState=1");
		Object obj = DbSvr.getDbService(null).getStringResult(sql.toString());
		// When there is no result, IsNull returns "".
		return IsNull(obj);
	}
	
}
