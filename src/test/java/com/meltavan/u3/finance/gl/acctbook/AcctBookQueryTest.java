/*
 * Runs the account book query plugins through BookRows.run against the sample account set that
 * BookRows.load prepares, and checks the rows they return. Most assertions are worked totals of
 * the sample data, read with the BookRows helpers, so changing a sample row can move many of them.
 * Tests that change shared rows (CO_SysInit, pl_data_set, vouchers, book settings, GL_AssistBook)
 * put them back in finally blocks, because every test in the class reads the same database.
 * Refused filters are checked by the class of the error, or by the alert written into the form's
 * records.
 */
package com.meltavan.u3.finance.gl.acctbook;

import static com.meltavan.u3.finance.gl.acctbook.BookRows.find;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.num;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.rows;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.SessUtil;

/** The account book queries (006) on the sample account set. */
public class AcctBookQueryTest {
	/**
	 * Sets only the start year; each query adds its own months and end year.
	 */
	private static final String PERIOD = "sYear=2024";
	/**
	 * Item type lists as JSON. Each entry names the voucher line column that holds the item, the
	 * table of items and the type's label. The customer list is reused under the grid key further
	 * down.
	 */
	private static final String HSXM_CUST = "hsxm=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\",\"cHsxmlx\":\"客户\"}]";
	private static final String HSXM_DEPT = "hsxm=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cDeptGUID\",\"cHsxmTName\":\"CM_Department\",\"cHsxmlx\":\"部门\"}]";

	@BeforeClass
	public static void loadRows() throws Exception {
		BookRows.load("AcctBookQueryTest");
	}

	@Test
	public void filterDialogGivesPeriodsAndDatesOfTheCurrentPeriod() {
		Host.Result r = run("create", "basic.FilterCreatePlugin", "-PgetMonthFromYearSqlid=finance_gl_acctbook_period.select_month",
				"-PgetCurDateSqlid=1", "-PgetItemsSqlid=finance_gl_acctbook_setup.items", "-Pcontrol=true");
		assertNull(r.error);
		// The filter opens on month 3, the current period of the sample set, with the first day of
		// that period as its start date and the start of the year as its opening date.
		assertEquals("3", r.form.getWidgetValue("sMonth"));
		assertEquals("2024-03-01", r.form.getWidgetValue("startDate"));
		assertEquals("2024-01-01", r.form.getWidgetValue("iInitDate"));
		// the item types get the data-right reference (control=true)
		Map cust = find((List<Map>) r.form.getWidgetValue("hsxm"), "cHsxmTName", "CM_Customer");
		assertEquals("finance_gl_acctbook_itemrefer", cust.get("cHsxmUIName"));
	}

	@Test
	public void dateCheckRefusesADateBeforeTheOpeningPeriod() {
		// A start date in month 2 is inside the books, and its month comes back as Short 2. A date
		// in the year before the opening period raises a BusinessException, and the refresh plugin
		// shows an alert instead.
		Host.Result ok = run("submit", "basic.CheckDatePlugin", "startDate=2024-02-10", "endDate=2024-03-31");
		assertEquals(Short.valueOf((short) 2), ok.form.getWidgetValue("sDateMonth"));
		Host.Result before = run("submit", "basic.CheckDatePlugin", "startDate=2023-12-05", "endDate=2024-03-31");
		assertTrue(before.error instanceof BusinessException);
		Host.Result refresh = run("submit", "basic.RefreshDatePlugin", "startDate=2023-12-05");
		assertTrue(refresh.form.getRecords().contains("command alert('所选日期超过预置范围');"));
	}

	@Test
	public void initCheckShowsTheFormOnlyWhenTheBooksAreInitialised() {
		// When the books are initialised, the form records state initialize. Once iInitState is 0,
		// the first record is the 请先结束初始化 message, and the finally block sets 1 again for the
		// other tests.
		assertTrue(run("create", "basic.CheckInitPlugin").form.getRecords().contains("state initialize"));
		DbSvr.getDbService(null).update("update CO_SysInit set iInitState = 0", new Object[0]);
		try {
			assertTrue(run("create", "basic.CheckInitPlugin").form.getRecords().get(0).contains("请先结束初始化"));
		} finally {
			DbSvr.getDbService(null).update("update CO_SysInit set iInitState = 1", new Object[0]);
		}
	}

