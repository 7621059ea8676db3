/*
 * Drives the general-ledger period-close plugins through Host.run, the way the start command
 * invokes them, against an in-memory H2 database shared by every test in the class. Before each
 * test the listed tables are emptied and refilled from the acctclose/rows.sql script, so each test
 * begins with November open and subsystem AP closed for November. The tests run the period wizard,
 * the check panels, month close and its reversal, year-end close (in place and into a new account
 * set), the password and account-tree dialogs, and the tax-close checks. The property-based login
 * date and the new-account-set preference are process-wide, which is why they are cleared in the
 * @After and @AfterClass hooks.
 */
package com.meltavan.u3.finance.gl.acctclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;

/**
 * Period close (008) as the start command runs it: GL of 2026/11 with its P&L already transferred,
 * subsystem AP closed for November (src/test/resources/acctclose/rows.sql).
 */
public class PeriodCloseTest {
	/**
	 * Package prefix joined to a plugin's simple class name to form the class argument of
	 * Host.run.
	 */
	private static final String P = "com.meltavan.u3.finance.gl.acctclose.plugin.";
	/**
	 * Query ids the period wizard and its reverse-close counterpart read, passed through the -P
	 * switch as a semicolon list.
	 */
	private static final String PERIODS = "-Psqlid=finance_gl_acctclose.QueryYearmonth;finance_gl_acctclose.16;finance_gl_acctclose.17";
	private static DbSvr db;

	@BeforeClass
	public static void database() throws Exception {
		// A per-class database name keeps this class's rows apart from the other test classes, and
		// the fixed login date pins which period the plugins treat as current.
		System.setProperty("db.url", "jdbc:h2:mem:PeriodCloseTest");
		System.setProperty("u3.login.date", "2026-12-31");
		db = DbSvr.getDbService(null);
	}

