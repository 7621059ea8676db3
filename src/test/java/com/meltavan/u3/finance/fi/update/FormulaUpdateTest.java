/*
 * Checks the rewrite of fi_report formulas in two ways: through Host.run with a tester plugin
 * class, and by building FiFormulaUpdateService directly with an account-code rule. Before each
 * test, the three formulas are reset to the same text. The assertions show where a code may
 * change: an assist code after its assist name and '@', including the first code of a 'from:to'
 * range, and an account code only where it stands as a whole word.
 */
package com.meltavan.u3.finance.fi.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** Report formulas (fi_report) rewritten after an account or assist item code changes (002). */
public class FormulaUpdateTest {
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:FormulaUpdateTest");
		db = DbSvr.getDbService(null);
	}

	@Before
	public void rows() {
		// Each test starts from the same three formulas, whatever the other test rewrote.
		db.update("delete from fi_report");
		db.update("insert into fi_report (cguid,cformula) values "
				+ "('r1','ACCT(\"1122|客户@1001|部门@1001\",\"QC\",\"RMB\",0,0,0)+ACCT(\"10011\",\"JE\",\"\",0,0,0)'),"
				+ "('r2','XJLL(\"1001\",\"借\",\"RMB\",0,-3,-1)'),('r3','ACCT(\"1001|客户@1001:1005\",\"QM\",\"\",0,1,1)')");
	}

	private static String formula(String guid) {
		return db.getStringResult("select cformula from fi_report where cguid=?", guid);
	}

	@Test
	public void assistCodesAreRewrittenPerAssistName() {
		// The results show customer (客户) code 1001 becoming 999 and department (部门) code 1001
		// becoming 222, while r2, which has no assist part, keeps its text.
		Host.Result r = Host.run("submit", "com.meltavan.u3.finance.fi.update.UpdateTester");
		assertNull(r.error);
		assertEquals("ACCT(\"1122|客户@999|部门@222\",\"QC\",\"RMB\",0,0,0)+ACCT(\"10011\",\"JE\",\"\",0,0,0)", formula("r1"));
		assertEquals("ACCT(\"1001|客户@999:1005\",\"QM\",\"\",0,1,1)", formula("r3"));
		assertEquals("XJLL(\"1001\",\"借\",\"RMB\",0,-3,-1)", formula("r2"));
	}

	@Test
	public void accountCodeIsRewrittenAsAWholeWordBeforeTheAssistPart() {
		// Account 1001 becomes 1002 in r2 and in r3. r1 keeps both 10011 and its assist codes
		// 1001, because the rule matches whole account codes only.
		new FiFormulaUpdateService(new UpdateRule(new AcctRule("1001", "1002"), null)).updateFormula();
		assertEquals("ACCT(\"1122|客户@1001|部门@1001\",\"QC\",\"RMB\",0,0,0)+ACCT(\"10011\",\"JE\",\"\",0,0,0)", formula("r1"));
		assertEquals("XJLL(\"1002\",\"借\",\"RMB\",0,-3,-1)", formula("r2"));
		assertEquals("ACCT(\"1002|客户@1001:1005\",\"QM\",\"\",0,1,1)", formula("r3"));
	}
}
