/*
 * Drives the GL account check plugins (manual and automatic check, uncheck, search, management
 * list, ageing, statement and their prints) by building Host argument arrays of SQL-id parameters
 * and form values. The in-memory H2 database is opened once per class. Before each test,
 * FaInitTest.ledger(db) runs, the listed tables are emptied, and a fixed customer scenario is
 * inserted, so every test starts from the same rows no matter what earlier tests wrote. Results
 * are read from widgets and, through open, from the amount still to be checked on each entry.
 * Tests that set preference system properties clear them in finally.
 */
package com.meltavan.u3.finance.gl.acctcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.u3.finance.gl.fainit.FaInitTest;

/** GL account check (007), run as the start command runs it. */
public class AcctCheckTest {
	/**
	 * Package prefix that run puts in front of a plugin's simple name.
	 */
	private static final String PKG = "com.meltavan.u3.finance.gl.acctcheck.plugin.";
	private static final String SQL = "finance.gl.acctcheck.";
	/**
	 * Shared arguments for AcctCheckPlugin: three SQL ids, the customer item field, a check date
	 * of 2024-03-15 and precision 2. Each test adds -Pflag and the two sides.
	 */
	private static final String[] CHECK = { "-PupdtVL=" + SQL + "check_updtVL", "-PupdtACI=" + SQL + "check_updtACI", "-PgetSeq=" + SQL + "check_getSeq",
			"cFieldList=cCustGUID", "cFieldNList=客户", "dCheckDate=2024-03-15", "cOperator=*", "iPrecision=2" };
	/**
	 * The side to be checked: entry l1 on T100, checking all 1000 of its 1000.
	 */
	private static final String DHX = "mDhx={\"_id\":\"d1\",\"cVouGUID\":\"v1\",\"cEntryGUID\":\"l1\",\"cAcctGUID\":\"a112201\",\"cCurGUID\":\"cur1\",\"cTranNo\":\"T100\","
			+ "\"iAMT_F\":1000,\"iCheckAMT_F\":1000,\"iCheckAMT\":1000,\"iInitBalance\":0,\"cTimeStamp\":\"s1\",\"cCustGUID\":\"c1\",\"cCustName\":\"甲\"}";
	/**
	 * The opposite side: entry l2 on T100, checking 400. One test swaps T100 for T9 so the two
	 * transaction numbers differ.
	 */
	private static final String HX = "hxGrid=[{\"_id\":\"h1\",\"cVouGUID\":\"v2\",\"cEntryGUID\":\"l2\",\"cAcctGUID\":\"a112201\",\"cCurGUID\":\"cur1\",\"iCurRate\":1,"
			+ "\"cTranNo\":\"T100\",\"iAMT_F\":400,\"iCheckAMT_F\":400,\"iCheckAMT\":400,\"iInitBalance\":0,\"cTimeStamp\":\"s2\",\"cCustGUID\":\"c1\",\"cCustName\":\"甲\"}]";
	/**
	 * Shared ageing arguments. Entry 7 is dEndDate, which one test replaces by index, so the order
	 * of these entries matters.
	 */
	private static final String[] AGE = { "-PkmSqlid=" + SQL + "age_km", "-PbzSqlid=" + SQL + "filter_getBz", "-PhsxmSqlid=" + SQL + "filter_getHsxmlx",
			"-PcheckAgeSqlid=" + SQL + "age_checkAge", "cAccount=112201", "cAccountTo=112201", "cCurGUID=cur1", "dEndDate=2024-03-31", "noTransfer=true" };
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		// The property is set before the service is fetched, so the service uses this class's own
		// in-memory database.
		System.setProperty("db.url", "jdbc:h2:mem:AcctCheckTest");
		db = DbSvr.getDbService(null);
	}

	/** 112201: customer 甲 sold 1000 (v1, Jan) and paid 400 (v2, Feb) on T100, owed 300 from 2023 (initial row); 乙 sold 500 (Feb) and paid 200 (Mar, not posted) on T200. */
	@Before
	public void rows() {
		FaInitTest.ledger(db);
		// Emptying these tables lets the fixed keys below be inserted again before every test
		// without clashing.
		for (String t : new String[] { "pl_user", "GL_VoucherType", "GL_Voucher", "GL_VoucherLine", "GL_CheckAge", "CO_SysInit" }) {
			db.update("delete from " + t);
		}
		// GL current period 2024-03, opened 2024-01, initialised (iInitState 1). One test switches
		// the state to 0.
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('s', 'GL', 2024, 3, 2024, 1, 1)");
		db.update("insert into pl_user (cPKID, cName) values ('U0001', 'admin')");
		db.update("insert into GL_VoucherType (cGUID, cCode, cName) values ('vt', '1', '记')");
		// v3 has no poster, which makes l4 the unposted March payment.
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cPosterGUID) values ('v1', 'vt', '0001', '2024-01-05', 2024, 1, 'U0001'),"
				+ " ('v2', 'vt', '0002', '2024-02-10', 2024, 2, 'U0001'), ('v3', 'vt', '0003', '2024-03-02', 2024, 3, null)");
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cSummary, cCurGUID, iCurRate, iDebitAMT_F, iDebitAMT, iCreditAMT_F, iCreditAMT, cTranNo, cCustGUID, cTimeStamp) values"
				+ " ('l1', 'v1', 'a112201', 's', 'cur1', 1, 1000, 1000, 0, 0, 'T100', 'c1', 's1'), ('l2', 'v2', 'a112201', 'p', 'cur1', 1, 0, 0, 400, 400, 'T100', 'c1', 's2'),"
				+ " ('l3', 'v2', 'a112201', 's', 'cur1', 1, 500, 500, 0, 0, 'T200', 'c2', 's3'), ('l4', 'v3', 'a112201', 'p', 'cur1', 1, 0, 0, 200, 200, 'T200', 'c2', 's4')");
		// Initial check row ci1 for c1: 300 on T050, dated 2023-12-10, which falls in the oldest
		// ageing band.
		db.update("insert into GL_AcctCheckInit (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, cVouGUID, cTranNo, dTranDate, cCustGUID, iInitAMT_F, iInitAMT, iBalanceDirSel, cTimeStamp)"
				+ " values ('ci1', 2024, 1, 'a112201', 'cur1', '记-12', 'T050', '2023-12-10', 'c1', 300, 300, 1, 'x1')");
		// Three stored bands of up to 30, 60 and 90 days. The ageing columns iAMT0 to iAMT3 follow
		// them, plus an over-90 column.
		db.update("insert into GL_CheckAge (cGUID, iNumber, iTotalDay, cBeginEndDay, iGLFlag, iStatus) values ('g1', 1, 30, '0-30', 1, 1), ('g2', 2, 60, '31-60', 1, 1),"
				+ " ('g3', 3, 90, '61-90', 1, 1)");
	}

	/**
	 * Returns iCheckAMT from the view for an entry key, which is either a voucher line or an
	 * initial row such as ci1. Tests use it as the amount still open: after checking 400 of l1's
	 * 1000, it returns 600.
	 */
	private BigDecimal open(String entry) {
		return (BigDecimal) db.getOneRecorder("select iCheckAMT from v_GL_AC_AcctCheckInit_u_Voucher where cEntryGUID = ?", entry).get("iCheckAMT");
	}

	/**
	 * Builds {event, PKG + plugin, settings..., more...}. For example, run("submit",
	 * "AcctCheckPlugin", CHECK, "-Pflag=0") places CHECK's entries before "-Pflag=0".
	 */
	private static Host.Result run(String event, String plugin, String[] settings, String... more) {
		String[] all = new String[2 + settings.length + more.length];
		all[0] = event;
		all[1] = PKG + plugin;
		System.arraycopy(settings, 0, all, 2, settings.length);
		System.arraycopy(more, 0, all, 2 + settings.length, more.length);
		return Host.run(all);
	}

	@Test
	public void openingNeedsAnInitialisedLedger() {
		// Creating the form with no arguments only returns the command that opens the filter.
		assertEquals("[command PT.wid('form').showFilter();]", Host.run("create", PKG + "AcctCheckInitPlugin").form.getRecords().toString());
		String[] verify = { "-PinitVer=" + SQL + "verify_initVer", "-PaccountVer=" + SQL + "verify_accountVer", "pt_formid=finance_gl_ac_wlywhx" };
		assertTrue(run("submit", "AcctCheckVerifyPlugin", verify).form.getRecords().isEmpty());
		db.update("update CO_SysInit set iInitState = 0");
		// Once the ledger is marked uninitialised, the second record returned is "state
		// initialize", while an initialised ledger returns no records.
		assertEquals("state initialize", run("submit", "AcctCheckVerifyPlugin", verify).form.getRecords().get(1));
		// The first six characters of the first record are dropped before the title is compared.
		assertEquals("往来核销", Host.run("create", PKG + "SetTitlePlugin", "-PformTitle=往来核销").form.getRecords().get(0).substring(6));
	}

	@Test
	public void filterListsCurrenciesAndItems() {
		Host.Result r = Host.run("submit", PKG + "AcctCheckFilterGetCurPlugin", "-PgetBzSqlid=" + SQL + "filter_getBz", "-PgetHsxmlxSqlid=" + SQL + "filter_getHsxmlx",
				"-PgetKmSqlid=" + SQL + "filter_getKm", "-PgetBwbSqlid=" + SQL + "filter_getBwb", "cAccount=112201");
		assertEquals("cCustGUID", ((Map) ((List) r.form.getWidgetValue("hsxm")).get(0)).get("cHsxmFName"));
		assertEquals("112201", r.bus.get("cAccountTo"));
		r = Host.run("refer", PKG + "GridValueFetcher", "-PdataSql=select cGUID cCustGUID from tableName where cCode = ?", "-PreferCols=cCustGUID", "grid=g",
				"rowid=r1", "code=C02", "cHsxmTName=CM_Customer");
		// The refer fetch looks up code C02 in CM_Customer and writes c2 into cell cCustGUID of
		// row r1 in grid g.
		assertEquals("PT.wid('g').setCellValue('r1','cCustGUID','c2');", r.answers.get(0));
	}

	@Test
	public void searchShowsBothSidesOfOpenItems() {
		// l4's 200 is marked as fully checked. The checks below then expect 1 row in hxGrid and 3
		// in dhxGrid.
		db.update("update GL_VoucherLine set iCheckAMT = 200, iCheckAMT_F = 200 where cGUID = 'l4'");
		Host.Result r = Host.run("submit", PKG + "AcctCheckSearchPlugin", "-Psqlid=" + SQL + "search_items", "-PsqlidCur=" + SQL + "search_cur", "cAccount=112201",
				"cCurGUID=cur1", "orderby=dTranDate", "noTransfer=true", "hsxm=[{\"cHsxmlx\":\"客户\",\"cHsxmFName\":\"cCustGUID\"}]");
		List<Map> hx = (List<Map>) r.form.getWidgetValue("hxGrid"), dhx = (List<Map>) r.form.getWidgetValue("dhxGrid");
		assertEquals(1, hx.size());
		assertEquals(3, dhx.size());
		assertEquals("[C01] 客户甲", dhx.get(0).get("cCustName"));
		// Counts the rows by counting how often cEntryGUID appears in the grid's text. With
		// iAMT=900 and noTransfer=false, one row is expected.
		assertEquals(1, Host.run("submit", PKG + "AcctCheckSearchPlugin", "-Psqlid=" + SQL + "search_items", "-PsqlidCur=" + SQL + "search_cur",
				"cAccount=112201", "cCurGUID=cur1", "orderby=dTranDate", "noTransfer=false", "iAMT=900").form.getWidgetValue("dhxGrid").toString().split("cEntryGUID").length - 1);
	}

	@Test
	public void manualCheckWritesBothSidesOnce() {
		// With flag 0 and different transaction numbers, the plugin only returns a confirmation
		// question. The count below shows that nothing was written.
		Host.Result r = run("submit", "AcctCheckPlugin", CHECK, "-Pflag=0", DHX, HX.replace("T100", "T9"));
		assertEquals("核销双方往来业务号不同，是否继续进行核销？", r.form.getReturn());
		r = run("submit", "AcctCheckPlugin", CHECK, "-Pflag=1", DHX, HX);
		assertNull(r.error);
		// One GL_AcctCheck row is written for each side under check number 1. The manual check
		// marks cDefine1 '10', while the automatic check marks '20'.
		assertEquals(2, db.getNumberResult("select count(*) from GL_AcctCheck where iCheckNo = 1 and cCustGUID = 'c1' and cDefine1 = '10'").intValue());
		// l1 still has 1000 − 400 = 600 open, and l2 has nothing left.
		assertEquals(0, new BigDecimal("600").compareTo(open("l1")));
		assertEquals(0, open("l2").signum());
		assertTrue(r.form.getRecords().get(0).contains("PT.wid('hxGrid').deleteRow('h1')"));
		// Sending the same two rows again is refused with dataNotSync, and the row count stays at
		// 2.
		r = run("submit", "AcctCheckPlugin", CHECK, "-Pflag=1", DHX, HX);
		assertEquals("acctCheck.check.dataNotSync", r.error.getMessage());
		assertEquals(2, db.getNumberResult("select count(*) from GL_AcctCheck").intValue());
	}

	@Test
	public void automaticCheckPairsItemsAndReversingUndoesIt() {
		String[] auto = { "-PautoCheck=" + SQL + "autoCheck", "cCheckPlyName=n", "cFieldList=cCustGUID", "dCheckDate=2024-03-20", "cAccount=112201", "cCurGUID=cur1" };
		// Policy 0. The results fit l2's 400 being set against ci1's 300 plus 100 of l1 (leaving
		// 900), and l4's 200 against l3's 500 (leaving 300).
		assertNull(run("submit", "AcctAutoCheckPlugin", auto, "cCheckPly=0").error);
		assertEquals(0, open("ci1").signum());
		assertEquals(0, open("l2").signum());
		assertEquals(0, new BigDecimal("900").compareTo(open("l1")));
		assertEquals(0, new BigDecimal("300").compareTo(open("l3")));
		assertEquals("20", db.getStringResult("select cDefine1 from GL_AcctCheck where iCheckNo = 1"));
		String[] uncheck = { "-PdeleAcctCheckSql=" + SQL + "uncheck_dele", "-PupdtVoucherLnSql=" + SQL + "uncheck_updtVL", "-PupdtAcctCheckIniSql=" + SQL + "uncheck_updtACI",
				"-PsearchAcctCheckSql=" + SQL + "uncheck_search" };
		// An empty checkNos list is accepted. Unchecking [2,1] brings ci1 back to 300 and l2 back
		// to 400.
		assertNull(run("submit", "AcctUnCheckPlugin", uncheck, "checkNos=").error);
		assertNull(run("submit", "AcctUnCheckPlugin", uncheck, "checkNos=[2,1]").error);
		assertEquals(0, new BigDecimal("300").compareTo(open("ci1")));
		assertEquals(0, new BigDecimal("400").compareTo(open("l2")));
		assertEquals(2, db.getNumberResult("select count(*) from GL_AcctCheck").intValue());
		// Policy 1 leaves ci1 (T050) open and takes l1 down to 600, so l2's 400 was set against l1
		// only.
		assertNull(run("submit", "AcctAutoCheckPlugin", auto, "cCheckPly=1").error);
		assertEquals(0, new BigDecimal("300").compareTo(open("ci1")));
		assertEquals(0, new BigDecimal("600").compareTo(open("l1")));
	}

	@Test
	public void checkedItemsAreListedWithTheOpenBalance() {
		// A manual check is done first so the management list includes a checked pair.
		run("submit", "AcctCheckPlugin", CHECK, "-Pflag=1", DHX, HX);
		String[] mng = { "-PsiSearch=" + SQL + "mng_search", "-PsiCntBal=" + SQL + "mng_cntBal", "-PsiPrecision=" + SQL + "mng_precision", "cAccount=112201",
				"hsxm=[{\"cHsxmlx\":\"客户\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmCode\":\"C01\",\"cHsxmCodeTo\":\"C01\"}]" };
		List<Map> rows = (List<Map>) run("submit", "AcctCheckMngSearchPlugin", mng).form.getWidgetValue("gridYhx");
		assertEquals(3, rows.size());
		assertEquals("admin", rows.get(0).get("cCheckerName"));
		// The last row carries C01's balance: 300 + 1000 − 400 = 900 on the debit side.
		assertEquals("900.00", rows.get(2).get("iCheckBalAMT"));
		assertEquals("借", rows.get(2).get("cBalanceDir"));
		assertTrue(String.valueOf(((Map) run("submit", "AcctCheckMngPrintPlugin", mng).form.getReturn()).get("data")).contains(">合计<"));
	}

	@Test
	public void ageingSpreadsOpenItemsOverTheBands() {
		// Ageing at 2024-03-31: l1 (Jan 5, 86 days) falls in iAMT2, l2 (Feb 10, 50 days) in iAMT1
		// as −400, ci1 (2023-12-10, 112 days) in iAMT3, and for c2 l4 (29 days) falls in iAMT0 and
		// l3 in iAMT1. C01's balance is 1000 − 400 + 300 = 900.
		Host.Result r = run("submit", "AcctCheckAgeAnalPlugin", AGE);
		List<Map> rows = (List<Map>) r.form.getWidgetValue("zlfxGrid");
		assertEquals("900.00", rows.get(0).get("iBalAMT"));
		assertEquals("1,000.00", rows.get(0).get("iAMT2"));
		assertEquals("-400.00", rows.get(0).get("iAMT1"));
		assertEquals("300.00", rows.get(0).get("iAMT3"));
		assertEquals("-200.00", rows.get(1).get("iAMT0"));
		assertEquals("500.00", rows.get(1).get("iAMT1"));
		// A check of 100 on l1 dated after the end date. The print below still shows 1,000.00 in
		// iAMT2.
		db.update("insert into GL_AcctCheck (cGUID, iCheckNo, cEntryGUID, dCheckDate, iCheckAMT, iCheckAMT_F) values ('k', 9, 'l1', '2024-04-02', 100, 100)");
		db.update("update GL_VoucherLine set iCheckAMT = 100, iCheckAMT_F = 100 where cGUID = 'l1'");
		// Print runs through SimplePrintPlugin, which takes the analysis plugin under -Mq and
		// receives its SQL ids again with the q/ prefix.
		r = run("submit", "SimplePrintPlugin", AGE, "-Mq=" + PKG + "AcctCheckAgeAnalPlugin", "-Pq/kmSqlid=" + SQL + "age_km", "-Pq/bzSqlid=" + SQL
				+ "filter_getBz", "-Pq/hsxmSqlid=" + SQL + "filter_getHsxmlx", "-Pq/checkAgeSqlid=" + SQL + "age_checkAge");
		assertTrue(String.valueOf(((Map) r.form.getReturn()).get("data")).contains("<field name=\"iAMT2\">1,000.00</field>"));
		r = run("submit", "AcctCheckAgePrintPlugin", AGE, "hsxm=[{\"cHsxmlx\":\"客户\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\"}]");
		assertTrue(String.valueOf(((Map) r.form.getReturn()).get("data")).contains("<field name=\"iAMT1\">500.00</field>"));
	}

	@Test
	public void ageBandSettings() {
		// A band row whose cBeginEndDay is not a day range is rejected with false. A row with only
		// iTotalDay 120 is accepted and marked iNewFlag 1.
		assertEquals(Boolean.FALSE, Host.run("before-each", PKG + "CheckAgeBeforeSaveLinePlugin", "row={\"cBeginEndDay\":\"x\"}").answers.get(0));
		Host.Result r = Host.run("before-each", PKG + "CheckAgeBeforeSaveLinePlugin", "row={\"iTotalDay\":120}");
		assertEquals(1, ((Map) r.bus.get("row")).get("iNewFlag"));
		// After saving, only the row marked iNewFlag gets an updateRow command carrying its cGUID.
		r = Host.run("submit", PKG + "CheckAgeAfterSavePlugin", "gridZlqj=[{\"GRID_ROWID\":\"3\",\"cGUID\":\"k9\",\"iNewFlag\":1},{\"GRID_ROWID\":\"1\",\"cGUID\":\"g1\"}]");
		assertEquals("[command PT.wid('gridZlqj').updateRow('3',{cGUID=k9});]", r.form.getRecords().toString());
		List<Map> bands = (List<Map>) Host.run("result", PKG + "CheckAgeAfterSearchPlugin", "sqlid=" + SQL + "age_checkAge").answers.get(0);
		// The search result adds a fourth, open-ended band after the three stored ones.
		assertEquals("90天以上", bands.get(3).get("cBeginEndDay"));
	}

	@Test
	public void statementCarriesTheOpeningBalance() {
		String[] stmt = { "-PsiStmt=" + SQL + "stmt_stmt", "-PsiKm=" + SQL + "stmt_km", "-PsiInitBal=" + SQL + "stmt_initBal", "-Psiuncheck_init=" + SQL + "stmt_uncheck_init",
				"-Psiuncheck=" + SQL + "stmt_uncheck", "cAccount=112201", "cCurGUID=cur1", "acctYear=2024", "acctPer=2", "acctYearTo=2024", "acctPerTo=3",
				"noTransfer=true", "gatherByTranNo=false", "hsxm=[{\"cHsxmlx\":\"客户\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\",\"cHsxmCode\":\"C01\"}]" };
		// The init plugin fills acctYear from the current period, which is 2024.
		assertEquals("2024", String.valueOf(Host.run("create", PKG + "AcctStmtInitPlugin", "-Psqlid=" + SQL + "acctStmt_getCurMonth").form.getWidgetValue("acctYear")));
		List<Map> rows = (List<Map>) run("submit", "AcctStmtSearchPlugin", stmt, "range=all").form.getWidgetValue("stmtGrid");
		assertEquals("期初余额", rows.get(0).get("cSummary"));
		// The opening for periods 2 to 3 is ci1's 300 plus January's 1000 from l1, giving 1300.
		// After l2's 400 the balance is 900.
		assertEquals("1,300.00", rows.get(0).get("iBalanceAMT"));
		assertEquals("900.00", rows.get(1).get("iBalanceAMT"));
		rows = (List<Map>) run("submit", "AcctStmtSearchPlugin", stmt, "range=noCheck").form.getWidgetValue("stmtGrid");
		assertEquals("1,300.00", rows.get(0).get("iBalanceAMT"));
		assertTrue(run("submit", "AcctStmtPrintPlugin", stmt, "range=all").error == null);
	}

	@Test
	public void ageingWithoutBusinessModeTakesOpeningBalancesAndOldItems() {
		// Preferences are read from system properties here. The finally block clears them so the
		// other tests run with the defaults.
		System.setProperty("prefer.GL_Param_UseCussent", "n");
		System.setProperty("prefer.GL_Param_IsIniCheckDetail", "n");
		try {
			// A January book opening of 100 for c1 on this account.
			db.update("insert into GL_AssistBook (cGUID, iYear, iMonth, cAcctGUID, cCurGUID, cCustGUID, iInitAMT, iInitAMT_F, iStatus) values ('ab1', 2024, 1, 'a112201', 'cur1', 'c1', 100, 100, 1)");
			String[] age = AGE.clone();
			// Moves the end date to 2024-05-31, so l1 is 147 days old and falls into iAMT3 with
			// 1,000.00.
			age[7] = "dEndDate=2024-05-31";
			Host.Result r = run("submit", "AcctCheckAgeAnalPlugin", age);
			assertNull(r.error);
			assertEquals("1,000.00", ((List<Map>) r.form.getWidgetValue("zlfxGrid")).get(0).get("iAMT3"));
			r = run("submit", "AcctCheckAgePrintPlugin", age);
			assertNull(r.error);
			assertTrue(String.valueOf(((Map) r.form.getReturn()).get("data")).contains("<field name=\"iAMT3\">1,000.00</field>"));
		} finally {
			System.clearProperty("prefer.GL_Param_UseCussent");
			System.clearProperty("prefer.GL_Param_IsIniCheckDetail");
		}
	}

	@Test
	public void searchesRunWithoutItemTypes() {
		// The item-type list has one entry with an empty type name. The searches, checks and lists
		// must still run and return the same row counts.
		String none = "hsxm=[{\"cHsxmlx\":\"\"}]";
		Host.Result r = Host.run("submit", PKG + "AcctCheckSearchPlugin", "-Psqlid=" + SQL + "search_items", "-PsqlidCur=" + SQL + "search_cur", "cAccount=112201",
				"cCurGUID=cur1", "orderby=dTranDate", "noTransfer=true", none);
		assertNull(r.error);
		assertEquals(3, ((List) r.form.getWidgetValue("dhxGrid")).size());
		run("submit", "AcctCheckPlugin", CHECK, "-Pflag=1", DHX, HX);
		String[] mng = { "-PsiSearch=" + SQL + "mng_search", "-PsiCntBal=" + SQL + "mng_cntBal", "-PsiPrecision=" + SQL + "mng_precision", "cAccount=112201", none };
		r = run("submit", "AcctCheckMngSearchPlugin", mng);
		assertNull(r.error);
		assertEquals(3, ((List) r.form.getWidgetValue("gridYhx")).size());
		assertNull(run("submit", "AcctCheckMngPrintPlugin", mng).error);
	}

	@Test
	public void statementRowWithAShortSummaryKeepsItsOwnBalance() {
		// l2's summary is set to 本期. The row below must still show the running balance 300 + 1000
		// − 400 = 900.
		db.update("update GL_VoucherLine set cSummary = '本期' where cGUID = 'l2'");
		String[] stmt = { "-PsiStmt=" + SQL + "stmt_stmt", "-PsiKm=" + SQL + "stmt_km", "-PsiInitBal=" + SQL + "stmt_initBal", "-Psiuncheck_init=" + SQL + "stmt_uncheck_init",
				"-Psiuncheck=" + SQL + "stmt_uncheck", "cAccount=112201", "cCurGUID=cur1", "acctYear=2024", "acctPer=1", "acctYearTo=2024", "acctPerTo=3",
				"noTransfer=true", "gatherByTranNo=false", "range=all", "hsxm=[{\"cHsxmlx\":\"客户\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\",\"cHsxmCode\":\"C01\"}]" };
		List<Map> rows = (List<Map>) run("submit", "AcctStmtSearchPlugin", stmt).form.getWidgetValue("stmtGrid");
		assertEquals("本期", rows.get(4).get("cSummary"));
		assertEquals("900.00", rows.get(4).get("iBalanceAMT"));
	}
}
