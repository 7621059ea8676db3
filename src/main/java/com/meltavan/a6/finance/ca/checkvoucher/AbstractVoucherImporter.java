/*
 * Checks a voucher row before it is imported into a cash or bank statement, and leaves the save
 * step to subclasses. doVerify runs the account check and then the date check. Each failure comes
 * back as a map from the row's cGUID to a message, and an empty list means the row passed.
 * doSaveStatement is abstract, so each statement type writes its own record.
 */
package com.meltavan.a6.finance.ca.checkvoucher;

import com.meltavan.a6.finance.ca.util.CashUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 凭证导入出纳日记账的抽象类
 */
public abstract class AbstractVoucherImporter {

    /**
     * 验证数据的正确等
     * 
     * @param statement
     * @return
     */
    protected List<Map> doVerify(Map statement, DataMsgBus data) {
	List<Map> result = new ArrayList<Map>();
	// Both checks always run, so one row can give zero, one or two result maps.
	Map checkAccountResult = doCheckAccount(statement);
	if (checkAccountResult != null) {
	    result.add(checkAccountResult);
	}	
	Map checkDateResult = doCheckDate(statement, data);
	if (checkDateResult != null) {
	    result.add(checkDateResult);
	}
	return result;

    }

    /**
     * 执行具体的数据导入;
     * 
     * @param statement
     */
    protected abstract boolean doSaveStatement(Map statement, int iDataSource, String tallyDateDefault, String userGuid, DataMsgBus bus);

    /**
     * 执行账户验证
     * 
     * @param statement
     * @return Map 验证结果，如果为null，表示验证通过。否则为序列化的Map，提示执行不同的操作;
     */
    private Map doCheckAccount(Map statement) {
	Map result = new HashMap();		
	String acctGuid = statement.get("cAcctGUID").toString();
	if (!CashUtil.isAccountValid(acctGuid)) {
		result.put(statement.get("cGUID").toString(), "\u79d1\u76ee\u88ab\u7981\u7528");
	}
	// Both failures use the same cGUID key, so when an account is both disabled and not started,
	// this second message replaces the first and the map holds one entry.
	if (!CashUtil.isAccountInited(acctGuid)) {
		result.put(statement.get("cGUID").toString(), "\u79d1\u76ee\u672a\u542f\u7528");
	}	
	return result.isEmpty() ? null : result;
    }
    
    /**
     * 执行日期验证
     * 
     * @param statement
     * @return Map 验证结果，如果为null，表示验证通过。否则为序列化的Map，提示执行不同的操作;
     */
    private Map doCheckDate(Map statement, DataMsgBus data) {
	Map result = new HashMap();
	Date vouDate = DateUtil.str2Date(statement.get("dVouDate").toString());	
    boolean isCashAccount = CashUtil.isCashAccount(statement.get("cAcctGUID").toString());
    Date acctDate = new Date();
    // Cash accounts are compared with the account start date. Other accounts use the bank-account
    // start date only when the import comes from a bank statement (state is "bank"); otherwise
    // they also use the account start date.
    if (isCashAccount) {
    	acctDate = CashUtil.getAcctInitDate(statement.get("cAcctGUID").toString());
    } else {
    	String state = data.getString("state") == null ? "" : data.getString("state");
    	if (state.equals("bank")) {//key=state;value=bank;bank:由银行对账单而来 
    		acctDate = CashUtil.getAcctBankInitDate(statement.get("cAcctGUID").toString(),statement.get("cBankAcctGUID").toString());
    	} else {
    		acctDate = CashUtil.getAcctInitDate(statement.get("cAcctGUID").toString());
    	}		
    }    
	// before is strict, so a voucher dated on the start date itself passes.
	if (vouDate.before(acctDate)) {
		result.put(statement.get("cGUID").toString(), "\u51ed\u8bc1\u65e5\u671f\u5c0f\u4e8e\u79d1\u76ee\u7684\u542f\u7528\u65e5\u671f");
	}
	return result.isEmpty() ? null : result;
    }   
}
