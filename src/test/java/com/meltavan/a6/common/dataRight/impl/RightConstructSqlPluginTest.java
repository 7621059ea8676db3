/*
 * Checks how RightConstructSqlPlugin narrows SQL text, Eso and SqlInfo using pl_data_set rows for
 * user U0001 and resource ASJQX. The class fixture saves two vouchers: one between A1001 and A1002
 * for 100, later moved to type VT2, and one between A6602 and A1001 for 40. Each test adds its own
 * rights, and they are deleted after it.
 */
package com.meltavan.a6.common.dataRight.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.u3.gl.pz.PzRows;

/** Data rights: SQL narrowed to the accounts, voucher types and assist items the user's pl_data_set rows allow. */
public class RightConstructSqlPluginTest {
	private static DbSvr db;
	private static final RightConstructSqlPlugin rights = RightConstructSqlPlugin.getInstance();

	@BeforeClass
	public static void rows() {
		db = PzRows.accountSet("RightConstructSqlPluginTest");
		String v1 = PzRows.save(db, "A1001", "A1002", 100);
		PzRows.save(db, "A6602", "A1001", 40);
		db.update("update GL_Voucher set cVouTypeGUID = 'VT2' where cGUID = ?", new Object[] { v1 });
	}

	@After
	public void noRights() {
		db.update("delete from pl_data_set");
	}

	private static void allow(String item, String values) {
		db.update("insert into pl_data_set (cResc, cUser, cDataItem, cDataValues) values ('ASJQX', 'U0001', ?, ?)", new Object[] { item, values });
	}

	private static List<Map> rows(String sql) {
		return db.getListResult(sql);
	}

	@Test
	public void withoutRightsTheSqlStaysAsItIs() {
		String sql = "select a.cCode from GL_Account a where a.iLeaf = 1";
		assertEquals(sql, rights.getDataRightSqlBySql(sql));
		allow("cAcctGUID", "");
		// An empty allowed list leaves the SQL as it is, just as having no row does.
		assertEquals(sql, rights.getDataRightSqlBySql(sql));
	}

	@Test
	public void accountsAndTheirLinesAreNarrowedToTheAllowedOnes() {
		allow("cAcctGUID", "'A1001','A1002'");
		assertEquals(2, rows(rights.getDataRightSqlBySql("select a.cCode from GL_Account a where a.iLeaf = 1")).size());
		// Three lines remain: both lines of the first voucher and the A1001 line of the second.
		assertEquals(3, rows(rights.getDataRightSqlBySql("select vl.cGUID from GL_VoucherLine vl")).size());
		Eso eso = rights.getDataRightSqlByEso(new Eso("select cCode from dbo.GL_Account where cCode like ?", new Object[] { "1%" }));
		assertEquals(2, db.executeQuery(eso).size());
		// Both aliases of the self-join are narrowed, and the row for code 1001 still survives.
		assertEquals(1, rows(rights.getDataRightSqlBySqlInfo(new com.meltavan.platform.db.SqlInfo(
				"select a.cCode from GL_Account a inner join GL_Account b on a.cGUID = b.cGUID where a.cCode = '1001'")).getRawSql()).size());
	}

	@Test
	public void onlyTheListedTablesAreNarrowedWhenTablesAreGiven() {
		allow("cVouTypeGUID", "VT1");
		allow("cAcctGUID", "A1001");
		String sql = "select v.cGUID from GL_Voucher v inner join GL_VoucherType vt on v.cVouTypeGUID = vt.cGUID";
		// With only VT1 and A1001 allowed, only the second voucher remains.
		assertEquals(1, rows(rights.getDataRightSqlBySql(sql)).size());
		List tables = Arrays.asList("GL_VoucherType");
		// Given a table list, only those tables are narrowed, so the accounts in this join stay
		// uncut.
		assertEquals(5, rows(rights.getDataRightSqlBySql("select a.cCode from GL_Account a inner join GL_VoucherType t on t.cGUID <> a.cGUID", tables)).size());
		assertEquals(2, rows(rights.getDataRightSqlBySql("select cCode from gl_vouchertype", Arrays.asList("GL_Account"))).size());
	}

	@Test
	public void excludeGivesTheRowsTheUserMayNotSee() {
		allow("cVouTypeGUID", "VT1");
		List<Map> hidden = rows(rights.getDataRightExcludeSqlBySql("select gv.cguid from GL_Voucher gv inner join V_GL_Voucherline vgvl on vgvl.cVouGUID=gv.cGUID"));
		assertEquals(1, hidden.size());
		// The hidden voucher is the first one, whose type was changed to VT2.
		assertEquals("VT2", db.getStringResult("select cVouTypeGUID from GL_Voucher where cGUID = ?", hidden.get(0).get("cguid")));
		db.update("delete from pl_data_set");
		// Without rights, the exclude query hides nothing.
		assertEquals(0, rows(rights.getDataRightExcludeSqlBySql("select gv.cguid from GL_Voucher gv")).size());
	}
}
