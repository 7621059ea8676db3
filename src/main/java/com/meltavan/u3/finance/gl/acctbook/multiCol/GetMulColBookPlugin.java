/*
 * Builds a multi-column ledger report for one saved ledger setup. On submit it loads the setup,
 * its account and the columns for the setup's item type, then builds three SQL statements and
 * reads opening figures and voucher lines. It spreads each line's debit or credit into its item's
 * column, adds summary rows and a running balance, and fills the grid. `init` must run first,
 * because it fills the fields that `getSqls`, `getInitMap`, `addDetails`, `addSumRows`,
 * `addInitAndEnd` and `updateForm` all read. The map from `getInitMap` then serves as the running
 * total that `addInitAndEnd` mutates row by row.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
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
import com.meltavan.u3.finance.gl.acctbook.util.AssistDynaSQL;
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
 * 多栏账 获取多栏账
 *
 */
public class GetMulColBookPlugin  extends SqlPlugin implements SubmitListener {
	
	/**
	 * Compared with "filter" in `updateForm`; only that action rebuilds the header widgets and the
	 * grid.
	 */
	private String action; //提交动作
	private Number sYear;	//开始期间年
	private Number sMonth;	//开始期间月
	private Number eYear;	//结束期间年
	private Number eMonth;	//结束期间月
	private Number curYear;	//系统当前年
	private Number curMonth;//系统当前月
	
	private String cMulColAcctBookGUID; //多栏账设置的GUID
	private String cName; 
	
	/**
	 * Rows of the item-type query; only the first row is used, and `init` writes the filter codes
	 * into it so that `AssistDynaSQL` sees them.
	 */
	private List<Map> hsxm;
	private List<Map> mulLines;
	/**
	 * Keyed by column code; each value is the column row, whose iDCDir ("1" or "-1") drives the
	 * sign and side logic in `getInitMap`, `addDetails` and `createGrid`.
	 */
	private Map<String,Map> mulMap; //多栏账栏目
	/**
	 * Starts with every column code, and `addDetails` removes each code that appears on a voucher
	 * line, so what remains are the columns to hide when noShow2 is "true".
	 */
	private Set<String> nohappenMul;
	
	/**
	 * For example, codes A and B with a currency and no unit give
	 * "AYearAMT:AYearAMT_F:BYearAMT:BYearAMT_F".
	 */
	private String mulLineYearIds; //多栏帐栏目的年字段,以:分隔,以应对科目属性不定,可能有的栏目,没发生但要有年
	/**
	 * Derived from mulLineYearIds by removing "Year", for example "AAMT:AAMT_F:BAMT:BAMT_F"; these
	 * are the per-row column fields.
	 */
	private String mulLineIds; //多栏帐栏目的字段,以:分隔
	
	/**
	 * "-1" selects balance analysis and "1" selects amount analysis, as the branches in
	 * `getInitMap`, `addSumRows` and `addInitAndEnd` show.
	 */
	private String iAnalyMethod;
	private String cFieldCode;
	private String cAcctCode;
	private String cAcctName;
	/**
	 * Used as a numeric sign: it is compared with a column's iDCDir and multiplied into
	 * debit-minus-credit differences.
	 */
	private String iBalanceDir;
	private String cUomName;
	private String cCurName;
	private String cUomGUID;
	private String cCurGUID;
	
	private String showFC;
	private String showQTY;
	private String showEndBalance; //是否显示期末余额
	private String noShow2;
	private String xsjdfs; //显示借贷方式
	private String include; //是否包含未审核
	
	
	/**
	 * The three SQL fields below are filled by `getSqls` and must not be read before it has run.
	 */
	private String initZzSql;
	private String initVouSumSql;
	private String queryVouSql;

	public void setValue(String key, String value) {
	}

