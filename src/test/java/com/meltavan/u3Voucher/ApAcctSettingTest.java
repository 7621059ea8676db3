/*
 * Tests the AP/AR account-setting plugins of the common AP package and the bill-form plugins that
 * fill accounts from those settings, each run through Host.run on the database that VoucherRows
 * opens once for the class. Because the tests share that database, each test that changes
 * AP_AcctSetLine restores or deletes its rows at the end; the bill-form test does so in a finally
 * block. fill() submits a bill-form plugin with the given values and returns the account widget
 * that the plugin set.
 */
package com.meltavan.u3Voucher;

import static com.meltavan.u3Voucher.VoucherRows.AP;
import static com.meltavan.u3Voucher.VoucherRows.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.u3Common.busutil.MsgException;

/** AP/AR account settings, AP_AcctSetLine (003 job 8), and the accounts they fill in on bill forms (job 9). */
public class ApAcctSettingTest {
	private static final String C = "com.meltavan.u3.business.ap.common.";
	/**
	 * Trace: String.format(ROW, "1", "SUP2", "ACC_ADVAP", "") gives cHeadGUID AP_AST_01,
	 * cCurrentType 01, cCurrentGUID SUP2, cAPAcctGUID ACC_ADVAP and an empty cSettleAcctGUID,
	 * because %1$s repeats the first argument without moving the ordinary index.
	 */
	private static final String ROW = "{\"cHeadGUID\":\"AP_AST_0%s\",\"cCurrentType\":\"0%1$s\",\"cCurrentGUID\":\"%s\",\"cAPAcctGUID\":\"%s\","
			+ "\"cARAcctGUID\":\"\",\"cARAcctGUID_F\":\"\",\"cAPAcctGUID_F\":\"\",\"cARAdvAcctGUID\":\"\",\"cARAdvAcctGUID_F\":\"\",\"cAPAdvAcctGUID\":\"\","
			+ "\"cAPAdvAcctGUID_F\":\"\",\"cExcAcctGUID\":\"\",\"cDiscAcctGUID\":\"\",\"cPurAcctGUID\":\"\",\"cPurTaxAcctGUID\":\"\",\"cSalAcctGUID\":\"\","
			+ "\"cSalTaxAcctGUID\":\"\",\"cSettleAcctGUID\":\"%s\",\"cSettleAcctGUID1\":\"\",\"cSettleAcctGUID2\":\"\",\"cSettleAcctGUID3\":\"\"}";

	@BeforeClass
	public static void database() {
		VoucherRows.open("ApAcctSettingTest");
	}

	/**
	 * Closes what VoucherRows.open opened.
	 */
	@AfterClass
	public static void login() {
		VoucherRows.close();
	}

	/**
	 * Builds the arguments "submit", the plugin class, then busValues; plugins named UpdateAP...
	 * set cAcctAPGUID, and the others set cAcctGUID.
	 */
	private static Object fill(String plugin, String... busValues) {
		String[] args = new String[busValues.length + 2];
		args[0] = "submit";
		args[1] = AP + plugin;
		System.arraycopy(busValues, 0, args, 2, busValues.length);
		Host.Result r = Host.run(args);
		assertNull(r.error);
		return r.form.getWidgetValue(plugin.startsWith("UpdateAP") ? "cAcctAPGUID" : "cAcctGUID");
	}

	@Test
	public void basicAccountsAreLoadedAndSaved() {
		assertEquals("ACC_AP", Host.run("create", C + "ApAcctBasicLoadPlugin", "-Psqlid=u3_ap_common.acctBasicLoad").form.getWidgetValue("cAPAcctGUID"));
		// cCurrentType 99 is sent, but the reload still shows "00", so the save leaves that field
		// unchanged.
		Host.Result r = Host.run("submit", C + "ApAcctBasicSavePlugin", "cGUID=AP_ASL_BASIC", "cAPAcctGUID=ACC_AP_USD", "cCurrentType=99");
		assertEquals("[message 保存成功！]", r.form.getRecords().toString());
		r = Host.run("submit", C + "ApAcctBasicLoadPlugin", "-Psqlid=u3_ap_common.acctBasicLoad");
		assertEquals("ACC_AP_USD", r.form.getWidgetValue("cAPAcctGUID"));
		assertEquals("00", r.bus.get("cCurrentType")); // not one of the account fields
		assertEquals("ACC_AR", r.bus.get("cARAcctGUID"));
		// Restores ACC_AP, which the bill-form test expects as the basic account.
		db().update("update AP_AcctSetLine set cAPAcctGUID = 'ACC_AP' where cGUID = 'AP_ASL_BASIC'", new Object[0]);
	}

