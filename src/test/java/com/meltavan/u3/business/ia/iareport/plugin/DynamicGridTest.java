/*
 * Runs an example report built on the dynamic-grid base plugin; the report supplies only its SQL
 * and a format map. From the CM_FormatConfig rows of the form named by formatFormId, the base
 * class picks the column order, labels and visibility. It then runs the SQL with the given affix,
 * formats and totals the rows, and puts them on the bus under the grid name. A create call builds
 * both columns and rows, while a submit with a current page reloads only the rows.
 */
package com.meltavan.u3.business.ia.iareport.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

/** The user-formatted report grid: a report that gives only its SQL, over AbsManualDynamicGridPlugin (005). */
public class DynamicGridTest {
	/** Example report: the material lines of the purchase invoices, totals formatted as amounts. */
	public static class InvoiceLineReport extends AbsManualDynamicGridPlugin {
		/**
		 * Left empty: the example report needs no extra work on create.
		 */
		public void doFormCreate(AbstractForm form, DataMsgBus msg) {
		}

		/**
		 * Left empty as well: the paging submit in the tests needs nothing here.
		 */
		public void doFormSubmit(AbstractForm form, DataMsgBus msg) {
		}

		/**
		 * The $equal condition ties l.cHeadGUID to the bus value cHeadGUID; on create, where no
		 * cHeadGUID is given, all three lines come back.
		 */
		public SqlInfo getSqlInfo(AbstractForm form, DataMsgBus msg) {
			return createSql("select m.cCode cMatCode, m.cName cMatName, l.iUnitQTY iQTY, l.iTotal from PU_InvoiceLine l"
					+ " inner join CM_Material m on m.cGUID = l.cMatGUID where $equal(l.cHeadGUID,cHeadGUID)");
		}

		/**
		 * iTotal uses the curr format; for example, 3600.5 is shown as 3,600.50.
		 */
		public Map<String, String> getFormat(AbstractForm form, DataMsgBus msg) {
			Map<String, String> format = new HashMap<String, String>();
			format.put("iTotal", "curr");
			return format;
		}
	}

	/**
	 * Binary name of the nested class, with its $, used as the plugin class to run.
	 */
	private static final String REPORT = DynamicGridTest.class.getName() + "$InvoiceLineReport";

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:DynamicGridTest");
		DbSvr db = DbSvr.getDbService(null);
		db.update("insert into CM_Material (cGUID, cCode, cName) values ('M1', 'M001', 'Bolt'), ('M2', 'M002', 'Steel')");
		db.update("insert into PU_InvoiceLine (cGUID, cHeadGUID, cMatGUID, iUnitQTY, iTotal) values "
				+ "('L1', 'H1', 'M1', 100, 1000), ('L2', 'H1', 'M2', 3, 3600.5), ('L3', 'H2', 'M1', 50, 500)");
		// iNumber orders the columns, cItemVName gives their labels, iQTY and iTotal are summed,
		// and cMatCode is hidden.
		db.update("insert into CM_FormatConfig (cGUID, cFormID, cPKID, iNumber, cItemGUID, cItemName, cItemVName, iVisible, iSum, iAlign) values "
				+ "('F1', 'invoiceLines', 'U0001', 0, 'cMatName', 'Name', 'Material', '1', null, 'left'), "
				+ "('F2', 'invoiceLines', 'U0001', 1, 'iQTY', 'Qty', 'Quantity', '1', '1', 'right'), "
				+ "('F3', 'invoiceLines', 'U0001', 2, 'iTotal', 'Total', 'Amount', '1', '1', 'right'), "
				+ "('F4', 'invoiceLines', 'U0001', 3, 'cMatCode', 'Code', 'Code', '0', null, 'left')");
	}

	private static String rows(Object list) {
		StringBuilder sb = new StringBuilder();
		for (Map row : (List<Map>) list) {
			sb.append(row.get("cMatCode")).append(',').append(row.get("cMatName")).append(',').append(row.get("iQTY")).append(',')
					.append(row.get("iTotal")).append(';');
		}
		return sb.toString();
	}

	@Test
	public void reportGridTakesTheUsersColumnsAndTotals() {
		// hasHj adds a total row, and affixSql orders the rows by code and then by line key.
		Host.Result r = Host.run("create", REPORT, "-PformatFormId=invoiceLines", "-PhasHj=1", "-PaffixSql=order by m.cCode, l.cGUID");
		assertNull(r.error);
		String grid = r.form.getRecords().get(0);
		assertTrue(grid, grid.contains("columns=[Column{name=cMatName, label=Material, hidden=false, align=left, type=ed}, Column{name=iQTY, label=Quantity"));
		assertTrue(grid, grid.contains("Column{name=cMatCode, label=Code, hidden=true"));
		// The total row puts its label in cMatName, with quantities 100 + 50 + 3 = 153 and amounts
		// 1000 + 500 + 3600.5 = 5100.50.
		assertEquals("M001,Bolt,100.00000000,1,000.00;M001,Bolt,50.00000000,500.00;M002,Steel,3.00000000,3,600.50;null,合计,153.00000000,5,100.50;",
				rows(r.bus.get("grid")));
		assertEquals("grid", r.bus.get("Comm_Grid_Name"));

		// a page request reloads the rows only
		r = Host.run("submit", REPORT, "-PformatFormId=invoiceLines", "pt_control_currentpage=1", "cHeadGUID=H2");
		assertEquals(1, r.form.getRecords().size());
		assertTrue(r.form.getRecords().get(0).startsWith("value grid = [{cMatCode=M001, cMatName=Bolt, iQTY=50.00000000, iTotal=500.00}"));
	}

	@Test
	public void collectedColumnsMergeRowsWithSubtotalsAndFormula() {
		// hjCol merges rows that share a cMatCode, hasXj adds a subtotal for each code, and
		// formula derives iPrice.
		Host.Result r = Host.run("create", REPORT, "-PformatFormId=invoiceLines", "-PhjCol=cMatCode", "-PhasXj=1", "-PhasHj=1",
				"-Pformula=iPrice=iTotal/iQTY", "-PaffixSql=order by m.cCode");
		assertNull(r.error);
		List<Map> rows = (List<Map>) r.bus.get("grid");
		// M001's two lines merge into 150 and 1,500.00, and each code then gets a subtotal row
		// named after that code.
		assertEquals("M001,Bolt,150.00000000,1,500.00;M001小计,null,150.00000000,1,500.00;M002,Steel,3.00000000,3,600.50;"
				+ "M002小计,null,3.00000000,3,600.50;null,合计,153.00000000,5,100.50;", rows(rows));
		// On the M001 subtotal, iPrice = 1500 / 150 = 10, at scale 10.
		assertEquals("10.0000000000", rows.get(1).get("iPrice").toString());
		// The total row is flagged OmitRow.
		assertEquals(Boolean.TRUE, rows.get(4).get("OmitRow"));
	}
}
