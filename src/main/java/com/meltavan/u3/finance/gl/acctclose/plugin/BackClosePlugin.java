/*
 * Reverses the month-end close of one period. The request is rejected unless the period is closed,
 * the next period is neither closed nor an interval month, and the year-crossing preference allows
 * it. If a year-end close created a successor account for the logged-in account, that account is
 * dropped. Next-period balance rows are then deleted, the period's closing records for
 * Constants.STR_SYSCODE_GL and "TX" are removed, and their init year and month are reset. For
 * month 12, the voucher from getVouId is reversed and deleted.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.accounts.plugins.DeleteAccountPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3AccountDataSource;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherCancelWriteAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 反结账Plugin
 */
public class BackClosePlugin extends AbstractTransactionPlugin{

	public void doSubmitInTransaction(AbstractForm form, DataMsgBus dataMsgBus) {
		DbSvr dbsvr = DbSvr.getDbService(null);
		String year = IsNull(dataMsgBus.getString("year"));
		String month = IsNull(dataMsgBus.getString("month"));
		String nextyear = IsNull(dataMsgBus.getString("nextyear")); // 下年
		String nextmonth = IsNull(dataMsgBus.getString("nextmonth")); // 下月
		String PT_CONTROL_SEC = AcctUtil.IsNull(dataMsgBus.getString("PT_CONTROL_SEC"));
		
		String cSubSysCode = "GL";
		// A non-empty PT_CONTROL_SEC switches the validation checks to TX; the deletes further
		// down cover both subsystems regardless.
		if(!PT_CONTROL_SEC.equals("")) {
			cSubSysCode = "TX";
		}
		
		// 当前期间必须已结账
		String acctInfo = "";
		boolean TxExit = dbsvr.isExist("finance_gl_acctclose.18", new Object[] { year, month, cSubSysCode });
		if(!TxExit) {
			if(cSubSysCode.equals("TX")) {
				throw new CodeException("finance_gl_acctclose_12_TX", new String[] { year + "", month + "" });
			}else {
				throw new CodeException("finance_gl_acctclose_12", new String[] { year, month });
			}	
		}
		
		// 下一期间已结账时不能反结账
		TxExit = dbsvr.isExist("finance_gl_acctclose.18", new Object[] { nextyear, nextmonth, cSubSysCode });
		if(TxExit) {
			throw new CodeException("finance_gl_acctclose_13", new String[] { year, month });
		}
		
		// 区间月份不能反结账
		TxExit = dbsvr.isExist("finance_gl_acctclose.02_1", new Object[] { nextmonth, nextyear });
		if(TxExit) {
			throw new CodeException("finance_gl_acctclose_08", new String[] {});
		}
		
		// 首选项为 Y 或 true 时，不允许跨年反结账
		String prefer = Prefer.get(Constants.STR_CSCODE_NotCloseOverYear);
		StringBuffer yearMonthSql = new StringBuffer();
		// Finds the latest closed month within the subsystem's latest closed year: if the highest
		// year has closings for months 11 and 12, month is 12.
		yearMonthSql.append(" SELECT max(iYear) year,max(iMonth) month FROM CO_SysClosing WHERE iYear=(SELECT max(iYear) FROM CO_SysClosing WHERE cSubSysCode='");
		yearMonthSql.append(cSubSysCode);
		yearMonthSql.append("') and cSubSysCode='");
		yearMonthSql.append(cSubSysCode);
		yearMonthSql.append("'");
		Eso eso = new Eso(yearMonthSql.toString(), null);

		Map map = dbsvr.load(eso);
		String monthOld = "";
		if (map != null && map.size() > 0) {
			monthOld = IsNull(map.get("month"));
			// This IsNull does not trim, so monthOld is trimmed before it is compared with "12".
			if(("Y".equalsIgnoreCase(prefer) || prefer.equalsIgnoreCase("true")) && monthOld.trim().equalsIgnoreCase("12")){
				throw new CodeException("finance_gl_acctclose_09", new String[] {});
			}
			String login_accid = SecurityService.getAccount();
			DbSvr dbsvrAdm = DbSvr.getDbService("xtdbsvr");
			//进行处理反结账，若该账套已经进行年结,将新建账套一并进行删除
			if (!login_accid.equalsIgnoreCase("")) {
				// The admin database (xtdbsvr) links this account to the account created by its
				// year-end close. The successor is removed only if it still exists in accinfo.
				String acc_id = IsNull(dbsvrAdm.getStringResult("select cAcctNewId from GL_AcctInfo where cAcctPreId=?", new Object[]{login_accid}));
				if(!acc_id.equals("") && dbsvrAdm.isHasResult("select accid from accinfo where accid=?", new Object[]{acc_id})){
					String AccName = "";
					String dbname = "";
					DeleteAccountPlugin del_plugin = null;
					try {
						// The successor's id is put on the bus that DeleteAccountPlugin receives
						// below.
						dataMsgBus.send("accid", acc_id);
						Map data = getAcctName(acc_id);
						AccName = IsNull(data.get("AccName"));
						dbname = IsNull(data.get("dbname"));
						List esoList = new ArrayList();
						// 断开新建账套数据库上的所有连接
						List spidList = dbsvrAdm.executeQuery(new Eso("exec sp_who", null));
						if(spidList != null && spidList.size()>0) {
							for(Object obj : spidList) {
								Map spid_map = (Map) obj;
								String tmp_dbname = IsNull(spid_map.get("dbname"));
								if(tmp_dbname.equals(dbname)) {
									String sql1 = "kill " + IsNull(spid_map.get("spid"));
									Eso dodeleteeso = new Eso(sql1, null);
									esoList.add(dodeleteeso);
								}
							}
						}
						dbsvrAdm.executeAllEso(esoList);
						esoList = null;
						del_plugin = new DeleteAccountPlugin();
						del_plugin.doSubmitAction(form, dataMsgBus);
						// After the account is deleted, its GL_AcctInfo link row and its cached
						// data source are removed, so neither still points at it.
						String delSql = "delete from GL_AcctInfo where cAcctPreId=?";
						dbsvrAdm.update(delSql, new Object[]{login_accid});
						U3AccountDataSource.removeDataSource(acc_id.trim());
					} catch (Exception e) {
						// Any failure in this block, including a kill or the delete itself, is
						// reported as open connections to the successor account. AccName is empty
						// if the failure came before the name was read.
						e.printStackTrace();
						throw new BusinessException("反结账不成功！原因是：还有程序连接在年结时的新建账套【" + AccName +"】,\n"
								+ "请先断开该账套的所有连接或重启Aisino A6应用服务器然后再操作！");
					}
				}
			}
		}
		// 删除账套总账余额表附表
		dbsvr.update("DELETE from GL_AccountBook where iYear=? and iMonth=?", new Object[] { nextyear, nextmonth });
		// 删除账套辅助余额表附表
		dbsvr.update("DELETE from GL_AssistBook where iYear=? and iMonth=?", new Object[] { nextyear, nextmonth });
		// 删除总账的需要反结账的年月对应结账记录
		dbsvr.update("DELETE from CO_SysClosing where cSubSysCode=? and iYear=? and iMonth=?", new Object[] { Constants.STR_SYSCODE_GL, year, month });
		// 重置初始化年月
		dbsvr.update("UPDATE CO_SysInit SET iYear=?,iMonth=? WHERE cSubSysCode=?", new Object[] { year, month, Constants.STR_SYSCODE_GL });

		cSubSysCode = "TX";
		// 删除税总账的需要反结账的年月对应结账记录
		dbsvr.update("DELETE from CO_SysClosing where cSubSysCode=? and iYear=? and iMonth=?", new Object[] { cSubSysCode, year, month });
		// 重置初始化年月
		dbsvr.update("UPDATE CO_SysInit SET iYear=?,iMonth=? WHERE cSubSysCode=?", new Object[] { year, month, cSubSysCode });
		// month is compared untrimmed, so only the exact string "12" leads to the voucher
		// reversal.
		if(month.equals("12")){
			String voucherId = getVouId(year,month);
			if(!voucherId.equals("")){
				try{
					// The balance reversal runs before deleteVou, while the voucher and its lines
					// still exist.
					new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBookClose(voucherId);
					deleteVou(voucherId);
				}catch(Exception e){
					// A CodeException mentioning "被冲销" is rewrapped with a voucher message. Other
					// CodeExceptions and BusinessExceptions propagate. Any other exception is
					// printed and rethrown as a BusinessException, so the reverse close fails.
					if(e instanceof CodeException){
						if(e.getMessage().indexOf("被冲销")!=-1){
							throw new BusinessException(e.getMessage()+"反结账失败，无法删除利润分配凭证！");
						}
						throw (CodeException)e;
					}
					if(e instanceof BusinessException){
						throw (BusinessException)e;
					}
					e.printStackTrace();
					throw new BusinessException(IsNull(e.getMessage())+"反结账失败，无法删除利润分配凭证！");
				}
			}
		}
		form.sendMessage("已成功执行反结账！");
	}

