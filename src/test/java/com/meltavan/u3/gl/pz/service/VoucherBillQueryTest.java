/*
 * Checks that PzService.getPzRelation follows CO_RelationMain from a voucher to its source bills
 * and describes each one. The seeded rows link V1 to an AP bill by its GUID with create type 404,
 * and to a check record by its code HX-1 with type 406. The check record is expected back under
 * its GUID K1, with its code and cVouTypeName as the form name.
 */
package com.meltavan.u3.gl.pz.service;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.u3.gl.pz.PzRows;

/** Drill-down from a voucher to the bills it was made from (CO_RelationMain, V_Voucher_BillQuery). */
public class VoucherBillQueryTest {
	@BeforeClass
	public static void rows() {
		System.setProperty("db.url", "jdbc:h2:mem:VoucherBillQueryTest");
		DbSvr db = DbSvr.getDbService(null);
		db.update("insert into pl_user (cPKID, cName, cDESCP) values ('U0001', 'admin', 'admin')");
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, iYear, iMonth, cSysType, cCreatorGUID, iStatus) values ('V1', 'VT1', '1', 2024, 5, 'AP', 'U0001', 1)");
		db.update("insert into Ap_ApVoucher (cGUID, cFlag, cVouCode) values ('B1', 'AP', 'YF-1'), ('B2', 'AP', 'YF-2')");
		db.update("insert into AP_Check (cGUID, cCode, cFlag, cVouTypeName) values ('K1', 'HX-1', 'AP', '预付冲应付')");
		db.update("insert into CO_RelationMain (cGUID, cSMainID, cDMainID, cCreateType) values ('R1', 'B1', 'V1', '404'), ('R2', 'HX-1', 'V1', '406')");
	}

	@Test
	public void listsTheLinkedBills() {
		List<Map> bills = (List<Map>) PzRows.call("PzService", "getPzRelation", "pzGUID=V1").get("list");
		assertEquals(2, bills.size());
		// The list order is not fixed, so the two bills are told apart by billGUID.
		Map first = bills.get(0).get("billGUID").equals("B1") ? bills.get(0) : bills.get(1);
		Map second = bills.get(0) == first ? bills.get(1) : bills.get(0);
		assertEquals("{billGUID=B1, formid=Ap_ApVoucher, formname=应付单, guidField=cGUID, cCode=YF-1, otherItem=AP, cSysType=AP}", first.toString());
		assertEquals("K1 HX-1 预付冲应付", second.get("billGUID") + " " + second.get("cCode") + " " + second.get("formname"));
		// A voucher with no relation rows gets a msg entry instead of a list.
		assertEquals("没有联查到任何业务单据", PzRows.call("PzService", "getPzRelation", "pzGUID=V2").get("msg"));
	}
}
