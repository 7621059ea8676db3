/*
 * Drives the dictionary services through the page gateway against an in-memory H2 database. The
 * class fixture adds a leaf account, a branch with a leaf below it, a branch with no children, a
 * disabled leaf, one voucher type, and three January 2024 vouchers. Before each test, the swjg
 * tree (G1 and G2 under G0, G11 under G1) and two binding rows are rebuilt. call wraps the
 * RedirectPlugin arguments and fails on any gateway error or errMsg, so business refusals are read
 * from msg or rtnmsg.
 */
package com.meltavan.platform.base.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.platform.db.DbSvr;

/** The XML-described dictionaries (base/*.xml) and reference pop-ups (refer/*.xml), called through the page gateway. */
public class DictTest {
	private static DbSvr db;

	@BeforeClass
	public static void database() {
		// The URL is set before the first getDbService call, so these tests run on their own
		// in-memory database.
		System.setProperty("db.url", "jdbc:h2:mem:DictTest");
		db = DbSvr.getDbService(null);
		db.update("insert into GL_Account (cGUID, cCode, cName, cParentID, iLevel, iLeaf, iStatus) values ('A1', '1001', 'cash', null, 1, 1, 1), "
				+ "('A2', '1002', 'bank', null, 1, 0, 1), ('A21', '100201', 'icbc', 'A2', 2, 1, 1), ('A3', '1122', 'debtor', null, 1, 0, 1), "
				+ "('A4', '2001', 'loan', null, 1, 1, 0)");
		db.update("insert into GL_VoucherType (cGUID, cCode, cName) values ('VT1', '1', 'ji')");
		db.update("insert into GL_Voucher (cGUID, cVouTypeGUID, cCode, dVouDate, iYear, iMonth, iStatus) values "
				+ "('V1', 'VT1', '0001', '2024-01-05', 2024, 1, 1), ('V2', 'VT1', '0002', '2024-01-09', 2024, 1, 1), ('V3', 'VT1', '0003', '2024-01-20', 2024, 1, 1)");
	}

	@Before
	public void rows() {
		db.update("delete from swjg");
		db.update("delete from GL_VoucherBookIn");
		db.update("insert into swjg (cGUID, cCode, cName, cParentID, cRefer, iStatus) values ('G0', '00', 'state', '999', 'A1', 1), "
				+ "('G1', '0001', 'beijing', 'G0', 'A1', 1), ('G11', '000101', 'haidian', 'G1', 'A1', 1), ('G2', '0002', 'shanghai', 'G0', 'A21', 1)");
		db.update("insert into GL_VoucherBookIn (cGUID, iYear, iMonth, cVouTypeGUID, iCurrentCount, cCodeFrom, cCodeTo) values "
				+ "('B1', 2024, 1, 'VT1', 1, '1', '1'), ('B2', 2024, 1, 'VT1', 2, '2', '2')");
	}

	private static Map call(String bean, String method, String... args) {
		// The first four arguments are fixed: the submit action, the redirect plugin, and the bean
		// and method to call.
		String[] all = new String[args.length + 4];
		all[0] = "submit";
		all[1] = "com.meltavan.platform.base.service.RedirectPlugin";
		all[2] = "className=" + bean;
		all[3] = "funcName=" + method;
		System.arraycopy(args, 0, all, 4, args.length);
		Host.Result r = Host.run(all);
		assertNull(r.error);
		Map ret = (Map) r.form.getReturn();
		assertNull(ret.get("errMsg"));
		return ret;
	}

