/*
 * Tests drive the GL initial-balance plugins through Host.run against a named in-memory H2
 * database, checking the plugins' form widgets, bus values, errors and the rows they leave behind.
 * The class setup points db.url at that database and web.root at a temporary folder, then obtains
 * the single static DbSvr that every test shares. Before each test, ledger() empties the listed
 * tables, replays gl-ledger-rows.sql and adds an unfinished GL start at 2024/3. The helpers
 * assistRows() and balancedBooks() build on each other, and book() reads back a month-3
 * account-book amount. The static TerminateInitPlugin.operating flag is shared state, so the test
 * that sets it resets it in a finally block.
 */
package com.meltavan.u3.finance.gl.fainit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.u3.U3AccountDataSource;
import com.meltavan.u3.finance.gl.fainit.plugin.TerminateInitPlugin;

/** GL initial balances (010), run as the start command runs them. */
public class FaInitTest {
	/**
	 * Prefix that gets a plugin's simple class name appended to form the class name passed to
	 * Host.run.
	 */
	private static final String PKG = "com.meltavan.u3.finance.gl.fainit.plugin.";
	/**
	 * Every table that ledger() empties before replaying the script; only these tables are cleared
	 * between tests in the shared database.
	 */
	private static final String[] TABLES = { "CO_SysInit", "GL_Currency", "GL_ExchangRate", "GL_Period", "GL_AccountType", "GL_Account", "GL_AcctItemType",
			"GL_AccountLine", "CM_Customer", "CO_CorporationInfo", "co_versionInfo", "GL_CashflowItem", "GL_CashFlowInit", "GL_AccountBook", "GL_AssistBook",
			"GL_AcctCheckInit", "GL_AcctCheck" };
	/**
	 * Created once for the class, so every test works on the same in-memory database.
	 */
	private static DbSvr db;
	/**
	 * Temporary web root; exportIntoTheTemplate reads the exported workbook from under this
	 * folder.
	 */
	private static File web;

	@BeforeClass
	public static void database() throws Exception {
		// Both properties are set before getDbService is called, so they are already in place when
		// the service is obtained.
		System.setProperty("db.url", "jdbc:h2:mem:FaInitTest");
		web = Files.createTempDirectory("web").toFile();
		System.setProperty("web.root", web.getPath());
		db = DbSvr.getDbService(null);
	}

	@AfterClass
	public static void webRoot() {
		// Only web.root is cleared; db.url stays set after the class finishes.
		System.clearProperty("web.root");
	}

	/** The ledger of gl-ledger-rows.sql, GL starting in 2024/3, not yet initialised. */
	public static void ledger(DbSvr db) {
		// The table names come from the constant above and are joined straight into the delete
		// statement.
		for (String t : TABLES) {
			db.update("delete from " + t);
		}
		try {
			// Reads the whole classpath resource as UTF-8; if the resource is absent,
			// getResourceAsStream returns null and readAllBytes throws a NullPointerException.
			String rows = new String(FaInitTest.class.getResourceAsStream("/gl-ledger-rows.sql").readAllBytes(), StandardCharsets.UTF_8);
			// Blanks out whole lines that start with "--", then splits wherever a semicolon ends a
			// line. For example, "insert A;\n-- note\ninsert B;" gives "insert A", "\n\ninsert B"
			// and a trailing empty piece. A semicolon in the middle of a line is not a split
			// point.
			for (String sql : rows.replaceAll("(?m)^--.*$", "").split("(?m);\\s*$")) {
				// Skips the empty pieces, such as the one after the last semicolon, so no blank
				// statement reaches db.update.
				if (sql.trim().length() > 0) {
					db.update(sql.trim());
				}
			}
		} catch (java.io.IOException e) {
			// Wrapped as unchecked because ledger declares no exceptions, so rows() and
			// importFromAnotherAccountSet can call it directly.
			throw new IllegalStateException(e);
		}
		// One GL row, current and initial period 2024/3, with iInitState 0. The
		// end-of-initialisation tests later expect this state to read 1 after terminate and 0
		// after a refused end.
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('s', 'GL', 2024, 3, 2024, 3, 0)");
	}

	@Before
	public void rows() {
		ledger(db);
	}

