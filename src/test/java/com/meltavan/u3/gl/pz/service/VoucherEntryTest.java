/*
 * Calls PzService on an account set from PzRows.accountSet, mostly through PzRows.call, and checks
 * the maps it returns. Refusals arrive as a msg entry, not as exceptions. The rows added before
 * the class supply what the check tests need: a BM subsystem init, a budget control with a budget
 * of 1000 for A6602, a cheque ZP1 with amount 500 on A1002, and GL_AsFABalenceNeg set to control.
 * The parent-budget test adds its own accounts and budget and removes them in finally.
 */
package com.meltavan.u3.gl.pz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.u3.gl.pz.PzRows;

/** Voucher entry: the form's start data, look-ups, saving with its checks, and the balance, budget and cheque checks. */
public class VoucherEntryTest {
	private static DbSvr db;

	@BeforeClass
	public static void rows() {
		db = PzRows.accountSet("VoucherEntryTest");
		db.update("insert into CO_SysInit (cGUID, cSubSysCode, iYear, iMonth, iInitYear, iInitMonth, iInitState) values ('BM', 'BM', 2024, 5, 2024, 1, 1)");
		db.update("insert into BM_AcctBudgetControl (cGUID, cAccountGUID, iBugYear, iAcctype, iBudgetType, iBudgetCtlType, iBudgetCtlAmt) "
				+ "values ('BC', 'A6602', 2024, 0, 'i004', 'i015', 'i009')");
		db.update("insert into BM_AccountBudget (cGUID, cAccountGUID, iYear, iAuditStatus, iMnothFiv) values ('BB', 'A6602', 2024, 'i017', 1000)");
		db.update("insert into CA_ChequeMgt (cGUID, cChequeNo, cAccountGUID, iAmount, iWriteOffAmount) values ('CH', 'ZP1', 'A1002', 500, 500)");
		db.update("update PT_csgl set realvalue = 'control' where code = 'GL_AsFABalenceNeg'");
	}

	@Test
	public void entryFormStartsWithPeriodTypesCodeAndParameters() throws Exception {
		Map args = new HashMap();
		args.put("SecurityAct", "new");
		args.put("loginDate", "2024-05-20");
		// getPzInitData takes a plain map, so it is called on the bean directly instead of through
		// PzRows.call.
		Map r = ((PzService) Context.getBean("PzService")).getPzInitData(args);
		assertEquals("2024", r.get("iYear"));
		assertEquals("RMB", r.get("bwbGUID"));
		assertEquals(2, ((List) r.get("pzlx")).size());
		assertEquals("2024-05-20", r.get("lastDate"));
		assertTrue(r.get("toolbarXML").toString().contains("<toolbar>"));
		assertEquals("1", ((Map) r.get("CS")).get("GL_IsSettleTypeNotNull"));
		// A voucher date outside the account set's periods is refused with a message instead of a
		// code.
		assertEquals("日期已经超出了会计期间", PzRows.call("PzService", "getPzInitCode", "pzlx=VT1", "dVouDate=2023-01-01").get("msg"));
	}

	@Test
	public void lookUpsFindAccountsItemsAndSummaries() {
		assertEquals("A1122", ((Map) PzRows.call("PzService", "getKmById", "kmCode=1122", "dVouDate=2024-05-12").get("KM")).get("cGUID"));
		assertEquals(2, ((List) PzRows.call("PzService", "getACCustItem", "value=C", "showDisable=false", "showNoLeaf=false").get("list")).size());
		assertEquals("1001", PzRows.call("PzService", "getZyByCodeOrHelpCode", "Code=tx").get("cRelaAcct"));
		assertEquals("CU1", PzRows.call("PzService", "getOneFzhsItemByCode", "cGUID=IT_CUST", "Code=C01").get("cGUID"));
		// only leaf accounts are offered unless asked otherwise
		assertEquals(4, ((List) PzRows.call("PzService", "getACKmItem", "value=", "showDisable=0", "showNoLeaf=0").get("list")).size());
	}

