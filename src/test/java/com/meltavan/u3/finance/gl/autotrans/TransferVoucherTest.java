/*
 * Runs the automatic transfer-voucher plugins through Host.run on the December books loaded from
 * autotrans/rows.sql into an in-memory H2 database. Each generator leaves its voucher XML in the
 * session attribute importPZXML, and entries() reads it back as account:debit:credit strings, so
 * the tests compare generated entries as short lists. The attribute is cleared before each test,
 * and again inside tests that generate twice, so a stale voucher cannot pass an assertion. Covered
 * are custom transfers, report formulas read through the report data provider,
 * exchange-difference, profit-and-loss and cost-of-sales transfers, assist-item data rights, and
 * the small dialog and look-up plugins.
 */
package com.meltavan.u3.finance.gl.autotrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.re.provider.ReportDataProvider;
import com.meltavan.u3.gl.pz.PzRows;
import com.meltavan.u3.gl.pz.service.PzService;

/**
 * Automatic transfer vouchers (009) as the start command runs them, on the December 2026 books of
 * src/test/resources/autotrans/rows.sql; each generator leaves its voucher XML as importPZXML.
 */
public class TransferVoucherTest {
	private static final String P = "com.meltavan.u3.finance.gl.autotrans.plugin.";
	/**
	 * The lazy .*? ties each account code to the first pair of local-currency debit and credit
	 * amounts after it, giving one match per voucher line.
	 */
	private static final Pattern ENTRY = Pattern.compile("<account_code>(\\w*)</account_code>.*?<natural_debit_currency>([-\\d.]*)</natural_debit_currency>"
			+ "<natural_credit_currency>([-\\d.]*)</natural_credit_currency>");
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:TransferVoucherTest");
		System.setProperty("u3.login.date", "2026-12-31");
		db = DbSvr.getDbService(null);
	}

	@AfterClass
	public static void session() {
		System.clearProperty("u3.login.date");
	}

	@Before
	public void rows() {
		for (String t : new String[] { "CO_SysInit", "CO_SysClosing", "GL_Period", "GL_Currency", "GL_ExchangRate", "GL_VoucherType", "CM_Unit", "GL_Summary",
				"GL_AccountType", "GL_Account", "GL_AccountLine", "GL_AccountBook", "GL_Voucher", "GL_VoucherLine", "GL_TransferVoucher",
				"GL_TransferVoucherLine", "GL_TranferVoucherExc", "pl_user" }) {
			db.update("delete from " + t);
		}
		InputStream in = getClass().getResourceAsStream("/autotrans/rows.sql");
		for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";\\s*\n")) {
			db.update(sql);
		}
		// Cleared so that entries() sees only XML produced by the current test.
		SessUtil.setAttribute("importPZXML", null);
	}

	/** The generated voucher's entries as account:debit:credit, amounts without trailing zeros. */
	private static List<String> entries(String tranType) {
		// The tran_type check makes an assertion fail if the XML came from a different kind of
		// generator.
		String xml = String.valueOf(SessUtil.getAttribute("importPZXML"));
		assertTrue(xml, xml.contains("<tran_type>" + tranType + "</tran_type>"));
		List<String> entries = new ArrayList<String>();
		for (Matcher m = ENTRY.matcher(xml); m.find();) {
			entries.add(m.group(1) + ":" + plain(m.group(2)) + ":" + plain(m.group(3)));
		}
		return entries;
	}

	private static String plain(String amount) {
		// Strips scale so "80.00" becomes 80; toPlainString keeps "1200.00" as 1200 instead of the
		// 1.2E+3 that stripTrailingZeros alone would print.
		return new BigDecimal(amount).stripTrailingZeros().toPlainString();
	}

	@Test
	public void customTransferIsDefinedGeneratedAndDeleted() {
		String lines = "list=[{\"zzzy\":\"01\",\"cGUID\":\"a6602\",\"cCode\":\"6602-管理费用\",\"fx\":\"1\",\"cacctleaf\":\"1\",\"level\":\"1\","
				+ "\"gsff_bb\":\"ACCT('6001','DF','',0,0,0)*0.1\",\"gsff\":\"本币公式：ACCT('6001','DF','',0,0,0)*0.1\",\"GRID_COLUMNNUM\":\"1\"},"
				+ "{\"zzzy\":\"计提\",\"cGUID\":\"a2001\",\"cCode\":\"2001-短期借款\",\"fx\":\"-1\",\"cacctleaf\":\"1\",\"level\":\"1\",\"gsff_bb\":\"CE()\","
				+ "\"gsff\":\"本币公式：CE()\",\"GRID_COLUMNNUM\":\"2\"}]";
		// Replacing the DF fetch type with XX makes the formula invalid, and the error names the
		// local-currency formula.
		assertTrue(Host.run("submit", P + "PlatSetConPlugin", "xh=2", "zzsm=bad", "vouchtype=vt", lines.replace("DF", "XX")).error.getMessage().contains("本币公式"));
		assertNull(Host.run("submit", P + "PlatSetConPlugin", "xh=1", "zzsm=计提费用", "vouchtype=vt", lines).error);
		// Saving a second template with sequence number 1 is refused as already existing.
		assertTrue(Host.run("submit", P + "PlatSetConPlugin", "xh=1", "zzsm=again", "vouchtype=vt", lines).error.getMessage().contains("已经存在"));
		String template = db.getStringResult("select cGUID from GL_TransferVoucher where iTranfType = 10");
		assertEquals(1, ((List) Host.run("submit", P + "PlatFreshPlugin").bus.get("list")).size());
		assertEquals(2, ((List) Host.run("create", P + "PlatModifyPlugin", "mguid=" + template).bus.get("list")).size());
		Host.Result r = Host.run("submit", P + "PlatGenVoucherPlugin3", "yearmonth=2026.12", "check_plat=false",
				"list=[{\"checks\":\"1\",\"cguid\":\"" + template + "\",\"vouchtypeId\":\"vt\",\"zzsm\":\"计提费用\",\"zzxh\":\"1\"}]");
		assertNull(r.error);
		// 6001's December credit is 800, so ACCT(...)*0.1 gives 80 debited to 6602, and CE()
		// credits 2001 with the 80 that balances the voucher.
		assertEquals("[a6602:80:0, a2001:0:80]", entries("101").toString());
		assertNull(Host.run("submit", P + "PlatDeletePlugin", "list=[{\"checks\":\"1\",\"cguid\":\"" + template + "\"}]").error);
		// Deleting the template removes its lines as well.
		assertEquals(0, db.getNumberResult("select count(*) from GL_TransferVoucherLine").intValue());
	}

	@Test
	public void customTransferKeepsAQuotedRemarkAndTakesEachLinesOwnPeriod() {
		String row = "{\"cGUID\":\"a6602\",\"cCode\":\"6602-管理费用\",\"fx\":\"1\",\"cacctleaf\":\"1\",\"level\":\"1\",";
		String lines = "list=[" + row + "\"zzzy\":\"O'Brien\",\"gsff_bb\":\"ACCT('6001','DF','',2026,1,12)*0.1\",\"gsff\":\"本币公式：ACCT('6001','DF','',2026,1,12)*0.1\",\"GRID_COLUMNNUM\":\"1\"},"
				+ row + "\"zzzy\":\"01\",\"gsff_bb\":\"ACCT('2001','QC','',0,0,0)+ACCT('6001','DF','',0,0,0)\",\"gsff\":\"本币公式：ACCT('2001','QC','',0,0,0)+ACCT('6001','DF','',0,0,0)\",\"GRID_COLUMNNUM\":\"2\"},"
				+ "{\"zzzy\":\"计提\",\"cGUID\":\"a2001\",\"cCode\":\"2001-短期借款\",\"fx\":\"-1\",\"cacctleaf\":\"1\",\"level\":\"1\",\"gsff_bb\":\"CE()\",\"gsff\":\"本币公式：CE()\",\"GRID_COLUMNNUM\":\"3\"}]";
		// The apostrophes in the remark and in a line summary must survive saving; the template is
		// then found by its exact remark.
		assertNull(Host.run("submit", P + "PlatSetConPlugin", "xh=1", "zzsm=O'Brien's accrual", "vouchtype=vt", lines).error);
		String template = db.getStringResult("select cGUID from GL_TransferVoucher where cRemark = ?", "O'Brien's accrual");
		assertNull(Host.run("submit", P + "PlatGenVoucherPlugin3", "yearmonth=2026.12", "check_plat=false",
				"list=[{\"checks\":\"1\",\"cguid\":\"" + template + "\",\"vouchtypeId\":\"vt\",\"zzsm\":\"O'Brien's accrual\",\"zzxh\":\"1\"}]").error);
		assertEquals("[a6602:80:0, a6602:1800:0, a2001:0:1880]", entries("101").toString());
	}

	@Test
	public void customTransferTextWithAmpersandAndLessThanReachesTheVoucherPage() {
		String lines = "list=[{\"zzzy\":\"R&D <1>\",\"cGUID\":\"a6602\",\"cCode\":\"6602-管理费用\",\"fx\":\"1\",\"cacctleaf\":\"1\",\"level\":\"1\","
				+ "\"gsff_bb\":\"ACCT('6001','DF','',0,0,0)*0.1\",\"gsff\":\"本币公式：ACCT('6001','DF','',0,0,0)*0.1\",\"GRID_COLUMNNUM\":\"1\"},"
				+ "{\"zzzy\":\"计提\",\"cGUID\":\"a2001\",\"cCode\":\"2001-短期借款\",\"fx\":\"-1\",\"cacctleaf\":\"1\",\"level\":\"1\",\"gsff_bb\":\"CE()\","
				+ "\"gsff\":\"本币公式：CE()\",\"GRID_COLUMNNUM\":\"2\"}]";
		assertNull(Host.run("submit", P + "PlatSetConPlugin", "xh=1", "zzsm=R&D", "vouchtype=vt", lines).error);
		String template = db.getStringResult("select cGUID from GL_TransferVoucher where iTranfType = 10");
		assertNull(Host.run("submit", P + "PlatGenVoucherPlugin3", "yearmonth=2026.12", "check_plat=false",
				"list=[{\"checks\":\"1\",\"cguid\":\"" + template + "\",\"vouchtypeId\":\"vt\",\"zzsm\":\"R&D\",\"zzxh\":\"1\"}]").error);
		// The voucher page reads the import XML back as a map, where the ampersand and less-than
		// sign must come out as plain text.
		Map voucher = (Map) PzRows.call("PzService", "getImportXML").get("voucher");
		assertEquals("R&D", voucher.get("cRemark"));
		assertEquals("R&D <1>", ((Map) ((List) voucher.get("voucherLine")).get(0)).get("cSummary"));
	}

	/**
	 * Evaluates one report formula for December through the reDataProvider bean; includeUnposted
	 * "1" also counts unposted vouchers. Returns a BigDecimal on success and a String on failure.
	 */
	private static Object formula(String formula, String includeUnposted) {
		DataMsgBus bus = new DataMsgBus();
		Map<String, String> params = new HashMap<String, String>();
		params.put("iRptYear", "2026");
		params.put("iStartPeriod", "12");
		params.put("iEndPeriod", "12");
		params.put("cFormula", formula);
		params.put("bIncludeVoucher", includeUnposted);
		bus.send("params", params);
		return ((ReportDataProvider) Context.getBean("reDataProvider")).getOneOrientData(bus);
	}

	@Test
	public void formulasReadTheBooksInTheAccountsDirection() {
		// ACCT arguments: account code or range, fetch type (QM, JF, SQM, QC, DF), currency code,
		// then year and start and end period, where 0 means the period in the parameters.
		assertEquals(0, new BigDecimal("1945").compareTo((BigDecimal) formula("ACCT(\"2001\",\"QM\",\"\",0,0,0)", "0")));
		assertEquals(0, new BigDecimal("2345").compareTo((BigDecimal) formula("ACCT(\"1001:1002\",\"JF\",\"\",0,0,0)", "0")));
		assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) formula("ACCT(\"1405\",\"SQM\",\"\",0,0,0)", "0")));
		assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) formula("ACCT(\"1002\",\"QC\",\"USD\",0,0,0)", "0")));
		// (800 - 1000*2) * -1 / -1 + 200 = -1200 + 200 = -1000, so precedence, unary minus and
		// division by a negative all apply.
		assertEquals(0, new BigDecimal("-1000").compareTo((BigDecimal) formula("(ACCT(\"6001\",\"DF\",\"\",0,0,0)-ACCT(\"2001\",\"QC\",\"\",0,0,0)*2)*-1/-1+200", "0")));
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth, iStatus) values ('v9', 'vt', '9', 2026, 12, 1)");
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cCurGUID, iDebitAMT, iCreditAMT) values ('l9', 'v9', 'a6001', 'rmb', 0, 50)");
		// The unposted voucher credits 6001 by another 50, so 850 when unposted vouchers count and
		// 800 when they do not.
		assertEquals(0, new BigDecimal("850").compareTo((BigDecimal) formula("ACCT(\"6001\",\"DF\",\"\",0,0,0)", "1")));
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) formula("ACCT(\"6001\",\"DF\",\"\",0,0,0)", "0")));
		// A trailing operator and an unknown account-and-item form both come back as a String, not
		// a number.
		assertTrue(formula("ACCT(\"6001\",\"DF\",\"\",0,0,0)+", "0") instanceof String);
		assertTrue(formula("ACCT(\"6001|部门@01\",\"DF\",\"\",0,0,0)", "0") instanceof String);
	}

	@Test
	public void exchangeDifferenceIsTransferredBothWays() {
		String list = "list=[{\"id\":\"a1002\",\"checked\":\"1\",\"updated\":\"1\",\"iContact\":\"0\",\"iAcctItem\":\"0\",\"iProLo\":\"\",\"code\":\"1002\",\"name\":\"美元\"}]";
		String s = "finance_gl_autotrans_plet.", a = "finance_gl_autotrans.";
		String consist = "-Pconsist=iTranfType=60;cRemark=汇兑损益结转;cPeriodRange=1-12;iRowNo=6000;cSummary=汇兑损益结转";
		// Code 9999 is not an account, so the pre-save check stops with message 09.
		assertEquals("finance_gl_autotrans_plet_09", Host.run("submit", P + "PletBeforeSavePlugin", "-Psqlid=" + s + "03;" + s + "03;" + s + "04;" + s + "11;" + s + "13",
				"code=9999", list).error.getMessage());
		assertNull(Host.run("submit", P + "PletSavePlugin", "-Psqlid=" + s + "01;" + s + "05;" + s + "06;" + s + "07;" + s + "08;" + s + "09;" + s + "11", consist,
				"code=6603", "vouchtype=vt", "check_plet=false", list).error);
		assertEquals("1", Host.run("submit", P + "PletFreshPlugin", "-Psqlid=" + s + "01;" + a + "002;" + a + "14;" + a + "00;" + s + "02").form
				.getWidgetValue("list").toString().replaceAll(".*checked=(\\d).*", "$1"));
		String sqlids = "-Psqlid=" + s + "01;" + a + "01;" + s + "01;" + s + "01;" + s + "14;" + s + "01;" + s + "01;" + s + "01;" + s + "01;" + s + "09;" + s
				+ "01;" + s + "04;" + s + "11;" + s + "05;" + s + "10;" + s + "07;" + s + "12;" + s + "13";
		assertNull(Host.run("submit", P + "PletAfterSavePlugin4", sqlids, consist, "yearmonth=2026.12", "check_plet=false", "code=6603", "vouchtype=vt", list).error);
		// The exchange difference of 35 is debited to 1002 and entered as a negative debit on
		// 6603.
		assertEquals("[a1002:35:0, a6603:-35:0]", entries("102").toString());
		SessUtil.setAttribute("importPZXML", null);
		// The generic generator with the PletGenVoucher module must produce the same entries as
		// the dedicated plugin; the attribute is cleared first so the XML is regenerated.
		assertNull(Host.run("submit", P + "GenVoucherPlugin", "-Mplet=" + P + "PletGenVoucher", "-Pvoucher=voucher", "pt_control_action=voucher",
				"yearmonth=2026.12", "check_plet=false", "code=6603", "vouchtype=vt", list).error);
		assertEquals("[a1002:35:0, a6603:-35:0]", entries("102").toString());
	}

	@Test
	public void profitAndLossIsClosedToTheCurrentYearProfit() {
		String q = "finance_gl_autotrans_plpt.";
		String gen = "-Psqlid=" + q + "template;" + q + "amount;" + q + "template;" + q + "template;" + q + "oper";
		// With no saved settings, the generator returns no error and instead puts the prompt to
		// save the period profit-and-loss settings in the form's records.
		assertNull(Host.run("submit", P + "PlptAfterSavePlugin4", gen, "yearmonth=2026.12", "code=4103").error);
		assertTrue(Host.run("submit", P + "PlptAfterSavePlugin4", gen, "yearmonth=2026.12", "code=4103").form.getRecords().get(0).contains("请先保存期间损益结转设置"));
		String list = "list=[{\"id\":\"a6001\",\"checked\":\"1\",\"code\":\"6001\"},{\"id\":\"a6051\",\"checked\":\"1\",\"code\":\"6051\"},{\"id\":\"a6602\",\"checked\":\"0\",\"code\":\"6602\"}]";
		assertNull(Host.run("submit", P + "PlptSavePlugin", "-Psqlid=" + q + "11;" + q + "11;" + q + "11;" + q + "11;" + q + "11;" + q + "11;" + q + "11",
				"code=4103", "vouchtype=vt", list).error);
		Host.Result r = Host.run("create", P + "PlptQueryPlugin", "-Mvalidate=" + P + "CommonValidatePlugin", "-Pvalidate/conditions=finance_gl_autotrans.14:true",
				"-Pvalidate/params=GL");
		assertEquals("4103", r.form.getWidgetValue("acctcode"));
		assertEquals(5, ((List) r.bus.get("list")).size());
		assertTrue(Host.run("submit", P + "PlptCheckAfterSavePlugin", "yearmonth=2026.12", "check_plpt=false", "code=4103", list).form.getRecords().get(0).contains("config1"));
		assertNull(Host.run("submit", P + "PlptAfterSavePlugin4", gen, "yearmonth=2026.12", "check_plpt=false", "code=4103", "vouchtype=vt").error);
		// Only the checked accounts 6001 (800) and 6051 (1200) are closed; 6602 is unchecked, so
		// 4103 is credited 800+1200 = 2000.
		assertEquals("[a6001:800:0, a6051:1200:0, a4103:0:2000]", entries("103").toString());
		((PzService) Context.getBean("PzService")).checkVoucherXML(String.valueOf(SessUtil.getAttribute("importPZXML")));
		assertTrue(Host.run("create", P + "PlptQueryPlugin", "PT_CONTROL_SEC=ftc_va_").form.getRecords().get(0).contains("请先将税务系统初始化"));
		// Once GL December is closed the check reports the period as already closed.
		db.update("insert into CO_SysClosing (cGUID, cSubSysCode, iYear, iMonth) values ('c', 'GL', 2026, 12)");
		assertTrue(Host.run("submit", P + "PlptCheckAfterSavePlugin", "yearmonth=2026.12", "check_plpt=false", "code=4103", list).form.getRecords().get(0).contains("已经结账"));
	}

	@Test
	public void profitAndLossTakesAPlainChildCodeAndADividingCurrencysRate() {
		String q = "finance_gl_autotrans_plpt.", save = "-Psqlid=" + q + "11;" + q + "11;" + q + "11;" + q + "11;" + q + "11;" + q + "11;" + q + "11";
		// 4103 becomes a parent with leaf 410301, so a profit target given as the plain child code
		// is stored in cDefine1.
		db.update("update GL_Account set iLeaf = 0 where cGUID = 'a4103'");
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullCode, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, iStatus) values ('a410301', '410301', '一', '4103.410301', 2, 1, -1, 't4', 1)");
		assertNull(Host.run("submit", P + "PlptSavePlugin", save, "code=4103", "vouchtype=vt", "list=[{\"id\":\"a6001\",\"checked\":\"1\",\"code\":\"6001\",\"profacctcode\":\"410301\"}]").error);
		assertEquals("410301", db.getStringResult("select cDefine1 from GL_TranferVoucherExc where cAcctGUID = 'a6001'"));
		// USD now converts by division, and the generated voucher must carry the rate computed
		// that way.
		db.update("update GL_Currency set cOperator = '/' where cGUID = 'usd'");
		db.update("update GL_VoucherLine set cCurGUID = 'usd', iCreditAMT_F = 116 where cGUID = 'l12b'");
		db.update("update GL_Account set cCurGUID = 'usd' where cGUID = 'a6001'");
		assertNull(Host.run("submit", P + "PlptAfterSavePlugin4", "-Psqlid=" + q + "template;" + q + "amount;" + q + "template;" + q + "template;" + q + "oper",
				"yearmonth=2026.12", "check_plpt=false", "code=4103", "vouchtype=vt").error);
		String xml = String.valueOf(SessUtil.getAttribute("importPZXML"));
		assertTrue(xml, xml.contains("<exchange_rate2>0.1450</exchange_rate2>"));
	}

	@Test
	public void assistDataRightGrantsOnlyWholeListedValues() {
		db.update("delete from GL_AcctItemType");
		db.update("delete from pl_data_set");
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cIDFieldName, iStatus) values ('it1', '01', '部门', 'cDeptGUID', 1)");
		// The grant lists the quoted values D10 and D2, so D10 is allowed and yields an empty map,
		// while D1, which only begins D10, is denied and reported under its item name.
		db.update("insert into pl_data_set (cResc, cUser, cDataItem, cDataValues) values ('ASJQX', 'U9', 'cDeptGUID', '''D10'',''D2''')");
		assertEquals("{}", AcctUtil.checkAcctItemDataRight("U9", Collections.singletonMap("cDeptGUID", "D10")).toString());
		assertEquals("{部门=D1}", AcctUtil.checkAcctItemDataRight("U9", Collections.singletonMap("cDeptGUID", "D1")).toString());
	}

	@Test
	public void costOfSalesIsTransferredAtAverageAndPlanPrice() {
		String month = "vouchtype=vt storeacct=1405 profitacct=6051 costacct=6401 check_plss=true radio1=sale radio2= check_plst= check_plmonth=true yearmonth=2026.12";
		// Passing the store account 1405 as the profit account makes the save stop with the
		// acctBalance message for 1405.
		assertEquals("finance_gl_autotrans_plmonth.acctBalance [1405]",
				Host.run(("submit " + P + "PlmonthSavePlugin " + month.replace("profitacct=6051", "profitacct=1405")).split(" ")).error.getMessage());
		assertNull(Host.run(("submit " + P + "PlmonthGenVoucherPlugin " + month).split(" ")).error);
		// Cost of sales at average price moves 640 from stock 1405 to cost 6401.
		assertEquals("[a6401:640:0, a1405:0:640]", entries("105").toString());
		assertEquals("1405", Host.run("create", P + "PlmonthQueryPlugin").bus.get("storeacct"));
		SessUtil.setAttribute("importPZXML", null);
		// The generic generator with the PlmonthGenVoucher module must reproduce the same 640
		// entry.
		assertNull(Host.run(("submit " + P + "GenVoucherPlugin -Mm=" + P + "PlmonthGenVoucher -Pm/storeAcct=storeacct -Pm/profitAcct=profitacct -Pm/costAcct=costacct"
				+ " -Pvoucher=genVou pt_control_action=genVou " + month).split(" ")).error);
		assertEquals("[a6401:640:0, a1405:0:640]", entries("105").toString());
		String plan = month + " diffacct=1407 radio2=monthTransfer radio3= radio4=diffComp diff1=1 diff2=4 store1=1 store2=3 plus1=1 plus2=1";
		assertNull(Host.run(("submit " + P + "PlplanGenVoucherPlugin " + plan).split(" ")).error);
		// At plan price 6401 is debited 1050 and difference account 1407 150, together crediting
		// stock 1405 with 1200.
		assertEquals("[a6401:1050:0, a1407:150:0, a1405:0:1200]", entries("106").toString());
		// Without monthTransfer in radio2 nothing is transferred, so the plugin reports a zero
		// transfer amount instead of an error.
		assertTrue(Host.run(("submit " + P + "PlplanGenVoucherPlugin " + plan.replace("radio2=monthTransfer", "radio2=")).split(" ")).form.getRecords().get(0)
				.contains("结转金额为0"));
	}

	@Test
	public void costOfSalesRefusesAStoreAccountWithMoreLeafAccountsOnEveryPath() {
		// Adding leaf 140501 under 1405 means the store account no longer is a leaf, so every
		// cost-of-sales path refuses it by structure.
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullCode, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, cUOMGUID, iStatus) values "
				+ "('a140501', '140501', '商品甲', '1405.140501', 2, 1, 1, 't1', 'u1', 1)");
		String month = "vouchtype=vt storeacct=1405 profitacct=6051 costacct=6401 check_plss=true radio1=sale radio2= check_plst= check_plmonth=true yearmonth=2026.12";
		String refused = "finance_gl_autotrans_plmonth.acctCheckStructure [1405, 6051, 6401]";
		assertEquals(refused, Host.run(("submit " + P + "PlmonthGenVoucherPlugin " + month).split(" ")).error.getMessage());
		assertEquals(refused, Host.run(("submit " + P + "GenVoucherPlugin -Mm=" + P + "PlmonthGenVoucher -Pm/storeAcct=storeacct -Pm/profitAcct=profitacct"
				+ " -Pm/costAcct=costacct -Pvoucher=genVou pt_control_action=genVou " + month).split(" ")).error.getMessage());
		// The plan-price check also lists difference account 1407 in its arguments.
		assertEquals("finance_gl_autotrans_plplan.acctCheckStructure.sale [1405, 6051, 6401, 1407]", Host.run(("submit " + P + "GenVoucherPlugin -Mp=" + P
				+ "PlplanGenVoucher -Pvoucher=genVou pt_control_action=genVou diffacct=1407 " + month).split(" ")).error.getMessage());
	}

	@Test
	public void monthFlagIsReadBackApartFromTheStocktakeFlag() {
		String month = "vouchtype=vt storeacct=1405 profitacct=6051 costacct=6401 check_plss=true radio1=sale radio2= check_plst=true check_plmonth=false yearmonth=2026.12";
		// The month flag is stored apart from the stocktake flag, so check_plst=true must not come
		// back as check_plmonth.
		assertNull(Host.run(("submit " + P + "PlmonthSavePlugin " + month).split(" ")).error);
		assertEquals("false", Host.run("create", P + "PlmonthQueryPlugin").form.getWidgetValue("check_plmonth"));
		assertEquals("false", Host.run("create", P + "PlmonthDetailFreshPlugin").form.getWidgetValue("check_plmonth"));
		// Clearing radio1 and the stocktake flag must still read the month flag back as false.
		assertNull(Host.run(("submit " + P + "PlmonthSavePlugin " + month.replace("radio1=sale", "radio1=").replace("check_plst=true", "check_plst=")).split(" ")).error);
		assertEquals("false", Host.run("create", P + "PlmonthDetailFreshPlugin").form.getWidgetValue("check_plmonth"));
	}

	@Test
	public void summaryAndAssistItemDialogsListTheirRows() {
		assertEquals("[{cCode=01, cName=计提管理费用}]",
				String.valueOf(Host.run("submit", P + "PlatSetPzzy", "-PgetPzzy=finance_gl_autotrans_plat.getPzzy").form.getWidgetValue("zygrid")));
		db.update("delete from GL_AcctItemType");
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cIDFieldName, iStatus) values ('it1', '01', '客户', 'cCustGUID', 1)");
		db.update("insert into GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) values ('a6602', 'it1', 1)");
		List<Map> rows = (List<Map>) Host.run("submit", P + "PlatAcctCheckHsxm", "-PgetHsxmlx=finance_gl_autotrans_plat.getHsxmlx", "cCode=6602-管理费用")
				.form.getWidgetValue("hxgrid");
		assertEquals("[{cHsxmlx=客户, cHsxmName=, cHsxmFName=cCustGUID, cHsxmCguid=}]", rows.toString());
		// The hsxm value holds item types separated by "~", each as type then display name, full
		// name and id; only 客户, the type in hxgrid, is written into grid row 1.
		List<String> records = Host.run("submit", P + "PlatAcctCheckHsxm", "hsxm=客户：[C01]客户甲,[C01]客户甲,c1~部门：[D01]部门乙,[D01]部门乙,d1",
				"hxgrid=[{\"cHsxmlx\":\"客户\"}]").form.getRecords();
		assertTrue(records.toString(), records.toString().contains("$('hxgrid').setCellValue(1,'cHsxmName','[C01]客户甲'); $('hxgrid').setCellValue(1,'cHsxmFName','[C01]客户甲'); $('hxgrid').setCellValue(1,'cHsxmCguid','c1');"));
	}

	@Test
	public void genericChecksAndLookUps() {
		String check = "-Pconditions=finance_gl_autotrans.14:true";
		assertNull(Host.run("submit", P + "CommonValidatePlugin", check, "-Pparams=GL").error);
		assertEquals("x", Host.run("submit", P + "CommonValidatePlugin", check, "-Pparams=TX", "-Pmessage=x").error.getMessage());
		// With type=answer the message becomes the form's return value instead of an error.
		assertEquals("x", Host.run("submit", P + "CommonValidatePlugin", check, "-Pparams=TX", "-Pmessage=x", "-Ptype=answer").form.getReturn());
		assertEquals("本年利润", Host.run("submit", P + "RelateQueryPlugin", "-Psqlid=finance_gl_autotrans.RelateQuery", "-Pid=acct", "acct=a4103").form.getWidgetValue("name"));
		String refer = "-Psqlid=finance_gl_autotrans.AcctPurOrdGridRefer";
		// A known account code fills the row's account id; unknown code 9 fills it with an empty
		// string.
		assertTrue(Host.run("refer", P + "AcctPurOrdGridRefer", refer, "grid=g", "rowid=r1", "code=4103").answers.get(0).toString().contains("'cAcctGUID','a4103'"));
		assertTrue(Host.run("refer", P + "AcctPurOrdGridRefer", refer, "grid=g", "rowid=r1", "code=9").answers.get(0).toString().contains("'cAcctGUID',''"));
	}
}
