/*
 * Drives the ageing-band plugins and the ageing analysis through Host.run against an H2 database
 * seeded once for the class. The band tests save, key and search the bands of one flag. The
 * analysis tests take each voucher's open amount, its payable less its check lines, and place it
 * in a band by its age at the cut-off date 2024-03-31. The band test saves under the xp flag, so
 * the ap and ar bands that the analysis reads stay as seeded.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** Ageing bands (GL_CheckAge) and the AP/AR ageing analysis (004). */
public class AgeReportTest {
	private static final String PKG = "com.meltavan.u3.business.ap.ApReport.plugin.";

	@BeforeClass
	public static void database() {
		// Gives this class its own in-memory H2 database, set before the first DbSvr.getDbService
		// call below.
		System.setProperty("db.url", "jdbc:h2:mem:AgeReportTest");
		DbSvr db = DbSvr.getDbService(null);
		db.update("insert into CM_Supplier (cGUID, cCode, cName) values ('S1', 'S001', 'East'), ('S2', 'S002', 'North')");
		db.update("insert into CM_Customer (cGUID, cCode, cName) values ('C1', 'C001', 'South')");
		// Two ap bands, up to 30 and up to 90 days, and one ar band of up to 60 days; the analysis
		// asserts one amount per band plus the rest beyond the last band.
		db.update("insert into GL_CheckAge (cGUID, iNumber, iTotalDay, cBeginEndDay, iStatus, cFlag) values "
				+ "('A1', 1, 30, '1-30', 1, 'ap'), ('A2', 2, 90, '31-90', 1, 'ap'), ('R1', 1, 60, '1-60', 1, 'ar')");
		// Ages at 2024-03-31: B1 is 11 days, B2 45 days and not audited, B3 121 days, B4 81 days,
		// B5 is dated after the cut-off, and B6, 30 days old, carries the AR flag.
		db.update("insert into Ap_ApVoucher (cGUID, cFlag, cVouCode, dVouDate, cSupGUID, iPayableAMT, iAuditStatus) values "
				+ "('B1', 'AP', 'YF1', '2024-03-20', 'S1', 1000, 1), ('B2', 'AP', 'YF2', '2024-02-15', 'S1', 500, 0), "
				+ "('B3', 'AP', 'YF3', '2023-12-01', 'S2', 800, 1), ('B4', 'AP', 'YF4', '2024-01-10', 'S1', 200, 1), "
				+ "('B5', 'AP', 'YF5', '2024-04-10', 'S1', 999, 1), ('B6', 'AR', 'YS1', '2024-03-01', 'C1', 300, 1)");
		// K1 writes off all 200 of B4, and K2 takes 200 off B1, which leaves 800 of B1 open.
		db.update("insert into AP_CheckLine (cGUID, cVouGUID, iCheckAMT) values ('K1', 'B4', 200), ('K2', 'B1', 200)");
	}

	/**
	 * Runs a query on the shared database and returns its rows as maps.
	 */
	private static List<Map> rows(String sql) {
		return DbSvr.getDbService(null).getListResult(sql);
	}

	@Test
	public void bandsAreInsertedUpdatedAndSearchedWithTheOpenEndedBand() {
		// Both rows come with a null cGUID, so both are saved as new bands under xp.
		Host.Result r = Host.run("submit", PKG + "ApReportAgeUpdatePlugin", "-PcFlag=xp",
				"grid_setage=[{\"cGUID\":null,\"iNumber\":1,\"iTotalDay\":30,\"cBeginEndDay\":\"1-30\",\"iStatus\":1},"
						+ "{\"cGUID\":null,\"iNumber\":2,\"iTotalDay\":60,\"cBeginEndDay\":\"31-60\",\"iStatus\":1}]");
		assertNull(r.error);
		List<Map> saved = rows("select cGUID, iTotalDay from GL_CheckAge where cFlag = 'xp' order by iNumber");
		assertEquals(2, saved.size());
		String second = (String) saved.get(1).get("cGUID");
		// Resubmitting the second band with its own cGUID changes that row in place: it is found
		// again under the same key with 31-120 and iGLFlag 1.
		r = Host.run("submit", PKG + "ApReportAgeUpdatePlugin", "-PcFlag=xp", "grid_setage=[{\"cGUID\":\"" + second
				+ "\",\"iNumber\":2,\"iTotalDay\":120,\"cBeginEndDay\":\"31-120\",\"iStatus\":1}]");
		assertNull(r.error);
		assertEquals("31-120", rows("select cBeginEndDay from GL_CheckAge where cGUID = '" + second + "'").get(0).get("cBeginEndDay"));
		assertEquals(1, rows("select iGLFlag from GL_CheckAge where cGUID = '" + second + "' and iGLFlag = 1").size());

		// the band grid's query: the bands of the flag, then "<last>天以上"
		r = Host.run("result", PKG + "CheckAgeAfterSearchPlugin", "sqlid=report.checkAge_search", "cFlag=XP");
		// cFlag is given here as XP while the bands were saved as xp, and the two bands still come
		// back.
		List<Map> bands = (List<Map>) r.answers.get(0);
		// Two saved bands plus the open-ended row, which takes the last band's 120 into its text
		// and gets iNumber 3, one past the last band, as a Short.
		assertEquals(3, bands.size());
		assertEquals("120天以上", bands.get(2).get("cBeginEndDay"));
		assertEquals(Short.valueOf((short) 3), bands.get(2).get("iNumber"));
	}