	/**
	 * 取相关参数
	 * @param bus
	 */
	public void init(DataMsgBus bus){
		action = bus.getCurrentAction();
		cMulColAcctBookGUID = bus.getString("cMulColAcctBookGUID");
		// `Integer.parseInt` throws `NumberFormatException` if a period value is missing or not
		// numeric.
		sYear = Integer.parseInt(bus.getString("sYear"));
		sMonth = Integer.parseInt(bus.getString("sMonth"));
		eYear = Integer.parseInt(bus.getString("eYear"));
		eMonth = Integer.parseInt(bus.getString("eMonth"));
		
		Map systemDate = Util.getSystemDate();
		curYear = Integer.parseInt(((Short)systemDate.get("iYear")).toString());
		curMonth = Integer.parseInt(((Short)systemDate.get("iMonth")).toString());
		bus.send("curYear", curYear);
		bus.send("curMonth", curMonth);
		
		Map setMap = getDbService().getOneRecorder("select s.cName,s.iAnalyMethod," +
				"s.cAcctItemTypeGUID,a.cCode cAcctCode,a.cName cAcctName,a.iBalanceDir," +
				"a.cCurGUID,cur.cName cCurName,a.cUomGUID,u.cName cUomName" +
				" from GL_MulColAcctBookSet s " +
				"left join GL_Account a on s.cAcctGUID=a.cGUID " +
				"left join GL_Currency cur on (a.cCurGUID=cur.cGUID or (a.cCurGUID is null and cur.iNative=1))" +
				" left join CM_Unit u on a.cUomGUID=u.cGUID " +
				"where s.cGUID=?" ,new Object[]{cMulColAcctBookGUID});
		// A setup GUID with no matching row stops the submit here with a `BusinessException`.
		if(setMap==null) throw new BusinessException("\u6838\u7b97\u9879\u76ee\u591a\u680f\u8d26\u4e0d\u5b58\u5728,\u8bf7\u91cd\u65b0\u8bbe\u7f6e!");
		// `toString` is called on these columns, so each must be non-null. cCurGUID and cUomGUID
		// are cast instead and may be null; their nullness switches the foreign-currency and
		// quantity fields on or off everywhere below.
		cName = setMap.get("cName").toString();
		cAcctCode = setMap.get("cAcctCode").toString();
		bus.send("cAcctCode", cAcctCode);
		cAcctName = setMap.get("cAcctName").toString();
		iAnalyMethod = setMap.get("iAnalyMethod").toString(); //分析方式
		iBalanceDir = setMap.get("iBalanceDir").toString(); 
		cCurGUID = (String)setMap.get("cCurGUID"); //科目币别
		// The currency join falls back to the row with iNative=1 when the account has no currency
		// of its own, so a name can be found even when cCurGUID is null.
		cCurName = setMap.get("cCurName").toString();
		cUomGUID = (String)setMap.get("cUomGUID");
		cUomName = (String)setMap.get("cUomName");
		
		String cAcctItemTypeGUID = setMap.get("cAcctItemTypeGUID").toString();//账上核算项目类别
		
		hsxm = getDbService().getListResult("select cGUID cHsxmlxGUID, cIDFieldName cHsxmFName," +
				" cSQLTableName cHsxmTName, cSearchUIName cHsxmUIName,cCode cHsxmlxCode, cName cHsxmlx ,cRemark" +
				" from GL_AcctItemType " +
				" where cGUID='"+cAcctItemTypeGUID+"'", new Object[]{});
		
		// The query must return at least one row. The item code range from the bus is stored in
		// this shared map, so `getSqls` picks it up through hsxm.
		Map hsxmFilter = hsxm.get(0);
		hsxmFilter.put("cHsxmlxCode", bus.getString("cAcctItemCode"));
		hsxmFilter.put("cHsxmlxCodeTo", bus.getString("cAcctItemCodeTo"));
		// Turns the ID field name into the code field name, for example "cItemGUID" into
		// "cItemCode". Every result row is then keyed by item code through this name.
		cFieldCode = hsxmFilter.get("cHsxmFName").toString().replace("GUID", "Code"); // 核算项目的字段转化为核算项目编码
		
		//查找该核算项目所有的栏目      
		String join_items = " inner join " + hsxmFilter.get("cHsxmTName")+" item on sl.cColCode=item.cCode ";
		final String mulColCodeNameSQL = DbSvr.getSQL("finance_gl_acctbook_multi_search.getMulColCodeName").replace("join_items", join_items);
		// The column query is passed through the data-right filter before it runs with the bus
		// parameters.
		Eso eso = createSql(RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(mulColCodeNameSQL)).getEso(bus);
		mulLines = getDbService().executeQuery(eso);
		
		StringBuilder mulLineYearIdsTemp = new StringBuilder();
		mulMap = new HashMap();
		
		nohappenMul = new  HashSet();
		String mulNameRadio = bus.getString("mulNameRadio");
		// A mulNameRadio of "1" shows the code alone and "2" shows the code in brackets before the
		// name; any other value keeps the name.
		for(Map e : mulLines){
			String cCode = e.get("cColCode").toString();
			if("1".equals(mulNameRadio)){
				e.put("cColName",cCode);
			}else if("2".equals(mulNameRadio)){
				e.put("cColName","["+cCode+"]"+e.get("cColName"));
			}
			
			mulMap.put(cCode, e);
			nohappenMul.add(cCode);
			mulLineYearIdsTemp.append(":").append(cCode).append("YearAMT");
			if (cCurGUID != null) {
				mulLineYearIdsTemp.append(":").append(cCode).append("YearAMT_F");
			}
			if (cUomGUID != null) {
				mulLineYearIdsTemp.append(":").append(cCode).append("YearQTY");
			}
		}
		// The code set sent as itemlist is what the #in(...,itemlist) condition in `getSqls`
		// matches against.
		bus.send("itemlist", mulMap.keySet());
		
		// Removes only the leading colon left by the loop; with no columns, both id strings stay
		// empty.
		mulLineYearIds = mulLineYearIdsTemp.toString().replaceFirst(":",""); //去掉  :
		mulLineIds = mulLineYearIds.replaceAll("Year", "");
		
		showFC = bus.getString("showFC");
		showQTY = bus.getString("showQTY");
		showEndBalance = bus.getString("showEndBalance");
		xsjdfs = bus.getString("xsjdfs");
		noShow2 = bus.getString("noShow2");
		include = bus.getString("include");
		
		bus.send("itemStatus", "2");
	}
	
