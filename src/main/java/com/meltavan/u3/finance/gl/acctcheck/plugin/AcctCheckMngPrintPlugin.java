/*
 * Builds the rows for a printed reconciliation table. orderData runs the search SQL from siSearch,
 * optionally widened with extra code/name columns and code-range filters taken from the "hsxm"
 * list on the message bus, then reformats each row and appends a totals row. Rows are split by the
 * sign of their foreign amount times their direction into unchecked and checked amount columns,
 * and each row gets a balance-direction label. The overall balance comes from a second query,
 * siCntBal, which receives the same extra filters, so setValue must have supplied siSearch and
 * siCntBal before orderData runs.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AcctCheckMngPrintPlugin extends AbstractTablePrintPlugin {
	private SqlInfo siSearch;
	private SqlInfo siCntBal;
	private SqlInfo siPrecision;
	
    /**
     * Stores the SQL named by value in the field whose name matches key; any other key is ignored.
     * orderData dereferences siSearch and siCntBal, so both must be set first.
     */
    @Override
	public void setValue(String key, String value) {
		if("siSearch".equals(key)){
			this.siSearch = createSqlWithId(value);
		}else if("siCntBal".equals(key)){
			this.siCntBal = createSqlWithId(value);
		}else if("siPrecision".equals(key)){
			this.siPrecision = createSqlWithId(value);
		}
		
	}
    
    public List<Map> orgData(AbstractForm form, DataMsgBus msgBus){
    	DbSvr dbSvr = getDbService();
    	String lsCurrDecLen = Prefer.get("GL_Param_CurrDecLen");
    	SqlInfo info = siSearch.clone();
    	String lsHsxmFields = "";
    	String lsWhere = "";
    	String lsField = "";
    	String lsSql = info.getRawSql();
    	// The raw SQL must contain " order by", and later " from " and "order by"; a missing one
    	// makes indexOf return -1 and substring throw. orderBy keeps everything from that clause
    	// on, so it can be reattached after the new conditions.
    	String orderBy = lsSql.substring(lsSql.indexOf(" order by"));
    	if (msgBus.getValue("hsxm") != null ) {
    		List alHsxm = (List)msgBus.getValue("hsxm");
    		
    		String lsHsxmName = "";
    		String lsHsxmNameFrom = "";
    		String lsHsxmNameTo = "";
    		
    		Iterator iterator=alHsxm.iterator();
    		while( iterator.hasNext()){
				Map hsxmMap = (Map) iterator.next();
   				// Entries with a missing or blank cHsxmlx are skipped entirely; every other entry
   				// adds one display column and up to two range conditions.
   				if (hsxmMap.get("cHsxmlx") != null && ((String)hsxmMap.get("cHsxmlx")).trim().length() != 0) {
   					lsHsxmName = (String)hsxmMap.get("cHsxmlx");
   					
   					String GUID = (String)hsxmMap.get("cHsxmFName");
   					// cHsxmFName is spliced straight into SQL text, so it must be one word or two
   					// words joined by a dot, e.g. "a.cDeptGUID"; anything else throws before the
   					// SQL is touched.
   					if (!GUID.matches("\\w+(\\.\\w+)?")) {
   						throw new IllegalArgumentException("Invalid field name: cHsxmFName");
   					}
   					// Every GUID occurrence is swapped, so "a.cDeptGUID" yields Name "a.cDeptName"
   					// and Code "a.cDeptCode".
   					String Name = GUID.replace("GUID", "Name");
   					String Code = GUID.replace("GUID", "Code");
   					if (hsxmMap.containsKey("cHsxmName") && hsxmMap.get("cHsxmName") != null) {
   						lsHsxmNameFrom = (String)hsxmMap.get("cHsxmName");
   					}
   					if (hsxmMap.containsKey("cHsxmNameTo") && hsxmMap.get("cHsxmNameTo") != null) {
   						lsHsxmNameTo = (String)hsxmMap.get("cHsxmNameTo");
   					}
   					if(lsHsxmNameFrom.equals("") && lsHsxmNameTo.equals("")){
   						lsField += lsHsxmName + " 全部,";
   					}
   					else{
   						lsField += lsHsxmName + " " + lsHsxmNameFrom + " - " + lsHsxmNameTo + ",";
   					}
   					if (hsxmMap.get("cHsxmCode") != null && ((String)hsxmMap.get("cHsxmCode")).trim().length() > 0) {
   						// The bound is written as a {…} placeholder, e.g. " and a.cDeptCode>=
   						// {a.cDeptCode}", while the value itself is sent on the bus under that key
   						// instead of being written into the SQL.
   						lsWhere += " and " + Code + ">= {" + Code + "}";
						msgBus.send(Code, hsxmMap.get("cHsxmCode"));
   					}
   					if (hsxmMap.get("cHsxmCodeTo") != null && ((String)hsxmMap.get("cHsxmCodeTo")).trim().length() > 0) {
   						lsWhere += " and " + Code + "<= {" + Code + "To}";
						msgBus.send(Code + "To", hsxmMap.get("cHsxmCodeTo"));
   					}
   					
   					// Adds the code column plus a concatenated display column, e.g.
   					// "a.cDeptCode,'['+a.cDeptCode+'] '+ a.cDeptName as a.cDeptName", which shows
   					// as "[code] name".
   					lsHsxmFields += Code + ",'['+" + Code + "+'] '+ " + Name + " as " + Name + ",";
   				}
    		}
    		// The SQL is rebuilt only when at least one entry qualified; the trailing commas are
    		// dropped first.
    		if (lsHsxmFields.length() > 0) {
    		lsHsxmFields = lsHsxmFields.substring(0, lsHsxmFields.length() - 1);
    		lsField = lsField.substring(0, lsField.length() - 1);
    		
			// The new columns go just before from, and lsWhere goes just before the order by
			// clause. Because the appended text starts with " and", the text before order by must
			// already end in a condition it can extend.
			lsSql = lsSql.substring(0, lsSql.indexOf("from ")) + "," + lsHsxmFields + lsSql.substring(lsSql.indexOf(" from "), lsSql.indexOf("order by")) + lsWhere + orderBy;
    		}
		}
    	List<Map> list = dbSvr.executeQuery(createSql(lsSql).getEso(msgBus));
        if (list != null && !list.isEmpty()) {
            BigDecimal N_CHECKAMT = BigDecimal.ZERO;
            BigDecimal N_CHECKAMT_F = BigDecimal.ZERO;
            
            BigDecimal N_CHECKAMT_H = BigDecimal.ZERO;
            BigDecimal N_CHECKAMT_F_H = BigDecimal.ZERO;
            
            BigDecimal lnCheckAMT_J = BigDecimal.ZERO;
            BigDecimal lnCheckAMT_J_F = BigDecimal.ZERO;
            BigDecimal lnCheckBalAMT = BigDecimal.ZERO;
            BigDecimal lnCheckBalAMT_F = BigDecimal.ZERO;
            BigDecimal lnIBalanceDir = BigDecimal.ZERO;
            String lcCheckBalDir = "";
            
           for(Map map : list) {
               // iCheckAMTDir and iBalanceDir are cast to Short, so the query must return them
               // with that type or the cast fails.
               BigDecimal N_ICHECKAMTDIR = new BigDecimal(((Short)map.get("iCheckAMTDir")).shortValue());
        	   map.put("dCheckDate", OutputFormatPlugin.doFormat(map.get("dCheckDate"), "date"));
        	   map.put("dVouDate", OutputFormatPlugin.doFormat(map.get("dVouDate"), "date"));

                   // A row counts as unchecked only when iCheckAMT_F times the direction is
                   // strictly positive. For example, 100 with direction -1 gives -100, and a zero
                   // amount also fails, so such rows go to the checked (_H) columns.
                   if (((BigDecimal)map.get("iCheckAMT_F")).multiply(N_ICHECKAMTDIR).compareTo(new BigDecimal(0)) > 0) {
        			   N_CHECKAMT = N_CHECKAMT.add((BigDecimal)map.get("iCheckAMT"));
        			   N_CHECKAMT_F = N_CHECKAMT_F.add((BigDecimal)map.get("iCheckAMT_F"));
                       map.put("d_iCheckAMT", OutputFormatPlugin.doFormat((BigDecimal)map.get("iCheckAMT"), "curr"));
                       map.put("d_iCheckAMT_F", OutputFormatPlugin.doFormat((BigDecimal)map.get("iCheckAMT_F"), lsCurrDecLen));
        			}
                   else{
        			   N_CHECKAMT_H = N_CHECKAMT_H.add((BigDecimal)map.get("iCheckAMT"));
        			   N_CHECKAMT_F_H = N_CHECKAMT_F_H.add((BigDecimal)map.get("iCheckAMT_F"));
                       map.put("iCheckAMT_H", map.get("iCheckAMT"));
                       map.put("iCheckAMT_F_H", map.get("iCheckAMT_F"));
                       
                       map.put("d_iCheckAMT_H", OutputFormatPlugin.doFormat((BigDecimal)map.get("iCheckAMT"), "curr"));
                       map.put("d_iCheckAMT_F_H", OutputFormatPlugin.doFormat((BigDecimal)map.get("iCheckAMT_F"), lsCurrDecLen));
                       
                       // Clearing the raw amounts leaves a checked row with values only in its _H
                       // columns.
                       map.put("iCheckAMT", null);
                       map.put("iCheckAMT_F", null);
        			}
               
                   
                   // The balances are read here before the lines below overwrite them with
                   // formatted absolute strings. lnIBalanceDir keeps the last row's value for the
                   // totals row.
                   lnCheckBalAMT = (BigDecimal)map.get("iCheckBalAMT");
                   lnCheckBalAMT_F = (BigDecimal)map.get("iCheckBalAMT_F");
                   lnIBalanceDir = new BigDecimal(((Short)map.get("iBalanceDir")).shortValue());
                   // A balance of zero in both currencies at display precision gives "平".
                   // Otherwise the direction product decides: direction 1 times balance direction
                   // -1 gives -1, so the label is "贷".
                   if ( OutputFormatPlugin.compare(lnCheckBalAMT,Integer.valueOf(0),"curr") ==0 && OutputFormatPlugin.compare(lnCheckBalAMT_F, Integer.valueOf(0),lsCurrDecLen) == 0) {
           			lcCheckBalDir = "平";
       			} else if (N_ICHECKAMTDIR.multiply(lnIBalanceDir).compareTo(BigDecimal.ZERO) > 0) {
           			lcCheckBalDir = "借";
       			} else {
           			lcCheckBalDir = "贷";
		}
                   map.put("cBalanceDir", lcCheckBalDir);
                   map.put("iCheckBalAMT", OutputFormatPlugin.doFormat(((BigDecimal)map.get("iCheckBalAMT")).abs(), "curr"));
                   map.put("iCheckBalAMT_F", OutputFormatPlugin.doFormat(((BigDecimal)map.get("iCheckBalAMT_F")).abs(), lsCurrDecLen));
        		   }// end for
           
            SqlInfo lsSqlInfo1= siCntBal; 
               String lsSql1 = lsSqlInfo1.getRawSql();
               
               // siCntBal's raw SQL must contain ") vv". The same lsWhere is inserted just before
               // it, so the total balance covers the same filtered set, with its placeholders
               // filled from the same bus.
               SqlInfo lsSqlInfo = createSql(lsSql1.substring(0, lsSql1.indexOf(") vv")) + lsWhere + ") vv");
               
               List<Map> aryRet = dbSvr.executeQuery(lsSqlInfo.getEso(msgBus));
               // Only the first returned row is read; when no row comes back the balance is zero,
               // which yields "平".
               if(aryRet != null && !aryRet.isEmpty()){
               	Map retMap = aryRet.get(0);
               	lnCheckBalAMT = (BigDecimal) retMap.get("iCheckBalAMT") ;
               	lnCheckBalAMT_F = (BigDecimal) retMap.get("iCheckBalAMT_F") ;
       			
               }else{
               	lnCheckBalAMT = BigDecimal.ZERO;
       			lnCheckBalAMT_F = BigDecimal.ZERO;
               }
       		if (OutputFormatPlugin.compare(lnCheckBalAMT,Integer.valueOf(0),"curr") == 0 && OutputFormatPlugin.compare(lnCheckBalAMT_F,Integer.valueOf(0),lsCurrDecLen) == 0) {
       			lcCheckBalDir = "平";
       		} else if (OutputFormatPlugin.compare(lnCheckBalAMT.multiply(lnIBalanceDir),0,"curr") <=0 && OutputFormatPlugin.compare(lnCheckBalAMT_F.multiply(lnIBalanceDir),0,lsCurrDecLen) <=0){
       			lcCheckBalDir = "贷";
       		} else {
       			lcCheckBalDir = "借";
       		}
       		
               
               // The totals row holds the unchecked and checked sums, the absolute overall balance
               // and its label, with a background style, and is appended last.
               Map totalRow = new HashMap();
                  totalRow.put("checkbox",null);
                  totalRow.put("cSummary","合计");
                  
                  totalRow.put("d_iCheckAMT_F", OutputFormatPlugin.doFormat(N_CHECKAMT_F, lsCurrDecLen));
                  totalRow.put("d_iCheckAMT", OutputFormatPlugin.doFormat(N_CHECKAMT, "curr"));
                  
                  totalRow.put("d_iCheckAMT_F_H", OutputFormatPlugin.doFormat(N_CHECKAMT_F_H, lsCurrDecLen));
                  totalRow.put("d_iCheckAMT_H", OutputFormatPlugin.doFormat(N_CHECKAMT_H, "curr"));
                  
                  totalRow.put("iCheckBalAMT_F", OutputFormatPlugin.doFormat(lnCheckBalAMT_F.abs(), lsCurrDecLen));
                  totalRow.put("iCheckBalAMT", OutputFormatPlugin.doFormat(lnCheckBalAMT.abs(), "curr"));

                  totalRow.put("cBalanceDir", lcCheckBalDir);
                  totalRow.put("_style", "background-color:#FFF7D6");
                  list.add(totalRow);
               }// end if
               else {
            	   // When the query returns no rows, a single empty map is appended so the caller
            	   // still gets one row.
            	   list.add(new HashMap());
               }
        return list;
    }
}
