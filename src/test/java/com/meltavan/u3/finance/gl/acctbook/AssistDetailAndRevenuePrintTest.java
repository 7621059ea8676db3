/*
 * Runs the assist detail ledger plugin and the assist print plugin through BookRows.run against an
 * in-memory H2 database that is loaded once per class from the shared sample script, plus a few
 * revenue-item rows inserted here. Each detail test submits a period or date range, an account
 * span, the column accounts and an item-type JSON, then reads the "assistgrid" rows to check
 * running end balances, directions and totals. The opening-balance test moves the GL opening month
 * and puts it back in a finally block, because the other tests share the same database. The print
 * test runs a preview first and passes the session and page count it returns into the page
 * request.
 */
package com.meltavan.u3.finance.gl.acctbook;

import static com.meltavan.u3.finance.gl.acctbook.BookRows.find;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.num;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.rows;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The project assist detail ledger with configurable SQL (multiGeneral.GetDetailPlugin) and the revenue item print. */
public class AssistDetailAndRevenuePrintTest {
	private static final String DETAIL = "multiGeneral.GetDetailPlugin";
	/**
	 * The SQL id for the detail rows is sent on every detail run, together with PERIOD_SQL.
	 */
	private static final String SQLS = "-PdetailSqlId=finance_gl_acctbook_setup.multiGeneralDetail";
	private static final String PERIOD_SQL = "-PperiodSqlId=finance_gl_acctbook_period.select_ym";
	/**
	 * This customer item-type filter is shared by the opening-balance runs, which add their own
	 * customer code bounds.
	 */
	private static final String CUST = "hsxm=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\",\"cHsxmlx\":\"客户\"}]";

