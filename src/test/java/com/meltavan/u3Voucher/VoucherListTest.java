/*
 * Exercises the plug-ins behind the make-voucher list page: first-query defaults,
 * BillSplitPlugin's bill query under bus filters, the common filter with a mounted audit-status
 * clause, the row cap, and the result filters that drop rows. The setup adds an audited voucher
 * VOU1 dated 2024-05-20 15:00 and links it to APV1, so APV1 counts as vouchered. list runs
 * BillSplitPlugin with the fixed SPLIT arguments plus bus values and reduces the grid to its cGUID
 * order. Assertions compare that order as a string.
 */
package com.meltavan.u3Voucher;

import static com.meltavan.u3Voucher.VoucherRows.AP;
import static com.meltavan.u3Voucher.VoucherRows.AR;
import static com.meltavan.u3Voucher.VoucherRows.P;
import static com.meltavan.u3Voucher.VoucherRows.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;

/** The make-voucher list page (003 job 5): its defaults, filters, row cap and result filters. */
public class VoucherListTest {
	/**
	 * Fixed command, plug-in, AP subsystem and the query id; bus values are appended after these.
	 */
	private static final String[] SPLIT = { "submit", P + "BillSplitPlugin", "-PcSubSysCode=AP", "-PdataSqlid=u3_arap_voucher.voucherBills" };

	@BeforeClass
	public static void database() {
		VoucherRows.open("VoucherListTest");
		// The 15:00 time lets the date-widening check show that a bare upper date still reaches a
		// voucher made later that day.
		db().update("insert into GL_Voucher (cGUID, dVouDate, iAuditStatus) values ('VOU1', '2024-05-20 15:00:00', 1)", new Object[0]);
		db().update("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('R1', 'APV1', 'VOU1')", new Object[0]);
	}

	@AfterClass
	public static void login() {
		VoucherRows.close();
	}

	private static String list(String... busValues) {
		// SPLIT comes first, then the caller's bus values, in the order Host.run expects.
		String[] args = new String[SPLIT.length + busValues.length];
		System.arraycopy(SPLIT, 0, args, 0, SPLIT.length);
		System.arraycopy(busValues, 0, args, SPLIT.length, busValues.length);
		Host.Result r = Host.run(args);
		assertNull(r.error);
		// The grid widget holds the queried rows as maps.
		return codes((List<Map>) r.form.getWidgetValue("grid"));
	}

	private static String codes(List<Map> rows) {
		List<Object> codes = new ArrayList<Object>();
		for (Map row : rows) {
			// Row order is kept, and List.toString gives the "[A, B]" form the assertions use.
			codes.add(row.get("cGUID"));
		}
		return codes.toString();
	}

	@Test
	public void firstQueryDefaultsFollowAuditControl() {
		// With AP audit control off, the first-query filter holds only iRecordedVoucher=0.
		Host.Result r = Host.run("create", AP + "BeforeFirstQueryPlugin", "-PcSubSysCode=AP");
		assertEquals("[pageBus filter = {iRecordedVoucher=0}]", r.form.getRecords().toString());
		// Only the date part of initDate is compared.
		assertEquals("2024-01-01", r.bus.get("initDate").toString().substring(0, 10));
		// Turns AR audit control on and the AR advance option off; the finally block restores
		// both.
		db().update("update PT_csgl set realvalue = 'y' where code = 'U3_AR_AuditControl'", new Object[0]);
		db().update("update PT_csgl set realvalue = 'n' where code = 'U3_AR_AdvBalanceVoucher'", new Object[0]);
		try {
			r = Host.run("create", AP + "BeforeFirstQueryPlugin", "-PcSubSysCode=AR");
			// Audit control on adds list.iAuditStatus=1 to the defaults.
			assertEquals(1, r.bus.get("list.iAuditStatus"));
			assertEquals("[pageBus filter = {list.iAuditStatus=1, iRecordedVoucher=0}]", r.form.getRecords().toString());
			r = Host.run("submit", AP + "SelectAllPlugin", "-PcSubSysCode=AR");
			// With the advance option off, the bus also carries 预收冲应收 under an empty key.
			assertEquals("{list.iAuditStatus=1, iRecordedVoucher=0, =预收冲应收}", r.bus.toString());
		} finally {
			db().update("update PT_csgl set realvalue = 'n' where code = 'U3_AR_AuditControl'", new Object[0]);
			db().update("update PT_csgl set realvalue = 'y' where code = 'U3_AR_AdvBalanceVoucher'", new Object[0]);
		}
	}

	@Test
	public void billListTakesThePageFilters() {
		// With no filters, all AP bills come back in query order.
		assertEquals("[APV1, APV2, APV3, PAY1, PAY2, PI1, PCI1, OMI1, HX-001, HX-002, HX-003, HX-004, HX-005, HX-006, EX1]", list());
		// APV1 drops out because of its relation row to VOU1.
		assertEquals("[APV2, APV3, PAY1, PAY2, PI1, PCI1, OMI1, HX-001, HX-002, HX-003, HX-004, HX-005, HX-006, EX1]", list("iRecordedVoucher=0"));
		assertEquals("[APV2, APV3]", list("iRecordedVoucher=0", "cSupGUID=SUP2", "SYSNAME=应付单"));
		// The voucher code bounds select the two payments.
		assertEquals("[PAY1, PAY2]", list("cVouCodeLower=FK-001", "cVouCodeUpper=FK-999"));
		// the voucher dates are widened to whole days
		assertEquals("[APV1]", list("iRecordedVoucher=1", "GL_Voucher.iAuditStatus=1", "GL_Voucher.dVouDateUpper=2024-05-20"));
		// A cSysCode bus value switches the list to AR bills.
		assertEquals("[ARV1, REC1, SI1, SCI1, HX-101, HX-102, HX-103, HX-104, HX-105, HX-106, EX2]", list("cSysCode=AR"));
	}

