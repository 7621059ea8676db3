/*
 * Runs a multi-column ledger query for one book setting and fills the grid "mulcolgrid".
 * doSubmitAction drives the whole flow. It loads the setting, maps each leaf voucher account to
 * the column accounts whose code prefixes it, reads opening balances, and queries voucher lines.
 * It then spreads each line's debit or credit into per-column keys, adds period and year sum rows,
 * computes running balances with opening and closing rows, and rebuilds the grid layout. The
 * methods share state through the fields that init and doSubmitAction fill. getIds caches key
 * lists built from mulAccts, fcList and uomList, so those lists must be complete before its first
 * call.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.MCol;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.ResultHandler;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类名称 : QueryAcctMulColPlugin.java <br>
 * 类描述 : 科目多栏账查询
 * <br>
 */
@SuppressWarnings({"rawtypes", "unchecked","static-access"})
public class QueryAcctMulColPlugin extends SqlPlugin implements  SubmitListener {

	private Boolean isTx;
	private String action;
	private Map<String, Number> period;

	private Number sYear;			//起始年
	private Number sMonth;			//起始月
	private Number eYear;			//结束年
	private Number eMonth;			//结束月
	private Number curMonth;		//系统当前月
	private Number curYear;			//系统当前年

	private Number iInitYear;		//年初
	private Number iInitMonth;		//期初

	// GUID of the GL_MulColAcctBookSet row being queried; init rejects a blank value with a
	// RuntimeException.
	private String cMulColGUID;
	private String cName;			//名称
	private String iBalanceDir;		//余额方向
	private String iAnalyMethod;	//分析类型　－1为余额分析
	private String showFC;			//是否外币核算
	private String showQTY;			//是否数量核算
	private String showEndBalance;	//是否显示期末余额

	// One map per distinct column code, in the order the line query returns them. The same map
	// objects sit in the vouAcct2MulAcct sets, so the "happen" flag that addDetails sets through
	// one is seen by createGrid through the other.
	private List<Map> mulAccts;
	// Cache of colon-separated key lists built by getIds, keyed by category. init recreates it, so
	// it lives for one request only.
	private Map<String, String> idMap;		//缓存ID（分栏账下各科目的ID所组成的字符串）
	// Leaf voucher account code mapped to the set of column maps it rolls into. One account can
	// land in several columns when column codes nest, for example 6601 and 660101 both prefixing
	// 66010101.
	private Map<String, Set> vouAcct2MulAcct;	//凭证科目与分栏账科目的对应

	// Non-native currencies listed on the setting. The list is empty when the setting lists none,
	// and then no foreign-currency keys or columns are produced.
	private List<Map> fcList;
	private List<Map> uomList;

	// When "true", reverse-direction amounts are stored negated and year figures are netted, the
	// same as balance analysis (iAnalyMethod "-1").
	private String xsjdfs; //按借贷反向错列

	private DbSvr dbsvr;

	// Empty override; this plugin takes no key/value configuration.
	@Override
	public void setValue(String key, String value) {

	}

	// Resets all per-request state and reads the filter from msg. The period values go through
	// Short.parseShort, so a blank or non-numeric year or month throws NumberFormatException
	// before any query runs.
	public void init(DataMsgBus msg) {
		cMulColGUID = msg.getString("cMulColGUID");
		if (StringUtil.isBlank(cMulColGUID)) {
			throw new RuntimeException();
		}
		action = msg.getCurrentAction();
		sYear = Short.parseShort(msg.getString("sYear"));
		sMonth = Short.parseShort(msg.getString("sMonth"));
		eYear = Short.parseShort(msg.getString("eYear"));
		eMonth = Short.parseShort(msg.getString("eMonth"));

		//系统日期
		Map map = Util.getSystemDate();
		iInitYear = (Number) map.get("iInitYear");
		iInitMonth = (Number) map.get("iInitMonth");
		curYear = (Number) map.get("iYear");
		curMonth = (Number) map.get("iMonth");

		// Echoes the system date back on the bus so the form can see the initial and current year
		// and month.
		msg.send("iInitYear", iInitYear);
		msg.send("iInitMonth", iInitMonth);
		msg.send("curYear", curYear);
		msg.send("curMonth", curMonth);

		showFC = msg.getString("showFC");	//外币核算
		showQTY = msg.getString("showQTY");	//数量核算
		showEndBalance = msg.getString("showEndBalance");
		xsjdfs = msg.getString("xsjdfs");		//按借贷反向错列

		mulAccts = new ArrayList<Map>();	//所有参与的核算科目
		fcList = new ArrayList<Map>();		//所有外币
		uomList = new ArrayList<Map>();		//所有计量单位

		//缓存一些ID
		idMap = new HashMap<String, String>();
		// The service is cached in a field because getInitMap, doSubmitAction and the SQL helpers
		// all query through it.
		dbsvr = this.getDbService();
	}

	// The order of steps matters here. addDetails must run before merging and summing because it
	// creates the column keys they add up. addInitAndEnd needs the sum rows to exist, and
	// updateForm must follow addDetails so the "happen" flags are set.
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		this.init(msg);

		Map setMap=dbsvr.getOneRecorder("select a.cCode cAcctCode,a.cName cAcctName,a.iBalanceDir,a.cCurGUID,cUomGUID,s.cName,s.iAnalyMethod,s.cCurGUID curr from GL_MulColAcctBookSet s left join GL_account a on s.cAcctGUID=a.cGUID where s.cGUID=?", new Object[]{cMulColGUID});
		// The setting row is required; a missing GUID ends the request with a BusinessException.
		if(setMap==null){
			throw new BusinessException("\u79d1\u76ee\u591a\u680f\u8d26\u4e0d\u5b58\u5728,\u8bf7\u91cd\u65b0\u8bbe\u7f6e!");
		}

