/*
 * Starts the web service servlet, builds an XFire client proxy for IPzWS pointed at it, and saves,
 * reads, deletes and looks up vouchers through that proxy, as a remote client would. serve() also
 * prepares the account set and its accinfo row, and stop() shuts the servlet after all tests.
 * xml() builds a balanced two-entry voucher in the service's XML form: it debits 1001 and credits
 * the given account code by the same amount.
 */
package com.meltavan.u3.gl.pz.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.servlet.WebServiceServlet;
import com.meltavan.u3.gl.pz.PzRows;

/** The voucher web service (XFire), served on this machine and called as the client programs call it. */
public class PzWSTest {
	private static DbSvr db;
	private static IPzWS ws;

	@BeforeClass
	public static void serve() throws Exception {
		db = PzRows.accountSet("PzWSTest");
		// Account set '001' is the id that every service call passes, and getAccount lists it as
		// "001#books".
		db.update("insert into accinfo (accid, accname, dbname) values ('001', 'books', 'u3')");
		// Passes 0 and builds the client URL from the port that start returns.
		int port = WebServiceServlet.start(0);
		ws = (IPzWS) new XFireProxyFactory(XFireFactory.newInstance().getXFire()).create(new ObjectServiceFactory().create(IPzWS.class),
				"http://127.0.0.1:" + port + "/AcctBook/pzWebService");
	}

	@AfterClass
	public static void stop() throws Exception {
		WebServiceServlet.stop();
	}

	/**
	 * The credit entry uses acctCode, and both entries carry the same amount, so the voucher
	 * always balances; InvInfo comes back as OutBillInfo.
	 */
	private static String xml(String acctCode, int amount) {
		return "<?xml version='1.0' encoding='UTF-8'?><PzInfo><voucher><voucher_header><voucher_type>VT1</voucher_type><date>2024-05-20</date>"
				+ "<systype>WB</systype><tran_type></tran_type><attachment_number>0</attachment_number><remark>pos</remark><genTranfVoucher>"
				+ "</genTranfVoucher><enter></enter><cashier></cashier><InvInfo>INV-7</InvInfo></voucher_header><voucher_body>"
				+ "<entry><entry_id>1</entry_id><abstract>pos</abstract><account_code>1001</account_code><currency>RMB</currency><exchange_rate2>1"
				+ "</exchange_rate2><natural_debit_currency>" + amount + "</natural_debit_currency><natural_credit_currency>0</natural_credit_currency></entry>"
				+ "<entry><entry_id>2</entry_id><abstract>pos</abstract><account_code>" + acctCode + "</account_code><currency>RMB</currency><exchange_rate2>1"
				+ "</exchange_rate2><natural_debit_currency>0</natural_debit_currency><natural_credit_currency>" + amount + "</natural_credit_currency></entry>"
				+ "</voucher_body></voucher></PzInfo>";
	}

	@Test
	public void savesVouchersGivenByAccountCodeAndReportsTheirState() {
		String answer = ws.saveVoucher("001", "U0001", xml("6602", 250));
		assertTrue(answer, answer.contains("<OutBillInfo>INV-7</OutBillInfo>"));
		// The debit total of 250 is unique to this voucher, so it finds the saved row.
		String guid = db.getStringResult("select cGUID from GL_Voucher where iDebitTotal = 250");
		assertEquals("0", db.getStringResult("select iStatus from GL_Voucher where cGUID = ?", guid));
		// The voucher is saved with status 0 and no code yet, so the state string shows code=''.
		assertTrue(ws.getVoucherState("001", guid).contains("guid='" + guid + "' voutype='ji' code=''"));
		// Account 9999 does not exist; the answer arrives XML-escaped and is unescaped before the
		// message is matched.
		assertTrue(StringEscapeUtils.unescapeXml(ws.saveVoucher("001", "U0001", xml("9999", 5))).contains("<msg>科目9999不存在，请重新设定科目</msg>"));
		assertEquals(guid, ws.deleteVoucher("001", "U0001", guid));
		// Deleting a GUID that is already gone returns an error string starting with err001_
		// instead of the GUID.
		assertTrue(ws.deleteVoucher("001", "U0001", guid).startsWith("err001_"));
	}

	@Test
	public void answersLookUps() {
		assertEquals("VT1#ji", ws.getVoucherType("001")[0]);
		assertEquals("001#books", ws.getAccount()[0]);
		assertEquals("A1002", ws.getAcctGUID("001", "1002"));
		assertEquals("CU2", ws.getCustomerGUID("001", "C02"));
	}
}