	/** Opens the account grid (making the empty book rows) and enters 112201's assist and counterparty rows. */
	private void assistRows() {
		// Must run first: per its note it makes the empty book rows, and the later updates in
		// balancedBooks only change rows that already exist.
		assertNull(Host.run("create", PKG + "AccountBookFormCreatePlugin").error);
		// Two assist books for a112201 in cur1: ab1 for customer c1 (year debit 800, credit 200)
		// and ab2 for c2 (year debit 100). Together they give the 900 year debit the roll-up test
		// expects on a1122.
		db.update("insert into GL_AssistBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, cCustGUID, iInitAMT, iInitAMT_F, iInitQTY, iYearDebitAMT, iYearCreditAMT,"
				+ " iYearDebitAMT_F, iYearCreditAMT_F, iYearDebitQTY, iYearCreditQTY, iStatus, iBalanceDirSel, cTimeStamp) values"
				+ " ('ab1', 2024, 3, 'a112201', 'cur1', 'c1', 0, 0, 0, 800, 200, 800, 200, 0, 0, 1, 1, 't1'), ('ab2', 2024, 3, 'a112201', 'cur1', 'c2', 0, 0, 0, 100, 0, 100, 0, 0, 0, 1, 1, 't2')");
		// Three counterparty lines: ab1 gets 300 + 200 = 500 and ab2 gets 150, so the account
		// total is 650. ci2 is the line the roll-up test later deletes.
		db.update("insert into GL_AcctCheckInit (cGUID, cAssistBookGUID, iYear, iMonth, cAcctGUID, cCurGUID, cVouGUID, cTranNo, dTranDate, cCustGUID, iInitQTY, iInitAMT_F, iInitAMT, iBalanceDirSel, cTimeStamp)"
				+ " values ('ci1', 'ab1', 2024, 3, 'a112201', 'cur1', '记-12', 'T001', '2023-12-10', 'c1', 0, 300, 300, 1, 'x1'),"
				+ " ('ci2', 'ab1', 2024, 3, 'a112201', 'cur1', '记-20', 'T002', '2024-01-15', 'c1', 0, 200, 200, 1, 'x2'),"
				+ " ('ci3', 'ab2', 2024, 3, 'a112201', 'cur1', '记-21', 'T003', '2024-02-01', 'c2', 0, 150, 150, 1, 'x3')");
		// Runs the after-update plugin once per assist book with an empty contact grid, after the
		// inserts. The roll-up tests then read the resulting totals on a112201 and its parent
		// a1122.
		for (String ab : new String[] { "ab1", "ab2" }) {
			assertNull(Host.run("submit", PKG + "COAfterUpdateLinePlugin", "cAssistBookGUID=" + ab, "cAcctGUID=a112201", "contact_grid=[]").error);
		}
	}

	/** Books that end initialisation: assets 1000 + 650 = liabilities 500 + equity 1150, year 1000 = 1000. */
	private void balancedBooks() {
		// Debit side: a1001 1000 + a112201 650 = 1650. Credit side: a2202 500 + a4001 1150 = 1650.
		// Year amounts: debit 100 + 900 = 1000 and credit 800 + 200 = 1000.
		assistRows();
		db.update("update GL_AccountBook set iInitAMT = 1000, iYearDebitAMT = 100 where cAcctGUID = 'a1001'");
		db.update("update GL_AccountBook set iInitAMT = 500, iYearCreditAMT = 800 where cAcctGUID = 'a2202'");
		db.update("update GL_AccountBook set iInitAMT = 1150 where cAcctGUID = 'a4001'");
	}

	private BigDecimal book(String acct, String col) {
		// Reads one column of the account's month-3 book row; the column name is joined into the
		// SQL, and the value is cast to BigDecimal.
		return (BigDecimal) db.getOneRecorder("select " + col + " from GL_AccountBook where cAcctGUID = ? and iMonth = 3", acct).get(col);
	}

