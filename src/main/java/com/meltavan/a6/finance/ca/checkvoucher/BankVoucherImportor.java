/*
 * Writes one voucher row into CA_CorpStatement and flags the source voucher lines as imported. The
 * U3_CA_BankTallyDate preference picks where the tally date comes from. That date is then checked
 * against the current cashier period and the relevant start date, and a failure throws
 * BusinessException. The bank account comes from the row when the import starts from a bank
 * statement; otherwise it is the first valid account up to the tally date. The method returns
 * false only when no open bank account is found, and true after the insert and update.
 */
package com.meltavan.a6.finance.ca.checkvoucher;

import com.meltavan.a6.finance.ca.util.CashUtil;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 凭证数据导入银行对账单的插入类
 */
public class BankVoucherImportor extends AbstractVoucherImporter {	

	@SuppressWarnings("unchecked")
	@Override
	public boolean doSaveStatement(Map statement, int iDataSource, String tallyDateDefault, String userGuid, DataMsgBus bus) {
		DbSvr db = DbSvr.getDbService(null);
		Map item = new HashMap();
		
		/**
		 * 银行对账模块使用U3_CA_BankTallyDate控制凭证导入时的登账日期来源,
		 * 1 vou: 凭证日期
		 * 2 sys: 系统登录日期
		 * 3 其他: 传入的默认登账日期。
		 * 登账日期不在当前出纳期间内，或小于启用日期时，抛出异常;
		 * 业务数据导入时取第一个可用的银行账号，如果没有或已封存，不导入。
		 */
		String importDateType = Prefer.get("U3_CA_BankTallyDate");
		Object tallyDate = null;
		if ("vou".equals(importDateType)) {
			tallyDate = statement.get("dVouDate");
		} else if ("sys".equals(importDateType)) {
			tallyDate = CashUtil.getLoginDate("CA");
		} else {
			tallyDate = tallyDateDefault;
		}
		// The period check runs before any start-date check, so an out-of-period date fails with
		// this message whatever the account's start date is.
		if (!CashUtil.dateInPeriod(tallyDate.toString(), CashUtil.getCurYear(), CashUtil.getCurPeriod())) {
			throw new BusinessException("\u767b\u8d26\u65e5\u671f\u5fc5\u987b\u5728\u51fa\u7eb3\u5f53\u524d\u671f\u95f4\u5185\uff01");
		}		
		// 如果在现金日记账的情况下，默认取第一个可用的银行账号(状态为生效，封存的不能用);
		// 如果没有可用的银行账号，对账单无效;		
		String state = bus.getString("state") == null ? "" : bus.getString("state");
		if (state.equals("bank")) {//key=state;value=bank;bank:由银行对账单而来  
			// Rows coming from a bank statement are checked against the start date of their own
			// bank account and keep that account.
			if (DateUtil.str2Date(tallyDate.toString()).before(CashUtil.getAcctBankInitDate(statement.get("cAcctGUID").toString(),statement.get("cBankAcctGUID").toString())))
				throw new BusinessException("\u767b\u8d26\u65e5\u671f\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u79d1\u76ee\u7684\u542f\u7528\u65e5\u671f\uff01");
			item.put("cBankAcctGUID", statement.get("cBankAcctGUID"));
		} else {//业务数据导入时
			if (DateUtil.str2Date(tallyDate.toString()).before(CashUtil.getAcctInitDate(statement.get("cAcctGUID").toString()))) {
				throw new BusinessException("\u767b\u8d26\u65e5\u671f\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u79d1\u76ee\u7684\u542f\u7528\u65e5\u671f\uff01");
			}			
			// Only the first returned account is tried. If it is missing or closed, the method
			// returns false before anything is written, and no later account is tried.
			List accts = CashUtil.getValidBankAccountsToDate(statement.get("cAcctGUID").toString(), (String) tallyDate);
			String bankAcctId = accts != null && !accts.isEmpty() ? (String) accts.get(0) : null;
			if (bankAcctId == null || (bankAcctId != null && CashUtil.isBankAccountClosed(bankAcctId)))
				return false;
			item.put("cBankAcctGUID", bankAcctId);
		}
		
		// Year and period come from the voucher date, not the tally date, so a row tallied in the
		// current period can still carry an earlier voucher period.
		Map periodInfo = ApUtil.getPeriodByDate(DateUtil.str2Date(statement.get("dVouDate").toString()));
		String userId = userGuid;
		item.put("cGUID", SimpleKey.getInstance().genKey());		
		item.put("iYear", periodInfo.get("iYear"));
		item.put("iPeriod", periodInfo.get("iMonth"));
		item.put("cAccountGUID", statement.get("cAcctGUID"));
		item.put("cCurGUID", statement.get("cCurGUID"));
		item.put("cVoucherGUID", statement.get("cGUID"));
		item.put("cVouTypeGUID", statement.get("cVouTypeGUID"));
		item.put("cVouTypeCode", statement.get("cVouTypeCode"));		
		item.put("dDate", tallyDate);
		item.put("dVouDate", statement.get("dVouDate"));
		item.put("cToAcctGUID", statement.get("cToAcctGUID"));
		item.put("cBillType", null);
		item.put("cBillCode", null);
		item.put("cVouTypeID", null);
		item.put("cVouGuid", null);
		item.put("cVouCode", null);
		item.put("dTranDate", statement.get("dTranDate"));
		item.put("cSummary", statement.get("cSummary"));
		item.put("cSettleModeGUID", statement.get("cSettleTypeGUID"));
		item.put("cSettleNo", statement.get("cSettleNo"));
		// Direction depends on the debit amount alone: a zero debit gives -1 and any non-zero
		// debit gives 1. For example, iDebitAMT 0 with iCreditAMT 150 gives iDCDir -1 and iAmount
		// 150, while iDebitAMT 80 gives 1 and 80.
		item.put("iDCDir", ApUtil.getBigDecimal(statement.get("iDebitAMT"))
				.compareTo(BigDecimal.ZERO) == 0 ? -1 : 1);
		
		item.put("iExchRate", statement.get("iCurRate"));
		// The foreign amount uses the same choice as iAmount on the _F fields, so the debit wins
		// whenever it is non-zero.
		item.put("iAmount_F", ApUtil.getBigDecimal(
				statement.get("iDebitAMT_F")).compareTo(BigDecimal.ZERO) != 0 ? ApUtil
				.getBigDecimal(statement.get("iDebitAMT_F")) : ApUtil.getBigDecimal(statement
				.get("iCreditAMT_F")));
		item.put("iAmount", ApUtil.getBigDecimal(
				statement.get("iDebitAMT")).compareTo(BigDecimal.ZERO) != 0 ? ApUtil
				.getBigDecimal(statement.get("iDebitAMT")) : ApUtil.getBigDecimal(statement
				.get("iCreditAMT")));
		
		item.put("iBankContrast", null);
		item.put("dContrastDate", null);
		item.put("dClosingDate", null);
		item.put("iInitFlag", 2);		
		item.put("iDataSource", iDataSource);
		// A missing status is stored as 0.
		item.put("iStatus", statement.get("iStatus") != null ? statement.get("iStatus") : 0);
		item.put("cCreatorGUID", userId);		
		
		Crud crud = new Crud("CA_CorpStatement");
		crud.defineValue(item);
		// The insert runs before the voucher lines are flagged, and both go through the db service
		// obtained at the start.
		db.execute(crud.getInsertEso());
				
		// Marks every line of this voucher that posts to this account, matching the row's cGUID as
		// the voucher id together with cAcctGUID.
		db.update("update GL_VoucherLine set iCAImport = '1' where cVouGUID = ? and cAcctGUID=?", new Object[]{statement.get("cGUID"),statement.get("cAcctGUID")});		
		return true;
	}

}
