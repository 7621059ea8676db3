/*
 * Checks that voucher-type settings are loaded and saved per subsystem by running plug-ins through
 * Host.run. A create event of SettingLoadPlugin fills the widget grid for the cSubSysCode on the
 * bus, and a submit event of SettingSavePlugin writes a grid into CO_TVType. The class-level hooks
 * open and close the database around the single test, so each later load sees what that test's
 * save wrote.
 */
package com.meltavan.u3Voucher;

import static com.meltavan.u3Voucher.VoucherRows.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;

/** The voucher type used for each AP/AR transaction type, CO_TVType (003 job 7). */
public class VoucherSettingTest {
	private static final String S = "com.meltavan.u3Voucher.setting.plugin.";

	@BeforeClass
	public static void database() {
		VoucherRows.open("VoucherSettingTest");
	}

	@AfterClass
	public static void login() {
		VoucherRows.close();
	}

	private static List<Map> load(String sys) {
		Host.Result r = Host.run("create", S + "SettingLoadPlugin", "-PsubSqlid=u3_voucher.tvTypeSetting", "-PgridName=grid", "cSubSysCode=" + sys);
		assertNull(r.error);
		return (List<Map>) r.form.getWidgetValue("grid");
	}

	@Test
	public void settingsAreLoadedAndSavedPerSubsystem() {
		List<Map> ap = load("AP");
		assertEquals(7, ap.size()); // one row per AP transaction type
		assertEquals("VT_JI", ap.get(3).get("cVouTypeGUID")); // 应付单
		Host.Result r = Host.run("submit", S + "SettingSavePlugin", "-PsubTable=CO_TVType", "-PgridName=grid", "cSubSysCode=AP",
				"grid=[{\"cGUID\":\"TV1\",\"cFlag\":\"AP\",\"cTranTypeGUID\":\"GL_TT_404\",\"cVouTypeGUID\":\"VT_FU\",\"GRID_ROWID\":\"1\"},"
						+ "{\"cGUID\":\"\",\"cFlag\":\"AP\",\"cTranTypeGUID\":\"GL_TT_401\",\"cVouTypeGUID\":\"VT_JI\",\"GRID_COLUMNNUM\":\"4\"}]");
		assertNull(r.error);
		ap = load("AP");
		assertEquals("VT_JI", ap.get(0).get("cVouTypeGUID")); // 采购发票, with a new key
		assertEquals("VT_FU", ap.get(3).get("cVouTypeGUID"));
		assertNull(ap.get(4).get("cVouTypeGUID")); // 付款单: not in the saved grid
		assertEquals("VT_JI", load("AR").get(2).get("cVouTypeGUID")); // AR untouched
		// Exactly one AP row other than TV1 may remain: the one submitted with an empty cGUID. So
		// the save must leave no other AP rows in the table.
		assertEquals(1, db().getListResult("select cGUID from CO_TVType where cFlag = 'AP' and cGUID <> 'TV1'").size());
	}
}