	@Test
	public void accountGridAndItsSave() {
		// The grid is built from the ledger's six book rows. Row 1 carries a row colour, and row 2
		// points at parent ID 2.
		Host.Result r = Host.run("create", PKG + "AccountBookFormCreatePlugin");
		assertNull(r.error);
		List<Map> grid = (List<Map>) r.form.getWidgetValue("zzgrid");
		assertEquals(6, grid.size());
		assertEquals(2, grid.get(2).get("cParentID"));
		assertEquals("#F1F2F4", grid.get(1).get("RowColor"));
		assertEquals("cur1", r.form.getWidgetValue("cNativeCurGUID"));
		// A code range from 1122.01 to 1122.02 narrows the grid to three rows.
		r = Host.run("submit", PKG + "GetAccountBookPlugin", "minNum=1122.01", "maxNum=1122.02");
		assertEquals(3, ((List) r.form.getWidgetValue("zzgrid")).size());

		Map row = db.getOneRecorder("select cGUID, cTimeStamp from GL_AccountBook where cAcctGUID = 'a1001'");
		// The row's fields with iYearDebitAMT 100.456, which the save returns as 100.46 when the
		// stored timestamp is sent.
		String line = "\"cGUID\":\"" + row.get("cGUID") + "\",\"iYearDebitQTY\":0,\"iYearDebitAMT_F\":0,\"iYearDebitAMT\":100.456,\"iYearCreditQTY\":0,"
				+ "\"iYearCreditAMT_F\":0,\"iYearCreditAMT\":0,\"iInitQTY\":0,\"iInitAMT_F\":0,\"iInitAMT\":5000";
		r = Host.run("before-each", PKG + "BeforeUpdateAccountLinePlugin", "row={\"cTimeStamp\":\"" + row.get("cTimeStamp") + "\"," + line + "}", "cNativeCurGUID=cur1");
		assertEquals(new BigDecimal("100.46"), ((Map) r.bus.get("row")).get("iYearDebitAMT"));
		// The same row with a timestamp that does not match the stored one is refused with
		// finance_gl_fainit_11.
		r = Host.run("before-each", PKG + "BeforeUpdateAccountLinePlugin", "row={\"cTimeStamp\":\"stale\"," + line + "}");
		assertEquals("finance_gl_fainit_11", r.error.getMessage());

		// A leaf row naming cur2 for a112201, checked against native currency cur1, makes the
		// check fail; only part of the message text is matched.
		r = Host.run("before-action", PKG + "CheckCurAndUnitPlugin", "-PgridName=zzgrid", "cNativeCurGUID=cur1",
				"zzgrid=[{\"iLeaf\":\"1\",\"cAcctGUID\":\"a112201\",\"cCurGUID\":\"cur2\",\"iAcctItem\":1}]");
		assertTrue(r.error.getMessage().contains("币种已经被修改"));
	}

