/*
 * Calls the finance services directly rather than through Host, against an H2 in-memory database
 * that every test reaches through the static db. Each test inserts the rows it needs, calls one
 * service and reads back what the service returned or wrote. The three areas are the
 * account-in-use check over CO_SysInit and GL_AccountBook, the rebuild of tax voucher templates
 * from TX_TaxVoucherTplPreset, and the payroll formulas written into WA_ClassItem. No rows are
 * deleted between tests, so each test uses its own codes and GUIDs, such as tax presets 02 and 03
 * in one test and 04 in the other.
 */
package com.meltavan.u3.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.u3.finance.fainit.CheckAccountUtil;
import com.meltavan.u3.finance.ftctax.TaxUtil;
import com.meltavan.u3.finance.wa.dao.UpdateClassFormular;

/** The 002 services that other modules call: account-in-use checks, tax voucher templates, payroll formulas. */
public class FinanceServicesTest {
	/**
	 * Opened once in database() and shared by every test method.
	 */
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		// Names an H2 in-memory database for this class before the first DbSvr call.
		System.setProperty("db.url", "jdbc:h2:mem:FinanceServicesTest");
		db = DbSvr.getDbService(null);
	}

	@Test
	public void accountInUseAndLedgerInitialised() {
		CheckAccountUtil util = new CheckAccountUtil();
		// With no CO_SysInit row, the ledger counts as not initialised. A row with iInitState 0
		// still gives false, and only after the update to 1 does the check return true.
		assertFalse(util.checkAccountInit(null));
		db.update("insert into CO_SysInit (cGUID,cSubSysCode,iYear,iMonth,iInitState) values ('gl','GL',2026,3,0)");
		assertFalse(util.checkAccountInit(null));
		db.update("update CO_SysInit set iInitState=1");
		assertTrue(util.checkAccountInit(null));
		// a1 has only rows of zero and a9 has no rows at all, so both may be edited and return
		// rtnflag "true". a2 has a debit of 50 in month 4, which marks it as used, with the
		// message checked below.
		db.update("insert into GL_AccountBook (cGUID,iYear,iMonth,cAcctGUID,iInitAMT,iDebitAMT,iCreditAMT) values "
				+ "('b1',2026,3,'a1',0,0,0),('b2',2026,3,'a2',0,0,0),('b3',2026,4,'a2',0,50,0)");
		assertEquals("true", util.checkUse_GL_AccountEdit_Finish_0("a1").get("rtnflag"));
		assertEquals("true", util.checkUse_GL_AccountEdit_Finish_0("a9").get("rtnflag"));
		Map used = util.checkUse_GL_AccountEdit_Finish_0("a2");
		assertEquals("false", used.get("rtnflag"));
		assertEquals("该科目在科目总账中已使用！", used.get("rtnmsg"));
	}

	@Test
	public void taxVoucherTemplatesAreResetFromThePresets() {
		// The presets name accounts, voucher types and tax categories by code, and the rebuild
		// turns those codes into GUIDs: 6403 becomes t6403, 记 becomes tv and 01 becomes tc.
		db.update("insert into GL_Account (cGUID,cCode,cName) values ('t2221','2221','应交税费'),('t6403','6403','税金及附加')");
		db.update("insert into GL_VoucherType (cGUID,cCode,cName) values ('tv','记','记账凭证')");
		db.update("insert into TX_TaxCategory (cGUID,cCode,cName) values ('tc','01','增值税')");
		db.update("insert into TX_TaxVoucherTplPreset (cTaxCode,cCode,cName,cTaxCategoryCode,cVouTypeCode,iRowNumber,cAcctCode,cSummary,iDCDir) values "
				+ "('02','T1','计提税金','01','记',1,'6403','计提',1),('02','T1','计提税金','01','记',2,'2221','计提',-1),"
				+ "('03','T9','小规模','01','记',1,'2221','x',1)");
		// A template that is already stored. Only T1 remains after the call, which shows that the
		// rebuild replaces the existing templates.
		db.update("insert into TX_TaxVoucherTpl (cGUID,cCode,cName) values ('old','OLD','old')");
		TaxUtil.saveTaxVouTpl(null, "01"); // 01 takes the presets of 02
		// The 03 preset T9 is not copied, so the result is one template with two lines, and each
		// line points at the new template's cGUID.
		List<Map> tpl = db.getListResult("select cGUID,cCode,cTaxCategoryGUID,cVouTypeGUID from TX_TaxVoucherTpl");
		assertEquals(1, tpl.size());
		assertEquals("T1", tpl.get(0).get("cCode"));
		assertEquals("tc", tpl.get(0).get("cTaxCategoryGUID"));
		assertEquals("tv", tpl.get(0).get("cVouTypeGUID"));
		List<Map> lines = db.getListResult("select cAcctGUID,iDCDir,cTAXVTplGUID from TX_TaxVoucherTplLine order by iRowNumber");
		assertEquals(2, lines.size());
		assertEquals("t6403", lines.get(0).get("cAcctGUID"));
		assertEquals(-1, ((Number) lines.get(1).get("iDCDir")).intValue());
		assertEquals(tpl.get(0).get("cGUID"), lines.get(1).get("cTAXVTplGUID"));
	}

	@Test
	public void everyTaxVoucherTemplateGetsOnlyItsOwnPresetLines() {
		// Two templates under one tax code, each with two lines. The ordered join shows that each
		// line went only to the template with its own preset cCode.
		db.update("insert into TX_TaxVoucherTplPreset (cTaxCode,cCode,cName,cTaxCategoryCode,cVouTypeCode,iRowNumber,cAcctCode,cSummary,iDCDir) values "
				+ "('04','T1','计提','01','记',1,'6403','a',1),('04','T1','计提','01','记',2,'2221','b',-1),"
				+ "('04','T9','缴纳','01','记',1,'2221','c',1),('04','T9','缴纳','01','记',2,'1002','d',-1)");
		TaxUtil.saveTaxVouTpl(null, "04");
		List<Map> lines = db.getListResult("select t.cCode,l.cSummary from TX_TaxVoucherTpl t join TX_TaxVoucherTplLine l on l.cTAXVTplGUID=t.cGUID "
				+ "order by t.cCode,l.iRowNumber");
		assertEquals("[{cCode=T1, cSummary=a}, {cCode=T1, cSummary=b}, {cCode=T9, cSummary=c}, {cCode=T9, cSummary=d}]", lines.toString());
	}

	/**
	 * Builds a payroll item in the shape the formula update reads, with iProperty and iNoTax
	 * stored as Short values.
	 */
	private static Map item(String name, int property, int noTax) {
		Map m = new HashMap();
		m.put("cClassItemName", name);
		m.put("iProperty", Short.valueOf((short) property));
		m.put("iNoTax", Short.valueOf((short) noTax));
		return m;
	}

	@Test
	public void payrollTotalsAndTaxFormulasFollowTheItems() {
		// Class c1 has iTaxSetting 1 and c2 has 2. Both get the five derived items with iItemID 10
		// to 14 in the order of names, so 税率 is item 13.
		db.update("insert into WA_Class (cGUID,cName,iTaxSetting) values ('c1','工资',1),('c2','劳务',2)");
		String[] names = { "应发合计", "扣款合计", "本次纳税基数", "税率", "速算扣除数" };
		for (int i = 0; i < names.length; i++) {
			db.update("insert into WA_ClassItem (cGUID,cClassGUID,iItemID,cClassItemName) values (?,'c1',?,?),(?,'c2',?,?)",
					new Object[] { "i1" + i, 10 + i, names[i], "i2" + i, 10 + i, names[i] });
		}
		// Tax type 1 has two bands split at 3000, with rates 3 and 45 and quick deductions 0 and
		// 15160; type 2 has a single band at 20. The CASE text turns the rate 3 into 0.03 and
		// prints the band bound with eight decimals.
		db.update("insert into WA_TaxRateTableLine (iTaxType,iLevel,iMin,iMax,iTaxRate,iQuickDebuct) values "
				+ "(1,1,0,3000,3,0),(1,2,3000,null,45,15160),(2,1,0,null,20,0)");
		// Two items with iProperty 1 (基本工资, 补贴) and two with 2 (社保, 本次税额), each with a different
		// iNoTax value.
		List<Map> items = new ArrayList<Map>();
		items.add(item("基本工资", 1, 0));
		items.add(item("补贴", 1, 1));
		items.add(item("社保", 2, 1));
		items.add(item("本次税额", 2, 0));
		new UpdateClassFormular(null).updateClassFormular(items, "c1");
		// Each total starts from 0 and adds its items in list order, by iProperty: 1 goes to 应发合计
		// and 2 goes to 扣款合计.
		assertEquals("0 + [基本工资] + [补贴]", formula("c1", "应发合计"));
		assertEquals("0 + [社保] + [本次税额]", formula("c1", "扣款合计"));
		// The tax base adds 基本工资 and subtracts 社保, and leaves out 补贴 and 本次税额.
		assertEquals("0 + [基本工资] - [社保]", formula("c1", "本次纳税基数"));
		assertEquals("case  when [A]<=3000.00000000 then 0.03 else 0.45 end", formula("c1", "税率"));
		assertEquals("case  when [A]<=3000.00000000 then 0.00000000 else 15160.00000000 end", formula("c1", "速算扣除数"));
		new UpdateClassFormular(null).updateClassFormular(items, "c2");
		// For c2, whose iTaxSetting is 2, the place of 本次税额 in the deduction total becomes the
		// constant 0.
		assertEquals("0 + [社保] + 0", formula("c2", "扣款合计"));
		// Rewrites the rate formulas from tax type 1. The c1 row with iItemID 13, which is 税率,
		// still holds the same two-band CASE text.
		new UpdateClassFormular(null).updateTaxAndQuickDebuct("1");
		assertEquals("case  when [A]<=3000.00000000 then 0.03 else 0.45 end", db.getStringResult(
				"select cFormula from WA_ClassItem where cClassGUID='c1' and iItemID=13"));
	}

	/**
	 * Reads one item's formula by class and item name; the bind values follow the SQL.
	 */
	private static String formula(String cls, String name) {
		return db.getStringResult("select cFormula from WA_ClassItem where cClassGUID=? and cClassItemName=?", cls, name);
	}
}