		cName = setMap.get("cName").toString();			//名称
		iBalanceDir = setMap.get("iBalanceDir").toString();		//余额方向
		iAnalyMethod = setMap.get("iAnalyMethod").toString();	//分析类型　－1为余额分析

		// "curr" holds comma-separated currency GUIDs. They are sent as "currlist" so the #in
		// macro can expand them, and native currency rows are dropped by iNative<>1.
		String curStr=(String)setMap.get("curr");
		if(StringUtil.isNotBlank(curStr)){
			String[] curArr=curStr.split(",");
			List clist = new ArrayList();
			for(String cur:curArr){
				clist.add(cur);
			}
			msg.send("currlist", clist);
			fcList = dbsvr.executeQuery(createSql("select cGUID,cName,cCode from gl_currency where #in(cGUID,currlist) and iNative<>1").getEso(msg));
		}


		//查出多栏账参与核算的科目所绑定的外币与计量单位，备用
		Eso eso = createSql("select l.cColCode,l.cColName,iDCDir,a.cCode cAcctCode,a.cFullCode,a.iBalanceDir,a.cUomGUID,a.cCurGUID "
				+ "from GL_MulColAcctBookSetLine l left join GL_account a on a.cCode like l.cColCode+'%'  "
				+ "where a.iLeaf=1 and $equal(l.iDCDir,iDcDir) and #equal(l.cMulColAcctBookGUID, cMulColGUID) "
				+ "and a.iStatus>=1 and a.iStatus<={showForBidden:1}  order by l.iNumber,l.cColCode").getEso(msg);

		// One row per pair of column line and active leaf account whose code starts with the
		// column code. Ordering by iNumber and then cColCode fixes the column order in mulAccts
		// and so in the grid.
		List<Map> mulAcctList = dbsvr.executeQuery(eso);
		Map<String, Map> mulAcctsMap = new HashMap<String, Map>();
		vouAcct2MulAcct = new HashMap<String, Set>();
		Set<String> uomGUIDSet = new HashSet<String>();	//计量单位GUID
		String uomGUID = null;
		String cAcctCode = null;
		String cAcctNameOld = null;
		String cAcctName = null;
		Map mulAcctMap;
		String mulNameRadio = msg.getString("mulNameRadio");

		for (Map map : mulAcctList) {
			cAcctCode = map.get("cColCode").toString();
			String vouAcctCode = map.get("cAcctCode").toString();
			mulAcctMap = mulAcctsMap.get(cAcctCode);
			// The first row seen for a column code creates its map, and later rows for the same
			// column only add account links. As a result, only the first leaf account's unit and
			// balance direction are kept for that column.
			if (mulAcctMap == null) {
				uomGUID = (String) map.get("cUomGUID");
				mulAcctMap = new HashMap();
				MapUtil.copy(map, mulAcctMap, "cColCode:iDCDir:iBalanceDir:cCurGUID:cUomGUID");
				// The column label depends on mulNameRadio: "0" gives the name, "1" gives the
				// code, and anything else gives both. For example, code 6601 with name X becomes
				// "[6601]X".
				if ("0".equals(mulNameRadio)) {
					mulAcctMap.put("cColName", map.get("cColName"));
				} else if ("1".equals(mulNameRadio)) {
					mulAcctMap.put("cColName", map.get("cColCode"));
				} else {
					mulAcctMap.put("cColName", "["+map.get("cColCode")+"]"+map.get("cColName"));
				}
				mulAcctsMap.put(cAcctCode, mulAcctMap);
				if (StringUtil.isNotBlank(uomGUID)) {
					uomGUIDSet.add(uomGUID);
				}
				mulAccts.add(mulAcctMap);
			}
			//将凭证参与的科目也放入一个map中，备用
			Set accts = vouAcct2MulAcct.get(vouAcctCode);
			// Each voucher account gets its own set, and the column map is added to it whether or
			// not the column was just created.
			if(accts == null){
				accts = new HashSet();
				vouAcct2MulAcct.put(vouAcctCode, accts);
			}
			accts.add(mulAcctMap);
			cAcctNameOld = cAcctName;
		}

		// Units are looked up only when at least one column's first account carries a unit.
		// Otherwise uomList stays empty and no quantity keys are built.
		if (uomGUIDSet.size() > 0) {
			msg.send("uomlist", uomGUIDSet);
			uomList = dbsvr.executeQuery(createSql("select cGUID,cCode,cName from cm_unit where #in(cGUID,uomlist)").getEso(msg));
		}
		//凭证上涉及的多栏账科目集合
		msg.send("acctlist", vouAcct2MulAcct.keySet());

		//期初余额
		Map initMap = this.getInitMap(msg);

		// The "acctlist" sent above is what limits these voucher lines and the opening rows to
		// accounts that belong to some column.
		List<Map> liResult = getDbService().queryForList("finance_gl_acctbook_mulcol.QueryVoucherLine",msg);

		//把凭证按科目分别累加到分栏账科目下
		this.addDetails(liResult);

		// When "apzhz" is "true", lines are merged per cVouGUID, summing the debit, credit and
		// every column key. This must happen after addDetails so those column keys already exist
		// on each line.
		if ("true".equals(msg.getString("apzhz"))) {
			liResult =  ResultHandler.mergeVouLines(liResult,getIds("iDebit") + ":"+ getIds("iCredit")+ ":"+ getIds("mulLineIds"), "cVouGUID");
		}

