/*
 * Checks the two plug-ins that find the GL vouchers of a bill through CO_RelationMain, whose
 * cSMainID is the source (a bill or a journal) and cDMainID the voucher. The setup links APV1 to
 * VOU1, PAY2 to VOU2, and PAY2's cash journal CS1 to VOU3, so PAY2 has one voucher of its own and
 * one through its journal.
 */
package com.meltavan.u3Voucher;

import static com.meltavan.u3Voucher.VoucherRows.P;
import static com.meltavan.u3Voucher.VoucherRows.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;

/** Looking up the vouchers made from a bill (003 job 6). */
public class VoucherLookupTest {
	@BeforeClass
	public static void database() {
		VoucherRows.open("VoucherLookupTest");
		db().update("insert into CA_CashStatement (cGUID, cVouGuid) values ('CS1', 'PAY2')", new Object[0]);
		db().update("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('R1', 'APV1', 'VOU1'), ('R2', 'PAY2', 'VOU2'), ('R3', 'CS1', 'VOU3')",
				new Object[0]);
	}

	@AfterClass
	public static void login() {
		VoucherRows.close();
	}

	@Test
	public void voucherOfABill() {
		assertEquals("VOU1", Host.run("submit", P + "GetGLVoucherPlugin", "cGUID=APV1").form.getReturn());
		// A bill with no relation row gives null.
		assertNull(Host.run("submit", P + "GetGLVoucherPlugin", "cGUID=APV2").form.getReturn());
	}

	@Test
	public void allVouchersOfABillAndOfItsJournals() {
		String ids = (String) Host.run("submit", P + "GetAllGLVoucherPlugin", "cGUID=PAY2").form.getReturn();
		// The ids come comma-joined and are compared as sets, so their order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("VOU2", "VOU3")), new HashSet<String>(Arrays.asList(ids.split(","))));
		// With no voucher the result is an empty string, not null.
		assertEquals("", Host.run("submit", P + "GetAllGLVoucherPlugin", "cGUID=APV2").form.getReturn());
	}
}
