/*
 * Drives the make-voucher chain through VoucherRows.record against a shared in-memory database and
 * checks what it returns. The chain leaves its vouchers in the session attribute importPZXML,
 * which the tests read back through vouchers and lines. Each test builds a JSON grid of bills,
 * sometimes with a merge method and other bus values, then asserts either the entries of each
 * voucher or the error the chain gives. All tests in the class share the database and system
 * properties, and record clears only the session XML, so any test that changes rows or properties
 * restores them in a finally block.
 */
package com.meltavan.u3Voucher;

import static com.meltavan.u3Voucher.VoucherRows.AR;
import static com.meltavan.u3Voucher.VoucherRows.P;
import static com.meltavan.u3Voucher.VoucherRows.lines;
import static com.meltavan.u3Voucher.VoucherRows.record;
import static com.meltavan.u3Voucher.VoucherRows.vouchers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.u3Common.busutil.MsgException;

/** Making GL vouchers from AP/AR bills (003 jobs 1-3): the batch and single-bill plug-ins, preparers and merges. */
public class RecordVoucherTest {
	@BeforeClass
	public static void database() {
		// Points db.url at an in-memory H2 database named after this class, sets the login date
		// and loads rows.sql before any test runs.
		VoucherRows.open("RecordVoucherTest");
	}

	@AfterClass
	public static void login() {
		// Clears the login date that open set.
		VoucherRows.close();
	}

	@Test
	public void batchPutsOneVoucherPerBillInTheSessionAndOpensThePage() throws Exception {
		// Two bills of different kinds, merged with 不汇总, give one voucher each in grid order: APV1
		// first, then PAY2.
		Host.Result r = record("grid=[{\"cGUID\":\"APV1\",\"SYSNAME\":\"应付单\"},{\"cGUID\":\"PAY2\",\"SYSNAME\":\"付款单\"}]",
				"methodOfMerge=不汇总", "user=U1", "userName=张三", "cSysType=AP");
		assertNull(r.error);
		// The batch adaptor is mounted with the script openVoucherPage(), so a successful run
		// shows that command among the form's records.
		assertTrue(r.form.getRecords().contains("command openVoucherPage();"));
		List<List<Map<String, String>>> v = vouchers();
		assertEquals(2, v.size());
		// lines renders each entry as account, debit, credit, with "-" for an empty side, so APV1
		// debits ACC_PUR 1000 and credits ACC_AP 1000.
		assertEquals("ACC_PUR 1000 -; ACC_AP - 1000", lines(v.get(0)));
		// The first entry's abstract is the bill type name, " - ", then the bill's summary.
		assertEquals("应付单 - 钢材货款", v.get(0).get(0).get("abstract"));
		assertEquals("ACC_ADVAP 200 -; ACC_BANK - 200", lines(v.get(1))); // a prepayment debits the advance account
		String xml = (String) SessUtil.getAttribute("importPZXML");
		// The header carries the voucher type and transaction type, enter joins user and userName
		// with "^", and the date is the login date 2024-05-20 set by open.
		assertTrue(xml.contains("<voucher_type>VT_JI</voucher_type>") && xml.contains("<tran_type>404</tran_type>"));
		assertTrue(xml.contains("<enter>U1^张三</enter>") && xml.contains("<date>2024-05-20</date>"));
		// The supplier of APV1 travels with the voucher as an item named cSupGUID.
		assertTrue(xml.contains("<item name=\"cSupGUID\">SUP1</item>"));
	}

