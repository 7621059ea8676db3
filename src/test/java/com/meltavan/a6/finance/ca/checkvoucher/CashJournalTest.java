/*
 * Exercises cashier journals through PzService calls and through the importer directly. The class
 * fixture sets the CA period to May 2024, ties A1001 to no bank line and A1002 to bank line BL1,
 * and seeds three banks for the reference list. Each test picks its tally mode through system
 * properties set by tally. After every test the voucher, journal and sequence tables are emptied,
 * the CA month returns to 5, and those properties are cleared, so no test sees another's rows or
 * choices.
 */
package com.meltavan.a6.finance.ca.checkvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.gl.pz.PzRows;

/**
 * The cash and bank journals (002) as the cashier sign of a GL voucher (001's PzService/PzManager) posts and un-posts
 * them when the tally type is not "full"; and the cashier reference list.
 */
public class CashJournalTest {
	/**
	 * The key order matches tally's arguments: tally type, bank voucher, cash voucher.
	 */
	private static final String[] TALLY = { "U3_CA_TallyType", "U3_CA_BankVoucherTally", "U3_CA_CashVoucherTally" };
	private static DbSvr db;

	@BeforeClass
	public static void rows() {
		db = PzRows.accountSet("CashJournalTest");
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('CA', 'CA', 2024, 5, 2024, 1, 1)");
		db.update("insert into CA_InitBankBookPara (cGUID, cAccountGUID, cBankAcctGUID, iFlag, dStartDate) values "
				+ "('I1', 'A1001', null, 0, '2024-01-01'), ('I2', 'A1002', 'BL1', 1, '2024-01-01')");
		db.update("insert into CM_Bank (cGUID, cCode, cName) values ('BK', '01', 'icbc'), ('BK2', '0102', 'ccb'), ('BK3', '02', 'abc')");
		db.update("insert into CM_BankLine (cGUID, cHeadGUID, cAccount, cAcctGUID, iCloseFlag) values ('BL1', 'BK', '6222001', 'A1002', 1)");
		db.update("update PT_csgl set realvalue = 'part' where code = 'U3_CA_TallyType'");
		db.update("update PT_csgl set realvalue = 'y' where code in ('U3_CA_BankVoucherTally', 'U3_CA_CashVoucherTally')");
	}

	@After
	public void clear() {
		for (String t : new String[] { "GL_Voucher", "GL_VoucherLine", "CA_CashStatement", "CA_CorpStatement", "PT_SequenceKeyTable" }) {
			db.update("delete from " + t);
		}
		db.update("update CO_SysInit set iMonth = 5");
		for (String key : TALLY) {
			System.clearProperty("prefer." + key);
		}
	}

	/** The account set's choice (prefer.properties ships "full" and "n"): tally type, bank and cash vouchers. */
	private static void tally(String type, String bank, String cash) {
		String[] values = { type, bank, cash };
		for (int i = 0; i < TALLY.length; i++) {
			System.setProperty("prefer." + TALLY[i], values[i]);
		}
	}

	private static Map sign(String voucher) {
		// Signs with a May date and an empty line list.
		return PzRows.call("PzService", "cashierVoucher", "cGUID=" + voucher, "dVouDate=2024-05-10", "voucherLine=[]");
	}

	private static List<Map> cash() {
		return db.getListResult("select cGUID, cVoucherGUID, iDCDir, iAmount, cToAcctGUID, iDataSource from CA_CashStatement");
	}

	private static List<Map> bank() {
		return db.getListResult("select cVoucherGUID, iDCDir, iAmount, cBankAcctGUID, cToAccountRelation from CA_CorpStatement");
	}

	private static int number(Object value) {
		return ((Number) value).intValue();
	}

	@Test
	public void signingPostsTheCashAndBankLines() {
		tally("part", "y", "y");
		String v1 = PzRows.save(db, "A1001", "A6602", 300);
		String v2 = PzRows.save(db, "A6602", "A1002", 80);
		sign(v1);
		sign(v2);
		Map c = cash().get(0);
		assertEquals(v1, c.get("cVoucherGUID"));
		// The cash row carries the first voucher's full 300 and names A6602, the other side, as
		// its opposite account.
		assertEquals(300, number(c.get("iAmount")));
		assertEquals("A6602", c.get("cToAcctGUID"));
		assertEquals(4, number(c.get("iDataSource")));
		Map b = bank().get(0);
		assertEquals(v2, b.get("cVoucherGUID"));
		// The bank row comes from the second voucher, with A1002 as its second account, and has
		// direction -1.
		assertEquals(-1, number(b.get("iDCDir")));
		assertEquals("BL1", b.get("cBankAcctGUID"));
		// Each voucher has one cash or bank line, giving two imported lines and two journal rows
		// in all.
		assertEquals(2, number(db.getNumberResult("select count(*) from GL_VoucherLine where iCAImport = 1")));
		assertEquals(2, cash().size() + bank().size());
	}

	@Test
	public void aCashLineMakesTheCounterpartBankJournal() {
		// Bank voucher tally is "n" here, yet the A1002 side still gets a bank row, linked back to
		// the cash row through cToAccountRelation.
		tally("part", "n", "y");
		String v = PzRows.save(db, "A1001", "A1002", 200);
		sign(v);
		Map c = cash().get(0);
		Map b = bank().get(0);
		assertEquals(c.get("cGUID"), b.get("cToAccountRelation"));
		assertEquals(-1, number(b.get("iDCDir")));
		assertEquals(200, number(b.get("iAmount")));
	}

