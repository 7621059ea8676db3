/*
 * Runs each pre-voucher check plug-in through Host.run against a shared in-memory database, first
 * with the shipped rows and then after a SQL change that makes it refuse. A refusing submit
 * returns Boolean.FALSE from the form and puts the reason in the bus under msg. In before-action,
 * action=throw turns the reason into an error and alert adds a message record. Every changed row
 * is put back in finally, since all tests share one database; the period check is also mounted
 * into the batch and single-bill make-voucher plug-ins to show that it stops them.
 */
package com.meltavan.u3Voucher;

import static com.meltavan.u3Voucher.VoucherRows.AP;
import static com.meltavan.u3Voucher.VoucherRows.AR;
import static com.meltavan.u3Voucher.VoucherRows.P;
import static com.meltavan.u3Voucher.VoucherRows.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.exception.CodeException;

/** The checks run before vouchers are made (003 job 4), alone and mounted in the make-voucher plug-ins. */
public class VoucherCheckTest {
	@BeforeClass
	public static void database() {
		VoucherRows.open("VoucherCheckTest");
	}

	@AfterClass
	public static void login() {
		VoucherRows.close();
	}

	/**
	 * Runs one statement with no bind parameters on the shared database.
	 */
	private static void sql(String sql) {
		db().update(sql, new Object[0]);
	}

	@Test
	public void glPeriodMayNotBeAheadOfTheSubsystem() {
		// -P passes a plug-in parameter; with the shipped periods the check returns TRUE.
		Host.Result r = Host.run("submit", P + "GLPeriodValidPlugin", "-PcSubSysCode=AP");
		assertEquals(Boolean.TRUE, r.form.getReturn());
		// Moving GL to 2025-01 puts it ahead of the subsystem period, so the check refuses.
		sql("update CO_SysInit set iYear = 2025, iMonth = 1 where cSubSysCode = 'GL'");
		try {
			r = Host.run("submit", P + "GLPeriodValidPlugin", "-PcSubSysCode=AP");
			assertEquals(Boolean.FALSE, r.form.getReturn());
			assertEquals("总账当前期间大于应收（应付）系统当前期间，不能生成凭证.", r.bus.get("msg"));
			// mounted in the batch it stops every bill
			r = VoucherRows.record("-Mperiod=" + P + "GLPeriodValidPlugin", "-Pperiod/cSubSysCode=AP",
					"grid=[{\"cGUID\":\"APV1\",\"SYSNAME\":\"应付单\"}]");
			assertEquals(" ● 总账当前期间大于应收（应付）系统当前期间，不能生成凭证.;", r.error.getMessage());
			// and, through ValidatePlugin, the single bill
			r = Host.run("submit", P + "SingleVoucherPlugin", "-Mperiod=" + P + "GLPeriodValidPlugin", "-Pperiod/cSubSysCode=AR",
					"-M应收单=" + AR + "PrepareFromAReceivable", "-Mxml=" + P + "XmlSingleRecordVoucherAdaptor", "cGUID=ARV1", "SYSNAME=应收单");
			assertEquals(" ● 总账当前期间大于应收（应付）系统当前期间，不能生成凭证.;", r.error.getMessage());
		} finally {
			// Restores GL to 2024-05, the period the other tests expect.
			sql("update CO_SysInit set iYear = 2024, iMonth = 5 where cSubSysCode = 'GL'");
		}
	}

	@Test
	public void billWithAVoucherIsRefusedAsConfigured() {
		// APV1 has no relation row yet, so it passes.
		assertEquals(Boolean.TRUE, Host.run("submit", P + "GLVoucherValidPlugin", "cGUID=APV1").form.getReturn());
		// A CO_RelationMain row with the bill as cSMainID and a voucher as cDMainID marks the bill
		// as vouchered.
		sql("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('RC1', 'APV1', 'VOU1')");
		try {
			Host.Result r = Host.run("submit", P + "GLVoucherValidPlugin", "cGUID=APV1");
			assertEquals(Boolean.FALSE, r.form.getReturn());
			assertEquals("该单据已生成了凭证！", r.bus.get("msg"));
			assertEquals("该单据已生成了凭证！", Host.run("before-action", P + "GLVoucherValidPlugin", "-Paction=throw", "cGUID=APV1").error.getMessage());
			// With howPassed=exist the sense is reversed: APV2, which has no voucher, is the case
			// that raises the alert.
			r = Host.run("before-action", P + "GLVoucherValidPlugin", "-Paction=alert", "-PhowPassed=exist", "cGUID=APV2");
			assertEquals("[message 该单据未生成凭证！]", r.form.getRecords().toString());
		} finally {
			sql("delete from CO_RelationMain where cGUID = 'RC1'");
		}
	}