	public void doSubmitAction(AbstractForm form,final DataMsgBus bus) {
		// The order matters: `init` fills hsxm, mulMap and the flags, and `getSqls` needs them to
		// build its statements.
		init(bus);
		getSqls(bus);
		
		//获取期初
		Map init = getInitMap(bus);
		
		//获取总帐下的核算项目发生日记账
		List sql = getDbService().executeQuery(createSql(queryVouSql).getEso(bus));
		
		// Column fields are set before merging, so merged voucher rows also combine their column
		// amounts.
		addDetails(sql);
		
		//合并分录
		if("true".equals(bus.getString("apzhz"))){
			// Rows that share a cVouGUID are merged over the debit, credit and column fields when
			// apzhz is "true".
			sql = ResultHandler.mergeVouLines(sql, "{iCredit}:{iDebit}:"+mulLineIds,"cVouGUID");
		}
		
		//积加合计（本期合计，本年累计）
		sql = addSumRows(sql);
		//余额
		addInitAndEnd(init,sql);
		
		//生成列
		updateForm(form, bus);
		
		FormatUtil.outputFormat(sql);
		
		bus.send("queryResult", sql);
		form.updateWidgetValue("mulColGrid", sql, bus);
	}

	/**
	 * 获取查询所有语句
	 * @param bus
	 */
	private void getSqls(DataMsgBus bus) {
		// hsxm already carries the item code range set in `init`, so the generated conditions
		// include it.
		AssistDynaSQL sqls = AssistDynaSQL.getAssistDynaSQL(hsxm, null, bus);
		String select_items = sqls.getSelectItems();
		String join_items = sqls.getJoinItems();
		String condition_items = sqls.getConditionIems();
		String order_items = sqls.getOrderItems();
		String group_items = sqls.getGroupItems();
		
		//是否包含未审核
		String i = "";
		// When include is "1", every voucher query gets an extra condition requiring v.cPosterGUID
		// to be set.
		if("1".equals(include)) i = " and v.cPosterGUID is not null ";
		
		Map hsxmFilter = hsxm.get(0);
		
		// Limits every query to the item codes that are columns of this ledger, via the itemlist
		// sent by `init`.
		String newCondition= condition_items
		+ " and #in("+hsxmFilter.get("cHsxmTName").toString()+".cCode,itemlist) ";
		
		// ALIAS becomes ab for the opening query and vl for both voucher queries. `replaceFirst`
		// drops the leading comma from the order list.
		initZzSql = DbSvr.getSQL("finance_gl_acctbook_multi_search.getInit")
			.replace("select_items", select_items)
			.replace("join_items", join_items.replaceAll("ALIAS", "ab"))
			.replace("condition_items", newCondition)
			.replace("order_items", "order by "+order_items.replaceFirst(",", ""));
			
		initVouSumSql = DbSvr.getSQL("finance_gl_acctbook_multi_search.getVouSum")
			.replace("select_items", select_items)
			.replace("join_items", join_items.replaceAll("ALIAS", "vl"))
			.replace("condition_items", newCondition + i)
			.replace("group_items", group_items)
			.replace("order_items", "order by "+order_items.replaceFirst(",", ""));
		
		queryVouSql = DbSvr.getSQL("finance_gl_acctbook_multi_search.queryVouchers")
			.replace("select_items", select_items)
			.replace("join_items", join_items.replaceAll("ALIAS", "vl"))
			.replace("condition_items", newCondition + i)
			.replace("order_items", "order by convert(varchar(100),v.dTranDate,23),vt.iNumber,vt.cCode,cast(v.cCode as int),vl.iRows" );
		
		List<String> tables = new ArrayList();
		tables.add("GL_VoucherType");
		
		// The data-right filter is applied to all three statements, with GL_VoucherType passed as
		// the table list.
		RightConstructSqlPlugin rpt = RightConstructSqlPlugin.getInstance();
		initZzSql = rpt.getDataRightSqlBySql(initZzSql,tables);
		initVouSumSql = rpt.getDataRightSqlBySql(initVouSumSql,tables);
		queryVouSql = rpt.getDataRightSqlBySql(queryVouSql,tables);
	}
	
