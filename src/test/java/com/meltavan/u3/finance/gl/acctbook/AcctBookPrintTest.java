/*
 * Runs the account book print plugins through BookRows.run, on the sample rows that BookRows.load
 * puts in place for this class. One print takes several calls that share a session key. A preview
 * call, or a first call, returns printsess and printpages. A later call that sends
 * pt_control_printsess and pt_control_printcurpage gets that page's XML in data, and
 * pt_control_printremove drops the stored pages. page() wraps the preview-then-page pair, and the
 * tests then look for the 承前页 and 过次页 rows and the totals carried across pages. Tests that add
 * vouchers or book settings delete them in finally blocks, because every test in the class reads
 * the same rows.
 */
package com.meltavan.u3.finance.gl.acctbook;

import static com.meltavan.u3.finance.gl.acctbook.BookRows.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.SessUtil;

/** The account book prints (006): preview, pages with 承前页/过次页 rows, session store and removal. */
public class AcctBookPrintTest {
	/**
	 * Arguments shared by the paged prints. -Pturnposition names the column that gets the 承前页 and
	 * 过次页 labels, -Ppagination says which amounts are summed and which are carried as a balance
	 * across a page break, and include=0 is passed with the year. One test overwrites the first
	 * element, so turnposition has to stay first.
	 */
	private static final String[] PAGED = { "-Pturnposition=cSummary", "-Ppagination=iDebitAMT:sum;iCreditAMT:sum;iEndAMT:balance",
			"-Pdetailsign=cVouGUID", "pt_control_action=accountprint", "sYear=2024", "eYear=2024", "include=0" };

	@BeforeClass
	public static void loadRows() throws Exception {
		// Loads the shared sample account set, passing this class's name.
		BookRows.load("AcctBookPrintTest");
	}

	/**
	 * Builds submit, the plugin, the common values and then the extra values, in that order.
	 */
	private static String[] args(String plugin, String[] common, String... more) {
		List<String> a = new ArrayList<String>(Arrays.asList("submit", plugin));
		a.addAll(Arrays.asList(common));
		a.addAll(Arrays.asList(more));
		return a.toArray(new String[0]);
	}

	/**
	 * Turns a plugin error into an AssertionError that carries the cause, so a failed call stops
	 * the test at once instead of failing later on a null form; otherwise it returns the form's
	 * return map.
	 */
	private static Map ret(Host.Result r) {
		if (r.error != null) {
			throw new AssertionError(r.error);
		}
		return (Map) r.form.getReturn();
	}

	/** Preview, then the given page; returns that page's XML. */
	private static String page(String plugin, String[] common, int page, String... more) {
		// The preview returns the session key and the page count, and the second call sends both
		// back with printviewAfter and the page wanted. The extra values go to both calls, so both
		// prepare the same print.
		Map preview = ret(run(args(plugin, common, concat(more, "pt_control_printview=1"))));
		String sess = (String) preview.get("printsess");
		Object pages = preview.get("printpages");
		Map after = ret(run(args(plugin, common, concat(more, "pt_control_printviewAfter=1", "pt_control_printsess=" + sess,
				"pt_control_printpages=" + pages, "pt_control_printcurpage=" + page))));
		return (String) after.get("data");
	}

	/**
	 * Returns a new array and leaves its input unchanged, which lets the tests reuse PAGED.
	 */
	private static String[] concat(String[] a, String... b) {
		List<String> l = new ArrayList<String>(Arrays.asList(a));
		l.addAll(Arrays.asList(b));
		return l.toArray(new String[0]);
	}

	@Test
	public void generalLedgerPrintsPagesWithBroughtForwardRows() {
		String[] common = concat(PAGED, "-Ptplcode=gl_print_general", "-Paccount=cAcctCode", "-Pparam=sYear:sYear;sMonth:sMonth;eYear:eYear;eMonth:eMonth",
				"sMonth=1", "eMonth=3", "minNum=1001", "maxNum=1001", "hasIni=true");
		// The general ledger puts the carry label into its zy column, so the first element,
		// PAGED's turnposition, is replaced in this copy.
		common[0] = "-Pturnposition=zy";
		// Page 2 must open with the 承前页 row, along with the report title and the company name.
		String xml = page("print.PrintGeneralPlugin", common, 2);
		assertTrue(xml, xml.contains("<field name=\"zy\">承前页</field>"));
		assertTrue(xml, xml.contains("<field name=\"title\">库存现金总账</field>"));
		assertTrue(xml, xml.contains("<field name=\"company\">示例公司</field>"));
	}

