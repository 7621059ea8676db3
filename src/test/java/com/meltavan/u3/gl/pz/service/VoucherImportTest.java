/*
 * Feeds vouchers to PzService as XML strings built by xml and entry, and as Excel files through
 * the file servlet. An XML voucher can be saved, only checked, or left in the session under
 * importPZXML for getImportXML, which stores it as a temporary voucher. The Excel test exports the
 * saved vouchers, then imports the file back in both save modes and counts the result.
 */
package com.meltavan.u3.gl.pz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.servlet.FileServlet;
import com.meltavan.u3.gl.pz.PzRows;

/** Vouchers from other systems' XML (saved, checked, or left in the session for the entry page) and to and from Excel. */
public class VoucherImportTest {
	private static DbSvr db;
	private static PzService service;

	@BeforeClass
	public static void rows() {
		db = PzRows.accountSet("VoucherImportTest");
		service = (PzService) Context.getBean("PzService");
	}

	/**
	 * Builds one balanced voucher: a debit row on A1002 and a credit row on the given account for
	 * the same amount. The credit row carries customer code C02 as an auxiliary item.
	 */
	static String xml(String date, String credit, int amount) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PzInfo><voucher><voucher_header><voucher_type>VT1</voucher_type>"
				+ "<date>" + date + "</date><systype>GL</systype><tran_type>10</tran_type><attachment_number>0</attachment_number>"
				+ "<remark>sale</remark><genTranfVoucher></genTranfVoucher><enter></enter><cashier></cashier></voucher_header><voucher_body>"
				+ entry(1, "A1002", amount, 0, "") + entry(2, credit, 0, amount, "<auxiliary_accounting><item name=\"cCustCode\">C02</item></auxiliary_accounting>")
				+ "</voucher_body></voucher></PzInfo>";
	}

	private static String entry(int row, String acct, int debit, int credit, String aux) {
		return "<entry><entry_id>" + row + "</entry_id><abstract>sale</abstract><account_code>" + acct + "</account_code><currency>RMB</currency>"
				+ "<exchange_rate2>1</exchange_rate2><natural_debit_currency>" + debit + "</natural_debit_currency><natural_credit_currency>"
				+ credit + "</natural_credit_currency>" + aux + "</entry>";
	}

	@Test
	public void savesAndChecksAVoucherGivenAsXml() {
		// Customer code C02 resolves to CU2 on row 2, and the saved voucher gets status 1.
		String guid = service.saveVoucher(xml("2024-05-20", "A1122", 300));
		assertEquals("CU2", db.getStringResult("select cCustGUID from GL_VoucherLine where cVouGUID = ? and iRows = 2", guid));
		assertEquals("1", db.getStringResult("select iStatus from GL_Voucher where cGUID = ?", guid));
		// checkVoucherXML returns quietly for a date inside the periods and throws
		// BusinessException for one outside them.
		service.checkVoucherXML(xml("2024-05-21", "A1122", 10));
		try {
			service.checkVoucherXML(xml("2023-01-21", "A1122", 10));
			fail("a date outside the periods passed the check");
		} catch (BusinessException e) {
			assertEquals("凭证日期对应的期间没有初始化，请先维护会计期间！", e.getMessage());
		}
	}

	@Test
	public void entryPageTakesTheSessionsVouchersAsTemporaryOnes() {
		SessUtil.setAttribute("importPZXML", xml("2024-05-22", "A1122", 80));
		Map r = PzRows.call("PzService", "getImportXML");
		Map voucher = (Map) r.get("voucher");
		// One voucher in the session gives one browse entry.
		assertEquals(1, ((Object[]) r.get("browseArr")).length);
		assertEquals("80", db.getStringResult("select cast(iDebitTotal as int) from GL_Voucher_Temp where cGUID = ?", voucher.get("cGUID")));
		assertEquals(2, ((List) voucher.get("voucherLine")).size());
		// A second call without setting the session again returns the error message instead of a
		// voucher.
		assertEquals("生成凭证出错！", PzRows.call("PzService", "getImportXML").get("msg"));
	}

	@Test
	public void exportedVouchersImportAgainFromExcel() throws Exception {
		PzRows.save(db, "A1001", "A1002", 100);
		File xls = File.createTempFile("vouchers", ".xls");
		// p=all exports every voucher into the temp file.
		assertNull(file("funcName=exportExcel", "out=" + xls, "p=all").error);
		int vouchers = db.getNumberResult("select count(*) from GL_Voucher").intValue();
		// Saving the file's vouchers as real ones fails because their codes are already taken,
		// giving a message with the duplicate ending.
		Throwable e = file("funcName=importExcel", "-U" + xls, "saveType=save").error;
		assertTrue("vouchers with the codes already saved were imported", e instanceof BusinessException && e.getMessage().endsWith("重复"));
		// tempSave imports each voucher as a temporary one with status 0 and an empty code, which
		// doubles the count.
		assertNull(file("funcName=importExcel", "-U" + xls, "saveType=tempSave").error);
		assertEquals(vouchers * 2, db.getNumberResult("select count(*) from GL_Voucher").intValue());
		assertEquals(vouchers, db.getNumberResult("select count(*) from GL_Voucher where iStatus = 0 and cCode = ''").intValue());
		// p carries a URL-encoded SQL tail that picks the status-0 vouchers from V_GL_Voucher for
		// the list export.
		assertNull(file("funcName=exportExcelPzlb", "out=" + xls, "p=%20from%20V_GL_Voucher%20vgva%20where%20vgva.iStatus%3D0").error);
		assertTrue(xls.length() > 0);
	}

	/** An upload to or a download from PzService through the platform's file servlet, as the start command runs it. */
	private static Host.Result file(String... values) {
		String[] args = new String[values.length + 3];
		args[0] = "submit";
		args[1] = FileServlet.class.getName();
		// className picks the service, and the funcName among the values picks its method.
		args[2] = "className=PzService";
		System.arraycopy(values, 0, args, 3, values.length);
		return Host.run(args);
	}
}
