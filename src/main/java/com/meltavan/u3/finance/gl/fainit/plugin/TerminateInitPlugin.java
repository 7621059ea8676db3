/*
 * Ends or reverses the ledger's initialization when a form is submitted. doSubmitAction takes a
 * class-wide busy flag so only one such run proceeds at a time, then reads the period parameters
 * and the init-finished state. It either calls terminate or deletes the year's initial rows and
 * reopens the parameters. terminate runs the balance checks, then fills the insert SQL and
 * row-list fields that insertAccountBook and insertAssistBook read to batch one insert per row.
 * Those fields and updateSql are set just before the helpers that use them, so these helpers
 * depend on that call order.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Balance;
import com.meltavan.u3.finance.gl.fainit.util.Check;
import com.meltavan.u3.finance.gl.fainit.util.Constants;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TerminateInitPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Rows from finance_gl_fainit_search.14 for the initial year and month; set in terminate and
	 * read only by insertAccountBook.
	 */
	private List<Map> accountBookList;
	private List<Map> assistBookList;
	/**
	 * Null until terminate sets it, so insertAccountBook must run after that assignment.
	 */
	private SqlInfo accountBookInsertSql;
	private SqlInfo assistBookInsertSql;
	/**
	 * Assigned just before each setInitState call; setInitState reads its raw SQL and would fail
	 * on null if called first.
	 */
	private SqlInfo updateSql;
	private DbSvr db;
	/**
	 * Static, so shared by all instances: 0 means free and 1 means a submit is running; it is read
	 * and written only while holding the class lock.
	 */
	public static int operating = 0; // 执行接口并发控制
	
	public void setValue(String name, String value) {
	}

	/**
	 * Branches on the bus value "action": "terminate" ends initialization, and any other value
	 * runs the reverse branch.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		boolean acquired = false;
		try{
			String sysCode = "GL";
			// Check and set happen under one lock, so two submits cannot both see 0 and both
			// proceed.
			synchronized (TerminateInitPlugin.class) {
				if (operating==0) {
					operating = 1;
					acquired = true;
				}
			}
			// The run returns without touching the database, and since acquired stays false the
			// finally block leaves the other run's flag alone.
			if (!acquired) {
				form.sendMessage("存在冲突操作，请稍后再试！");
				return;
			}
			db = getDbService();
			
			//根据页面控制条件切换系统编码
			String controlSec = bus.getString("PT_CONTROL_SEC");
			// The match ignores case, so "FTC_VA_" also switches sysCode to TX; null or any other
			// value keeps GL.
			if (controlSec!=null && controlSec.equalsIgnoreCase("ftc_va_")){
				sysCode = "TX";
			}
			
			//获取时间参数
			Map time = ParamUtil.getTimeMap(db, sysCode);
			// A missing key throws NullPointerException and a non-numeric value throws
			// NumberFormatException; the catch below turns both into finance_gl_fainit_01.
			int iInitYear = Integer.parseInt( time.get("iInitYear").toString() );
			int iInitMonth = Integer.parseInt( time.get("iInitMonth").toString() );
			int iYear = Integer.parseInt( time.get("iYear").toString() );
			int iMonth = Integer.parseInt( time.get("iMonth").toString() );
			// Compared below as 1 for finished and 0 for not finished; count is the number of
			// initial rows and decides whether inserts or deletes run.
			int isInitFinished = db.queryForNumber("finance_gl_fainit_search.20",  new Object[]{sysCode} ).intValue();
			String action=(String) bus.getValue("action");
			int count = db.queryForNumber("finance_gl_fainit_search.23",  new Object[]{sysCode} ).intValue();
			//结束初始化
			if( action.equals("terminate") ){
				if(isInitFinished == 1)throw new CodeException("finance_gl_fainit_09",new String[]{});
				terminate(count, iYear, iMonth, db);
				form.setStateToShow("terminated");
				form.sendMessage(Constants.STR_SUCCESSFUL_TERMINATED);
				bus.log("总账系统结束初始化");
			}
			//反结束初始化
			else{
				if(isInitFinished == 0)throw new CodeException("finance_gl_fainit_10",new String[]{});
				//校验反初始化
				Number yearAmount = db.getNumberResult( createSqlWithId("finance_gl_fainit_search.21").getRawSql(),new Object[]{iYear});
				Number otherYearAmount = db.getNumberResult( createSqlWithId("finance_gl_fainit_search.21_x").getRawSql(),new Object[]{});
				// Reversal needs the current period to still equal the initial one and both counts
				// to be zero; for example, initial month 1 with current month 2 is rejected even
				// when both counts are 0.
				if( (iInitYear != iYear || iInitMonth != iMonth) || yearAmount.intValue() > 0 || otherYearAmount.intValue() > 0){
					throw new CodeException("finance_gl_fainit_13",new String[]{});
				}
				//删除初始化表
				if(count > 0){
					db.execute("finance_gl_fainit_delete.2", new Object[]{Integer.valueOf(iYear)});
					db.execute("finance_gl_fainit_delete.3", new Object[]{Integer.valueOf(iYear)});
				}
				updateSql=createSqlWithId("finance_gl_fainit_update.5");
				setInitState(0,db);
				//更改参数状态
				setIsValid("y","GL_Param_UseCussent",db);
				int isCheck = db.queryForNumber("finance_gl_fainit_search.38",new Object[]{}).intValue();
				// The detail-check parameter is reopened only when search.38 returns 0; the other
				// four always are.
				if(isCheck == 0)setIsValid("y","GL_Param_IsIniCheckDetail",db);
				setIsValid("y","GL_Param_CurrDecLen",db);
				setIsValid("y","GL_Param_PriceDecLen",db);
				setIsValid("y","GL_Param_QtyDecLen",db);
				form.setStateToShow("unterminated");
				form.sendMessage(Constants.STR_SUCCESSFUL_REINIT);
				bus.log("总账系统反初始化");
			}
		}catch(Exception e){
			e.printStackTrace();
			if( e instanceof CodeException )throw (CodeException)e;
			else throw new CodeException("finance_gl_fainit_01",new String[]{});
		}finally{
			// Only the run that set the flag clears it, and it does so even when an exception was
			// thrown.
			if (acquired) {
				synchronized (TerminateInitPlugin.class) {
					operating = 0;
				}
			}
		}
	}
	
	
	/**
	* 功能描述	：校验通过后结束初始化，将初始数据写入账簿并更新参数状态
	* 参数体	：count:初始数据数量  iYear :年度  iMonth:期间
	* 			若校验不通过，抛出 CodeException
	*/
	public void terminate( int count, int iYear, int iMonth, DbSvr db){
		//结束初始化前校验
		//校验凭证
		String message = "";
		// Each check returns text that is appended; an empty result means that check passed.
		message += Check.checkZZAndFZ(iYear, iMonth, db);
		message += Check.checkZZAndWL(iYear, iMonth, db);
		message += Check.checkFZAndWL(iYear, iMonth, db);
		message += Balance.fcBalance(iYear, iMonth, db);
		// These three results count only when they contain the inequality marker or mismatch text;
		// otherwise they are ignored.
		String detection1 = Balance.formulaBalance(iYear, iMonth, db);
		String detection2 = Balance.dcYearBalance(iYear, iMonth, db);
		String detection3 = Balance.dcMonthInitBalance(iYear, iMonth, db);
		if( detection1.indexOf("≠") >= 0){
			message += detection1;
		}	
		if( detection2.indexOf(Constants.STR_BALANCE_YEARDC_UNEQUAL) >= 0){
			message += detection2;
		}
		if( detection3.indexOf(Constants.STR_BALANCE_INITDC_UNEQUAL) >= 0){
			message += detection3;
		}	
		// Any text aborts before inserts or state changes; the collected message itself is not
		// passed into the exception.
		if(message.length() > 0)throw new CodeException("finance_gl_fainit_12",new String[]{});
		
		//将数据批量插入账簿中
		if(count > 0){
			// Elapsed times for each step are printed to standard output.
			long t1 = System.currentTimeMillis();
			accountBookInsertSql = createSqlWithId("finance_gl_fainit_insert.2");
			long t2 = System.currentTimeMillis();
			System.out.println("search1:"+(t2-t1));
			assistBookInsertSql = createSqlWithId("finance_gl_fainit_insert.1");
			long t3 = System.currentTimeMillis();
			System.out.println("search2:"+(t3-t2));
			accountBookList = db.queryForList("finance_gl_fainit_search.14",new Object[]{iYear,iMonth});
			long t4 = System.currentTimeMillis();
			System.out.println("search3:"+(t4-t3));
			assistBookList = db.queryForList("finance_gl_fainit_search.15",new Object[]{iYear,iMonth});
			long t5 = System.currentTimeMillis();
			System.out.println("search4:"+(t5-t4));
			insertAccountBook(db);
			long t6 = System.currentTimeMillis();
			System.out.println("insertAccountBook:"+(t6-t5));
			insertAssistBook(db);
			long t7 = System.currentTimeMillis();
			System.out.println("insertAssistBook:"+(t7-t6));
		}
		//更改参数状态
		setIsValid("n","GL_Param_UseCussent",db);
		setIsValid("n","GL_Param_IsIniCheckDetail",db);
		setIsValid("n","GL_Param_CurrDecLen",db);
		setIsValid("n","GL_Param_PriceDecLen",db);
		setIsValid("n","GL_Param_QtyDecLen",db);
		updateSql=createSqlWithId("finance_gl_fainit_update.5");
		setInitState(1,db);
	}	
	
	private void insertAccountBook(DbSvr db){
		List<Eso> sqlList = new ArrayList<Eso>();
		// 22 types, one per argument position: 4 VARCHAR, 2 SMALLINT, 1 VARCHAR, then 15 NUMERIC;
		// they must stay aligned with the argument array and with insert.2's placeholders.
		int[] sqlType={Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,Types.VARCHAR,
				Types.SMALLINT,Types.SMALLINT, Types.VARCHAR,
				Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.NUMERIC,Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.NUMERIC,Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.NUMERIC,Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC};
		
		String program = accountBookInsertSql.getRawSql();
		Eso eso;
		Object[] argument;
		for(int i=0; i<accountBookList.size(); i++){
			Map tmp = accountBookList.get(i);
			// The first value is nanoTime as a string, the second a generated key, and the sixth
			// the constant 1, typed SMALLINT.
			argument = new Object[]{ System.nanoTime()+"", SimpleKey.getInstance().genKey(),
									 tmp.get("cAcctGUID"), tmp.get("cCurGUID"),tmp.get("iYear"),
									 1,tmp.get("cUomGUID"),
									 tmp.get("iInitAMT_F"),tmp.get("iInitAMT"),
									 tmp.get("iYearDebitAMT_F"),tmp.get("iYearDebitAMT"),
									 tmp.get("iYearCreditAMT_F"),tmp.get("iYearCreditAMT"),
									 tmp.get("iDebitAMT_F"),tmp.get("iDebitAMT"),
									 tmp.get("iCreditAMT_F"),tmp.get("iCreditAMT"),
									 tmp.get("iInitQTY"),tmp.get("iYearDebitQTY"),
									 tmp.get("iYearCreditQTY"),tmp.get("iDebitQTY"),
									 tmp.get("iCreditQTY")};
									 
			// Nothing runs per row; every Eso is collected and executed once below, and an empty
			// list passes an empty batch.
			eso = new Eso(program, argument,sqlType);
			sqlList.add(eso);
		}
		
		db.executeAllEso(sqlList);
	}
	

	private void insertAssistBook(DbSvr db){
		List<Eso> sqlList = new ArrayList<Eso>();
		// 45 types: 26 VARCHAR/SMALLINT ids, 15 NUMERIC amounts and quantities, then SMALLINT for
		// iStatus, VARCHAR, DATE for dTranDate and VARCHAR, matching the 45-element argument
		// array.
		int[] argType={Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
				Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
				Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,
				Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.NUMERIC,Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.NUMERIC,Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.NUMERIC,Types.NUMERIC ,Types.NUMERIC,
				Types.NUMERIC ,Types.SMALLINT,
				Types.VARCHAR ,Types.DATE ,Types.VARCHAR};
		
		for(int i=0; i<assistBookList.size(); i++){
			Map tmp = assistBookList.get(i);
			Eso eso;
			Object[] argument = new Object[]{
					System.nanoTime()+"",SimpleKey.getInstance().genKey(),
					tmp.get("cAcctGUID"),tmp.get("cCurGUID"),tmp.get("iYear"),1,tmp.get("cUomGUID"),tmp.get("cDeptGUID"),
					tmp.get("cCustGUID"),tmp.get("cSupGUID"),tmp.get("cEmpGUID"),tmp.get("cMateGUID"),
					tmp.get("cStorGUID"),tmp.get("CRevenueGUID"),tmp.get("CFuntionOutGUID"),
					tmp.get("CEcomomicOutGUID"),
					tmp.get("cAccItemGUID1"),tmp.get("cAccItemGUID2"),tmp.get("cAccItemGUID3"),
					tmp.get("cAccItemGUID4"),tmp.get("cAccItemGUID5"),tmp.get("cAccItemGUID6"),
					tmp.get("cAccItemGUID7"),tmp.get("cAccItemGUID8"),tmp.get("cAccItemGUID9"),
					tmp.get("cAccItemGUID10"),
					tmp.get("iInitAMT_F"),tmp.get("iInitAMT"),
					tmp.get("iYearDebitAMT_F"),tmp.get("iYearDebitAMT"),
					tmp.get("iYearCreditAMT_F"),tmp.get("iYearCreditAMT"),
					tmp.get("iDebitAMT_F"),tmp.get("iDebitAMT"),
					tmp.get("iCreditAMT_F"),tmp.get("iCreditAMT"),
					tmp.get("iInitQTY"),tmp.get("iYearDebitQTY"),
					tmp.get("iYearCreditQTY"),tmp.get("iDebitQTY"),tmp.get("iCreditQTY"),
					tmp.get("iStatus"),tmp.get("cTranNo"),tmp.get("dTranDate"),
					tmp.get("iBalanceDirSel")
			};
			// Every row reuses the raw SQL of the single assistBookInsertSql set in terminate.
			eso = new Eso(assistBookInsertSql.getRawSql(), argument, argType);
			sqlList.add(eso);
		}	
		db.executeAllEso(sqlList);
	}
	
	/**
	 * Writes the same state for both GL and TX, whichever sysCode doSubmitAction chose; the
	 * argument array is reused with only the system code overwritten.
	 */
	private void setInitState(int state,DbSvr db){
		Object[] argument={state, Constants.STR_SYSCODE_GL};
		db.execute( new Eso(updateSql.getRawSql(),argument) );
		argument[1] = Constants.STR_SYSCODE_TX;
		db.execute( new Eso(updateSql.getRawSql(),argument) );
	}
	
	/**
	 * Applies the same value and parameter name through update.7 and then update.8.
	 */
	private void setIsValid(String validState,String paramName,DbSvr db){
		db.execute("finance_gl_fainit_update.7", new Object[]{validState, paramName});
		db.execute("finance_gl_fainit_update.8", new Object[]{validState, paramName});
	}
	

}