	@Test
	public void detailLedgerPrintCarriesTheBalanceToTheNextPage() {
		String[] common = concat(PAGED, "-Ptplcode=gl_print_detail", "-Paccount=cAcctCode",
				"-Pparam=sYear:sYear;sMonth:sMonth;eYear:eYear;eMonth:eMonth;radio1:radio1", "sMonth=1", "eMonth=3", "radio1=period",
				"minNum=1001", "maxNum=1001");
		// The detail ledger's page 1 must end with 过次页 and page 2 must open with 承前页, so the
		// balance moves from one page to the next.
		String first = page("print.PrintDetailPlugin", common, 1);
		assertTrue(first, first.contains("<field name=\"cSummary\">过次页</field>"));
		String second = page("print.PrintDetailPlugin", common, 2);
		assertTrue(second, second.contains("<field name=\"cSummary\">承前页</field>"));
	}

	@Test
	public void dailyJournalPrintTakesTheJournalAccounts() {
		String[] common = concat(PAGED, "-Ptplcode=gl_print_daily", "-Paccount=cAcctCode",
				"-Pparam=sYear:sYear;sMonth:sMonth;eYear:eYear;eMonth:eMonth;radio1:radio1", "sMonth=1", "eMonth=3", "radio1=period", "daily=cash");
		String xml = page("print.PrintDailyPlugin", common, 1);
		assertTrue(xml, xml.contains("库存现金"));
	}

	@Test
	public void balanceSheetPrintStoresThePagesInTheSessionUntilRemoved() {
		String[] common = { "-Ptplcode=gl_print_balance", "pt_control_action=accountprint", "sYear=2024", "sMonth=3", "eYear=2024", "eMonth=3",
				"radio1=period", "include=0" };
		// Even without printview, the first call stores the pages and returns the session key and
		// a page count of 2.
		Map init = ret(run(args("print.PrintBalancePlugin", common)));
		String sess = (String) init.get("printsess");
		assertEquals(2, init.get("printpages"));
		String xml = (String) ret(run(args("print.PrintBalancePlugin", common, "pt_control_printsess=" + sess, "pt_control_printcurpage=1")))
				.get("data");
		assertTrue(xml, xml.contains("<field name=\"title\">科目余额表</field>"));
		// printremove drops the stored pages, after which SessUtil returns null for the key.
		run(args("print.PrintBalancePlugin", common, "pt_control_printsess=" + sess, "pt_control_printremove=1"));
		assertNull(SessUtil.getAttribute(sess));
	}

	@Test
	public void balanceSheetAndMultiColumnPreviewsPrintTheirPages() {
		String[] balance = { "-Ptplcode=gl_print_balance", "pt_control_action=accountprint", "sYear=2024", "sMonth=3", "eYear=2024", "eMonth=3",
				"radio1=period", "include=0" };
		String sess = (String) ret(run(args("print.PrintBalancePlugin", balance, "pt_control_printview=1"))).get("printsess");
		String xml = (String) ret(run(args("print.PrintBalancePlugin", balance, "pt_control_printsess=" + sess, "pt_control_printcurpage=1")))
				.get("data");
		assertTrue(xml, xml.contains("<field name=\"title\">科目余额表</field>"));
		String[] mulcol = concat(PAGED, "-Ptplcode=gl_print_mulcol", "sMonth=2", "eMonth=3", "cMulColGUID=MC1", "cAccountGUID=GL", "cPatternGUID=1",
				"notFull=true");
		sess = (String) ret(run(args("print.PrintMulColPlugin", mulcol, "pt_control_printview=1"))).get("printsess");
		xml = (String) ret(run(args("print.PrintMulColPlugin", mulcol, "pt_control_printsess=" + sess, "pt_control_printcurpage=1"))).get("data");
		assertTrue(xml, xml.contains("<field name=\"title\">管理费用多栏账</field>"));
	}

	@Test
	public void assistDetailPrintsPerItem() {
		String[] common = concat(PAGED, "-Ptplcode=gl_print_assist",
				"-Pparam=sYear:sYear;sMonth:sMonth;eYear:eYear;eMonth:eMonth;radio1:radio1;Account:Account;cAcctCode:cAcctCode", "sMonth=3",
				"eMonth=3", "radio1=period", "Account=1122", "cAcctCode=1122");
		// item=custom goes to both calls of page(), and the header shows each customer as
		// [code]name.
		String one = page("print.PrintAssistPlugin", common, 1, "item=custom");
		assertTrue(one, one.contains("客户：[C01]华东公司"));
		// PrintAssistMxzPlugin takes its item types as a JSON list in hsxm.
		String several = page("print.PrintAssistMxzPlugin", common, 1, "byAcct=true", "byAcctItem=true",
				"hsxm=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\",\"cHsxmlx\":\"客户\"}]");
		assertTrue(several, several.contains("<field name=\"title\">客户明细账</field>"));
	}

