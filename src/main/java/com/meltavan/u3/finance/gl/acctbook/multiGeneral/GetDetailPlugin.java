/*
 * Builds a detail ledger by account and auxiliary item for a form. On submit it reads the query
 * parameters from the message bus, resolves the current and initial accounting periods, and builds
 * a from/to combo pair for each auxiliary item type. It then runs the configured detail SQL with
 * period, item and account conditions spliced in. Running end balances are computed per
 * account-and-item key, seeded from opening balances that getAllInit loads into initMap, and
 * nested SumRowPlugin instances add the subtotal rows. Every step shares state through instance
 * fields, so updateHsxmLayout must rebuild itemNames before the tag check, getAllInit and getBal
 * split it.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.MCol;
import com.meltavan.platform.view.MatrixCmd;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Combox;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Works as both a configurable SQL plugin, through setValue, and a submit listener, through
 * doSubmitAction. Per-submit collections are recreated at the start of each submit, while the
 * BigDecimal fields act as scratch registers that several methods overwrite.
 */
public class GetDetailPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Id of the configured SQL that returns the detail rows; doSubmitAction resolves it to SQL
	 * text on each submit.
	 */
	private String detailSqlId = "";
	private BandLayout layout;
	/**
	 * Auxiliary item type rows with keys such as assisttype, cHsxmFName, cHsxmTName, cHsxmlx,
	 * cRemark and the optional cHsxmCode/cHsxmCodeTo bounds; rows whose assisttype is "0" are
	 * skipped by every loop over this list.
	 */
	private List<Map>  hsxm;
	/**
	 * Comma-separated code column names, each made from cHsxmFName by replacing "GUID" with
	 * "Code", e.g. "cDeptGUID" becomes "cDeptCode"; the order here fixes the order of item values
	 * inside every key built by getKey.
	 */
	private String itemNames = "";
	/**
	 * Account currently being processed; getBal, the loop after subtotalling, getInitSum and the
	 * no-row branch all overwrite it, and getInit, addSum and addSum2 read whatever value was
	 * left.
	 */
	private String acctCode;
	/**
	 * Balance direction code as text; "1" makes debits increase the balance in getBal and getInit,
	 * and getEndDir multiplies by it, so it must parse as a number there.
	 */
	private String iBalanceDir;
	private String sMonth = "";
	private String eMonth = "";
	private String sYear = "";
	private String eYear = "";
	private String startDateYear = "";
	private String startDateMonth = "";
	private String startDate = "";
	private String endDate = "";
	private String iInitMonth = "";
	private String iInitYear = "";
	private String curMonth = "";
	private String curYear = "";
	/**
	 * "byPeriod" selects a year/month range; most branches treat any other value as a date range,
	 * but addSum and addSum2 test for "byDate" explicitly.
	 */
	private String radio = "";
	private String showAcctUnit = "";
	private String showCurrency = "";
	private String byAcct = "";
	private String byAcctItem = "";
	/**
	 * Flags arrive as text and only the exact value "true" turns them on; null counts as off.
	 */
	private String allPeriodTotal = "";
	private MatrixCmd cmd;
	private Map<String, String> format;
	/**
	 * Maps a getKey key to the row holding that key's balance; getAllInit fills it with opening
	 * balances and getBal then overwrites each entry with the latest end balance.
	 */
	private Map<String, Map> initMap;
	/**
	 * Single opening-balance row placed before the results when tag is 0; getBal fills it from the
	 * first detail row only while it is still empty.
	 */
	private Map init;
	/**
	 * 0 when the query covers one account code and every item has the same from and to value with
	 * neither being "----"; 0 enables the single opening-balance row, 1 disables it.
	 */
	private int tag;
	/**
	 * Account code to summed year and month opening debits and credits, built by getInitSum and
	 * read by addSum.
	 */
	private Map<String, Map> initSumMap;
	private List<Map> result;
	/**
	 * SQL text resolved when setValue receives periodSqlId; getPeriod runs it without parameters.
	 */
	private String periodSql;
	/**
	 * When null or "false", the queries append "cPosterGUID is not null" and so only count rows
	 * that have a poster set.
	 */
	private String include;
	
	/**
	 * Scratch totals shared by getBal, getInit, addSum, addSum2, getEndDir and getInitSum; a value
	 * is only meaningful right after the method that last assigned it.
	 */
	private BigDecimal iInitAMT = BigDecimal.ZERO; 
	private BigDecimal iInitAMT_F = BigDecimal.ZERO; 
	private BigDecimal iInitQTY = BigDecimal.ZERO; 
	private BigDecimal iDebitAMT = BigDecimal.ZERO;
	private BigDecimal iDebitAMT_F = BigDecimal.ZERO; 
	private BigDecimal iDebitQTY = BigDecimal.ZERO; 
	private BigDecimal iCreditAMT = BigDecimal.ZERO; 
	private BigDecimal iCreditAMT_F = BigDecimal.ZERO; 
	private BigDecimal iCreditQTY = BigDecimal.ZERO; 
	private BigDecimal iYearDebitInitAMT = BigDecimal.ZERO; 
	private BigDecimal iYearDebitInitAMT_F = BigDecimal.ZERO; 
	private BigDecimal iYearDebitInitQTY = BigDecimal.ZERO; 
	private BigDecimal iYearCreditInitAMT = BigDecimal.ZERO; 
	private BigDecimal iYearCreditInitAMT_F = BigDecimal.ZERO; 
	private BigDecimal iYearCreditInitQTY = BigDecimal.ZERO; 
	private BigDecimal iMonthDebitInitAMT = BigDecimal.ZERO; 
	private BigDecimal iMonthDebitInitAMT_F = BigDecimal.ZERO; 
	private BigDecimal iMonthDebitInitQTY = BigDecimal.ZERO; 
	private BigDecimal iMonthCreditInitAMT = BigDecimal.ZERO; 
	private BigDecimal iMonthCreditInitAMT_F = BigDecimal.ZERO; 
	private BigDecimal iMonthCreditInitQTY = BigDecimal.ZERO; 
	private BigDecimal iEndAMT = BigDecimal.ZERO; 
	private BigDecimal iEndAMT_F = BigDecimal.ZERO; 
	private BigDecimal iEndQTY = BigDecimal.ZERO; 
	private String colaccts="";
	
	
	/**
	 * Configuration hook; "detailSqlId" matches regardless of case, while "periodSqlId" must match
	 * exactly and is turned into SQL text at once, so the SQL registry must already know that id.
	 */
	public void setValue(String name, String value) {
		if("detailSqlId".equalsIgnoreCase(name))
			this.detailSqlId = value;
		if("periodSqlId".equals(name))
			this.periodSql=createSqlWithId(value).getSql(); 
		
	}

	/**
	 * Entry point for one query: read parameters, resolve periods and item types, build the filter
	 * layout, query detail rows, compute balances, add subtotals, fix directions, then push the
	 * rows to the "assistgrid" widget.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		long before = System.currentTimeMillis();
		// Recreated here so rows from an earlier submit are not carried over.
		result = new ArrayList<Map>();
		this.radio = bus.getString("radio");
		this.sYear = bus.getString("sYear");
		this.sMonth = bus.getString("sMonth");
		this.eYear = bus.getString("eYear");
		this.eMonth = bus.getString("eMonth");
		this.startDate = bus.getString("startDate");
		this.startDateYear  = bus.getString("startDateYear");
		this.startDateMonth  = bus.getString("startDateMonth");
		this.endDate = bus.getString("endDate");
		this.include=bus.getString("include");
		showAcctUnit=bus.getString("showAcctUnit");
		showCurrency=bus.getString("showCurrency");
		
		allPeriodTotal=bus.getString("allPeriodTotal");
		byAcct=bus.getString("byAcct");
		byAcctItem=bus.getString("byAcctItem");
		// Opening-balance maps are rebuilt per submit; reusing them would seed getBal with end
		// balances left by the previous query.
		initMap = new HashMap<String, Map>();
		init = new HashMap();
		initSumMap = new HashMap<String, Map>();
		colaccts=bus.getString("colaccts");
		// Stored before updateHsxmLayout runs because the combo onchange scripts embed this form
		// id.
		bus.send("myformid", form.getId());
		// getPeriod reads the first row of periodSql and sets curYear, curMonth, iInitYear and
		// iInitMonth, which getInit and getAllInit compare against.
		getPeriod();
		// When the from and to account codes are equal, the range is widened to the largest and
		// smallest full codes that start with that code but differ from it; e.g. "1122" with
		// children "112201" and "112205" gives minNum "112201" and maxNum "112205". With no
		// children both lookups return null and the values stay unchanged.
		if (bus.getString("minNum")!=null&&bus.getString("maxNum")!=null&&bus.getString("minNum").equals(bus.getString("maxNum"))){
			String maxfullcode =getDbService().getStringResult ("select top 1 cFullCode from gl_account where cFullCode<>? and cFullCode like ? order by cFullCode desc", 
					new Object[]{bus.getString("minNum"),bus.getString("minNum")+"%"});
			if (maxfullcode!=null)bus.send("maxNum", maxfullcode);
			String minfullcode =getDbService().getStringResult ("select top 1 cFullCode from gl_account where cFullCode<>? and cFullCode like ? order by cFullCode", 
					new Object[]{bus.getString("minNum"),bus.getString("minNum")+"%"});
			if (minfullcode!=null)bus.send("minNum",minfullcode);
		}
		bus.send("minNumFull", "###");
		if (radio.equals("byPeriod") ){
			form.updateWidgetValue("month", sYear+ "年"+ sMonth+"期 至 "+ eYear+ "年"+ eMonth+"期");
		}else{
			form.updateWidgetValue("month", startDate+ " 至 "+ endDate);
		}
		// Item types can come from the bus; otherwise they are loaded for the account whose full
		// code equals minNum.
		this.hsxm  = (List<Map>)bus.getValue("hsxm");
		if (hsxm==null||hsxm.size()==0){
			 // Every row of this query carries assisttype 1, so none of the loaded types are
			 // skipped later.
			 String sql = "select  distinct 1 as assisttype, ait.cGUID as cHsxmlxGUID, ait.cIDFieldName as cHsxmFName, ait.cSQLTableName as cHsxmTName,"
					 +"ait.cCode as cHsxmlxCode,ait.cName as cHsxmlx,ait.cSearchUIName as cHsxmUIName,ait.cRemark from GL_AccountLine al, GL_Account a, GL_AcctItemType ait where  a.cGUID = al.cAcctGUID and ait.cGUID = al.cAcctItemTypeGUID "
			 		+ " and a.cFullCode = ?" ;
			 
			hsxm = getDbService().getListResult(sql, new Object[]{bus.getString("minNum")});
		}
		createGrid(form, bus);
		// Rebuilds itemNames and the filter combos; the tag check below, getKey, getInit and
		// addSum2 all split itemNames, so this must come first.
		updateHsxmLayout(bus);
		form.updateWidgetValue("itemNames", itemNames);
		form.updateLayout("items", layout, bus);
		
		// Any non-null value other than "false" is sent on as "2"; null or "false" becomes "1".
		if (bus.getString("jinyong")!=null&&!bus.getString("jinyong").equals("false")){
			bus.send("jinyong", "2");
		}else{
			bus.send("jinyong", "1");
		}
		// The poster filter is appended before getSql, because getSql adds the ORDER BY clause at
		// the end and a later condition would land after it.
		String sql=createSqlWithId(detailSqlId).getSql();
		if (include==null||include.equals("false"))sql+=" and cPosterGUID is not null";
		// getSql fills the placeholders in the SQL text, and the Eso built from the bus supplies
		// any remaining query parameters.
		Eso eso=createSql(getSql(sql,bus)).getEso(bus);
		result=getDbService().executeQuery(eso);
		String minNum = (String)bus.getString("minNum") ;
		String maxNum = (String)bus.getString("maxNum") ;
		// tag check; e.g. items "cDeptCode,cProjCode" with dept "01" to "01" and project "A" to
		// "A" keep tag 0, while project "A" to "B" sets 1. A null from value does not by itself
		// set tag 1; only a "----" on either side does.
		if (minNum!=null&&minNum.equals(maxNum)){
			tag=0;
			String work = "";
			String work2 = "";
			String items[] = itemNames.split(",");
			for (String item :items){
				 work=bus.getString(item);
				 work2=bus.getString(item+"To") ;
				 if (work!=null&&!work.equals(work2)){
					tag=1;
					break;
				}
				if("----".equals(work) || "----".equals(work2)){
					tag=1;
					break;
				}
					
			}
		}else{
			tag=1;			
		}
		
		// Opening balances must be in initMap before getBal looks them up by key.
		getAllInit(bus);
		result=getBal(result,bus);
		// Outermost subtotal level groups by iYear; each nested plugin mounted below adds a finer
		// level over the same nine amount, foreign-amount and quantity columns.
		SumRowPlugin srp = new SumRowPlugin();
		srp.setGroupKey("iYear");
		srp.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
		
		
		// With allPeriodTotal the year level is labelled "跨期累计" and the account and/or item levels
		// hang directly under it; otherwise a month level labelled "合计" sits between them.
		if (allPeriodTotal!=null&&allPeriodTotal.equals("true")){
			srp.setValue("cSummary", "跨期累计");
			if (byAcct!=null&&byAcct.equals("true")){
				SumRowPlugin srp1 = new SumRowPlugin();
				srp1.setGroupKey("acctCode");
				srp1.setValue("cSummary", "科目小计");
				srp1.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
				if (byAcctItem!=null&&byAcctItem.equals("true")){
					SumRowPlugin srp2 = new SumRowPlugin();
					srp2.setGroupKey("groupkey");
					srp2.setValue("cSummary", "项目小计");
					srp2.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
					srp1.mountPlugin(srp2);
				}
				
			    srp.mountPlugin(srp1);
			}else if(byAcctItem!=null&&byAcctItem.equals("true")){
				SumRowPlugin srp2 = new SumRowPlugin();
				srp2.setGroupKey("groupkey");
				srp2.setValue("cSummary", "项目小计");
				srp2.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
				srp.mountPlugin(srp2);
			}
		}else{
			srp.setValue("cSummary", "累计");
			SumRowPlugin srp1 = new SumRowPlugin();
			srp1.setGroupKey("iMonth");
			srp1.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
			srp1.setValue("cSummary", "合计");
			if (byAcct!=null&&byAcct.equals("true")){
				SumRowPlugin srp2 = new SumRowPlugin();
				srp2.setGroupKey("acctCode");
				srp2.setValue("cSummary", "科目小计");
				srp2.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
				if (byAcctItem!=null&&byAcctItem.equals("true")){
					SumRowPlugin srp3 = new SumRowPlugin();
					srp3.setGroupKey("groupkey");
					srp3.setValue("cSummary", "项目小计");
					srp3.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");
					srp2.mountPlugin(srp3);
				}
				
				srp1.mountPlugin(srp2);
			}else if(byAcctItem!=null&&byAcctItem.equals("true")){
				SumRowPlugin srp2 = new SumRowPlugin();
				srp2.setGroupKey("groupkey");
				srp2.setValue("cSummary", "项目小计");
				srp2.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY;iEndAMT;iEndAMT_F;iEndQTY");

				srp1.mountPlugin(srp2);
				
			}
						
			srp.mountPlugin(srp1);
			
		}
		
		
		// Runs the whole mounted plugin chain over the balanced rows; the returned list replaces
		// result.
		result = srp.doResult(bus, null, result);
		
		// Rows with a non-empty acctCode refresh acctCode and iBalanceDir, so a later row whose
		// acctCode is present but empty is labelled by getEndDir with the direction of the last
		// account row before it.
		for(Map m:result){
		
			if(m.get("acctCode")!=null&&m.get("acctCode").toString().length()>0){
				acctCode=m.get("acctCode").toString();
				iBalanceDir=m.get("iBalanceDir").toString();
			}
			getEndDir(m);
		}
		
		// The opening row filled by getBal goes in front of the detail and subtotal rows.
		if (tag==0&&result!=null&&result.size()>0&&init!=null){
	         result.add(0,init);
	    }else if(tag==0&&result.isEmpty()){
	    	  Map initMap = new HashMap();
	    	  String key = bus.getString("minNum").replace(".", "")+"%" ;
	    	  this.acctCode = bus.getString("minNum").replace(".", "") ;
	    	  String items[] = itemNames.split(",");
	    	  for (String item :items){
					 initMap.put(item, bus.getString(item));
					 key +=bus.getString(item) ;
			  }
			  // The like pattern has no wildcard, so it only matches the full code given in
			  // minNum.
			  iBalanceDir  =   getDbService().getStringResult("select iBalanceDir from gl_account where cFullCode like ?", new Object[]{bus.getString("minNum")});	
			  getInit(initMap,key);
			  init.put("cSummary", "期初余额");
			  init.put("iEndAMT", iInitAMT);
			  init.put("iEndAMT_F", iInitAMT_F);
			  init.put("iEndQTY", iInitQTY);
			  // A zero or null opening amount is labelled "平"; otherwise the label follows only
			  // the account direction ("1" gives "借", anything else "贷") and not the sign of the
			  // amount.
			  if (iInitAMT==null||iInitAMT.compareTo(BigDecimal.ZERO)==0){
					init.put("iEndDir", "平");
				 }else{
					if ("1".equals(iBalanceDir)){
						init.put("iEndDir", "借");
	
					}else{
						init.put("iEndDir", "贷");
	
					}
			  }
			  result.add(init);
	    }
		
		// Output formatting is applied only when a non-empty format map is present.
		if (format!=null&&format.size()>0)
		FormatUtil.outputFormat(format, result);
		form.updateWidgetValue("assistgrid",result, bus);
	}

	/**
	 * Adds the amounts booked before the start of the range to a summary row.
	 */
	private Map addSum2(Map msg,DataMsgBus bus ){
		// Starts from the summary row's own debit and credit totals, with missing values read as
		// zero, before any earlier amounts are added.
		iDebitAMT = (msg.get("iDebitAMT")!=null)?(BigDecimal)msg.get("iDebitAMT"):BigDecimal.ZERO;
		iDebitAMT_F = (msg.get("iDebitAMT_F")!=null)?(BigDecimal)msg.get("iDebitAMT_F"):BigDecimal.ZERO;
		iDebitQTY = (msg.get("iDebitQTY")!=null)?(BigDecimal)msg.get("iDebitQTY"):BigDecimal.ZERO;
		iCreditAMT = (msg.get("iCreditAMT")!=null)?(BigDecimal)msg.get("iCreditAMT"):BigDecimal.ZERO;
		iCreditAMT_F = (msg.get("iCreditAMT_F")!=null)?(BigDecimal)msg.get("iCreditAMT_F"):BigDecimal.ZERO;
		iCreditQTY = (msg.get("iCreditQTY")!=null)?(BigDecimal)msg.get("iCreditQTY"):BigDecimal.ZERO;
		// For a date range, the period-total row also takes the movements in the start month that
		// fall before startDate.
		if (radio.equals("byDate")&&msg.get("cSummary").toString().equals("本期合计")){
					
					String vlBeforeStart = createSqlWithId(
					"finance_gl_acctbook_reveout_detail.getVlBeforeStart").getSql();
					String getVlBeforeStart =vlBeforeStart+" Where acctCode=? and iYear=? and iMonth=?"
					+" and dVouDate<? ";
					// Parameters are added in placeholder order: account, year, month, date, then
					// each item's lower and upper bound in itemNames order. The poster condition
					// carries no placeholder, so appending it after these four keeps the order
					// intact.
					List<Object> params = new ArrayList<Object>();
					params.add(acctCode);
					params.add(startDateYear);
					params.add(startDateMonth);
					params.add(startDate);
			if (include==null||include.equals("false"))getVlBeforeStart+=" and cPosterGUID is not null";
			String items[] = itemNames.split(",");
			for ( String item :items){
				if (bus.getString(item)!=null&&bus.getString(item).length()>0){
					getVlBeforeStart+=" and "+item+" >=?";
					params.add(bus.getString(item));
				}
				if (bus.getString(item+"To")!=null&&bus.getString(item+"To").length()>0){
					getVlBeforeStart+=" and "+item+" <=?";
					params.add(bus.getString(item+"To"));
				}
					
			}
			List<Map> datalist = getDbService().getListResult(getVlBeforeStart, params.toArray());
			if (datalist!=null&&datalist.size()>0){
				if (datalist.get(0).get("iDebitAMT")!=null)
					iDebitAMT=iDebitAMT.add((BigDecimal)datalist.get(0).get("iDebitAMT"));
				if (datalist.get(0).get("iDebitAMT_F")!=null)
					iDebitAMT_F=iDebitAMT_F.add((BigDecimal)datalist.get(0).get("iDebitAMT_F"));
				if (datalist.get(0).get("iDebitQTY")!=null)
					iDebitQTY=iDebitQTY.add((BigDecimal)datalist.get(0).get("iDebitQTY"));
				if (datalist.get(0).get("iCreditAMT")!=null)
					iCreditAMT=iCreditAMT.add((BigDecimal)datalist.get(0).get("iCreditAMT"));
				if (datalist.get(0).get("iCreditAMT_F")!=null)
					iCreditAMT_F=iCreditAMT_F.add((BigDecimal)datalist.get(0).get("iCreditAMT_F"));
				if (datalist.get(0).get("iCreditQTY")!=null)
					iCreditQTY=iCreditQTY.add((BigDecimal)datalist.get(0).get("iCreditQTY"));
			}
		}else if(msg.get("cSummary").toString().equals("本年累计")||msg.get("cSummary").toString().equals("合计")){
			// Year-to-date and total rows get two additions: month 1 of the start year, then
			// everything in that year before the start month or start date.
			String vlBeforeStart = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getVlBeforeStart").getSql();
			String getVlBeforeStart =vlBeforeStart+" Where acctCode=? and iMonth=1 ";
			List<Object> params = new ArrayList<Object>();
			params.add(acctCode);
			getVlBeforeStart+="and iYear=?";
			if (radio.equals("byPeriod"))
			params.add(sYear);
			else params.add(startDateYear);
			String items[] = itemNames.split(",");
			
			for ( String item :items){
				if (bus.getString(item)!=null&&bus.getString(item).length()>0){
					getVlBeforeStart+=" and "+item+" >=?";
					params.add(bus.getString(item));
				}
				if (bus.getString(item+"To")!=null&&bus.getString(item+"To").length()>0){
					getVlBeforeStart+=" and "+item+" <=?";
					params.add(bus.getString(item+"To"));
				}
					
			}
			List<Map> datalist = getDbService().getListResult(getVlBeforeStart, params.toArray());
			if (datalist!=null&&datalist.size()>0){
				if (datalist.get(0).get("iDebitAMT")!=null)
					iDebitAMT=iDebitAMT.add((BigDecimal)datalist.get(0).get("iDebitAMT"));
				if (datalist.get(0).get("iDebitAMT_F")!=null)
					iDebitAMT_F=iDebitAMT_F.add((BigDecimal)datalist.get(0).get("iDebitAMT_F"));
				if (datalist.get(0).get("iDebitQTY")!=null)
					iDebitQTY=iDebitQTY.add((BigDecimal)datalist.get(0).get("iDebitQTY"));
				if (datalist.get(0).get("iCreditAMT")!=null)
					iCreditAMT=iCreditAMT.add((BigDecimal)datalist.get(0).get("iCreditAMT"));
				if (datalist.get(0).get("iCreditAMT_F")!=null)
					iCreditAMT_F=iCreditAMT_F.add((BigDecimal)datalist.get(0).get("iCreditAMT_F"));
				if (datalist.get(0).get("iCreditQTY")!=null)
					iCreditQTY=iCreditQTY.add((BigDecimal)datalist.get(0).get("iCreditQTY"));
			}
			
			vlBeforeStart = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getVlBeforeStart").getSql();
			// The second query is built fresh from the same SQL id; the same item bounds are
			// reapplied so both sums cover the same items.
			String priorQuery =vlBeforeStart+" where  acctCode=? ";
			List<Object> priorParams = new ArrayList<Object>();
			priorParams.add(acctCode);
			if (include==null||include.equals("false"))priorQuery+=" and cPosterGUID is not null ";
			if (radio.equals("byPeriod")){
			priorQuery+="and iYear=? and iMonth<?";
			priorParams.add(sYear);
			priorParams.add(sMonth);
			}else{
			// Style 23 renders dVouDate as yyyy-mm-dd text, so startDate must use that format for
			// the text comparison to order correctly.
			priorQuery+="and iYear=? and convert(varchar(100),dVouDate,23)<?";
			priorParams.add(startDateYear);
			priorParams.add(startDate);
			}

			for ( String item :items){
				if (bus.getString(item)!=null&&bus.getString(item).length()>0){
					priorQuery+=" and "+item+" >=?";
					priorParams.add(bus.getString(item));
				}
				if (bus.getString(item+"To")!=null&&bus.getString(item+"To").length()>0){
					priorQuery+=" and "+item+" <=?";
					priorParams.add(bus.getString(item+"To"));
				}
					
			}
			datalist = getDbService().getListResult(priorQuery, priorParams.toArray());
			if (datalist!=null&&datalist.size()>0){
				if (datalist.get(0).get("iDebitAMT")!=null)
					iDebitAMT=iDebitAMT.add((BigDecimal)datalist.get(0).get("iDebitAMT"));
				if (datalist.get(0).get("iDebitAMT_F")!=null)
					iDebitAMT_F=iDebitAMT_F.add((BigDecimal)datalist.get(0).get("iDebitAMT_F"));
				if (datalist.get(0).get("iDebitQTY")!=null)
					iDebitQTY=iDebitQTY.add((BigDecimal)datalist.get(0).get("iDebitQTY"));
				if (datalist.get(0).get("iCreditAMT")!=null)
					iCreditAMT=iCreditAMT.add((BigDecimal)datalist.get(0).get("iCreditAMT"));
				if (datalist.get(0).get("iCreditAMT_F")!=null)
					iCreditAMT_F=iCreditAMT_F.add((BigDecimal)datalist.get(0).get("iCreditAMT_F"));
				if (datalist.get(0).get("iCreditQTY")!=null)
					iCreditQTY=iCreditQTY.add((BigDecimal)datalist.get(0).get("iCreditQTY"));
			}
			
		}
		
		// The totals replace the row's own values in place; the same map is returned.
		msg.put("iDebitAMT", iDebitAMT);
		msg.put("iDebitAMT_F", iDebitAMT_F);
		msg.put("iDebitQTY", iDebitQTY);
		msg.put("iCreditAMT", iCreditAMT);
		msg.put("iCreditAMT_F", iCreditAMT_F);
		msg.put("iCreditQTY", iCreditQTY);
		return msg;
	}
	/**
	 * Same adjustment as addSum2, but it takes the earlier amounts from initSumMap instead of
	 * querying. initSumMap must already hold an entry for acctCode with all six values non-null; a
	 * missing entry or value throws a NullPointerException.
	 */
	private Map addSum(Map msg){
		iDebitAMT = (msg.get("iDebitAMT")!=null)?(BigDecimal)msg.get("iDebitAMT"):BigDecimal.ZERO;
		iDebitAMT_F = (msg.get("iDebitAMT_F")!=null)?(BigDecimal)msg.get("iDebitAMT_F"):BigDecimal.ZERO;
		iDebitQTY = (msg.get("iDebitQTY")!=null)?(BigDecimal)msg.get("iDebitQTY"):BigDecimal.ZERO;
		iCreditAMT = (msg.get("iCreditAMT")!=null)?(BigDecimal)msg.get("iCreditAMT"):BigDecimal.ZERO;
		iCreditAMT_F = (msg.get("iCreditAMT_F")!=null)?(BigDecimal)msg.get("iCreditAMT_F"):BigDecimal.ZERO;
		iCreditQTY = (msg.get("iCreditQTY")!=null)?(BigDecimal)msg.get("iCreditQTY"):BigDecimal.ZERO;
		// A date-range period-total row adds the month-to-start sums.
		if (radio.equals("byDate")&&msg.get("cSummary").toString().equals("本期合计")){
			
			iMonthDebitInitAMT =(BigDecimal)initSumMap.get(acctCode).get("iMonthDebitInitAMT");
			iMonthDebitInitAMT_F=(BigDecimal)initSumMap.get(acctCode).get("iMonthDebitInitAMT_F");
		    iMonthDebitInitQTY=(BigDecimal)initSumMap.get(acctCode).get("iMonthDebitInitQTY");
		    iMonthCreditInitAMT=(BigDecimal)initSumMap.get(acctCode).get("iMonthCreditInitAMT");
			iMonthCreditInitAMT_F=(BigDecimal)initSumMap.get(acctCode).get("iMonthCreditInitAMT_F");
		    iMonthCreditInitQTY=(BigDecimal)initSumMap.get(acctCode).get("iMonthCreditInitQTY");
		    iDebitAMT=iDebitAMT.add(iMonthDebitInitAMT);
	    	iDebitAMT_F=iDebitAMT_F.add(iMonthDebitInitAMT_F);
	    	iDebitQTY=iDebitQTY.add(iMonthDebitInitQTY);
	    	iCreditAMT=iCreditAMT.add(iMonthCreditInitAMT);
	    	iCreditAMT_F=iCreditAMT_F.add(iMonthCreditInitAMT_F);
	    	iCreditQTY=iCreditQTY.add(iMonthCreditInitQTY);
		
						
		}else if(msg.get("cSummary").toString().equals("本年累计")){
			
			// Year-to-date rows add the year opening sums.
			iYearDebitInitAMT =(BigDecimal)initSumMap.get(acctCode).get("iYearDebitInitAMT");
			iYearDebitInitAMT_F=(BigDecimal)initSumMap.get(acctCode).get("iYearDebitInitAMT_F");
		    iYearDebitInitQTY=(BigDecimal)initSumMap.get(acctCode).get("iYearDebitInitQTY");
		    iYearCreditInitAMT=(BigDecimal)initSumMap.get(acctCode).get("iYearCreditInitAMT");
			iYearCreditInitAMT_F=(BigDecimal)initSumMap.get(acctCode).get("iYearCreditInitAMT_F");
		    iYearCreditInitQTY=(BigDecimal)initSumMap.get(acctCode).get("iYearCreditInitQTY");
			
			
			
			iDebitAMT=iDebitAMT.add(iYearDebitInitAMT);
	    	iDebitAMT_F=iDebitAMT_F.add(iYearDebitInitAMT_F);
	    	iDebitQTY=iDebitQTY.add(iYearDebitInitQTY);
	    	iCreditAMT=iCreditAMT.add(iYearCreditInitAMT);
	    	iCreditAMT_F=iCreditAMT_F.add(iYearCreditInitAMT_F);
	    	iCreditQTY=iCreditQTY.add(iYearCreditInitQTY);
			
			
		}
		
		msg.put("iDebitAMT", iDebitAMT);
		msg.put("iDebitAMT_F", iDebitAMT_F);
		msg.put("iDebitQTY", iDebitQTY);
		msg.put("iCreditAMT", iCreditAMT);
		msg.put("iCreditAMT_F", iCreditAMT_F);
		msg.put("iCreditQTY", iCreditQTY);
		return msg;
	}
	
	public void getPeriod(){
		
		   List<Map> datalist = getDbService().getListResult(
	           periodSql, new Object[]{});
		   // Only the first row is read; an empty result throws IndexOutOfBoundsException and a
		   // null column throws NullPointerException.
		   curMonth=datalist.get(0).get("iMonth").toString();
		   curYear=datalist.get(0).get("iYear").toString();
		   iInitYear=datalist.get(0).get("iInitYear").toString();
		   iInitMonth=datalist.get(0).get("iInitMonth").toString();
	       
	}
	
	/**
	 * Turns a signed end balance into an absolute amount plus a direction label. Rows without an
	 * acctCode key get empty end columns and no direction.
	 */
	private Map getEndDir(Map list){
		if (list.get("acctCode")==null){
			list.put("iEndDir", "");
			list.put("iEndAMT", "");
			list.put("iEndAMT_F", "");
			list.put("iEndQTY", "");
			return list;
		}
		// These three values must be non-null BigDecimals, or abs() and compareTo() throw.
		iEndAMT = (BigDecimal) list.get("iEndAMT");
		iEndAMT_F = (BigDecimal) list.get("iEndAMT_F");
		iEndQTY = (BigDecimal) list.get("iEndQTY");
		
		BigDecimal iEndAMTxiaJi = iEndAMT.abs();
		
		BigDecimal iEndAMTFxiaJi = iEndAMT_F.abs();
		
		
		
		list.put("iEndAMT", iEndAMTxiaJi);
		list.put("iEndAMT_F", iEndAMTFxiaJi);
		// Quantity is negated when the amount is negative, so its sign stays consistent with the
		// absolute amount shown.
		if (iEndAMT.compareTo(BigDecimal.ZERO)<0){
			BigDecimal iEndQTYxiaJi = iEndQTY.negate();
			list.put("iEndQTY", iEndQTYxiaJi);
		}
		
		// Direction: e.g. iBalanceDir "1" and amount -50 gives -50, so "贷" with 50 shown;
		// iBalanceDir "-1" and amount 50 gives -50, also "贷"; zero gives "平".
		if (iEndAMT.compareTo(BigDecimal.ZERO)==0){
			list.put("iEndDir", "平");
		}else if (iEndAMT.multiply(new BigDecimal(iBalanceDir)).compareTo(BigDecimal.ZERO)>0){
			list.put("iEndDir", "借");
		}else{
			list.put("iEndDir", "贷");
		}
		return list;
		 
	}
	
	/**
	 * Computes running end balances row by row. Each key's balance in initMap carries from one row
	 * to the next with the same key, so rows must arrive in posting order within each key.
	 */
	private List<Map>   getBal(List<Map>  list ,DataMsgBus bus){
		

		for (Map  im:list){
			iEndAMT = BigDecimal.ZERO; 
			iEndAMT_F = BigDecimal.ZERO; 
			iEndQTY= BigDecimal.ZERO; 
			// Each detail row must carry iBalanceDir and acctCode; toString() on a missing value
			// throws.
			iBalanceDir  =   im.get("iBalanceDir").toString();
			this.acctCode  =   im.get("acctCode").toString();
			iDebitAMT = (im.get("iDebitAMT")!=null)?(BigDecimal)im.get("iDebitAMT"):BigDecimal.ZERO; 
			iDebitAMT_F = (im.get("iDebitAMT_F")!=null)?(BigDecimal)im.get("iDebitAMT_F"):BigDecimal.ZERO; 
			iDebitQTY =(im.get("iDebitQTY")!=null)?(BigDecimal)im.get("iDebitQTY"):BigDecimal.ZERO; 
			iCreditAMT =(im.get("iCreditAMT")!=null)?(BigDecimal)im.get("iCreditAMT"):BigDecimal.ZERO; 
			iCreditAMT_F = (im.get("iCreditAMT_F")!=null)?(BigDecimal)im.get("iCreditAMT_F"):BigDecimal.ZERO; 
			iCreditQTY = (im.get("iCreditQTY")!=null)?(BigDecimal)im.get("iCreditQTY"):BigDecimal.ZERO; 
			
			// Opening comes from initMap under the row's key, or zero when the key is absent.
			String initKey = getKey(im);
	    	   
	    	   
	    	   iInitAMT = (initMap.get(initKey)!=null&&initMap.get(initKey).get("iInitAMT")!=null)?(BigDecimal)initMap.get(initKey).get("iInitAMT"):BigDecimal.ZERO; 
	    	   iInitAMT_F= (initMap.get(initKey)!=null&&initMap.get(initKey).get("iInitAMT_F")!=null)?(BigDecimal)initMap.get(initKey).get("iInitAMT_F"):BigDecimal.ZERO; 
	    	   iInitQTY  = (initMap.get(initKey)!=null&&initMap.get(initKey).get("iInitQTY")!=null)?(BigDecimal)initMap.get(initKey).get("iInitQTY"):BigDecimal.ZERO; 
	    	
	    	   
	    	   // Only the first row fills the opening row, and only when tag is 0, so its values
	    	   // come from that first row's key.
	    	   if (tag==0&&init.size()==0 ){
					  init.put("cSummary", "期初余额");
					  init.put("iEndAMT", iInitAMT);
					  init.put("iEndAMT_F", iInitAMT_F);
					  init.put("iEndQTY", iInitQTY);
					  if (iInitAMT==null||iInitAMT.compareTo(BigDecimal.ZERO)==0){
							init.put("iEndDir", "平");
						 }else{
							if ("1".equals(iBalanceDir)){
								init.put("iEndDir", "借");
							
							}else{
								init.put("iEndDir", "贷");
								
							}
						 }
				  }
				  
	    	   iDebitAMT = (im.get("iDebitAMT")!=null)?(BigDecimal)im.get("iDebitAMT"):BigDecimal.ZERO; 
				 iDebitAMT_F = (im.get("iDebitAMT_F")!=null)?(BigDecimal)im.get("iDebitAMT_F"):BigDecimal.ZERO; 
				 iDebitQTY = (im.get("iDebitQTY")!=null)?(BigDecimal)im.get("iDebitQTY"):BigDecimal.ZERO; 
				 iCreditAMT = (im.get("iCreditAMT")!=null)?(BigDecimal)im.get("iCreditAMT"):BigDecimal.ZERO; 
				 iCreditAMT_F = (im.get("iCreditAMT_F")!=null)?(BigDecimal)im.get("iCreditAMT_F"):BigDecimal.ZERO; 
				 iCreditQTY = (im.get("iCreditQTY")!=null)?(BigDecimal)im.get("iCreditQTY"):BigDecimal.ZERO; 
				  
			// Direction "1": end = opening + debit - credit, e.g. 100 + 30 - 20 = 110; otherwise
			// end = opening - debit + credit, giving 90.
			if (  iBalanceDir.equals("1")){

						
								
						iEndAMT=(iInitAMT.add(iDebitAMT)).subtract(iCreditAMT);
						iEndAMT_F=(iInitAMT_F.add(iDebitAMT_F)).subtract(iCreditAMT_F);
						iEndQTY = (iInitQTY.add(iDebitQTY)).subtract(iCreditQTY);
					
				
			}else{

						iEndAMT=(iInitAMT.subtract(iDebitAMT)).add(iCreditAMT);
						iEndAMT_F=(iInitAMT_F.subtract(iDebitAMT_F)).add(iCreditAMT_F);
						iEndQTY = (iInitQTY.subtract(iDebitQTY)).add(iCreditQTY);
					
			}
			  im.put("iEndAMT", iEndAMT);
	       	im.put("iEndAMT_F", iEndAMT_F);
	       	im.put("iEndQTY", iEndQTY);
			
			// Unit prices are amount divided by quantity to 8 decimals with HALF_EVEN rounding,
			// taken as absolute values, and skipped when quantity is zero to avoid division by
			// zero.
			if (iEndAMT!=null&&iEndQTY!=null&&iEndQTY.compareTo(BigDecimal.ZERO)!=0)
			im.put("iEndAMTUP",iEndAMT.divide(iEndQTY, 8, RoundingMode.HALF_EVEN).abs());
			if (iEndAMT_F!=null&&iEndQTY!=null&&iEndQTY.compareTo(BigDecimal.ZERO)!=0)
			im.put("iEndAMTFUP",iEndAMT_F.divide(iEndQTY, 8, RoundingMode.HALF_EVEN).abs());
			
			
			// Storing the end balance as the key's new opening makes the next row continue from
			// it; e.g. a following debit of 5 on the same key ends at 115. An existing entry is
			// updated in place.
			Map  initSum =  (initMap.get(initKey)==null) ?(new HashMap()):initMap.get(initKey);
		    initSum.put("iInitAMT",iEndAMT);
		    initSum.put("iInitAMT_F",iEndAMT_F);
		    initSum.put("iInitQTY",iEndQTY);
		    initMap.put(initKey,initSum);										
								 					
			
			
		}

		return list;
	}
	
	/**
	 * Key = value of "acctcode" + "%" + each item value in itemNames order, with no separator
	 * between items, e.g. "1122%01A". With empty itemNames, split yields one empty name, so keys
	 * end in "null"; the same happens both when initMap is filled and when it is read.
	 */
	private String getKey(Map m){
		
		String key = m.get("acctcode")+"%" ;
		String items[] = itemNames.split(",");
		for (String item :items){
			key +=m.get(item) ;
		}
        return key;    	   
	}
	
	/**
	 * Computes one key's opening balance: the month-1 row of the start year, plus the net
	 * movements in that year before the start. The result is stored in initMap under key and left
	 * in iInitAMT, iInitAMT_F and iInitQTY.
	 */
	private void getInit(Map m,String key){
		String query="";
		iInitAMT = BigDecimal.ZERO; 
		iInitAMT_F = BigDecimal.ZERO; 
		iInitQTY= BigDecimal.ZERO;
		
		iYearDebitInitAMT = BigDecimal.ZERO; 
	    iYearDebitInitAMT_F = BigDecimal.ZERO; 
	    iYearDebitInitQTY = BigDecimal.ZERO; 
	    iYearCreditInitAMT =BigDecimal.ZERO; 
	    iYearCreditInitAMT_F = BigDecimal.ZERO; 
	    iYearCreditInitQTY =BigDecimal.ZERO;
	    
	    iMonthDebitInitAMT =BigDecimal.ZERO; 
	    iMonthDebitInitAMT_F = BigDecimal.ZERO; 
	    iMonthDebitInitQTY = BigDecimal.ZERO; 
	    iMonthCreditInitAMT =BigDecimal.ZERO; 
	    iMonthCreditInitAMT_F = BigDecimal.ZERO; 
	    iMonthCreditInitQTY =BigDecimal.ZERO;
		String initQuery="";
		
		// In the initial year, when the initial month is not 1, the getInit2 SQL is used; every
		// other case uses getInit. Both filter on month 1 of the start year.
		String whichYear = radio.equals("byPeriod")?sYear:startDateYear;
		if (whichYear.equals(iInitYear)&&!iInitMonth.equals("1")){		
			String init = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getInit2").getSql();
			initQuery=init+" where iMonth=1 and acctCode=?";
			initQuery+=" and iYear=?";
		}else{
			
			String init = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getInit").getSql();
			
			initQuery=init+" where iMonth=1 and acctCode=?";
			initQuery+=" and iYear=?";
		
	    }
		// Item values go through String.valueOf, so a missing item value is matched as the text
		// "null".
		List<Object> initParams = new ArrayList<Object>();
		initParams.add(acctCode);
		initParams.add(whichYear);
		String items[] = itemNames.split(",");
		for (String item :items){
			initQuery+=" and "+item+"=?";
			initParams.add(String.valueOf(m.get(item)));
		}
		// The list must not be null; an empty list leaves the opening at zero.
		List<Map> datalist = getDbService().getListResult(initQuery, initParams.toArray());
		
		if (datalist.size()>0){
		if (datalist.get(0).get("iInitAMT")!=null)
		    iInitAMT = (BigDecimal) datalist.get(0).get("iInitAMT");
			if (datalist.get(0).get("iInitAMT_F")!=null)
		    iInitAMT_F = (BigDecimal) datalist.get(0).get("iInitAMT_F");
			if (datalist.get(0).get("iInitQTY")!=null)
		    iInitQTY = (BigDecimal) datalist.get(0).get("iInitQTY");
		}
		// Movements before the start use a month bound for a period range and a yyyy-mm-dd text
		// bound for a date range.
		String sumSql = createSqlWithId(
		"finance_gl_acctbook_reveout_detail.getVlBeforeStart").getSql();
		
		String sumQuery=sumSql+" where  acctCode=?";
		List<Object> sumParams = new ArrayList<Object>();
		sumParams.add(acctCode);
		sumQuery+=" and iYear=?";
		sumParams.add(whichYear);
		if (include==null||include.equals("false"))sumQuery+=" and cPosterGUID is not null ";
		if (radio.equals("byPeriod")){
		sumQuery+=" and iMonth<?";
		sumParams.add(sMonth);
		}else{
		sumQuery+=" and convert(varchar(100),dVouDate,23)<?";
		sumParams.add(startDate);
		}
		
		for (String item :items){
			sumQuery+=" and "+item+"=?";
			sumParams.add(String.valueOf(m.get(item)));
		}
		datalist = getDbService().getListResult(sumQuery, sumParams.toArray());
		if (datalist.size()>0){
			iDebitAMT = (datalist.get(0).get("iDebitAMT")!=null)?(BigDecimal) datalist.get(0).get("iDebitAMT"):BigDecimal.ZERO;
			iDebitAMT_F = (datalist.get(0).get("iDebitAMT_F")!=null)?(BigDecimal) datalist.get(0).get("iDebitAMT_F"):BigDecimal.ZERO;
			iDebitQTY = (datalist.get(0).get("iDebitQTY")!=null)?(BigDecimal) datalist.get(0).get("iDebitQTY"):BigDecimal.ZERO;
			
			iCreditAMT = (datalist.get(0).get("iCreditAMT")!=null)?(BigDecimal) datalist.get(0).get("iCreditAMT"):BigDecimal.ZERO;
			iCreditAMT_F = (datalist.get(0).get("iCreditAMT_F")!=null)?(BigDecimal) datalist.get(0).get("iCreditAMT_F"):BigDecimal.ZERO;
			iCreditQTY = (datalist.get(0).get("iCreditQTY")!=null)?(BigDecimal) datalist.get(0).get("iCreditQTY"):BigDecimal.ZERO;
			
			  // Same direction rule as getBal: with "1", opening + debit - credit; otherwise
			  // opening - debit + credit.
			  if(  iBalanceDir.equals("1")){
				  
				  
					    iInitAMT = (iInitAMT.add(iDebitAMT)).subtract(iCreditAMT);
			        	iInitAMT_F = (iInitAMT_F.add(iDebitAMT_F)).subtract(iCreditAMT_F);
			           	iInitQTY = (iInitQTY.add(iDebitQTY)).subtract(iCreditQTY);

					
				}else{
					    iInitAMT = (iInitAMT.subtract(iDebitAMT)).add(iCreditAMT);
			        	iInitAMT_F = (iInitAMT_F.subtract(iDebitAMT_F)).add(iCreditAMT_F);
			           	iInitQTY= (iInitQTY.subtract(iDebitQTY)).add(iCreditQTY);
					
				}
				  
				  
		}
		// A new map replaces any existing entry for this key.
		Map  initSum = new HashMap();
		
	    	   initSum.put("iInitAMT",iInitAMT);
		       initSum.put("iInitAMT_F",iInitAMT_F);
		       initSum.put("iInitQTY",iInitQTY);
	    	   initMap.put(key,initSum);
		
   }
	
	/**
	 * Loads opening balances for every account and item combination in one query, picking one of
	 * four SQL ids by range type and by whether the start year is the initial year with an initial
	 * month other than 1. Placeholders in the SQL text are replaced with item column lists, join
	 * conditions and filters.
	 */
	public void getAllInit(DataMsgBus bus){
		String initQuery="";
		String init = "";
		String items= "";
		String vitems = "";
		String vvitems = "";
		String vv2items = "";
		String sitems = "";
		String gitems = "";
		String temp = "";
		String amount = "";
		String amount_f = "";
		
		String whichYear = radio.equals("byPeriod")?sYear:startDateYear;
		if (radio.equals("byPeriod")&&iInitYear.equals(sYear)&&!iInitMonth.equals("1")){		
			init = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getAllInit2_byPeriod").getSql();
			
			
		}else if(radio.equals("byPeriod")){
			init = createSqlWithId(
					"finance_gl_acctbook_reveout_detail.getAllInit_byPeriod").getSql();

		}else if (radio.equals("byDate")&&iInitYear.equals(startDateYear)&&!iInitMonth.equals("1")){
			init = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getAllInit2_byDate").getSql();
			
		}else{
			
			init = createSqlWithId(
			"finance_gl_acctbook_reveout_detail.getAllInit_byDate").getSql();
			
		
	    }
		
		// For each item type, the code and name columns are taken from va or, when null there,
		// from vv.
		if (hsxm!=null&&hsxm.size()>0){
		for (Map m:hsxm){
			if (m.get("assisttype").toString().equals("0"))continue;
			String hsxmlx = (String) m.get("cHsxmFName");
			String mc= "";
			
			String dm= "";
			// Name and code columns come from the type's GUID column name, e.g. "cDeptGUID" gives
			// "cDeptName" and "cDeptCode".
			mc = hsxmlx.replace("GUID", "Name");
			dm = hsxmlx.replace("GUID", "Code");
			sitems+=",isnull(va."+dm+",vv."+dm+") as "+dm;
			sitems+=",isnull(va."+mc+",vv."+mc+") as "+mc;
			vitems+=","+dm+","+mc;
			vvitems+=" and va."+dm+"=vv."+dm;
			vv2items+=" and vv."+dm+"=vv2."+dm;
			gitems+=",isnull(va."+dm+",vv."+dm+")";
			gitems+=",isnull(va."+mc+",vv."+mc+")";
			
		// A from value of "----" falls back to the item type's own cHsxmCode lower bound; an empty
		// from value adds no bound. The upper bound follows the same rule with the "To" keys.
		if (bus.getString(dm)!=null&&bus.getString(dm).length()>0&&!bus.getString(dm).equals("----"))
			temp+=" and isnull(va."+dm+",vv."+dm+") >= '"+ escapeSqlText(bus.getString(dm))+"'";
		else if ("----".equals(bus.getString(dm))&&m.get("cHsxmCode")!=null&&(m.get("cHsxmCode").toString().length())>0)
			temp+=" and isnull(va."+dm+",vv."+dm+") >= '"+ escapeSqlText(m.get("cHsxmCode"))+"'";
		if (bus.getString(dm+"To")!=null&&bus.getString(dm+"To").length()>0&&!bus.getString(dm+"To").equals("----"))
			temp+=" and isnull(va."+dm+",vv."+dm+") <= '"+ escapeSqlText(bus.getString(dm+"To"))+"' ";
			else if ("----".equals(bus.getString(dm+"To"))&&m.get("cHsxmCodeTo")!=null&&(m.get("cHsxmCodeTo").toString().length())>0)
				temp+=" and isnull(va."+dm+",vv."+dm+") <= '"+ escapeSqlText(m.get("cHsxmCodeTo"))+"' ";
			}
		}
		// "join_items_vv2" is replaced first because "join_items" is a prefix of it; the other
		// order would leave a stray "_vv2" behind.
		if (init.contains("join_items_vv2"))init=init.replace("join_items_vv2", vv2items);
	
		init=init.replace("select_voucher_items", vitems);
        init=init.replace("select_items", sitems);
        init=init.replace("join_items", vvitems);
        init=init.replace("groupby_items", gitems);
        init=init.replace("where_items", temp);

     
        // Runs the assembled SQL with parameters taken from the bus.
        Eso eso = createSql(init).getEso(bus);
        List<Map> al = getDbService().executeQuery(eso);
        
        // Rows are keyed the same way getBal looks them up; rows with equal keys overwrite one
        // another, so the last row wins.
        for (Map list:al){
        	 initMap.put(getKey(list),list);
        }

	    
   }
	
	/**
	 * Returns the field itself, so callers see and can change the same map.
	 */
	public Map getInitSum2(){
		
		return initSumMap;
		
	}
	
	/**
	 * Builds initSumMap by summing the twelve year and month opening debit and credit columns over
	 * all initMap keys of each account. Every initMap row must hold these as non-null BigDecimals.
	 * Leaves acctCode set to the last account seen.
	 */
	public Map getInitSum(){
		
		Iterator  it = initMap.keySet().iterator();
			acctCode="";
			     while (it.hasNext()){
				    String key  = it.next().toString();
				    // Account code is the text before the first "%"; with the "%" kept in the
				    // prefix test below, "1122%..." does not match keys of account "11221".
				    String aC  = key.split("%")[0];
				    if (acctCode.length()==0||!acctCode.equals(aC)){
				    	acctCode=key.split("%")[0];
				    	// HashMap iteration order is arbitrary, so an account can come up again
				    	// after others; the containsKey test keeps it from being summed twice.
				    	if (!initSumMap.containsKey(acctCode)){
				    				iYearDebitInitAMT =BigDecimal.ZERO; 
				    			    iYearDebitInitAMT_F = BigDecimal.ZERO; 
				    			    iYearDebitInitQTY = BigDecimal.ZERO; 
				    			    iYearCreditInitAMT =BigDecimal.ZERO; 
				    			    iYearCreditInitAMT_F = BigDecimal.ZERO; 
				    			    iYearCreditInitQTY =BigDecimal.ZERO;
				    			    
				    			    iMonthDebitInitAMT =BigDecimal.ZERO; 
				    			    iMonthDebitInitAMT_F = BigDecimal.ZERO; 
				    			    iMonthDebitInitQTY = BigDecimal.ZERO; 
				    			    iMonthCreditInitAMT =BigDecimal.ZERO; 
				    			    iMonthCreditInitAMT_F = BigDecimal.ZERO; 
				    			    iMonthCreditInitQTY =BigDecimal.ZERO;
				    			    // e.g. keys "1122%01", "1122%02" and "2202%01" produce "1122"
				    			    // with the sum of the first two and "2202" with the third.
				    			    Iterator  it2 = initMap.keySet().iterator();
				    				while (it2.hasNext()){
				    					String key2  = it2.next().toString();
									    if (key2.startsWith(acctCode+"%")){
									    	iYearDebitInitAMT=iYearDebitInitAMT.add((BigDecimal)initMap.get(key2).get("iYearDebitInitAMT")); 
					    				    iYearDebitInitAMT_F=iYearDebitInitAMT_F.add((BigDecimal)initMap.get(key2).get("iYearDebitInitAMT_F")); 
					    				    iYearDebitInitQTY =iYearDebitInitQTY.add((BigDecimal)initMap.get(key2).get("iYearDebitInitQTY"));
					    				    
					    				    iYearCreditInitAMT =iYearCreditInitAMT.add((BigDecimal)initMap.get(key2).get("iYearCreditInitAMT")); 
					    				    iYearCreditInitAMT_F = iYearCreditInitAMT_F.add((BigDecimal)initMap.get(key2).get("iYearCreditInitAMT_F")); 
					    				    iYearCreditInitQTY =iYearCreditInitQTY.add((BigDecimal)initMap.get(key2).get("iYearCreditInitQTY"));
					    				    
					    				    iMonthDebitInitAMT =iMonthDebitInitAMT.add((BigDecimal)initMap.get(key2).get("iMonthDebitInitAMT")); 
					    				    iMonthDebitInitAMT_F = iMonthDebitInitAMT_F.add((BigDecimal)initMap.get(key2).get("iMonthDebitInitAMT_F")); 
					    				    iMonthDebitInitQTY =iMonthDebitInitQTY.add((BigDecimal)initMap.get(key2).get("iMonthDebitInitQTY"));
					    				    
					    				    iMonthCreditInitAMT =iMonthCreditInitAMT.add((BigDecimal)initMap.get(key2).get("iMonthCreditInitAMT")); 
					    				    iMonthCreditInitAMT_F = iMonthCreditInitAMT_F.add((BigDecimal)initMap.get(key2).get("iMonthCreditInitAMT_F")); 
					    				    iMonthCreditInitQTY =iMonthCreditInitQTY.add((BigDecimal)initMap.get(key2).get("iMonthCreditInitQTY"));
									    }
				    				}
				    				Map initSum = new HashMap();
		    	    	
					    			    initSum.put("iYearDebitInitAMT",iYearDebitInitAMT); 
									    initSum.put("iYearDebitInitAMT_F",iYearDebitInitAMT_F); 
									    initSum.put("iYearDebitInitQTY",iYearDebitInitQTY);
									    
									    initSum.put("iYearCreditInitAMT",iYearCreditInitAMT); 
									    initSum.put("iYearCreditInitAMT_F",iYearCreditInitAMT_F); 
									    initSum.put("iYearCreditInitQTY",iYearCreditInitQTY);
									    
									   
									    initSum.put("iMonthDebitInitAMT",iMonthDebitInitAMT); 
									    initSum.put("iMonthDebitInitAMT_F",iMonthDebitInitAMT_F); 
									    initSum.put("iMonthDebitInitQTY",iMonthDebitInitQTY);
									    
									    initSum.put("iMonthCreditInitAMT",iMonthCreditInitAMT); 
									    initSum.put("iMonthCreditInitAMT_F",iMonthCreditInitAMT_F); 
									    initSum.put("iMonthCreditInitQTY",iMonthCreditInitQTY);
				    		    	   initSumMap.put(acctCode, initSum);
				    			    
				    	}else{continue;}
				    }else{continue;}
			     }
			return initSumMap;
	}
	
	/**
	 * Fills the detail SQL's placeholders and appends ORDER BY; when no item types are present,
	 * the SQL comes back unchanged, with no period, item or account conditions.
	 */
	public String getSql(String sql,DataMsgBus bus){
		String items="";
		String groupby="";
	    String temp = "";
	    String mc= "";
		String dm= "";
		String period="";
		String acctCodeTemp = "";
		// Comma-separated account codes; empty entries are skipped.
		String acctCodes[] = colaccts.split(",");
		if (radio.equals("byPeriod")){
			// Period range: (year = sYear and month >= sMonth or year > sYear) and (year = eYear
			// and month <= eMonth or year < eYear); e.g. month 11 of year Y to month 2 of year Y+1
			// covers months 11 and 12 of Y and months 1 and 2 of Y+1.
			period=" and ((iYear='"+escapeSqlText(sYear)+"' and iMonth>='"+escapeSqlText(sMonth)+"') or iYear>'"+escapeSqlText(sYear)+"') and ((iYear='"+escapeSqlText(eYear)+"' and iMonth<='"+escapeSqlText(eMonth)+"') or iYear<'"+escapeSqlText(eYear)+"')";
		}else{
			// The end date is compared as yyyy-mm-dd text, so vouchers at any time on endDate are
			// included.
			period=" and dVouDate>='"+escapeSqlText(startDate)+"' and convert(varchar(100),dVouDate,23)<='"+escapeSqlText(endDate)+"'";
		}
		if (hsxm!=null&&hsxm.size()>0){
			for (Map m:hsxm){
			if (m.get("assisttype").toString().equals("0"))continue;
			String hsxmlx = (String) m.get("cHsxmFName");
			String mc1= "";
			String dm1= "";
			mc1 = hsxmlx.replace("GUID", "Name");
			dm1 = hsxmlx.replace("GUID", "Code");
			items+=","+dm1+","+mc1;
			// groupkey concatenates the code columns with "%", e.g. cDeptCode+'%'+cProjCode+'%',
			// giving one group value per item combination for the item subtotal level.
			if (groupby.length()==0)groupby=groupby+dm1+"+'%'";
			else groupby=groupby+"+"+dm1+"+'%'";
			if (bus.getString(dm1)!=null&&bus.getString(dm1).length()>0&&!bus.getString(dm1).equals("----"))
				temp+=" and "+dm1+">= '"+ escapeSqlText(bus.getString(dm1))+"'";
				else if ("----".equals(bus.getString(dm1))&&m.get("cHsxmCode")!=null&&(m.get("cHsxmCode").toString().length())>0)
					temp+=" and "+dm1+">= '"+ escapeSqlText(m.get("cHsxmCode"))+"'";
			if (bus.getString(dm1+"To")!=null&&bus.getString(dm1+"To").length()>0&&!bus.getString(dm1+"To").equals("----"))
				temp+=" and "+dm1+"<= '"+ escapeSqlText(bus.getString(dm1+"To"))+"' ";
				else if ("----".equals(bus.getString(dm1+"To"))&&m.get("cHsxmCodeTo")!=null&&(m.get("cHsxmCodeTo").toString().length())>0)
					temp+=" and "+dm1+"<= '"+ escapeSqlText(m.get("cHsxmCodeTo"))+"' ";
			}
			
			for (String value :acctCodes){
				if (value!=null&&value.length()>0)
				acctCodeTemp+=" or acctCode ='"+escapeSqlText(value)+"'";
			}
			// The leading "or" is dropped, e.g. "1122,2202" gives " and ( acctCode ='1122' or
			// acctCode ='2202') ".
			if (acctCodeTemp.length()>0){
				acctCodeTemp=acctCodeTemp.replaceFirst("or", "");
				temp+=" and ("+acctCodeTemp+") ";
			}
			// Sort order follows the nesting of the subtotal levels chosen in doSubmitAction, with
			// year and month first unless allPeriodTotal is set. Ties break on voucher date, the
			// voucher code text up to "-", and vcode cast to int, so vcode must be numeric.
			if (allPeriodTotal!=null&&allPeriodTotal.equals("true")){
				if (byAcct!=null&&byAcct.equals("true")&&byAcctItem!=null&&byAcctItem.equals("true")){
					sql+=" order by acctCode"+items+",iYear,iMonth, convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int)"+"";
				}else if (byAcct!=null&&byAcct.equals("true")){
					sql+=" order by acctCode,iYear,iMonth, convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int)"+items+"";
				}else if(byAcctItem!=null&&byAcctItem.equals("true")){
					sql+=" order by "+items.replaceFirst(",", "")+",iYear,iMonth,convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int),acctCode";
				}else{
					
					sql+=" order by iYear,iMonth,convert(varchar(100),dVouDate,23), substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int),acctCode"+items+"";
				}
			}else{
				if (byAcct!=null&&byAcct.equals("true")&&byAcctItem!=null&&byAcctItem.equals("true")){
					sql+=" order by iYear,iMonth,acctCode"+items+", convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int)";
				}else if (byAcct!=null&&byAcct.equals("true")){
					sql+=" order by iYear,iMonth,acctCode, convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int)"+items+"";
				}else if(byAcctItem!=null&&byAcctItem.equals("true")){
					sql+=" order by iYear,iMonth"+items+", convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int),acctCode";
				}else{
					
					sql+=" order by iYear,iMonth, convert(varchar(100),dVouDate,23),substring(voucherCode,1,charindex('-',voucherCode)),cast(vcode as int),acctCode"+items+"";
				}
			}
			
			
			// select_items becomes the item code and name columns plus the groupkey expression;
			// the conditions and the period are spliced in as raw text.
			sql=sql.replace("select_items",items+","+groupby +" as groupkey");
			sql=sql.replace("select_conditions",temp);
			sql=sql.replace("period_conditions",period);
			
		}
		return sql;
		
	}

	
	/**
	 * Rebuilds the "items" layout and itemNames from hsxm, with one from/to combo pair per item
	 * type.
	 */
	private void updateHsxmLayout(DataMsgBus bus) {
		layout=new BandLayout();
		layout.setName("items");
		itemNames="";
		String key = "";
		for (Map m:hsxm){
			if (m.get("assisttype").toString().equals("0"))continue;
			String hsxmlx = (String) m.get("cHsxmlx");
			
			// Code column name, also used as the bus key of the from value; the to value uses the
			// same name plus "To".
			String dm= ((String) m.get("cHsxmFName")).replace("GUID", "Code");
			Object filter = m.get("cRemark");
			if (itemNames.length()>0)itemNames+=",";
			itemNames+=dm;
			
		       
			  String sqlTable = (String) m.get("cHsxmTName");
		      // Options are leaf, active codes from the type's table; cRemark is appended as a raw
		      // condition, and cHsxmCode/cHsxmCodeTo narrow the range.
		      String sql="select cCode code, cName name from "+sqlTable+" where iLeaf='1' and iStatus=1";
		      if (filter!=null&&filter.toString().length()>0){
		    	  sql+=" and "+filter.toString();
		      }
		      if (m.get("cHsxmCode")!=null&&m.get("cHsxmCode").toString().length()>0){
		    	  sql+=" and cCode >= '"+escapeSqlText(m.get("cHsxmCode"))+"'" ;
		      }
		      if (m.get("cHsxmCodeTo")!=null&&m.get("cHsxmCodeTo").toString().length()>0){
		    	  sql+=" and cCode <= '"+escapeSqlText(m.get("cHsxmCodeTo"))+"'" ;
		      }
		      sql+=" order by cCode";
		      SqlInfo si = new SqlInfo(sql);
		      List<Map> options = getDbService().getListResult(si.getRawSql(), new Object[]{});
		      // Empty from/to values on the bus default to the first and last codes, so by default
		      // a query covers the whole code range.
		      if (options!=null&&options.size()>0){
		    	  if (bus.getString(dm)==null||bus.getString(dm).length()<=0)
		    	  bus.send(dm, options.get(0).get("code"));
		    	  
		    	  if (bus.getString(dm+"To")==null||bus.getString(dm+"To").length()<=0)
			    	  bus.send(dm+"To", options.get(options.size()-1).get("code"));  
		      }
		      
		      // "----" is put first only after the defaults are chosen, so it is never picked as a
		      // default; getSql and getAllInit read it as the type's own bounds.
		      Map m1 = new HashMap();
			  m1.put("code", "----");
			  m1.put("name", "----");
			  options.add(0, m1);
		      Combox cmb = new Combox();
		      cmb.setAddnull("false");
 		      cmb.setName(dm);
 		      cmb.setCaption(hsxmlx);
 		      cmb.setLabelWidth("130px");
		      cmb.setWidth("170px");
 		      Combox.setStaticOptions(bus, cmb.getName(), options);
 		    
			  // The script reaches the form through the id stored earlier under "myformid".
			  cmb.setOnchange("PT.wid('"+bus.getString("myformid")+"').itemChanged();");
			  layout.addEntry(cmb);
			
			  Combox cmbo = new Combox();
			  cmbo.setAddnull("false");
	 		  cmbo.setName(dm+"To");
	 		  cmbo.setCaption("至");
	 		  cmbo.setLabelWidth("50px");
			  cmbo.setWidth("170px");
	 		  Combox.setStaticOptions(bus, cmbo.getName(), options);
	 	 	  cmbo.setOnchange("PT.wid('"+bus.getString("myformid")+"').itemChanged();");
	 	 	  cmbo.setInline(Inline.last);
			  layout.addEntry(cmbo);
	 	      
		}

		
	}
	
	
	public void createGrid(AbstractForm form, DataMsgBus bus) {
	}

	/**
	 * Doubles each single quote so the value fits inside a quoted SQL literal, e.g. a'b becomes
	 * a''b; null becomes the text "null".
	 */
	private static String escapeSqlText(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	/**
	 * Defines two grid columns per item type, code and name, labelled with the type caption and
	 * written through cmd, which must be set before this runs.
	 */
	private void createHsxmCols(){
		
		String key= "";
		String mc= "";
		String dm= "";
		for (Map m:hsxm){
			if (m.get("assisttype").toString().equals("0"))continue;
			String hsxmlx = (String) m.get("cHsxmlx");
			String hsxmlxfiled = (String) m.get("cHsxmFName");
			mc= hsxmlxfiled.replace("GUID", "Name");
			dm= hsxmlxfiled.replace("GUID", "Code");
			MCol col = new  MCol("assistgrid",dm);
			col.setLabel(hsxmlx+"编码");
			col.setWidth("80");
			col.setSort("false");
			cmd.defMCol(col);
			MCol col1 = new  MCol("assistgrid",mc);
			col1.setLabel(hsxmlx+"名称");
			col1.setWidth("80");
			col1.setSort("false");
			cmd.defMCol(col1);
		}
		
	}

}
