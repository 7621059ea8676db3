/*
 * Checks the print-model plugin against an in-memory H2 database. Creating the form with a
 * template type lists only that type's templates, and the one named in CS_TplConfig is flagged
 * iDefault=1. Submitting a template and a type then rewrites that configuration row. The rows
 * seeded before the class must exist first, since every assertion reads them.
 */
package com.meltavan.u3.gl.pz.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The print model of an account page: the templates of its type, and the one chosen becomes the type's default. */
public class ChangePrintModelTest {
	private static final String PLUGIN = "com.meltavan.u3.gl.pz.plugin.ChangePrintModelPlugin";
	private static DbSvr db;

	@BeforeClass
	public static void rows() {
		System.setProperty("db.url", "jdbc:h2:mem:ChangePrintModelTest");
		db = DbSvr.getDbService(null);
		// T3 belongs to type TX, so the listing for TT must leave it out, which leaves T1 and T2
		// as the two expected rows.
		db.update("insert into CS_Template (cGUID, cName, cTplTypeGUID, cPath, iLines) values ('T1', 'a4', 'TT', 'a4.cll', 30), "
				+ "('T2', 'form', 'TT', 'form.cll', 25), ('T3', 'other', 'TX', 'x.cll', 30)");
		// This row makes T1 the starting default, which is why the first listing shows T1 with
		// iDefault=1.
		db.update("insert into CS_TplConfig (cTplTypeGUID, cTplGUID, cGUID) values ('TT', 'T1', 'C1')");
	}

	@Test
	public void listsTheTypesTemplatesAndSavesTheDefault() {
		Host.Result r = Host.run("create", PLUGIN, "cPatternGUID=TT");
		assertNull(r.error);
		assertEquals("[{cGUID=T1, cName=a4, iDefault=1}, {cGUID=T2, cName=form, iDefault=0}]", r.form.getWidgetValue("cPrintModelGUID").toString());
		assertNull(Host.run("submit", PLUGIN, "ctplguid=T2", "ctpltypeguid=TT").error);
		assertEquals("T2", db.getStringResult("select cTplGUID from CS_TplConfig where cTplTypeGUID = 'TT'"));
		assertEquals("[{cGUID=T1, cName=a4, iDefault=0}, {cGUID=T2, cName=form, iDefault=1}]", Host.run("submit", PLUGIN, "cPatternGUID=TT").form.getReturn().toString());
		// A type with no templates yields an empty list rather than an error.
		assertEquals("[]", Host.run("submit", PLUGIN, "cPatternGUID=NONE").form.getReturn().toString());
	}
}
