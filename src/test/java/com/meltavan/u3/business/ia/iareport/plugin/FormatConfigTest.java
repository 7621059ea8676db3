/*
 * Drives the column-format plugin the way the host would, through Host.run. Each call passes the
 * event, the plugin class name, the fixed -P settings and then any values for that test. The tests
 * read back the dialog's widgets, the bus and the CM_FormatConfig rows. The first test must run
 * create, save, create again and default in that order, because each step reads the rows the step
 * before it left. Every test shares one in-memory database, so a test that saves ends by running
 * default, which empties the table again.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;

/** The report column-format dialog (格式设置) and CM_FormatConfig (005). */
public class FormatConfigTest {
	/**
	 * The plugin is named by its class as a string; run() always puts it second, after the event.
	 */
	private static final String PLUGIN = "com.meltavan.u3.business.ia.iareport.plugin.IaFormatConfigPlugin";
	/**
	 * Each setting maps column codes to values as code:value entries joined by ';'. iQTY starts
	 * hidden, summed and right-aligned, vitems is passed empty, and only cMatCode has a grade,
	 * which the create step expects to come back blank.
	 */
	private static final String[] SETTINGS = { "-Pitems=cMatCode:Code;cMatName:Name;iQTY:Qty", "-Pvisible=cMatCode:1;cMatName:1;iQTY:0",
			"-Psum=iQTY:1", "-Palign=iQTY:right", "-Pvitems=", "-Pgrade=cMatCode:1" };

	@BeforeClass
	public static void database() {
		// Points the database at an H2 in-memory database under this class's own name, so its rows
		// do not mix with those of the other test classes.
		System.setProperty("db.url", "jdbc:h2:mem:FormatConfigTest");
		// Supplier classes at levels 1 and 3. The deepest level, 3, is how far the grade choices
		// run, as the layout assertion shows with 1级 to 3级 and a last level coded 4.
		DbSvr.getDbService(null).update("insert into CM_SupplierClass (cGUID, iLevel) values ('SC1', 1), ('SC2', 3)");
	}

	private static Host.Result run(String event, String... values) {
		// Argument order is event, plugin, the six settings and then the values. For example,
		// run("create", "-Psort=cMatCode:1") builds 2 + 6 + 1 = 9 arguments, with the sort last.
		String[] args = new String[2 + SETTINGS.length + values.length];
		args[0] = event;
		args[1] = PLUGIN;
		System.arraycopy(SETTINGS, 0, args, 2, SETTINGS.length);
		System.arraycopy(values, 0, args, 2 + SETTINGS.length, values.length);
		return Host.run(args);
	}

	private static String items(Object list) {
		StringBuilder sb = new StringBuilder();
		// The list widget and the bus hold a list of row maps. Each row becomes code=shown
		// name,visible; so the row order is part of the text being compared.
		for (Map row : (List<Map>) list) {
			sb.append(row.get("cItemGUID")).append('=').append(row.get("cItemVName")).append(',').append(row.get("iVisible")).append(';');
		}
		return sb.toString();
	}

