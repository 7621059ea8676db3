/*
 * Writes one voucher row into CA_CashStatement and flags its voucher line as imported. The
 * U3_CA_CashTallyDate preference picks where the tally date comes from. That date must lie in the
 * current cashier period and must not be before the account start date; otherwise a
 * BusinessException stops the import before anything is written. No bank account is looked up, and
 * the method returns true whenever it does not throw.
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
import java.util.Map;

/**
 * 凭证数据导入现金对账单的插入类
 */
public class CashVoucherImportor extends AbstractVoucherImporter {

	@SuppressWarnings("unchecked")
	@Override
	public boolean doSaveStatement(Map statement, int iDataSource, String tallyDateDefault, String userGuid,DataMsgBus bus) {		
		DbSvr db = DbSvr.getDbService(null);
		
		/**
		 * 现金对账模块使用U3_CA_CashTallyDate控制现金凭证导入时的登账日期来源,
		 * 1 vou: 凭证日期
		 * 2 sys: 系统登录日期
		 * 3 其他: 传入的默认登账日期。
		 * 登账日期不在当前出纳期间内，或小于账户的启用日期时，抛出异常，导入失败。
		 */
		String importDateType = Prefer.get("U3_CA_CashTallyDate");
		Object tallyDate = null;
		if ("vou".equals(importDateType)) {
			tallyDate = statement.get("dVouDate");
		} else if ("sys".equals(importDateType)) {
			tallyDate = CashUtil.getLoginDate("CA");
		} else {
			tallyDate = tallyDateDefault;
		}
		// The period is checked first and the start date second. A tally date equal to the start
		// date passes, because before is strict.
		if (!CashUtil.dateInPeriod(tallyDate.toString(), CashUtil.getCurYear(), CashUtil.getCurPeriod())) {
			throw new BusinessException("\u767b\u8d26\u65e5\u671f\u5fc5\u987b\u5728\u51fa\u7eb3\u5f53\u524d\u671f\u95f4\u5185\uff01");
		}
		if (DateUtil.str2Date(tallyDate.toString()).before(CashUtil.getAcctInitDate(statement.get("cAcctGUID").toString()))) {
			throw new BusinessException("\u767b\u8d26\u65e5\u671f\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e\u79d1\u76ee\u7684\u542f\u7528\u65e5\u671f\uff01");
		}
		
		String userId = userGuid;		
		// Year and period come from the voucher date, not the tally date.
		Map periodInfo = ApUtil.getPeriodByDate(DateUtil.str2Date(statement.get("dVouDate").toString()));
		Map item = new HashMap();
		item.put("cGUID", SimpleKey.getInstance().genKey());
		item.put("iYear", periodInfo.get("iYear"));
		item.put("iPeriod", periodInfo.get("iMonth"));
		item.put("dDate", tallyDate);
		item.put("cAccountGUID", statement.get("cAcctGUID"));
		item.put("cCurGUID", statement.get("cCurGUID"));
		// A zero debit gives direction -1 and takes its amounts from the credit fields. For
		// example, iDebitAMT 0 with iCreditAMT 40 stores -1 and 40, while a debit of 40 stores 1
		// and 40.
		item.put("iDCDir", ApUtil.getBigDecimal(statement.get("iDebitAMT")).compareTo(BigDecimal.ZERO) == 0 ? -1 : 1);
		item.put("iExchRate", statement.get("iCurRate"));
		item.put("iAmount_F", ApUtil
				.getBigDecimal(statement.get("iDebitAMT_F")).compareTo(BigDecimal.ZERO) != 0 ? ApUtil
				.getBigDecimal(statement.get("iDebitAMT_F")) : ApUtil.getBigDecimal(statement
				.get("iCreditAMT_F")));
				
		item.put("iAmount", ApUtil
				.getBigDecimal(statement.get("iDebitAMT")).compareTo(BigDecimal.ZERO) != 0 ? ApUtil
				.getBigDecimal(statement.get("iDebitAMT")) : ApUtil.getBigDecimal(statement
				.get("iCreditAMT")));
		item.put("cVoucherGUID", statement.get("cGUID"));
		item.put("cVouTypeGUID", statement.get("cVouTypeGUID"));
		item.put("cVouTypeCode", statement.get("cVouTypeCode"));
		// The stored voucher date is the transaction date when dTranDate is present, and falls
		// back to dVouDate only when it is null.
		item.put("dVouDate", statement.get("dTranDate") == null ? statement.get("dVouDate") : statement.get("dTranDate"));
		item.put("cSummary", statement.get("cSummary"));
		item.put("cToAcctGUID", statement.get("cToAcctGUID"));
		item.put("cVouTypeID", null);
		item.put("cVouGuid", null);
		item.put("cVouCode", null);
		
		item.put("iInitFlag", 2);
		item.put("iDataSource", iDataSource);
		// A missing status is stored as 0.
		item.put("iStatus", statement.get("iStatus") != null ? statement.get("iStatus") : 0);
		item.put("cCreatorGUID", userId);

		Crud crud = new Crud("CA_CashStatement");
		crud.defineValue(item);
		db.execute(crud.getInsertEso());

		// Only the single voucher line named by cLineGUID is flagged, whereas the bank importer
		// matches by voucher and account.
		db.update("update GL_VoucherLine set iCAImport = '1' where cGUID = ?", new Object[]{statement.get("cLineGUID")});	
		return true;
	}
}
