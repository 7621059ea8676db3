/*
 * Runs the detail-ledger plugins over one supplier's bills and payments. The result hook turns the
 * rows into an opening row, a block for each calendar month closed by a subtotal, and a closing
 * total, and each of these carries the running balance. SetBeginningBalanceLowerDate lifts the
 * lower date to 2024-01-01, GetSheetHeadInfoPlugin fills the party header, and ExportExcelPlugin
 * writes the same ledger and the supplier's invoice materials to an .xls file that a later
 * download call returns. All tests share one in-memory database and one web root under target, so
 * exported files persist from one test to the next.
 */
package com.meltavan.u3.business.ap.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The AP/AR detail ledger (往来明细表): query hooks, header and the Excel export (004). */
public class DetailLedgerTest {
	private static final String PKG = "com.meltavan.u3.business.ap.report.plugin.";
	/**
	 * The ledger query for S1 over the first quarter of 2024.
	 */
	private static final String[] LEDGER = { "result", PKG + "ARPSheetUtilPlugin", "sqlid=new_ar.balance_sheet", "cFlag=AP", "cSupGUID=S1",
			"dDateLower=2024-01-01", "dDateUpper=2024-03-31" };
	/**
	 * Web root for the exports; the tests read the files back from an export folder beneath it.
	 */
	private static final File WEB = new File("target/DetailLedgerTest-web");

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:DetailLedgerTest");
		// Set together with the database URL, before the first DbSvr lookup.
		System.setProperty("web.root", WEB.getPath());
		DbSvr db = DbSvr.getDbService(null);
		db.update("insert into CM_Supplier (cGUID, cCode, cName, cAddTel) values ('S1', 'S001', 'East', 'Road 1 021-1234')");
		db.update("insert into CA_SettleMode (cGUID, cCode, cName) values ('SM1', '01', 'Cash')");
		// B0 predates the range and so feeds only the opening balance; B1 is the only bill with a
		// settlement mode.
		db.update("insert into Ap_ApVoucher (cGUID, cFlag, cVouCode, dVouDate, cSupGUID, iPayableAMT, cSettleTypeGUID) values "
				+ "('B1', 'AP', 'YF1', '2024-03-20', 'S1', 1000, 'SM1'), ('B2', 'AP', 'YF2', '2024-02-15', 'S1', 500, null), "
				+ "('B4', 'AP', 'YF4', '2024-01-10', 'S1', 200, null), ('B0', 'AP', 'YF0', '2023-11-10', 'S1', 70, null)");
		// P0 predates the range, which gives an opening of 70 - 120 = -50; P2 falls on the same
		// day as bill B2.
		db.update("insert into AP_Payment (cGUID, cFlag, cVouCode, dVouDate, cSupGUID, iPayAMT) values "
				+ "('P1', 'AP', 'FK1', '2024-03-25', 'S1', 400), ('P0', 'AP', 'FK0', '2023-12-20', 'S1', 120), ('P2', 'AP', 'FK2', '2024-02-15', 'S1', 500)");
		// Initial year and month 2024/1 with a period that starts 2024-01-01: the lower-date test
		// expects this date as the floor.
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iInitYear, iInitMonth) values ('I1', 'SC', 2024, 1)");
		db.update("insert into GL_Period (cGUID, iYear, iMonth, dBeginDate, dEndDate, iLeaf) values ('PD1', 2024, 1, '2024-01-01', '2024-01-31', 1)");
		// kg has precision 2, which shows in the material sheet's quantity of 12.50.
		db.update("insert into CM_Unit (cGUID, cName, iPrecision) values ('U1', 'kg', 2)");
		db.update("insert into CM_Material (cGUID, cCode, cName, cSpec) values ('M1', 'M001', 'Steel', 'Q235')");
		db.update("insert into PU_Invoice (cGUID, cInvCode, dInvDate, cSupGUID) values ('PI1', 'CG1', '2024-03-18', 'S1')");
		db.update("insert into PU_InvoiceLine (cGUID, cHeadGUID, cMatGUID, cMUnitGUID, iUnitQTY, iTotal) values ('PL1', 'PI1', 'M1', 'U1', 12.5, 900)");
	}

	/**
	 * Strips trailing zeros so that amounts compare as plain text; for example, 150.00 becomes
	 * 150.
	 */
	private static String amt(Object v) {
		return v == null ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
	}

	@Test
	public void ledgerGetsOpeningRowMonthlySubtotalsTotalAndRunningBalance() {
		// Ten rows expected: the opening, then January, February and March each closed by a
		// subtotal, then the total.
		Host.Result r = Host.run(LEDGER);
		assertNull(r.error);
		List<Map> rows = (List<Map>) r.answers.get(0);
		StringBuilder sb = new StringBuilder();
		for (Map row : rows) {
			sb.append(row.get("cBillTypeCode")).append(' ').append(row.get("cVouCode")).append(' ').append(amt(row.get("iBalanceAMT"))).append(';');
		}
		// opening -50 (bill 70 less payment 120); February's bill and payment; subtotals and total carry the balance
		assertEquals("000 null -50;086 YF4 150;subTotal null 150;087 FK2 -350;086 YF2 150;subTotal null 150;"
				+ "086 YF1 1150;087 FK1 750;subTotal null 750;total null 750;", sb.toString());
		// The total row's debit is the three bills in range: 200 + 500 + 1000 = 1700.
		assertEquals("1700", amt(rows.get(9).get("iDebitAMT")));
		// Row 6 is bill YF1, the only bill whose settlement mode, Cash, is set.
		assertEquals("Cash", rows.get(6).get("cSettleName"));
		// The header sums carry thousands separators; 1,650 equals 1700 plus the opening -50, and
		// 1,650 less the 900 paid gives the balance of 750.
		assertEquals("1,650.00", r.form.getWidgetValue("iDebitAMTSum"));
		assertEquals("900.00", r.form.getWidgetValue("iCreditAMTSum"));
		assertEquals("750.00", r.form.getWidgetValue("iBalanceAMT"));

		// zero=1 leaves out the rows whose debit less credit is nought
		String nought = "rows=[{\"cBillTypeCode\":\"086\",\"dVouDate\":\"2024-02-01\",\"iDebitAMT\":5.5,\"iCreditAMT\":5.5}]";
		// Without the zero flag the balanced row stays, giving the opening, the row, its subtotal
		// and the total; with zero=1 only the opening and the total remain.
		assertEquals(4, ((List) Host.run("result", PKG + "ARPSheetUtilPlugin", "zero=0", nought).answers.get(0)).size());
		assertEquals(2, ((List) Host.run("result", PKG + "ARPSheetUtilPlugin", "zero=1", nought).answers.get(0)).size());
	}

	@Test
	public void monthsOfTwoYearsGetTheirOwnSubtotalsInDateOrder() {
		// Rows passed in directly: December 2023, January 2024 and December 2024.
		String rows = "rows=[{\"cBillTypeCode\":\"086\",\"cVouCode\":\"YF1\",\"dVouDate\":\"2023-12-20\",\"iDebitAMT\":100.5},"
				+ "{\"cBillTypeCode\":\"087\",\"cVouCode\":\"FK1\",\"dVouDate\":\"2024-01-05\",\"iCreditAMT\":40.5},"
				+ "{\"cBillTypeCode\":\"086\",\"cVouCode\":\"YF2\",\"dVouDate\":\"2024-12-10\",\"iDebitAMT\":10.5}]";
		StringBuilder sb = new StringBuilder();
		for (Map row : (List<Map>) Host.run("result", PKG + "ARPSheetUtilPlugin", rows).answers.get(0)) {
			sb.append(row.get("cBillTypeCode")).append(' ').append(row.get("cVouCode")).append(' ').append(amt(row.get("iBalanceAMT"))).append(';');
		}
		// With no party or dates the opening is 0; December 2023 and December 2024 get separate
		// subtotals, and the balance runs 100.5, then 100.5 - 40.5 = 60, then 60 + 10.5 = 70.5.
		assertEquals("000 null 0;086 YF1 100.5;subTotal null 100.5;087 FK1 60;subTotal null 60;086 YF2 70.5;subTotal null 70.5;total null 70.5;",
				sb.toString());
	}

	@Test
	public void lowerDateIsNeverBeforeTheStartAndHeadShowsTheParty() {
		// A lower date before 2024-01-01 is moved up to it; the check looks only at the leading
		// date text.
		Host.Result r = Host.run("before-query", PKG + "SetBeginningBalanceLowerDate", "dDateLower=2023-06-01", "sql=select 1");
		assertTrue(r.bus.get("dDateLower").toString().startsWith("2024-01-01"));
		// Without a lower date, 2024-01-01 is used.
		r = Host.run("before-query", PKG + "SetBeginningBalanceLowerDate", "sql=select 1");
		assertTrue(r.bus.get("dDateLower").toString().startsWith("2024-01-01"));
		// A later lower date is kept as the same string.
		r = Host.run("before-query", PKG + "SetBeginningBalanceLowerDate", "dDateLower=2024-02-01", "sql=select 1");
		assertEquals("2024-02-01", r.bus.get("dDateLower"));

		// The AP head for S1 reads the supplier's name and address-phone.
		r = Host.run("submit", PKG + "GetSheetHeadInfoPlugin", "-PsqlID=new_ar.balance_sheet_head", "cFlag=AP", "cSupGUID=S1");
		assertEquals("East", r.form.getWidgetValue("cName"));
		assertEquals("Road 1 021-1234", r.form.getWidgetValue("cAddTel"));
		// S1 exists only as a supplier, so the AR head finds nothing and writes no record.
		r = Host.run("submit", PKG + "GetSheetHeadInfoPlugin", "-PsqlID=new_ar.balance_sheet_head", "cFlag=AR", "cSupGUID=S1");
		assertTrue(r.form.getRecords().isEmpty());
	}

	/**
	 * Exports the ledger of S1 for the first quarter; checkType 0 is the default layout and 1 the
	 * layout configured for the user.
	 */
	private static Host.Result export(String fileName, String checkType) {
		return Host.run("submit", PKG + "ExportExcelPlugin", "-PfileName=" + fileName, "-PmatSqlID=new_ar.balance_sheet_mat", "-ParpFlag=AP",
				"pt_control_action=dbexport", "arpSqlID=new_ar.balance_sheet", "cFlag=AP", "cSupGUID=S1", "dDateLower=2024-01-01",
				"dDateUpper=2024-03-31", "checkType=" + checkType);
	}

	/**
	 * Where the test looks for an exported file, below the web root.
	 */
	private static File file(String name) {
		return new File(WEB.getAbsolutePath() + File.separator + "export\\admin\\" + name);
	}

	@Test
	public void exportWritesTheLedgerAndItsMaterialsToExcel() throws Exception {
		Host.Result r = export("ledger.xls", "0");
		assertNull(r.error);
		Workbook wb = Workbook.getWorkbook(file("ledger.xls"));
		Sheet ledger = wb.getSheet(0);
		// jxl cells are addressed as (column, row); the title in row 0 is the file name without
		// .xls.
		assertEquals("ledger", ledger.getCell(4, 0).getContents());
		assertTrue(ledger.getCell(0, 1).getContents().startsWith("供应商编码:S001  供应商名称:East  地址电话:Road 1 021-1234  应付金额:1,650.00  实付金额:900.00  余额:750.00"));
		assertEquals("单据余额", ledger.getCell(7, 2).getContents());
		// Sheet rows run three behind the ledger rows, so sheet row 6 is ledger row 3, the
		// February payment, and column 7 gives its own amount as -500.00.
		assertEquals("-500.00", ledger.getCell(7, 6).getContents()); // the February payment
		// Sheet row 12 is the total, ledger row 9, and column 8 holds the running 750.00.
		assertEquals("750.00", ledger.getCell(8, 12).getContents());
		Sheet mat = wb.getSheet(1);
		// The single invoice line of S1: quantity at the unit's two decimals, and a price of 900 /
		// 12.5 = 72 at four decimals.
		assertEquals("Steel", mat.getCell(6, 1).getContents());
		assertEquals("12.50", mat.getCell(10, 1).getContents());
		assertEquals("72.0000", mat.getCell(11, 1).getContents());
		wb.close();

		// the columns the user set for the ledger form, in the user's order
		DbSvr.getDbService(null).update("insert into CM_FormatConfig (cGUID, cFormID, cPKID, iNumber, cItemGUID, cItemVName, iVisible) values "
				+ "('F1', 'business_a3scm_report_new_ap_balance_sheet_config_form', 'U0001', 1, 'iBalanceAMT', 'Balance', '1'), "
				+ "('F2', 'business_a3scm_report_new_ap_balance_sheet_config_form', 'U0001', 0, 'cVouCode', 'No.', '1'), "
				+ "('F3', 'business_a3scm_report_new_ap_balance_sheet_config_form', 'U0001', 2, 'iDebitAMT', 'Debit', '0')");
		assertNull(export("mine.xls", "1").error);
		wb = Workbook.getWorkbook(file("mine.xls"));
		ledger = wb.getSheet(0);
		// With checkType 1 the user's columns start at column 1, in iNumber order and under the
		// user's own names.
		assertEquals("No.", ledger.getCell(1, 2).getContents());
		assertEquals("Balance", ledger.getCell(2, 2).getContents());
		assertEquals("", ledger.getCell(3, 2).getContents()); // the hidden column
		// Sheet row 4 is the January bill YF4, with a balance of 150.
		assertEquals("YF4", ledger.getCell(1, 4).getContents());
		assertEquals("150.00", ledger.getCell(2, 4).getContents());
		wb.close();

		// A download action returns the file written earlier.
		r = Host.run("submit", PKG + "ExportExcelPlugin", "-PfileName=mine.xls", "pt_control_action=download");
		assertEquals(file("mine.xls"), r.bus.get("download"));
	}

	@Test
	public void exportToAFileNameWithoutExtensionFails() {
		// A file name with no extension makes the export fail with the plugin's message.
		Host.Result r = export("ledger", "0");
		assertEquals("导出文件失败!", r.error.getMessage());
		// Any other action writes no file and raises no error.
		r = Host.run("submit", PKG + "ExportExcelPlugin", "-PfileName=none.xls", "-PmatSqlID=new_ar.balance_sheet_mat", "pt_control_action=other");
		assertNull(r.error);
		assertFalse(file("none.xls").exists());
	}
}