	@Test
	public void queryFiltersMountIntoTheCommonFilter() {
		// include names the fields the common filter takes from the bus; the audit filter is
		// mounted as audit.
		Host.Result r = Host.run("before-query", "com.meltavan.u3Common.plugin.CommonFilterPlugin", "-Pinclude=cSupGUID;GL_Voucher.iAuditStatus",
				"-Maudit=" + AP + "GLVoucherAuditStatusFilterPlugin", "sql=select * from T where condition", "cSupGUID=SUP1", "GL_Voucher.iAuditStatus=0");
		// The "condition" placeholder becomes 1=1 followed by the clauses. Audit status 0 also
		// matches null, a bill without a voucher. Bind values follow clause order.
		assertEquals("select * from T where 1=1 and (GL_Voucher.iAuditStatus=? or GL_Voucher.iAuditStatus is null) and cSupGUID=? [0, SUP1]",
				r.answers.get(0).toString());
	}

	@Test
	public void listStopsAtTheVoucherCount() {
		// H2's system_range adds 500 AR bills, N1 to N500.
		db().update("insert into Ap_ApVoucher (cGUID, cFlag, cVouCode, dVouDate) select 'N' || x, 'AR', 'N' || x, '2024-05-02' from system_range(1, 500)", new Object[0]);
		try {
			Host.Result r = Host.run(SPLIT[0], SPLIT[1], SPLIT[2], SPLIT[3], "cSysCode=AR");
			// The 500 new bills and the eleven AR bills listed earlier all match, yet the grid
			// holds 500, the count APVoucherCount reports.
			assertEquals(500, ((List) r.form.getWidgetValue("grid")).size());
			assertEquals("500", Host.run("submit", "com.meltavan.u3.business.ap.common.APVoucherCount", "cSysCode=AR").form.getWidgetValue("VoucherCount"));
		} finally {
			db().update("delete from Ap_ApVoucher where cGUID like 'N%'", new Object[0]);
		}
	}

	@Test
	public void resultFiltersDropRowsByParameters() {
		String rows = "rows=[{\"SYSNAME\":\"付款单\",\"cGUID\":\"PAY1\"},{\"SYSNAME\":\"付款单\",\"cGUID\":\"PAY2\"},{\"SYSNAME\":\"应收核销单\",\"cGUID\":\"HX-101\"}]";
		// Links HX-001 to a voucher; the comment below relies on HX-001 wholly writing off PAY1.
		db().update("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('R2', 'HX-001', 'VOU2')", new Object[0]);
		try {
			// a payment wholly written off by vouchered write-offs is not listed again (U3_AP_BillVoucherControl=n)
			assertEquals("[PAY2, HX-101]", codes((List<Map>) Host.run("result", P + "BillVoucherParamPlugin", "cSubSysCode=AP", "iRecordedVoucher=0", rows).answers.get(0)));
			// Without iRecordedVoucher=0, nothing is dropped.
			assertEquals("[PAY1, PAY2, HX-101]", codes((List<Map>) Host.run("result", P + "BillVoucherParamPlugin", "cSubSysCode=AP", rows).answers.get(0)));
		} finally {
			db().update("delete from CO_RelationMain where cGUID = 'R2'", new Object[0]);
		}
		// With cSubSysCode=AR, the rows come back unchanged.
		assertEquals("[PAY1, PAY2, HX-101]", codes((List<Map>) Host.run("result", P + "BillVoucherParamPlugin", "cSubSysCode=AR", rows).answers.get(0)));
		// Rows whose SYSNAME equals rowData are the ones the control can drop.
		String[] control = { "result", AR + "ParamControlFilterPlugin", "-PgridRowName=SYSNAME", "-ProwData=应收核销单", "cSubSysCode=AR", rows };
		assertEquals("[PAY1, PAY2]", codes((List<Map>) Host.run(control).answers.get(0))); // U3_AR_VoucherControl=n
		control[4] = "cSubSysCode=AP";
		// Under AP, the same rows all stay.
		assertEquals("[PAY1, PAY2, HX-101]", codes((List<Map>) Host.run(control).answers.get(0)));
	}

	@Test
	public void billControlYListsEveryBill() {
		String rows = "rows=[{\"SYSNAME\":\"付款单\",\"cGUID\":\"PAY1\"},{\"SYSNAME\":\"应付单\",\"cGUID\":\"APV1\"}]";
		// with U3_AP_BillVoucherControl=y the bills are listed as they are (only advances make payment vouchers then)
		System.setProperty("prefer.U3_AP_BillVoucherControl", "y");
		try {
			assertEquals("[PAY1, APV1]", codes((List<Map>) Host.run("result", P + "BillVoucherParamPlugin", "cSubSysCode=AP", "iRecordedVoucher=0", rows).answers.get(0)));
		} finally {
			System.clearProperty("prefer.U3_AP_BillVoucherControl");
		}
	}
}