	@Test
	public void noBillOrFailingBillsMakeNoVoucher() {
		// With no grid at all, the chain fails with the code voucher.no_voucher instead of a
		// per-bill list.
		Host.Result r = record("user=U1");
		assertEquals("voucher.no_voucher", ((CodeException) r.error).getCode());
		// Failures are collected bill by bill, numbered from 1 in grid order, so APV3 is 第2号 and
		// the unknown NOPE is 第3号. APV1 prepared fine, yet no XML is stored at all.
		r = record("grid=[{\"cGUID\":\"APV1\",\"SYSNAME\":\"应付单\"},{\"cGUID\":\"APV3\",\"SYSNAME\":\"应付单\"},{\"cGUID\":\"NOPE\",\"SYSNAME\":\"付款单\"}]");
		assertTrue(r.error instanceof MsgException);
		assertEquals("以下单据不能制作凭证：\n第2号单据：[ap.voucher.iInitFlag]\n第3号单据：[ap.voucher.noExist]\n", r.error.getMessage());
		assertNull(SessUtil.getAttribute("importPZXML"));
		// a bill type, write-off kind or merge method that the form did not mount
		assertEquals("在数据准备阶段的'其他单'的数据处理类未配置！", record("grid=[{\"cGUID\":\"X\",\"SYSNAME\":\"其他单\"}]").error.getMessage());
		// There is no mount for 应付核销单/未知, so the message quotes the write-off kind followed by
		// 核销单.
		assertEquals("\"未知核销单\"的数据处理类未配置！",
				record("grid=[{\"cGUID\":\"HX-001\",\"SYSNAME\":\"应付核销单\",\"cVouTypeName\":\"未知\"}]").error.getMessage());
		// 逐笔 is not among the mounted merge methods, so APV1 prepares but the merge stage fails.
		assertEquals("在数据汇总阶段的'逐笔'的数据处理类未配置！",
				record("grid=[{\"cGUID\":\"APV1\",\"SYSNAME\":\"应付单\"}]", "methodOfMerge=逐笔").error.getMessage());
	}

	@Test
	public void aFailingBillAfterRowTenStillStopsTheBatch() {
		// Eleven copies of APV1 fill rows 1 to 11, which makes the failing NOPE row 12; the batch
		// still reports it and stores no XML.
		StringBuilder grid = new StringBuilder("grid=[");
		for (int n = 0; n < 11; n++)
			grid.append("{\"cGUID\":\"APV1\",\"SYSNAME\":\"应付单\"},");
		Host.Result r = record(grid.append("{\"cGUID\":\"NOPE\",\"SYSNAME\":\"付款单\"}]").toString());
		assertTrue(r.error instanceof MsgException);
		assertEquals("以下单据不能制作凭证：\n第12号单据：[ap.voucher.noExist]\n", r.error.getMessage());
		assertNull(SessUtil.getAttribute("importPZXML"));
	}

	@Test
	public void theLettersNullInABillStayInTheVoucher() throws Exception {
		// The summary is changed in the shared database, and the finally block below puts NULL
		// back for the other tests.
		VoucherRows.db().update("update Ap_ApVoucher set cSummary = 'Annulled order' where cGUID = 'APV2'", new Object[0]);
		try {
			assertNull(record("grid=[{\"cGUID\":\"APV2\",\"SYSNAME\":\"应付单\"}]").error);
			// A summary containing the letters "null" inside a word is kept whole in the abstract.
			assertEquals("应付单 - Annulled order", vouchers().get(0).get(0).get("abstract"));
		} finally {
			VoucherRows.db().update("update Ap_ApVoucher set cSummary = NULL where cGUID = 'APV2'", new Object[0]);
		}
	}

	@Test
	public void mergeByKindOrAllKindsAndDebitsFirst() throws Exception {
		String grid = "grid=[{\"cGUID\":\"APV1\",\"SYSNAME\":\"应付单\"},{\"cGUID\":\"APV2\",\"SYSNAME\":\"应付单\"},{\"cGUID\":\"PAY2\",\"SYSNAME\":\"付款单\"}]";
		// 按类型汇总 groups by bill type, so the two 应付单 share one voucher and the 付款单 gets another,
		// which gives two.
		assertNull(record(grid, "methodOfMerge=按类型汇总", "whoNeedMerge=[\"debit\",\"credit\"]", "cSysType=AP").error);
		List<List<Map<String, String>>> v = vouchers();
		assertEquals(2, v.size());
		String xml = (String) SessUtil.getAttribute("importPZXML");
		// Each merged voucher's remark names its bill type.
		assertTrue(xml.contains("<remark>应付单汇总生成凭证</remark>") && xml.contains("<remark>付款单汇总生成凭证</remark>"));
		// 全部汇总 puts all three bills into one voucher, this time with only the credit side listed
		// in whoNeedMerge.
		assertNull(record(grid, "methodOfMerge=全部汇总", "whoNeedMerge=[\"credit\"]", "cSysType=AP").error);
		v = vouchers();
		assertEquals(1, v.size());
		// Debits come first and credits second, each side in bill order APV1, APV2, PAY2; the two
		// ACC_AP credits of 1000 and 500 stay separate lines.
		assertEquals("ACC_PUR 1000 -; ACC_CARR 500 -; ACC_ADVAP 200 -; ACC_AP - 1000; ACC_AP - 500; ACC_BANK - 200", lines(v.get(0)));
		assertTrue(((String) SessUtil.getAttribute("importPZXML")).contains("<remark>所有类型单据汇总生成凭证</remark>"));
	}

