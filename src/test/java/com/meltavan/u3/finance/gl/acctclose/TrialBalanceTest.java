/*
 * Runs the stand-alone trial balance of period close through Host.run against its own in-memory H2
 * database. Each test starts from three accounts in month 3: bank 1002 (debit direction, with leaf
 * child 100201) and loan 2001 (credit direction), each with an opening of 1000 and 300 of
 * movement. The "balance" action compares period-end and year totals of the two sides; "fcBalance"
 * compares each parent account with its children. Tests that need an initialised ledger insert the
 * CO_SysInit row themselves.
 */
package com.meltavan.u3.finance.gl.acctclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The stand-alone trial balance of period close, run as the start command runs it. */
public class TrialBalanceTest {
	private static final String PKG = "com.meltavan.u3.finance.gl.acctclose.plugin.";
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:TrialBalanceTest");
		db = DbSvr.getDbService(null);
	}

	@Before
	public void rows() {
		// The GL initialisation row is deleted too, so each test decides whether the ledger is
		// initialised.
		for (String t : new String[] { "CO_SysInit", "GL_AccountType", "GL_Account", "GL_AccountBook", "GL_Voucher", "GL_VoucherLine", "GL_VoucherType" }) {
			db.update("delete from " + t);
		}
		db.update("insert into GL_AccountType (cGUID, cCode, cName, iStatus) values ('t1', '1', 'asset', 1), ('t2', '2', 'liability', 1)");
		db.update("insert into GL_Account (cGUID, cCode, cName, cParentID, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID) values "
				+ "('a1', '1002', 'bank', null, 1, 0, 1, 't1'), ('a11', '100201', 'icbc', 'a1', 2, 1, 1, 't1'), ('a2', '2001', 'loan', null, 1, 1, -1, 't2')");
		db.update("insert into GL_AccountBook (cGUID, iYear, iMonth, cAcctGUID, iInitAMT, iDebitAMT, iCreditAMT, iYearDebitAMT, iYearCreditAMT) values "
				+ "('b1', 2026, 3, 'a1', 1000, 300, 0, 300, 0), ('b11', 2026, 3, 'a11', 1000, 300, 0, 300, 0), ('b2', 2026, 3, 'a2', 1000, 0, 300, 0, 300)");
	}

	@Test
	public void uninitialisedLedgerClosesTheWindow() {
		// With no GL initialisation row the plugin raises no error and emits a script that closes
		// the window.
		Host.Result r = Host.run("create", PKG + "QueryCurYMPlugin");
		assertNull(r.error);
		assertTrue(r.form.getRecords().get(0).contains("PT.closeWin()"));
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitState) values ('s', 'GL', 2026, 3, 1)");
		r = Host.run("create", PKG + "QueryCurYMPlugin");
		assertTrue(String.valueOf(r.form.getWidgetValue("yearmonth")).contains("2026"));
	}

	@Test
	public void balancedBooksShowEqualSides() {
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitState) values ('s', 'GL', 2026, 3, 1)");
		Host.Result r = Host.run("submit", PKG + "CheckBalancePlugin", "action=balance");
		assertNull(r.error);
		// Debit side 1000+300 = 1300 from 1002, credit side 1000+300 = 1300 from 2001, so both
		// show 1300.00 and the result reads as balanced.
		assertEquals("1300.00", r.form.getWidgetValue("Debit"));
		assertEquals("1300.00", r.form.getWidgetValue("Credit"));
		assertEquals("贷", r.form.getWidgetValue("CreditDir"));
		assertEquals("期末借贷平衡", r.form.getWidgetValue("result2"));
		// Parent 1002 and its only child both end at 1300, so the parent check leaves an empty
		// message.
		assertEquals("", Host.run("submit", PKG + "CheckBalancePlugin", "action=fcBalance").form.getWidgetValue("errorMessage"));
	}

	@Test
	public void unbalancedVoucherAndParentAreReported() {
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitState) values ('s', 'GL', 2026, 3, 1)");
		// Loan's credit drops to 200, so the credit side ends at 1000+200 = 1200 against 1300, a
		// difference of 100; voucher J-7 (300 debit, 200 credit) is listed as unbalanced.
		db.update("update GL_AccountBook set iCreditAMT = 200, iYearCreditAMT = 200, iInitAMT = 1000 where cGUID = 'b2'");
		// Parent 1002 now ends at 900+300 = 1200 while its child ends at 1300, which the parent
		// check must report.
		db.update("update GL_AccountBook set iInitAMT = 900 where cGUID = 'b1'");
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth) values ('v', 'vt', '7', 2026, 3)");
		db.update("insert into GL_VoucherType (cGUID, cCode, cName) values ('vt', 'J', 'journal')");
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iDebitAMT, iCreditAMT) values ('l1', 'v', 300, 0), ('l2', 'v', 0, 200)");
		Host.Result r = Host.run("submit", PKG + "CheckBalancePlugin", "action=balance");
		String result2 = String.valueOf(r.form.getWidgetValue("result2"));
		assertTrue(result2, result2.startsWith("期末借贷相差：100.00") && result2.contains("[J-7]"));
		// Year movements are 300 debit against 200 credit, so the year line reports a difference.
		assertTrue(String.valueOf(r.form.getWidgetValue("result3")).startsWith("年发生额借贷相差"));
		String parents = String.valueOf(Host.run("submit", PKG + "CheckBalancePlugin", "action=fcBalance").form.getWidgetValue("errorMessage"));
		assertTrue(parents, parents.contains("[1002]"));
	}

	@Test
	public void aParentNamedWithADollarSignIsReported() {
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitState) values ('s', 'GL', 2026, 3, 1)");
		// The parent's name contains a dollar sign, which must appear verbatim in the parent-check
		// message.
		db.update("update GL_Account set cName = 'US$ bank' where cGUID = 'a1'");
		db.update("update GL_AccountBook set iInitAMT = 900 where cGUID = 'b1'");
		String parents = String.valueOf(Host.run("submit", PKG + "CheckBalancePlugin", "action=fcBalance").form.getWidgetValue("errorMessage"));
		assertTrue(parents, parents.contains("US$ bank[1002]"));
	}

	@Test
	public void aParentWithoutANameFailsInsteadOfBalancing() {
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitState) values ('s', 'GL', 2026, 3, 1)");
		// With the parent's name null the mismatched parent must end in an error, not in a
		// balanced result.
		db.update("update GL_Account set cName = null where cGUID = 'a1'");
		db.update("update GL_AccountBook set iInitAMT = 900 where cGUID = 'b1'");
		Host.Result r = Host.run("submit", PKG + "CheckBalancePlugin", "action=fcBalance");
		assertTrue(String.valueOf(r.form.getWidgetValue("errorMessage")), r.error != null);
	}
}