	@Test
	public void dialogShowsTheSettingsThenSavesReadsBackAndResets() {
		Host.Result r = run("create");
		assertNull(r.error);
		assertEquals("cMatCode=Code,1;cMatName=Name,1;iQTY=Qty,0;", items(r.form.getWidgetValue("list")));
		// grade 1 is blanked and the items without a grade get 0
		String fix = (String) r.form.getWidgetValue("fixParam");
		// fixParam joins the settings as key#value parts separated by '&': the visibility and sum
		// parts come back as configured, followed by iGrade.
		assertTrue(fix, fix.startsWith("iVisible#cMatCode:1;cMatName:1;iQTY:0&iSum#iQTY:1&iGrade#"));
		assertTrue(fix, fix.contains("cMatCode:;") && fix.contains("cMatName:0"));
		// The eighth record of the form holds the grid layout, including the iGrade column with
		// its choices.
		String layout = r.form.getRecords().get(7);
		// the grade choices run to the deepest class level, then the last level
		assertTrue(layout, layout.contains("name=iGrade, label=级次, type=coro, width=65, persistValueFetcher=[{code=4, name=末级}, {code=1, name=1级}, {code=2, name=2级}, {code=3, name=3级}]"));

		// The save sends only two rows, in a new order: iQTY comes first and is renamed Quantity,
		// and cMatName is left out.
		r = run("submit", "action=save", "list=[{\"GRID_ROWID\":\"1\",\"cItemGUID\":\"iQTY\",\"cItemName\":\"Qty\",\"cItemVName\":\"Quantity\","
				+ "\"iVisible\":\"1\",\"iSum\":\"1\",\"iAlign\":\"right\"},{\"GRID_ROWID\":\"2\",\"cItemGUID\":\"cMatCode\",\"cItemName\":\"Code\","
				+ "\"cItemVName\":\"Code\",\"iVisible\":\"1\",\"iSum\":\"\",\"iAlign\":\"left\"}]");
		assertNull(r.error);
		List<Map> saved = DbSvr.getDbService(null).getListResult("select cItemGUID, cFormID, cGridName, cPKID, iNumber from CM_FormatConfig order by iNumber");
		assertEquals(2, saved.size());
		// iNumber follows the order of the submitted list, starting at 0. Each stored row also
		// carries the form id, the grid name list and cPKID U0001.
		assertEquals("[iQTY, form, list, U0001, 0]", saved.get(0).values().toString());

		// the user's order and names first, then the items not saved yet
		r = run("create");
		assertEquals("iQTY=Quantity,1;cMatCode=Code,1;cMatName=Name,1;", items(r.form.getWidgetValue("list")));

		// The default action returns the configured list on the bus rather than in the form, and
		// deletes every stored row.
		r = run("submit", "action=default");
		assertEquals("cMatCode=Code,1;cMatName=Name,1;iQTY=Qty,0;", items(r.bus.get("list")));
		assertEquals(0, DbSvr.getDbService(null).getListResult("select cGUID from CM_FormatConfig").size());
	}

	@Test
	public void theDialogOpensWithAGradeAndASortSet() {
		// The extra -Psort value comes after the shared settings and adds a cSort part at the end
		// of fixParam; items that have no sort entry get 0.
		Host.Result r = run("create", "-Psort=cMatCode:1");
		assertNull(r.error);
		String fix = (String) r.form.getWidgetValue("fixParam");
		assertTrue(fix, fix.endsWith("&cSort#cMatCode:1;cMatName:0;iQTY:0"));
	}

	@Test
	public void aSaveWithoutGridRowsKeepsTheUsersStoredRows() {
		// Stores one row for iQTY. The following save has no list argument, yet afterwards three
		// rows exist, with the stored iQTY row first and its name and visibility kept.
		run("submit", "action=save", "list=[{\"cItemGUID\":\"iQTY\",\"cItemName\":\"Qty\",\"cItemVName\":\"Quantity\",\"iVisible\":\"1\"}]");
		Host.Result r = run("submit", "action=save");
		List<Map> saved = DbSvr.getDbService(null).getListResult("select cItemGUID, cItemVName, iVisible from CM_FormatConfig order by iNumber");
		// Resets before the assertions, so that a failed assertion still leaves the table empty
		// for the other tests.
		run("submit", "action=default");
		assertNull(r.error);
		assertEquals(3, saved.size());
		assertEquals("[iQTY, Quantity, 1]", saved.get(0).values().toString());
	}

	@Test
	public void anItemWithoutItsNameIsAConfigurationError() {
		// Calls Host.run directly, without the shared settings, so the broken items value is the
		// only items value. cMatName has no ':name' part, and the result is a CodeException whose
		// message is matched in full.
		Host.Result r = Host.run("create", PLUGIN, "-Pitems=cMatCode:Code;cMatName", "-Pvisible=cMatCode:1");
		assertEquals(CodeException.class, r.error.getClass());
		assertEquals("格式页面form的items列cMatCode部分配置错误", r.error.getMessage());
		// A visible entry without its ':value' part reports the iVisible column instead.
		r = Host.run("create", PLUGIN, "-Pitems=cMatCode:Code", "-Pvisible=cMatCode");
		assertEquals("格式页面form的iVisible列配置错误", r.error.getMessage());
	}
}
