/*
 * Tests posting vouchers into GL_AccountBook and GL_AssistBook through GlVoucherWritePlugin, the
 * report and gap-list plugins, and un-posting through PzManager's batchUnPost action, each run by
 * Host.run. Every test starts from Ledger.reset() on an in-memory H2 database named by the db.url
 * property, so no test sees rows left by another. post() submits the March 2026 filter with a
 * comma-terminated list of voucher GUIDs. Results are read with Ledger.book and Ledger.number, and
 * a refusal is compared by its exception code.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.book;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.code;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.db;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;

/** Posting from the list (011), its report and gap list, and un-posting through the voucher manager (001). */
public class GlVoucherPostTest {
	private static final String PKG = "com.meltavan.u3.gl.voucher.write.plugin.";
	/**
	 * Period 2026.3, range 1, and the voucher-type list, where each type is followed by "','" (two
	 * types read "vt','vt2','").
	 */
	private static final String[] FILTER = { "ymparam=2026.3", "rangparam=1", "catagoryparam=vt','" };

	@BeforeClass
	public static void database() {
		// Set before any test so that the database service connects to this class's own in-memory
		// database.
		System.setProperty("db.url", "jdbc:h2:mem:GlVoucherPostTest");
	}

	@Before
	public void rows() {
		// Runs before each test, so counts and balances start from the same three vouchers every
		// time.
		Ledger.reset();
	}

	private static Host.Result post(String ids) {
		// ids is a list ending in a comma, such as "v1,v2,"; an empty string posts nothing.
		return Host.run("submit", PKG + "GlVoucherWritePlugin", FILTER[0], FILTER[1], FILTER[2], "cguidList=" + ids);
	}

	@Test
	public void postingWritesBooksAndMarksVouchers() {
		Host.Result r = post("v1,v2,");
		assertNull(r.error);
		assertTrue(r.form.getRecords().contains("message 记账成功！"));
		// 112201 takes v1's debit of 1000 less v2's credit of 600, giving 400.
		assertEquals("400", book("a112201"));
		assertEquals("400", book("a1122")); // the parent takes the child's amounts
		// Income 6001 is credited 1000 by v1, so debit minus credit is -1000.
		assertEquals("-1000", book("a6001"));
		// The customer c1 assist row holds the same 400 as the account row.
		assertEquals("400", number("select iDebitAMT-iCreditAMT from GL_AssistBook where cAcctGUID='a112201' and cCustGUID='c1'"));
		assertEquals(2, db().getListResult("select cGUID from GL_Voucher where dPostDate is not null and cPosterGUID='U0001'").size());
		assertNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v3'").get("dPostDate"));
		// posting again adds to the existing rows
		assertNull(post("v3,").error);
		// v3 credits another 50 to income: -1000 - 50 = -1050.
		assertEquals("-1050", book("a6001"));
	}

	@Test
	public void contactLinesAreCheckedOffAndChequeWrittenOff() {
		assertNull(post("v1,v2,").error);
		// In this data, ordering by iCheckAMTDir puts the debit line v1-1 before the credit line
		// v2-2.
		List<Map> checks = db().getListResult("select cEntryGUID,iCheckAMT,iCheckAMTDir,iCheckNo,cDefine1 from GL_AcctCheck order by iCheckAMTDir");
		assertEquals(2, checks.size());
		assertEquals("v1-1", checks.get(0).get("cEntryGUID"));
		assertEquals("v2-2", checks.get(1).get("cEntryGUID"));
		// Both sides of one pairing share a check number.
		assertEquals(checks.get(0).get("iCheckNo"), checks.get(1).get("iCheckNo"));
		assertEquals("31", checks.get(1).get("cDefine1"));
		// Only v2's payment of 600 is checked against v1-1's 1000; the credit line stores it as
		// -600.
		assertEquals("600", number("select iCheckAMT from GL_VoucherLine where cGUID='v1-1'"));
		assertEquals("-600", number("select iCheckAMT from GL_VoucherLine where cGUID='v2-2'"));
		Map cheque = db().getOneRecorder("select iWriteOffAmount,iChequeStatus from CA_ChequeMgt where cChequeNo='CHQ1'");
		// v2-1 carries settle number CHQ1, so posting writes 600 off that cheque.
		assertEquals("600", Ledger.amount(cheque.get("iWriteOffAmount")));
		assertEquals(1, ((Number) cheque.get("iChequeStatus")).intValue());
	}

