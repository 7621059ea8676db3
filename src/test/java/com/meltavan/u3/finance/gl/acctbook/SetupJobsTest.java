/*
 * Runs the setup-side plugins of the books against the sample data, which is loaded once into an
 * in-memory database named after this class. Each test makes one Host call through BookRows.run,
 * which puts the package name in front of the plugin name. It then checks the widget values, bus
 * values, answers or saved table rows that come back.
 */
package com.meltavan.u3.finance.gl.acctbook;

import static com.meltavan.u3.finance.gl.acctbook.BookRows.find;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.rows;
import static com.meltavan.u3.finance.gl.acctbook.BookRows.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The setup jobs of the books (006): cash-flow item grid, multi-column set, project tree, assist print accounts. */
public class SetupJobsTest {
	@BeforeClass
	public static void loadRows() throws Exception {
		BookRows.load("SetupJobsTest");
	}

	@Test
	public void cashFlowItemGridListsTheItemTypes() {
		// The SQL id parameter supplies the item-type rows. The department type must map cDeptGUID
		// to its CM_Department table.
		List<Map> hsxm = rows(run("create", "cashflow.SetHsxmGridPlugin", "-PgetHsxmlxSqlid=finance_gl_cashflow_assistmxz.hsxmlx"), "hsxm");
		assertEquals("CM_Department", find(hsxm, "cHsxmFName", "cDeptGUID").get("cHsxmTName"));
	}

	@Test
	public void accountInfoOfANativeCurrencyAccount() {
		// A6602 is an account in the sample data. The plugin fills the set name and reports level
		// 2 on the bus.
		Host.Result r = run("submit", "multiCol.GetAcctInfoPlugin", "cAcctGUID=A6602");
		assertNull(r.error);
		assertEquals("2", r.bus.getString("iAccttoLevel"));
		assertEquals("管理费用2级多栏账", r.form.getWidgetValue("cName"));
	}

	@Test
	public void assistGridListsOnlyTheTableOfAnItemType() {
		assertEquals(2, rows(run("submit", "multiCol.AutoFillPlugin", "cHsxmTName=CM_Customer"), "assistgrid").size());
		// A table that is not an item type's table fails with IllegalArgumentException instead of
		// returning rows.
		assertTrue(run("submit", "multiCol.AutoFillPlugin", "cHsxmTName=GL_Account").error instanceof IllegalArgumentException);
	}

	@Test
	public void savedSetKeepsItsLines() {
		// Each kmgrid line carries a direction. The -1 of the 美元户 line must come back as iDCDir -1
		// in the saved set lines.
		Host.Result r = run("submit", "multiCol.SaveProjPlugin", "Account=1002", "mulcolName=银行存款多栏",
				"kmgrid=[{\"dir\":\"1\",\"acctCode\":\"100201\",\"itemName\":\"工行\"},{\"dir\":\"-1\",\"acctCode\":\"100202\",\"itemName\":\"美元户\"}]");
		assertNull(r.error);
		// The new set's key is read from the bus so that only that set's lines are queried.
		List<Map> lines = DbSvr.getDbService(null).getListResult("select cColName, iDCDir from GL_MulColAcctBookSetLine where cMulColAcctBookGUID = ?",
				r.bus.getString("cGUID"));
		assertEquals(-1, ((Number) find(lines, "cColName", "美元户").get("iDCDir")).intValue());
	}

	@Test
	public void projectTreeListsSubAccountsBelowTheRoot() {
		// Lists the children under the 6602 root for the given item type. The expected text is
		// compared exactly, so any change to how Node prints breaks this check.
		Host.Result r = run("tree", "multiGeneral.AcctTreeFetcher", "id=6602", "acctItemType=000000000000000002");
		assertNull(r.error);
		assertEquals("[Node{id=6602.01, folder=true, text=660201 办公费, arguments=[6602.01, 0, T6]}, "
				+ "Node{id=6602.02, folder=true, text=660202 差旅费, arguments=[6602.02, 0, T6]}]", r.answers.get(0).toString());
	}

	@Test
	public void assistPrintOffersTheAccountsOfTheItemType() {
		// For the department item type, the first offered account 660201 is set in the Account
		// widget.
		Host.Result r = run("submit", "print.AssistAccount", "-PsetAcctSqlId=finance_gl_acctbook_print_assist.getAcctsByItemType", "item=dept");
		assertNull(r.error);
		assertEquals("660201", r.form.getWidgetValue("Account"));
	}
}