	@Test
	public void savesNormalTemporaryAndTemplateVouchers() {
		// This is the first save in VT1 for the period, so it takes code 1 and sets the pzcode
		// sequence for that type and period to 1.
		Map r = PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("save", "A1001", "A1002", 100, 100));
		Map v = (Map) r.get("voucher");
		assertEquals("1", v.get("cCode"));
		assertEquals(2, ((List) v.get("voucherLine")).size());
		assertEquals("1", db.getStringResult("select currvalue from PT_SequenceKeyTable where name = 'pzcode_VT1_20245'"));
		// tempSave leaves the temporary voucher's code empty.
		r = PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("tempSave", "A1001", "A1002", 70, 70));
		assertEquals("", ((Map) r.get("voucher")).get("cCode"));
		// A template save needs tpl_name and tpl_choice, spliced into the JSON just before the
		// saveWhat key. The template keeps both lines.
		PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("saveTpl", "A1001", "A1002", 5, 5).replace("\"saveWhat\"",
				"\"tpl_name\":\"t1\",\"tpl_choice\":{\"summary\":true,\"acctitem\":true,\"currate\":true,\"bwbje\":true,\"wbje\":true,"
						+ "\"voutype\":true,\"affix\":true,\"jsh\":true,\"qty\":true,\"jsfs\":true},\"saveWhat\""));
		assertEquals(2, db.getNumberResult("select count(*) from GL_VoucherTplLine").intValue());
	}

	@Test
	public void refusesUnbalancedVoucherMissingAccountAndUnknownCreator() {
		// A debit of 100 against a credit of 90 is refused.
		assertEquals("借贷方金额合计数不等", PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("save", "A1001", "A1002", 100, 90)).get("msg"));
		// The unknown account is named with its row number.
		assertEquals("凭证行 2 科目 不存在", PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("save", "A1001", "A9999", 100, 100)).get("msg"));
		// A6 is refused as not being a detail node.
		assertTrue(PzRows.call("PzService", "savePz", "voucher=" + PzRows.voucher("save", "A1001", "A6", 100, 100)).get("msg").toString()
				.endsWith("不是明细节点"));
		assertEquals("制单人不存在", PzRows.call("PzService", "savePz",
				"voucher=" + PzRows.voucher("save", "A1001", "A1002", 100, 100).replace("U0001", "NOBODY")).get("msg"));
		assertEquals("凭证日期对应的期间没有初始化，请先维护会计期间！", PzRows.call("PzService", "savePz",
				"voucher=" + PzRows.voucher("save", "A1001", "A1002", 100, 100).replace("2024-05-10", "2023-01-10")).get("msg"));
		// None of the refused saves may leave a voucher behind. The unbalanced one would carry a
		// debit total of 90, and the other one the creator NOBODY.
		assertEquals(0, db.getNumberResult("select count(*) from GL_Voucher where iDebitTotal = 90 or cCreatorGUID = 'NOBODY'").intValue());
	}

	@Test
	public void balanceBudgetAndChequeChecks() {
		// Row 1 puts 1200 in jfje on A6602 and row 2 puts 1200 in dfje on A1001. Empty strings
		// stand for no amount.
		String over = "checkArr=[{\"iRows\":1,\"acctGUID\":\"A6602\",\"jfje\":\"1200\",\"dfje\":\"\"},{\"iRows\":2,\"acctGUID\":\"A1001\",\"jfje\":\"\",\"dfje\":\"1200\"}]";
		// 1200 exceeds the 1000 budget, so the message names both amounts. With 800 the check
		// stays within budget and returns an empty message.
		assertEquals("expense5月 的借方发生额:1200.00,超过预算:1000.00\n", PzRows.call("PzService", "checkBudget", "dVouDate=2024-05-20", over).get("msg"));
		assertEquals("", PzRows.call("PzService", "checkBudget", "dVouDate=2024-05-20", over.replace("1200", "800")).get("msg"));
		// The same rows make checkYe report a negative balance for cash, ending the line with a
		// newline.
		assertEquals("cash 的余额出现负数\n", PzRows.call("PzService", "checkYe", "dVouDate=2024-05-20", over).get("msg"));
		String cheque = "jshArr=[{\"iRows\":1,\"acctGUID\":\"A1002\",\"cSettleNo\":\"ZP1\",\"jfje\":\"\",\"dfje\":\"600\"}]";
		// 600 against ZP1, whose amount is 500, is reported in remainMsg rather than msg.
		assertEquals("结算号ZP1的金额超过了该结算票号的金额", PzRows.call("PzService", "checkCheque", cheque).get("remainMsg"));
		// An added row that debits ZP1 puts the same settlement number on both sides, and that is
		// reported in msg.
		assertEquals("结算号 ZP1 不能同时出现在借贷方", PzRows.call("PzService", "checkCheque", cheque.replace("}]",
				"},{\"iRows\":2,\"acctGUID\":\"A1002\",\"cSettleNo\":\"ZP1\",\"jfje\":\"1\",\"dfje\":\"\"}]")).get("msg"));
		// Only the presence of the XML balance is checked.
		Map ye = PzRows.call("PzService", "getKmYe", "cGUID=A1001", "dVouDate=2024-05-20", "bhwjzpz=false", "fzhsList=[]");
		assertNotNull(ye.get("xml"));
	}

	@Test
	public void parentBalanceBudgetAddsTheVoucherAndTheUnpostedOnes() {
		// A6601 is a non-leaf parent, and A660101 is its leaf child.
		db.update("insert into GL_Account (cGUID, cCode, cName, cFullName, cFullCode, cParentID, iLevel, iLeaf, iBalanceDir, cAcctTypeGUID, iStatus) values "
				+ "('A6601', '6601', 'selling', 'selling', '6601', null, 1, 0, 1, 'AT6', 1), ('A660101', '660101', 'ads', 'selling-ads', '6601660101', 'A6601', 2, 1, 1, 'AT6', 1)");
		// The parent gets its own budget control and a budget of 1000, so checkParentAcctBudget
		// measures child amounts against it.
		db.update("insert into BM_AcctBudgetControl (cGUID, cAccountGUID, iBugYear, iAcctype, iBudgetType, iBudgetCtlType, iBudgetCtlAmt) "
				+ "values ('BCP', 'A6601', 2024, 0, 'i004', 'i015', 'i012')");
		db.update("insert into BM_AccountBudget (cGUID, cAccountGUID, iYear, iAuditStatus, iMnothFiv) values ('BBP', 'A6601', 2024, 'i017', 1000)");
		String check = "checkArr=[{\"iRows\":1,\"acctGUID\":\"A660101\",\"jfje\":\"300\",\"dfje\":\"0\"}]";
		try {
			// A 1200 debit on the child alone exceeds the parent's 1000.
			assertEquals("selling5月 的余额:1200.00,超过预算:1000.00\n",
					PzRows.call("PzService", "checkParentAcctBudget", "dVouDate=2024-05-20", check.replace("300", "1200")).get("msg"));
			// VB has no poster, and it debits 800 to the child. Adding the 300 on the checked row
			// brings the parent to 1100, over the 1000 budget.
			db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, cCreatorGUID, iStatus) values ('VB', 'VT2', '9', '2024-05-12', 2024, 5, 'U0001', 1)");
			db.update("insert into GL_VoucherLine (cGUID, cVouGUID, cAcctGUID, cCurGUID, iDebitAMT, iCreditAMT, iStatus) values ('VBL', 'VB', 'A660101', 'RMB', 800, 0, 1)");
			assertEquals("selling5月 的余额:1100.00,超过预算:1000.00\n", PzRows.call("PzService", "checkParentAcctBudget", "dVouDate=2024-05-20", check).get("msg"));
		} finally {
			// Removed in finally, lines before their voucher, so later tests see the original
			// accounts and budgets.
			db.update("delete from GL_VoucherLine where cGUID = 'VBL'");
			db.update("delete from GL_Voucher where cGUID = 'VB'");
			db.update("delete from BM_AccountBudget where cGUID = 'BBP'");
			db.update("delete from BM_AcctBudgetControl where cGUID = 'BCP'");
			db.update("delete from GL_Account where cGUID in ('A6601', 'A660101')");
		}
	}
}