	@Test
	public void pickersFilterByCodeItemTypeAndDataRight() {
		// code=66 with the item type ending in 2 leaves two accounts, whose item names read 部门.
		List<Map> accts = rows(run("submit", "basic.AcctGridFetcher", "code=66", "acctItemType=000000000000000002"), "s");
		assertEquals(2, accts.size());
		assertEquals("部门", accts.get(0).get("acctItemNames"));
		// The refer for 华南 matches a single customer, whose value is C2.
		List<Map> custs = (List<Map>) run("refer", "basic.ReferValueFetcher", "-PtableKey=cHsxmTName", "cHsxmTName=CM_Customer", "value=华南").answers.get(0);
		assertEquals(1, custs.size());
		assertEquals("C2", custs.get(0).get("value"));
		// A data-right row for U0001 that limits cAcctGUID to A100201. The value is quoted SQL
		// text. With it, the bank account list shrinks to one and account 1001 fails the check; it
		// is deleted in the finally block.
		DbSvr.getDbService(null).update("insert into pl_data_set values ('ASJQX', 'U0001', 'cAcctGUID', ?)", new Object[] { "'A100201'" });
		try {
			List<Map> banks = (List<Map>) run("options", "basic.DataRightSqlValueGetter", "-Psqlid=finance_gl_acctbook_daily.getBankAccount").answers.get(0);
			assertEquals(1, banks.size());
			assertEquals("false", run("submit", "basic.DataRightCheck", "-PacctCheck=true", "cAcctCode=1001").form.getReturn());
		} finally {
			DbSvr.getDbService(null).update("delete from pl_data_set", new Object[0]);
		}
	}

	@Test
	public void generalLedgerRollsMonthsForwardAndAddsUnpostedOnlyOnRequest() {
		// Cash 1001 over months 1 to 3: the first row ends at 1000, and the last row ends at 600
		// with credits of 900.
		List<Map> cash = rows(run("submit", "zz.QueryPlugin", "pt_control_action=filter", "cAcctCode=1001", PERIOD, "sMonth=1", "eYear=2024",
				"eMonth=3", "include=0"), "zzgrid");
		assertEquals(1000, num(cash.get(0), "iEndAMT"), 0);
		assertEquals(600, num(cash.get(cash.size() - 1), "iEndAMT"), 0);
		assertEquals(900, num(cash.get(cash.size() - 1), "iCreditAMT"), 0);
		List<Map> withUnposted = rows(run("submit", "zz.QueryPlugin", "pt_control_action=filter", "cAcctCode=1122", PERIOD, "sMonth=3",
				"eYear=2024", "eMonth=3", "include=0"), "zzgrid");
		List<Map> postedOnly = rows(run("submit", "zz.QueryPlugin", "pt_control_action=filter", "cAcctCode=1122", PERIOD, "sMonth=3",
				"eYear=2024", "eMonth=3", "include=1"), "zzgrid");
		// With include=0 the balance of 1122 is 2060, and with include=1 it is 2200. The
		// difference of 140 is the credit of unposted vouchers, which only include=0 adds.
		assertEquals(2060, num(withUnposted.get(withUnposted.size() - 1), "iEndAMT"), 0);
		assertEquals(2200, num(postedOnly.get(postedOnly.size() - 1), "iEndAMT"), 0);
		// Without cAcctCode, the error message holds noacct.
		assertTrue(run("submit", "zz.QueryPlugin", "pt_control_action=filter", PERIOD).error.getMessage().contains("noacct"));
	}

	@Test
	public void itemReferReadsOnlyTheTableOfAnItemType() {
		// The SQL keeps the word tableName, and cHsxmTName names the item table. CM_Customer with
		// code C02 returns a script that sets cell cCustGUID of row r1 to C2, while GL_Account is
		// refused with an IllegalArgumentException.
		String sql = "-PdataSql=select cGUID cCustGUID from tableName where cCode = ?";
		assertEquals("PT.wid('g').setCellValue('r1','cCustGUID','C2');",
				run("refer", "basic.GridValueFetcher", sql, "-PreferCols=cCustGUID", "grid=g", "rowid=r1", "code=C02", "cHsxmTName=CM_Customer").answers.get(0));
		Host.Result r = run("refer", "basic.GridValueFetcher", sql, "-PreferCols=cCustGUID", "grid=g", "rowid=r1", "code=1001", "cHsxmTName=GL_Account");
		assertTrue(r.error instanceof IllegalArgumentException);
	}

