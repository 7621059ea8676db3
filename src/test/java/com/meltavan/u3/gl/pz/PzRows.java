/*
 * Builds the shared fixture for the voucher tests and drives the voucher gateway. accountSet
 * points the platform at a named in-memory H2 database and inserts users, a GL at 2024-05
 * initialised from 2024-01, periods, a currency, voucher types, accounts with 1122 needing a
 * customer item, two customers and a summary. voucher and line produce the JSON a page posts for a
 * two-line voucher. call runs a bean method through the gateway and unwraps its return map, and
 * save combines them to store a voucher and read back its cGUID.
 */
package com.meltavan.u3.gl.pz;

import java.time.YearMonth;
import java.util.Map;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The account set the voucher tests share: a GL started in 2024-05, two voucher types, accounts, assist items. */
public class PzRows {
	/**
	 * The gateway plugin that call puts second in every command, ahead of the className and
	 * funcName arguments.
	 */
	public static final String GATEWAY = "com.meltavan.u3.gl.pz.manager.RedirectPlugin";

	public static DbSvr accountSet(String name) {
		// Each caller passes its own name, so each test class gets a separate database; the
		// property has to be set before getDbService.
		System.setProperty("db.url", "jdbc:h2:mem:" + name);
		DbSvr db = DbSvr.getDbService(null);
		// Period PT covers the current month, so code that looks up the period of today's date
		// finds one beside the fixed 2024 periods.
		YearMonth now = YearMonth.now();
		db.update("insert into pl_user (cPKID, cName, cDESCP, cENABLE) values ('U0001', 'admin', 'admin', 'Y'), ('U0002', 'li', 'li', 'Y')");
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('GL', 'GL', 2024, 5, 2024, 1, 1)");
		db.update("insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, iLeaf, iStatus) values "
				+ "('P4', 2024, 4, '2024-04-01', '2024-04-30', 1, 1), ('P5', 2024, 5, '2024-05-01', '2024-05-31', 1, 1), "
				+ "('P6', 2024, 6, '2024-06-01', '2024-06-30', 1, 1), ('PT', ?, ?, ?, ?, 1, 1)",
				new Object[] { now.getYear(), now.getMonthValue(), now.atDay(1).toString(), now.atEndOfMonth().toString() });
		db.update("insert into GL_Currency (cGUID, cCode, cName, iNative, iStatus) values ('RMB', 'RMB', 'rmb', 1, 1)");
		db.update("insert into CO_CorporationInfo (cGUID, cName, cAccName, cTradeFinCode) values ('C', 'corp', 'corp', '2007')");
		// Both voucher types have iVoucherLimit 0, so no limit account applies to them.
		db.update("insert into GL_VoucherType (cGUID, cCode, cName, iNumber, iVoucherLimit, iStatus) values "
				+ "('VT1', 'J', 'ji', 1, 0, 1), ('VT2', 'S', 'shou', 2, 0, 1)");
		db.update("insert into GL_AccountType (cGUID, cCode, cName, iStatus) values ('AT1', '1', 'asset', 1), ('AT6', '6', 'pl', 1)");
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullName, cFullCode, cHelpCode, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, iCash, iBank, "
				+ "iContact, iCashFlow, iStatus) values ('A1001', '1001', 'cash', 'cash', '1001', 'xj', 1, 1, 1, 'AT1', 1, 0, 0, 0, 1), "
				+ "('A1002', '1002', 'bank', 'bank', '1002', 'yh', 1, 1, 1, 'AT1', 0, 1, 0, 0, 1), ('A1122', '1122', 'receivable', 'receivable', '1122', 'ys', 1, 1, 1, 'AT1', 0, 0, 0, 0, 1), "
				+ "('A6602', '6602', 'expense', 'expense', '6602', 'fy', 1, 1, 1, 'AT6', 0, 0, 0, 0, 1), ('A6', '6', 'pl', 'pl', '6', 'sy', 1, 0, 1, 'AT6', 0, 0, 0, 0, 1)");
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cSQLTableName, cIDFieldName, cVersion, iStatus) values "
				+ "('IT_CUST', '01', 'customer', 'CM_Customer', 'cCustGUID', 'S,G', 1)");
		// Only 1122 is tied to the customer item type, so only lines on that account need
		// cCustGUID.
		db.update("insert into GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) values ('A1122', 'IT_CUST', 1)");
		db.update("insert into CM_Customer (cGUID, cCode, cName, cSName, iLeaf, iStatus) values ('CU1', 'C01', 'east', 'e', 1, 1), ('CU2', 'C02', 'north', 'n', 1, 1)");
		db.update("insert into GL_Summary (cGUID, cCode, cName, cHelpCode, cRelaAcct, iLeaf, iStatus) values ('S1', '01', 'draw cash', 'tx', 'A1001', 1, 1)");
		return db;
	}

	/** A balanced voucher of the page's form: debit account, credit account, amount, on 2024-05-10 unless dated. */
	public static String voucher(String saveWhat, String debit, String credit, int debitAmt, int creditAmt) {
		return "{\"saveWhat\":\"" + saveWhat + "\",\"cVouTypeGUID\":\"VT1\",\"dVouDate\":\"2024-05-10\",\"iTranType\":\"10\",\"cSysType\":\"GL\","
				+ "\"iAffix\":1,\"cRemark\":\"r\",\"iDebitTotal\":" + debitAmt + ",\"iCreditTotal\":" + creditAmt + ",\"iReverse\":0,\"iStatus\":1,"
				+ "\"cCreatorGUID\":\"U0001\",\"voucherLine\":[" + line(1, debit, debitAmt, 0) + "," + line(2, credit, 0, creditAmt) + "]}";
	}

	private static String line(int row, String acct, int debit, int credit) {
		// The foreign amounts repeat the native ones at rate 1 in RMB, and every line carries the
		// summary text of GL_Summary S1.
		return "{\"iStatus\":1,\"iRows\":" + row + ",\"cSummary\":\"draw cash\",\"cAcctGUID\":\"" + acct + "\",\"cCurGUID\":\"RMB\",\"iCurRate\":1,"
				+ "\"iDebitAMT\":" + debit + ",\"iDebitAMT_F\":" + debit + ",\"iCreditAMT\":" + credit + ",\"iCreditAMT_F\":" + credit + "}";
	}

	/** Calls a service bean method through the voucher gateway; the page's answer. */
	public static Map call(String bean, String func, String... values) {
		// Four fixed slots precede the caller's key=value strings: the command, the gateway, then
		// className and funcName.
		String[] args = new String[values.length + 4];
		args[0] = "submit";
		args[1] = GATEWAY;
		args[2] = "className=" + bean;
		args[3] = "funcName=" + func;
		System.arraycopy(values, 0, args, 4, values.length);
		Host.Result r = Host.run(args);
		if (r.error != null) {
			// A plugin error fails the test with that error as the cause; errors the gateway
			// reports inside the return map pass through as errMsg.
			throw new AssertionError(r.error);
		}
		return (Map) r.form.getReturn();
	}

	/** Saves a voucher through the gateway and gives its cGUID. */
	public static String save(DbSvr db, String debit, String credit, int amount) {
		Map r = call("PzService", "savePz", "voucher=" + voucher("save", debit, credit, amount, amount));
		// savePz answers with a map whose voucher entry holds the saved header, including its
		// cGUID.
		return ((Map) r.get("voucher")).get("cGUID").toString();
	}
}
