/*
 * Builds and reads the March 2026 ledger shared by the posting tests. reset() empties every table
 * in TABLES, then inserts the open period, the currency, the voucher type, accounts with parent
 * 1122 over leaf 112201, one cheque and three audited vouchers; voucher() and line() add further
 * rows in the same form. The read helpers turn numbers into plain strings, so tests compare "400"
 * whatever the scale, and code() reduces a CodeException to its code.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import java.math.BigDecimal;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;

/** A small ledger in March 2026: receivable 1122/112201 (customer assist, contact), bank, cash, income. */
class Ledger {
	/**
	 * reset() deletes from exactly these tables; rows in any other table carry over between tests.
	 */
	static final String[] TABLES = { "CO_SysInit", "CO_SysClosing", "GL_Currency", "GL_VoucherType", "GL_AcctItemType",
			"GL_Account", "GL_AccountLine", "GL_Voucher", "GL_VoucherLine", "GL_AccountBook", "GL_AssistBook", "GL_AcctCheck",
			"CA_ChequeMgt", "accinfo" };

	static DbSvr db() {
		// The test classes set db.url before the first call, so this default service reaches their
		// own H2 database.
		return DbSvr.getDbService(null);
	}

	static void reset() {
		DbSvr db = db();
		for (String t : TABLES) {
			db.update("delete from " + t);
		}
		// GL is open for 2026 month 3; the posting tests move this month to simulate another
		// period.
		db.update("insert into CO_SysInit (cGUID,cSubSysCode,iYear,iMonth,iInitState) values ('si','GL',2026,3,1)");
		db.update("insert into GL_Currency (cGUID,cCode,cName,iNative,iFix,cOperator) values ('rmb','RMB','人民币',1,0,'*')");
		db.update("insert into GL_VoucherType (cGUID,cCode,cName,iVoucherLimit) values ('vt','记','记账凭证',0)");
		db.update("insert into GL_AcctItemType (cGUID,cCode,cName,cIDFieldName) values ('it','01','客户','cCustGUID')");
		// 6001 has balance direction -1, 1122 is a non-leaf parent, and 112201 is a contact leaf
		// under a1122.
		db.update("insert into GL_Account (cGUID,cCode,cName,cFullCode,iBalanceDir,iCash,iBank,iContact,iAcctItem,iStatus,iLevel,cParentID,iLeaf) values "
				+ "('a1001','1001','库存现金','1001',1,1,0,0,0,1,1,null,1),('a1002','1002','银行存款','1002',1,0,1,0,0,1,1,null,1),"
				+ "('a1122','1122','应收账款','1122',1,0,0,0,0,1,1,null,0),('a112201','112201','货款','1122.112201',1,0,0,1,0,1,2,'a1122',1),"
				+ "('a6001','6001','主营业务收入','6001',-1,0,0,0,0,1,1,null,1)");
		// Gives 112201 the customer item type, whose id field is cCustGUID.
		db.update("insert into GL_AccountLine (cAcctGUID,cAcctItemTypeGUID,iStatus) values ('a112201','it',1)");
		db.update("insert into CA_ChequeMgt (cGUID,cChequeNo,cAccountGUID,iAmount,iWriteOffAmount,iChequeStatus) values ('ch','CHQ1','a1002',5000,0,0)");
		db.update("insert into accinfo (accid,accname) values ('001','演示账套')");
		// v1: sale on credit to customer c1; v2: c1 pays 600 by cheque CHQ1; v3: cash sale
		voucher("v1", "1", 5, "aud");
		line("v1-1", "v1", "a112201", 1000, 0, "T1", "c1", null);
		line("v1-2", "v1", "a6001", 0, 1000, null, null, null);
		voucher("v2", "2", 10, "aud");
		line("v2-1", "v2", "a1002", 600, 0, null, null, "CHQ1");
		line("v2-2", "v2", "a112201", 0, 600, "T1", "c1", null);
		voucher("v3", "3", 12, "aud");
		line("v3-1", "v3", "a1001", 50, 0, null, null, null);
		line("v3-2", "v3", "a6001", 0, 50, null, null, null);
	}

	/**
	 * The date is 10 + day in March 2026 (day 5 gives 2026-03-15), so day must stay between 0 and
	 * 21; each voucher gets type vt and iStatus 1.
	 */
	static void voucher(String guid, String code, int day, String auditor) {
		db().update("insert into GL_Voucher (cGUID,iYear,iMonth,cVouTypeGUID,cCode,dVouDate,dTranDate,iStatus,cAuditorGUID,iReverse,iTranType) "
				+ "values (?,2026,3,'vt',?,?,?,1,?,0,0)", new Object[] { guid, code, "2026-03-" + (10 + day), "2026-03-" + (10 + day), auditor });
	}

	/**
	 * At rate 1 in rmb the native and _F amounts are equal; quantities and checked amounts start
	 * at 0.
	 */
	static void line(String guid, String vou, String acct, int debit, int credit, String tranNo, String cust, String settleNo) {
		db().update("insert into GL_VoucherLine (cGUID,cVouGUID,cAcctGUID,cCurGUID,iCurRate,iDebitAMT,iDebitAMT_F,iCreditAMT,iCreditAMT_F,"
				+ "iDebitQTY,iCreditQTY,iCheckAMT,iCheckAMT_F,cTranNo,cCustGUID,cSettleNo) values (?,?,?,'rmb',1,?,?,?,?,0,0,0,0,?,?,?)",
				new Object[] { guid, vou, acct, debit, debit, credit, credit, tranNo, cust, settleNo });
	}

	/** debit-credit of the account's book rows (null: none) */
	static String book(String acct) {
		return number("select sum(iDebitAMT-iCreditAMT) from GL_AccountBook where cAcctGUID=?", acct);
	}

	/** the first value of the first row as plain text ("400"), or null */
	static String number(String sql, Object... params) {
		return amount(db().getNumberResult(sql, params));
	}

	static String amount(Object n) {
		// stripTrailingZeros turns 400.00 into 4E+2, and toPlainString prints that as "400".
		return n == null ? null : new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
	}

	/** the code of a CodeException, or the error itself */
	static Object code(Throwable e) {
		// Any other throwable is returned as it is, so a failing assertEquals shows the whole
		// error.
		return e instanceof CodeException ? ((CodeException) e).getCode() : e;
	}
}