		// The sum rows added here carry no cVouGUID. addInitAndEnd relies on that to tell them
		// apart from voucher rows.
		liResult = this.addSumRows(liResult);//累加本期合计和本年累计

		this.addInitAndEnd(initMap, liResult);//累加期初、期末余额

		// The grid layout is rebuilt only for the "filter" action. Other actions reuse the layout
		// already on the form and just receive new data.
		this.updateForm(form,msg);	//界面处理

		FormatUtil.outputFormat(liResult);		//输出格式化
		msg.send("queryResult", liResult);
		form.updateWidgetValue("mulcolgrid", liResult, msg);
	}

	/**
	 * 将分月记录按科目分别累计到各会计期间、年份下（累计的是发生额）
	 */
	public List<Map> addSumRows(List<Map> list) {
		// The summed keys are the debit and credit amount, currency and unit keys. Column keys are
		// added only for iAnalyMethod "1". Separators are switched to ';' for SumRowPlugin.
		String ids = getIds("iDebit") + ":" + getIds("iCredit");
		if ("1".equals(iAnalyMethod)) {
			ids += ":" + getIds("mulLineIds");
		}
		ids = ids.replaceAll(":", ";");
		// Outer plugin: groups by period and also rounds on iYear. Its rows get the first cSummary
		// label, which addInitAndEnd later matches to add the pre-range year totals.
		SumRowPlugin plugin = new SumRowPlugin();
		plugin.setGroupKey("period");
		plugin.setRoundKey("iYear");
		plugin.setValue("sum", ids);
		plugin.setValue("cSummary", "\u672c\u5e74\u7d2f\u8ba1");

		// Inner plugin: groups by period only, giving one total row per period.
		SumRowPlugin plugin1 = new SumRowPlugin();
		plugin1.setGroupKey("period");
		plugin1.setValue("sum", ids);
		plugin1.setValue("cSummary", "\u672c\u671f\u5408\u8ba1");

		// Mounting chains the inner plugin under the outer one, so a single doResult call produces
		// both kinds of sum rows.
		plugin.mountPlugin(plugin1);
		list = plugin.doResult(null, null, list);
		return list;
	}

	/**
	 * 计算期初余额及本年借贷累计
	 */
	public Map getInitMap(DataMsgBus msg) {
		// InitUtil returns one row per account with opening balances and year debit and credit
		// totals. The queries are keyed by cAcctCode.
		List initList = InitUtil.getAcctInitListByPeriod(createSqlWithId("finance_gl_acctbook_mulcol.getZzInit"),
				createSqlWithId("finance_gl_acctbook_mulcol.getVouSum"), "cAcctCode", msg);
		Map initMap = new HashMap();
		for (Object obj : initList) {
			Map map = (Map) obj;
			String cAcctCode = map.get("cAcctCode").toString();
			String acctBalanceDir = map.get("iBalanceDir").toString();
			String cCurGUID = (String) map.get("cCurGUID");
			String cUomGUID = (String) map.get("cUomGUID");

			BigDecimal iInitAMT = MathUtil.getMapValue(map, "iInitAMT");
			BigDecimal iInitAMT_F = MathUtil.getMapValue(map, "iInitAMT_F");
			BigDecimal iInitQTY = MathUtil.getMapValue(map, "iInitQTY");

			BigDecimal iYearCreditAMT = MathUtil.getMapValue(map, "iYearCreditAMT");
			BigDecimal iYearCreditAMT_F = MathUtil.getMapValue(map, "iYearCreditAMT_F");
			BigDecimal iYearCreditQTY = MathUtil.getMapValue(map, "iYearCreditQTY");

			BigDecimal iYearDebitAMT = MathUtil.getMapValue(map, "iYearDebitAMT");
			BigDecimal iYearDebitAMT_F = MathUtil.getMapValue(map, "iYearDebitAMT_F");
			BigDecimal iYearDebitQTY = MathUtil.getMapValue(map, "iYearDebitQTY");

			//化成与分栏账科目同向的期初余额
			if (iBalanceDir.equals(acctBalanceDir)) {
				// Opening balances are turned into the setting's balance direction. For example,
				// with the setting at "1", an account at "-1" and iInitAMT 100, iEndAMT receives
				// -100.
				MathUtil.addTo(iInitAMT, initMap, "iEndAMT");
				if (cCurGUID != null) {
					MathUtil.addTo(iInitAMT_F, initMap, cCurGUID + "iEndAMT_F");
				}
				if (cUomGUID != null) {
					MathUtil.addTo(iInitQTY, initMap, cUomGUID + "iEndQTY");
				}
			} else {//转换为负数（即反向）
				MathUtil.addTo(iInitAMT.negate(), initMap, "iEndAMT");
				if (cCurGUID != null) {
					MathUtil.addTo(iInitAMT_F.negate(), initMap, cCurGUID + "iEndAMT_F");
				}
				if (cUomGUID != null) {
					MathUtil.addTo(iInitQTY.negate(), initMap, cUomGUID + "iEndQTY");
				}
			}

			//全年借贷合计（不要期初数据）
			MathUtil.addTo(iYearCreditAMT, initMap, "iYearCreditAMT");
			if (cCurGUID != null) {
				MathUtil.addTo(iYearCreditAMT_F, initMap, cCurGUID + "iYearCreditAMT_F");
			}
			if (cUomGUID != null) {
				MathUtil.addTo(iYearCreditQTY, initMap, cUomGUID + "iYearCreditQTY");
			}
			MathUtil.addTo(iYearDebitAMT, initMap, "iYearDebitAMT");
			if (cCurGUID != null) {
				MathUtil.addTo(iYearDebitAMT_F, initMap, cCurGUID + "iYearDebitAMT_F");
			}
			if (cUomGUID != null) {
				MathUtil.addTo(iYearDebitQTY, initMap, cUomGUID + "iYearDebitQTY");
			}

			//按分栏科目累计期初余额和本年发生额
			Set colAccts = vouAcct2MulAcct.get(cAcctCode);
			// The account is expected to be a key of vouAcct2MulAcct, which holds because
			// "acctlist" restricted the opening query.
			for (Object o : colAccts) {
				Map colAcct = (Map) o;
				String colCode = colAcct.get("cColCode").toString();
				String multilineDchDir = colAcct.get("iDCDir").toString();
				String multilineAcctBalanceDir = colAcct.get("iBalanceDir").toString();
				// For a column whose side differs from its balance direction, the stored total is
				// negated before the add and again after. The net effect is that the contribution
				// is subtracted. Example: stored 50, add 30 gives -50, then -20, then 20, which is
				// 50-30.
				if(!multilineDchDir.equals(multilineAcctBalanceDir)){ //先将已累计值取反，下方再次取反后恢复原值
					initMap.put(colCode + "AMT", MathUtil.getMapValue(initMap, colCode + "AMT").negate());
					if (cCurGUID != null) {
						initMap.put(cCurGUID + colCode + "AMT_F", MathUtil.getMapValue(initMap, cCurGUID + colCode + "AMT_F").negate());
					}
					if (cUomGUID != null) {
						initMap.put(cUomGUID + colCode + "QTY", MathUtil.getMapValue(initMap, cUomGUID + colCode + "QTY").negate());
					}
				}

				// The contribution is signed by comparing the column's balance direction with this
				// account's direction. The same account amount therefore raises one column and
				// lowers another.
				if(multilineAcctBalanceDir.equals(acctBalanceDir)){  //确保化成与科目同向的期初余额
					MathUtil.addTo(iInitAMT, initMap, colCode + "AMT");
					if (cCurGUID != null) {
						MathUtil.addTo(iInitAMT_F, initMap, cCurGUID + colCode + "AMT_F");
					}
					if (cUomGUID != null) {
						MathUtil.addTo(iInitQTY, initMap, cUomGUID + colCode + "QTY");
					}
				} else {
					MathUtil.addTo(iInitAMT.negate(), initMap, colCode + "AMT");
					if (cCurGUID != null) {
						MathUtil.addTo(iInitAMT_F.negate(), initMap, cCurGUID + colCode + "AMT_F");
					}
					if (cUomGUID != null) {
						MathUtil.addTo(iInitQTY.negate(), initMap, cUomGUID + colCode + "QTY");
					}
				}

				// This second negation restores the stored sign after the flip above, so the key
				// always holds the column-side value.
				if(!multilineDchDir.equals(multilineAcctBalanceDir)){ //如果借贷方向与分栏账不一致
					//负过来存
					MathUtil.negate(initMap,colCode + "AMT");
					if (cCurGUID != null) {
						MathUtil.negate(initMap,cCurGUID + colCode + "AMT_F");
					}
					if (cUomGUID != null) {
						MathUtil.negate(initMap,cUomGUID + colCode + "QTY");
					}
				}

				//发生额分析且未开启"按借贷反向错列"时，借贷分别累计
				if (!"-1".equals(iAnalyMethod) && !"true".equals(xsjdfs)) { //一般分析
					// Plain occurrence analysis: a debit-side column ("1") takes the year debit
					// total and a credit-side column takes the year credit total, each unsigned.
					if (multilineDchDir.equals("1")) {//借发生额
						MathUtil.addTo(iYearDebitAMT, initMap, colCode + "YearAMT");
						if (cCurGUID != null) {
							MathUtil.addTo(iYearDebitAMT_F, initMap, cCurGUID + colCode + "YearAMT_F");
						}
						if (cUomGUID != null) {
							MathUtil.addTo(iYearDebitQTY, initMap, cUomGUID + colCode + "YearQTY");
						}
					} else { //贷发生额
						MathUtil.addTo(iYearCreditAMT, initMap, colCode + "YearAMT");
						if (cCurGUID != null) {
							MathUtil.addTo(iYearCreditAMT_F, initMap, cCurGUID + colCode + "YearAMT_F");
						}
						if (cUomGUID != null) {
							MathUtil.addTo(iYearCreditQTY, initMap, cUomGUID + colCode + "YearQTY");
						}
					}
				} else { //余额分析或按借贷反向错列时，累计借贷差额
					// Netted year figures on the column's side. For example, year debit 80 and
					// credit 30 give +50 to a debit column or -50 to a credit column.
					if (multilineDchDir.equals("1")) {//同向借
						MathUtil.addTo(iYearDebitAMT.subtract(iYearCreditAMT), initMap, colCode + "YearAMT");
						if (cCurGUID != null) {
							MathUtil.addTo(iYearDebitAMT_F.subtract(iYearCreditAMT_F), initMap, cCurGUID + colCode + "YearAMT_F");
						}
						if (cUomGUID != null) {
							MathUtil.addTo(iYearDebitQTY.subtract(iYearCreditQTY), initMap, cUomGUID + colCode + "YearQTY");
						}
					} else { //同向贷
						MathUtil.addTo(iYearCreditAMT.subtract(iYearDebitAMT), initMap, colCode + "YearAMT");
						if (cCurGUID != null) {
							MathUtil.addTo(iYearCreditAMT_F.subtract(iYearDebitAMT_F), initMap, cCurGUID + colCode + "YearAMT_F");
						}
						if (cUomGUID != null) {
							MathUtil.addTo(iYearCreditQTY.subtract(iYearDebitQTY), initMap, cUomGUID + colCode + "YearQTY");
						}
					}
				}
			}
		}
		return initMap;
	}

	//加期初、期末
	private void addInitAndEnd(Map initMap, List<Map> list) {
		//期初余额
		Map tr = new HashMap();
		// The opening row starts as a copy of every total in initMap. initMap itself keeps
		// changing below as the running balance store.
		tr.put("cSummary", "\u671f\u521d\u4f59\u989d");
		tr.putAll(initMap);
		//得到相应方向（借或贷）的 iEndAMT, iEndAMT_F, iEndQTY
		MathUtil.addDirByInit(tr, "iEnd", iBalanceDir);

		// The column key list without "Year", for example "6601AMT:C16601AMT_F" for column 6601
		// and currency C1.
		String multilineIds = getIds("mulLineIds");
		Map lastMap = null; 	//每期会计期间最后一条记录
		for (Object obj : list) {
			Map map = (Map) obj;
			// Rows with a voucher GUID are detail lines. Rows without one are the sum rows from
			// addSumRows.
			if (StringUtil.isNotBlank((String) map.get("cVouGUID"))) {
				String cCurGUID = (String) map.get("cCurGUID");
				String cUomGUID = (String) map.get("cUomGUID");
				//得到原始余额
				MapUtil.copy(initMap, map, this.getIds("iEnd"));
				//累加金额
				BigDecimal amt = MathUtil.addTo(MathUtil.subtract(map, "iDebitAMT", "iCreditAMT").multiply(new BigDecimal(iBalanceDir)), map, "iEndAMT");
				// The running balance is the previous balance plus (debit - credit) times
				// iBalanceDir. For example, with iBalanceDir -1, a previous 200 and a debit of 50,
				// the result is 150.
				int iDir = amt.compareTo(BigDecimal.ZERO);	//-1为负数，0为零，1为正数
				//本行余额保存至initMap
				initMap.put("iEndAMT", amt);
				// The signed balance stays in initMap for the next row, while the row shows the
				// absolute value. Currency and quantity balances are multiplied by the amount's
				// sign, not their own, so they also show zero when the amount balance is zero.
				amt = amt.multiply(new BigDecimal(iDir));
				map.put("iEndAMT", amt);
				if (cCurGUID != null) {
					//累加
					amt = MathUtil.addTo(MathUtil.subtract(map, cCurGUID + "iDebitAMT_F", cCurGUID + "iCreditAMT_F")
							.multiply(new BigDecimal(iBalanceDir)), map, cCurGUID + "iEndAMT_F");
					initMap.put(cCurGUID + "iEndAMT_F", amt);
					amt = amt.multiply(new BigDecimal(iDir));
					map.put(cCurGUID + "iEndAMT_F", amt);
				}
				if (cUomGUID != null) {
					amt = MathUtil.addTo(MathUtil.subtract(map, cUomGUID + "iDebitQTY", cUomGUID + "iCreditQTY")
							.multiply(new BigDecimal(iBalanceDir)), map, cUomGUID + "iEndQTY");
					initMap.put(cUomGUID + "iEndQTY", amt);
					amt = amt.multiply(new BigDecimal(iDir));
					map.put(cUomGUID + "iEndQTY", amt);
				}
				//余额方向
				if (iDir * Short.parseShort(iBalanceDir) < 0) {
					// The direction label comes from the sign of iDir times iBalanceDir: one label
					// for a negative product, one for zero and one for a positive product.
					map.put("iEndDir", "\u8d37");
				} else if (iDir * Short.parseShort(iBalanceDir) == 0) {
					map.put("iEndDir", "\u5e73");
				} else {
					map.put("iEndDir", "\u501f");
				}

				//累加至当页余额
				MathUtil.addTo(map, initMap, multilineIds, "*", "*");

				//余额分析时，继承余额
				if ("-1".equals(iAnalyMethod)) {
					// In balance analysis each column cell shows the running column total instead
					// of the line's own amount.
					MapUtil.copy(initMap, map, multilineIds);
				}
				// Remembered so that the following sum rows can inherit this row's direction and
				// balances.
				lastMap = map;

			} else {
				// A sum row repeats the last detail row's balance and direction. In balance
				// analysis it also repeats the column balances.
				String copy = "iEndDir:" + this.getIds("iEnd");
				if ("-1".equals(iAnalyMethod)) {
					copy += ":" + multilineIds;
				}
				MapUtil.copy(lastMap, map, copy);

				//累加至年累计
				if ("\u672c\u5e74\u7d2f\u8ba1".equals(map.get("cSummary"))) {
					// Year totals from before the range start are added only while still in the
					// start year. Later years' year-to-date rows begin from zero. The source keys
					// such as "iYearCreditAMT" map onto "iCreditAMT" once "Year" is stripped.
					if (lastMap == null || lastMap.get("iYear").toString().equals(sYear.toString())) {
						String iCredit = this.getIds("iYearCredit") + ":" + this.getIds("iYearDebit");
						if ("1".equals(iAnalyMethod)) {
							iCredit += ":" + getIds("mulLineYearIds");
						}
						MathUtil.addTo(initMap, iCredit, map, iCredit.replaceAll("Year", ""), "*", "*");
					}
				}
			}
		}
		// The closing row holds only the final column totals. It is added only when requested and
		// when there is at least one row.
		if ("true".equals(showEndBalance) && !list.isEmpty()) {
			Map periodEndMap = new HashMap();
			periodEndMap.put("cSummary", "\u671f\u672b\u4f59\u989d");
			MapUtil.copy(initMap, periodEndMap, this.getIds("mulLineIds"));
			list.add(periodEndMap);
		}
		// Inserted after the loop so the loop never treats the opening row as a sum row.
		list.add(0, tr);
	}

	/** 将凭证按科目分别累加到分栏账科目下 */
	private void addDetails(List<Map> list) {
		// Each voucher line is expected to carry exactly one non-zero side. A line with both sides
		// zero falls into the credit branch.
		for (Object object : list) {
			Map e = (Map) object;
			String cAcctCode = e.get("cAcctCode").toString();
			String cCurGUID = (String) e.get("cCurGUID");
			String cUomGUID = (String) e.get("cUomGUID");
			BigDecimal creditAMT = MathUtil.getMapValue(e, "iCreditAMT");
			BigDecimal creditAMT_F = MathUtil.getMapValue(e, "iCreditAMT_F");
			BigDecimal creditQTY = MathUtil.getMapValue(e, "iCreditQTY");
			BigDecimal debitAMT = MathUtil.getMapValue(e, "iDebitAMT");
			BigDecimal debitAMT_F = MathUtil.getMapValue(e, "iDebitAMT_F");
			BigDecimal debitQTY = MathUtil.getMapValue(e, "iDebitQTY");

			//将本行凭证按科目累加至对应分栏科目
			Set colAccts = vouAcct2MulAcct.get(cAcctCode);
			// The set comes from vouAcct2MulAcct and is expected to exist, because voucher lines
			// were limited to "acctlist".
			for (Object acctObj : colAccts) {
				Map colAcct = (Map) acctObj;
				// Marks the column as used so the noHappenNoShow option can hide columns no line
				// touched.
				colAcct.put("happen", "true");	//标记其参与过记账

				String cColCode = colAcct.get("cColCode").toString();
				String iDCDir = colAcct.get("iDCDir").toString();

				//iCreditAMT和iDebitAMT不会同时不为0.
				// 借方金额不为0，说明这行记录是借方
				if (debitAMT.compareTo(BigDecimal.ZERO) != 0) {
					//累加至本页合计
					if (cCurGUID != null) {
						// Currency and unit figures are copied under GUID-prefixed keys, which are
						// the names getIds lists for summing and grid columns.
						e.put(cCurGUID + "iDebitAMT_F", debitAMT_F);
					}
					if (cUomGUID != null) {
						e.put(cUomGUID + "iDebitQTY", debitQTY);
					}

					// A debit goes into a debit-side column as is. In balance analysis or with
					// xsjdfs it goes into a credit-side column negated, for example 100 becomes
					// -100. Otherwise that column key stays absent for the line.
					if (iDCDir.equals("1")) {
						//累加至分栏下相应列
						e.put(cColCode + "AMT", debitAMT);
						if (cCurGUID != null) {
							e.put(cCurGUID + cColCode + "AMT_F", debitAMT_F);
						}
						if (cUomGUID != null) {
							e.put(cUomGUID + cColCode + "QTY", debitQTY);
						}
					} else if ("-1".equals(iAnalyMethod) || "true".equals(xsjdfs)) {
						//单栏分析时，将异向列的为负数，因为还需要累加显示余额
						//如果开启"按借贷反向错列"功能,则反向列也存为负数
						e.put(cColCode + "AMT", debitAMT.negate());
						if (cCurGUID != null) {
							e.put(cCurGUID + cColCode + "AMT_F", debitAMT_F.negate());
						}
						if (cUomGUID != null) {
							e.put(cUomGUID + cColCode + "QTY", debitQTY.negate());
						}
					}
				} else {	//累加至贷方金额

					//累加至本页合计
					if (cCurGUID != null) {
						e.put(cCurGUID + "iCreditAMT_F", creditAMT_F);
					}
					if (cUomGUID != null) {
						e.put(cUomGUID + "iCreditQTY", creditQTY);
					}

					if (iDCDir.equals("-1")) {
						//累加至分栏下相应列
						e.put(cColCode + "AMT", creditAMT);
						if (cCurGUID != null) {
							e.put(cCurGUID + cColCode + "AMT_F", creditAMT_F);
						}
						if (cUomGUID != null) {
							e.put(cUomGUID + cColCode + "QTY", creditQTY);
						}
					} else if ("-1".equals(iAnalyMethod) || "true".equals(xsjdfs)) {
						//余额分析或按借贷反向错列时，反向列存为负数
						e.put(cColCode + "AMT", creditAMT.negate());
						if (cCurGUID != null) {
							e.put(cCurGUID + cColCode + "AMT_F", creditAMT_F.negate());
						}
						if (cUomGUID != null) {
							e.put(cUomGUID + cColCode + "QTY", creditQTY.negate());
						}
					}
				}
			}
		}
	}

	// Builds colon-separated key names. For column 6601, currency C1 and unit U1, "mulLineYearIds"
	// gives "6601YearAMT:C16601YearAMT_F:U16601YearQTY". For cat "iDebit" the result is
	// "iDebitAMT:C1iDebitAMT_F:U1iDebitQTY".
	private String getIds(String cat) {
		if ("mulLineYearIds".equals(cat) || "mulLineIds".equals(cat)) {
			// Both column categories share one cache entry. "mulLineIds" is derived from it by
			// removing "Year".
			String ids = idMap.get("mulLineYearIds");
			if (ids == null) {
				StringBuilder sb = new StringBuilder();
				for (Map colAcct : mulAccts) {
					String code = colAcct.get("cColCode").toString();

					sb.append(":").append(code).append("YearAMT"); //先不将iDC考虑进去
					for (Object obj : fcList) {
						Map map = (Map) obj;
						sb.append(":").append(map.get("cGUID").toString()).append(code).append("YearAMT_F");
					}
					for (Object obj : uomList) {
						Map map = (Map) obj;
						sb.append(":").append(map.get("cGUID").toString()).append(code).append("YearQTY");
					}
				}
				// Each part is prefixed with ':', so only the leading one is removed. With no
				// columns the result is an empty string.
				ids = sb.toString().replaceFirst(":", "");
				idMap.put("mulLineYearIds", ids);
			}
			if ("mulLineIds".equals(cat)) {
				return ids.replaceAll("Year", "");
			}
			return ids;
		}

		// Cached on first use. Results depend on fcList and uomList as they stand at that moment.
		String ids = idMap.get(cat);
		if (ids == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(cat).append("AMT");
			for (Object obj : fcList) {
				Map map = (Map) obj;
				sb.append(":").append(map.get("cGUID").toString()).append(cat).append("AMT_F");
			}
			for (Object obj : uomList) {
				Map map = (Map) obj;
				sb.append(":").append(map.get("cGUID").toString()).append(cat).append("QTY");
			}
			ids = sb.toString();
			idMap.put(cat, ids);
		}
		return ids;
	}

	public void updateForm(AbstractForm form, DataMsgBus msg) {
		if ("filter".equals(action)) {
			// The single-level grid is used only when both flags are exactly "false". A null flag
			// leads to the grid with currency and quantity sub-columns.
			if ("false".equals(showFC) && "false".equals(showQTY)) {
				createGrid(form, msg);
			} else {
				createGrid2(form, msg);
			}
			form.updateWidgetValue("MolColName", cName, msg);
			form.updateWidgetValue("qijian", sYear + "\u5e74" + sMonth + "\u671f \u81f3 " + eYear + "\u5e74" + eMonth + "\u671f", msg);
			String fxfs = null;
			if ("-1".equals(iAnalyMethod)) {//余额分析
				fxfs = "\u4f59\u989d\u5206\u6790";
			} else {
				fxfs = "\u53d1\u751f\u989d\u5206\u6790";
			}
			form.updateWidgetValue("fxfs", fxfs, msg);
		}
	}

	public void createGrid(AbstractForm form, DataMsgBus msg) {
		XListGrid grid = new XListGrid("mulcolgrid", form, msg);
		grid.addDateComponent(sYear.toString());
		grid.addHiddenCol("cVouGUID");

		grid.addColumn("voucherCode", "\u51ed\u8bc1\u5b57\u53f7", "60");
		grid.addColumn("cSummary", "\u6458\u8981", "150");
		grid.addColumn(grid.createAMTColumn("iDebitAMT", "\u501f\u65b9"));
		grid.addColumn(grid.createAMTColumn("iCreditAMT", "\u8d37\u65b9"));

		MCol cEnd = grid.createColumn("iEnd", "\u4f59\u989d");
		List<MCol> iEnds = new ArrayList<MCol>();
		iEnds.add(grid.createDirColumn("iEndDir"));
		iEnds.add(grid.createAMTColumn("iEndAMT", "\u91d1\u989d"));
		cEnd.setChildren(iEnds);
		grid.addColumn(cEnd);

		//借、贷两栏
		MCol dl = grid.createColumn("DL", "\u501f\u65b9");
		MCol cl = grid.createColumn("CL", "\u8d37\u65b9");

		//参与核算的会计科目列
		List<MCol> dCols = new ArrayList<MCol>();
		List<MCol> cCols = new ArrayList<MCol>();
		for (Map colAcct : mulAccts) {
			// Unused columns are skipped only when "noHappenNoShow" is "true"; the "happen" mark
			// comes from addDetails.
			if ("true".equals(msg.getString("noHappenNoShow")) && !"true".equals((String) colAcct.get("happen"))) {
				continue;
			}
			String iDCDir = colAcct.get("iDCDir").toString();
			String colCode = colAcct.get("cColCode").toString();
			MCol acctCol = grid.createAMTColumn(colCode + "AMT", colAcct.get("cColName").toString());
			if (iDCDir.equals("1")) {
				dCols.add(acctCol);
			} else {
				cCols.add(acctCol);
			}
		}
		// With columns on both sides, they are grouped under two side headers and the "fxfx"
		// widget is hidden and cleared. With one side only, the columns are added flat and "fxfx"
		// shows that side's label.
		if (dCols.size() > 0 && cCols.size() > 0) {
			dl.setChildren(dCols);
			cl.setChildren(cCols);
			grid.addColumn(dl);
			grid.addColumn(cl);
			form.executeJs("w('fxfx').hiding();ws('fxfx','');");
		} else {
			form.executeJs("w('fxfx').showing();");
			if (dCols.size() > 0) {
				form.updateWidgetValue("fxfx", "\u501f");
				for (MCol col : dCols) {
					grid.addColumn(col);
				}
			} else if (cCols.size() > 0) {
				form.updateWidgetValue("fxfx", "\u8d37");
				for (MCol col : cCols) {
					grid.addColumn(col);
				}
			}
		}
		grid.flush();
	}

	public void createGrid2(AbstractForm form, DataMsgBus msg) {
		XListGrid grid = new XListGrid("mulcolgrid", form, msg);
		grid.addDateComponent(sYear.toString());
		grid.addHiddenCol("cVouGUID");
		grid.addColumn("voucherCode", "\u51ed\u8bc1\u5b57\u53f7", "60");
		grid.addColumn("cSummary", "\u6458\u8981", "150");

		MCol debit = grid.createColumn("iDebit", "\u501f\u65b9");
		List<MCol> debitCols = new ArrayList<MCol>();
		debitCols.add(grid.createAMTColumn("iDebitAMT", "\u91d1\u989d"));
		addFcCols("iDebitAMT_F", debitCols, grid);
		addUomCols("iDebitQTY", debitCols, grid);
		debit.setChildren(debitCols);
		grid.addColumn(debit);

		MCol credit = grid.createColumn("iCredit", "\u8d37\u65b9");
		List<MCol> creditCols = new ArrayList<MCol>();
		creditCols.add(grid.createAMTColumn("iCreditAMT", "\u91d1\u989d"));
		addFcCols("iCreditAMT_F", creditCols, grid);
		addUomCols("iCreditQTY", creditCols, grid);
		credit.setChildren(creditCols);
		grid.addColumn(credit);

		MCol cEnd = grid.createColumn("iEnd", "\u4f59\u989d");
		List<MCol> iEnds = new ArrayList<MCol>();
		iEnds.add(grid.createDirColumn("iEndDir"));
		iEnds.add(grid.createAMTColumn("iEndAMT", "\u91d1\u989d"));
		addFcCols("iEndAMT_F", iEnds, grid);
		addUomCols("iEndQTY", iEnds, grid);
		cEnd.setChildren(iEnds);
		grid.addColumn(cEnd);

		// Same layout rules as createGrid, but each column account becomes a header over its
		// amount, currency and quantity sub-columns.
		if (mulAccts != null && mulAccts.size() > 0) {
			//借、贷两栏
			MCol dl = new MCol("mulcolgrid", "DLine");
			dl.setLabel("\u501f\u65b9");
			List<MCol> dCols = new ArrayList<MCol>();
			MCol cl = new MCol("mulcolgrid", "CLine");
			cl.setLabel("\u8d37\u65b9");
			List<MCol> cCols = new ArrayList<MCol>();

			for (Map colAcct : mulAccts) {
				if ("true".equals(msg.getString("noHappenNoShow")) && !"true".equals((String) colAcct.get("happen"))) {
					continue;
				}
				String colCode = colAcct.get("cColCode").toString();
				MCol acct = grid.createColumn(colCode, colAcct.get("cColName").toString());
				List<MCol> acctDetails = new ArrayList<MCol>();
				acctDetails.add(grid.createAMTColumn(colCode + "AMT", "\u91d1\u989d"));
				addFcCols(colCode + "AMT_F", acctDetails, grid);
				addUomCols(colCode + "QTY", acctDetails, grid);
				// iDCDir is parsed as an integer here, so a non-numeric value throws. Value 1 goes
				// to the debit side and anything else to the credit side.
				if (Integer.parseInt(colAcct.get("iDCDir").toString()) == 1) {
					acct.setChildren(acctDetails);
					dCols.add(acct);
				} else {
					acct.setChildren(acctDetails);
					cCols.add(acct);
				}
			}
			if (dCols.size() > 0 && cCols.size() > 0) {
				dl.setChildren(dCols);
				cl.setChildren(cCols);
				grid.addColumn(dl);
				grid.addColumn(cl);
				form.executeJs("w('fxfx').hiding();ws('fxfx','');");
			} else {
				form.executeJs("w('fxfx').showing();");
				if (dCols.size() > 0) {
					form.updateWidgetValue("fxfx", "\u501f");
					for (MCol col : dCols) {
						grid.addColumn(col);
					}
				} else if (cCols.size() > 0) {
					form.updateWidgetValue("fxfx", "\u8d37");
					for (MCol col : cCols) {
						grid.addColumn(col);
					}
				}
			}
		}
		grid.flush();
	}

	public void addFcCols(String key, List<MCol> cols, XListGrid grid) {
		// Adds a currency header only when currency display is on and currencies exist. Each child
		// key is the currency GUID plus key, matching the data keys written by addDetails and
		// addInitAndEnd.
		if ("true".equals(showFC) && fcList != null && fcList.size() > 0) {
			MCol fcol = grid.createColumn(key, "\u5916\u5e01");
			List<MCol> fCols = new ArrayList<MCol>();
			for (Object o : fcList) {
				Map map = (Map) o;
				String cCurGUID = map.get("cGUID").toString();
				fCols.add(grid.createAMTFColumn(cCurGUID + key, map.get("cName").toString()));
			}
			fcol.setChildren(fCols);
			cols.add(fcol);
		}
	}

	public void addUomCols(String key, List<MCol> cols, XListGrid grid) {
		// Works the same way as addFcCols, but for units, using the unit GUID as the key prefix.
		if ("true".equals(showQTY) && uomList != null && uomList.size() > 0) {
			MCol uomCol = grid.createColumn(key, "\u6570\u91cf");
			List<MCol> uomCols = new ArrayList<MCol>();
			for (Object o : uomList) {
				Map map = (Map) o;
				String cUomCode = map.get("cGUID").toString();
				uomCols.add(grid.createQTYColumn(cUomCode + key, map.get("cName").toString()));
			}
			uomCol.setChildren(uomCols);
			cols.add(uomCol);
		}
	}

	// Returns a new list with debit-side columns ("1") first and all others after, each group
	// keeping its original order in mulAccts.
	public List<Map> getMulAccts() {
		List list = new ArrayList();
		List list1 = new ArrayList();
		List list2 = new ArrayList();
		for(Map m:mulAccts){
			if(m.get("iDCDir").toString().equals("1")){
				list1.add(m);
			}else{
				list2.add(m);
			}
		}
		list.addAll(list1);
		list.addAll(list2);
		return list;
	}
}