	@Test
	public void assistGridFilterAndDuplicates() {
		assistRows();
		// The assist grid for a112201 in 2024/3 shows "items" as cCustGUID and names each row as
		// "[code]name". Its first row totals ab1's lines: 300 + 200 = 500.
		Host.Result r = Host.run("create", PKG + "GetAssistBookPlugin", "cAcctGUID=a112201", "iYear=2024", "iMonth=3", "iStatus=1", "cNativeCurGUID=cur1",
				"cCurGUID=cur1", "iContact=1", "iBalanceDir=1");
		assertNull(r.error);
		assertEquals("cCustGUID", r.form.getWidgetValue("items"));
		List<Map> rows = (List<Map>) r.form.getWidgetValue("assist_grid");
		assertEquals("[C01]客户甲", rows.get(0).get("cCustName"));
		assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) rows.get(0).get("iInitAMT")));
		// Filtering on customer c2 leaves only ab2's row.
		r = Host.run("submit", PKG + "AssistBookFilterPlugin", "cAcctGUID=a112201", "iYear=2024", "iMonth=3",
				"hsxm=[{\"cHsxmFName\":\"cCustGUID\",\"cHsxmlx\":\"客户\",\"cHsxmGUID\":\"c2\"}]");
		assertEquals(1, ((List) r.form.getWidgetValue("assist_grid")).size());
		// A new grid row for customer c1, which ab1 already holds, is refused as a duplicate.
		r = Host.run("submit", PKG + "BeforeUpdateAssistBookPlugin", "cAcctGUID=a112201", "cCurGUID=cur1", "cNativeCurGUID=cur1", "items=cCustGUID",
				"assist_grid=[{\"cAcctGUID\":\"a112201\",\"cCustGUID\":\"c1\",\"cCustName\":\"客户甲\"}]");
		assertTrue(r.error.getMessage().contains("存在多条"));
		// Deleting ab2 with a stale timestamp is refused with the same stale-row error as line
		// saves.
		r = Host.run("before-action", PKG + "BeforeDeleteAssistPlugin", "cGUID=ab2", "cTimeStamp=stale");
		assertEquals("finance_gl_fainit_11", r.error.getMessage());
	}

	@Test
	public void counterpartyRowsRollUpToTheAccounts() {
		assistRows();
		// Both the leaf and its parent carry 300 + 200 + 150 = 650, and the parent's year debit is
		// 800 + 100 = 900.
		assertEquals(0, new BigDecimal("650").compareTo(book("a112201", "iInitAMT")));
		assertEquals(0, new BigDecimal("650").compareTo(book("a1122", "iInitAMT")));
		assertEquals(0, new BigDecimal("900").compareTo(book("a1122", "iYearDebitAMT")));
		// ci2 (200) is deleted first and the after-delete plugin runs afterwards; the parent then
		// shows 650 − 200 = 450.
		db.update("delete from GL_AcctCheckInit where cGUID = 'ci2'");
		assertNull(Host.run("submit", PKG + "COAfterDeleteLinePlugin", "cAssistBookGUID=ab1", "cAcctGUID=a112201").error);
		assertEquals(0, new BigDecimal("450").compareTo(book("a1122", "iInitAMT")));
		// "items" and "items_name" pass field~value pairs. After ci2 is gone, ab1 has only ci1
		// left, so the contact grid holds one row.
		Host.Result r = Host.run("create", PKG + "GetContactBookPlugin", "cAssistBookGUID=ab1", "iYear=2024", "iMonth=3", "iStatus=1", "cNativeCurGUID=cur1",
				"items=cCustGUID~c1", "items_name=cCustName~客户甲", "iBalanceDir=1");
		assertEquals(1, ((List) r.bus.get("contact_grid")).size());
		r = Host.run("before-each", PKG + "BeforeUpdateContactLinePlugin", "row={\"cGUID\":\"ci1\",\"cTimeStamp\":\"stale\"}");
		assertEquals("finance_gl_fainit_11", r.error.getMessage());
	}

	/** Line saves round foreign amounts to the currency's decimals; a line that cannot be filled fails instead of being skipped. */
	@Test
	public void lineSavesKeepTheCurrencyDecimals() {
		// Shared line fields with a foreign initial amount of 1.23456; at precision 4 it rounds to
		// 1.2346 because the fifth decimal is 6.
		String amounts = "\"iYearDebitQTY\":0,\"iYearDebitAMT_F\":0,\"iYearDebitAMT\":0,\"iYearCreditQTY\":0,\"iYearCreditAMT_F\":0,\"iYearCreditAMT\":0,"
				+ "\"iInitQTY\":0,\"iInitAMT_F\":1.23456,\"iInitAMT\":9,\"iBalanceDir\":1,\"iBalanceDirSel\":1,\"cAcctGUID\":\"a112201\",\"cCurGUID\":\"cur2\"";
		// The account-line save reads the precision from the row itself, while the contact and
		// item saves below take it as a separate parameter.
		Host.Result r = Host.run("before-each", PKG + "BeforeUpdateAccountLinePlugin", "row={\"iPrecision\":4," + amounts + "}");
		assertEquals(new BigDecimal("1.2346"), ((Map) r.bus.get("row")).get("iInitAMT_F"));
		r = Host.run("before-each", PKG + "BeforeUpdateContactLinePlugin", "row={" + amounts + "}", "iPrecision=4");
		assertEquals(new BigDecimal("1.2346"), ((Map) r.bus.get("row")).get("iInitAMT_F"));
		r = Host.run("before-each", PKG + "UpdateItemsPlugin", "row={" + amounts + "}", "iPrecision=4", "cAcctGUID=a112201", "items=cCustGUID");
		assertEquals(new BigDecimal("1.2346"), ((Map) r.bus.get("row")).get("iInitAMT_F"));
		// A row with only an account GUID must end in an error rather than being passed over.
		assertTrue(Host.run("before-each", PKG + "BeforeUpdateLinePlugin", "row={\"cAcctGUID\":\"a112201\"}").error != null);
	}

	@Test
	public void cashFlowItemsGetOneInitialRow() {
		// The create picks cur1 as the selected currency.
		Host.Result r = Host.run("create", PKG + "CashFlowInitPlugin");
		assertEquals("cur1", r.form.getWidgetValue("selectedCur"));
		// A second create must not add rows; the count is checked only after it.
		Host.run("create", PKG + "CashFlowInitPlugin");
		assertEquals(2, db.getNumberResult("select count(*) from GL_CashFlowInit").intValue());
	}

	@Test
	public void trialBalanceAndConsistency() {
		balancedBooks();
		// Both totals are 1650, formatted with a thousands separator and two decimals, and both
		// balance results are reported.
		Host.Result r = Host.run("submit", PKG + "CheckBalancePlugin", "action=balance");
		assertEquals("1,650.00", r.form.getWidgetValue("Debit"));
		assertEquals("1,650.00", r.form.getWidgetValue("Credit"));
		assertEquals("期初借贷平衡", r.form.getWidgetValue("result2"));
		assertEquals("年发生额借贷平衡", r.form.getWidgetValue("result3"));
		// Setting a112201 to 660 while its assist lines still total 650 makes step 1 report a
		// difference of 10.00 and makes the foreign-currency balance check name 1122.
		db.update("update GL_AccountBook set iInitAMT = 660 where cAcctGUID = 'a112201'");
		r = Host.run("submit", PKG + "CheckConsistentPlugin", "step=1");
		assertTrue(String.valueOf(r.form.getReturn()).endsWith("相差：10.00"));
		assertTrue(Host.run("submit", PKG + "CheckBalancePlugin", "action=fcBalance").form.getWidgetValue("errorMessage").toString().contains("1122"));
		// Step 3 receives a non-empty errorMessage and reports that the books do not reconcile.
		assertEquals("对账不平衡", Host.run("submit", PKG + "CheckConsistentPlugin", "step=3", "errorMessage=x").form.getWidgetValue("result"));
	}

	@Test
	public void endAndReverseInitialisation() {
		balancedBooks();
		// 1001 breaks the balance (1651 against 1650), so terminate is refused with
		// finance_gl_fainit_12; the amount is then put back.
		db.update("update GL_AccountBook set iInitAMT = 1001 where cAcctGUID = 'a1001'");
		assertEquals("finance_gl_fainit_12", Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate").error.getMessage());
		db.update("update GL_AccountBook set iInitAMT = 1000 where cAcctGUID = 'a1001'");
		assertEquals("true", Host.run("submit", PKG + "BeforeTerminatePlugin", "action=terminate").form.getWidgetValue("balance"));
		// A successful end sets iInitState to 1 and writes six month-1 book rows.
		assertNull(Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate").error);
		assertEquals(1, db.getNumberResult("select iInitState from CO_SysInit").intValue());
		assertEquals(6, db.getNumberResult("select count(*) from GL_AccountBook where iMonth = 1").intValue());
		assertEquals("yes", Host.run("submit", PKG + "CheckTerminatedPlugin").form.getReturn());
		assertEquals("GL initialized=true finished=true", Host.run("init", "com.meltavan.u3.finance.gl.fainit.util.ParamUtil").answers.get(0));
		// Ending an already-ended initialisation is refused with finance_gl_fainit_09.
		assertEquals("finance_gl_fainit_09", Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate").error.getMessage());
		// reInit removes the month-1 rows, and the state plugin again reports the initialisation
		// as not ended.
		assertNull(Host.run("submit", PKG + "TerminateInitPlugin", "action=reInit").error);
		assertEquals(0, db.getNumberResult("select count(*) from GL_AccountBook where iMonth = 1").intValue());
		assertEquals("[state unterminated]", Host.run("create", PKG + "CheckInitStatePlugin").form.getRecords().toString());
	}

	/** A leftover fraction, or a comparison that fails, keeps initialisation from ending. */
	@Test
	public void fractionsAndFailedChecksKeepInitialisationOpen() {
		assertNull(Host.run("create", PKG + "AccountBookFormCreatePlugin").error);
		// 0.5 on a112201, its parent and a4001 leaves a fraction; consistency step 2 names 112201,
		// and terminate fails on the balance.
		db.update("update GL_AccountBook set iInitAMT = 0.5 where cAcctGUID in ('a112201', 'a1122', 'a4001')");
		assertTrue(String.valueOf(Host.run("submit", PKG + "CheckConsistentPlugin", "step=2").form.getReturn()).contains("[112201]"));
		assertEquals("finance_gl_fainit_12", Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate").error.getMessage());
		db.update("update GL_AccountBook set iInitAMT = 0");
		// After zeroing every amount, this counterparty line points at assist book "gone", which
		// does not exist, and terminate fails with finance_gl_fainit_01.
		db.update("insert into GL_AcctCheckInit (cGUID, cAssistBookGUID, iYear, iMonth, cAcctGUID, cCurGUID, iInitQTY, iInitAMT_F, iInitAMT) values ('ci9', 'gone', 2024, 3, 'a112201', 'cur1', 0, 0, 0)");
		assertEquals("finance_gl_fainit_01", Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate").error.getMessage());
	}

	/** A parent without a name whose children do not add up keeps initialisation open. */
	@Test
	public void aParentWithoutANameKeepsInitialisationOpen() {
		balancedBooks();
		// Parent a1122 has no name, and its 651 no longer matches its child's 650.
		db.update("update GL_Account set cName = null where cGUID = 'a1122'");
		db.update("update GL_AccountBook set iInitAMT = 651 where cAcctGUID = 'a1122'");
		// The result is not checked; the test passes only if the state stays at 0.
		Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate");
		assertEquals(0, db.getNumberResult("select iInitState from CO_SysInit").intValue());
	}

	/** While one end of initialisation runs, a second is refused and leaves the first's flag alone. */
	@Test
	public void aSecondEndWaitsForTheFirst() {
		balancedBooks();
		// The static flag marks an end as already running. It is reset in finally because every
		// test in the class shares it, and a leftover 1 would block their ends.
		TerminateInitPlugin.operating = 1;
		try {
			Host.run("submit", PKG + "TerminateInitPlugin", "action=terminate");
			assertEquals(0, db.getNumberResult("select iInitState from CO_SysInit").intValue());
			assertEquals(1, TerminateInitPlugin.operating);
		} finally {
			TerminateInitPlugin.operating = 0;
		}
	}

	/** A parent account in a currency quoted by division rolls up cents at a rate with eight decimals. */
	@Test
	public void parentInADividedCurrencyRollsUp() {
		// cur2 becomes a currency quoted by division, with a 2024/3 rate of 0.12345678. a1122 is
		// switched to it before assistRows, so its roll-up uses that currency.
		db.update("update GL_Currency set cOperator = '/' where cGUID = 'cur2'");
		db.update("insert into GL_ExchangRate (cCurGUID, iYear, iMonth, iCurRate) values ('cur2', 2024, 3, 0.12345678)");
		db.update("update GL_Account set cCurGUID = 'cur2' where cGUID = 'a1122'");
		assistRows();
		// Raising ci1 to 300.55 and rerunning the roll-up gives the parent 300.55 + 200 + 150 =
		// 650.55.
		db.update("update GL_AcctCheckInit set iInitAMT = 300.55 where cGUID = 'ci1'");
		assertNull(Host.run("submit", PKG + "COAfterUpdateLinePlugin", "cAssistBookGUID=ab1", "cAcctGUID=a112201", "contact_grid=[]").error);
		assertEquals(0, new BigDecimal("650.55").compareTo(book("a1122", "iInitAMT")));
	}

	@Test
	public void clearOneAccountOrAll() {
		assistRows();
		// Any action other than clearone leaves the amounts unchanged at 650.
		Host.run("submit", PKG + "ClearAccountBookByAcctPlugin", "pt_control_action=other", "cAcctId=a112201", "cFullCode=1122.01");
		assertEquals(0, new BigDecimal("650").compareTo(book("a1122", "iInitAMT")));
		// clearone zeroes the parent's initial amount and removes every assist and counterparty
		// row, so both counts add up to 0.
		Host.run("submit", PKG + "ClearAccountBookByAcctPlugin", "pt_control_action=clearone", "cAcctId=a112201", "cFullCode=1122.01");
		assertEquals(0, book("a1122", "iInitAMT").signum());
		assertEquals(0, db.getNumberResult("select count(*) from GL_AssistBook").intValue() + db.getNumberResult("select count(*) from GL_AcctCheckInit").intValue());
		// Every book row is set to 5 first, so the clear-all plugin must zero the whole table's
		// sum.
		db.update("update GL_AccountBook set iInitAMT = 5");
		Host.run("submit", PKG + "ClearAccountBookPlugin");
		assertEquals(0, db.getNumberResult("select sum(iInitAMT) from GL_AccountBook").intValue());
	}

	/** The import workbook: accounts (sheet 0), an assist row (sheet 1) and its counterparty row (sheet 2); more cells as sheet, column, row, text. */
	private File workbook(String cashCode, String... more) throws Exception {
		// The sheets are 0 accounts, 1 assist rows and 2 counterparty rows. Every default cell
		// goes in row 2, and each entry gives sheet, column and text.
		File file = new File(Files.createTempDirectory("upload").toFile(), "期初数据导入模板.xls");
		WritableWorkbook wb = Workbook.createWorkbook(file);
		WritableSheet[] s = { wb.createSheet("科目初始余额表", 0), wb.createSheet("科目辅助账", 1), wb.createSheet("往来业务初始", 2) };
		String[][] cells = { { "0", "0", cashCode }, { "0", "9", "1,000.00" }, { "1", "0", "1122.01" }, { "1", "2", "C01－客户甲" }, { "1", "23", "300" },
				{ "1", "31", "1" }, { "2", "0", "112201" }, { "2", "4", "C01" }, { "2", "19", "300" }, { "2", "20", "2023-12-10" }, { "2", "27", "1" } };
		for (String[] c : cells) {
			s[Integer.parseInt(c[0])].addCell(new Label(Integer.parseInt(c[1]), 2, c[2]));
		}
		// "more" is read in groups of four (sheet, column, row, text); a count that is not a
		// multiple of four runs past the array's end and throws.
		for (int i = 0; i < more.length; i += 4) {
			s[Integer.parseInt(more[i])].addCell(new Label(Integer.parseInt(more[i + 1]), Integer.parseInt(more[i + 2]), more[i + 3]));
		}
		// The workbook is written, then closed, before the file is handed to the import.
		wb.write();
		wb.close();
		return file;
	}

	@Test
	public void importFromTheTemplateAndDownloadIt() throws Exception {
		assertNull(Host.run("create", PKG + "AccountBookFormCreatePlugin").error);
		// An account code that the ledger does not have (9999) fails, and the error names the
		// code.
		assertEquals("finance_gl_fainit_14 [9999]", Host.run("submit", PKG + "Import", "-U" + workbook("9999")).error.getMessage());
		// The "1,000.00" text lands as 1000 on a1001's single existing book row, and the
		// counterparty line is linked to the imported assist book by its GUID.
		Host.Result r = Host.run("submit", PKG + "Import", "-U" + workbook("1001"));
		assertNull(r.error);
		assertEquals(0, new BigDecimal("1000").compareTo(book("a1001", "iInitAMT")));
		assertEquals(1, db.getNumberResult("select count(*) from GL_AccountBook where cAcctGUID = 'a1001'").intValue());
		assertEquals(db.getStringResult("select cGUID from GL_AssistBook"), db.getStringResult("select cAssistBookGUID from GL_AcctCheckInit"));
		// The template download is a file on the bus that must not be empty.
		File zip = (File) Host.run("submit", PKG + "DownloadTemplate").bus.get("download");
		assertTrue(zip.getPath(), zip.length() > 0);
	}

	/** A row with a blank date after a row with a date is stored without a date. */
	@Test
	public void blankImportDatesStayBlank() throws Exception {
		assertNull(Host.run("create", PKG + "AccountBookFormCreatePlugin").error);
		// Sheet 1 row 2 gets a date in column 24 and row 3 adds customer C02 without one. Sheet 2
		// row 2 gets a date in column 2 and row 3 adds a C02 line without one. The later rows must
		// not take the earlier rows' dates.
		assertNull(Host.run("submit", PKG + "Import", "-U" + workbook("1001", "1", "24", "2", "2023-11-01", "1", "0", "3", "1122.01", "1", "2", "3", "C02－客户乙",
				"1", "31", "3", "2", "2", "2", "2", "2023-12-01", "2", "0", "3", "112201", "2", "4", "3", "C02", "2", "20", "3", "2023-12-11", "2", "27", "3", "2")).error);
		assertNull(db.getOneRecorder("select dTranDate from GL_AssistBook where cCustGUID = 'c2'").get("dTranDate"));
		assertNull(db.getOneRecorder("select dVouDate from GL_AcctCheckInit where cCustGUID = 'c2'").get("dVouDate"));
	}

	@Test
	public void exportIntoTheTemplate() throws Exception {
		assistRows();
		// One print configuration (code and initial amount columns) is reused for all three
		// sheets.
		String cfg = "{\"pt_control_printtitle\":\"t\",\"pt_control_printcolname\":\"cAcctCode:iInitAMT\",\"pt_control_printcolalign\":\"left:right\",\"pt_control_printcoltype\":"
				+ "\"String:Number\",\"pt_control_printcolwidth\":\"100:100\",\"pt_control_printheader\":[]}";
		assertNull(Host.run("submit", PKG + "ExportToTemplatePlugin", "km=" + cfg, "fz=" + cfg, "wl=" + cfg).error);
		// Sheet 1's first data cell holds 112201, and sheet 2 has one header row plus the three
		// counterparty lines.
		Workbook wb = Workbook.getWorkbook(new File(web, "tableexport\\期初数据导入模板.xls"));
		assertEquals("112201", wb.getSheet(1).getCell(0, 1).getContents());
		assertEquals(3, wb.getSheet(2).getRows() - 1);
	}

	@Test
	public void importFromAnotherAccountSet() {
		// A second account set, "src", loaded by the same ledger() and given a 70 initial amount
		// on a1001.
		DbSvr source = new DbSvr(U3AccountDataSource.createDataSourceById("src"));
		ledger(source);
		source.update("insert into GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, iInitAMT, iInitAMT_F, iInitQTY) values ('b', 2024, 3, 'a1001', 'cur1', 70, 70, 0)");
		// With the target starting in month 1 and the source in month 3, the import is refused;
		// with matching months, the 70 is copied.
		db.update("update CO_SysInit set iInitMonth = 1");
		assertTrue(Host.run("submit", PKG + "ImportFromOtherPlugin", "sAcctId=src").error.getMessage().startsWith("不允许将年中建账"));
		db.update("update CO_SysInit set iInitMonth = 3");
		assertNull(Host.run("submit", PKG + "ImportFromOtherPlugin", "sAcctId=src").error);
		assertEquals(0, new BigDecimal("70").compareTo(book("a1001", "iInitAMT")));
		// Changing the source's data version makes the import refuse it.
		source.update("update co_versionInfo set cDataVersion = '2.0'");
		assertTrue(Host.run("submit", PKG + "ImportFromOtherPlugin", "sAcctId=src").error.getMessage().contains("无法导入"));
	}

	@Test
	public void printsOfTheGrids() {
		assistRows();
		// Printing only the 1122.01 range yields XML with 112201 and without 1001.
		Host.Result r = Host.run("submit", PKG + "AccountBookPrintPlugin", "minNum=1122.01", "maxNum=1122.01");
		String xml = String.valueOf(((Map) r.form.getReturn()).get("data"));
		assertTrue(xml, xml.contains("<field name=\"cCode\">112201</field>") && !xml.contains(">1001<"));
		// item_select is an SQL expression that builds "[code]name" as cCustName, and cWhereSQL
		// orders the rows by customer code.
		r = Host.run("submit", PKG + "AssistBookPrintPlugin", "cAcctGUID=a112201", "iYear=2024", "iMonth=3", "item_select='['+cCustCode+']'+cCustName cCustName",
				"cWhereSQL= order by cCustCode");
		assertTrue(String.valueOf(((Map) r.form.getReturn()).get("data")).contains("[C02]客户乙"));
	}
}