	@Before
	public void rows() {
		// Every table the fixture or a test writes is emptied first, so rows inserted or changed
		// by one test cannot change the expected sums of another.
		for (String t : new String[] { "CO_SysInit", "CO_SysClosing", "GL_Period", "GL_Currency", "GL_VoucherType", "GL_AccountType", "GL_Account",
				"GL_AccountBook", "GL_AssistBook", "GL_Voucher", "GL_VoucherLine", "pl_user", "CO_ImportExportData", "accinfo", "GL_AcctInfo", "pl_acct_user" }) {
			db.update("delete from " + t);
		}
		InputStream in = getClass().getResourceAsStream("/acctclose/rows.sql");
		// The "\A" delimiter makes Scanner return the whole script as one token, which is then
		// split on a semicolon followed by whitespace up to a line break; a semicolon in the
		// middle of a line stays inside its statement.
		for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";\\s*\n")) {
			db.update(sql);
		}
	}

	@After
	public void preferences() {
		// Only the year-end test sets this preference; clearing it sends later year-end closes
		// back into the current account set.
		System.clearProperty("prefer.GL_CloseCreateAcct");
	}

	@AfterClass
	public static void session() {
		System.clearProperty("u3.login.date");
	}

	/**
	 * Thin wrapper so each test reads as command, plugin class, then name=value arguments.
	 */
	private static Host.Result run(String... args) {
		return Host.run(args);
	}

	/**
	 * Returns the first column of the first row as a Number; callers turn it into an int for the
	 * comparison.
	 */
	private static Number count(String sql, Object... params) {
		return db.getNumberResult(sql, params);
	}

	@Test
	public void wizardFindsThePeriodAfterTheLastClosedOne() {
		Host.Result r = run("create", P + "QueryYearmonthPlugin", PERIODS);
		assertNull(r.error);
		// With November as the first unclosed GL month the wizard proposes month 11 with sign M, a
		// plain month close.
		assertEquals(11, r.bus.get("month"));
		assertEquals("M", r.bus.get("sign"));
		// Recording a GL closing for November moves the wizard on to December, which it marks Y
		// because December ends the year.
		db.update("insert into CO_SysClosing (cGUID, cSubSysCode, iYear, iMonth) values ('c11', 'GL', 2026, 11)");
		r = run("create", P + "QueryYearmonthPlugin", PERIODS);
		assertEquals(12, r.bus.get("month"));
		assertEquals("Y", r.bus.get("sign"));
		assertTrue(r.form.getRecords().toString().contains("vouchtype"));
		// With the GL flagged as not initialised the wizard does not propose a period; its first
		// record carries the prompt to initialise the general ledger first.
		db.update("update CO_SysInit set iInitState = 0 where cSubSysCode = 'GL'");
		assertTrue(run("create", P + "QueryYearmonthPlugin", PERIODS).form.getRecords().get(0).contains("请先将总账系统初始化"));
	}

	@Test
	public void checkPanelsReportBooksSubsystemsAndVouchers() {
		assertTrue(run("submit", P + "CheckVoucherPlugin", "year=2026", "month=11").form.getRecords().get(0).contains("step11"));
		// Only the current open period may be checked; October is already past, so the check
		// refuses with this message.
		assertEquals("不是当前期间，不能结账！", run("submit", P + "CheckVoucherPlugin", "year=2026", "month=10").error.getMessage());
		assertEquals("Y", run("submit", P + "QueryLinePlugin", "year=2026", "month=11").form.getWidgetValue("checklabel1"));
		assertEquals("Y", run("submit", P + "QueryItemPlugin", "year=2026", "month=11").form.getWidgetValue("checklabel3"));
		assertEquals("Y", run("submit", P + "QueryCheckPlugin", "year=2026", "month=11").form.getWidgetValue("checklabel2"));
		assertEquals("N", run("submit", P + "QueryPlptPlugin", "-Psqlid=finance_gl_acctclose.16", "year=2026", "month=11").form.getWidgetValue("hasNotTranPlAcct"));
		Host.Result r = run("submit", P + "QueryBalancePlugin", "year=2026", "month=11");
		assertNull(r.error);
		assertEquals("Y", r.form.getWidgetValue("isBalance"));
		r = run("submit", P + "QuerySysPlugin", "-Psqlid=finance_gl_acctclose.test_other_system_close", "year=2026", "month=12");
		assertEquals("应付", r.form.getWidgetValue("sys0"));
		assertEquals("N", r.form.getWidgetValue("close0"));
		r = run("submit", P + "QueryVoucherJobPlugin", "-Psqlid=finance_gl_acctclose.QueryVoucherJob", "year=2026", "month=11");
		assertEquals(3, r.form.getWidgetValue("voucherSum"));
		assertEquals(8, r.form.getWidgetValue("lineSum"));
		// Raising one book row's debit to 600 makes that account's ledger line disagree with its
		// vouchers, so the line check flips to N and the consistency check names account code
		// 1001.
		db.update("update GL_AccountBook set iDebitAMT = 600 where cGUID = 'b1'");
		assertEquals("N", run("submit", P + "QueryLinePlugin", "year=2026", "month=11").form.getWidgetValue("checklabel1"));
		assertTrue(String.valueOf(run("submit", P + "CheckConsistentPlugin", "check1=true", "check2=false", "check3=false").form.getWidgetValue("errorMessage")).contains("[1001]"));
	}

	@Test
	public void monthCloseCarriesTheEndBalancesAndIsReversed() {
		Host.Result r = run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M");
		assertNull(r.error);
		// The December opening balance of each account is its November closing balance carried
		// forward by the month close.
		assertEquals(1300, count("select iInitAMT from GL_AccountBook where cAcctGUID = 'a1001' and iMonth = 12").intValue());
		assertEquals(300, count("select iInitAMT from GL_AccountBook where cAcctGUID = 'a4103' and iMonth = 12").intValue());
		assertEquals(200, count("select iYearDebitAMT from GL_AccountBook where cAcctGUID = 'a4103' and iMonth = 12").intValue());
		assertEquals(12, count("select iMonth from CO_SysInit where cSubSysCode = 'GL'").intValue());
		// Closing the GL month also records a closing for TX, hence two rows for November.
		assertEquals(2, count("select count(*) from CO_SysClosing where iYear = 2026 and iMonth = 11 and cSubSysCode in ('GL', 'TX')").intValue());
		assertEquals(11, run("submit", P + "QueryBackYearmonthPlugin", PERIODS).form.getWidgetValue("month"));
		// The first reversal succeeds; the second, run on the already reopened period, fails with
		// message key 12 and the arguments year 2026 and month 11.
		assertEquals("已成功执行反结账！", run("submit", P + "BackClosePlugin", "year=2026", "month=11", "nextyear=2026", "nextmonth=12").form.getRecords().get(0).replace("message ", ""));
		assertEquals("finance_gl_acctclose_12 [2026, 11]", run("submit", P + "BackClosePlugin", "year=2026", "month=11", "nextyear=2026", "nextmonth=12").error.getMessage());
		// Reversal removes the December book rows the close created and moves the GL back to month
		// 11.
		assertEquals(0, count("select count(*) from GL_AccountBook where iMonth = 12").intValue());
		assertEquals(11, count("select iMonth from CO_SysInit where cSubSysCode = 'GL'").intValue());
	}

	@Test
	public void unpostedVouchersUnbalancedBooksAndOpenSubsystemsStopTheClose() {
		// Each fault below is left in place when the next is added, so the expected messages show
		// the order of the checks: unposted vouchers first (02), then unbalanced books (05), then
		// subsystems not closed.
		db.update("update CO_SysClosing set iMonth = 10 where cSubSysCode = 'AP'");
		assertTrue(run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M").error.getMessage().contains("【应付】系统没有月结"));
		db.update("update GL_AccountBook set iCreditAMT = 150 where cGUID = 'b1'");
		assertEquals("finance_gl_acctclose_05", run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M").error.getMessage());
		db.update("update GL_Voucher set dPostDate = null where cGUID = 'v2'");
		assertEquals("finance_gl_acctclose_02", run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M").error.getMessage());
		// The pre-close plugin runs the same posting check and reports the same key.
		assertEquals("finance_gl_acctclose_02", run("submit", P + "BeforeCloseAcctPlugin", "year=2026", "month=11", "sign=M").error.getMessage());
		// No failed attempt may leave a GL closing row behind.
		assertEquals(0, count("select count(*) from CO_SysClosing where cSubSysCode = 'GL'").intValue());
	}

	@Test
	public void aDollarSignInAnAccountNameKeepsTheLedgerCheck() {
		// The account name with a dollar sign must come out verbatim in the message, and the
		// unbalanced book must still stop the close.
		db.update("update GL_Account set cName = 'US$ cash' where cGUID = 'a1001'");
		db.update("update GL_AccountBook set iCreditAMT = 150 where cGUID = 'b1'");
		assertTrue(String.valueOf(run("submit", P + "CheckConsistentPlugin", "check1=true", "check2=false", "check3=false").form.getWidgetValue("errorMessage"))
				.contains("US$ cash[1001]"));
		assertEquals("finance_gl_acctclose_05", run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M").error.getMessage());
		assertEquals(0, count("select count(*) from CO_SysClosing where cSubSysCode = 'GL'").intValue());
	}

	@Test
	public void profitDistributionByCustomerBalancesWhenOneCustomerIsNegative() {
		assertNull(run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M").error);
		// These rows put customer assist items on 4103 and 410401; one customer has an opening of
		// 400 and the other -100, so the net is 300.
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cSQLTableName, cIDFieldName, iStatus) values ('it', '01', '客户', 'CM_Customer', 'cCustGUID', 1)");
		db.update("insert into GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) values ('a4103', 'it', 1), ('a410401', 'it', 1)");
		db.update("insert into CM_Customer (cGUID, cCode, cName, iStatus, iLeaf) values ('c1', 'C01', '甲', 1, 1), ('c2', 'C02', '乙', 1, 1)");
		db.update("insert into GL_AssistBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, cCustGUID, iInitAMT, iDebitAMT, iCreditAMT, iStatus) values"
				+ " ('as1', 2026, 12, 'a4103', 'rmb', 'c1', 400, 0, 0, 1), ('as2', 2026, 12, 'a4103', 'rmb', 'c2', -100, 0, 0, 1)");
		try {
			assertNull(run("submit", P + "CheckVoucherPlugin1", "year=2026", "month=12", "profitcode=410401", "check1=true", "vouchtype=vt", "acctcode=4103").error);
		} finally {
			db.update("delete from GL_AccountLine");
			db.update("delete from GL_AcctItemType");
			db.update("delete from CM_Customer");
		}
	}

	@Test
	public void yearEndClosePostsTheProfitDistributionAndIsReversed() throws Exception {
		assertNull(run("submit", P + "CloseAcctPlugin", "year=2026", "month=11", "sign=M").error);
		// Year-end close needs AP closed for December as well.
		db.update("insert into CO_SysClosing (cGUID, cSubSysCode, iYear, iMonth) values ('c12', 'AP', 2026, 12)");
		String[] december = { "submit", P + "CloseAcctPlugin", "year=2026", "month=12", "sign=Y", "profitcode=410401", "check1=true", "vouchtype=vt", "acctcode=4103" };
		// Code 4104 is a parent account, and the profit-distribution target must be a detail
		// (leaf) account.
		assertTrue(run("submit", P + "CheckVoucherPlugin1", "year=2026", "month=12", "profitcode=4104", "check1=true", "vouchtype=vt", "acctcode=4103")
				.error.getMessage().contains("必须是明细科目"));
		assertNull(run(december).error);
		// Year-end close posts one profit-distribution voucher (transfer type 104) and carries 300
		// from 4103 into 410401's next-year opening, leaving 4103 at zero.
		assertEquals(1, count("select count(*) from GL_Voucher where iTranType = 104 and dPostDate is not null").intValue());
		assertEquals(300, count("select iInitAMT from GL_AccountBook where cAcctGUID = 'a410401' and iYear = 2027").intValue());
		assertEquals(0, count("select iInitAMT from GL_AccountBook where cAcctGUID = 'a4103' and iYear = 2027").intValue());
		// Reversing the year-end close deletes that voucher and takes its credit back off 410401
		// in December.
		assertNull(run("submit", P + "BackClosePlugin", "year=2026", "month=12", "nextyear=2027", "nextmonth=1").error);
		assertEquals(0, count("select count(*) from GL_Voucher where iTranType = 104").intValue());
		assertEquals(0, count("select iCreditAMT from GL_AccountBook where cAcctGUID = 'a410401' and iMonth = 12").intValue());

		// With this preference set, the next year's books go into a new account set whose id and
		// name are the two arguments appended below.
		System.setProperty("prefer.GL_CloseCreateAcct", "y");
		String[] intoNewSet = java.util.Arrays.copyOf(december, december.length + 2);
		intoNewSet[december.length] = "accid=002";
		intoNewSet[december.length + 1] = "accname=2027";
		assertNull(run(intoNewSet).error);
		DbSvr next = com.meltavan.platform.u3.U3C.getAccountDbSvr("002");
		assertEquals(300, next.getNumberResult("select iInitAMT from GL_AccountBook where cAcctGUID = 'a410401' and iYear = 2027").intValue());
		assertEquals(0, next.getNumberResult("select iInitState from CO_SysInit where cSubSysCode = 'GL'").intValue());
		assertEquals("002", db.getStringResult("select cAcctNewId from GL_AcctInfo where cAcctPreId = '001'"));
		assertEquals("zhang", db.getStringResult("select cUser from pl_acct_user where cAcct = '002'"));
		// Nothing for the new year is written to the current set, only to set 002, which starts
		// with the GL not initialised.
		assertEquals(0, count("select count(*) from GL_AccountBook where iYear = 2027").intValue());
		// The password check reports the new set's name as the one a reversal would remove.
		assertEquals("2027", run("submit", P + "CheckPwdPlugin", "pwd=secret").form.getWidgetValue("unclname"));
		assertNull(run("submit", P + "BackClosePlugin", "year=2026", "month=12", "nextyear=2027", "nextmonth=1").error);
		// Reversing this close also drops the new set's accinfo entry.
		assertEquals(0, count("select count(*) from accinfo").intValue());
	}

	@Test
	public void passwordTreeInitialisationAndNewAccountSet() {
		assertEquals("finance_gl_acctclose_01", run("submit", P + "CheckPwdPlugin", "pwd=wrong").error.getMessage());
		assertNull(run("submit", P + "CheckPwdPlugin", "pwd=secret").error);
		assertTrue(String.valueOf(run("submit", P + "AcctTreeFetcherCloseFilter", "code=41").form.getWidgetValue("s")).contains("410401"));
		db.update("update GL_AccountType set cParentID = '000000'");
		// With every account type under root 000000, the tree answers four children for that root.
		assertEquals(4, ((java.util.List) run("tree", P + "AcctTreeFetcherClose", "id=000000").answers.get(0)).size());
		assertNull(run("submit", P + "CheckInitOverPlugin", "-Psqlid=finance_gl_acctclose.17").error);
		// Under the tax section the initialisation check fails for subsystem TX.
		assertEquals("finance_gl_acctclose_10_TX", run("submit", P + "CheckInitOverPlugin", "-Psqlid=finance_gl_acctclose.17", "PT_CONTROL_SEC=ftc_va_").error.getMessage());
		assertEquals("add", run("create", P + "YearCloseAcctPlugin").form.getRecords().get(0).replace("state ", ""));
		assertNull(run("submit", P + "YearCloseAcctPlugin", "accid=003", "accname=x").error);
		// A second creation with the same account-set id must fail.
		assertTrue(run("submit", P + "YearCloseAcctPlugin", "accid=003", "accname=x").error != null);
	}

	@Test
	public void taxCloseNeedsTheTaxVouchersPostedAndTheTaxSystemInitialised() {
		AbstractForm form = new AbstractForm();
		// The tax system is not initialised, so checkInit writes its prompt into the form's first
		// record.
		TaxtUtil.checkInit(db, form);
		assertTrue(form.getRecords().get(0).contains("请先将税务系统初始化"));
		// With no unposted tax voucher in November this call returns normally.
		TaxtUtil.checkShouldAcctAMT(db, "2026", "11");
		// Marking v2 as a tax voucher and unposting it makes the check throw a BusinessException
		// naming unposted tax vouchers.
		db.update("update GL_Voucher set iTaxSign = 1, dPostDate = null where cGUID = 'v2'");
		try {
			TaxtUtil.checkShouldAcctAMT(db, "2026", "11");
			throw new AssertionError("an unposted tax voucher must stop the close");
		} catch (com.meltavan.platform.exception.BusinessException e) {
			assertTrue(e.getMessage().contains("未记账的税务凭证"));
		}
	}
}
