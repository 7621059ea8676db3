/*
 * Read-only ledger lookups for voucher screens: voucher types, active account assist lines,
 * account codes, voucher cash flow lines, and account codes for a GUID list. Every query runs
 * through one DbSvr fetched when the object is created. The assist-line and GUID-list queries are
 * first passed to RightConstructSqlPlugin, and the SQL it returns is what runs. The transactional
 * submit hook is empty.
 */
package com.meltavan.u3.finance.gl.pz.manager;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VouQueryManager extends AbstractTransactionPlugin {
	/**
	 * Fetched once per instance and shared by every query method below.
	 */
	private DbSvr db = DbSvr.getDbService(null);

	@Override
	public void doSubmitInTransaction(AbstractForm form, DataMsgBus bus) {
		
	}
	
	/**
	 * 凭证类型
	 */
	public List<Map> getVouTypeListMap(){
		return db.getListResult("select * from gl_voucherType", new Object[]{});
	}
	
	/**
	 * 辅助核算显示
	 */
	public List<Map> getAcctAssistListMap(){
		String sql = "select * from V_GL_AccountLine vgal where iStatus=1 and iAcctItemTypeStatus=1";
		// The SQL returned by the data-right plugin runs in place of the base query, with no bound
		// parameters.
		String dataRightSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		List list = new ArrayList();
		return db.getListResult(dataRightSql, list.toArray());
	}
	
	/**
	 * 科目list
	 */
	public List<Map> getAcctListMap(){
		return db.getListResult("select cGUID,cCode,iBank from gl_account vga", new Object[]{});
	}
	
	/**
	 * 凭证现金流量
	 */
	public List<Map> getAllXJLLListMap(){
		// cOppAcctGUID holds two parts split at its first dash: the text before it is returned as
		// iOppRows, and the text after it is joined to gl_account for the opposite account name.
		// For "2-abc", iOppRows is 2 and the join uses abc; a null or empty value gives a null
		// iOppRows.
		String sql = "select cVouLineGUID,ga.cName as cOppAcctName, gcf.cName as iCashItemName,"
			+"case when gvc.cCashSubItemGUID is null then null else (select cName from GL_CashflowItem gcfim WHERE  gcfim.cguid=gvc.cCashSubItemGUID) end as iCashSubItemName,"
			+"case when gvc.cOppAcctGUID is null then null when gvc.cOppAcctGUID='' then null else substring(gvc.cOppAcctGUID,1,charindex('-',gvc.cOppAcctGUID)-1) end as iOppRows,"
			+"gvc.iRows,"
			+"gvc.cOppAcctGUID," 
			+"gvc.cCashItemGUID,"
			+"gvc.cCashSubItemGUID,"
			+"cast (gvc.iCashFlowAMT as float) as iCashFlowAMT "
			+" from GL_VoucherLineCashflow gvc "
			+" left join gl_account ga on ga.cguid= "
			+" substring(gvc.cOppAcctGUID,charindex('-',gvc.cOppAcctGUID)+1,LEN(gvc.cOppAcctGUID)-charindex('-',gvc.cOppAcctGUID)) "
			+" left join GL_CashflowItem gcf on gcf.cGUID=gvc.cCashItemGUID ";
		List list = new ArrayList();
		return db.getListResult(sql, list.toArray());
	}
	
	/**
	 * 按科目GUID列表查询科目编码
	 */
	public List getKmCodeByGUIDList(String glsql){
		// glsql is placed as-is inside the IN list, so the caller must pass a finished
		// comma-separated list of quoted GUIDs.
		String sql="select cCode from gl_account where cGUID in("+glsql+")";
		String dataRightSql=RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		List list=new ArrayList();
		return db.getListResult(dataRightSql, list.toArray());
	}
}