	@Test
	public void generalLedgerExportWritesAWorkbook() {
		// list maps each account code to its name. The export must leave a file that is not empty
		// at filePath.
		Host.Result r = run("submit", "zz.ZzExportAllPlugin", "pt_control_action=exportAll", "list={\"1001\":\"库存现金\"}", PERIOD, "sMonth=1",
				"eYear=2024", "eMonth=3", "include=0");
		assertNull(r.error);
		assertTrue(new File(r.form.getWidgetValue("filePath").toString()).length() > 0);
	}

	@Test
	public void detailLedgerKeepsARunningBalanceAndSplitsManyToManyLines() {
		// Cash in period 3: the opening row is 1200, then the cash line of V4 is split, giving 800
		// after 400 to 660202 and 600 after another 200, followed by the 本期合计 row.
		List<Map> rows = rows(run("submit", "mxz.MxzFilterPlugin", "pt_control_action=filter", "cAcctCode=1001", "radio1=period", "period=2024.3",
				"include=0", "showOppAcct=true"), "mxzgrid");
		assertEquals("期初余额", rows.get(0).get("cSummary"));
		assertEquals(1200, num(rows.get(0), "iEndAMT"), 0);
		// the cash line of voucher V4 (two opposite accounts) is split into one row per opposite line
		assertEquals("660202 差旅费", rows.get(1).get("OppAcctName"));
		assertEquals(800, num(rows.get(1), "iEndAMT"), 0);
		assertEquals(600, num(rows.get(2), "iEndAMT"), 0);
		assertEquals("本期合计", rows.get(3).get("cSummary"));
		// By date on 1002 with showOppAccName=0, the opposite account shows as its code only, and
		// a 本日合计 row follows the day's lines.
		List<Map> byDate = rows(run("submit", "mxz.MxzFilterPlugin", "pt_control_action=filter", "cAcctCode=1002", "radio1=byDate",
				"startDate=2024-03-01", "endDate=2024-03-31", "include=0", "showOppAccName=0"), "mxzgrid");
		assertEquals("1122", byDate.get(1).get("OppAcctName"));
		assertEquals("本日合计", byDate.get(2).get("cSummary"));
	}

	@Test
	public void balanceSheetBalancesAndShowsAssistRows() {
		// The 合计 row balances, with equal debit and credit, and a 资产小计 row is present.
		Host.Result r = run("submit", "balance.QueryBalancePlugin", "pt_control_action=query", "radio1=period", PERIOD, "sMonth=3",
				"eYear=2024", "eMonth=3", "include=0");
		List<Map> rows = (List<Map>) r.bus.get("queryResult");
		Map total = find(rows, "cAcctCode", "合计");
		assertEquals(num(total, "iDebitAMT"), num(total, "iCreditAMT"), 0);
		assertEquals("资产小计", find(rows, "cAcctCode", "资产小计").get("cAcctCode"));
		// showItemInfo adds item rows named [code]name, and C01 ends with a debit of 200.
		Host.Result items = run("submit", "balance.QueryBalancePlugin", "pt_control_action=query", "showItemInfo=true", "radio1=byPeriod",
				PERIOD, "sMonth=3", "eYear=2024", "eMonth=3", "include=0");
		Map c01 = find((List<Map>) items.bus.get("queryResult"), "cAcctName", "[C01]华东公司");
		assertEquals(200, num(c01, "iDebitEndAMT"), 0);
		// noShow2: accounts without movement are left out
		Host.Result moved = run("submit", "balance.QueryBalancePlugin", "pt_control_action=query", "radio1=period", PERIOD, "sMonth=3",
				"eYear=2024", "eMonth=3", "include=0", "noShow2=1", "maxLevel=1");
		// With maxLevel=1, 2202 may appear only if it has credit movement.
		for (Map row : (List<Map>) moved.bus.get("queryResult")) {
			assertTrue(!"2202".equals(row.get("cAcctCode")) || num(row, "iCreditAMT") != 0);
		}
	}