	@Test
	public void objectSettingsAreAddedOrUpdatedAndTheTypesListed() {
		// Two rows: head 01 for supplier SUP2 with AP account ACC_ADVAP, and head 08 for settle
		// type ST1 with settle account ACC_BANK.
		String grid = "grid=[" + String.format(ROW, "1", "SUP2", "ACC_ADVAP", "") + "," + String.format(ROW, "8", "ST1", "", "ACC_BANK") + "]";
		Host.Result r = Host.run("submit", C + "ApAcctSavePlugin", "-PgridName=grid", grid);
		assertEquals("[state view, message 保存成功！]", r.form.getRecords().toString());
		// Saving SUP2 again updates its row, so one row remains, with the new account.
		assertNull(Host.run("submit", C + "ApAcctSavePlugin", "-PgridName=grid",
				"grid=[" + String.format(ROW, "1", "SUP2", "ACC_AP_USD", "") + "]").error);
		assertEquals("ACC_AP_USD", db().getStringResult("select cAPAcctGUID from AP_AcctSetLine where cCurrentGUID = 'SUP2'"));
		assertEquals(1, db().getListResult("select cGUID from AP_AcctSetLine where cCurrentGUID = 'SUP2'").size());
		// A row without cHeadGUID is refused with a MsgException.
		r = Host.run("submit", C + "ApAcctSavePlugin", "-PgridName=grid", "grid=[{\"cCurrentGUID\":\"SUP1\",\"cAPAcctGUID\":\"ACC_AP\"}]");
		assertEquals(MsgException.class, r.error.getClass());
		// With no grid value, nothing is saved and no record is shown.
		assertEquals("[]", Host.run("submit", C + "ApAcctSavePlugin", "-PgridName=grid").form.getRecords().toString());
		r = Host.run("tree", C + "ApAcctSetTreeFetcher", "id=000000");
		// Both the tree under root 000000 and the options list return 10 entries.
		assertEquals(10, ((List) r.answers.get(0)).size());
		assertEquals("AP", r.bus.get("rootLabel"));
		assertEquals(10, ((List) Host.run("options", C + "ApAcctSetXTreeFetcher").answers.get(0)).size());
		db().update("delete from AP_AcctSetLine where cCurrentGUID in ('SUP2', 'ST1')", new Object[0]);
	}

	@Test
	public void billFormsTakeTheAccountSetForTheirObject() {
		// supplier's own setting, then its class's, then the basic one (U3_AP_AccountSet=2)
		assertEquals("ACC_AP", fill("UpdateAPAcctPlugin", "-PcSubSysCode=AP", "cSupGUID=SUP2", "cCurGUID=CUR_RMB"));
		// L2 is SUP2's own row, L1 belongs to the class SUPC1 under head 02, and L3 is the row for
		// settle type ST1.
		db().update("insert into AP_AcctSetLine (cGUID, cHeadGUID, cCurrentGUID, cAPAcctGUID) values ('L1', 'AP_AST_02', 'SUPC1', 'ACC_ADVAP'),"
				+ " ('L2', 'AP_AST_01', 'SUP2', 'ACC_CARR'), ('L3', 'AP_AST_08', 'ST1', NULL)", new Object[0]);
		db().update("update AP_AcctSetLine set cSettleAcctGUID = 'ACC_AP' where cGUID = 'L3'", new Object[0]);
		try {
			// SUP2's own row now wins over the basic account.
			assertEquals("ACC_CARR", fill("UpdateAPAcctPlugin", "-PcSubSysCode=AP", "cSupGUID=SUP2", "cCurGUID=CUR_RMB"));
			// SUP1 has no row of its own, so its class row L1 supplies ACC_ADVAP.
			assertEquals("ACC_ADVAP", fill("UpdateAPAcctPlugin", "-PcSubSysCode=AP", "cSupGUID=SUP1", "cCurGUID=CUR_RMB"));
			// a foreign currency takes an account in that currency
			assertEquals("ACC_AP_USD", fill("UpdateAPAcctPlugin", "-PcSubSysCode=AP", "cSupGUID=SUP1", "cCurGUID=CUR_USD"));
			// cFlag=AR takes the receivable account for customer CUS1.
			assertEquals("ACC_AR", fill("UpdateAPAcctPlugin", "-PcSubSysCode=AP", "cFlag=AR", "cSupGUID=CUS1", "cCurGUID=CUR_RMB"));
			// With no supplier given, no account is filled in.
			assertNull(fill("UpdateAPAcctPlugin", "-PcSubSysCode=AP", "cCurGUID=CUR_RMB"));
			assertEquals("ACC_AP", fill("UpdateSettleAcctPlugin", "cSettleTypeGUID=ST1", "cCurGUID=CUR_RMB"));
			assertEquals("ACC_BANK", fill("UpdateSettleAcctPlugin", "cSettleTypeGUID=ST2", "cCurGUID=CUR_RMB"));
			// With USD for ST2 the widget is an empty string, not null.
			assertEquals("", fill("UpdateSettleAcctPlugin", "cSettleTypeGUID=ST2", "cCurGUID=CUR_USD"));
		} finally {
			// Runs even when an assertion fails, so L1 to L3 never reach another test.
			db().update("delete from AP_AcctSetLine where cGUID in ('L1', 'L2', 'L3')", new Object[0]);
		}
	}
}
