/*
 * Exercises the voucher content check two ways: end to end through the posting plugin run by Host,
 * and directly through VouQueryService.checkVoucher with hand-built line maps. An in-memory H2
 * database is opened once for the class. Before each test the eight tables are emptied and
 * refilled with one voucher, v1 of type vt, whose credit line on a1122 lacks the customer value
 * that GL_AccountLine requires for that account.
 */
package com.meltavan.u3.finance.gl.pz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The GL voucher content check (002) that posting (011) runs on unaudited vouchers. */
public class VouCheckTest {
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		// The property must be set before getDbService, so the service connects to this class's
		// own in-memory database.
		System.setProperty("db.url", "jdbc:h2:mem:VouCheckTest");
		db = DbSvr.getDbService(null);
	}

	@Before
	public void rows() {
		// Deleting and re-inserting before every test undoes the posting test's update that gives
		// l2 a customer, so the other test sees the same rows.
		for (String t : new String[] { "CO_SysInit", "GL_Currency", "GL_VoucherType", "GL_AcctItemType", "GL_Account",
				"GL_AccountLine", "GL_Voucher", "GL_VoucherLine" }) {
			db.update("delete from " + t);
		}
		db.update("insert into CO_SysInit (cGUID,cSubSysCode,iYear,iMonth,iInitState) values ('gl','GL',2026,3,1)");
		db.update("insert into GL_Currency (cGUID,cCode,cName,iNative) values ('rmb','RMB','人民币',1)");
		// Voucher type vt names a1001 as its limit account; check() overwrites iVoucherLimit on
		// each call.
		db.update("insert into GL_VoucherType (cGUID,cCode,cName,iVoucherLimit,cAcctLimit) values ('vt','收','收款凭证',1,'a1001')");
		db.update("insert into GL_AcctItemType (cGUID,cCode,cName,cIDFieldName,iStatus) values ('it','01','客户','cCustGUID',1)");
		db.update("insert into GL_Account (cGUID,cCode,cName,iBalanceDir,iCash,iBank,iContact,iAcctItem,iStatus,iLevel,iLeaf,iCashFlow) values "
				+ "('a1001','1001','库存现金',1,1,0,0,0,1,1,1,0),('a1122','1122','应收账款',1,0,0,1,0,1,1,1,0)");
		// Links a1122 to item type it, whose ID field cCustGUID is the column the check reads on
		// each line for that account.
		db.update("insert into GL_AccountLine (cAcctGUID,cAcctItemTypeGUID,iStatus) values ('a1122','it',1)");
		db.update("insert into GL_Voucher (cGUID,iYear,iMonth,cVouTypeGUID,cCode,dVouDate,iStatus,iReverse,iTranType) values "
				+ "('v1',2026,3,'vt','1','2026-03-05',1,0,0)");
		db.update("insert into GL_VoucherLine (cGUID,cVouGUID,cAcctGUID,cCurGUID,iDebitAMT,iDebitAMT_F,iCreditAMT,iCreditAMT_F,iDebitQTY,"
				+ "iCreditQTY,cCustGUID) values ('l1','v1','a1001','rmb',100,100,0,0,0,0,null),('l2','v1','a1122','rmb',0,0,100,100,0,0,null)");
	}

	/**
	 * Builds one line map in the shape checkVoucher reads; the flag fields are the string "0" and
	 * the code doubles as the name, so a failure message shows the code, as in "1122 客户 为空".
	 */
	private static Map line(String acct, String code, Object debit, Object credit, String cust) {
		Map l = new HashMap();
		l.put("cAcctGUID", acct);
		l.put("cAcctCode", code);
		l.put("cAcctName", code);
		l.put("assist", acct);
		l.put("iBank", "0");
		l.put("iContact", "0");
		l.put("iCash", "0");
		l.put("iCashFlow", "0");
		l.put("iDebitAMT", debit);
		l.put("iCreditAMT", credit);
		l.put("cCustGUID", cust);
		return l;
	}

	private static String check(String limit, List<Map> lines) {
		// The update has no where clause, so it sets the limit on every voucher type row, which
		// here is only vt.
		db.update("update GL_VoucherType set iVoucherLimit=?", new Object[] { limit });
		VouQueryService s = new VouQueryService();
		Map vou = new HashMap();
		vou.put("cVouTypeGUID", "vt");
		vou.put("voucherLine", lines);
		// checkVoucher takes the lines from the map, not from GL_VoucherLine; it returns null when
		// the voucher passes and the message otherwise.
		return s.checkVoucher("v1", vou, s.getVouTypeMap(), s.getAcctAssistMap(), s.getAcctMap(), s.getCSMapForVouCheck());
	}

	@Test
	public void postingRefusesAnUnauditedVoucherWithAnEmptyAssistItem() {
		Host.Result r = Host.run("submit", "com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWritePlugin", "ymparam=2026.3",
				"rangparam=1", "catagoryparam=vt','", "cguidList=v1,");
		assertEquals("【收-1】凭证中，应收账款 客户 为空，不允许记账！ ", r.error.getMessage());
		db.update("update GL_VoucherLine set cCustGUID='c1' where cGUID='l2'");
		r = Host.run("submit", "com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWritePlugin", "ymparam=2026.3", "rangparam=1",
				"catagoryparam=vt','", "cguidList=v1,");
		assertEquals("ex006", r.error.getMessage()); // the check passes; posting still wants the audit
	}

	@Test
	public void voucherTypeLimitsTheAccountsOnEachSide() {
		List<Map> lines = new ArrayList<Map>();
		lines.add(line("a1001", "1001", "100", "0", null));
		lines.add(line("a1122", "1122", "0", "100", "c1"));
		assertNull(check("1", lines));
		// With a1001 only on the debit side, limit 2 fails because no credit line uses a1001, and
		// limit 4 fails because a debit line does; limits 1 and 5 pass.
		assertEquals("贷方必有：此类凭证贷方至少有一个限制科目有发生", check("2", lines));
		assertEquals("借方必无：此类凭证借方不可有限制科目有发生", check("4", lines));
		assertNull(check("5", lines));
		// An empty string counts as a missing customer, just as the null does at posting.
		lines.get(1).put("cCustGUID", "");
		assertEquals("1122 客户 为空", check("1", lines));
	}
}