	@Test
	public void purchaseInvoicesAndExchangeBuildTheirEntries() throws Exception {
		// Four purchase-side bills give four vouchers in grid order.
		assertNull(record("grid=[{\"cGUID\":\"PI1\",\"SYSNAME\":\"采购发票\"},{\"cGUID\":\"PCI1\",\"SYSNAME\":\"采购费用发票\"},"
				+ "{\"cGUID\":\"OMI1\",\"SYSNAME\":\"委外发票\"},{\"cGUID\":\"EX1\",\"SYSNAME\":\"应付汇兑损益\"}]").error);
		List<List<Map<String, String>>> v = vouchers();
		// the lines of one material merge; tax on its own account; the supplier owes the total
		assertEquals("ACC_PUR 1500 0; ACC_PURTAX 195 0; ACC_AP - 1695", lines(v.get(0)));
		// PCI1: 100 + 9 = 109.
		assertEquals("ACC_PUR 100 -; ACC_PURTAX 9 -; ACC_AP - 109", lines(v.get(1)));
		// OMI1: 200 + 26 = 226.
		assertEquals("ACC_PUR 200 -; ACC_PURTAX 26 -; ACC_AP - 226", lines(v.get(2)));
		// a foreign-currency exchange difference moves only the native amount of the USD payable
		assertEquals("ACC_EXC 50 -; ACC_AP_USD - 50", lines(v.get(3)));
		// The foreign-currency credit amount of the exchange entry is zero.
		assertEquals("0", v.get(3).get(1).get("primary_credit_amount"));
	}

	@Test
	public void receivablesSalesInvoicesAndReceipts() throws Exception {
		assertNull(record("grid=[{\"cGUID\":\"ARV1\",\"SYSNAME\":\"应收单\"},{\"cGUID\":\"SI1\",\"SYSNAME\":\"销售发票\"},"
				+ "{\"cGUID\":\"SCI1\",\"SYSNAME\":\"销售费用发票\"},{\"cGUID\":\"EX2\",\"SYSNAME\":\"应收汇兑损益\"}]").error);
		List<List<Map<String, String>>> v = vouchers();
		assertEquals("ACC_AR 800 -; ACC_SAL - 800", lines(v.get(0)));
		// On the receivable side the customer is debited the total: 600 + 78 = 678.
		assertEquals("ACC_AR 678 -; ACC_SAL - 600; ACC_SALTAX - 78", lines(v.get(1)));
		// 50 + 3 = 53.
		assertEquals("ACC_AR 53 -; ACC_CARR - 50; ACC_SALTAX - 3", lines(v.get(2)));
		// An exchange gain on a receivable credits ACC_EXC.
		assertEquals("ACC_AR 20 -; ACC_EXC - 20", lines(v.get(3)));
		// receipts make vouchers only as advances when the account set chose U3_AR_BillVoucherControl=y (shipped: n)
		System.setProperty("prefer.U3_AR_BillVoucherControl", "y");
		try {
			// REC1 is refused as row 1 with ar.voucher.NoAdvReceive.
			assertEquals("以下单据不能制作凭证：\n第1号单据：[ar.voucher.NoAdvReceive]\n",
					record("grid=[{\"cGUID\":\"REC1\",\"SYSNAME\":\"收款单\"}]").error.getMessage());
		} finally {
			System.clearProperty("prefer.U3_AR_BillVoucherControl");
		}
	}

