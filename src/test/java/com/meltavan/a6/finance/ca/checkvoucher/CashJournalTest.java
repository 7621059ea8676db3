package com.meltavan.a6.finance.ca.checkvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.DataMsgBus;

/** Posting GL voucher lines into the cash and bank journals (002), automatically and by hand, and undoing it. */
public class CashJournalTest {
	private static DbSvr db;
	private final CommonVoucherImporter importer = CommonVoucherImporter.getInstance();

	@BeforeClass
	public static void database() {
		System.setProperty("db.url", "jdbc:h2:mem:CashJournalTest");
		db = DbSvr.getDbService(null);
	}

	@Before
	public void rows() {
		for (String t : new String[] { "CO_SysInit", "GL_Period", "GL_Currency", "GL_VoucherType", "GL_Account", "GL_Voucher",
				"GL_VoucherLine", "CA_InitBankBookPara", "CM_Bank", "CM_BankLine", "CA_CashStatement", "CA_CorpStatement" }) {
			db.update("delete from " + t);
		}
		db.update("insert into CO_SysInit (cGUID,cSubSysCode,iYear,iMonth,iInitState) values ('gl','GL',2026,3,1),('ca','CA',2026,3,1)");
		db.update("insert into GL_Period (cGUID,iYear,iMonth,dBeginDate,dEndDate,iLeaf) values ('p2',2026,2,'2026-02-01','2026-02-28',1),"
				+ "('p3',2026,3,'2026-03-01','2026-03-31',1)");
		db.update("insert into GL_Currency (cGUID,cCode,cName,iNative,cOperator) values ('rmb','RMB','人民币',1,'*')");
		db.update("insert into GL_Account (cGUID,cCode,cName,iBalanceDir,iCash,iBank,iStatus,iLevel,iLeaf) values "
				+ "('a1001','1001','库存现金',1,1,0,1,1,1),('a1002','1002','银行存款',1,0,1,1,1,1),('a6001','6001','收入',-1,0,0,1,1,1)");
		db.update("insert into CA_InitBankBookPara (cGUID,cAccountGUID,cBankAcctGUID,iFlag,dStartDate) values "
				+ "('i1','a1001',null,0,'2026-01-01'),('i2','a1002','bl1',1,'2026-01-01')");
		db.update("insert into CM_Bank (cGUID,cCode,cName) values ('bk','01','工商银行'),('bk2','0102','建设银行'),('bk3','02','农业银行')");
		db.update("insert into CM_BankLine (cGUID,cHeadGUID,cAccount,cAcctGUID,iCloseFlag) values ('bl1','bk','6222001','a1002',1)");
		// vc: cash sale; vb: bank receipt; vt: cash drawn from the bank; vo: a February cash sale
		voucher("vc", "2026-03-05", "a1001", "a6001", 300);
		voucher("vb", "2026-03-06", "a1002", "a6001", 800);
		voucher("vt", "2026-03-07", "a1001", "a1002", 200);
		voucher("vo", "2026-02-07", "a1001", "a6001", 70);
	}

	private static void voucher(String guid, String date, String debit, String credit, int amount) {
		db.update("insert into GL_Voucher (cGUID,iYear,iMonth,cVouTypeGUID,cCode,dVouDate,iStatus,cSysType) values (?,2026,3,'vt',?,?,1,'GL')",
				new Object[] { guid, guid, date });
		String sql = "insert into GL_VoucherLine (cGUID,cVouGUID,cAcctGUID,cOppAcctGUID,cCurGUID,iCurRate,iDebitAMT,iDebitAMT_F,"
				+ "iCreditAMT,iCreditAMT_F,cSummary,iCAImport) values (?,?,?,?,'rmb',1,?,?,?,?,'s',0)";
		db.update(sql, new Object[] { guid + "1", guid, debit, credit, amount, amount, 0, 0 });
		db.update(sql, new Object[] { guid + "2", guid, credit, debit, 0, 0, amount, amount });
	}

	private static DataMsgBus bus() {
		DataMsgBus bus = new DataMsgBus();
		bus.put("dDate", "2026-03-20");
		return bus;
	}

	private static List<Map> rows(String sql) {
		return db.getListResult(sql);
	}

	private static String refused(Runnable r) {
		try {
			r.run();
		} catch (BusinessException e) {
			return e.getMessage();
		}
		fail("not refused");
		return null;
	}