	@Test
	public void unauditedOrOutOfPeriodVoucherIsRefused() {
		db().update("update GL_Voucher set cAuditorGUID=null where cGUID='v3'");
		// v3 has no auditor and is refused with ex006, and nothing reaches the cash account book.
		assertEquals("ex006", code(post("v3,").error));
		assertNull(book("a1001"));
		// Re-audited but moved to month 2, outside the open period 3, it is refused with ex011.
		db().update("update GL_Voucher set cAuditorGUID='aud', iMonth=2 where cGUID='v3'");
		assertEquals("ex011", code(post("v3,").error));
		db().update("update GL_Voucher set iMonth=3 where cGUID='v3'");
		assertNull(post("v3,").error);
		// Posting the same voucher a second time is refused with ex014.
		assertEquals("ex014", code(post("v3,").error));
		// Clearing the post date reopens v3, so the closing row inserted next is the only cause of
		// ex010.
		db().update("update GL_Voucher set dPostDate=null where cGUID='v3'");
		db().update("insert into CO_SysClosing (cGUID,cSubSysCode,iYear,iMonth) values ('c','GL',2026,3)");
		assertEquals("ex010", code(post("v3,").error));
	}

	@Test
	public void unpostingTakesTheAmountsBack() {
		assertNull(post("v1,v2,").error);
		// Un-posts only v2; cGUIDList is a JSON array string.
		Host.Result r = Host.run("submit", "com.meltavan.u3.gl.pz.manager.PzManager", "pt_control_action=batchUnPost", "cGUIDList=[\"v2\"]");
		assertNull(r.error);
		// With v2 undone, 112201 returns to v1's 1000 and the bank returns to 0, while v1 stays
		// posted.
		assertEquals("1000", book("a112201"));
		assertEquals("0", book("a1002"));
		assertEquals("1000", number("select iDebitAMT-iCreditAMT from GL_AssistBook where cCustGUID='c1'"));
		assertNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v2'").get("dPostDate"));
		assertNotNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v1'").get("dPostDate"));
		assertEquals("0", number("select iWriteOffAmount from CA_ChequeMgt"));
	}

	@Test
	public void unpostingVouchersOfTwoPeriodsInOneCallTakesEachFromItsOwnPeriod() {
		assertNull(post("v1,").error);
		// Moves the open period and v2 to April, so the two vouchers are posted in different
		// periods.
		db().update("update CO_SysInit set iMonth=4");
		db().update("update GL_Voucher set iMonth=4 where cGUID='v2'");
		assertNull(Host.run("submit", PKG + "GlVoucherWritePlugin", "ymparam=2026.4", FILTER[1], FILTER[2], "cguidList=v2,").error);
		assertNull(Host.run("submit", "com.meltavan.u3.gl.pz.manager.PzManager", "pt_control_action=batchUnPost", "cGUIDList=[\"v1\",\"v2\"]").error);
		// A zero sum of absolute values shows that no amount is left in either month's rows.
		assertEquals("0", number("select sum(abs(iDebitAMT)+abs(iCreditAMT)) from GL_AccountBook"));
		assertEquals("0", number("select sum(abs(iDebitAMT)+abs(iCreditAMT)) from GL_AssistBook"));
	}

	@Test
	public void anAssistLineWithoutQuantitiesIsPostedAndUnposted() {
		// Quantities become null rather than 0, to cover lines with no quantity at all.
		db().update("update GL_VoucherLine set iDebitQTY=null,iCreditQTY=null where cGUID='v1-1'");
		assertNull(post("v1,").error);
		assertEquals("1000", number("select iDebitAMT from GL_AssistBook where cCustGUID='c1'"));
		assertNull(Host.run("submit", "com.meltavan.u3.gl.pz.manager.PzManager", "pt_control_action=batchUnPost", "cGUIDList=[\"v1\"]").error);
		assertEquals("0", number("select iDebitAMT from GL_AssistBook where cCustGUID='c1'"));
		assertNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v1'").get("dPostDate"));
	}