	@Test
	public void voucheredWriteOffsAndPaymentsAreNotVoucheredAgain() throws Exception {
		// Before any write-off link exists, PAY1 is vouchered normally: ACC_AP 300 against
		// ACC_BANK.
		assertNull(record("grid=[{\"cGUID\":\"PAY1\",\"SYSNAME\":\"付款单\"}]").error);
		assertEquals("ACC_AP 300 -; ACC_BANK - 300", lines(vouchers().get(0)));
		try {
			// the payment is wholly written off by HX-001, which has a voucher
			VoucherRows.db().update("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('RT1', 'HX-001', 'VOU9')", new Object[0]);
			// This refusal is a plain message, not the numbered per-bill list.
			assertEquals("付款单已生成凭证！", record("grid=[{\"cGUID\":\"PAY1\",\"SYSNAME\":\"付款单\"}]").error.getMessage());
			// the payment that HX-001 writes off has its own voucher
			VoucherRows.db().update("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('RT2', 'PAY1', 'VOU8')", new Object[0]);
			// Here the write-off is refused in the numbered list, with voucher.ap.VoucherExists
			// for row 1.
			assertEquals("以下单据不能制作凭证：\n第1号单据：[voucher.ap.VoucherExists]\n",
					record("grid=[{\"cGUID\":\"HX-001\",\"SYSNAME\":\"应付核销单\",\"cVouTypeName\":\"付款核销\"}]").error.getMessage());
		} finally {
			// Both links are removed so the shared database keeps its original relations.
			VoucherRows.db().update("delete from CO_RelationMain where cGUID in ('RT1', 'RT2')", new Object[0]);
		}
	}

	@Test
	public void everyWriteOffKindBalances() throws Exception {
		// Twelve write-off kinds: HX-0xx ids are payable write-offs, HX-1xx receivable ones.
		String[][] kinds = { { "HX-001", "付款核销" }, { "HX-002", "应付并帐" }, { "HX-003", "预付并帐" }, { "HX-004", "预付冲应付" },
				{ "HX-005", "应付冲应收" }, { "HX-006", "预付冲预收" }, { "HX-101", "收款核销" }, { "HX-102", "应收并帐" },
				{ "HX-103", "预收并帐" }, { "HX-104", "预收冲应收" }, { "HX-105", "应收冲应付" }, { "HX-106", "预收冲预付" } };
		for (String[] k : kinds) {
			// The id prefix picks the bill type, which decides which MOUNTS entry handles the
			// kind.
			String sys = k[0].startsWith("HX-1") ? "应收核销单" : "应付核销单";
			// The kind name is the assertion message, so a failure names which kind broke.
			assertNull(k[1], record("grid=[{\"cGUID\":\"" + k[0] + "\",\"SYSNAME\":\"" + sys + "\",\"cVouTypeName\":\"" + k[1] + "\"}]").error);
			List<Map<String, String>> entries = vouchers().get(0);
			BigDecimal debit = BigDecimal.ZERO, credit = BigDecimal.ZERO;
			for (Map<String, String> e : entries) {
				assertEquals(k[1], e.get("abstract"));
				// An empty debit or credit text counts as zero.
				debit = debit.add(new BigDecimal(e.get("natural_debit_currency").isEmpty() ? "0" : e.get("natural_debit_currency")));
				credit = credit.add(new BigDecimal(e.get("natural_credit_currency").isEmpty() ? "0" : e.get("natural_credit_currency")));
			}
			// Each write-off makes exactly two entries.
			assertEquals(k[1], 2, entries.size());
			// compareTo ignores scale, so totals such as 300 and 300.00 still count as balanced.
			assertEquals(k[1], 0, debit.compareTo(credit));
		}
	}

	@Test
	public void singleBillOpensTheVoucherPage() throws Exception {
		// This test calls Host.run directly rather than record, so it clears the session XML
		// itself.
		SessUtil.removeAttribute("importPZXML");
		// The single-bill plug-in is run with only the one preparer and the single-record adaptor
		// mounted.
		Host.Result r = Host.run("submit", P + "SingleVoucherPlugin", "-M应收单=" + AR + "PrepareFromAReceivable",
				"-Mxml=" + P + "XmlSingleRecordVoucherAdaptor", "cGUID=ARV1", "SYSNAME=应收单", "cSysType=AR", "user=U1");
		assertNull(r.error);
		// The first form record is the page address, carrying the subsystem from cSysType and the
		// importXML action.
		assertTrue(r.form.getRecords().get(0).contains("gl/pz/pz.html?ly=AR&act=importXML"));
		assertEquals("ACC_AR 800 -; ACC_SAL - 800", lines(vouchers().get(0)));
		r = Host.run("submit", P + "SingleVoucherPlugin", "-M应收单=" + AR + "PrepareFromAReceivable",
				"-Mxml=" + P + "XmlSingleRecordVoucherAdaptor", "cGUID=NOPE", "SYSNAME=应收单");
		// For a missing bill the single path fails with the code itself, not the numbered message.
		assertEquals("ap.voucher.noExist", ((CodeException) r.error).getCode());
	}
}
