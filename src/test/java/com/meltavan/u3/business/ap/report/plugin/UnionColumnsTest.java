/*
 * Checks the plugins that work on the columns named in the unionColumns bus value: they add
 * subtotal and total rows, carry running balances, drop groups that net to zero, splice the
 * columns into the SQL and show them in the grid. Rows come in as JSON on the bus, and each result
 * test reads the list given as the first answer. Subtotal and total rows are marked by their label
 * in the first union column, and the plugins read them back by that label.
 */
package com.meltavan.u3.business.ap.report.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** Balance and summary reports grouped by the "union columns" (综合联动): subtotals, totals and filters (004). */
public class UnionColumnsTest {
	private static final String PKG = "com.meltavan.u3.business.ap.report.plugin.";
	/**
	 * Three rows in the input order S2, S1, S1, forming two groups with debits 70 and 150 and
	 * credits 10 and 20.
	 */
	private static final String ROWS = "rows=[{\"cSupCode\":\"S2\",\"cSupName\":\"North\",\"iDebitAMT\":70,\"iCreditAMT\":10,\"iBalanceAMT\":60},"
			+ "{\"cSupCode\":\"S1\",\"cSupName\":\"East\",\"iDebitAMT\":100,\"iCreditAMT\":0,\"iBalanceAMT\":100},"
			+ "{\"cSupCode\":\"S1\",\"cSupName\":\"East\",\"iDebitAMT\":50,\"iCreditAMT\":20,\"iBalanceAMT\":130}]";

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:UnionColumnsTest");
		// Display names of the grid's widgets, which the grid test expects as column labels.
		DbSvr.getDbService(null).update("insert into PT_LayoutWidget (cBusCode, cLayoutName, WidgetId, cDisplayName, iOrder) values "
				+ "('form', 'grid', 'cSupCode', 'Supplier', 1), ('form', 'grid', 'cDeptCode', 'Department', 2), ('form', 'grid', 'iDebitAMT', 'Debit', 3)");
	}

	/** Each row as "first union column:debit/credit". */
	private static String lines(Object answer) {
		StringBuilder sb = new StringBuilder();
		for (Map row : (List<Map>) answer) {
			sb.append(row.get("cSupCode")).append(':').append(row.get("iDebitAMT")).append('/').append(row.get("iCreditAMT")).append(';');
		}
		return sb.toString();
	}

	@Test
	public void dynamicSumRowsSubtotalEachGroupThroughTheMountedPluginAndTotalAll() {
		// Sum columns here are split by commas; -M mounts SumRowPlugin as sub, and the -Psub/
		// arguments are its parameters.
		Host.Result r = Host.run("result", PKG + "DynamicSumRowPlugin", "-Psum=iDebitAMT,iCreditAMT", "-Pgroup=none", "-PcVouTypeName=",
				"-Msub=com.meltavan.platform.query.SumRowPlugin", "-Psub/sum=iDebitAMT,iCreditAMT", "-Psub/cVouTypeName=",
				"unionColumns=cSupCode,cSupName", ROWS);
		assertNull(r.error);
		// Groups keep the input order: S2 first with 70/10, then S1 with 100 + 50 = 150 and 0 + 20
		// = 20, and the total is 220/30.
		assertEquals("S2:70/10;小分组合计：:70/10;S1:100/0;S1:50/20;小分组合计：:150/20;全部合计：:220/30;", lines(r.answers.get(0)));
	}

	@Test
	public void customSumRowsSortGroupsAndTotalOnlyTheSubtotals() {
		// Here the sum columns are split by semicolons.
		Host.Result r = Host.run("result", PKG + "CustomSumRowPlugin", "-Psum=iDebitAMT;iCreditAMT", "unionColumns=cSupCode,cSupName", ROWS);
		List<Map> rows = (List<Map>) r.answers.get(0);
		// The groups are reordered so that S1 comes before S2; the total 220/30 equals the two
		// subtotals added, 150 + 70 and 20 + 10.
		assertEquals("S1:100/0;S1:50/20;小分组合计：:150/20;S2:70/10;小分组合计：:70/10;全部合计：:220/30;", lines(rows));
		// The S1 subtotal row is flagged OmitRow.
		assertEquals(Boolean.TRUE, rows.get(2).get("OmitRow"));
	}

	@Test
	public void customSumRowsShowTheNestedSubtotalsInEachGroup() {
		String rows = "rows=[{\"cSupCode\":\"S1\",\"cVouTypeName\":\"应付单\",\"iDebitAMT\":100,\"iCreditAMT\":0},"
				+ "{\"cSupCode\":\"S1\",\"cVouTypeName\":\"付款单\",\"iDebitAMT\":50,\"iCreditAMT\":20},{\"cSupCode\":\"S2\",\"cVouTypeName\":\"应付单\",\"iDebitAMT\":70,\"iCreditAMT\":10}]";
		// The mounted copy subtotals by cVouTypeName inside each supplier group and writes its own
		// label into cSupCode.
		Host.Result r = Host.run("result", PKG + "CustomSumRowPlugin", "-Psum=iDebitAMT;iCreditAMT", "-Msub=" + PKG + "CustomSumRowPlugin", "-Psub/sum=iDebitAMT;iCreditAMT",
				"-Psub/groupKey=cVouTypeName", "-Psub/displayCol=cSupCode", "-Psub/displayString=小计：", "unionColumns=cSupCode,cSupName", rows);
		// Within S1 the 50/20 row now comes before the 100/0 row, each with its own inner
		// subtotal; the outer subtotals and total stay as before.
		assertEquals("S1:50/20;小计：:50/20;S1:100/0;小计：:100/0;小分组合计：:150/20;S2:70/10;小计：:70/10;小分组合计：:70/10;全部合计：:220/30;", lines(r.answers.get(0)));
	}

	@Test
	public void balanceSumCarriesBalancesAndDropsEmptyOpenings() {
		// S1 has only a zero opening before its subtotal, S2 has an opening of 10 and a row with
		// balance 60, and S3 has one row of 5.
		Host.Result r = Host.run("result", PKG + "SumOfBalancePlugin", "-PbalanceField=iBalanceAMT", "unionColumns=cSupCode,cSupName",
				"rows=[{\"cSupCode\":\"S1\",\"cVouTypeName\":\"期初余额：\",\"iBalanceAMT\":0},{\"cSupCode\":\"小分组合计：\"},"
						+ "{\"cSupCode\":\"S2\",\"cVouTypeName\":\"期初余额：\",\"iBalanceAMT\":10},{\"cSupCode\":\"S2\",\"iBalanceAMT\":60},"
						+ "{\"cSupCode\":\"小分组合计：\"},{\"cSupCode\":\"S3\",\"iBalanceAMT\":5},{\"cSupCode\":\"小分组合计：\"},{\"cSupCode\":\"全部合计：\"}]");
		List<Map> rows = (List<Map>) r.answers.get(0);
		// S1's zero opening and its subtotal are dropped, so eight rows become six.
		assertEquals(6, rows.size());
		assertEquals("S2", rows.get(0).get("cSupCode"));
		// S2's subtotal carries the group's last balance, 60, rather than a sum.
		assertEquals(60, rows.get(2).get("iBalanceAMT"));
		// The total adds the group balances: 60 + 5 = 65.
		assertEquals("65", rows.get(5).get("iBalanceAMT").toString());
		// without union columns no row is taken for a subtotal: the rows stay as they are
		r = Host.run("result", PKG + "SumOfBalancePlugin", "-PbalanceField=iBalanceAMT",
				"rows=[{\"cSupCode\":\"S2\",\"iBalanceAMT\":60},{\"cSupCode\":\"全部合计：\",\"iBalanceAMT\":60}]");
		assertNull(r.error);
		assertEquals(60, ((List<Map>) r.answers.get(0)).get(1).get("iBalanceAMT"));
	}

	@Test
	public void zeroBalanceFilterDropsNoughtGroupsOnlyWhenAsked() {
		// Group 01 nets to zero (100 - 100), and group 02 holds 60.
		String rows = "rows=[{\"cSupClassCode\":\"01\",\"cSupCode\":\"S1\",\"cSupName\":\"East\",\"iBalanceAMT\":0,\"iDebitAMT\":100,\"iCreditAMT\":100},"
				+ "{\"cSupClassCode\":\"小分组合计：\",\"iBalanceAMT\":0,\"iDebitAMT\":100,\"iCreditAMT\":100},"
				+ "{\"cSupClassCode\":\"02\",\"cSupCode\":\"S2\",\"cSupName\":\"North\",\"iBalanceAMT\":60,\"iDebitAMT\":60,\"iCreditAMT\":0},"
				+ "{\"cSupClassCode\":\"小分组合计：\",\"iBalanceAMT\":60,\"iDebitAMT\":60,\"iCreditAMT\":0},"
				+ "{\"cSupClassCode\":\"全部合计：\",\"iBalanceAMT\":60,\"iDebitAMT\":160,\"iCreditAMT\":100}]";
		String cols = "unionColumns=cSupClassCode,cSupCode,cSupName";
		// zero=1 asks for the filter, and zeroColumnName names the bus value that lists the
		// columns.
		Host.Result r = Host.run("result", PKG + "ZeroBalanceFilterPlugin", "-PzeroColumnName=unionColumns", "zero=1", cols, rows);
		List<Map> kept = (List<Map>) r.answers.get(0);
		// Group 01 and its subtotal are removed, which leaves S2, its subtotal and the total.
		assertEquals(3, kept.size());
		assertEquals("S2", kept.get(0).get("cSupCode"));
		assertEquals("60", kept.get(2).get("iDebitAMT").toString()); // the total is summed again
		r = Host.run("result", PKG + "ZeroBalanceFilterPlugin", "-PzeroColumnName=unionColumns", cols, rows);
		// Without zero all five rows remain.
		assertEquals(5, ((List) r.answers.get(0)).size());
	}

	@Test
	public void sqlStaysAsItIsWithoutUnionColumns() {
		// Without unionColumns the SQL, including its # table name, comes back unchanged, followed
		// by [].
		Host.Result r = Host.run("before-query", PKG + "OrgnizeUnionPlugin", "sql=select cSupCode, sum(iDebitAMT) from #ap group by cSupCode");
		assertNull(r.error);
		assertEquals("select cSupCode, sum(iDebitAMT) from #ap group by cSupCode []", r.answers.get(0).toString());
	}

	@Test
	public void unionColumnsGoIntoTheSqlAndTheGrid() {
		// The column list, aliases included, replaces @ in the select and # in the group by.
		Host.Result r = Host.run("before-query", PKG + "OrgnizeUnionPlugin", "unionColumns=cSupCode,s.cSupName",
				"sql=select @, sum(iDebitAMT) from T s group by #");
		assertEquals("select cSupCode,s.cSupName, sum(iDebitAMT) from T s group by cSupCode,s.cSupName []", r.answers.get(0).toString());
		// A list carrying a semicolon and a second statement is refused with
		// IllegalArgumentException.
		r = Host.run("before-query", PKG + "OrgnizeUnionPlugin", "unionColumns=cSupCode;delete from T", "sql=select @ from T");
		assertSame(IllegalArgumentException.class, r.error.getClass());

		// Both candidate columns are in the grid, but only the chosen cDeptCode is visible; labels
		// come from PT_LayoutWidget, and iDebitAMT, which is not a candidate, gets no hidden
		// setting.
		r = Host.run("create", PKG + "ShowUnionColumnPlugin", "-Pcolumns=cSupCode,cDeptCode", "unionColumns=cDeptCode");
		String grid = r.form.getRecords().get(0);
		assertTrue(grid, grid.contains("name=cSupCode, label=Supplier, hidden=true"));
		assertTrue(grid, grid.contains("name=cDeptCode, label=Department, hidden=false"));
		assertTrue(grid, grid.contains("name=iDebitAMT, label=Debit}"));
	}
}