	/**
	 * 获取每个核算项目期初
	 * @param bus
	 * @return
	 */
	private Map getInitMap(DataMsgBus bus){
		// 求余额和期初
		List<Map> zzres = InitUtil.getAssistInitListByPeriod(createSql(initZzSql), createSql(initVouSumSql), cFieldCode,bus);
		
		Map init = new HashMap();
		for(Map l : zzres){
			String cCode = l.get(cFieldCode).toString();
			// Each row's item code must be a key of mulMap, since its column direction is read
			// from there.
			String mdir = mulMap.get(cCode).get("iDCDir").toString();
			// The sign is +1 when the column direction equals the account direction, otherwise -1.
			// For example, a debit account with a credit column turns an opening of 100 into -100
			// in that column.
			BigDecimal sign = iBalanceDir.equals(mdir)?new BigDecimal(1):new BigDecimal(-1);
			BigDecimal iInitAMT = MathUtil.getMapValue(l, "iInitAMT");
			BigDecimal iInitAMT_F = MathUtil.getMapValue(l, "iInitAMT_F");
			BigDecimal iInitQTY = MathUtil.getMapValue(l, "iInitQTY");
			
			BigDecimal iYearCreditAMT = MathUtil.getMapValue(l, "iYearCreditAMT");//贷
			BigDecimal iYearCreditAMT_F  = MathUtil.getMapValue(l, "iYearCreditAMT_F");
			BigDecimal iYearCreditQTY = MathUtil.getMapValue(l, "iYearCreditQTY");
			
			BigDecimal iYearDebitAMT = MathUtil.getMapValue(l, "iYearDebitAMT");//借
			BigDecimal iYearDebitAMT_F  = MathUtil.getMapValue(l, "iYearDebitAMT_F");
			BigDecimal iYearDebitQTY = MathUtil.getMapValue(l, "iYearDebitQTY");
			
			BigDecimal iYearAMT , iYearAMT_F , iYearQTY ;
			// In balance analysis, or when xsjdfs is "true", the year figure is the net amount
			// toward the column's side: a debit column with debit 500 and credit 200 gives 300. In
			// amount analysis it is only the column's own side, giving 500.
			if("-1".equals(iAnalyMethod) || "true".equals(xsjdfs)){//减  余额分析 或者 包含反向显示
				if(mdir.equals("1")){
					iYearAMT = iYearDebitAMT.subtract(iYearCreditAMT);//本年累计借额
					iYearAMT_F = iYearDebitAMT_F.subtract(iYearCreditAMT_F);//外币
					iYearQTY = iYearDebitQTY.subtract(iYearCreditQTY);//数量
				}else{
					iYearAMT = iYearCreditAMT.subtract(iYearDebitAMT);//本年累计 贷额
					iYearAMT_F = iYearCreditAMT_F.subtract(iYearDebitAMT_F);//外币
					iYearQTY = iYearCreditQTY.subtract(iYearDebitQTY);//数量
				}
			}else{ //发生额分析
				if(mdir.equals("1")){
					iYearAMT = iYearDebitAMT;//本年累计借额
					iYearAMT_F = iYearDebitAMT_F;//外币
					iYearQTY = iYearDebitQTY;//数量
				}else{
					iYearAMT = iYearCreditAMT;//本年累计 贷额
					iYearAMT_F = iYearCreditAMT_F;//外币
					iYearQTY = iYearCreditQTY;//数量
				}
			}
			
			// iEndAMT starts as the sum of all opening amounts and later becomes the running
			// balance in `addInitAndEnd`.
			MathUtil.addTo(iInitAMT,init,"iEndAMT");//该项目总期初
			MathUtil.addTo(iYearDebitAMT,init,"iYearDebitAMT");//该项目总借累计
			MathUtil.addTo(iYearCreditAMT,init,"iYearCreditAMT");//该项目总贷累计
			MathUtil.addTo(iInitAMT.multiply(sign),init,cCode+"AMT");//该栏目期初
			MathUtil.addTo(iYearAMT,init,cCode+"YearAMT");//该栏目累计金额
			// Foreign-currency and quantity totals are gathered only when the account has a
			// currency or a unit.
			if(cCurGUID!=null){
				MathUtil.addTo(iInitAMT_F,init,"iEndAMT_F");
				MathUtil.addTo(iYearDebitAMT_F,init,"iYearDebitAMT_F");
				MathUtil.addTo(iYearCreditAMT_F,init,"iYearCreditAMT_F");
				MathUtil.addTo(iInitAMT_F.multiply(sign),init,cCode+"AMT_F");
				MathUtil.addTo(iYearAMT_F,init,cCode+"YearAMT_F");
			}
			if(cUomGUID!=null){
				MathUtil.addTo(iInitQTY,init,"iEndQTY");
				MathUtil.addTo(iYearDebitQTY,init,"iYearDebitQTY");
				MathUtil.addTo(iYearCreditQTY,init,"iYearCreditQTY");
				MathUtil.addTo(iInitQTY.multiply(sign),init,cCode+"QTY");
				MathUtil.addTo(iYearQTY,init,cCode+"YearQTY");
			}
		}
		return init;//init包含   期初期末过渡账
	}
	
