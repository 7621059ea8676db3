/*
 * Tests the voucher list and queries, printing, and voucher templates against one account set that
 * rows() builds once for the class. rows() inserts a template type with two templates,
 * print-report rows and two saved vouchers. Each test then calls PzService, PrintService or
 * TplService actions through PzRows.call with name=value arguments, and checks the returned map or
 * reads the database. The tests share the static db and the GUIDs v1 and v2, so they depend on
 * rows() running first.
 */
package com.meltavan.u3.gl.pz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.u3.gl.pz.PzRows;

/** The voucher list and its queries, voucher printing with its settings, and voucher templates. */
public class VoucherListPrintTest {
	/**
	 * Kept static so the tests can read back rows that the service calls wrote.
	 */
	private static DbSvr db;
	/**
	 * GUID of the first saved voucher, which debits A1001 and credits A1002 by 100; the print test
	 * prints it alone.
	 */
	private static String v1;
	private static String v2;

	@BeforeClass
	public static void rows() {
		db = PzRows.accountSet("VoucherListPrintTest");
		db.update("insert into CS_TplType (cGUID, cName, cAccountGUID) values ('TT', 'voucher', '3')");
		// TPL1 allows 5 lines a page and TPL2 allows 1, so printing the two-line v1 with TPL2
		// gives two pages.
		db.update("insert into CS_Template (cGUID, cName, cTplTypeGUID, cPath, iLines) values ('TPL1', 'ji', 'TT', 'gl/pz/pz.cll', 5), "
				+ "('TPL2', 'amount', 'TT', 'gl/pz/pzje.cll', 1)");
		// This config row makes TPL2 the type's default, which initPzPrint reports as
		// tplDefaultGUID.
		db.update("insert into CS_TplConfig (cTplTypeGUID, cTplGUID) values ('TT', 'TPL2')");
		// The two table rows, head and line, are what printVoucherPre returns as its two varPrefix
		// entries.
		db.update("insert into CS_TplTable (cGUID, cTplTypeGUID, cName) values ('HEAD', 'TT', 'head'), ('LINE', 'TT', 'line')");
		db.update("insert into CS_Report (cGUID, iOrientation) values ('R', 0)");
		// The left margin starts at 10, so the later savePrintSet value of 5 shows up as a change.
		db.update("insert into CS_PrintReport (cReportGUID, iFlag, iLeftMargin) values ('R', 1, 10)");
		v1 = PzRows.save(db, "A1001", "A1002", 100);
		// Saved second; the query test expects pzh_q=2 to find this voucher.
		v2 = PzRows.save(db, "A6602", "A1001", 40);
	}

	@Test
	public void listAndQueryFindTheVouchersOfThePeriods() {
		// Pages the May 2024 list at 20 rows; each XML row id begins with a voucher GUID followed
		// by an underscore.
		Map r = PzRows.call("PzService", "getPzlb", "pageFlag=1", "current=1", "pagesize=20", "year_q=2024", "month_q=5", "year_z=2024", "month_z=5");
		assertTrue(r.get("XML").toString().contains("<row id='" + v2 + "_"));
		r = PzRows.call("PzService", "queryPz", "year_q=2024", "month_q=5", "year_z=2024", "month_z=5", "pzh_q=2");
		assertEquals(v2, ((Map) r.get("voucher")).get("cGUID"));
		assertEquals(1, ((Object[]) r.get("browseArr")).length);
		// June holds no vouchers, so queryPz answers with a message instead of a voucher.
		assertEquals("没有查到一张凭证！", PzRows.call("PzService", "queryPz", "year_q=2024", "month_q=6", "year_z=2024", "month_z=6").get("msg"));
		// The sql argument is only a from/where fragment over V_GL_Voucher; code '1' matches
		// exactly one voucher.
		r = PzRows.call("PzService", "queryVouBySQL", "sql= from V_GL_Voucher vgva where vgva.cCode = '1'");
		assertEquals(1, ((List) r.get("cguids")).size());
		assertEquals("2024", PzRows.call("PzService", "initPzlb").get("iYear").toString());
	}

	@Test
	public void printGivesThePagesOfEachVoucher() {
		Map r = PzRows.call("PrintService", "initPzPrint");
		assertEquals("TPL2", r.get("tplDefaultGUID"));
		r = PzRows.call("PrintService", "printVoucherPre", "template=TPL1");
		assertEquals("gl/pz/pz.cll", r.get("cellName"));
		assertEquals(2, ((List) r.get("varPrefix")).size());
		// The number range 1-2 in May covers both vouchers, so two GUIDs come back; year_z is left
		// empty.
		r = PzRows.call("PrintService", "pzPrint", "pzhfw=1-2", "year_q=2024", "month_q=5", "year_z=", "pzlx=VT1", "fanwei=1");
		assertEquals(2, ((Object[]) r.get("cGUIDArr")).length);
		// cGUIDArr is passed as a JSON array string holding one GUID.
		r = PzRows.call("PrintService", "printVoucher", "template=TPL2", "cGUIDArr=[\"" + v1 + "\"]");
		List pages = (List) r.get("vouData");
		// one line a page for the two lines of the voucher
		assertEquals(2, pages.size());
		assertEquals("1001-cash", ((Map) ((List) ((Map) pages.get(0)).get("list")).get(0)).get("ACCOUNT"));
		// The margins are written to the CS_PrintReport row of report R, the only row in that
		// table.
		PzRows.call("PrintService", "savePrintSet", "reportGUID=R", "LEFTMARGIN=5", "TOPMARGIN=6", "RIGHTMARGIN=7", "BOTTOMMARGIN=8", "IORIENT=1");
		assertEquals(5, db.getNumberResult("select iLeftMargin from CS_PrintReport").intValue());
	}

	@Test
	public void templatesAreSavedListedUsedAndDeleted() {
		PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("saveTpl", "A1001", "A1002", 9, 9).replace("\"saveWhat\"",
				"\"tpl_name\":\"tp\",\"tpl_choice\":{\"summary\":true,\"acctitem\":true,\"currate\":true,\"bwbje\":false,\"wbje\":false,"
						+ "\"voutype\":true,\"affix\":true,\"jsh\":true,\"qty\":true,\"jsfs\":true},\"saveWhat\""));
		String tpl = db.getStringResult("select cGUID from GL_VoucherTpl where cName = 'tp'");
		assertTrue(PzRows.call("TplService", "getTplImportInit", "dVouDate=2024-05-10").get("xml").toString().contains(tpl));
		assertEquals("true", PzRows.call("TplService", "checkTplName", "name=tp").get("flag").toString());
		Map used = PzRows.call("TplService", "importTpl", "cGUID=" + tpl, "dVouDate=2024-05-10");
		assertEquals(2, ((List) used.get("voucherLine")).size());
		assertEquals(null, ((Map) ((List) used.get("voucherLine")).get(0)).get("iDebitAMT"));
		PzRows.call("TplService", "deleteTpl", "cGUID=" + tpl);
		assertEquals(0, db.getNumberResult("select count(*) from GL_VoucherTplLine").intValue());
	}
}