	private String getVouId(String year, String month) {
		DbSvr dbsvr = DbSvr.getDbService(null);
		// Returns the GUID found for the given period with itrantype '104', or "" when the lookup
		// gives null.
		return IsNull(dbsvr.getStringResult("select cguid from gl_voucher where iyear=? and imonth=? and itrantype='104'", new Object[] {year,month}));
	}

	/**
	 * 删除利润分配凭证
	 * @param vouId
	 */
	private void deleteVou(String vouId) {
		// Voucher lines are deleted before the voucher header, and both statements go through one
		// executeAllEso call.
		List esoList = new ArrayList();
		StringBuffer VouLineSql = new StringBuffer();
		VouLineSql.append("delete from  gl_voucherline where cVouGUID='");
		VouLineSql.append(vouId);
		VouLineSql.append("'");
		esoList.add(new Eso(VouLineSql.toString(), null));
		VouLineSql.delete(0, VouLineSql.length());

		VouLineSql.append("delete from  gl_voucher where cGUID='");
		VouLineSql.append(vouId);
		VouLineSql.append("'");
		esoList.add(new Eso(VouLineSql.toString(), null));
		DbSvr dbSvr = DbSvr.getDbService(null);
		dbSvr.executeAllEso(esoList);
		VouLineSql=null;
	}

	/**
	 * Reads AccName and dbname for an account from the admin database; the caller passes both
	 * values through IsNull, so absent columns become "".
	 */
	private Map getAcctName(String accid) {
		DbSvr dbsvr = DbSvr.getDbService("xtdbsvr");
		StringBuffer sql = new StringBuffer();
		sql.append("select AccName,dbname from AccInfo where AccId='");
		sql.append(accid);
		sql.append("'");
		Eso eso = new Eso(sql.toString(), null);
		return dbsvr.load(eso);
	}
	
	/**
	 * Null or the text "null" in any case gives ""; any other value comes back untrimmed.
	 */
	private String IsNull(Object obj) {
		if (obj == null)
			return "";
		if (obj.toString().trim().equalsIgnoreCase("null"))
			return "";
		return obj.toString();
	}

	public void setValue(String name, String value) {
		super.setValue(name, value);
	}
}