	@Test
	public void linesOfCashAndBankAccountsAreImported() {
		db.update("delete from GL_VoucherLine where cVouGUID='vo'");
		assertEquals(2, importer.doImport(bus(), new String[] { "a1001" }));
		assertEquals(2, importer.doImport(bus(), new String[] { "a1002" }));
		List<Map> cash = rows("select cVoucherGUID,iDCDir,iAmount,cToAcctGUID,iStatus from CA_CashStatement order by cVoucherGUID");
		assertEquals("vc", cash.get(0).get("cVoucherGUID"));
		assertEquals("a6001", cash.get(0).get("cToAcctGUID"));
		assertEquals(1, ((Number) cash.get(1).get("iDCDir")).intValue());
		List<Map> bank = rows("select cVoucherGUID,iDCDir,cBankAcctGUID from CA_CorpStatement order by cVoucherGUID");
		assertEquals("bl1", bank.get(1).get("cBankAcctGUID"));
		assertEquals(-1, ((Number) bank.get(1).get("iDCDir")).intValue());
		assertEquals(0, rows("select cGUID from GL_VoucherLine where iCAImport=0 and cAcctGUID<>'a6001'").size());
		// imported lines are not taken again
		assertEquals(0, importer.doImport(bus(), new String[] { "a1001" }));
	}

	@Test
	public void aTallyDateOutsideTheCashierPeriodIsRefused() {
		assertEquals("登账日期必须在出纳当前期间内！", refused(() -> importer.doImport(bus(), "vo")));
		assertEquals(0, rows("select cGUID from CA_CashStatement").size());
		importer.doImport(bus(), "vb");
		assertEquals(1, rows("select cGUID from CA_CorpStatement where cVoucherGUID='vb'").size());
	}

	@Test
	public void manualPostingMakesTheCounterpartJournal() {
		Map<String, List> voucher = new HashMap<String, List>();
		voucher.put("vt", Arrays.asList("a1001"));
		List<Map> statements = importer.getStatementList(voucher);
		Map<String, List<String>> pairs = new HashMap<String, List<String>>();
		pairs.put("vt", Arrays.asList("a1001"));
		importer.checkEqual(statements, pairs);
		importer.judgeVoucherCheck(pairs);
		importer.saveStatment((List) statements, "GL");
		Map cash = db.getOneRecorder("select cGUID,iAmount,iDataSource from CA_CashStatement where cVoucherGUID='vt'");
		Map bank = db.getOneRecorder("select iDCDir,iAmount,cBankAcctGUID,cToAccountRelation from CA_CorpStatement where cVoucherGUID='vt'");
		assertEquals(4, ((Number) cash.get("iDataSource")).intValue());
		assertEquals(cash.get("cGUID"), bank.get("cToAccountRelation"));
		assertEquals("bl1", bank.get("cBankAcctGUID"));
		assertEquals(-1, ((Number) bank.get("iDCDir")).intValue());
		assertEquals("凭证已经被过账，请关闭本页面后重新选择凭证！", refused(() -> importer.judgeVoucherCheck(pairs)));
		statements.get(0).put("iDebitAMT_F", "150");
		assertEquals("手工过账的金额与凭证的金额不等，不能过账！", refused(() -> importer.checkEqual(statements, pairs)));
	}

	@Test
	public void undoingRemovesTheJournalAndItsCounterpart() {
		Map<String, List> voucher = new HashMap<String, List>();
		voucher.put("vt", Arrays.asList("a1001"));
		importer.saveStatment((List) importer.getStatementList(voucher), "GL");
		assertEquals("日记账是对方科目生成日记账，不能删除", refused(() -> importer.exeDelete(new String[] { "vt" }, "1")));
		db.update("update CA_CashStatement set dDate='2026-02-10'");
		assertEquals("过账记录不是本期间的不能删除过账记录！", refused(() -> importer.exeDelete(new String[] { "vt" }, "0")));
		db.update("update CA_CashStatement set dDate='2026-03-10'");
		importer.exeDelete(new String[] { "vt" }, "0");
		assertEquals(0, rows("select cGUID from CA_CashStatement").size());
		assertEquals(0, rows("select cGUID from CA_CorpStatement").size());
		assertEquals(0, rows("select cGUID from GL_VoucherLine where iCAImport=1").size());
		importer.doImport(bus(), "vb");
		db.update("update CA_CorpStatement set iBankContrast=1");
		assertEquals("日记账已对账，不能删除", refused(() -> importer.exeDelete(new String[] { "vb" }, "1")));
	}

	@Test
	public void referenceListMatchesCodesFromTheStart() {
		Host.Result r = Host.run("refer", "com.meltavan.a6.finance.ca.common.CommonDbReferFetcher", "-Ptable=CM_Bank", "value=01");
		assertNull(r.error);
		List<Map> items = (List<Map>) r.answers.get(0);
		assertEquals(2, items.size());
		assertEquals("bk2", items.get(1).get("value"));
		r = Host.run("refer", "com.meltavan.a6.finance.ca.common.CommonDbReferFetcher", "-Ptable=CM_BankLine", "-Pcode=cAccount",
				"-Pname=cAccount", "value=6222");
		assertEquals("6222001", ((List<Map>) r.answers.get(0)).get(0).get("name"));
	}
}