	@Test
	public void aFullImportSplitsALineOverOppositeLinesWithoutForeignAmounts() {
		// U3_CA_CashTallyType ships "full": the cash line is split over its two opposite lines by their amounts
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cSysType, iStatus) values "
				+ "('V9', 'VT1', '0009', '2024-05-10', 2024, 5, 'GL', 1)");
		// L3 credits 300 to A1001 against L1 and L2, which debit 100 and 200, so the import should
		// split it into cash rows of 100 and 200.
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cSummary, cCurGUID, iCurRate, iDebitAMT, iDebitAMT_F, "
				+ "iCreditAMT, iCreditAMT_F, cOppAcctGUID, iCAImport) values ('L1', 'V9', 1, 'A6602', 'pay', 'RMB', 1, 100, 0, 0, 0, 'A1001', 0), "
				+ "('L2', 'V9', 2, 'A6602', 'pay', 'RMB', 1, 200, 0, 0, 0, 'A1001', 0), ('L3', 'V9', 3, 'A1001', 'pay', 'RMB', 1, 0, 0, 300, 0, 'A6602', 0)");
		DataMsgBus bus = new DataMsgBus();
		bus.put("dDate", "2024-05-10");
		// One voucher is imported for A1001, and amounts are rounded to 2 places before
		// comparison.
		assertEquals(1, CommonVoucherImporter.getInstance().doImport(bus, new String[] { "A1001" }));
		List<Map> rows = db.getListResult("select round(iAmount, 2) a from CA_CashStatement order by iAmount");
		assertEquals(2, rows.size());
		assertEquals(100, number(rows.get(0).get("a")));
		assertEquals(200, number(rows.get(1).get("a")));
	}

	@Test
	public void aManualPostingOfSplitAmountsMatchesItsVoucherLine() {
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, iRows, cAcctGUID, cCurGUID, iCurRate, iDebitAMT, iDebitAMT_F, iCreditAMT, iCreditAMT_F) "
				+ "values ('L8', 'V8', 1, 'A1001', 'RMB', 1, 0, 0, 1, 1)");
		List<Map> rows = new ArrayList<Map>();
		// The parts sum exactly to 1 (0.333333333 + 0.333333333 + 0.333333334), matching L8's
		// credit, so the test passes if checkEqual throws nothing.
		for (String amount : new String[] { "0.333333333", "0.333333333", "0.333333334" }) {
			Map row = new HashMap();
			row.put("cVoucherGUID", "V8");
			row.put("cAcctGUID", "A1001");
			row.put("iDebitAMT_F", "0");
			row.put("iCreditAMT_F", amount);
			rows.add(row);
		}
		CommonVoucherImporter.getInstance().checkEqual(rows, Collections.singletonMap("V8", Arrays.asList("A1001")));
	}

	@Test
	public void aCashierPeriodOtherThanTheLedgersIsRefused() {
		tally("part", "y", "y");
		String v = PzRows.save(db, "A1001", "A6602", 300);
		// Moving the cashier to April puts it out of step with the May voucher.
		db.update("update CO_SysInit set iMonth = 4 where cSubSysCode = 'CA'");
		assertEquals("出纳系统的期间与总账不一致，不能进行现金日记账的复核登帐！", sign(v).get("errMsg"));
		// The refused sign leaves the voucher without a cashier and writes no journal.
		assertNull(db.getStringResult("select cCashierGUID from GL_Voucher where cGUID = ?", v));
		assertEquals(0, cash().size());
	}

	@Test
	public void unsigningRemovesTheJournalsUnlessReconciled() {
		tally("part", "y", "y");
		String v = PzRows.save(db, "A1001", "A1002", 200);
		sign(v);
		assertEquals(2, cash().size() + bank().size());
		// A reconciled bank row blocks un-signing. Once the mark is cleared, un-signing removes
		// both rows and resets the import flags.
		db.update("update CA_CorpStatement set iBankContrast = 1");
		assertEquals("【J-1】:日记账已经对账，不能进行反复核!", PzRows.call("PzService", "unCashierVoucher", "cGUID=" + v).get("msg"));
		db.update("update CA_CorpStatement set iBankContrast = 0");
		PzRows.call("PzService", "unCashierVoucher", "cGUID=" + v);
		assertEquals(0, cash().size() + bank().size());
		assertEquals(0, number(db.getNumberResult("select count(*) from GL_VoucherLine where iCAImport = 1")));
	}

	@Test
	public void referenceListMatchesCodesFromTheStart() {
		// The search value "01" matches codes that start with it, 01 and 0102 but not 02.
		Host.Result r = Host.run("refer", "com.meltavan.a6.finance.ca.common.CommonDbReferFetcher", "-Ptable=CM_Bank", "value=01");
		assertNull(r.error);
		List<Map> items = (List<Map>) r.answers.get(0);
		assertEquals(2, items.size());
		assertEquals("BK2", items.get(1).get("value"));
		// For bank lines, both code and name are cAccount, so "6222" finds 6222001.
		r = Host.run("refer", "com.meltavan.a6.finance.ca.common.CommonDbReferFetcher", "-Ptable=CM_BankLine", "-Pcode=cAccount",
				"-Pname=cAccount", "value=6222");
		assertEquals("6222001", ((List<Map>) r.answers.get(0)).get(0).get("name"));
	}
}