	public void addDetails(List<Map> sql){
		for( Map e : sql){
			String cCode = e.get(cFieldCode).toString();
			// Removing the code marks the column as active, so `updateForm` will not hide it.
			nohappenMul.remove(cCode);
			BigDecimal iCreditAMT = MathUtil.getMapValue(e,"iCreditAMT");
			BigDecimal iCreditAMT_F = MathUtil.getMapValue(e,"iCreditAMT_F");
			BigDecimal iCreditQTY = MathUtil.getMapValue(e,"iCreditQTY");
			
			BigDecimal iDebitAMT =MathUtil.getMapValue(e,"iDebitAMT");
			BigDecimal iDebitAMT_F = MathUtil.getMapValue(e,"iDebitAMT_F");
			BigDecimal iDebitQTY = MathUtil.getMapValue(e,"iDebitQTY");
			
			String mdir = mulMap.get(cCode).get("iDCDir").toString();
			// A nonzero debit selects the debit side; otherwise the credit side is used, even when
			// it is zero.
			if(iDebitAMT.compareTo(BigDecimal.ZERO) != 0){
				//如果借方不为0，有两种情况
				if(mdir.equals("1")){
					//如果是栏目方向为借，那借肯定是正的，
					e.put(cCode+"AMT", iDebitAMT);
					if(cCurGUID!=null) e.put(cCode+"AMT_F", iDebitAMT_F);
					if(cUomGUID!=null) e.put(cCode+"QTY", iDebitQTY);
				}else{
					//如果栏目方向为贷，说明把这个负数移到了贷方
					if("-1".equals(iAnalyMethod) || xsjdfs.equals("true")){
						//如果是余额分析 则取负数符号
						e.put(cCode+"AMT", iDebitAMT.negate() );
						if(cCurGUID!=null) e.put(cCode+"AMT_F", iDebitAMT_F.negate() );
						if(cUomGUID!=null) e.put(cCode+"QTY", iDebitQTY.negate() );
					}
				}
			}else {
				//借方为0，贷方有值，有2种情况
				if(mdir.equals("-1")){
					e.put(cCode+"AMT", iCreditAMT );
					if(cCurGUID!=null) e.put(cCode+"AMT_F", iCreditAMT_F );
					if(cUomGUID!=null) e.put(cCode+"QTY", iCreditQTY );
				}else{
					// Mirrors the debit case: a credit on a debit column is stored negated only in
					// balance analysis.
					if("-1".equals(iAnalyMethod) || xsjdfs.equals("true")){
						e.put(cCode+"AMT", iCreditAMT.negate() );
						if(cCurGUID!=null) e.put(cCode+"AMT_F", iCreditAMT_F.negate() );
						if(cUomGUID!=null) e.put(cCode+"QTY", iCreditQTY.negate() );
					}
				}
			}
		}
	}
	/**
	 * 对分录合并每个核算项目本年累计和本期合计
	 */
	public List<Map> addSumRows(List<Map> sql){
		
		//计算 本期合计 和 本年累计
		String summers = "iDebitAMT;iCreditAMT";
		if(cCurGUID!=null) summers +=";iDebitAMT_F;iCreditAMT_F";
		if(cUomGUID!=null) summers +=";iDebitQTY;iCreditQTY";
		
		// Column fields are summed only in amount analysis. In balance analysis, `addInitAndEnd`
		// copies them onto summary rows from the last voucher row.
		if("1".equals(iAnalyMethod)){
			summers += ";"+mulLineIds.replaceAll(":",";");
		}
		
		// p1 groups by period, restarts on iYear and labels its rows with the year-total summary.
		// p2, mounted under it, adds one total row per period.
		SumRowPlugin p1 = new SumRowPlugin();
		p1.setGroupKey("period");
		p1.setRoundKey("iYear");
		p1.setValue("sum",summers);
		p1.setValue("cSummary","\u672c\u5e74\u7d2f\u8ba1");
		
		
		SumRowPlugin p2 = new SumRowPlugin();
		p2.setGroupKey("period");
		p2.setValue("sum",summers);
		p2.setValue("cSummary","\u672c\u671f\u5408\u8ba1");
		
		p1.mountPlugin(p2);
		return p1.doResult(null,null, sql);
	}
	