	@BeforeClass
	public static void loadRows() throws Exception {
		// This must run first: it points db.url at an in-memory database named after this class
		// and runs the script, so the DbSvr fetched next sees the same data.
		BookRows.load("AssistDetailAndRevenuePrintTest");
		DbSvr db = DbSvr.getDbService(null);
		// Registers a revenue item type whose rows are kept in GL_ReveOutAcctType and keyed by the
		// CRevenueGUID column. Its name is the label that the print test expects as subjectLabel.
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cSQLTableName, cIDFieldName, iStatus) values "
				+ "('000000000000000017', '17', '收入', 'GL_ReveOutAcctType', 'CRevenueGUID', 1)", new Object[0]);
		// Adds two leaf revenue items. Only R1 gets a book row below, which is why the print
		// counts 2 accounts with noIni=false and 1 without.
		db.update("insert into GL_ReveOutAcctType (cGUID, cCode, cName, iLeaf, iStatus) values ('R1', '101', '税收收入', 1, 1), ('R2', '102', '非税收入', 1, 1)",
				new Object[0]);
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullName, cFullCode, iLevel, iLeaf, iBalanceDir, iTaxAccount, iStatus) values "
				+ "('A6001', '6001', '收入', '收入', '6001', 1, 1, -1, 0, 1)", new Object[0]);
		// March book row for A6001 with item R1, crediting 900. This is the row that keeps R1 in
		// the print while noIni is true.
		db.update("insert into GL_AssistBook (cGUID, iYear, iMonth, cAcctGUID, CRevenueGUID, iInitAMT, iDebitAMT, iCreditAMT) values "
				+ "('AB6001_R1_3', 2024, 3, 'A6001', 'R1', 0, 0, 900)", new Object[0]);
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cPosterGUID, iStatus) values "
				+ "('V6', 'VT1', '0004', '2024-03-25', 2024, 3, 'U0001', 1)", new Object[0]);
		// A posted March voucher whose credit line carries R1, so the printed page has a detail
		// line for item [101].
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cSummary, iDebitAMT, iCreditAMT, CRevenueGUID) values "
				+ "('L6a', 'V6', 1, 'A1001', '收税', 900, 0, null), ('L6b', 'V6', 2, 'A6001', '收税', 0, 900, 'R1')", new Object[0]);
	}

	@Test
	public void detailRunsTheBalanceOnFromTheOpeningOfEachAccountAndItem() {
		// March only, department items, accounts 6602.01 to 6602.02.
		List<Map> lines = rows(run("submit", DETAIL, SQLS, PERIOD_SQL, "radio=byPeriod", "sYear=2024", "sMonth=3", "eYear=2024", "eMonth=3",
				"include=true", "minNum=6602.01", "maxNum=6602.02", "colaccts=660201,660202",
				"hsxm=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cDeptGUID\",\"cHsxmTName\":\"CM_Department\",\"cHsxmlx\":\"部门\"}]"), "assistgrid");
		// 660201/D01: 300 booked in February, 200 in March
		Map office = find(lines, "cSummary", "文具");
		// February's 300 is carried in as the opening, so March's 200 brings the end balance to
		// 500 on the debit side.
		assertEquals(500, num(office, "iEndAMT"), 0);
		assertEquals("借", office.get("iEndDir"));
		assertEquals(400, num(find(lines, "cSummary", "出差"), "iEndAMT"), 0);
		assertEquals(600, num(find(lines, "cSummary", "合计"), "iDebitAMT"), 0);
	}

	@Test
	public void detailTakesThePeriodsOfBothYearsOfTheRange() {
		// The range runs from 2024-02 to 2025-01, so periods are read from both years. February's
		// purchase line shows up with its own 300 debit.
		List<Map> lines = rows(run("submit", DETAIL, SQLS, PERIOD_SQL, "radio=byPeriod", "sYear=2024", "sMonth=2", "eYear=2025", "eMonth=1",
				"include=true", "minNum=6602.01", "maxNum=6602.02", "colaccts=660201,660202",
				"hsxm=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cDeptGUID\",\"cHsxmTName\":\"CM_Department\",\"cHsxmlx\":\"部门\"}]"), "assistgrid");
		assertEquals(300, num(find(lines, "cSummary", "购办公用品"), "iDebitAMT"), 0);
		assertEquals(500, num(find(lines, "cSummary", "文具"), "iEndAMT"), 0);
	}

	@Test
	public void openingBalanceCountsUnpostedLinesOnlyWhenIncludedAndStartsAtALateOpeningPeriod() {
		// With unposted lines left out, C02's April opening is 2000. Including them gives 1860,
		// which is 140 lower.
		assertEquals(2000, num(opening("include=false", "sMonth=4", "eMonth=4", "cCustCode=C02", "cCustCodeTo=C02"), "iEndAMT"), 0);
		assertEquals(1860, num(opening("include=true", "sMonth=4", "eMonth=4", "cCustCode=C02", "cCustCodeTo=C02"), "iEndAMT"), 0);
		// A later opening month makes the opening start from February's book. The finally block
		// restores month 1 for the other tests.
		DbSvr.getDbService(null).update("update CO_SysInit set iInitMonth = 2", new Object[0]);
		try {
			// GL opened in February: C01's opening is February's 1000, less the 800 received on 03-05
			assertEquals(200, num(opening("include=false", "sMonth=4", "eMonth=4", "cCustCode=C01", "cCustCodeTo=C01"), "iEndAMT"), 0);
			// By-date run starting on 03-06, so everything before that date has to be folded into
			// the opening. The 收美元 line must still end at 1860.
			List<Map> byDate = rows(run("submit", DETAIL, SQLS, PERIOD_SQL, "radio=byDate", "startDate=2024-03-06", "startDateYear=2024",
					"startDateMonth=3", "endDate=2024-03-31", "include=true", "minNum=1122", "maxNum=1122", "colaccts=1122", CUST), "assistgrid");
			assertEquals(1860, num(find(byDate, "cSummary", "收美元"), "iEndAMT"), 0);
		} finally {
			DbSvr.getDbService(null).update("update CO_SysInit set iInitMonth = 1", new Object[0]);
		}
	}

	/**
	 * Builds a period-based customer detail run for 2024 with the caller's arguments appended, and
	 * asserts that exactly one row comes back. Callers therefore have to pick a month and customer
	 * where only the 期初余额 line is produced; that line is what gets returned.
	 */
	private static Map opening(String... more) {
		String[] a = { "submit", DETAIL, SQLS, PERIOD_SQL, "radio=byPeriod", "sYear=2024", "eYear=2024", "minNum=1122", "maxNum=1122",
				"colaccts=1122", CUST };
		List<Map> lines = rows(run(with(a, more)), "assistgrid");
		assertEquals(1, lines.size());
		return find(lines, "cSummary", "期初余额");
	}

	@Test
	public void revenueItemsPrintTheirAssistDetail() {
		String[] common = { "submit", "print.PrintAssistPlugin", "-Ptplcode=gl_print_assist",
				"-Pparam=sYear:sYear;sMonth:sMonth;eYear:eYear;eMonth:eMonth;radio1:radio1;Account:Account;cAcctCode:cAcctCode",
				"-Pturnposition=cSummary", "-Ppagination=iDebitAMT:sum;iCreditAMT:sum;iEndAMT:balance", "-Pdetailsign=cVouGUID",
				"pt_control_action=accountprint", "sYear=2024", "sMonth=3", "eYear=2024", "eMonth=3", "include=0", "radio1=period", "Account=6001",
				"cAcctCode=6001", "item=reve", "noIni=true" };
		// The preview step returns a map holding printsess and printpages, and the page request
		// must send both back with the page number.
		Map preview = (Map) run(with(common, "pt_control_printview=1")).form.getReturn();
		assertEquals("收入", preview.get("subjectLabel"));
		Host.Result page = run(with(common, "pt_control_printviewAfter=1", "pt_control_printsess=" + preview.get("printsess"),
				"pt_control_printpages=" + preview.get("printpages"), "pt_control_printcurpage=1"));
		String xml = (String) ((Map) page.form.getReturn()).get("data");
		// The page XML labels the item as the type name, then [code] and the item name.
		assertTrue(xml, xml.contains("收入：[101]税收收入"));
		// all leaf items (noIni not true) or only those with book rows of the account
		assertEquals(2, ((Map) run(with(common, "noIni=false")).form.getReturn()).get("printaccountnum"));
		assertEquals(1, ((Map) run(common).form.getReturn()).get("printaccountnum"));
	}

	/**
	 * Joins two argument arrays into a new one without changing either. For example, {"a"} with
	 * "b" gives {"a", "b"}.
	 */
	private static String[] with(String[] a, String... more) {
		String[] all = new String[a.length + more.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(more, 0, all, a.length, more.length);
		return all;
	}
}
