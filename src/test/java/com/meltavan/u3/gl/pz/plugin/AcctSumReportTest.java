/*
 * Runs the account summary, kmhz filter and print, trial balance and voucher summary plugins
 * through Host against one H2 database filled once for the class. The rows give five 2024
 * vouchers: V1 in month 1 (the only one with a poster), V2 and V3 in month 2, V4 in month 2 with
 * iStatus 2, and V5 in month 3. Cash also has an opening balance of 5000. Tests that add vouchers
 * or change CO_SysInit or GL_AccountBook restore them before returning, mostly in finally blocks,
 * because other tests read the same rows and expect the amounts traced below.
 */
package com.meltavan.u3.gl.pz.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.SessUtil;

/** Account summary, its kmhz variant and filters, trial balance and voucher summary, run as the start command runs them. */
public class AcctSumReportTest {
	private static final String PZ = "com.meltavan.u3.gl.pz.";
	/**
	 * Shared by every test, and JUnit sets no order, so each test has to leave the rows as it
	 * found them.
	 */
	private static DbSvr db;

	@BeforeClass
	public static void rows() {
		System.setProperty("db.url", "jdbc:h2:mem:AcctSumReportTest");
		db = DbSvr.getDbService(null);
		db.update("insert into GL_Currency (cGUID, cName, cOperator, iNative) values ('RMB', 'rmb', '*', 1), ('USD', 'usd', '*', 0)");
		db.update("insert into CM_Unit (cGUID, cCode, cName) values ('KG', 'kg', 'kg')");
		db.update("insert into GL_AccountType (cGUID, cCode, cName) values ('T1', '1', 'asset'), ('T2', '2', 'debt')");
		// 1002 is a non-leaf parent of level-2 account 100201, which is kept in USD; 1403 carries
		// the KG unit, and 2001 has balance direction -1 under type T2.
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullName, cFullCode, cParentID, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, cCurGUID, cUOMGUID, iStatus) values "
				+ "('A1001', '1001', 'cash', 'cash', '1001', null, 1, 1, 1, 'T1', 'RMB', null, 1), ('A1002', '1002', 'bank', 'bank', '1002', null, 1, 0, 1, 'T1', 'RMB', null, 1), "
				+ "('A100201', '100201', 'usd', 'bank-usd', '1002100201', 'A1002', 2, 1, 1, 'T1', 'USD', null, 1), "
				+ "('A1403', '1403', 'stock', 'stock', '1403', null, 1, 1, 1, 'T1', 'RMB', 'KG', 1), ('A2001', '2001', 'loan', 'loan', '2001', null, 1, 1, -1, 'T2', 'RMB', null, 1)");
		db.update("insert into GL_VoucherType (cGUID, cCode, cName) values ('VT1', '1', 'ji'), ('VT2', '2', 'shou')");
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('S', 'GL', 2024, 2, 2024, 1, 1)");
		db.update("insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, iLeaf) values ('P1', 2024, 1, '2024-01-01', '2024-01-31', 1), "
				+ "('P2', 2024, 2, '2024-02-01', '2024-02-29', 1), ('P3', 2024, 3, '2024-03-01', '2024-03-31', 1)");
		db.update("insert into GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, iInitAMT) values ('B1', 2024, 1, 'A1001', 5000)");
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cVersion, iStatus) values ('I1', '01', 'dept', 'S,G', 1), ('I2', '02', 'project', 'G', 1)");
		db.update("insert into CO_CorporationInfo (cGUID, cName, cAccName) values ('C', 'corp', 'books')");
		// The kmhz template prints 5 lines per page with the nested flag on, which the print test
		// relies on.
		db.update("insert into PT_PrintTemplate (cCode, cPath, iLines, iNestedFlag) values ('kmhz', 'kmhz.xls', 5, 1)");
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth, iAffix, cPosterGUID, iStatus) values "
				+ "('V1', 'VT1', '0001', 2024, 1, 2, 'U', 1), ('V2', 'VT1', '0002', 2024, 2, 1, null, 1), ('V3', 'VT2', '0001', 2024, 2, 0, null, 1), "
				+ "('V4', 'VT1', '0003', 2024, 2, 5, null, 2), ('V5', 'VT2', '0002', 2024, 3, 0, null, 1)");
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cCurGUID, iDebitAMT_F, iDebitAMT, iCreditAMT_F, iCreditAMT, iDebitQTY, iCreditQTY) values "
				+ "('L1', 'V1', 'A1001', 'RMB', 0, 1000, 0, 0, 0, 0), ('L2', 'V1', 'A2001', 'RMB', 0, 0, 0, 1000, 0, 0), "
				+ "('L3', 'V2', 'A100201', 'USD', 100, 700, 0, 0, 0, 0), ('L4', 'V2', 'A1001', 'RMB', 0, 0, 0, 700, 0, 0), "
				+ "('L5', 'V3', 'A1403', 'RMB', 0, 500, 0, 0, 50, 0), ('L6', 'V3', 'A1001', 'RMB', 0, 0, 0, 500, 0, 0), "
				+ "('L7', 'V4', 'A1001', 'RMB', 0, 99, 0, 0, 0, 0), ('L8', 'V4', 'A2001', 'RMB', 0, 0, 0, 99, 0, 0), "
				+ "('L9', 'V5', 'A1001', 'RMB', 0, 300, 0, 0, 0, 0), ('L10', 'V5', 'A2001', 'RMB', 0, 0, 0, 300, 0, 0)");
	}

	/**
	 * Returns the first row whose value equals the given one when compared as text via
	 * String.valueOf, so numeric and null cells match their string forms; returns null when no row
	 * matches.
	 */
	private static Map row(Object rows, String key, String value) {
		for (Map m : (List<Map>) rows) {
			if (value.equals(String.valueOf(m.get(key)))) {
				return m;
			}
		}
		return null;
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so "700" matches both 700 and 700.00, which equals would not.
		assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
	}

	private static Object acctSum(String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "submit";
		all[1] = PZ + "plugin.QueryAcctSumPlugin";
		System.arraycopy(args, 0, all, 2, args.length);
		Host.Result r = Host.run(all);
		assertNull(r.error);
		// The summary plugin leaves its rows on the bus under queryResult instead of in the form's
		// return.
		return r.bus.get("queryResult");
	}

	@Test
	public void accountSummaryRollsUpAndTotals() {
		Object rows = acctSum("sYear=2024", "sMonth=1", "eYear=2024", "eMonth=2", "showallvoutype=1");
		// Parent 1002 has no lines of its own; its 700 is the debit of child 100201 from V2.
		assertAmount("700", row(rows, "cAcctCode", "1002").get("iDebitAMT"));
		assertTrue(row(rows, "cAcctCode", "100201").get("iAMT_FSL").toString().startsWith("100usd/0"));
		assertTrue(row(rows, "cAcctCode", "1403").get("iAMT_FSL").toString().endsWith("50kg/0"));
		// Asset debits for months 1 and 2 are 1000 (V1, cash) + 700 (V2, 100201) + 500 (V3, stock)
		// = 2200; the 99 of V4 is not counted, and 1002's roll-up is not added again. Credits are
		// 1000 on loan + 700 and 500 on cash = 2200.
		assertAmount("2200", row(rows, "cAcctName", "asset合计").get("iDebitAMT"));
		Map total = row(rows, "cAcctName", "合计");
		assertAmount("2200", total.get("iDebitAMT"));
		assertAmount("2200", total.get("iCreditAMT"));
	}

	@Test
	public void aLeafAccountSumsItsLinesInEveryCurrency() {
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth, iAffix, cPosterGUID, iStatus) values ('V9', 'VT1', '0001', 2025, 1, 0, null, 1)");
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cCurGUID, iDebitAMT_F, iDebitAMT, iCreditAMT_F, iCreditAMT, iDebitQTY, iCreditQTY) values "
				+ "('L91', 'V9', 'A100201', 'USD', 100, 700, 0, 0, 0, 0), ('L92', 'V9', 'A100201', 'RMB', 0, 30, 0, 0, 0, 0), ('L93', 'V9', 'A2001', 'RMB', 0, 0, 0, 730, 0, 0)");
		try {
			Object rows = acctSum("sYear=2025", "sMonth=1", "eYear=2025", "eMonth=1", "showallvoutype=1");
			// The 700 in USD and the 30 in RMB on the same leaf add to 730, and the same 730
			// reaches the type subtotal and the grand total.
			assertAmount("730", row(rows, "cAcctCode", "100201").get("iDebitAMT"));
			assertAmount("730", row(rows, "cAcctName", "asset合计").get("iDebitAMT"));
			assertAmount("730", row(rows, "cAcctName", "合计").get("iDebitAMT"));
		} finally {
			db.update("delete from GL_VoucherLine where cVouGUID = 'V9'");
			db.update("delete from GL_Voucher where cGUID = 'V9'");
		}
	}

	@Test
	public void accountSummaryFilters() {
		// With no eMonth the range runs through month 3, so V5's 300 is added: 2200 + 300 = 2500.
		assertAmount("2500", row(acctSum("sYear=2024", "sMonth=1", "eYear=2024", "showallvoutype=1"), "cAcctName", "合计").get("iDebitAMT"));
		// vouStatus=1 leaves only V1, the voucher with a poster, so the total is its 1000.
		assertAmount("1000", row(acctSum("vouStatus=1", "showallvoutype=1"), "cAcctName", "合计").get("iDebitAMT"));
		// VT2 numbers 1 to 1 select V3 alone: a 500 debit on stock against cash, with no line on
		// loan 2001.
		Object typed = acctSum("mygrid=[{\"cVouTypeGUID\":\"VT2\",\"iVouMin\":1,\"iVouMax\":1}]");
		assertAmount("500", row(typed, "cAcctName", "合计").get("iDebitAMT"));
		assertNull(row(typed, "cAcctCode", "2001"));
		// maxLevel=1 drops the level-2 account 100201.
		assertNull(row(acctSum("maxLevel=1", "showallvoutype=1"), "cAcctCode", "100201"));
	}

	@Test
	public void filterFormsFillPeriodsAndVoucherTypes() {
		Host.Result r = Host.run("create", PZ + "plugin.AcctSumFilterCreatePlugin");
		Map vt2 = row(r.form.getWidgetValue("mygrid"), "cVouTypeGUID", "VT2");
		// VT2 has vouchers numbered 0001 and 0002, so its range is filled as 1-2.
		assertEquals("1-2", vt2.get("iVouMin") + "-" + vt2.get("iVouMax"));
		String[] ids = { "-PgetYMSqlid=finance_gl_acctbook_period.select_ym", "-PgetInitYMSqlid=finance_gl_acctbook_period.select_ym",
				"-PgetMonthFromYearSqlid=finance_gl_acctbook_period.select_month", "-PgetVouYMSqlid=finance_gl_accountsum.getVouYM",
				"-PgetVouMonthFromYearSqlid=finance_gl_accountsum.getVouMonthFromYear" };
		r = Host.run("create", PZ + "plugin.FilterCreatePlugin", ids[0], ids[2], ids[3], ids[4]);
		// The start month defaults to CO_SysInit's current month 2, and the end month offers the
		// three 2024 periods.
		assertEquals("2", r.form.getWidgetValue("startMonth"));
		assertEquals(3, count(r, "endMonth"));
		// Changing the end year refreshes endMonth to 1 and leaves startMonth empty.
		r = Host.run("submit", PZ + "plugin.RefreshMonthPlugin", ids[1], ids[2], ids[3], ids[4], "startYear=2024", "endYear=2024", "changeItem=endYear");
		assertNull(r.error);
		assertEquals("1", r.form.getWidgetValue("endMonth"));
		assertNull(r.form.getWidgetValue("startMonth"));
	}

	@Test
	public void kmhzChecksInitialisation() {
		Host.Result r = Host.run("create", PZ + "basic.CheckInitPlugin_kmhz", "formTitle=kmhz");
		// With initialisation done and an account book row present, the form only records its
		// state and title. An unfinished initialisation records a script that closes the window,
		// and an empty GL_AccountBook records one that closes the tab.
		assertEquals("[state initialize, title kmhz]", r.form.getRecords().toString());
		db.update("update CO_SysInit set iInitState = 0");
		assertTrue(Host.run("create", PZ + "basic.CheckInitPlugin_kmhz").form.getRecords().get(0).contains("PT.closeWin()"));
		db.update("update CO_SysInit set iInitState = 1");
		db.update("delete from GL_AccountBook");
		try {
			assertTrue(Host.run("create", PZ + "basic.CheckInitPlugin_kmhz").form.getRecords().get(0).contains("closeTab"));
		} finally {
			db.update("insert into GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, iInitAMT) values ('B1', 2024, 1, 'A1001', 5000)");
		}
	}

	@Test
	public void kmhzFilterStartsAtTheOpeningMonth() {
		// Moving the opening month to 2 trims the month lists to periods 2 and 3.
		db.update("update CO_SysInit set iInitMonth = 2");
		try {
			Host.Result r = Host.run("create", PZ + "basic.FilterCreatePlugin_kmhz", "-PgetMonthFromYearSqlid=finance_gl_acctbook_period.select_month",
					"-PgetItemsSqlid=finance_gl_accountsum.getItems", "-PgetSysInitDate=true", "-PfromTile=kmhz", "-PgetNestedFlagSqlid=finance_gl_accountsum.getNestedFlag");
			assertNull(r.error);
			assertEquals(2, count(r, "sMonth"));
			// Of the two item types, only one is listed.
			assertEquals(1, ((List) r.form.getWidgetValue("hsxm")).size());
			// The start date is the opening month's begin date, and the end date is the end of the
			// current period 2024-02; NestedFlag comes from the kmhz template.
			assertEquals("2024-02-01", r.form.getWidgetValue("iInitDate"));
			assertEquals("2024-02-29", r.form.getWidgetValue("curEndDate"));
			assertEquals("1", r.form.getWidgetValue("NestedFlag"));
			assertEquals(2, count(Host.run("submit", PZ + "basic.RefreshMonthPlugin_kmhz", "sYear=2024"), "sMonth"));
			assertEquals(2, count(Host.run("submit", PZ + "basic.RefreshMonthPlugin_kmhz", "eYear=2024"), "eMonth"));
		} finally {
			db.update("update CO_SysInit set iInitMonth = 1");
		}
	}

	@Test
	public void printsCarryTheSummaryAndTheNestedFlag() {
		Host.Result r = Host.run("submit", PZ + "plugin.PrintAcctSumPlugin", "-Ptplcode=kmhz", "sYear=2024", "sMonth=1", "eYear=2024", "eMonth=2", "showallvoutype=1");
		assertNull(r.error);
		Map ret = (Map) r.form.getReturn();
		// 8 summary rows at 5 lines per page give 2 pages.
		assertEquals("1 8 2", ret.get("printnested") + " " + ret.get("printtotalrows") + " " + ret.get("printpages"));
		// The print data is kept in the session under the key returned as printsess, with HEAD and
		// DETAIL parts.
		Map print = (Map) SessUtil.getAttribute(ret.get("printsess").toString());
		assertEquals("corp 所有 2024  年   1  月 rmb", head(print, "company") + " " + head(print, "vouRange") + " " + head(print, "yearmonth") + " " + head(print, "nativeCurName"));
		assertEquals("1001cash", ((Map) ((List) print.get("DETAIL")).get(0)).get("cAccount"));
		assertEquals("1", Host.run("submit", PZ + "print.GetNestedFlagPlugin_kmhz", "-PgetNestedFlagSqlid=finance_gl_accountsum.getNestedFlag")
				.form.getWidgetValue("NestedFlag"));
		r = Host.run("submit", PZ + "print.PrintBalancePlugin_kmhz", "-Ptplcode=kmhz", "pt_control_action=accountprint", "sYear=2024", "sMonth=1",
				"eYear=2024", "eMonth=2", "NestedFlag=1");
		assertNull(r.error);
		print = (Map) SessUtil.getAttribute(((Map) r.form.getReturn()).get("printsess").toString());
		assertEquals("2024      1", head(print, "yearmonth"));
		Map cash = row(print.get("DETAIL"), "cAccount", "1001cash");
		assertAmount("5000", cash.get("iDebitInit"));
		// Cash opens at 5000, and its debit balance is 6000 = 5000 + 1000 from V1; the credits of
		// 700 and 500 in V2 and V3 do not enter it.
		assertAmount("6000", cash.get("iDebitBal"));
	}

	private static Object head(Map print, String key) {
		return ((Map) print.get("HEAD")).get(key);
	}

	@Test
	public void trialBalanceSumsPostedLinesOfTheChosenVouchers() {
		Host.Result r = Host.run("submit", PZ + "plugin.QueryZzPlugin", "startYear=2024", "startMonth=1", "endYear=2024", "endMonth=2", "showQty=1",
				"mygrid=[{\"cVouTypeGUID\":\"VT1\",\"cVouTypeName\":\"ji\",\"iVouMin\":1,\"iVouMax\":2}]");
		assertNull(r.error);
		// VT1 numbers 1 to 2 in months 1 and 2 pick V1 and V2, with 2 + 1 = 3 attached documents;
		// V4 is number 0003 and falls outside the range.
		assertTrue(r.form.getWidgetValue("header").toString().startsWith("共2张凭证,原始单据共3张"));
		assertTrue(r.form.getWidgetValue("footer").toString().startsWith("单位：books"));
		Object grid = r.form.getWidgetValue("mygrid");
		// Debits of 1000 on cash and 700 on 100201 make 1700; credits of 1000 on loan and 700 on
		// cash make the same total.
		assertAmount("1700", row(grid, "cAcctCode", "asset合计").get("iDebitAMT"));
		assertAmount("1700", row(grid, "cAcctCode", "合计").get("iCreditAMT"));
		// The foreign amount column is hidden, while showQty=1 keeps the quantity column visible.
		assertTrue(r.form.getRecords().toString().contains("setColumnHidden('iDebitAMT_F',true)"));
		assertTrue(r.form.getRecords().toString().contains("setColumnHidden('iDebitQTY',false)"));
	}

	@Test
	public void trialBalanceSumsEveryCurrencyOfALeafAccount() {
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth, iAffix, cPosterGUID, iStatus) values ('V8', 'VT1', '0001', 2025, 2, 0, null, 1)");
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cCurGUID, iDebitAMT_F, iDebitAMT, iCreditAMT_F, iCreditAMT, iDebitQTY, iCreditQTY) values "
				+ "('L81', 'V8', 'A100201', 'USD', 100, 700, 0, 0, 0, 0), ('L82', 'V8', 'A100201', 'RMB', 0, 30, 0, 0, 0, 0), ('L83', 'V8', 'A2001', 'RMB', 0, 0, 0, 730, 0, 0)");
		try {
			Host.Result r = Host.run("submit", PZ + "plugin.QueryZzPlugin", "startYear=2025", "startMonth=2", "endYear=2025", "endMonth=2", "showallvoutype=1");
			assertNull(r.error);
			Object grid = r.form.getWidgetValue("mygrid");
			// As in the summary test, the USD 700 and RMB 30 lines on 100201 add to 730 at every
			// level.
			assertAmount("730", row(grid, "cAcctCode", "100201").get("iDebitAMT"));
			assertAmount("730", row(grid, "cAcctCode", "asset合计").get("iDebitAMT"));
			assertAmount("730", row(grid, "cAcctCode", "合计").get("iDebitAMT"));
		} finally {
			db.update("delete from GL_VoucherLine where cVouGUID = 'V8'");
			db.update("delete from GL_Voucher where cGUID = 'V8'");
		}
	}

	@Test
	public void voucherSummarySubtotalsEachPeriod() {
		Host.Result r = Host.run("submit", PZ + "plugin.VouCollListPlugin", "cacctguid=A1001", "iyear=2024", "imonth=1", "eyear=2024", "emonth=3");
		assertNull(r.error);
		assertEquals("cash(1001)科目汇总表", r.form.getWidgetValue("title"));
		List<Map> debit = (List<Map>) r.form.getWidgetValue("debitgrid");
		// Cash has debits in month 1 (V1, 1000) and month 3 (V5, 300); month 2 gives no row
		// because V4's 99 is not counted, and the cumulative row is 1000 + 300 = 1300.
		assertEquals("[2024.1, 本期合计, 2024.3, 本期合计, 累计]", periods(debit));
		assertAmount("1300", debit.get(4).get("iAMT"));
		List<Map> credit = (List<Map>) r.form.getWidgetValue("creditgrid");
		// The first credit row is month 2: 700 from V2 plus 500 from V3 makes 1200 over two
		// vouchers.
		assertAmount("1200", credit.get(0).get("iAMT"));
		assertEquals("2", credit.get(0).get("iVouNum").toString());
		// For parent 1002 the debit grid still has rows, taken from its child 100201.
		assertFalse(((List) Host.run("submit", PZ + "plugin.VouCollListPlugin", "cacctguid=A1002", "iyear=2024", "imonth=1", "eyear=2024", "emonth=3")
				.form.getWidgetValue("debitgrid")).isEmpty());
	}

	/** The number of options last given to a drop-down. */
	private static int count(Host.Result r, String widget) {
		// -1 means the widget never received data; a later record for the same widget replaces an
		// earlier count.
		int n = -1;
		for (String rec : r.form.getRecords()) {
			if (rec.startsWith("data " + widget + " = ")) {
				// Splitting on "code=" gives one more piece than there are options; for example,
				// "data m = code=1 code=2" splits into 3 pieces.
				n = rec.split("code=").length - 1;
			}
		}
		return n;
	}

	private static String periods(List<Map> rows) {
		StringBuilder sb = new StringBuilder();
		for (Map m : rows) {
			// The first period opens the bracket and later ones are joined with ", ", giving for
			// example "[2024.1, 本期合计]".
			sb.append(sb.length() == 0 ? "[" : ", ").append(m.get("period"));
		}
		return sb.append("]").toString();
	}
}
