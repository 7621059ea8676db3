/*
 * Walks saved vouchers through PzService's lifecycle actions and checks the GL_Voucher columns
 * each action sets or clears. The acting user is switched through the u3.user.guid property, so
 * audit by the creator U0001 is refused until it is set to U0002. After each test, clear resets
 * the user and empties vouchers, lines, books and sequences. Each test therefore numbers its
 * vouchers from 1 again, which the J-1 and J-2 codes in the messages depend on.
 */
package com.meltavan.u3.gl.pz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.Context;
import com.meltavan.u3.gl.pz.PzRows;

/** A voucher's life: audit, cashier sign, post (011's books), void, delete, red reversal and renumbering. */
public class VoucherLifeCycleTest {
	private static DbSvr db;

	@BeforeClass
	public static void rows() {
		db = PzRows.accountSet("VoucherLifeCycleTest");
	}

	@After
	public void clear() {
		System.clearProperty("u3.user.guid");
		db.update("delete from GL_Voucher");
		db.update("delete from GL_VoucherLine");
		db.update("delete from GL_AccountBook");
		db.update("delete from PT_SequenceKeyTable");
	}

	/**
	 * The column is spliced into the SQL, so callers may pass an expression such as a cast.
	 */
	private static String field(String guid, String column) {
		return db.getStringResult("select " + column + " from GL_Voucher where cGUID = ?", guid);
	}

	/**
	 * Formats GUIDs as the JSON array the batch calls read; for example, arr("a", "b") gives
	 * cGUIDArr=["a","b"].
	 */
	private static String arr(String... guids) {
		return "cGUIDArr=[\"" + String.join("\",\"", guids) + "\"]";
	}

	@Test
	public void auditNeedsAnotherUserAndUnauditClearsIt() {
		String v1 = PzRows.save(db, "A1001", "A1002", 100);
		String v2 = PzRows.save(db, "A6602", "A1002", 50);
		// Without the property set, the acting user is the creator, so the audit is refused.
		assertEquals("【J-1】:制单和审核需要不同的用户进行!", PzRows.call("PzService", "auditVoucher", "cGUID=" + v1, "auditPass=1").get("msg"));
		System.setProperty("u3.user.guid", "U0002");
		PzRows.call("PzService", "auditVoucher", "cGUID=" + v1, "auditPass=1", "cAuditMemo=ok");
		assertEquals("U0002", field(v1, "cAuditorGUID"));
		// The batch reports v1 as already audited but still audits v2.
		assertEquals("【J-1】:已经审核,不能再次审核!\n", PzRows.call("PzService", "batchAuditVoucher", arr(v1, v2)).get("msg"));
		assertEquals("U0002", field(v2, "cAuditorGUID"));
		PzRows.call("PzService", "unAuditVoucher", "cGUID=" + v1);
		assertNull(field(v1, "cAuditorGUID"));
		// After v1 is unaudited, the call counts 2 vouchers and audits 1 of them.
		Map all = PzRows.call("PzService", "auditorAllVoucher", "ly=");
		assertEquals("2", all.get("vouNum").toString());
		assertEquals("1", all.get("doVouNum").toString());
		PzRows.call("PzService", "unAuditorAllVoucher", "ly=");
		assertEquals(0, db.getNumberResult("select count(*) from GL_Voucher where cAuditorGUID is not null").intValue());
	}

	@Test
	public void cashierSignsAndUnsigns() {
		String v1 = PzRows.save(db, "A1001", "A1002", 100);
		// The cashier sign records U0001, the user in effect with no property set.
		PzRows.call("PzService", "cashierVoucher", "cGUID=" + v1, "dVouDate=2024-05-10", "voucherLine=[]");
		assertEquals("U0001", field(v1, "cCashierGUID"));
		assertEquals("【J-1】:已经复核,不能再次复核!\n", PzRows.call("PzService", "batchCashierVoucher", arr(v1)).get("msg"));
		PzRows.call("PzService", "unCashierVoucher", "cGUID=" + v1);
		assertNull(field(v1, "cCashierGUID"));
		// Unsigning a voucher that carries no sign is refused.
		assertEquals("【J-1】:没有复核,不能进行反复核!", PzRows.call("PzService", "unCashierVoucher", "cGUID=" + v1).get("msg"));
	}

