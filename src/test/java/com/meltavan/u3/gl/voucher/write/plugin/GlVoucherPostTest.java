package com.meltavan.u3.gl.voucher.write.plugin;

import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.book;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.code;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.db;
import static com.meltavan.u3.gl.voucher.write.plugin.Ledger.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;

/** Posting from the list (011), its report and gap list, and un-posting through the voucher manager (001). */
public class GlVoucherPostTest {
	private static final String PKG = "com.meltavan.u3.gl.voucher.write.plugin.";
	private static final String[] FILTER = { "ymparam=2026.3", "rangparam=1", "catagoryparam=vt','" };

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:GlVoucherPostTest");
	}

	@Before
	public void rows() {
		Ledger.reset();
	}

	private static Host.Result post(String ids) {
		return Host.run("submit", PKG + "GlVoucherWritePlugin", FILTER[0], FILTER[1], FILTER[2], "cguidList=" + ids);
	}

	@Test
	public void postingWritesBooksAndMarksVouchers() {
		Host.Result r = post("v1,v2,");
		assertNull(r.error);
		assertTrue(r.form.getRecords().contains("message 记账成功！"));
		assertEquals("400", book("a112201"));
		assertEquals("400", book("a1122")); // the parent takes the child's amounts
		assertEquals("-1000", book("a6001"));
		assertEquals("400", number("select iDebitAMT-iCreditAMT from GL_AssistBook where cAcctGUID='a112201' and cCustGUID='c1'"));
		assertEquals(2, db().getListResult("select cGUID from GL_Voucher where dPostDate is not null and cPosterGUID='U0001'").size());
		assertNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v3'").get("dPostDate"));
		// posting again adds to the existing rows
		assertNull(post("v3,").error);
		assertEquals("-1050", book("a6001"));
	}

	@Test
	public void contactLinesAreCheckedOffAndChequeWrittenOff() {
		assertNull(post("v1,v2,").error);
		List<Map> checks = db().getListResult("select cEntryGUID,iCheckAMT,iCheckAMTDir,iCheckNo,cDefine1 from GL_AcctCheck order by iCheckAMTDir");
		assertEquals(2, checks.size());
		assertEquals("v1-1", checks.get(0).get("cEntryGUID"));
		assertEquals("v2-2", checks.get(1).get("cEntryGUID"));
		assertEquals(checks.get(0).get("iCheckNo"), checks.get(1).get("iCheckNo"));
		assertEquals("31", checks.get(1).get("cDefine1"));
		assertEquals("600", number("select iCheckAMT from GL_VoucherLine where cGUID='v1-1'"));
		assertEquals("-600", number("select iCheckAMT from GL_VoucherLine where cGUID='v2-2'"));
		Map cheque = db().getOneRecorder("select iWriteOffAmount,iChequeStatus from CA_ChequeMgt where cChequeNo='CHQ1'");
		assertEquals("600", Ledger.amount(cheque.get("iWriteOffAmount")));
		assertEquals(1, ((Number) cheque.get("iChequeStatus")).intValue());
	}

	@Test
	public void unauditedOrOutOfPeriodVoucherIsRefused() {
		db().update("update GL_Voucher set cAuditorGUID=null where cGUID='v3'");
		assertEquals("ex006", code(post("v3,").error));
		assertNull(book("a1001"));
		db().update("update GL_Voucher set cAuditorGUID='aud', iMonth=2 where cGUID='v3'");
		assertEquals("ex011", code(post("v3,").error));
		db().update("update GL_Voucher set iMonth=3 where cGUID='v3'");
		assertNull(post("v3,").error);
		assertEquals("ex014", code(post("v3,").error));
		db().update("update GL_Voucher set dPostDate=null where cGUID='v3'");
		db().update("insert into CO_SysClosing (cGUID,cSubSysCode,iYear,iMonth) values ('c','GL',2026,3)");
		assertEquals("ex010", code(post("v3,").error));
	}

	@Test
	public void unpostingTakesTheAmountsBack() {
		assertNull(post("v1,v2,").error);
		Host.Result r = Host.run("submit", "com.meltavan.u3.gl.pz.manager.PzManager", "pt_control_action=batchUnPost", "cGUIDList=[\"v2\"]");
		assertNull(r.error);
		assertEquals("1000", book("a112201"));
		assertEquals("0", book("a1002"));
		assertEquals("1000", number("select iDebitAMT-iCreditAMT from GL_AssistBook where cCustGUID='c1'"));
		assertNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v2'").get("dPostDate"));
		assertNotNull(db().getOneRecorder("select dPostDate from GL_Voucher where cGUID='v1'").get("dPostDate"));
		assertEquals("0", number("select iWriteOffAmount from CA_ChequeMgt"));
	}

	private static Host.Result report(String range) {
		return Host.run("submit", PKG + "GlVoucherReportPlugin", FILTER[0], range, FILTER[2]);
	}

	@Test
	public void reportTotalsTheSelectedVouchers() {
		Host.Result r = report(FILTER[1]);
		assertNull(r.error);
		assertEquals("v1,v2,v3,", r.form.getWidgetValue("cguidList"));
		assertEquals(3, r.form.getWidgetValue("vouchercount"));
		assertEquals("演示账套", r.form.getWidgetValue("company"));
		List<Map> grid = (List<Map>) r.form.getWidgetValue("reportGrid");
		assertEquals("1001", grid.get(0).get("cCode"));
		assertEquals("-1050", Ledger.amount(((BigDecimal) grid.get(grid.size() - 1).get("debt"))
				.subtract((BigDecimal) grid.get(grid.size() - 1).get("credit"))));
		r = Host.run("submit", PKG + "GlVoucherReportPlugin", FILTER[0], "rangparam=3", "cardparam=2-3", FILTER[2]);
		assertEquals("v2,v3,", r.form.getWidgetValue("cguidList"));
		db().update("update GL_Voucher set cAuditorGUID=null where cGUID='v3'");
		assertEquals("ex006", code(report(FILTER[1]).error));
		assertEquals("ex016", code(Host.run("submit", PKG + "GlVoucherReportPlugin", FILTER[0], "rangparam=3", "cardparam=9", FILTER[2])
				.error));
	}

	@Test
	public void voucherTypesWithNumberingGapsAreListed() {
		assertEquals("", Host.run("create", PKG + "Loadvoucher").form.getWidgetValue("voucher"));
		db().update("update GL_Voucher set cCode='4' where cGUID='v3'");
		assertEquals("记账凭证*vt,", Host.run("create", PKG + "Loadvoucher").form.getWidgetValue("voucher"));
	}
}