	@Test
	public void gridDictionaryPagesAndSaves() {
		Map page = call("GridService", "loadDict", "dict=swjg", "current=1", "pagesize=3");
		// Four rows at 3 per page make 2 pages, and page 2 holds only G2.
		assertEquals(4, page.get("totalrow"));
		assertEquals(2, page.get("pagenum"));
		assertEquals("编码,名称,对应科目,日期", page.get("gridHeadStr"));
		page = call("GridService", "refreshDict", "dict=swjg", "current=2", "pagesize=3");
		// cRefer is shown as the account's name, icbc for A21.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows><row id='G2'><userdata name='iStatus'>1</userdata>"
				+ "<cell>0002</cell><cell>shanghai</cell><cell>icbc</cell><cell></cell></row></rows>", page.get("gridXML"));
		assertTrue(call("GridService", "loadDict", "dict=vouBookIn", "current=1", "pagesize=0").get("toolbarXML").toString().contains("id='delete'"));
		// An unknown dictionary yields a message rather than a gateway error.
		assertEquals("没有定义配置文件或配置文件定义错误", call("GridService", "loadDict", "dict=nosuch", "current=1", "pagesize=0").get("msg"));
	}

	@Test
	public void businessHookChecksTheAccountAndTheRootOnSaveAndDelete() {
		// A2 has children and A4 has iStatus 0, so neither may be chosen as a row's account.
		assertEquals("选取的科目不是明细节点", call("TreeGridService", "saveDict", "dict=swjg",
				"saveMap={\"cCode\":\"0003\",\"cName\":\"x\",\"cParentID\":\"G0\",\"cRefer\":\"A2\"}").get("msg"));
		assertEquals("选取的科目被禁用", call("TreeGridService", "saveDict", "dict=swjg",
				"saveMap={\"cCode\":\"0003\",\"cName\":\"x\",\"cParentID\":\"G0\",\"cRefer\":\"A4\"}").get("msg"));
		call("TreeGridService", "saveDict", "dict=swjg", "saveMap={\"cCode\":\"0003\",\"cName\":\"guangzhou\",\"cParentID\":\"G0\",\"cRefer\":\"A21\",\"dDate\":\"2024-03-01\"}");
		assertEquals("guangzhou", db.getStringResult("select cName from swjg where cCode = '0003' and iStatus = 1"));
		Map one = call("TreeGridService", "saveDict", "dict=swjg", "saveMap={\"cGUID\":\"G2\",\"cCode\":\"0002\",\"cName\":\"sh\",\"cParentID\":\"G0\",\"cRefer\":\"A1\"}");
		// The updated row comes back as cell values, with A1 shown by its name, cash.
		assertEquals("[0002, sh, cash, ]", one.get("gridOneList").toString());
		Map item = call("GridService", "getOneDict", "dict=swjg", "cGUID=G2");
		assertEquals("1001", ((Map) item.get("cRefer")).get("cCode"));
		// An existing row comes back with its code read-only and its account expanded into a map.
		assertEquals(Boolean.TRUE, ((Map) item.get("readOnlyMap")).get("cCode"));
		// The root G0 cannot be deleted. Deleting G1 also removes G11, so no code starting with
		// 0001 remains.
		assertTrue(call("TreeGridService", "delDictItem", "dict=swjg", "ids=G0").get("rtnmsg").toString().contains("不允许被删除"));
		call("TreeGridService", "delDictItem", "dict=swjg", "ids=G1");
		assertEquals("0", db.getStringResult("select count(*) from swjg where cCode like '0001%'"));
	}

	@Test
	public void forbiddingTogglesTheStatusOnce() {
		assertNull(call("GridService", "forbidItem", "dict=swjg", "ids=G2", "nowStatus=1").get("msg"));
		assertEquals("0", db.getStringResult("select iStatus from swjg where cGUID = 'G2'"));
		// Repeating the request is refused because the status is already 0, and an unknown id is
		// reported as deleted.
		assertEquals("该记录已经禁用，请刷新数据", call("GridService", "forbidItem", "dict=swjg", "ids=G2", "nowStatus=1").get("msg"));
		assertEquals("该记录已经被删除", call("TreeAndGridService", "forbidItem", "dict=swjg", "ids=G9", "nowStatus=1").get("msg"));
	}

	@Test
	public void treeDictionariesNestByParent() {
		String xml = call("TreeGridService", "loadDict", "dict=swjg").get("gridXML").toString();
		assertTrue(xml.contains("<row id='G0' open='1'>"));
		// Rows come out depth first: G11 follows its parent G1 and comes before G1's sibling G2.
		assertTrue(xml.indexOf("<row id='G11'>") > xml.indexOf("<row id='G1'>") && xml.indexOf("<row id='G11'>") < xml.indexOf("<row id='G2'>"));
		Map tree = call("TreeAndGridService", "loadDict", "dict=swjg");
		assertTrue(tree.get("treeXML").toString().contains("<item id='G0' text='00state' select='1'><item id='G1' text='0001beijing'><item id='G11'"));
		Map node = call("TreeAndGridService", "getTreeNodeGridData", "dict=swjg", "treeGUID=G0", "current=1", "pagesize=0");
		// Only G0's direct children, G1 and G2, are counted, not G11.
		assertEquals(2, node.get("totalrow"));
	}

	@Test
	public void aNameWithAnApostropheAndAnAmpersandKeepsTheXmlWellFormed() throws Exception {
		db.update("update swjg set cName = 'O''Brien & Sons' where cGUID = 'G2'");
		String[] xmls = { call("GridService", "refreshDict", "dict=swjg", "current=2", "pagesize=3").get("gridXML").toString(),
				call("TreeGridService", "loadDict", "dict=swjg").get("gridXML").toString(),
				call("TreeAndGridService", "getTreeNodeGridData", "dict=swjg", "treeGUID=G0", "current=1", "pagesize=0").get("gridXML").toString(),
				call("TreeAndGridService", "loadDict", "dict=swjg").get("treeXML").toString() };
		for (String xml : xmls) {
			assertTrue(xml, xml.contains("O&apos;Brien &amp; Sons"));
			// The parser throws on malformed XML, so each of the four outputs must be both escaped
			// and well-formed.
			javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
		}
	}

	@Test
	public void aReferCellFindsANameWithAnApostrophe() {
		db.update("update swjg set cName = 'O''Brien' where cGUID = 'G2'");
		for (String service : new String[] { "GridService", "TreeGridService" })
			assertEquals("G2", call(service, "getReferData", "guidfield=cGUID", "codefield=cName", "namefield=cCode", "table=swjg", "value=O'Brien").get("cGUID"));
	}

	@Test
	public void bindingsAreDeletedFromTheLastAndProposedAfterIt() {
		// B1 is not the last January binding for VT1, so it cannot be deleted, while B2 can.
		assertEquals("同一期间，同一凭证类型，只能从最后一张删起！\n", call("GridService", "delDictItem", "dict=vouBookIn", "ids=B1").get("rtnmsg"));
		assertEquals(1, call("GridService", "delDictItem", "dict=vouBookIn", "ids=B2").get("sucDel"));
		Map next = call("VouBookBus", "getZdxx", "cVoutypeGUID=VT1", "iYear=2024", "iMonth=1");
		// With voucher 1 bound by B1, the proposal covers vouchers 2 to 3, a count of 2, as
		// binding number 2, starting at voucher 0002's date.
		assertEquals("2-3 2 2", next.get("cCodeFrom") + "-" + next.get("cCodeTo") + " " + next.get("iVoucherCount") + " " + next.get("iCurrentCount"));
		assertEquals("2024-01-09", next.get("dBeginDate"));
		call("GridService", "saveDict", "dict=vouBookIn", "saveMap={\"iYear\":\"2024\",\"iMonth\":\"1\",\"cVouTypeGUID\":\"VT1\",\"iCurrentCount\":\"2\","
				+ "\"cCodeFrom\":\"2\",\"cCodeTo\":\"3\",\"iVoucherCount\":\"2\",\"dBeginDate\":\"2024-01-09\",\"dEndDate\":\"2024-01-20\"}");
		// Once vouchers 2 and 3 are bound, nothing is left to propose.
		assertEquals("选择期间内该凭证类型的凭证已经装订完毕", call("VouBookBus", "getZdxx", "cVoutypeGUID=VT1", "iYear=2024", "iMonth=1").get("msg"));
	}

	@Test
	public void accountPopUpShowsBranchesWithDetailAccounts() {
		String xml = call("CommonReferService", "getTreeGridRefer", "dict=treeandgrid").get("xml").toString();
		assertTrue(xml.contains("<row id=\"A2\">") && xml.contains("<row id=\"A21\">"));
		// A3, a branch without children, and A4, a disabled leaf, are left out.
		assertFalse(xml.contains("A3") || xml.contains("A4"));
		assertTrue(call("CommonReferService", "getTreeXml", "dict=treeandgrid").get("xml").toString()
				.contains("<item id='A2' text='1002bank'><item id='A21' text='100201icbc'></item></item>"));
		String detail = call("CommonReferService", "getTreeAndGridDetail", "dict=treeandgrid", "classGUID=A2").get("xml").toString();
		// The detail for branch A2 lists its leaf A21 with its code and name.
		assertTrue(detail.contains("<row id=\"A21\"><userdata name='cGUID'>A21</userdata>") && detail.endsWith("<cell>100201</cell><cell>icbc</cell></row></rows>"));
	}
}
