/*
 * Builds an account statement grid from bus filters and pushes it to the view. The five SqlInfo
 * fields must be set through setValue before doSubmitAction runs, because their raw SQL is read,
 * extended with an item filter and an order by, and executed there. The method first optionally
 * adds refer widgets for accounting items and narrows every later query to them. It then defines
 * the debit, credit and balance column groups, computes an opening-balance row in period mode, and
 * walks the statement rows keeping a signed running balance. Finally it lets SumRowPlugin insert
 * subtotal rows and fixes their balances, year totals and formatting.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.MCol;
import com.meltavan.platform.view.MatrixCmd;
import com.meltavan.platform.view.basicWidget.ReferEdit;
import com.meltavan.platform.view.layout.TableLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctcheck.util.UITools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcctStmtSearchPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Statement body query; its raw SQL must contain " from", since doSubmitAction splices extra
	 * columns in front of the first "from" and substring throws when indexOf returns -1.
	 */
	private SqlInfo siStmt;//表体
	/**
	 * First row must carry iUOForCur as an Integer and iBalanceDir as a Short; the latter becomes
	 * the sign multiplier for every balance computed in doSubmitAction.
	 */
	private SqlInfo siKm;//是否外币核算，余额方向
	/**
	 * Period-mode opening balance query; its first row becomes the opening row of the grid.
	 */
	private SqlInfo siInitBal;//期初余额
	/**
	 * Unchecked opening rows; each row needs iCheckAMT, iCheckAMT_F and iCheckAMTDir, which are
	 * folded into one opening row.
	 */
	private SqlInfo siuncheck_init;//未核对的期初
	/**
	 * Unchecked movement rows with the same columns as siuncheck_init; this query is run with "
	 * and iInitBalance=0 " appended.
	 */
	private SqlInfo siuncheck;//未核对的金额
	
	/**
	 * Maps a configured property name to the matching field by building a SqlInfo from the id in
	 * value; unknown names are ignored and a repeated name replaces the earlier query.
	 */
	public void setValue(String property,String value){
		if("siStmt".equals(property)){
			siStmt = this.createSqlWithId(value);
		}else if("siKm".equals(property)){
			siKm = this.createSqlWithId(value);
		}else if("siInitBal".equals(property)){
			siInitBal = this.createSqlWithId(value);
		}else if("siuncheck_init".equals(property)){
			siuncheck_init = this.createSqlWithId(value);
		}else if("siuncheck".equals(property)){
			siuncheck = this.createSqlWithId(value);
		}
	}
	
	/**
	 * Gatekeeper run before table and column names from the item list are concatenated into SQL
	 * text: true only for non-null, non-empty text whose every character is a letter or digit (any
	 * Unicode letter, per Character.isLetterOrDigit), '_' or '.'; e.g. "gl_item.cCode" passes, "a
	 * b" and "x;y" fail.
	 */
	private static boolean isSqlIdentifier(Object name){
		if(name==null){
			return false;
		}
		String s = name.toString();
		if(s.length()==0){
			return false;
		}
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(!Character.isLetterOrDigit(c)&&c!='_'&&c!='.'){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads filters from the bus, defines the grid columns, computes an opening row (period mode
	 * only), runs the statement query, accumulates running balances, adds subtotal rows and
	 * formats everything before updating the grid and header widgets.
	 */
	public void doSubmitAction(AbstractForm view,DataMsgBus bus){
		DbSvr dbService = this.getDbService();
		// Preference value passed as the format key for every foreign-currency amount, while local
		// amounts use "curr".
		String strDecInfo = Prefer.get("GL_Param_CurrDecLen");
		// Columns are defined on this matrix throughout the method, and flush() is called only
		// after the last one, just before the grid data is sent.
		MatrixCmd matrix= view.getMatrixCmd("stmtGrid",bus);
		List myList = null;
		Map myMap;
		
		//判断核算项目是否参照
		Map referMap = new HashMap();
		String cHsxmZWhere = "";

		String strFrom ="";
		String strCurrFrom ="";
		String pFrom = "";
		String pTo = "";
		String dTranDateFrom="";
		String dTranDateTo="";
		
		if(bus.getValue("cAcctName")!=null){
			strFrom = (String) bus.getValue("cAcctName");			
		}
		if(bus.getValue("cCurName")!=null){
			strCurrFrom = (String) bus.getValue("cCurName");			
		}
		// Each bound is labelled only when both its year and period are present, e.g. year 2024
		// and period 3 give "2024年第3期".
		if(bus.getValue("acctYear")!=null&&bus.getValue("acctPer")!=null){
			pFrom = (String)bus.getValue("acctYear")+"年第"+(String)bus.getValue("acctPer")+"期";
		}
		if(bus.getValue("acctYearTo")!=null&&bus.getValue("acctPerTo")!=null){
			pTo = (String)bus.getValue("acctYearTo")+"年第"+(String)bus.getValue("acctPerTo")+"期";
		}
		String strPeriod;
		// With neither bound the label is "全部"; with only one bound the other side is empty, e.g.
		// "2024年第3期至".
		if(pFrom.equals("")&&pTo.equals("")){
			strPeriod = "全部";
		}else{
			strPeriod = pFrom+"至"+pTo;
		}
	
		if(bus.getValue("dTranDate")!=null){
			dTranDateFrom = dTranDateFrom + (String)bus.getValue("dTranDate");
		}
		if(bus.getValue("dTranDateTo")!=null){
			dTranDateTo = dTranDateTo + (String)bus.getValue("dTranDateTo");
		}
		String strTranDate;
		if(dTranDateFrom.equals("")&&dTranDateTo.equals("")){
			strTranDate = "全部";
		}else{
			strTranDate = dTranDateFrom+"至"+dTranDateTo;
		}

		// Item branch: builds a four-column layout of refer widgets, one per item with a type, and
		// adds a filter for each item whose range holds a leaf code.
		if(bus.getValue("hsxm")!=null){//核算项目筛选
			List myHsxmList = (List)bus.getValue("hsxm");
			TableLayout calItemLayout = new TableLayout();
			calItemLayout.setName("calItemLayout");	
			calItemLayout.setGroupSize(4);
			
			for(int i=0;i<myHsxmList.size();i++){
				Map hsxmMap= (Map)myHsxmList.get(i);
				// Code column is derived from the GUID column name by replacing every "GUID" with
				// "Code", e.g. "cDeptGUID" becomes "cDeptCode".
				String hsxmCode = ((String)hsxmMap.get("cHsxmFName")).replace("GUID", "Code");
				// Items whose cHsxmlx is null or blank get no widget, no lookup and no filter.
				if(hsxmMap.get("cHsxmlx")!=null&&((String)hsxmMap.get("cHsxmlx")).trim().length()!=0){
					// An item failing the identifier check is skipped whole, so its names never
					// reach the SQL text below.
					if(!isSqlIdentifier(hsxmCode)||!isSqlIdentifier(hsxmMap.get("cHsxmTName"))){
						continue;
					}
					// Picks the lowest leaf code (iLeaf=1, order by code, top 1) between the
					// item's From and To codes; the {…From:cCode} and {…To:cCode} placeholders are
					// bound from the bus values sent next, which must happen before getEso(bus).
					SqlInfo myHsxmSql = new SqlInfo("select top 1 cCode as code,cName as name from "+hsxmMap.get("cHsxmTName")+" where cCode>={"+hsxmCode+"From:cCode} and cCode<={"+hsxmCode+"To:cCode} and iLeaf=1 order by code");
					bus.send(hsxmCode+"From",hsxmMap.get("cHsxmCode"));
					bus.send(hsxmCode+"To",hsxmMap.get("cHsxmCodeTo"));
					myList = dbService.executeQuery(myHsxmSql.getEso(bus));
					// The equality filter is added only when a leaf code exists; its {code}
					// placeholder is later bound from the bus value that the default step below or
					// the user supplies.
					if(myList!=null&&!myList.isEmpty()){
						cHsxmZWhere = cHsxmZWhere + " and "+hsxmCode+" = {"+hsxmCode+"}";
					}
					// Stored even when the lookup is empty, so the default loop below visits every
					// item that got a widget.
					referMap.put(hsxmCode,myList);
					ReferEdit tiles = UITools.createReferEdit(hsxmMap);
					tiles.setLabelWidth("80px");
					tiles.setRequire(true);
					calItemLayout.addEntry(tiles);
				}
			}
			// A submission with refresh equal to "true" leaves the existing item layout in place;
			// any other value rebuilds it.
			if(bus.getString("refresh")==null||!bus.getString("refresh").equals("true")){
				view.updateLayout("calItemLayout", calItemLayout, bus);
			}
			Iterator iter = referMap.entrySet().iterator();
			String myHsxmkey = "";
			List referList = null;
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry) iter.next(); 
				myHsxmkey = (String)entry.getKey();
				referList = (List)entry.getValue();
				Map setMap = new HashMap();
				// Only items without a bus value get a default: the first leaf code becomes both
				// the widget value and the bus value that binds the item's {code} filter
				// placeholder.
				if(bus.getValue(myHsxmkey)==null){
					if(referList.size()>0&&((Map)referList.get(0)).get("code")!=null){
						setMap.put("code", ((Map)referList.get(0)).get("code"));	
						setMap.put("name", ((Map)referList.get(0)).get("name"));
						setMap.put("value", ((Map)referList.get(0)).get("code"));
						view.updateWidgetValue(myHsxmkey,setMap,bus);	
						bus.send(myHsxmkey,((Map)referList.get(0)).get("code"));
					}	
					// Each change of the item widget re-runs this view's doRefresh; the handler is
					// registered whether or not a default was found.
					view.addEventToPageWidget(myHsxmkey, "dochange", "PT.wid('" + view.getId() +"').doRefresh();");
				} 
			}
		}
		int bIsQty_m = 0;
		int bIsForeCur_m = 0;
		Short iBalDir_m = (short)0;
		// Account flags: iUOForCur equal to 1 turns on the foreign-currency sub-columns; with no
		// row the direction stays 0, which makes every later running balance 0.
		myList = dbService.executeQuery(siKm.getEso(bus));
		if(myList != null && !myList.isEmpty()) {
			bIsForeCur_m = ((Integer)((Map) myList.get(0)).get("iUOForCur")).intValue()==1?1:0;
			iBalDir_m = (Short)((Map) myList.get(0)).get("iBalanceDir");
		}
		
		// noTransfer, range and gatherByTranNo must be present, as equals is called on them
		// directly; any noTransfer value other than "false" clears iPost.
		String noTransfer = (String)bus.getValue("noTransfer");
		if(noTransfer.equals("false")){
			bus.send("iPost", 1);
		}else{
			bus.send("iPost", null);
		}
		String range = (String)bus.getValue("range");	
		// iCheck is bound to 0 only for the "noCheck" range and cleared otherwise.
		if(range.equals("noCheck")){
			bus.send("iCheck", 0);
		}else{
			bus.send("iCheck", null);
		}
		boolean bGatherByTransation = false;
		String strOrderBy ="";
		// In transaction mode rows are ordered by cTranNo so that rows of one transaction are
		// adjacent, which the per-transaction balance reset and the cTranNo-grouped sum rely on.
		if(((String)bus.getValue("gatherByTranNo")).equals("false")){
			strOrderBy =" order by iYear,iMonth,dTranDate,cTranNo";
		}else{
			strOrderBy = " order by cTranNo,dTranDate";
			bGatherByTransation = true;
		}

		// Each group's children are ordered quantity and unit price (when bIsQty_m is non-zero),
		// foreign amount (when the account is flagged), then local amount.
		MCol debitMCol = new MCol("stmtGrid","debit");
		debitMCol.setLabel("借方");
		debitMCol.setSort("false");
		List debitList = new ArrayList();
		if(bIsQty_m!=0){
			 MCol debitQtyMCol = new MCol("stmtGrid","iDebitQTY");
			 debitQtyMCol.setLabel("数量");
			 debitQtyMCol.setAlign("right");
			 debitQtyMCol.setSort("false");
			 debitList.add(debitQtyMCol);
			 MCol debitUNPRMCol = new MCol("stmtGrid","iDebitUNPR");
			 debitUNPRMCol.setLabel("单价");
			 debitUNPRMCol.setAlign("right");
			 debitUNPRMCol.setSort("false");
			 debitList.add(debitUNPRMCol);
		}
		if(bIsForeCur_m!=0){
			MCol iDebitAMT_FMCol = new MCol("stmtGrid","iDebitAMT_F");
			iDebitAMT_FMCol.setLabel("外币");
			iDebitAMT_FMCol.setAlign("right");
			iDebitAMT_FMCol.setSort("false");
			debitList.add(iDebitAMT_FMCol);
		}
		
		MCol iDebitAMTMCol = new MCol("stmtGrid","iDebitAMT");
		iDebitAMTMCol.setLabel("金额");
		iDebitAMTMCol.setAlign("right");
		iDebitAMTMCol.setSort("false");
		debitList.add(iDebitAMTMCol);
		debitMCol.setChildren(debitList); 
		matrix.defMCol(debitMCol); 
		
		MCol creditMCol = new MCol("stmtGrid","credit");
		creditMCol.setLabel("贷方");
		creditMCol.setSort("false");
		List creditList = new ArrayList();
		if(bIsQty_m!=0){
			 MCol creditQtyMCol = new MCol("stmtGrid","iCreditQTY");
			 creditQtyMCol.setLabel("数量");
			 creditQtyMCol.setAlign("right");
			 creditQtyMCol.setSort("false");
			 creditList.add(creditQtyMCol);
			 MCol creditUNPRMCol = new MCol("stmtGrid","iCreditUNPR");
			 creditUNPRMCol.setLabel("单价");
			 creditUNPRMCol.setAlign("right");
			 creditUNPRMCol.setSort("false");
			 creditList.add(creditUNPRMCol);
		}
		if(bIsForeCur_m!=0){
			MCol iCreditAMT_FMCol = new MCol("stmtGrid","iCreditAMT_F");
			iCreditAMT_FMCol.setLabel("外币");
			iCreditAMT_FMCol.setAlign("right");
			iCreditAMT_FMCol.setSort("false");
			creditList.add(iCreditAMT_FMCol);
		}
		
		MCol iCreditAMTMCol = new MCol("stmtGrid","iCreditAMT");
		iCreditAMTMCol.setLabel("金额");
		iCreditAMTMCol.setAlign("right");
		iCreditAMTMCol.setSort("false");
		creditList.add(iCreditAMTMCol);
		creditMCol.setChildren(creditList);
		matrix.defMCol(creditMCol);
		
		 // The balance group also holds the direction column, which receives the text 借, 贷 or 平
		 // computed below.
		 MCol balanceMCol = new MCol("stmtGrid","balance");
		 balanceMCol.setLabel("余额");
		 balanceMCol.setSort("false");
		 List balanceList = new ArrayList();
		 if(bIsQty_m!=0){
			 MCol balanceQtyMCol = new MCol("stmtGrid","iBalanceQTY");
			 balanceQtyMCol.setLabel("数量");
			 balanceQtyMCol.setAlign("right");
			 balanceQtyMCol.setSort("false");
			 balanceList.add(balanceQtyMCol);
			 MCol balancePriceMCol = new MCol("stmtGrid","iBalUNPR");
			 balancePriceMCol.setLabel("单价");
			 balancePriceMCol.setAlign("right");
			 balancePriceMCol.setSort("false");
			 balanceList.add(balancePriceMCol);
		 }
		 MCol balanceDirMCol = new MCol("stmtGrid","iBalanceDir");
		 balanceDirMCol.setLabel("方向");
		 balanceDirMCol.setAlign("center");
		 balanceDirMCol.setWidth("60");
		 balanceDirMCol.setSort("false");
		 balanceList.add(balanceDirMCol);
		 if(bIsForeCur_m!=0){
			 MCol balanceAMT_FMCol = new MCol("stmtGrid","iBalanceAMT_F");
			 balanceAMT_FMCol.setLabel("外币");
			 balanceAMT_FMCol.setAlign("right");
			 balanceAMT_FMCol.setSort("false");
			 balanceList.add(balanceAMT_FMCol);
		 }
		 MCol balanceAMTMCol = new MCol("stmtGrid","iBalanceAMT");
		 balanceAMTMCol.setLabel("金额");
		 balanceAMTMCol.setAlign("right");
		 balanceAMTMCol.setSort("false");
		 balanceList.add(balanceAMTMCol);
		 balanceMCol.setChildren(balanceList);
		 matrix.defMCol(balanceMCol);
		 
		 // Hidden columns keep the voucher GUID and the init-balance flag in each row without
		 // showing them.
		 MCol cVouGUIDMCol = new MCol("stmtGrid","cVouGUID");
		 cVouGUIDMCol.setHidden("true");
		 matrix.defMCol(cVouGUIDMCol);

		 MCol iInitBalanceMCol = new MCol("stmtGrid","iInitBalance");
		 iInitBalanceMCol.setHidden("true");
		 matrix.defMCol(iInitBalanceMCol);
 		
		 // Grand totals feed the 总计 row in transaction mode; the *_m values are the running
		 // balances carried from row to row.
		 BigDecimal bigTotalDebitQty = BigDecimal.valueOf(0);
		 BigDecimal bigTotalDebitPrice = BigDecimal.valueOf(0);
		 BigDecimal bigTotalDebit_F = BigDecimal.valueOf(0);
		 BigDecimal bigTotalDebit = BigDecimal.valueOf(0);
		 BigDecimal bigTotalCreditQty = BigDecimal.valueOf(0);
		 BigDecimal bigTotalCreditPrice = BigDecimal.valueOf(0);
		 BigDecimal bigTotalCreditF = BigDecimal.valueOf(0);
		 BigDecimal bigTotalCredit = BigDecimal.valueOf(0);
		 BigDecimal bigQtyBal_m = BigDecimal.valueOf(0);
		 BigDecimal bigPriceBal_m = BigDecimal.valueOf(0);
		 BigDecimal bigFBal_m = BigDecimal.valueOf(0);
		 BigDecimal bigTotalBal_m = BigDecimal.valueOf(0);
		 String strDC_Bal_m = "";
		 
		List datalist = new ArrayList();
		int iyear = 0,imonth = 0,eyear = 0,emonth = 0;
		long start;String sql;
		// These four bus values must hold integer text, or Integer.parseInt throws before any
		// statement query runs.
		iyear = Integer.parseInt(bus.getString("acctYear"));
		imonth = Integer.parseInt(bus.getString("acctPer"));
		eyear = Integer.parseInt(bus.getString("acctYearTo"));
		emonth = Integer.parseInt(bus.getString("acctPerTo"));
		
		// The opening row is built only in period mode; transaction mode starts each transaction
		// at zero instead.
		if(bGatherByTransation==false){
			if(range.equals("noCheck")){

				// Both unchecked queries are bound with myYearTo/myMonthTo equal to the start
				// period.
				bus.send("myYearTo", iyear);
				bus.send("myMonthTo", imonth);			
				String s=siuncheck.getRawSql();
				// Only the movement query gets " and iInitBalance=0 "; the init query gets just
				// the item filter.
				List uncheck_data=dbService.executeQuery(this.createSql(s+cHsxmZWhere+" and iInitBalance=0 ").getEso(bus));	
				
				String s2=siuncheck_init.getRawSql();
				List uncheck_init=dbService.executeQuery(this.createSql(s2+cHsxmZWhere).getEso(bus));	
				// Init rows are appended after movement rows so that both feed the same single
				// opening row.
				if(uncheck_init!=null&&uncheck_init.size()>0){
					if(uncheck_data==null) uncheck_data=new ArrayList();
					for (int i=0;i<uncheck_init.size();i++)
						uncheck_data.add(uncheck_init.get(i));
				}
				// All unchecked rows collapse into one map: each adds |iCheckAMT| times
				// iCheckAMTDir, e.g. rows (100, dir 1) and (-30, dir -1) give 100 - 30 = 70, so
				// only iCheckAMTDir sets the sign.
				if(uncheck_data!=null&&uncheck_data.size()>0){
					Map temp=new HashMap();
					for(Object o: uncheck_data){
						Map myMap1=(Map)o;
						if(temp.get("iBalanceAMT") !=null){
							BigDecimal b=(BigDecimal)temp.get("iBalanceAMT");
							temp.put("iBalanceAMT",b.add(((BigDecimal)myMap1.get("iCheckAMT")).abs().multiply(new BigDecimal(myMap1.get("iCheckAMTDir").toString()))));
						}else
							temp.put("iBalanceAMT",((BigDecimal)myMap1.get("iCheckAMT")).abs().multiply(new BigDecimal(myMap1.get("iCheckAMTDir").toString())));
							
						if(temp.get("iBalanceAMT_F") !=null){
							BigDecimal b=(BigDecimal)temp.get("iBalanceAMT_F");
							temp.put("iBalanceAMT_F",b.add(((BigDecimal)myMap1.get("iCheckAMT_F")).abs().multiply(new BigDecimal(myMap1.get("iCheckAMTDir").toString()))));
						}else
							temp.put("iBalanceAMT_F",((BigDecimal)myMap1.get("iCheckAMT_F")).abs().multiply(new BigDecimal(myMap1.get("iCheckAMTDir").toString())));

						// Quantity uses the account direction iBalDir_m and the absolute
						// debit-minus-credit difference, not iCheckAMTDir.
						if(bIsQty_m!=0){
							if(temp.get("iBalanceQTY") !=null){
								BigDecimal b=(BigDecimal)temp.get("iBalanceQTY");
								temp.put("iBalanceQTY",b.add(((BigDecimal)myMap1.get("iDebitQTY")).subtract((BigDecimal)myMap1.get("iCreditQTY")).abs().multiply(new BigDecimal(iBalDir_m))));
							}else
								temp.put("iBalanceQTY",((BigDecimal)myMap1.get("iDebitQTY")).subtract((BigDecimal)myMap1.get("iCreditQTY")).abs().multiply(new BigDecimal(iBalDir_m)));
						}
					}
					// datalist now holds exactly this one opening row.
					datalist.add(temp);
				}
				
				// From here on the main query excludes init-balance rows, which are already folded
				// into the opening row.
				cHsxmZWhere = cHsxmZWhere+" and iInitBalance=0 ";	
			}else{
				// The current month comes from a named query whose first row must provide iYear
				// and iMonth.
				Map curMonthMap = dbService.queryFirstRow("finance.gl.acctcheck.acctStmt_getCurMonth",new Object[]{});
				int year=Integer.parseInt(curMonthMap.get("iYear").toString());
				int month=Integer.parseInt(curMonthMap.get("iMonth").toString());
				
				// The opening balance is queried at the earlier of the start period and the
				// current month; e.g. current 2024-5 and start 2024-8 bind 2024 and 5.
				if((iyear<year)||(iyear==year&&imonth<=month)){
					bus.send("myYear", iyear);
					bus.send("myMonth", imonth);			
				}else{
					bus.send("myYear", year);
					bus.send("myMonth", month);	
				}		
				String s=siInitBal.getRawSql();
				
				// datalist is replaced by the query result; only its first row is used as the
				// opening row.
				datalist=dbService.executeQuery(this.createSql(s+cHsxmZWhere).getEso(bus));
				
				cHsxmZWhere = cHsxmZWhere+" and iInitBalance=0 ";

				// Only when noTransfer is exactly "true" and the start lies after the current
				// month is the opening rolled forward through the month before the start; e.g.
				// current 2024-5 and start 2024-8 add activity from 2024-5 to 2024-7.
				if(noTransfer.equals("true")){
					if(iyear >year||(iyear==year&&imonth>month)){
						bus.send("myYear", year);
						bus.send("myMonth", month);	
						bus.send("myYearTo", iyear);
						bus.send("myMonthTo", imonth-1);
						String strPlus = "";
						String strSql=siStmt.getRawSql();
						if(bIsQty_m!=0){
							strPlus = ", iDebitQTY, iCreditQTY, iUnitPrice";
						}	
						// Extra columns are spliced in before the first "from" and the rest is
						// taken from " from" on, then the item filter and ordering are appended.
						List myListRange=dbService.executeQuery(this.createSql(strSql.substring(0,strSql.indexOf("from")) 
								+ strPlus + strSql.substring(strSql.indexOf(" from"))+cHsxmZWhere+strOrderBy).getEso(bus));
						if(myListRange!=null&&myListRange.size()>0){
						// Movement is accumulated into the existing opening row, or into a new map
						// when the opening query returned nothing.
						Map temp;
							if(datalist !=null&&datalist.size()>0){
								temp=(Map)datalist.get(0);
							}else{
								temp=new HashMap();
							}
							for(Object o:myListRange){
								Map myMap1=(Map)o;				
								if(temp.get("iBalanceAMT") !=null){
									BigDecimal b=(BigDecimal)temp.get("iBalanceAMT");
									// Balance grows by (debit - credit) times the direction, while
									// the iYear* keys collect raw debit and credit sums used later
									// for the opening row display and the 本年累计 rows.
									temp.put("iBalanceAMT",b.add(((BigDecimal)myMap1.get("iDebitAMT")).subtract((BigDecimal)myMap1.get("iCreditAMT")).multiply(new BigDecimal(iBalDir_m))));
								}else
									temp.put("iBalanceAMT",((BigDecimal)myMap1.get("iDebitAMT")).subtract((BigDecimal)myMap1.get("iCreditAMT")).multiply(new BigDecimal(iBalDir_m)));
									
								if(temp.get("iBalanceAMT_F") !=null){
									BigDecimal b=(BigDecimal)temp.get("iBalanceAMT_F");
									temp.put("iBalanceAMT_F",b.add(((BigDecimal)myMap1.get("iDebitAMT_F")).subtract((BigDecimal)myMap1.get("iCreditAMT_F")).multiply(new BigDecimal(iBalDir_m))));
								}else
									temp.put("iBalanceAMT_F",((BigDecimal)myMap1.get("iDebitAMT_F")).subtract((BigDecimal)myMap1.get("iCreditAMT_F")).multiply(new BigDecimal(iBalDir_m)));
											
								
								if(temp.get("iYearDebitAMT") !=null){
									BigDecimal b=(BigDecimal)temp.get("iYearDebitAMT");
									temp.put("iYearDebitAMT",b.add((BigDecimal)myMap1.get("iDebitAMT")));
								}else
									temp.put("iYearDebitAMT",(BigDecimal)myMap1.get("iDebitAMT"));
									
								if(temp.get("iYearDebitAMT_F") !=null){
									BigDecimal b=(BigDecimal)temp.get("iYearDebitAMT_F");
									temp.put("iYearDebitAMT_F",b.add((BigDecimal)myMap1.get("iDebitAMT_F")));
								}else
									temp.put("iYearDebitAMT_F",(BigDecimal)myMap1.get("iDebitAMT_F"));
									
								if(temp.get("iYearCreditAMT") !=null){
									BigDecimal b=(BigDecimal)temp.get("iYearCreditAMT");
									temp.put("iYearCreditAMT",b.add((BigDecimal)myMap1.get("iCreditAMT")));
								}else
									temp.put("iYearCreditAMT",(BigDecimal)myMap1.get("iCreditAMT"));
									
								if(temp.get("iYearCreditAMT_F") !=null){
									BigDecimal b=(BigDecimal)temp.get("iYearCreditAMT_F");
									temp.put("iYearCreditAMT_F",b.add((BigDecimal)myMap1.get("iCreditAMT_F")));
								}else
									temp.put("iYearCreditAMT_F",(BigDecimal)myMap1.get("iCreditAMT_F"));
								
								if(bIsQty_m!=0){
									if(temp.get("iBalanceQTY") !=null){
										BigDecimal b=(BigDecimal)temp.get("iBalanceQTY");
										temp.put("iBalanceQTY",b.add(((BigDecimal)myMap1.get("iDebitQTY")).subtract((BigDecimal)myMap1.get("iCreditQTY")).multiply(new BigDecimal(iBalDir_m))));
									}else
										temp.put("iBalanceQTY",((BigDecimal)myMap1.get("iDebitQTY")).subtract((BigDecimal)myMap1.get("iCreditQTY")).multiply(new BigDecimal(iBalDir_m)));
									
									
									if(temp.get("iYearDebitQTY") !=null){
										BigDecimal b=(BigDecimal)temp.get("iYearDebitQTY");
										temp.put("iYearDebitQTY",b.add((BigDecimal)myMap1.get("iDebitQTY")));
									}else
										temp.put("iYearDebitQTY",(BigDecimal)myMap1.get("iDebitQTY"));
											
									if(temp.get("iYearCreditQTY") !=null){
										BigDecimal b=(BigDecimal)temp.get("iYearCreditQTY");
										temp.put("iYearCreditQTY",b.add((BigDecimal)myMap1.get("iCreditQTY")));
									}else
										temp.put("iYearCreditQTY",(BigDecimal)myMap1.get("iCreditQTY"));
								}
							}
							// The accumulated map becomes, or replaces, the first opening row.
							if(datalist.isEmpty()){
								datalist.add(temp);
							}else{
								datalist.set(0, temp);
							}
						}					
					}
				}				
			}
			//构造期初样本
			
			if(datalist !=null&&!datalist.isEmpty()){
				// Balances are read signed, before the abs below, and seed the running balances of
				// the statement loop.
				myMap = (Map)datalist.get(0);
				bigFBal_m = (BigDecimal)myMap.get("iBalanceAMT_F");
				bigTotalBal_m = (BigDecimal)myMap.get("iBalanceAMT");
				// The label comes from the foreign balance times the direction: with direction -1
				// a stored 300 gives -300, so 贷; positive gives 借; zero gives 平.
				if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))>0){
					strDC_Bal_m = "借";
				}else if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))<0){
					strDC_Bal_m = "贷";
				}else{
					strDC_Bal_m ="平";
				}
				myMap.put("cSummary", "期初余额");
				myMap.put("iBalanceAMT_F",  bigFBal_m.abs());
				myMap.put("iBalanceAMT", bigTotalBal_m.abs());
				
				if(bIsQty_m!=0){
					// Unit price = foreign balance / quantity, rounded half up at the dividend's
					// scale, and is left unchanged when the quantity is zero.
					if(bigQtyBal_m.compareTo(new BigDecimal(0)) != 0){
						bigPriceBal_m = bigFBal_m.divide(bigQtyBal_m,BigDecimal.ROUND_HALF_UP);
					}
					myMap.put("iBalanceQTY", bigQtyBal_m.abs());
					myMap.put("iBalUNPR", bigPriceBal_m.abs());
				}
				myMap.put("iBalanceDir",strDC_Bal_m);
				// The opening row is dated at the start period whatever the query returned.
				myMap.put("iYear",iyear);
				myMap.put("iMonth",imonth);
			}else{
				// Without opening data a zero row labelled 平 is used, so the grid always starts
				// with an opening line in period mode.
				myMap = new HashMap();
				myMap.put("iYear",bus.getValue("acctYear"));
				myMap.put("iMonth",bus.getValue("acctPer"));
				myMap.put("iBalanceAMT_F", new BigDecimal(0));
				myMap.put("iBalanceAMT", new BigDecimal(0));
				myMap.put("cSummary", "期初余额");
				myMap.put("iBalanceDir","平");
				myMap.put("iDebitAMT_F", new BigDecimal(0));
				myMap.put("iDebitAMT", new BigDecimal(0));
				myMap.put("iCreditAMT_F", new BigDecimal(0));
				myMap.put("iCreditAMT", new BigDecimal(0));
				if(bIsQty_m!=0){
					myMap.put("iCreditQTY", new BigDecimal(0));
					myMap.put("iDebitQTY", new BigDecimal(0));
					myMap.put("iBalanceQTY", new BigDecimal(0));
					myMap.put("iBalUNPR", new BigDecimal(0));
				}
				datalist.add(myMap);
			}
			}
				// The main query covers the full requested range; these are re-sent because the
				// opening steps rebound them.
				bus.send("myYear",iyear);
				bus.send("myMonth",imonth);
				bus.send("myYearTo",eyear);
				bus.send("myMonthTo",emonth);	
			String strSum = "";
			String strPlus = "";
			String strSql=siStmt.getRawSql();
			if(bIsQty_m!=0){
				strPlus = ", iDebitQTY, iCreditQTY, iUnitPrice";
				strSum = "iDebitQTY;iCreditQTY;";
			}	
			// The same splice as in the roll-forward step, applied to the full range with the
			// final item filter and ordering.
			sql = (strSql.substring(0,strSql.indexOf("from")) + strPlus +  strSql.substring(strSql.indexOf(" from"))
					+cHsxmZWhere+strOrderBy);
			System.out.println(sql);
			List myStmtList=dbService.executeQuery(this.createSql(sql).getEso(bus));
			List resultList = new ArrayList();
			
			// strTranNo_Tmp is the previous row's cTranNo for reset detection; strTranNo is the
			// last detail cTranNo, given to subtotal rows.
			Object strTranNo_Tmp = null;//上一笔交易号
			Object strTranNo = null;//上一笔交易号
			start=System.currentTimeMillis();
			if(myStmtList!=null&&!myStmtList.isEmpty()){
					String myRange = (String)bus.getValue("range");

					for(int i=0;i<myStmtList.size();i++){
						myMap = (Map)myStmtList.get(i);
						if(bGatherByTransation){
							if(i>0){
								// A change of cTranNo (two nulls count as equal) resets the
								// running balances, so each transaction's balance starts at zero.
								if((myMap.get("cTranNo")==null&&strTranNo_Tmp!=null)||(myMap.get("cTranNo")!=null&&strTranNo_Tmp==null)||(myMap.get("cTranNo")!=null&&strTranNo_Tmp!=null&&!myMap.get("cTranNo").equals(strTranNo_Tmp))){
									bigFBal_m = BigDecimal.valueOf(0);
									bigTotalBal_m = BigDecimal.valueOf(0);
									if(bIsQty_m!=0){
										bigQtyBal_m = BigDecimal.valueOf(0);
										bigPriceBal_m = BigDecimal.valueOf(0);
									}
								}	
							}
							strTranNo_Tmp = myMap.get("cTranNo");
						}

						// In the unchecked range the check amount goes to the debit side when
						// iBalDir is "1" and to the credit side for any other value, with the
						// other side zeroed.
						if(myRange.equals("noCheck")){
							if(myMap.get("iBalDir").toString().equals("1")){
								myMap.put("iDebitAMT_F", myMap.get("iCheckAMT_F"));
								myMap.put("iDebitAMT", myMap.get("iCheckAMT"));
								myMap.put("iCreditAMT_F", new BigDecimal(0));
								myMap.put("iCreditAMT", new BigDecimal(0));
							}else{
								myMap.put("iCreditAMT_F", myMap.get("iCheckAMT_F"));
								myMap.put("iCreditAMT", myMap.get("iCheckAMT"));								
								myMap.put("iDebitAMT_F", new BigDecimal(0));
								myMap.put("iDebitAMT", new BigDecimal(0));
								
							}
						}
						bigTotalDebit_F = bigTotalDebit_F.add((BigDecimal)myMap.get("iDebitAMT_F"));
						bigTotalDebit = bigTotalDebit.add((BigDecimal)myMap.get("iDebitAMT"));
						bigTotalCreditF = bigTotalCreditF.add((BigDecimal)myMap.get("iCreditAMT_F"));
						bigTotalCredit = bigTotalCredit.add((BigDecimal)myMap.get("iCreditAMT"));
						
						// Running balance = previous + (debit - credit) × direction; e.g.
						// direction 1, opening 500, debit 200 gives 700 (借); direction -1 with
						// credit 300 from zero gives 300, labelled 贷.
						bigTotalBal_m = bigTotalBal_m.add((((BigDecimal)myMap.get("iDebitAMT")).subtract((BigDecimal)myMap.get("iCreditAMT"))).multiply(new BigDecimal(iBalDir_m)));
						bigFBal_m = bigFBal_m.add((((BigDecimal)myMap.get("iDebitAMT_F")).subtract((BigDecimal)myMap.get("iCreditAMT_F"))).multiply(new BigDecimal(iBalDir_m)));			

						if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))>0){
							strDC_Bal_m = "借";
						}else if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))<0){
							strDC_Bal_m = "贷";
						}else{
							strDC_Bal_m="平";
						}
						if(bIsQty_m!=0){
							bigTotalDebitQty =	bigTotalDebitQty.add((BigDecimal)myMap.get("iDebitQTY"));
							bigTotalCreditQty = bigTotalCreditQty.add((BigDecimal)myMap.get("iCreditQTY"));
							bigQtyBal_m = bigQtyBal_m.add((((BigDecimal)myMap.get("iDebitQTY")).subtract((BigDecimal)myMap.get("iCreditQTY"))).multiply(new BigDecimal(iBalDir_m)));
							// A row's iUnitPrice is taken as the debit or credit price only when
							// that row has a non-zero foreign amount on that side; otherwise the
							// last price is kept.
							if(((BigDecimal)myMap.get("iDebitAMT_F")).compareTo(new BigDecimal(0))!=0){
								bigTotalDebitPrice = (BigDecimal)myMap.get("iUnitPrice"); 
							}
							if(((BigDecimal)myMap.get("iCreditAMT_F")).compareTo(new BigDecimal(0))!=0){
								bigTotalCreditPrice = (BigDecimal)myMap.get("iUnitPrice");				
							}
							if(bigQtyBal_m.compareTo(new BigDecimal(0))!=0){
								bigPriceBal_m = bigFBal_m.divide(bigQtyBal_m,BigDecimal.ROUND_HALF_UP);
							}
							myMap.put("iDebitUNPR", bigTotalDebitPrice);
							myMap.put("iCreditUNPR", bigTotalCreditPrice);
							myMap.put("iBalanceQTY", bigQtyBal_m.abs());
							myMap.put("iBalUNPR", bigPriceBal_m.abs());
						}
						
						// Dates are passed through OutputFormatPlugin.doFormat with key "date"
						// before the sum step sees the rows.
						myMap.put("dTranDate", OutputFormatPlugin.doFormat(myMap.get("dTranDate"),"date"));
						myMap.put("dVouDate", OutputFormatPlugin.doFormat(myMap.get("dVouDate"),"date"));
						// Rows store absolute balances; the sign survives only in the direction
						// label.
						myMap.put("iBalanceDir",strDC_Bal_m);
						myMap.put("iBalanceAMT_F",  bigFBal_m.abs());
						myMap.put("iBalanceAMT", bigTotalBal_m.abs());
		
						}
					}
			System.out.println("处理查询结果:"+(System.currentTimeMillis()-start)+"ms");
			
					start=System.currentTimeMillis();
					// Transaction mode inserts one 小计 per cTranNo; period mode inserts 本年累计 per
					// iMonth without rounding and mounts a second plugin for 本期合计.
					SumRowPlugin sum = new SumRowPlugin();
					SumRowPlugin sum1 = new SumRowPlugin();
					if(bGatherByTransation){
						sum.setGroupKey("cTranNo");
						sum.setValue("sum", strSum+"iDebitAMT_F;iDebitAMT;iCreditAMT_F;iCreditAMT");
						sum.setValue("cSummary", "小计");
					}else{
						sum.setGroupKey("iMonth");
						sum.setValue("sum", strSum+"iDebitAMT_F;iDebitAMT;iCreditAMT_F;iCreditAMT");
						sum.setValue("cSummary", "本年累计");
						sum.setRound(false);
				
						sum1.setGroupKey("iMonth");
						sum1.setValue("sum", strSum+"iDebitAMT_F;iDebitAMT;iCreditAMT_F;iCreditAMT");
						sum1.setValue("cSummary", "本期合计");
						sum.mountPlugin(sum1);
					}
					// The returned list, with subtotal rows inserted, replaces the statement rows.
					myStmtList = sum.doResult(bus, null, myStmtList);
					if(bGatherByTransation){
						// The grand-total balance is rebuilt from the grand totals, since the
						// running balances were reset per transaction; e.g. debit 1000 and credit
						// 400 with direction 1 give 600 (借).
						bigFBal_m = (bigTotalDebit_F.subtract(bigTotalCreditF)).multiply(new BigDecimal(iBalDir_m));
						bigTotalBal_m = (bigTotalDebit.subtract(bigTotalCredit)).multiply(new BigDecimal(iBalDir_m));
						bigQtyBal_m = (bigTotalDebitQty.subtract(bigTotalCreditQty)).multiply(new BigDecimal(iBalDir_m));
						if(bigQtyBal_m.compareTo(new BigDecimal(0))!=0){
							bigPriceBal_m = bigFBal_m.abs().divide(bigQtyBal_m,BigDecimal.ROUND_HALF_UP);
						}
						if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))>0){
							strDC_Bal_m = "借";
						}else if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))<0){
							strDC_Bal_m = "贷";
						}else{
							strDC_Bal_m="平";
						}
						
						// The 总计 row is formatted here in full and appended last, which is why the
						// loop below stops on it.
						myMap = new HashMap();
						myMap.put("cSummary", "总计");				
						myMap.put("iDebitQTY",OutputFormatPlugin.doFormat(bigTotalDebitQty,"qty"));
						myMap.put("iDebitUNPR", OutputFormatPlugin.doFormat(bigTotalDebitPrice,"price"));	
						myMap.put("iDebitAMT_F", OutputFormatPlugin.doFormat(bigTotalDebit_F,strDecInfo));
						myMap.put("iDebitAMT", OutputFormatPlugin.doFormat(bigTotalDebit,"curr"));
						myMap.put("iCreditQTY", OutputFormatPlugin.doFormat(bigTotalCreditQty,"qty"));
						myMap.put("iCreditUNPR", OutputFormatPlugin.doFormat(bigTotalCreditPrice,"price"));
						myMap.put("iCreditAMT_F", OutputFormatPlugin.doFormat(bigTotalCreditF,strDecInfo));
						myMap.put("iCreditAMT", OutputFormatPlugin.doFormat(bigTotalCredit,"curr"));
						myMap.put("iBalanceQTY",OutputFormatPlugin.doFormat(bigQtyBal_m,"qty"));
						myMap.put("iBalUNPR", OutputFormatPlugin.doFormat(bigPriceBal_m,"price"));
						myMap.put("iBalanceDir",strDC_Bal_m);
						myMap.put("iBalanceAMT_F", OutputFormatPlugin.doFormat(bigFBal_m.abs(),strDecInfo));
						myMap.put("iBalanceAMT",OutputFormatPlugin.doFormat(bigTotalBal_m.abs(),"curr"));
						myStmtList.add(myMap);	
					}
					System.out.println("分组合计:"+(System.currentTimeMillis()-start)+"ms");

					start=System.currentTimeMillis();

					// Values carried from the last detail row seen, which subtotal rows take as
					// their year, month, transaction and balance.
					Object iYear = null;
					Object iMonth = null;
					int myIYear = 0;
					int curIYear=0;
					Map yearMap = new HashMap();
					Map curyearMap = new HashMap();
					for(int j1=0;j1<myStmtList.size();j1++){
						myMap = (Map)myStmtList.get(j1);
						// The total row is already formatted, so the loop breaks before the
						// formatting step.
						if(myMap.get("cSummary")!=null&&((String)myMap.get("cSummary")).equals("总计")){
							myMap.put("_style", "background-color:#FFF7D6");
							break;
						}
						// A match is a cSummary equal to one of these three labels.
						if(myMap.get("cSummary")!=null&&((String)myMap.get("cSummary")).length()>0&&("本期合计".equals(myMap.get("cSummary"))||"本年累计".equals(myMap.get("cSummary"))||"小计".equals(myMap.get("cSummary")))){
							// A subtotal in transaction mode is tagged with the transaction number
							// of the detail row just above it.
							if(bGatherByTransation){
								myMap.put("cTranNo", strTranNo);
							}else{
								myMap.put("iYear", iYear);
								if(((String)myMap.get("cSummary")).equals("本期合计")){							
								myMap.put("iMonth", iMonth);
								}else if(((String)myMap.get("cSummary")).equals("本年累计")){
									// 跨年时扣减上一年的累计值
									if(Integer.parseInt(myMap.get("iYear")+"")!=curIYear){
										// Trace: 本年累计 rows for 2023-12 then 2024-1: at 2024-1
										// yearMap becomes the 2023-12 row and myIYear 2023, so
										// 2024-1 and each later 2024 row subtract the 2023-12
										// values.
										if(curIYear!=0) yearMap=curyearMap;
										myIYear=curIYear;
										curIYear=Integer.parseInt(myMap.get("iYear")+"");
									}
									
									if(Integer.parseInt(myMap.get("iYear")+"") != myIYear){
										if(myIYear!=0){
											// yearMap points at a row already processed by the
											// formatting step at the end of an earlier pass, so
											// its values are read through toString with commas
											// stripped before parsing.
											if((myMap.get("iDebitAMT")!=null)&&(yearMap.get("iDebitAMT") !=null))myMap.put("iDebitAMT",((BigDecimal)myMap.get("iDebitAMT")).subtract(new BigDecimal(yearMap.get("iDebitAMT").toString().replace(",", ""))));
											if((myMap.get("iDebitAMT_F")!=null)&&(yearMap.get("iDebitAMT_F") !=null))myMap.put("iDebitAMT_F",((BigDecimal)myMap.get("iDebitAMT_F")).subtract(new BigDecimal(yearMap.get("iDebitAMT_F").toString().replace(",", ""))));
											if((myMap.get("iDebitQTY")!=null)&&(yearMap.get("iDebitQTY") !=null))myMap.put("iDebitQTY",((BigDecimal)myMap.get("iDebitQTY")).subtract(new BigDecimal(yearMap.get("iDebitQTY").toString().replace(",", ""))));
											
											if((myMap.get("iCreditAMT") !=null)&&(yearMap.get("iCreditAMT") !=null))myMap.put("iCreditAMT",((BigDecimal)myMap.get("iCreditAMT")).subtract(new BigDecimal(yearMap.get("iCreditAMT").toString().replace(",", ""))));
											if((myMap.get("iCreditAMT_F") !=null)&&(yearMap.get("iCreditAMT_F") !=null))myMap.put("iCreditAMT_F",((BigDecimal)myMap.get("iCreditAMT_F")).subtract(new BigDecimal(yearMap.get("iCreditAMT_F").toString().replace(",", ""))));
											if((myMap.get("iCreditQTY") !=null)&&(yearMap.get("iCreditQTY") !=null))myMap.put("iCreditQTY",((BigDecimal)myMap.get("iCreditQTY")).subtract(new BigDecimal(yearMap.get("iCreditQTY").toString().replace(",", ""))));			
										}
										curIYear=Integer.parseInt(myMap.get("iYear")+"");
									}	
									
								// This row becomes yearMap at the next year change.
								curyearMap=myMap;
								// Year-to-date debit and credit gathered by the roll-forward step
								// are added to every 本年累计 row; without a roll-forward these keys
								// are absent and nothing is added.
								Map initMap = (Map)datalist.get(0);
								if(initMap.get("iYearDebitAMT") !=null){
									((Map)myStmtList.get(j1)).put("iDebitAMT",((BigDecimal)(((Map)myStmtList.get(j1)).get("iDebitAMT"))).add((BigDecimal)initMap.get("iYearDebitAMT")));
								}
								if(initMap.get("iYearDebitAMT_F") !=null){
									((Map)myStmtList.get(j1)).put("iDebitAMT_F",((BigDecimal)(((Map)myStmtList.get(j1)).get("iDebitAMT_F"))).add((BigDecimal)initMap.get("iYearDebitAMT_F")));
								}
								if(initMap.get("iYearCreditAMT") !=null){
									((Map)myStmtList.get(j1)).put("iCreditAMT",((BigDecimal)(((Map)myStmtList.get(j1)).get("iCreditAMT"))).add((BigDecimal)initMap.get("iYearCreditAMT")));
								}
	
								if(initMap.get("iYearCreditAMT_F") !=null){
									((Map)myStmtList.get(j1)).put("iCreditAMT_F",((BigDecimal)(((Map)myStmtList.get(j1)).get("iCreditAMT_F"))).add((BigDecimal)initMap.get("iYearCreditAMT_F")));
								}
								if(bIsQty_m!=0){
									if(initMap.get("iYearDebitQTY") !=null){
										((Map)myStmtList.get(j1)).put("iDebitQTY",((BigDecimal)(((Map)myStmtList.get(j1)).get("iDebitQTY"))).add((BigDecimal)initMap.get("iYearDebitQTY")));
									}
									if(initMap.get("iYearCreditQTY") !=null){
										((Map)myStmtList.get(j1)).put("iCreditQTY",((BigDecimal)(((Map)myStmtList.get(j1)).get("iCreditQTY"))).add((BigDecimal)initMap.get("iYearCreditQTY")));
									}	
								}									
								}
							}
							// 本年累计 rows share the yellow background of the total row; other
							// subtotals are blue.
							if(((String)myMap.get("cSummary")).equals("本年累计")){
								myMap.put("_style", "background-color:#FFF7D6");	
							}else{
								myMap.put("_style", "background-color:#E5F2F8");
							}
							// A subtotal in the first position has no detail row above it, so its
							// balance is computed from its own debit and credit sums.
							if(j1 == 0){
								bigTotalBal_m = ((BigDecimal)myMap.get("iDebitAMT")).subtract((BigDecimal)myMap.get("iCreditAMT")).multiply(new BigDecimal(iBalDir_m));
								bigFBal_m = ((BigDecimal)myMap.get("iDebitAMT_F")).subtract((BigDecimal)myMap.get("iCreditAMT_F")).multiply(new BigDecimal(iBalDir_m));
								if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))>0){
									strDC_Bal_m = "借";
								}else if((bigFBal_m.multiply(new BigDecimal(iBalDir_m))).compareTo(new BigDecimal(0))<0){
									strDC_Bal_m = "贷";
								}else{
									strDC_Bal_m="平";
								}

								if(bIsQty_m!=0){
									bigQtyBal_m = ((BigDecimal)myMap.get("iDebitQTY")).subtract((BigDecimal)myMap.get("iCreditQTY")).multiply(new BigDecimal(iBalDir_m));
									if(bigQtyBal_m.compareTo(new BigDecimal(0))!=0){
										bigPriceBal_m = bigFBal_m.abs().divide(bigQtyBal_m,BigDecimal.ROUND_HALF_UP);
									}
								}
							}
								
							// Subtotal rows show the balance carried from the preceding detail
							// row.
							myMap.put("iBalanceDir",strDC_Bal_m);
							myMap.put("iBalanceAMT_F",  bigFBal_m.abs());
							myMap.put("iBalanceAMT", bigTotalBal_m.abs());
							if(bIsQty_m!=0){
								myMap.put("iBalanceQTY",bigQtyBal_m.abs());
								myMap.put("iBalUNPR", bigPriceBal_m.abs());
							}
		
						}else{
							// Detail rows only update the carried values for the subtotal rows
							// that follow.
							iYear = myMap.get("iYear");
							iMonth = myMap.get("iMonth");
							strTranNo = myMap.get("cTranNo");
							bigTotalBal_m =  (BigDecimal)myMap.get("iBalanceAMT");	
							bigFBal_m = (BigDecimal)myMap.get("iBalanceAMT_F");
							strDC_Bal_m = (String)myMap.get("iBalanceDir");
							if(bIsQty_m!=0){
								bigQtyBal_m = (BigDecimal)myMap.get("iBalanceQTY");	
								bigPriceBal_m = (BigDecimal)myMap.get("iBalUNPR");
							}
						}
						//原默认格式设置
						myMap.put("iDebitAMT_F", OutputFormatPlugin.doFormat(myMap.get("iDebitAMT_F"),strDecInfo));
						// Every row up to 总计 is formatted, foreign amounts with the preference key
						// and local amounts with "curr".
						myMap.put("iDebitAMT", OutputFormatPlugin.doFormat(myMap.get("iDebitAMT"),"curr"));
						myMap.put("iCreditAMT_F", OutputFormatPlugin.doFormat(myMap.get("iCreditAMT_F"),strDecInfo));
						myMap.put("iCreditAMT", OutputFormatPlugin.doFormat(myMap.get("iCreditAMT"),"curr"));
						myMap.put("iBalanceAMT_F", OutputFormatPlugin.doFormat(myMap.get("iBalanceAMT_F"),strDecInfo));
						myMap.put("iBalanceAMT", OutputFormatPlugin.doFormat(myMap.get("iBalanceAMT"),"curr"));
						if(bIsQty_m!=0){
							myMap.put("iDebitQTY",OutputFormatPlugin.doFormat(myMap.get("iDebitQTY"),"qty"));
							// Both unit-price columns are formatted from the row's iUnitPrice.
							myMap.put("iDebitUNPR", OutputFormatPlugin.doFormat(myMap.get("iUnitPrice"),"price"));
							myMap.put("iCreditQTY", OutputFormatPlugin.doFormat(myMap.get("iCreditQTY"),"qty"));
							myMap.put("iCreditUNPR", OutputFormatPlugin.doFormat(myMap.get("iUnitPrice"),"price"));
							myMap.put("iBalanceQTY", OutputFormatPlugin.doFormat(myMap.get("iBalanceQTY"),"qty"));
							myMap.put("iBalUNPR", OutputFormatPlugin.doFormat(myMap.get("iBalUNPR"),"price"));
						}
					}
					// In period mode the opening row is formatted and shows year-to-date debit and
					// credit, or blanks when no roll-forward happened.
					if(!bGatherByTransation){
						myMap=(Map)datalist.get(0);
						myMap.put("iBalanceAMT_F", OutputFormatPlugin.doFormat(myMap.get("iBalanceAMT_F"),strDecInfo));
						myMap.put("iBalanceAMT", OutputFormatPlugin.doFormat(myMap.get("iBalanceAMT"),"curr"));
						if(myMap.get("iYearDebitAMT")!=null){
							myMap.put("iDebitAMT",OutputFormatPlugin.doFormat(myMap.get("iYearDebitAMT"),"curr"));
						}else{
							myMap.put("iDebitAMT",null);	
						}
						if(myMap.get("iYearDebitAMT_F")!=null){
							myMap.put("iDebitAMT_F",OutputFormatPlugin.doFormat(myMap.get("iYearDebitAMT_F"),strDecInfo));
						}else{
							myMap.put("iDebitAMT_F",null);
						}
						if(myMap.get("iYearCreditAMT")!=null){
							myMap.put("iCreditAMT",OutputFormatPlugin.doFormat(myMap.get("iYearCreditAMT"),"curr"));
						}else{
							myMap.put("iCreditAMT",null);
						}
						if(myMap.get("iYearCreditAMT_F")!=null){
							myMap.put("iCreditAMT_F",OutputFormatPlugin.doFormat(myMap.get("iYearCreditAMT_F"),strDecInfo));
						}else{
							myMap.put("iCreditAMT_F",null);
						}
						if(bIsQty_m!=0){
							myMap.put("iBalanceQTY", OutputFormatPlugin.doFormat(myMap.get("iBalanceQTY"),"qty"));
							if(myMap.get("iYearDebitQTY")!=null){
								myMap.put("iDebitQTY", OutputFormatPlugin.doFormat(myMap.get("iYearDebitQTY"),"qty"));
							}else{
								myMap.put("iDebitQTY",null);
							}
							if(myMap.get("iYearCreditQTY")!=null){
								myMap.put("iCreditQTY", OutputFormatPlugin.doFormat(myMap.get("iYearCreditQTY"),"qty"));
							}else{
								myMap.put("iCreditQTY",null);
							}
						}
						// The opening row is inserted at the top of the grid after all subtotal
						// processing, so it never joins a sum group.
						myStmtList.add(0,(Map)datalist.get(0));
						
					}
					System.out.println("设置格式:"+(System.currentTimeMillis()-start)+"ms");
		
		// Columns are flushed before the data and the header labels are sent to the view.
		matrix.flush();
		view.updateWidgetValue("stmtGrid", myStmtList, bus);
		// Header labels echo the account, currency, period and transaction-date filters built at
		// the start.
		view.updateWidgetValue("cAccount_m", strFrom,bus);
		view.updateWidgetValue("cCurName_m", strCurrFrom,bus);
		view.updateWidgetValue("cPeriod", strPeriod,bus);
		view.updateWidgetValue("dTranDate_m", strTranDate,bus);
	}
	
}