	@Test
	public void anEmptySelectionPostsNothing() {
		assertNull(post("").error);
		assertNull(book("a1001"));
	}

	@Test
	public void aVoidedVoucherOfAnotherTypeWithTheSameNumberIsRefused() {
		// vt2 is a second voucher type; v4 reuses code "1", the number of v1.
		db().update("insert into GL_VoucherType (cGUID,cCode,cName,iVoucherLimit) values ('vt2','收','收款凭证',0)");
		Ledger.voucher("v4", "1", 6, "aud");
		Ledger.line("v4-1", "v4", "a1001", 70, 0, null, null, null);
		Ledger.line("v4-2", "v4", "a6001", 0, 70, null, null, null);
		// v4 moves to type vt2 and takes iStatus 2.
		db().update("update GL_Voucher set cVouTypeGUID='vt2', iStatus=2 where cGUID='v4'");
		// Both types are selected; the whole call is refused with ex013, and v1 is not posted
		// either.
		assertEquals("ex013", code(Host.run("submit", PKG + "GlVoucherWritePlugin", FILTER[0], FILTER[1], "catagoryparam=vt','vt2','",
				"cguidList=v1,v4,").error));
		assertNull(book("a1001"));
	}

	@Test
	public void twoChildrenOfOneParentShareItsBookRow() {
		// Adds a second child 112202 under 1122, with its own empty book row b2.
		db().update("insert into GL_Account (cGUID,cCode,cName,cFullCode,iBalanceDir,iContact,iStatus,iLevel,cParentID,iLeaf) values "
				+ "('a112202','112202','其他','1122.112202',1,0,1,2,'a1122',1)");
		db().update("insert into GL_AccountBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,"
				+ "iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F) values ('b2',2026,3,'a112202','rmb',0,0,0,0,0,0,0,0)");
		Ledger.line("v1-3", "v1", "a112202", 200, 0, null, null, null);
		Ledger.line("v1-4", "v1", "a6001", 0, 200, null, null, null);
		assertNull(post("v1,").error);
		// Both children post into one parent row: 1000 from v1-1 plus 200 from v1-3 makes 1200.
		assertEquals("1", number("select count(*) from GL_AccountBook where cAcctGUID='a1122'"));
		assertEquals("1200", book("a1122"));
	}

	@Test
	public void unitRowsAndParentQuantitiesStayApartThroughPostingAndUnposting() {
		// The two placeholders are the row GUID and the unit; for the account book the replace
		// calls drop the customer column and its value.
		String cols = "(cGUID,iYear,iMonth,cAcctGUID,cCurGUID,cUomGUID,cCustGUID,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iDebitAMT_F,"
				+ "iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY) values "
				+ "(?,2026,3,'a112201','rmb',?,'c1',0,0,0,0,0,0,0,0,0,0,0,0)";
		for (String u : new String[] { "kg", "t" }) {
			db().update("insert into GL_AssistBook " + cols, new Object[] { "s" + u, u });
			// Creates the rows skg and st in the assist book and bkg and bt in the account book.
			db().update("insert into GL_AccountBook " + cols.replace(",cCustGUID", "").replace(",'c1'", ""), new Object[] { "b" + u, u });
		}
		db().update("update GL_VoucherLine set cUOMGUID='kg',iDebitQTY=10 where cGUID='v1-1'");
		assertNull(post("v1,").error);
		// The line is in kg, so the whole amount lands on the kg row and the t rows stay at zero.
		assertEquals("1000", number("select iDebitAMT from GL_AccountBook where cGUID='bkg'"));
		assertEquals("0", number("select iDebitAMT+iDebitQTY from GL_AccountBook where cGUID='bt'"));
		assertEquals("0", number("select iDebitAMT+iDebitQTY from GL_AssistBook where cGUID='st'"));
		assertEquals("0", number("select iDebitQTY from GL_AccountBook where cAcctGUID='a1122'")); // the parent keeps no unit
		assertNull(Host.run("submit", "com.meltavan.u3.gl.pz.manager.PzManager", "pt_control_action=batchUnPost", "cGUIDList=[\"v1\"]").error);
		assertEquals("0", number("select sum(abs(iDebitAMT)+abs(iDebitQTY)) from GL_AccountBook"));
		assertEquals("0", number("select sum(abs(iDebitAMT)+abs(iDebitQTY)) from GL_AssistBook"));
	}