	/**
	 * 加期初余额
	 * @param init
	 * @param sql
	 */
	public void addInitAndEnd(Map init,List<Map> sql){
		
		// The opening row copies init before the loop below changes the running totals.
		Map endInit = new HashMap();
		endInit.put("cSummary", "\u671f\u521d\u4f59\u989d");
		endInit.putAll(init);
		MathUtil.addDirByInit(endInit, "iEnd", iBalanceDir);
		
		Map lastMap = null;
		for(Map entry : sql){
			// Rows with a cVouGUID are voucher lines; rows without one are the summary rows added
			// by `addSumRows`.
			if(StringUtil.isNotBlank((String)entry.get("cVouGUID"))){
				// The new balance is the old one plus (debit - credit) times the account
				// direction. For example, a credit account (-1) at 100 with a credit of 30 gives
				// 100 + 30 = 130.
				BigDecimal end = MathUtil.addTo(MathUtil.subtract(entry,"iDebitAMT","iCreditAMT").multiply(new BigDecimal(iBalanceDir)),init,"iEndAMT");
				int iDir = end.compareTo(BigDecimal.ZERO);
				// The balance is multiplied by its own sign so the shown amount is never negative;
				// the side is carried in iEndDir. Foreign-currency and quantity balances use the
				// same amount sign iDir.
				entry.put("iEndAMT", end.multiply(new BigDecimal(iDir)));
				if(cCurGUID!=null){
					BigDecimal end_f = MathUtil.addTo(MathUtil.subtract(entry,"iDebitAMT_F","iCreditAMT_F").multiply(new BigDecimal(iBalanceDir)),init,"iEndAMT_F");
					entry.put("iEndAMT_F", end_f.multiply(new BigDecimal(iDir)));
				}
				if(cUomGUID!=null){
					BigDecimal end_qty = MathUtil.addTo(MathUtil.subtract(entry,"iDebitQTY","iCreditQTY").multiply(new BigDecimal(iBalanceDir)),init,"iEndQTY");
					entry.put("iEndQTY", end_qty.multiply(new BigDecimal(iDir)));
				}
				
				// The sign times the account direction picks one of three labels: negative, zero
				// or positive. For example, a credit account with a positive balance gives -1.
				if(iDir*Short.parseShort(iBalanceDir)<0){
					entry.put("iEndDir","\u8d37");
				}else if(iDir*Short.parseShort(iBalanceDir)==0){
					entry.put("iEndDir","\u5e73");
				}else{
					entry.put("iEndDir","\u501f");
				}
				// Adds this row's column fields into init's running column totals.
				MathUtil.addTo(entry,init,mulLineIds,(String)init.get("cCurGUID"),(String)init.get("cUomGUID"));
				if("-1".equals(iAnalyMethod)){//余额分析时要拷贝余额
					MapUtil.copy(init, entry, mulLineIds);
				}
				
				
				lastMap = entry;
				continue;
			} 
			
			if("1".equals(iAnalyMethod)){//如果是发生额分析
				// Summary rows take the balance and direction of the last voucher row before them;
				// in balance analysis they also take its column values.
				MapUtil.copyTo(lastMap, entry, "{iEnd}:iEndDir", cCurGUID, cUomGUID);
			}else{//如果是余额分析
				MapUtil.copyTo(lastMap, entry, "{iEnd}:iEndDir:"+mulLineIds, cCurGUID, cUomGUID);
			}
			
			// Adds init's year figures into the year-total row, but only while the last voucher
			// row is in sYear or none has been seen, since those figures belong to the starting
			// year.
			if("\u672c\u5e74\u7d2f\u8ba1".equals(entry.get("cSummary"))){
				if(lastMap==null || lastMap.get("iYear").toString().equals(sYear.toString()))
					MathUtil.addTo(init,"{iYearDebit}:{iYearCredit}:"+mulLineYearIds,entry,"{iDebit}:{iCredit}:"+mulLineIds,(String)init.get("cCurGUID"), (String)init.get("cUomGUID"));
			}
		}
		
		// The closing row is added only when requested and there are rows; it carries only the
		// column totals from init.
		if("true".equals(showEndBalance) && !sql.isEmpty()){
			//是否显示期末余额
			Map end = new HashMap();
			end.put("cSummary", "\u671f\u672b\u4f59\u989d");
			MapUtil.copy(init,end, mulLineIds);
			sql.add(end);
		}
		
		// The opening row is inserted at the top only after the loop, so the loop never treats it
		// as a voucher or summary row.
		sql.add(0, endInit);
	}

	
	/**
	 * 生成界面操作
	 */
	public void updateForm(AbstractForm form,DataMsgBus bus){
		// Header widgets and the grid are rebuilt only for the filter action; other actions only
		// refresh the grid data.
		if("filter".equals(action)){
			//币别和单位
			if("true".equals(showFC)){
				form.updateWidgetValue("fc",cCurName);
				form.executeJs("PT.wid('fc').showing();");
			}else{
				form.updateWidgetValue("fc","");
				form.executeJs("PT.wid('fc').hiding();");
			}
			if("true".equals(showQTY)){
				form.updateWidgetValue("uom",cUomName);
				form.executeJs("PT.wid('uom').showing();");
			}else{
				form.updateWidgetValue("uom","");
				form.executeJs("PT.wid('uom').hiding();");
			}
			
			form.updateWidgetValue("title",cName,bus);
			form.updateWidgetValue("cAcctItemTypeName",hsxm.get(0).get("cHsxmlx"),bus); //核算项目类别名称
			form.updateWidgetValue("month",sYear+"\u5e74"+sMonth+"\u671f \u81f3 "+eYear+"\u5e74"+eMonth+"\u671f",bus); //期间
			String name = null;
			if("-1".equals(iAnalyMethod)){
				name = "\u4f59\u989d\u5206\u6790";
			}else {
				name = "\u53d1\u751f\u989d\u5206\u6790";
			}
			form.updateWidgetValue("fxfs",name,bus); //分析方式
			
			//grid
			createGrid(form, bus);
			
			
			// Each unused column's amount field, plus its currency and quantity fields when shown,
			// is joined with "','" into one JS array. For code A with currency shown, this gives
			// ['AAMT','AAMT_F'].
			if("true".equals(noShow2)){ //不显示未发生栏目
				StringBuilder sb = new StringBuilder();
				for(String cCode:nohappenMul){
					String aName = cCode+"AMT";
					if(cCurGUID!=null&&"true".equals(showFC)) aName += "','"+cCode+"AMT_F";
					if(cUomGUID!=null&&"true".equals(showQTY)) aName += "','"+cCode+"QTY";
					sb.append("w('mulColGrid').hideColumnByName(['"+aName+"'],true);");
				}
				form.executeJs(sb.toString());
			}
		}
		
	}
	