	@Test
	public void postWritesTheBooksAndUnpostTakesThemBack() {
		String v1 = PzRows.save(db, "A1001", "A1002", 100);
		System.setProperty("u3.user.guid", "U0002");
		PzRows.call("PzService", "auditVoucher", "cGUID=" + v1, "auditPass=1");
		// Posting the audited voucher writes 100 to A1001's debit in the month-5 book row.
		PzRows.call("PzService", "postVoucher", "cGUID=" + v1);
		assertEquals("U0002", field(v1, "cPosterGUID"));
		assertEquals(100, db.getNumberResult("select iDebitAMT from GL_AccountBook where cAcctGUID = 'A1001' and iMonth = 5").intValue());
		// A posted voucher cannot be deleted until it is unposted.
		assertEquals("【J-1】:已经记账，若删除数据请先反记账\n", PzRows.call("PzService", "deleteVoucher", arr(v1), "ly=GL").get("msg"));
		PzRows.call("PzService", "unPostVoucher", "cGUID=" + v1);
		assertNull(field(v1, "cPosterGUID"));
		// Unposting leaves the book row in place with a debit of 0.
		assertEquals(0, db.getNumberResult("select iDebitAMT from GL_AccountBook where cAcctGUID = 'A1001' and iMonth = 5").intValue());
	}

	@Test
	public void voidUnvoidAndDelete() {
		String v1 = PzRows.save(db, "A1001", "A1002", 100);
		String v2 = PzRows.save(db, "A1001", "A1002", 30);
		PzRows.call("PzService", "zuofeiVoucher", "cGUID=" + v1);
		// Voiding sets iStatus to 2, and voiding the same voucher again is refused.
		assertEquals("2", field(v1, "iStatus"));
		assertEquals("只能作废有效凭证", PzRows.call("PzService", "zuofeiVoucher", "cGUID=" + v1).get("msg"));
		PzRows.call("PzService", "unZuofeiVoucher", "cGUID=" + v1, "ly=");
		assertEquals("1", field(v1, "iStatus"));
		// With ly=AP, the delete of v2 is refused with a message.
		assertEquals("【J-2】:其他业务系统生成的凭证不能在此删除！\n", PzRows.call("PzService", "deleteVoucher", arr(v2), "ly=AP").get("msg"));
		Map r = PzRows.call("PzService", "deleteVoucher", arr(v2), "ly=GL");
		assertEquals("1", r.get("sucNum").toString());
		// The deleted voucher's row is gone, so its code reads as null.
		assertNull(field(v2, "cCode"));
	}

	@Test
	public void redReversalNegatesAPostedVoucher() {
		String v1 = PzRows.save(db, "A1001", "A1002", 100);
		PzService service = (PzService) Context.getBean("PzService");
		try {
			// redVoucher takes the account set 001, the user and the voucher, and throws while the
			// voucher has no poster.
			service.redVoucher("001", "U0001", v1);
			throw new AssertionError("an unposted voucher was reversed");
		} catch (BusinessException e) {
			assertEquals("凭证未记账，不需要红冲！", e.getMessage());
		}
		// Auditor and poster are written straight into the table so the reversal can run without a
		// real post.
		db.update("update GL_Voucher set cAuditorGUID = 'U0002', cPosterGUID = 'U0002' where cGUID = ?", new Object[] { v1 });
		String red = service.redVoucher("001", "U0001", v1);
		// The reversal carries the negated total and points back at v1, which gets iReverse 1.
		assertEquals("-100", field(red, "cast(iDebitTotal as int)"));
		assertEquals(v1, field(red, "cOrignalVouGUID"));
		assertEquals("1", field(v1, "iReverse"));
	}

	@Test
	public void renumberingClosesTheGaps() throws Exception {
		PzRows.save(db, "A1001", "A1002", 1);
		String v2 = PzRows.save(db, "A1001", "A1002", 2);
		String v3 = PzRows.save(db, "A1001", "A1002", 3);
		// Deleting v2 leaves codes 1 and 3, which makes a gap.
		PzRows.call("PzService", "deleteVoucher", arr(v2), "ly=GL");
		assertEquals("3", field(v3, "cCode"));
		// tidyPzCode renumbers VT1 in the period, moving v3 to 2 and the sequence to 2. A second
		// run then finds no gap.
		PzRows.call("PzService", "tidyPzCode", "iYear=2024", "iMonth=5", "pzlx=VT1");
		assertEquals("2", field(v3, "cCode"));
		assertEquals("2", db.getStringResult("select currvalue from PT_SequenceKeyTable where name = 'pzcode_VT1_20245'"));
		assertEquals("系统不存在凭证断号！", PzRows.call("PzService", "tidyPzCode", "iYear=2024", "iMonth=5", "pzlx=VT1").get("msg"));
		// the period close (008) renumbers through the manager
		db.update("update GL_Voucher set cCode = '7' where cGUID = ?", new Object[] { v3 });
		new com.meltavan.u3.gl.pz.manager.PzManager().tidyPzCode("2024", "5", "VT1");
		assertEquals("2", field(v3, "cCode"));
	}
}