	@Test
	public void aFloatingRateIsTakenOnTheLatestVoucherDate() {
		// USD gets iFix 0, with rates 7 on 03-01 and 8 on 03-12.
		db().update("insert into GL_Currency (cGUID,cCode,cName,iNative,iFix,cOperator) values ('usd','USD','美元',0,0,'*')");
		db().update("insert into GL_ExchangRate (cCurGUID,iYear,iMonth,dCurDate,iFix,iCurRate) values "
				+ "('usd',2026,3,'2026-03-01',0,7),('usd',2026,3,'2026-03-12',0,8)");
		db().update("update GL_Account set cCurGUID='usd' where cGUID='a1122'");
		assertNull(post("v1,").error); // dated 2026-03-15
		// 1000 / 8 = 125, so the 03-12 rate is used, the latest one on or before the voucher date.
		assertEquals("125", number("select iDebitAMT_F from GL_AccountBook where cAcctGUID='a1122'"));
		assertNull(Host.run("submit", "com.meltavan.u3.gl.pz.manager.PzManager", "pt_control_action=batchUnPost", "cGUIDList=[\"v1\"]").error);
		assertEquals("0", number("select iDebitAMT_F from GL_AccountBook where cAcctGUID='a1122'"));
	}

	private static Host.Result report(String range) {
		// The report takes the filter without a GUID list and returns the GUIDs it selected.
		return Host.run("submit", PKG + "GlVoucherReportPlugin", FILTER[0], range, FILTER[2]);
	}

	@Test
	public void reportTotalsTheSelectedVouchers() {
		Host.Result r = report(FILTER[1]);
		assertNull(r.error);
		// All three audited March vouchers are selected, in order.
		assertEquals("v1,v2,v3,", r.form.getWidgetValue("cguidList"));
		assertEquals(3, r.form.getWidgetValue("vouchercount"));
		assertEquals("演示账套", r.form.getWidgetValue("company"));
		List<Map> grid = (List<Map>) r.form.getWidgetValue("reportGrid");
		assertEquals("1001", grid.get(0).get("cCode"));
		// The -1050 matches the 1000 and 50 that v1 and v3 credit to income.
		assertEquals("-1050", Ledger.amount(((BigDecimal) grid.get(grid.size() - 1).get("debt"))
				.subtract((BigDecimal) grid.get(grid.size() - 1).get("credit"))));
		// Range 3 selects by voucher number, and 2-3 picks v2 and v3.
		r = Host.run("submit", PKG + "GlVoucherReportPlugin", FILTER[0], "rangparam=3", "cardparam=2-3", FILTER[2]);
		assertEquals("v2,v3,", r.form.getWidgetValue("cguidList"));
		db().update("update GL_Voucher set cAuditorGUID=null where cGUID='v3'");
		assertEquals("ex006", code(report(FILTER[1]).error));
		// No voucher has number 9, so the report is refused with ex016.
		assertEquals("ex016", code(Host.run("submit", PKG + "GlVoucherReportPlugin", FILTER[0], "rangparam=3", "cardparam=9", FILTER[2])
				.error));
	}

	@Test
	public void reportRefusesAnUnsignedCashVoucherWhenCashiersMustSign() {
		// The cash line of v3 has no cashier sign, so the report refuses with ex007; the property
		// is cleared in finally so later tests don't see it.
		System.setProperty("prefer.GL_IsCasherSign", "y");
		try {
			assertEquals("ex007", code(report(FILTER[1]).error));
		} finally {
			System.clearProperty("prefer.GL_IsCasherSign");
		}
	}

	@Test
	public void voucherTypesWithNumberingGapsAreListed() {
		// Codes 1, 2 and 3 leave no gap, so the list is empty; renumbering v3 to 4 leaves 3
		// missing, and the type is listed as name*GUID followed by a comma.
		assertEquals("", Host.run("create", PKG + "Loadvoucher").form.getWidgetValue("voucher"));
		db().update("update GL_Voucher set cCode='4' where cGUID='v3'");
		assertEquals("记账凭证*vt,", Host.run("create", PKG + "Loadvoucher").form.getWidgetValue("voucher"));
	}
}