	public void createGrid(AbstractForm form,DataMsgBus bus){
		XListGrid xgrid = new XListGrid("mulColGrid",form,bus);
		xgrid.addDateComponent(sYear+"");
		xgrid.addHiddenCol("cVouGUID");
		xgrid.addColumn("voucherCode", "\u51ed\u8bc1\u5b57\u53f7", "60");
		xgrid.addColumn("cSummary", "\u6458\u8981", "150");
		
		xgrid.addBasicComponent("iDebit", "\u501f\u65b9",false);
		xgrid.addBasicComponent("iCredit", "\u8d37\u65b9",false);
		
		MCol col_debit = xgrid.createColumn("iDebit", "\u501f\u65b9");
		//构建借方元素
		List col_debits = new ArrayList();
		// Child columns are ordered quantity, foreign currency, then amount. Each of the first two
		// appears only when its show flag is "true" and the account has a unit or currency.
		if("true".equals(showQTY) && cUomGUID!=null) col_debits.add(xgrid.createQTYColumn("iDebitQTY"));
		if("true".equals(showFC) && cCurGUID!=null) col_debits.add(xgrid.createAMTFColumn("iDebitAMT_F"));
		col_debits.add(xgrid.createAMTColumn("iDebitAMT"));
		col_debit.setChildren(col_debits);
		xgrid.addColumn(col_debit);
		
		MCol col_credit = xgrid.createColumn("iCredit", "\u8d37\u65b9");
		List col_credits = new ArrayList();
		if("true".equals(showQTY) && cUomGUID!=null) col_credits.add(xgrid.createQTYColumn("iCreditQTY"));
		if("true".equals(showFC) && cCurGUID!=null) col_credits.add(xgrid.createAMTFColumn("iCreditAMT_F"));
		col_credits.add(xgrid.createAMTColumn("iCreditAMT") );
		col_credit.setChildren(col_credits);
		xgrid.addColumn(col_credit);
		
		MCol col_end = xgrid.createColumn("iEnd", "\u4f59\u989d");
		List col_ends = new ArrayList();
		col_ends.add(xgrid.createDirColumn("iEndDir") );
		if("true".equals(showQTY) && cUomGUID!=null) col_ends.add(xgrid.createQTYColumn("iEndQTY"));
		if("true".equals(showFC) && cCurGUID!=null) col_ends.add(xgrid.createAMTFColumn("iEndAMT_F"));
		col_ends.add(xgrid.createAMTColumn("iEndAMT") );
		col_end.setChildren(col_ends);
		xgrid.addColumn(col_end);
		
		MCol col_debits_leibie = xgrid.createColumn("DL", "\u501f\u65b9");
		MCol col_credits_leibie = xgrid.createColumn("CL", "\u8d37\u65b9");
		
		List col_debits_leibes = new ArrayList();
		List col_credits_leibes = new ArrayList();
		for(Map e : mulLines){
			String cCode = e.get("cColCode").toString();
			
			MCol col = xgrid.createColumn(cCode, e.get("cColName").toString());
			List col_q_a_f = new ArrayList();
			if("true".equals(showQTY) && cUomGUID!=null) col_q_a_f.add(xgrid.createQTYColumn(cCode+"QTY"));
			if("true".equals(showFC) && cCurGUID!=null) col_q_a_f.add(xgrid.createAMTFColumn(cCode+"AMT_F"));
			col_q_a_f.add(xgrid.createAMTColumn(cCode+"AMT"));
			col.setChildren(col_q_a_f);
			
			// Columns are grouped under debit or credit headers by their iDCDir.
			if(e.get("iDCDir").toString().equals("1")){ //借栏目
				col_debits_leibes.add(col);
			}else{
				col_credits_leibes.add(col);
			}
		}
		
		// With both directions present, the two group headers are added and fxfx is hidden.
		// Otherwise the columns are added directly and fxfx shows their single direction.
		if(col_debits_leibes.size()>0 && col_credits_leibes.size()>0){
			//正常显示
			col_debits_leibie.setChildren(col_debits_leibes);
			xgrid.addColumn(col_debits_leibie);
			col_credits_leibie.setChildren(col_credits_leibes);
			xgrid.addColumn(col_credits_leibie);
			form.executeJs("w('fxfx').hiding();ws('fxfx','');");
		}else{
			//只有一个方向的栏目时显示方向标签
			form.executeJs("w('fxfx').showing();");
			if(col_debits_leibes.size()>0){
				
				form.updateWidgetValue("fxfx", "\u501f");
				for(Object col : col_debits_leibes){
					xgrid.addColumn((MCol)col );
				}
				
			}else if(col_credits_leibes.size()>0){
				form.updateWidgetValue("fxfx", "\u8d37");
				for(Object col : col_credits_leibes){
					xgrid.addColumn((MCol)col );
				}
			}
		}
		// Pushes the assembled column layout to the grid widget.
		xgrid.flush();
		
	}

}