	@Test
	public void multiColumnPrintPicksTheTemplateByColumnCount() {
		// With the scheme GL/1 for MC1, the preview chooses the .cll template by the number of
		// columns; without cAccountGUID and cPatternGUID the same call fails with a CodeException.
		Map preview = ret(run("submit", "print.PrintMulColPlugin", "-Ptplcode=gl_print_mulcol", "pt_control_action=accountprint", "sYear=2024",
				"sMonth=2", "eYear=2024", "eMonth=3", "include=0", "cMulColGUID=MC1", "cAccountGUID=GL", "cPatternGUID=1", "pt_control_printview=1"));
		assertEquals("print/gl/mulcol.cll", preview.get("celltemplate"));
		// without the print scheme (cAccountGUID, cPatternGUID) there is no template to pick
		assertTrue(run("submit", "print.PrintMulColPlugin", "-Ptplcode=gl_print_mulcol", "pt_control_action=accountprint", "sYear=2024",
				"sMonth=2", "eYear=2024", "eMonth=3", "include=0", "cMulColGUID=MC1", "pt_control_printview=1").error instanceof CodeException);
	}

	@Test
	public void multiColumnPagesKeepTheSheetsOfTheirOwnPrint() {
		DbSvr db = DbSvr.getDbService(null);
		// MC7 is a book of seven columns under A6602, one column per code down to 660202; the
		// finally block removes it again.
		db.update("insert into GL_MulColAcctBookSet (cGUID, cAcctGUID, cName, iAnalyMethod, iAccttoLevel, iTaxAccount, iStatus) values ('MC7', 'A6602', '七栏', 1, 2, 0, 1)",
				new Object[0]);
		String[] codes = { "6", "66", "660", "6602", "66020", "660201", "660202" };
		for (int i = 0; i < codes.length; i++) {
			db.update("insert into GL_MulColAcctBookSetLine (cGUID, cMulColAcctBookGUID, cColCode, cColName, iDCDir, iNumber) values (?, 'MC7', ?, ?, 1, ?)",
					new Object[] { "MC7L" + i, codes[i], codes[i], i + 1 });
		}
		try {
			String[] mulcol = concat(PAGED, "-Ptplcode=gl_print_mulcol", "sMonth=2", "eMonth=3", "cAccountGUID=GL", "cPatternGUID=1", "notFull=true");
			// Prepares MC1 first and keeps its session key.
			String sess = (String) ret(run(args("print.PrintMulColPlugin", mulcol, "cMulColGUID=MC1"))).get("printsess");
			// another print, of seven columns on two sheets a page, is prepared before this one's pages
			ret(run(args("print.PrintMulColPlugin", mulcol, "cMulColGUID=MC7")));
			// Page 1 of MC1's session must still read PrintPageInfo 2-1 after MC7's print has been
			// prepared, so each session keeps its own pages.
			String xml = (String) ret(run(args("print.PrintMulColPlugin", mulcol, "cMulColGUID=MC1", "pt_control_printsess=" + sess,
					"pt_control_printcurpage=1"))).get("data");
			assertTrue(xml, xml.contains("<field name=\"PrintPageInfo\">2-1</field>"));
		} finally {
			db.update("delete from GL_MulColAcctBookSetLine where cMulColAcctBookGUID = 'MC7'", new Object[0]);
			db.update("delete from GL_MulColAcctBookSet where cGUID = 'MC7'", new Object[0]);
		}
	}

	@Test
	public void printAllPrintsTheMountedQuerysRows() {
		// -Mquery mounts GetGridDataPlugin under the name query, and the -Pquery/ parameters go to
		// that mounted plugin. printAll prints the rows the mounted query returns; finalAMT is
		// rounded by GL_Param_CurrDecLen, which gives 1000.00 here.
		Host.Result r = run("submit", "assistitem.GetGridDataPrintAllPlugin", "-Mquery=" + BookRows.A + "assistitem.GetGridDataPlugin",
				"-Pquery/sqlid=assistitem.grid", "-Pquery/vouchersqlid=assistitem.voucher", "-Paccuracy=finalAMT:GL_Param_CurrDecLen",
				"pt_control_action=printAll", "grid=[{\"assisttype\":\"1\",\"cHsxmFName\":\"cCustGUID\",\"cHsxmTName\":\"CM_Customer\"}]",
				"minNum=1122", "iYear=2024", "iMonth=2", "eMonth=3", "includevoucher=true", "periodsubtotal=false", "assisttotal=false",
				"acctsubtotal=false", "displayprice=false", "ininot0period0=false", "displayall=true", "currency=RMB");
		String xml = (String) ret(r).get("data");
		assertTrue(xml, xml.contains("<field name=\"finalAMT\">1000.00</field>"));
	}