	@Test
	public void beforeSaveLineRefusesBlankDaysAndKeysNewRows() {
		// A blank iTotalDay makes the hook answer false, which refuses the row.
		Host.Result r = Host.run("before-each", PKG + "CheckAgeBeforeSaveLinePlugin", "cFlag=ap", "row={\"iTotalDay\":\" \"}");
		assertEquals(Boolean.FALSE, r.answers.get(0));
		// A row without a cGUID is taken as new: it gets iNewFlag 1, the bus cFlag and a fresh,
		// non-empty cGUID.
		r = Host.run("before-each", PKG + "CheckAgeBeforeSaveLinePlugin", "cFlag=ap", "row={\"iTotalDay\":30}");
		Map row = (Map) r.bus.get("row");
		assertEquals(Boolean.TRUE, r.answers.get(0));
		assertEquals(1, row.get("iNewFlag"));
		assertEquals("ap", row.get("cFlag"));
		assertTrue(row.get("cGUID").toString().length() > 0);
		// A row that already has a cGUID keeps that key and its iStatus, and it gets no iNewFlag.
		r = Host.run("before-each", PKG + "CheckAgeBeforeSaveLinePlugin", "cFlag=ap", "row={\"iTotalDay\":30,\"cGUID\":\"A1\",\"iStatus\":0}");
		row = (Map) r.bus.get("row");
		assertEquals("A1", row.get("cGUID"));
		assertFalse(row.containsKey("iNewFlag"));
		assertEquals(0, row.get("iStatus"));

		// Only the row marked iNewFlag yields a command, which sends its new cGUID back to grid
		// row 2.
		r = Host.run("submit", PKG + "CheckAgeAfterSavePlugin",
				"gridZlqj=[{\"GRID_ROWID\":\"2\",\"cGUID\":\"G2\",\"iNewFlag\":1},{\"GRID_ROWID\":\"1\",\"cGUID\":\"A1\"}]");
		assertEquals("command PT.wid('gridZlqj').updateRow('2',{cGUID=G2});", r.form.getRecords().get(0));
	}

	@Test
	public void analysisSpreadsOpenAmountsOverTheBands() {
		Host.Result r = Host.run("submit", PKG + "BillAgeAnalPlugin", "groupType=sup", "cFlag=ap", "noAudit=1", "dVouDate=2024-03-31");
		assertNull(r.error);
		List<Map> grid = (List<Map>) r.bus.get("zlfxGrid");
		assertEquals(2, grid.size());
		// The first grid row is S1: B1's 800 in the first band and B2's 500 in the second.
		Map east = grid.get(0);
		assertEquals("S001", east.get("TypeCode"));
		// B1 800 open (11 days), B2 500 (45 days), B4 fully written off, B5 after the date
		assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) east.get("AmtSum")));
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) east.get("AgeAmt0")));
		assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) east.get("AgeAmt1")));
		// rate0 is the first band's share of the sum: 800 / 1300 = 0.61538, shown as 61.54.
		assertEquals("61.54", ((BigDecimal) east.get("rate0")).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		Map north = grid.get(1);
		// B3, at 121 days, is past the last band of 90 days, so all 800 of North lands in RestAmt,
		// which is 100 of its sum.
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) north.get("RestAmt")));
		assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) north.get("RestRate")));
		assertTrue(r.form.getRecords().get(0).equals("state 2"));
		// The third form record carries the column label built from the last ap band, 90.
		assertTrue(r.form.getRecords().get(2).contains("label=90天以上,金额"));

		// Under ar, the single 60-day band holds B6, which is 30 days old.
		r = Host.run("submit", PKG + "BillAgeAnalPlugin", "groupType=sup", "cFlag=ar", "noAudit=1", "dVouDate=2024-03-31");
		grid = (List<Map>) r.bus.get("zlfxGrid");
		assertEquals("South", grid.get(0).get("TypeName"));
		assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) grid.get(0).get("AgeAmt0")));
		// For ar, the third record's labels name customer columns instead of supplier ones.
		assertTrue(r.form.getRecords().get(2).contains("label=客户编码"));
	}

	@Test
	public void analysisWithoutGroupShowsNoRowsAndWithoutUnauditedFlagTheAuditedBills() {
		// With no groupType nothing is computed and no form record is written.
		Host.Result r = Host.run("submit", PKG + "BillAgeAnalPlugin", "cFlag=ap", "noAudit=1", "dVouDate=2024-03-31");
		assertNull(r.error);
		assertTrue(r.form.getRecords().isEmpty());
		// Leaving out noAudit drops the unaudited B2, so East keeps only B1's 800.
		r = Host.run("submit", PKG + "BillAgeAnalPlugin", "groupType=sup", "cFlag=ap", "dVouDate=2024-03-31");
		assertNull(r.error);
		List<Map> grid = (List<Map>) r.bus.get("zlfxGrid");
		// B2 is not audited
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) grid.get(0).get("AmtSum")));
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) grid.get(0).get("AgeAmt0")));
		assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) grid.get(1).get("RestAmt")));
	}

	@Test
	public void filterFormsTakeBandsAndSettlementPreference() {
		// The settlement form lists the two ap bands and presets paytype to 01.
		Host.Result r = Host.run("create", PKG + "SettleMannerPayment", "-PcFlag=ap");
		assertEquals(2, ((List) r.form.getWidgetValue("agePeriod")).size());
		assertEquals("01", r.form.getWidgetValue("paytype"));
		// An unknown payType leaves paytype empty.
		r = Host.run("create", "com.meltavan.u3.business.ap.report.plugin.GetSettleMannerPlugin", "-PpayType=XX");
		assertEquals("", r.form.getWidgetValue("paytype"));
		// The ageing chooser keeps the flag it is given but replaces the 2000-01-01 date it was
		// passed.
		r = Host.run("create", PKG + "InitAgeChoosePlugin", "-PcFlag=ar", "dVouDate=2000-01-01");
		assertEquals("ar", r.bus.get("cFlag"));
		assertFalse("2000-01-01".equals(r.bus.get("dVouDate")));
	}
}
