/*
 * Exercises voucher helper plugins against one in-memory H2 database seeded once for the class.
 * Each test drives a plugin through Host.run and checks one of three things: the form's return
 * value, the GL_VoucherLine columns it wrote, or the script it answered with. Tests that add
 * pl_data_set or GL_VoucherLine rows remove them in finally. This matters because all tests share
 * the seeded rows and their assertions count on them.
 */
package com.meltavan.u3.gl.pz.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** Voucher data rights, a control parameter, the account display names of voucher lines and the grid cell fetcher. */
public class VoucherToolsTest {
	private static DbSvr db;

	@BeforeClass
	public static void rows() {
		System.setProperty("db.url", "jdbc:h2:mem:VoucherToolsTest");
		db = DbSvr.getDbService(null);
		db.update("insert into pl_user (cPKID, cName) values ('U0001', 'admin')");
		db.update("insert into PT_csgl (code, realvalue) values ('GL_ShowVouMatSpec', 'n')");
		// Two voucher types let the data-right test grant one and deny the other.
		db.update("insert into GL_VoucherType (cGUID, cCode, cName) values ('VT1', '1', 'ji'), ('VT2', '2', 'shou')");
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullName, iLevel, iLeaf) values ('A1', '1001', 'cash', 'cash', 1, 1), "
				+ "('A2', '1403', 'stock', 'stock', 1, 1)");
		db.update("insert into CM_Department (cGUID, cCode, cName) values ('D1', '01', 'finance')");
		// This links the dept item type to CM_Department through cDeptGUID. Together with the
		// GL_AccountLine row for A2, it makes lines on A2 get their department appended to the
		// display name.
		db.update("insert into GL_AcctItemType (cGUID, cCode, cName, cSQLTableName, cIDFieldName, iStatus) values ('I1', '01', 'dept', 'CM_Department', 'cDeptGUID', 1)");
		db.update("insert into GL_AccountLine (cAcctGUID, cAcctItemTypeGUID, iStatus) values ('A2', 'I1', 1)");
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth, cCreatorGUID, iStatus) values "
				+ "('V1', 'VT1', '0001', 2024, 1, 'U0001', 1), ('V2', 'VT2', '0001', 2024, 1, 'U0001', 1)");
		// L5 points at a voucher that was never inserted and a department that does not exist, so
		// its display name keeps only the account part.
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cDeptGUID) values ('L1', 'V1', 'A1', null), ('L2', 'V1', 'A2', 'D1'), "
				+ "('L3', 'V2', 'A2', 'D1'), ('L4', 'V2', 'A1', null), ('L5', 'V3', 'A2', 'NOPE')");
	}

	/**
	 * Returns the form's return value for the voucher, failing the test if the plugin reported an
	 * error.
	 */
	private static Object hasRight(String pzGUID) {
		Host.Result r = Host.run("submit", "com.meltavan.u3.gl.pz.plugin.QueryDataRightPlugin", "pzGUID=" + pzGUID);
		assertNull(r.error);
		return r.form.getReturn();
	}

	@Test
	public void dataRightFollowsTheUsersVoucherTypesAndItems() {
		assertEquals(Collections.singletonMap("hasRight", true), hasRight("V1"));
		// An unknown voucher yields false rather than an error.
		assertEquals(Collections.singletonMap("hasRight", false), hasRight("NOPE"));
		// The SQL literal '''VT2''' stores the quoted value 'VT2'. Limiting U0001 to VT2 flips V1
		// to false and V2 to true.
		db.update("insert into pl_data_set (cResc, cUser, cDataItem, cDataValues) values ('ASJQX', 'U0001', 'cVouTypeGUID', '''VT2''')");
		try {
			assertEquals(Collections.singletonMap("hasRight", false), hasRight("V1"));
			assertEquals(Collections.singletonMap("hasRight", true), hasRight("V2"));
			// A second limit, restricting departments to D9, also denies V2, whose line L3 carries
			// D1. The two limits therefore apply together.
			db.update("insert into pl_data_set (cResc, cUser, cDataItem, cDataValues) values ('ASJQX', 'U0001', 'cDeptGUID', '''D9''')");
			assertEquals(Collections.singletonMap("hasRight", false), hasRight("V2"));
		} finally {
			// Cleared in finally so that later checks see a user with no limits.
			db.update("delete from pl_data_set");
		}
	}

	@Test
	public void controlParameterIsReadByCode() {
		assertEquals("n", Host.run("submit", "com.meltavan.u3.gl.pz.plugin.QueryCSPlugin", "CS=GL_ShowVouMatSpec").form.getReturn());
		// An unknown code returns null.
		assertNull(Host.run("submit", "com.meltavan.u3.gl.pz.plugin.QueryCSPlugin", "CS=NoSuchCode").form.getReturn());
	}

	@Test
	public void displayNamesGetTheAccountAndItsAssistItem() {
		assertNull(Host.run("submit", "UpdateAcctDispNamePlugin").error);
		assertEquals("1001-cash", db.getStringResult("select cAcctDispName from GL_VoucherLine where cGUID = 'L1'"));
		// The display name joins the account code and name, then the item's code and name, with
		// dashes: 1403, stock, 01, finance.
		assertEquals("1403-stock-01-finance", db.getStringResult("select cAcctDispName from GL_VoucherLine where cGUID = 'L2'"));
		assertEquals("1403-stock", db.getStringResult("select cAcctDispName from GL_VoucherLine where cGUID = 'L5'"));
	}

	@Test
	public void aLineWhoseAccountIsGoneIsPassedOver() {
		// A line whose account is missing must not stop the run, and L4 on a real account still
		// gets its name.
		db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID) values ('L0', 'V1', 'GONE')");
		try {
			assertNull(Host.run("submit", "UpdateAcctDispNamePlugin").error);
			assertEquals("1001-cash", db.getStringResult("select cAcctDispName from GL_VoucherLine where cGUID = 'L4'"));
		} finally {
			db.update("delete from GL_VoucherLine where cGUID = 'L0'");
		}
	}

	@Test
	public void gridCellsAreFilledFromTheChosenItemOrCleared() {
		// The result shows tableName in dataSql replaced by cHsxmTName and the ? bound to code.
		// The referCols entries name the cells set, in order, for grid g and row r1.
		String[] args = { "refer", "com.meltavan.u3.gl.pz.plugin.GridValueFetcher",
				"-PdataSql=select cGUID as cDeptGUID, cName as cDeptName from tableName where cCode=?", "-PreferCols=cDeptGUID;cDeptName",
				"grid=g", "rowid=r1", "cHsxmTName=CM_Department", "code=01" };
		Host.Result r = Host.run(args);
		assertNull(r.error);
		assertEquals("PT.wid('g').setCellValue('r1','cDeptGUID','D1');PT.wid('g').setCellValue('r1','cDeptName','finance');", r.answers.get(0));
		// Index 7 holds the code argument. With no department coded 99, both cells are set to
		// empty strings.
		args[7] = "code=99";
		assertTrue(Host.run(args).answers.get(0).toString().endsWith("setCellValue('r1','cDeptName','');"));
	}

	@Test
	public void gridCellsComeOnlyFromAnAssistItemTable() {
		Host.Result r = Host.run("refer", "com.meltavan.u3.gl.pz.plugin.GridValueFetcher",
				"-PdataSql=select cGUID as cDeptGUID, cName as cDeptName from tableName where cCode=?", "-PreferCols=cDeptGUID;cDeptName",
				"grid=g", "rowid=r1", "cHsxmTName=GL_VoucherType", "code=1");
		// GL_VoucherType is not the table of any item type in GL_AcctItemType, so the request
		// fails with IllegalArgumentException.
		assertTrue(r.error instanceof IllegalArgumentException);
	}
}