	@Test
	public void templateDataProvidersRun() {
		// Checks only that both data providers run without an error.
		assertNull(run("submit", "print.GetAssistDetailPlugin", "Account=1122", "sYear=2024", "sMonth=3", "iInitYear=2024", "iInitMonth=1",
				"cPatternGUID=1").error);
		assertNull(run("submit", "print.GetMulColDetailPlugin", "cMulColGUID=MC1", "iDcDir=1", "iInitYear=2024", "iInitMonth=1", "curYear=2024",
				"curMonth=3", "sYear=2024", "sMonth=3", "eYear=2024", "eMonth=3").error);
	}

	/** The value of a field in the page's row with the given label. */
	private static String field(String xml, String label, String name) {
		// Splits the page at each <row>, so each piece holds one row, and the first piece that
		// holds both the label and the named field gives the result. The number is normalised, so
		// 450.00 becomes 450 and the assertions can compare plain text.
		for (String row : xml.split("<row>")) {
			Matcher m = Pattern.compile("name=\"" + name + "\">([^<]*)").matcher(row);
			if (row.contains(">" + label + "<") && m.find()) {
				return new BigDecimal(m.group(1)).stripTrailingZeros().toPlainString();
			}
		}
		// Null when no row has the label and the field together.
		return null;
	}

	@Test
	public void broughtForwardTotalsRunOnOverEveryEarlierPage() {
		DbSvr db = DbSvr.getDbService(null);
		// Seven vouchers, VP0 to VP6, in month 3, each with a debit of 10 on A660202 against
		// A1001; the finally block deletes them.
		for (int i = 0; i < 7; i++) {
			db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cPosterGUID, iStatus) values (?, 'VT1', ?, ?, 2024, 3, 'U0001', 1)",
					new Object[] { "VP" + i, "01" + i, "2024-03-2" + i });
			db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cSummary, iDebitAMT, iCreditAMT, cDeptGUID, cOppAcctGUID, iOppSign) "
					+ "values (?, ?, 1, 'A660202', '车费', 10, 0, 'D2', 'A1001', 0)", new Object[] { "LP" + i, "VP" + i });
		}
		try {
			// 660202 in March: 出差 400 and seven fares of 10; five lines a page
			String[] detail = concat(PAGED, "-Ptplcode=gl_print_detail", "-Paccount=cAcctCode",
					"-Pparam=sYear:sYear;sMonth:sMonth;eYear:eYear;eMonth:eMonth;radio1:radio1", "sMonth=3", "eMonth=3", "radio1=period",
					"minNum=6602.02", "maxNum=6602.02");
			// 450 = 400 + 5 × 10. The 承前页 row on page 3 totals the lines of pages 1 and 2
			// together, not only those of page 2.
			assertEquals("450", field(page("print.PrintDetailPlugin", detail, 3), "承前页", "iDebitAMT"));
			// the multi-column book of 6602 (with 文具 200): its sheets are printed in turn
			String[] mulcol = concat(PAGED, "-Ptplcode=gl_print_mulcol", "sMonth=3", "eMonth=3", "cMulColGUID=MC1", "cAccountGUID=GL",
					"cPatternGUID=1", "notFull=true");
			String sess = (String) ret(run(args("print.PrintMulColPlugin", mulcol))).get("printsess");
			String xml = null;
			for (int page = 1; page <= 3; page++) {
				xml = (String) ret(run(args("print.PrintMulColPlugin", mulcol, "pt_control_printsess=" + sess, "pt_control_printcurpage=" + page)))
						.get("data");
			}
			// After the sheets are fetched in turn, the 承前页 row of page 3 reads 640 = 400 + 200 +
			// 4 × 10, the running total of every earlier page.
			assertEquals("640", field(xml, "承前页", "iDebitAMT"));
		} finally {
			db.update("delete from GL_VoucherLine where cGUID like 'LP%'", new Object[0]);
			db.update("delete from GL_Voucher where cGUID like 'VP%'", new Object[0]);
		}
	}
}
