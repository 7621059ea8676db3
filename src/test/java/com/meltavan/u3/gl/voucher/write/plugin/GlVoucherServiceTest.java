/*
 * Calls the posting classes directly rather than through a form. GlVoucherWriteAccount posts one
 * voucher and GlVoucherCancelWriteAccount un-posts it. GlVoucherWriteUtils checks contact lines
 * against each other, writes cheques off and back, and sorts rows. As in the plugin tests, the
 * Ledger rows are reset before every test on this class's own in-memory H2 database, and error()
 * turns a thrown RuntimeException into its code so that refusals compare as values.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.book;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.code;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.db;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one-voucher posting services that period close (008) calls, and the automatic check that posting
 * runs (the p_GL_AcctCheck_AutoCheck procedure).
 */
public class GlVoucherServiceTest {

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:GlVoucherServiceTest");
	}

	@Before
	public void rows() {
		Ledger.reset();
	}

	/**
	 * Returns the code of the exception that r throws; if r returns normally, fail throws, so the
	 * final return is never reached.
	 */
	private static Object error(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			return code(e);
		}
		fail("no error");
		return null;
	}

	@Test
	public void oneVoucherIsPostedAndUnposted() {
		// The second argument is stored as the voucher's poster.
		new GlVoucherWriteAccount().addGlAccountAndAssitBook("v1", "poster");
		assertEquals("1000", book("a1122"));
		assertEquals("1000", number("select iDebitAMT from GL_AssistBook where cCustGUID='c1'"));
		assertEquals("poster", db().getStringResult("select cPosterGUID from GL_Voucher where cGUID='v1'"));
		new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBook("v1");
		assertEquals("0", book("a1122"));
		assertEquals("0", book("a112201"));
		assertEquals("0", number("select iDebitAMT from GL_AssistBook where cCustGUID='c1'"));
		assertNull(db().getStringResult("select dPostDate from GL_Voucher where cGUID='v1'"));
		// Un-posting a voucher that is no longer posted is refused with ex002.
		assertEquals("ex002", error(() -> new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBook("v1")));
	}

	@Test
	public void unpostingRefusesCheckedLinesAndOtherPeriodsButNotAtClose() {
		new GlVoucherWriteAccount().addGlAccountAndAssitBook("v1", null);
		new GlVoucherWriteAccount().addGlAccountAndAssitBook("v2", null);
		// Checks v2-2 against v1-1, so v1 now has a checked line and cannot be un-posted (ex003).
		GlVoucherWriteUtils.exeCheck("v2");
		assertEquals("ex003", error(() -> new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBook("v1")));
		// Opening April leaves the March voucher v2 in a closed period, so a plain un-post gives
		// ex019.
		db().update("update CO_SysInit set iMonth=4");
		assertEquals("ex019", error(() -> new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBook("v2")));
		// Clears the checked amounts so that only the period stands in the way; the Close variant
		// un-posts v2 anyway, leaving v1's 1000 on 112201 and 0 in the bank.
		db().update("update GL_VoucherLine set iCheckAMT=0,iCheckAMT_F=0");
		new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBookClose("v2");
		assertEquals("1000", book("a112201"));
		assertEquals("0", book("a1002"));
	}

	@Test
	public void aParentInAnotherUnitTakesNoQuantity() {
		// The parent is kept in box and the child in kg, and the line's 10 kg reach only the
		// child.
		db().update("update GL_Account set cUOMGUID='box' where cGUID='a1122'");
		db().update("update GL_Account set cUOMGUID='kg' where cGUID='a112201'");
		db().update("update GL_VoucherLine set cUOMGUID='kg',iDebitQTY=10 where cGUID='v1-1'");
		new GlVoucherWriteAccount().addGlAccountAndAssitBook("v1", null);
		assertEquals("10", number("select iDebitQTY from GL_AccountBook where cAcctGUID='a112201'"));
		assertEquals("0", number("select iDebitQTY from GL_AccountBook where cAcctGUID='a1122'"));
		new GlVoucherCancelWriteAccount().minusGlAccountAndAssitBook("v1");
		assertEquals("0", number("select iDebitQTY from GL_AccountBook where cAcctGUID='a1122'"));
	}

	@Test
	public void aContactAccountWithoutItemTypesIsCheckedToo() {
		// With no item-type row on 112201, the contact check still matches v2's 600 against v1-1.
		db().update("delete from GL_AccountLine");
		GlVoucherWriteUtils.exeCheck("v2");
		assertEquals("600", number("select iCheckAMT from GL_VoucherLine where cGUID='v1-1'"));
	}

	@Test
	public void sortListsTheValuesInTheOrderOfTheirKeys() {
		// Inserted with 1122 before 1001, so the expected order can only come from sorting the
		// keys.
		Map<String, Map> rows = new LinkedHashMap<String, Map>();
		rows.put("1122", Collections.singletonMap("cCode", "1122"));
		rows.put("1001", Collections.singletonMap("cCode", "1001"));
		assertEquals(Arrays.asList(rows.get("1001"), rows.get("1122")), GlVoucherWriteUtils.sort(rows));
	}

	@Test
	public void chequeIsWrittenOffAndBack() {
		// v2 pays by cheque CHQ1, so 600 is written off and then written back to 0.
		GlVoucherWriteUtils.exeExpned("v2");
		assertEquals("600", number("select iWriteOffAmount from CA_ChequeMgt"));
		GlVoucherWriteUtils.exeExpnedCancel("v2");
		assertEquals("0", number("select iWriteOffAmount from CA_ChequeMgt"));
	}

	@Test
	public void autoCheckPairsOpenLinesOfTheSameTranNoAndItemsOldestFirst() {
		// Removes v2's lines so that v1-1 is fully open again.
		db().update("delete from GL_VoucherLine where cVouGUID='v2'");
		// Dated 2026-03-16, after v1 on 03-15; v5 on 03-21 is the paying voucher.
		Ledger.voucher("v4", "4", 6, "aud");
		Ledger.line("v4-1", "v4", "a112201", 700, 0, "T1", "c1", null);
		Ledger.line("v4-2", "v4", "a112201", 300, 0, "T1", "c2", null); // another customer
		Ledger.line("v4-3", "v4", "a112201", 200, 0, "T2", "c1", null); // another business number
		Ledger.line("v4-4", "v4", "a6001", 0, 1200, null, null, null);
		Ledger.voucher("v5", "5", 11, "aud");
		Ledger.line("v5-1", "v5", "a1001", 1500, 0, null, null, null);
		Ledger.line("v5-2", "v5", "a112201", 0, 1500, "T1", "c1", null);
		// v5-2's 1500 for T1 and c1 takes all 1000 of the oldest line v1-1, then 500 of v4-1; v4-2
		// (customer c2) and v4-3 (T2) are left open.
		GlVoucherWriteUtils.exeCheck(Arrays.asList("v5"));
		assertEquals("1000", number("select iCheckAMT from GL_VoucherLine where cGUID='v1-1'"));
		assertEquals("500", number("select iCheckAMT from GL_VoucherLine where cGUID='v4-1'"));
		assertEquals("-1500", number("select iCheckAMT from GL_VoucherLine where cGUID='v5-2'"));
		assertEquals("0", number("select count(*) from GL_AcctCheck where cEntryGUID in ('v4-2','v4-3')"));
		assertEquals("4", number("select count(*) from GL_AcctCheck where iCheckNo=1"));
		// a line without a business number is checked against any open line of its items
		Ledger.voucher("v6", "6", 12, "aud");
		Ledger.line("v6-1", "v6", "a112201", 0, 250, null, "c1", null);
		Ledger.line("v6-2", "v6", "a1001", 250, 0, null, null, null);
		// With no business number, v6-1's 250 takes the remaining 200 of v4-1 and then 50 of v4-3,
		// oldest first, under the next check number, 2.
		GlVoucherWriteUtils.exeCheck("v6");
		assertEquals("700", number("select iCheckAMT from GL_VoucherLine where cGUID='v4-1'"));
		assertEquals("50", number("select iCheckAMT from GL_VoucherLine where cGUID='v4-3'"));
		assertEquals("2", number("select max(iCheckNo) from GL_AcctCheck"));
	}
}