	@Test
	public void balanceSheetTakesAnItemsEarlierVouchersIntoItsOpening() {
		DbSvr db = DbSvr.getDbService(null);
		// Voucher V9 in month 3 debits 50 to A660201 for department D2, and the finally block
		// deletes it.
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cPosterGUID, iStatus) values "
				+ "('V9', 'VT1', '0009', '2024-03-28', 2024, 3, 'U0001', 1)", new Object[0]);
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cSummary, iDebitAMT, iCreditAMT, cDeptGUID) values "
				+ "('L9a', 'V9', 1, 'A660201', '招待', 50, 0, 'D2'), ('L9b', 'V9', 2, 'A1001', '招待', 0, 50, null)", new Object[0]);
		try {
			// 660201/D02 has no book row in March: its March voucher (50) is its opening in April, not April's movement
			Host.Result r = run("submit", "balance.QueryBalancePlugin", "pt_control_action=query", "showItemInfo=true", "radio1=byPeriod",
					PERIOD, "sMonth=4", "eYear=2024", "eMonth=4", "include=0");
			Map d02 = find((List<Map>) r.bus.get("queryResult"), "cAcctName", "[D02]销售部"); // 660201's row comes before 660202's
			// In April the 50 shows as opening debit, and the debit movement for April is 0.
			assertEquals(50, num(d02, "iDebitInitAMT"), 0);
			assertEquals(0, num(d02, "iDebitAMT"), 0);
		} finally {
			db.update("delete from GL_VoucherLine where cVouGUID = 'V9'", new Object[0]);
			db.update("delete from GL_Voucher where cGUID = 'V9'", new Object[0]);
		}
	}

	@Test
	public void dailyReportGivesTheDaysMovementAndBalance() {
		// On dDate, cash 1001 has credits of 600 and ends at 600, and bank 1002 ends at 20300.
		List<Map> rows = rows(run("submit", "dailyrep.QueryDailyRepPlugin", "pt_control_action=filter", "dDate=2024-03-12", "dailyrep=cash",
				"include=0"), "grid");
		Map cash = find(rows, "cAcctCode", "1001");
		assertEquals(600, num(cash, "iCreditAMT"), 0);
		assertEquals(600, num(cash, "iEndAMT"), 0);
		assertEquals(20300, num(find(rows, "cAcctCode", "1002"), "iEndAMT"), 0);
	}

	@Test
	public void assistBookMergesOpeningAndVouchersPerItem() {
		List<Map> rows = rows(run("submit", "assistBook.AssistBookFilterPlugin", "pt_control_action=query", HSXM_CUST, "cAcctCode=1122", PERIOD,
				"sMonth=3", "eYear=2024", "eMonth=3", "include=0"), "assistgrid");
		// Customers on 1122 in month 3: C01 ends at 200 and C02 at 1860, a total of 2060, as in
		// the general ledger.
		assertEquals(200, num(find(rows, "cCustCode", "C01"), "iEndAMT"), 0);
		assertEquals(1860, num(find(rows, "cCustCode", "C02"), "iEndAMT"), 0);
		// a parent account gets its sub-accounts' items
		List<Map> parent = rows(run("submit", "assistBook.AssistBookFilterPlugin", "pt_control_action=query", HSXM_DEPT, "cAcctCode=6602",
				PERIOD, "sMonth=2", "eYear=2024", "eMonth=3", "include=0"), "assistgrid");
		assertEquals("6602", find(parent, "cDeptCode", "D02").get("cAcctCode"));
		// The 累计 row of 6602 over months 2 and 3 ends at 900.
		assertEquals(900, num(find(parent, "GRID_COLUMNNUM", "累计"), "iEndAMT"), 0);
		// An unknown account, 9999, is refused with a BusinessException.
		assertTrue(run("submit", "assistBook.AssistBookFilterPlugin", HSXM_CUST, "cAcctCode=9999", PERIOD, "sMonth=3", "eYear=2024",
				"eMonth=3").error instanceof BusinessException);
	}

	@Test
	public void assistDetailLedgersListTheItemsLines() {
		List<Map> mxz = rows(run("submit", "assistmxz.AssistMxzFilterPlugin", "pt_control_action=query", HSXM_CUST, "cAcctCode=1122",
				"cCustCode=C02", "radio1=byDate", "startDate=2024-03-01", "endDate=2024-03-31", "include=0"), "assistmxzgrid");
		// C02 by date opens at 2000 and ends at 1860 after a credit of 140.
		assertEquals(2000, num(mxz.get(0), "iEndAMT"), 0);
		assertEquals(1860, num(mxz.get(1), "iEndAMT"), 0);
		List<Map> rev = rows(run("submit", "reveout.ReveOutDetailFilterPlugin", "-Pcontact=cust", "pt_control_action=query", HSXM_CUST,
				"cAcctCode=1122", "radio1=period", PERIOD, "sMonth=3", "eYear=2024", "eMonth=3", "include=0", "byAcct=true", "byAcctItem=true"),
				"assistgrid");
		// The 项目小计 row for C01 is 200.
		assertEquals(200, num(find(rev, "cSummary", "项目小计"), "iEndAMT"), 0);
		List<Map> bal = rows(run("submit", "reveout.ReveOutFilterPlugin", "-Pcontact=cust", "pt_control_action=query", HSXM_CUST,
				"minNum=1122", "maxNum=1122", PERIOD, "sMonth=3", "eYear=2024", "eMonth=3", "include=0", "byAcct=true"), "assistgrid");
		// The 科目小计 row for 1122 is 2060 = 200 + 1860.
		assertEquals(2060, num(find(bal, "cAcctCode", "科目小计"), "iEndAMT"), 0);
	}

	@Test
	public void contactDetailYearTotalsTakeTheOpeningYearAmountsOnce() {
		DbSvr db = DbSvr.getDbService(null);
		// Puts a year debit of 10 on C01's assist book row for March and adds an April voucher of
		// 5; the finally block undoes both.
		db.update("update GL_AssistBook set iYearDebitAMT = 10 where cGUID = 'AB1122_C1_3'", new Object[0]);
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cPosterGUID, iStatus) values "
				+ "('VY1', 'VT1', '0001', '2024-04-08', 2024, 4, 'U0001', 1)", new Object[0]);
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cSummary, iDebitAMT, iCreditAMT, cCustGUID) values "
				+ "('LY1a', 'VY1', 1, 'A1122', '赊销', 5, 0, 'C1')", new Object[0]);
		try {
			// C01 was debited 10 before March; March and April each end with a year total
			List<Map> rev = rows(run("submit", "reveout.ReveOutDetailFilterPlugin", "-Pcontact=cust", "pt_control_action=query", HSXM_CUST,
					"cAcctCode=1122", "radio1=period", PERIOD, "sMonth=3", "eYear=2024", "eMonth=4", "include=0", "byAcct=true"), "assistgrid");
			// The last year total is 15 = 10 + 5, so the year debit from before March is counted
			// once, not once for each month.
			assertEquals(15, num(rev.get(rev.size() - 1), "iDebitAMT"), 0);
		} finally {
			db.update("delete from GL_VoucherLine where cVouGUID = 'VY1'", new Object[0]);
			db.update("delete from GL_Voucher where cGUID = 'VY1'", new Object[0]);
			db.update("update GL_AssistBook set iYearDebitAMT = 0 where cGUID = 'AB1122_C1_3'", new Object[0]);
		}
	}

	@Test
	public void assistItemGridAddsUnpostedVouchers() {
		// The same customer list is passed under grid=, and with includevoucher=true 华南公司 ends at
		// 1860.
		List<Map> rows = rows(run("submit", "assistitem.GetGridDataPlugin", "-Psqlid=assistitem.grid", "-Pvouchersqlid=assistitem.voucher",
				"pt_control_action=query", HSXM_CUST.replace("hsxm=", "grid="), "minNum=1122", "iYear=2024", "iMonth=3", "eMonth=3",
				"includevoucher=true", "periodsubtotal=false", "assisttotal=false", "acctsubtotal=false", "displayprice=false",
				"ininot0period0=false", "displayall=true", "currency=RMB"), "grid");
		assertEquals(1860, num(find(rows, "cCustName", "华南公司"), "finalAMT"), 0);
		// The item type is given only by cHsxmlxGUID; over months 2 and 3, four rows carry a
		// customer code.
		List<Map> byPeriod = rows(run("submit", "assistitem.AssistItemFilterPlugin", "pt_control_action=query",
				"hsxm=[{\"assisttype\":\"1\",\"cHsxmlxGUID\":\"000000000000000001\"}]", "cAcctCode=1122", PERIOD, "sMonth=2", "eYear=2024",
				"eMonth=3", "include=0"), "assistgrid");
		assertEquals(4, byPeriod.stream().filter(m -> m.get("cCustCode") != null).count());
	}

	@Test
	public void amountsByPeriodSumToParentsAndTotal() {
		List<Map> rows = rows(run("submit", "expmxz.QueryPlugin", "pt_control_action=filter", "cAcctCodes=660201,660202", PERIOD, "sMonth=1",
				"eYear=2024", "eMonth=3", "typeRadio=debit", "include=0"), "list");
		// Both leaves are selected, so the parent 6602 sums them to 900 = 500 + 400. The sum row's
		// column for month 3 holds 600.
		assertEquals(900, num(find(rows, "cAcctCode", "6602"), "sumAMT"), 0);
		assertEquals(600, num(find(rows, "cAcctCode", "sum"), "20243AMT"), 0);
		// An empty list of accounts is refused with a BusinessException.
		assertTrue(run("submit", "expmxz.QueryPlugin", "cAcctCodes=").error instanceof BusinessException);
	}

	@Test
	public void amountsByPeriodFillASelectedParent() {
		List<Map> rows = rows(run("submit", "expmxz.QueryPlugin", "pt_control_action=filter", "cAcctCodes=6602,660201", PERIOD, "sMonth=1",
				"eYear=2024", "eMonth=3", "typeRadio=debit", "include=0"), "list");
		// When 6602 and only 660201 are chosen, 6602 holds 500, the total of 660201 alone, not
		// 900.
		assertEquals(500, num(find(rows, "cAcctCode", "6602"), "sumAMT"), 0);
	}

	@Test
	public void cashFlowStatisticsNetsInflowAndOutflow() {
		List<Map> rows = rows(run("submit", "cashflow.StatPlugin", "radio1=period", PERIOD, "sMonth=1", "eYear=2024", "eMonth=3",
				"includeinit=true"), "grid");
		Map total = find(rows, "item", "经营活动 合计");
		// The 经营活动 合计 row nets to 300 and is marked 流入.
		assertEquals(300, num(total, "moneyAMT"), 0);
		assertEquals("流入", total.get("direct"));
		List<Map> lines = rows(run("submit", "cashflow.CashFlowFilterPlugin", "pt_control_action=filter", "radio1=period", PERIOD, "sMonth=1",
				"eYear=2024", "eMonth=3", "include=0", "minNum=1001", "maxNum=1002"), "cashflowgrid");
		// The last grid row of the cash flow lines is 总计.
		assertEquals("总计", lines.get(lines.size() - 1).get("GRID_COLUMNNUM"));
		List<Map> assist = rows(run("submit", "cashflow.CashFlowPlugin", "pt_control_action=query", "radio1=period", PERIOD, "sMonth=1",
				"eYear=2024", "eMonth=3", HSXM_DEPT), "grid");
		// With the department list, the first row is D01.
		assertEquals("D01", assist.get(0).get("cDeptCode"));
	}

	@Test
	public void multiColumnBooksSpreadLinesOverTheirColumns() {
		List<Map> acct = rows(run("submit", "multiCol.QueryAcctMulColPlugin", "pt_control_action=filter", "cMulColGUID=MC1", PERIOD, "sMonth=2",
				"eYear=2024", "eMonth=3", "include=0"), "mulcolgrid");
		Map year = acct.get(acct.size() - 1);
		// MC1's year row spreads the debits over its columns: 500 for 660201 and 400 for 660202.
		assertEquals(500, num(year, "660201AMT"), 0);
		assertEquals(400, num(year, "660202AMT"), 0);
		List<Map> items = rows(run("submit", "multiCol.GetMulColBookPlugin", "pt_control_action=filter", "cMulColAcctBookGUID=MC2", PERIOD,
				"sMonth=3", "eYear=2024", "eMonth=3", "include=0"), "mulColGrid");
		// MC2 has a column per customer, and C01's column ends at 800.
		assertEquals(800, num(items.get(items.size() - 1), "C01AMT"), 0);
		// A book GUID that does not exist is refused with a BusinessException.
		assertTrue(run("submit", "multiCol.QueryAcctMulColPlugin", "cMulColGUID=NONE", PERIOD, "sMonth=2", "eYear=2024", "eMonth=3")
				.error instanceof BusinessException);
		List<Map> general = rows(run("submit", "multiGeneral.MultiGeneralFilterPlugin", "pt_control_action=query", "cMulColGUID=MC3", HSXM_DEPT,
				PERIOD, "sMonth=3", "eYear=2024", "eMonth=3", "include=0"), "assistgrid");
		// MC3 by department: D01 ends at 500.
		assertEquals(500, num(find(general, "cDeptCode", "D01"), "iEndAMT"), 0);
	}

	@Test
	public void multiColumnCreditColumnOpensWithAllItsAccounts() {
		DbSvr db = DbSvr.getDbService(null);
		// MC4 has one credit column (iDCDir -1) for A1002; the finally block removes it and its
		// line.
		db.update("insert into GL_MulColAcctBookSet (cGUID, cAcctGUID, cName, iAnalyMethod, iAccttoLevel, iTaxAccount, iStatus) values "
				+ "('MC4', 'A1002', '银行存款贷方多栏账', 1, 1, 0, 1)", new Object[0]);
		db.update("insert into GL_MulColAcctBookSetLine (cGUID, cMulColAcctBookGUID, cAcctGUID, cColCode, cColName, iDCDir, iNumber) values "
				+ "('MC4L1', 'MC4', 'A1002', '1002', '银行存款', -1, 1)", new Object[0]);
		try {
			List<Map> rows = rows(run("submit", "multiCol.QueryAcctMulColPlugin", "pt_control_action=filter", "cMulColGUID=MC4", PERIOD,
					"sMonth=2", "eYear=2024", "eMonth=3", "include=0"), "mulcolgrid");
			// the credit column 1002 opens with both sub-accounts, 100201 (12500) and 100202 (7000)
			assertEquals(-19500, num(find(rows, "cSummary", "期初余额"), "1002AMT"), 0);
		} finally {
			db.update("delete from GL_MulColAcctBookSetLine where cGUID = 'MC4L1'", new Object[0]);
			db.update("delete from GL_MulColAcctBookSet where cGUID = 'MC4'", new Object[0]);
		}
	}

	@Test
	public void downloadSendsAnExportedFileOnly() throws Exception {
		Host.Result export = run("submit", "zz.ZzExportAllPlugin", "pt_control_action=exportAll", "list={\"1001\":\"库存现金\"}", PERIOD, "sMonth=1",
				"eYear=2024", "eMonth=3", "include=0");
		String exported = export.form.getWidgetValue("filePath").toString();
		// The exported file comes back on the bus as a File under download.
		assertEquals(new File(exported), run("submit", "basic.DownLoadPlugin", "filePath=" + exported).bus.get("download"));
		// A temporary file that no export produced is refused: there is no download, and the
		// not-found alert is shown.
		File other = File.createTempFile("book", ".xls");
		other.deleteOnExit();
		Host.Result r = run("submit", "basic.DownLoadPlugin", "filePath=" + other);
		assertNull(r.bus.get("download"));
		assertTrue(r.form.getRecords().contains("js alert('文件不存在!');"));
	}

	@Test
	public void downloadAndSessionClearing() {
		// A path that does not exist gets the same 文件不存在 alert.
		assertTrue(run("submit", "basic.DownLoadPlugin", "filePath=/no/such/file.xls").form.getRecords().contains("js alert('文件不存在!');"));
		// Two session attributes. After ClearSessionPlugin, x must be gone.
		SessUtil.setAttribute("x", "1");
		SessUtil.setAttribute("y", "2");
		assertNull(run("submit", "util.ClearSessionPlugin").error);
		assertNull(SessUtil.getAttribute("x"));
	}
}