	@Test
	public void auditControlLetsOnlyAuditedBillsThrough() {
		// The array is reused below; index 5 is the cGUID bus value, which is replaced at the
		// later step.
		String[] check = { "submit", AP + "AuditControlValidPlugin", "-PcSubSysCode=AP", "-PauditedSqlid=u3_arap_voucher.billAudited",
				"-PbillType=应付单", "cGUID=APV2" };
		// With U3_AP_AuditControl off, the check gives no verdict and the return stays null.
		assertNull(Host.run(check).form.getReturn()); // control off
		sql("update PT_csgl set realvalue = 'y' where code = 'U3_AP_AuditControl'");
		try {
			Host.Result r = Host.run(check);
			assertEquals(Boolean.FALSE, r.form.getReturn());
			// The message is the code followed by the bill type in brackets.
			assertEquals("voucher.AuditControl [应付单]", r.bus.get("msg"));
			check[5] = "cGUID=APV1";
			// APV1 passes the audited query, so again the return is null rather than TRUE.
			assertNull(Host.run(check).form.getReturn());
		} finally {
			sql("update PT_csgl set realvalue = 'n' where code = 'U3_AP_AuditControl'");
		}
		// Without the option row, the AR check fails with a CodeException instead of treating the
		// control as off.
		sql("delete from PT_csgl where code = 'U3_AR_AuditControl'");
		Host.Result r = Host.run("submit", AP + "AuditControlValidPlugin", "-PcSubSysCode=AR", "cGUID=ARV1");
		assertEquals("voucher.NoARAuditControl", ((CodeException) r.error).getCode());
	}

	@Test
	public void advanceOffsetsNeedTheirVoucherOption() {
		String adv = AP + "AdvBalanceApValidPlugin";
		// A payment write-off is not an advance offset, so it passes.
		assertEquals(Boolean.TRUE, Host.run("before-action", adv, "-PcSubSysCode=AP", "cVouTypeName=付款核销").answers.get(0));
		// Here the subsystem comes from the cFlag bus value, not from a parameter.
		assertEquals(Boolean.TRUE, Host.run("before-action", adv, "cFlag=AP", "cVouTypeName=预付冲应付").answers.get(0));
		// With the advance-voucher option off, 预付冲应付 is refused.
		sql("update PT_csgl set realvalue = 'n' where code = 'U3_AP_AdvBalanceVoucher'");
		try {
			Host.Result r = Host.run("submit", adv, "-PcSubSysCode=AP", "-Paction=sendMsg", "cVouTypeName=预付冲应付");
			assertEquals(Boolean.FALSE, r.form.getReturn());
			assertEquals("ap.voucher.AdvBalanceAp", r.bus.get("msg"));
		} finally {
			sql("update PT_csgl set realvalue = 'y' where code = 'U3_AP_AdvBalanceVoucher'");
		}
		// With cSubSysCode=GL, the receivable offset 预收冲应收 gets FALSE.
		assertEquals(Boolean.FALSE, Host.run("before-action", adv, "-PcSubSysCode=GL", "cVouTypeName=预收冲应收").answers.get(0));
	}

	@Test
	public void paymentWhoseJournalHasAVoucherIsRefused() {
		// CS1 is PAY2's cash journal and BS1 is PAY1's bank journal. PAY3 names PAY2 through
		// iPreDevolveGUID, and only CS1 is linked to a voucher (VOU3).
		sql("insert into CA_CashStatement (cGUID, cVouGuid) values ('CS1', 'PAY2')");
		sql("insert into CA_CorpStatement (cGUID, cVouGuid) values ('BS1', 'PAY1')");
		sql("insert into AP_Payment (cGUID, cFlag, iPreDevolveGUID) values ('PAY3', 'AP', 'PAY2')");
		sql("insert into CO_RelationMain (cGUID, cSMainID, cDMainID) values ('RS1', 'CS1', 'VOU3')");
		try {
			// the bank journal of PAY1 has no voucher
			assertEquals(Boolean.TRUE, Host.run("submit", P + "StatementValidPlugin", "cGUID=PAY1").form.getReturn());
			Host.Result r = Host.run("submit", P + "StatementValidPlugin", "cGUID=PAY2");
			assertEquals(Boolean.FALSE, r.form.getReturn());
			assertEquals("该单据已生成了现金日记账并生成凭证,不能生成凭证!", r.bus.get("msg"));
			// PAY3 was turned from PAY2: its source's journal counts
			assertEquals("源单据已生成了现金日记账并生成凭证,不能生成凭证!",
					Host.run("before-action", P + "StatementValidPlugin", "-Paction=throw", "cGUID=PAY3").error.getMessage());
		} finally {
			sql("delete from CO_RelationMain where cGUID = 'RS1'");
		}
	}
}
