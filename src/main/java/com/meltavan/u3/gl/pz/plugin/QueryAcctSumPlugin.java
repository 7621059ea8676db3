/*
 * Builds a general-ledger account summary report and sends it back to the page as "queryResult".
 * It reads the filter values from the message bus and builds one shared SQL FROM/WHERE fragment.
 * For each account type, it runs grouped voucher-line queries and formats each detail row's
 * foreign amounts, quantities, rates and unit prices into two-line "debit/credit" text cells. It
 * then rolls those rows up to every chart account whose code is a prefix of the detail code. After
 * each type it appends a subtotal row, and after all types a grand-total row. Two maps keyed by
 * type index and row position ensure each detail row is counted once in the subtotal and once in
 * the grand total.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Form creation and submit both run the same query path, so the report is rebuilt from scratch
 * each time the page opens or is submitted.
 */
public class QueryAcctSumPlugin extends SqlPlugin implements FormCreateListener,
SubmitListener{
	/**
	 * Produces the result list in three stages: detail rows of one account type, then rolled-up
	 * rows for every matching chart account, then a subtotal for that type. After the type loop,
	 * it adds the grand total. Each call starts from empty lists and zero accumulators, so
	 * repeated calls do not carry state over.
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus pageMsg){
        // The native currency GUID is used later inside the detail query's CASE expressions.
        // Voucher lines in that currency get null foreign amounts. If no native currency row
        // exists, the GUID stays empty and the CASE compares against an empty string.
        Map rCurrency = getDbService().getOneRecorder("select cGUID from gl_currency where iNative=1");
        String sCurGUID ="" ;
		if (rCurrency != null) {
			sCurGUID = (rCurrency.get("cGUID") == null) ? "" : rCurrency.get("cGUID").toString();
		}
		// Each filter value becomes "" when absent from the bus. The checks below use length zero
		// to mean "not filtered".
		String iSYear= pageMsg.getValue("sYear")==null?"":pageMsg.getValue("sYear").toString();
		String iSMonth= pageMsg.getValue("sMonth")==null?"":pageMsg.getValue("sMonth").toString();
		String iEYear= pageMsg.getValue("eYear")==null?"":pageMsg.getValue("eYear").toString();
		String iEMonth= pageMsg.getValue("eMonth")==null?"":pageMsg.getValue("eMonth").toString();
		String minLever= pageMsg.getValue("minLevel")==null?"":pageMsg.getValue("minLevel").toString();
		String maxLever= pageMsg.getValue("maxLevel")==null?"":pageMsg.getValue("maxLevel").toString();
		String curGUID = pageMsg.getValue("curGUID")==null?"":pageMsg.getValue("curGUID").toString();
		String vouStatus = pageMsg.getValue("vouStatus")==null?"":pageMsg.getValue("vouStatus").toString();
		String creatorGUID = pageMsg.getValue("cCreatorGUID")==null?"":pageMsg.getValue("cCreatorGUID").toString();
		String showallvoutype = pageMsg.getValue("showallvoutype")==null?"":pageMsg.getValue("showallvoutype").toString();
		// Expected to be a list of maps with cVouTypeGUID, iVouMin and iVouMax. The cast fails
		// with ClassCastException if the bus holds any other type under this key.
		List vouTypegrid = (List)pageMsg.getValue("mygrid");
		// The buffer holds everything from FROM onward. Each later query prepends its own SELECT
		// and appends its own account-type subquery, GROUP BY and ORDER BY to this fragment.
		StringBuffer buffer=new StringBuffer();
		int totalQueryNum=0;
		buffer.append(" FROM V_GL_VoucherLine VL LEFT OUTER JOIN GL_Voucher V ON VL.cVouGUID=V.cGUID LEFT OUTER JOIN V_GL_ACCOUNT GA ON GA.CGUID=VL.CACCTGUID  LEFT OUTER JOIN GL_Currency gc on gc.cGUID=GA.cCurGUID WHERE V.iStatus=1");
		// The period filter applies only when all four parts are present. If any one is missing,
		// every period is included.
		if(iSYear.length()>0&&iSMonth.length()>0&&iEYear.length()>0&&iEMonth.length()>0)
		{
			// 拼接公用条件
			iSYear = sqlNumber(iSYear);
			// sqlNumber parses each value as a BigDecimal. Non-numeric input throws
			// NumberFormatException before any SQL runs.
			iSMonth = sqlNumber(iSMonth);
			iEYear = sqlNumber(iEYear);
			iEMonth = sqlNumber(iEMonth);
			// Four OR branches cover a year/month range. Example for 2022/11 to 2023/02: the third
			// branch picks 2022 months 11 and 12, the fourth picks 2023 months 1 and 2, and the
			// second covers whole years strictly between (none here). The first branch matters
			// only when the start and end years are equal.
			buffer.append(" and ((V.iYear=").append(iSYear).append(" and V.iYear=").append(iEYear)
					.append(" and V.iMonth >=").append(iSMonth).append(" and V.iMonth <=").append(iEMonth).append(") ");
			buffer.append(" or (V.iYear>").append(iSYear).append(" and V.iYear<").append(iEYear).append(") ");
			buffer.append(" or (V.iYear=").append(iSYear).append(" and V.iYear <").append(iEYear)
					.append(" and V.iMonth >=").append(iSMonth).append(") ");
			buffer.append(" or (V.iYear>").append(iSYear).append(" and V.iYear =").append(iEYear)
					.append(" and V.iMonth <=").append(iEMonth).append(")) ");
		}
		if(curGUID.length()>0)
		{
			// sqlText doubles single quotes, so the value stays inside the quoted literal.
			buffer.append(" and VL.cCurGUID='").append(sqlText(curGUID)).append("'");
		}
		if(vouStatus.length()>0)
		{
			// 1 keeps vouchers that have a poster GUID, 0 keeps those without one, and any other
			// number adds no condition. A non-numeric value throws NumberFormatException.
			if(Integer.parseInt(vouStatus)==1){
				buffer.append(" and (V.cPosterGUID is not null)");
			}
			if(Integer.parseInt(vouStatus)==0){
				buffer.append(" and (V.cPosterGUID is null)");
			}
		}
		if(creatorGUID.length()>0)
		{
			buffer.append(" and V.cCreatorGUID='").append(sqlText(creatorGUID)).append("'");
		}
		// Voucher type ranges are applied only when showallvoutype is the empty string and the
		// grid has at least one row. Each row restricts one voucher type to a code range, and the
		// code is cast to integer so "10" sorts after "9".
		if(showallvoutype.equals("")&&vouTypegrid!=null&&vouTypegrid.size()>0)
		{
			buffer.append(" and (");
			for(int i=0;i<vouTypegrid.size();i++)
			{
				Map map = (Map)vouTypegrid.get(i);
                // Only the first row omits the leading "or". Two rows give " and ( (type A range)
                // or (type B range))", so the ranges are joined by OR but AND-ed with the other
                // filters.
                if (i == 0) {
		        	 buffer.append(" (V.cVouTypeGUID='").append(sqlText(map.get("cVouTypeGUID")))
						.append("' and cast(V.cCode as integer)>=").append(sqlNumber(map.get("iVouMin")))
						.append(" and cast(V.cCode as integer)<=").append(sqlNumber(map.get("iVouMax")))
						.append(")");
		         } else {
		        	 buffer.append(" or (V.cVouTypeGUID='").append(sqlText(map.get("cVouTypeGUID")))
						.append("' and cast(V.cCode as integer)>=").append(sqlNumber(map.get("iVouMin")))
						.append(" and cast(V.cCode as integer)<=").append(sqlNumber(map.get("iVouMax")))
						.append(")");
		         }

			}
			buffer.append(")");			
		}
		
		// Account types ordered by code drive the outer loop. Each type's rolled-up rows and its
		// subtotal are appended to the result in this order.
		List accounttypelist = getDbService().getListResult("select cGUID,cCode,cName from gl_accounttype order by cCode");
		List accountGridList = new ArrayList();
		List listResult=new ArrayList();	
		// Chart accounts come from v_gl_account. iAssist is 1 when the account has contacts or
		// account items. The optional level bounds limit which accounts can appear as rolled-up
		// rows.
		String sqlfull = "select cGUID,cCode,cName,cCurGUID,cUOMGUID,Cur_cName,Uom_cName,cFullCode,iLevel,iLeaf,cAcctTypeGUID , case when (iContact=1 or iAcctItem=1) then 1 else 0 end as iAssist from v_gl_account where 1=1 ";
		if(minLever.length()>0)
		{
			sqlfull+=" and iLevel>="+sqlNumber(minLever);
		}
		if(maxLever.length()>0)
		{
			sqlfull+=" and iLevel<="+sqlNumber(maxLever);
		}
		// Ordering by code places a parent code such as "1002" before "100201", so rolled-up
		// parent rows precede their children in the output.
		sqlfull+=" order by cCode";

		List determinegrid =getDbService().getListResult(sqlfull);
		// The sub* accumulators hold one account type's subtotal and are reset at the top of each
		// type iteration. The total* accumulators run across all types for the grand-total row.
		BigDecimal subBalanceTD = new BigDecimal(0);
		BigDecimal subBalanceTCI = new BigDecimal(0);
		BigDecimal subBalanceDebitF = new BigDecimal(0);
		BigDecimal subBalanceCreditF = new BigDecimal(0);
		BigDecimal subBalanceDebitQ = new BigDecimal(0);
		BigDecimal subBalanceCreditQ = new BigDecimal(0);
		BigDecimal totalBalanceTD = new BigDecimal(0);
		BigDecimal totalBalanceTCI = new BigDecimal(0);
		BigDecimal totalBalanceDebitF = new BigDecimal(0);
		BigDecimal totalBalanceCreditF = new BigDecimal(0);
		BigDecimal totalBalanceDebitQ = new BigDecimal(0);
		BigDecimal totalBalanceCreditQ = new BigDecimal(0);
		// Both maps use the key "k_m" (type index and detail row position). subBalanceDMap is
		// recreated per type. balanceDMap collects every type's detail rows for the grand total.
		Map balanceDMap = new HashMap();
		Map subBalanceDMap = new HashMap();
		for(int k=0;k<accounttypelist.size(); k++){
			subBalanceTD = new BigDecimal(0);
			subBalanceTCI = new BigDecimal(0);
			subBalanceDebitF = new BigDecimal(0);
			subBalanceCreditF = new BigDecimal(0);
			subBalanceDebitQ = new BigDecimal(0);
			subBalanceCreditQ = new BigDecimal(0);
			subBalanceDMap = new HashMap();
			
			Map accountTypeI = (Map) accounttypelist.get(k);
			// A missing type row or missing cGUID yields "", which makes the account subquery
			// match only accounts with an empty type GUID.
			String strAcctTypeGUID = (accountTypeI == null) ? "" : (accountTypeI.get("cGUID") == null) ? "" : accountTypeI.get("cGUID").toString();
		
			// Rows are grouped per account and voucher-line currency, so one account can yield
			// several rows, one per currency. Zero sums become null so they display blank. Foreign
			// amounts are also null for native-currency lines.
			String sqlDetailData = "SELECT VL.cAcctGUID,VL.cAcctCode,iDebitQTY=SUM(VL.iDebitQTY),iCreditQTY=SUM(VL.iCreditQTY),GA.CNAME AS cAcctName,case sum(VL.iDebitAMT) when 0 then null when 0.0 then null when 0.00 then null else sum(VL.iDebitAMT) end AS iDebitAMT, case sum(VL.iCreditAMT) when 0 then null when 0.0 then null when 0.00 then null else sum(VL.iCreditAMT) end  AS iCreditAMT,iDebitAMT_F=case  when VL.cCurGUID='"+sCurGUID+"' then null when sum(VL.iDebitAMT_F)=0 then null when sum(VL.iDebitAMT_F)=0.0 then null when sum(VL.iDebitAMT_F)=0.00 then null else sum(VL.iDebitAMT_F) end,"
					+ "iCreditAMT_F=case when VL.cCurGUID='"+sCurGUID+"' then null when sum(VL.iCreditAMT_F)=0 then null when sum(VL.iCreditAMT_F)=0.0 then null when sum(VL.iCreditAMT_F)=0.00 then null else sum(VL.iCreditAMT_F) end, sum(VL.iDebitQTY) AS iDebitQTY, sum(VL.iCreditQTY) AS iCreditQTY, "
					+ "cOperator=case when gc.cOperator is null then null else gc.cOperator end "+buffer.toString()
					+ " and VL.cAcctGUID in(select cGUID from gl_account where cAcctTypeGUID='"+strAcctTypeGUID+"'";
			
			// The leading ")" closes the IN subquery opened at the end of sqlDetailData.
			List typeAccountList = getDbService().getListResult(sqlDetailData+") group by VL.cAcctGUID,VL.cAcctCode,VL.cCurGUID,GA.CNAME,GA.Cur_cName,GA.Uom_cName,gc.cOperator order by VL.cAcctCode");
			String sqlData = "SELECT VL.cAcctGUID,GA.Cur_cName,GA.Uom_cName"+buffer.toString()
					+ " and VL.cAcctGUID in(select cGUID from gl_account where cAcctTypeGUID='"+strAcctTypeGUID+"'";
			// Uses the same fragment, GROUP BY and ORDER BY as the detail query, so row n here
			// lines up with row n of typeAccountList. The loop below reads Cur_cName and Uom_cName
			// by index n, relying on that alignment.
			List amtFslListL=getDbService().getListResult(sqlData+") group by VL.cAcctGUID,VL.cAcctCode,VL.cCurGUID,GA.CNAME,GA.Cur_cName,GA.Uom_cName,gc.cOperator order by VL.cAcctCode");
			String iRateSql = "SELECT VL.cAcctGUID,VL.iCurRate,VL.iUnitPrice,GA.Cur_cName"+buffer.toString()
					+ " and VL.cAcctGUID in(select cGUID from gl_account where cAcctTypeGUID='"+strAcctTypeGUID+"'";
			getDbService().getListResult(iRateSql+") group by VL.cAcctGUID,VL.cAcctCode,VL.cCurGUID,VL.iDebitQTY,VL.iCreditQTY,GA.CNAME,GA.Cur_cName,VL.iCurRate,VL.iUnitPrice,GA.Uom_cName order by VL.cAcctCode");
			// For each detail row, builds iAMT_FSL and iRate_FDJ. iAMT_FSL has the foreign
			// debit/credit on one line and the quantity debit/credit on the next. iRate_FDJ has
			// the exchange rate on one line and the unit price on the next.
			for(int n = 0;n<typeAccountList.size();n++){
				Map typeAccountI = new HashMap();
				typeAccountI = (Map)typeAccountList.get(n);
				String amt="";
				String rate="";
				if(typeAccountI.get("iDebitAMT_F")!=null)
				{
					// The loop strips trailing zeros but stops at ".0", and the next step removes
					// ".0". Example: "12.500" becomes "12.5", and "100.00" becomes "100.0" and
					// then "100".
					amt+=typeAccountI.get("iDebitAMT_F").toString();
					while(amt.endsWith("0")){
						if(!amt.endsWith(".0") && !"0".equals(amt)){
							amt=amt.substring(0, amt.length()-1);
						}else{
							break;
						}
					}
					if(amt.endsWith(".0")){
						amt=amt.substring(0, amt.length() - 2);
					}
					// Appends the currency name from the aligned row, so the text reads like
					// "12.5" followed by the currency name.
					amt+=((Map)amtFslListL.get(n)).get("Cur_cName").toString();
				}
				// When there is no foreign debit, the debit side shows "0" so the cell keeps its
				// "debit/credit" shape.
				if("".equals(amt)){
					amt="0";
				}
				while(amt.endsWith("0")){
					if(!amt.endsWith(".0") && !"0".equals(amt)){
						amt=amt.substring(0, amt.length()-1);
					}else{
						break;
					}
				}
				if(amt.endsWith(".0")){
					amt=amt.substring(0, amt.length() - 2);
				}
				// The slash separates debit from credit. The credit side is appended only when a
				// foreign credit exists.
				amt+="/";
				if(typeAccountI.get("iCreditAMT_F")!=null)
				{
					String tempString= typeAccountI.get("iCreditAMT_F").toString();
					while(tempString.endsWith("0")){
						if(!tempString.endsWith(".0") && !"0".equals(tempString)){
							tempString=tempString.substring(0, tempString.length()-1);
						}else{
							break;
						}
					}
					if(tempString.endsWith(".0")){
						tempString=tempString.substring(0, tempString.length() - 2);
					}
					amt+=tempString+((Map)amtFslListL.get(n)).get("Cur_cName").toString();
				
				}
				// An empty credit side becomes "0". For example, "12.5USD/" becomes "12.5USD/0".
				// The guard "/0" in the next loop stops that placeholder zero from being trimmed.
				while(amt.endsWith("/")){
					if(amt.endsWith("/")){
						amt+="0";
					}else{
						break;
					}
				}
				while(amt.endsWith("0")){
					if(!amt.endsWith(".0") && !amt.endsWith("/0")){
						amt=amt.substring(0, amt.length()-1);
					}else{
						break;
					}
				}
				if(amt.endsWith(".0")){
					amt=amt.substring(0, amt.length() - 2);
				}
				// With neither foreign amount present, the foreign line is blank rather than
				// "0/0".
				if (typeAccountI.get("iDebitAMT_F") == null&& typeAccountI.get("iCreditAMT_F")==null) {
				amt = "";
				}
				if("0/0".equals(amt)){
					amt="";
				}
			

				// The quantity line follows a CRLF inside the same cell. When both quantities are
				// zero or missing, the cell is only the foreign line plus CRLF.
				String qty=amt+"\r\n";
				// A quantity counts only when it parses as nonzero. Null and zero both leave the
				// quantity line empty.
				if(typeAccountI.get("iDebitQTY")!=null && (Float.parseFloat(typeAccountI.get("iDebitQTY").toString())>0.00 || Float.parseFloat(typeAccountI.get("iDebitQTY").toString())<0.00 )
						||(typeAccountI.get("iCreditQTY")!=null&& (Float.parseFloat(typeAccountI.get("iCreditQTY").toString())>0.00 || Float.parseFloat(typeAccountI.get("iCreditQTY").toString())<0.00 )))
				{
					if(typeAccountI.get("iDebitQTY")!=null && (Float.parseFloat(typeAccountI.get("iDebitQTY").toString())>0.00 || Float.parseFloat(typeAccountI.get("iDebitQTY").toString())<0.00 ))
					{
						String debitQTy  = typeAccountI.get("iDebitQTY").toString();
							while(debitQTy.endsWith("0")){
								if(!debitQTy.endsWith(".0") && !"0".equals(debitQTy)){
									debitQTy=debitQTy.substring(0, debitQTy.length()-1);
								}else{
									break;
								}
							}
							if(debitQTy.endsWith(".0")){
								debitQTy=debitQTy.substring(0, debitQTy.length() - 2);
							}
							qty+=debitQTy+((Map)amtFslListL.get(n)).get("Uom_cName").toString();
					}
					if("".equals(qty)){
						qty="0";
					}
					// With no debit quantity, "0" is placed right after the line break. The
					// "\r\n0" guard in the next loop keeps that zero from being trimmed away.
					if(qty.endsWith("\r\n")){
						qty+="0";
					}
					while(qty.endsWith("0")){
						if(!qty.endsWith(".0") && !"0".equals(qty)&& !qty.endsWith("\r\n0")){
							qty=qty.substring(0, qty.length()-1);
						}else{
							break;
						}
					}
					if(qty.endsWith(".0")){
						qty=qty.substring(0, qty.length() - 2);
					}
					qty+="/";
					// The credit quantity is appended with the unit name from the aligned row. A
					// missing credit side is later filled with "0".
					if(typeAccountI.get("iCreditQTY")!=null && (Float.parseFloat(typeAccountI.get("iCreditQTY").toString())>0.00 || Float.parseFloat(typeAccountI.get("iCreditQTY").toString())<0.00 ))
					{
						String creditQty = typeAccountI.get("iCreditQTY").toString();
							while(creditQty.endsWith("0")){
								if(!creditQty.endsWith(".0") && !"0".equals(creditQty)){
									creditQty=creditQty.substring(0, creditQty.length()-1);
								}else{
									break;
								}
							}
							if(creditQty.endsWith(".0")){
								creditQty=creditQty.substring(0, creditQty.length() - 2);
							}
							qty+=creditQty+((Map)amtFslListL.get(n)).get("Uom_cName").toString();
					}
					while(qty.endsWith("/")){
						if(qty.endsWith("/")){
							qty+="0";
						}else{
							break;
						}
					}
					while(qty.endsWith("0")){
						if(!qty.endsWith(".0") && !qty.endsWith("/0")){
							qty=qty.substring(0, qty.length()-1);
						}else{
							break;
						}
					}
					if(qty.endsWith(".0")){
						qty=qty.substring(0, qty.length() - 2);
					}
				}
				// Cells whose content is only zero placeholders are shown as blank.
				if("0/0\r\n0/0".equals(qty) ||"0/0".equals(qty)||"\r\n0/0".equals(qty)){
					qty="";
				}
				typeAccountI.put("iAMT_FSL", qty);
				//外币汇率FDJ
				 if((typeAccountI.get("iDebitAMT_F") != null && !"".equals(typeAccountI.get("iDebitAMT_F")+"") && Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"") !=0.00)||
				(typeAccountI.get("iCreditAMT_F") != null &&!"".equals(typeAccountI.get("iCreditAMT_F")+"")&& Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"") != 0.00)){
					// The exchange rate is derived per side from the local and foreign amounts
					// using the currency's cOperator. With "*", the rate is local/foreign; with
					// "/", it is foreign/local; otherwise it falls back to "1". Example: a local
					// debit of 700 against a foreign debit of 100 with "*" gives 7.0, trimmed to
					// "7".
					String f = "";
					 if(typeAccountI.get("iDebitAMT_F") != null&& !"".equals(typeAccountI.get("iDebitAMT_F")+"") && Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"") != 0.00 && typeAccountI.get("cOperator") != null){
						if("*".equals(typeAccountI.get("cOperator")+"") && typeAccountI.get("iDebitAMT_F") != null && typeAccountI.get("iDebitAMT") != null && Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"") != 0){
                            f = f +(Float.parseFloat(typeAccountI.get("iDebitAMT")+"")/Float.parseFloat(typeAccountI.get("iDebitAMT_F")+""));
						}else if("/".equals(typeAccountI.get("cOperator")+"")&& typeAccountI.get("iDebitAMT_F") != null&&typeAccountI.get("iDebitAMT") != null && Float.parseFloat(typeAccountI.get("iDebitAMT")+"") != 0){
						    f = f +(Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"")/Float.parseFloat(typeAccountI.get("iDebitAMT")+""));
						}else{
							f = f +"1";
						}
					}
					while(f.endsWith("0")){
					if(!f.endsWith(".0")&& !"0".equals(f)){
							f=f.substring(0, f.length()-1);
					}else{
						break;
					}
					}
					if(f.endsWith(".0")){
						f=f.substring(0, f.length() - 2);
					}
					f = f +"/";
					if(typeAccountI.get("iCreditAMT_F") != null&&!"".equals(typeAccountI.get("iCreditAMT_F")+"")&& Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"") != 0.00 && typeAccountI.get("cOperator") != null){
						if("*".equals(typeAccountI.get("cOperator")+"")&& typeAccountI.get("iCreditAMT_F")!= null&& typeAccountI.get("iCreditAMT")!= null && Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"") != 0){
						    f = f +(Float.parseFloat(typeAccountI.get("iCreditAMT")+"")/Float.parseFloat(typeAccountI.get("iCreditAMT_F")+""));
						}else if("/".equals(typeAccountI.get("cOperator")+"")&& typeAccountI.get("iCreditAMT_F")!= null&& typeAccountI.get("iCreditAMT")!= null && Float.parseFloat(typeAccountI.get("iCreditAMT")+"") != 0){
						    f = f +(Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"")/Float.parseFloat(typeAccountI.get("iCreditAMT")+""));
						}else{
							f = f +"1";
						}
					}
					 // When only the debit side has a rate, it is copied after the slash. For
					 // example, "7/" becomes "7/7".
					 if(f.endsWith("/")){
					    f=f+f.substring(0, f.length()-1);
					  }
					while(f.endsWith("0")){
					if(!f.endsWith(".0")&&!"0".equals(f)){
						   f=f.substring(0, f.length()-1);
					}else{
						break;
						}
					}
					if(f.endsWith(".0")){
						   f=f.substring(0, f.length() - 2);
					}
				   // When only the credit side has a rate, f starts with "/", and the credit rate
				   // is put in front. For example, "/7" becomes "7/7".
				   if(f.startsWith("/")&&f.length() > 1 ){
					  f=f.substring(1,f.length())+f;
				   }
				    // A side that fell back to "1" is replaced by the other side's rate. For
				    // example, "1/7" becomes "7/7" and "7/1" becomes "7/7".
				    if(f.split("/")!=null && f.split("/").length==2){
					 if("1".equals(f.split("/")[0])){
						 f = f.split("/")[1]+"/"+f.split("/")[1];
					}else if("1".equals(f.split("/")[1])){
						f = f.split("/")[0]+"/"+f.split("/")[0];
					}
				   }
					rate+=f;						 
				}
				//数量单价：金额/数量
		        if((typeAccountI.get("iDebitQTY") != null && !"".equals(typeAccountI.get("iDebitQTY")+"") && Float.parseFloat(typeAccountI.get("iDebitQTY")+"") != 0) || (typeAccountI.get("iCreditQTY") != null && !"".equals(typeAccountI.get("iCreditQTY")+"") && Float.parseFloat(typeAccountI.get("iCreditQTY")+"") != 0)){
		            // Unit price is amount divided by quantity. The foreign amount is used when
		            // the row has any foreign amount; otherwise the local amount is used. Example:
		            // a local debit of 500 with a debit quantity of 4 gives 125.0, shown as "125".
		            // A side without quantity gets "0.0", which trims to "0".
		            String f = "";
		            if (typeAccountI.get("iDebitQTY") != null && !"".equals(typeAccountI.get("iDebitQTY")+"") && Float.parseFloat(typeAccountI.get("iDebitQTY")+"") != 0) {
		                if((typeAccountI.get("iDebitAMT_F") != null && !"".equals(typeAccountI.get("iDebitAMT_F")+"") && Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"") != 0)||(typeAccountI.get("iCreditAMT_F") != null && !"".equals(typeAccountI.get("iCreditAMT_F")+"") && Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"") != 0)){
		                	if(typeAccountI.get("iDebitAMT_F") != null && !"".equals(typeAccountI.get("iDebitAMT_F")+"")&& Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"") != 0){
		                		f+=Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"")/Float.parseFloat(typeAccountI.get("iDebitQTY")+"")+""; 
		                	}
		                }else{
		                	if(typeAccountI.get("iDebitAMT") != null && !"".equals(typeAccountI.get("iDebitAMT")+"")){
		                		f+=Float.parseFloat(typeAccountI.get("iDebitAMT")+"")/Float.parseFloat(typeAccountI.get("iDebitQTY")+"")+"";
		                	}
		                }
		            }
		            else {
		                f += "0.0";
		            }
		            while(f.endsWith("0")){
		                if(!f.endsWith(".0") && !"0".equals(f)){
		                   f=f.substring(0, f.length()-1);
		                }else{
		                break;
		                }
		            }
		            if(f.endsWith(".0")){
		                f=f.substring(0, f.length() - 2);
		            }
		            f = f +"/";
		            if (typeAccountI.get("iCreditQTY") != null && !"".equals(typeAccountI.get("iCreditQTY")+"") && Float.parseFloat(typeAccountI.get("iCreditQTY")+"") != 0) {
		                if((typeAccountI.get("iDebitAMT_F") != null && !"".equals(typeAccountI.get("iDebitAMT_F")+"") && Float.parseFloat(typeAccountI.get("iDebitAMT_F")+"") != 0)||(typeAccountI.get("iCreditAMT_F") != null && !"".equals(typeAccountI.get("iCreditAMT_F")+"") && Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"") != 0)){
		                	if(typeAccountI.get("iCreditAMT_F") != null && !"".equals(typeAccountI.get("iCreditAMT_F")+"")&& Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"") != 0){
		                		f+=Float.parseFloat(typeAccountI.get("iCreditAMT_F")+"")/Float.parseFloat(typeAccountI.get("iCreditQTY")+"")+""; 
		                	}
		                }else{
		                	if(typeAccountI.get("iCreditAMT") != null && !"".equals(typeAccountI.get("iCreditAMT")+"")){
		                		f+=Float.parseFloat(typeAccountI.get("iCreditAMT")+"")/Float.parseFloat(typeAccountI.get("iCreditQTY")+"")+"";
		                	}
		                }
		            }else {
		                f += "0.0";
		            }
		            while(f.endsWith("0")){
		                if(!f.endsWith(".0") && !"0".equals(f)){
		                   f=f.substring(0, f.length()-1);
		                }else{
		                break;
		                }
		            }
		            if(f.endsWith(".0")){
		                f=f.substring(0, f.length() - 2);
		            }
		           // The unit price goes on the second line of the rate cell. If no rate was
		           // built, the cell starts directly with the CRLF.
		           rate += "\r\n"+f;
		        }
		        typeAccountI.put("iRate_FDJ", rate);
			}
				totalQueryNum += typeAccountList.size();
				// accountGridList is replaced by this type's detail rows only, so the roll-up
				// below sees just the current type.
				accountGridList.removeAll(accountGridList);
				accountGridList.addAll(typeAccountList);
				// Every chart account is tested against this type's detail rows. Only accounts
				// with at least one matching row produce an output row.
				for (int i = 0; i < determinegrid.size(); i++) {
					Map determineI = new HashMap();
					determineI = (Map)determinegrid.get(i);
			    	BigDecimal debitBalance = new BigDecimal(0);
			    	BigDecimal creditBalance = new BigDecimal(0);
			    	BigDecimal debitBalanceF = new BigDecimal(0);
			    	BigDecimal creditBalanceF = new BigDecimal(0);
			    	BigDecimal debitBalanceQ = new BigDecimal(0);
			    	BigDecimal creditBalanceQ = new BigDecimal(0);
			    	String amt="";
					String rate="";
					// hasData marks that some detail row matched this account. leafCopied records
					// that a leaf account already took its text cells from its first matching row.
					boolean hasData = false;
					boolean leafCopied = false;
					String sAcctCode = determineI.get("cCode").toString();
					for (int m = 0; m < accountGridList.size(); m++){
						// Until a leaf has copied its cells, the text is cleared before each row.
						// Non-leaf accounts therefore never keep a rate cell, and their amount
						// cell is rebuilt from the sums.
						if (!leafCopied) {
							amt="";
							rate="";
						}
						Map accountGridI = (Map)accountGridList.get(m);
						// Detail rows without an account code cannot be matched by prefix and are
						// skipped.
						if (accountGridI.get("cAcctCode") == null) {
							continue;
						}
						String acctCode = accountGridI.get("cAcctCode").toString();
						// Prefix match on the account code. For example, account "1002" collects
						// detail rows "1002", "100201" and "100202", summing all of them into the
						// parent's row.
						if (acctCode.length() >= sAcctCode.length()
								&& acctCode.substring(0, sAcctCode.length()).equals(sAcctCode)) {
							// Keyed by type index and row position, so a detail row reached from several ancestor
							// accounts is stored once. Subtotals and the grand total sum each
							// detail row a single time even though parent rows repeat it.
							balanceDMap.put(k+"_"+m,accountGridI);
							subBalanceDMap.put(k+"_"+m,accountGridI);
							hasData = true;
							// Null or empty sums count as "0.0". BigDecimal is built from the
							// text, so the database's scale is kept in the sum.
							debitBalance = debitBalance.add(new BigDecimal(accountGridI.get("iDebitAMT") !=null && !"".equals(accountGridI.get("iDebitAMT").toString()) ? accountGridI.get("iDebitAMT").toString() : "0.0"));
							creditBalance = creditBalance.add(new BigDecimal(accountGridI.get("iCreditAMT") !=null && !"".equals(accountGridI.get("iCreditAMT").toString()) ? accountGridI.get("iCreditAMT").toString() : "0.0"));
							debitBalanceF = debitBalanceF.add(new BigDecimal(accountGridI.get("iDebitAMT_F") !=null && !"".equals(accountGridI.get("iDebitAMT_F").toString()) ? accountGridI.get("iDebitAMT_F").toString() : "0.0"));
							creditBalanceF = creditBalanceF.add(new BigDecimal(accountGridI.get("iCreditAMT_F") !=null && !"".equals(accountGridI.get("iCreditAMT_F").toString()) ? accountGridI.get("iCreditAMT_F").toString() : "0.0"));
							debitBalanceQ=debitBalanceQ.add(new BigDecimal(accountGridI.get("iDebitQTY") !=null && !"".equals(accountGridI.get("iDebitQTY").toString()) ? accountGridI.get("iDebitQTY").toString() : "0.0"));
							creditBalanceQ=creditBalanceQ.add(new BigDecimal(accountGridI.get("iCreditQTY") !=null && !"".equals(accountGridI.get("iCreditQTY").toString()) ? accountGridI.get("iCreditQTY").toString() : "0.0"));
							// Leaf accounts copy the preformatted text cells from the first
							// matching detail row; later matching rows only add to the sums.
							// Non-leaf accounts rebuild those cells from the sums below.
							if (determineI.get("iLeaf").toString().equals("1") && !leafCopied) {
									if(accountGridI.get("iAMT_FSL")!=null)
									{
										amt+=accountGridI.get("iAMT_FSL").toString();
									}
									if(accountGridI.get("iRate_FDJ")!=null)
									{
										rate+=accountGridI.get("iRate_FDJ").toString();
									}
								leafCopied = true;
							}
						} 
					}
					// Accounts without any matching detail row are left out of the result
					// entirely.
					if (hasData) {
						Map tempMap=new HashMap();
						tempMap.put("cAcctGUID", determineI.get("cGUID"));
						tempMap.put("cAcctCode",determineI.get("cCode"));
						tempMap.put("cAcctName", determineI.get("cName"));
						tempMap.put("cCurName", determineI.get("Cur_cName"));
						tempMap.put("cUomName", determineI.get("Uom_cName"));
						tempMap.put("iLeaf", determineI.get("iLeaf"));
						tempMap.put("cAcctTypeGUID", determineI.get("cAcctTypeGUID"));
						tempMap.put("iLevel", determineI.get("iLevel"));
						tempMap.put("iDebitAMT",debitBalance);
						tempMap.put("iCreditAMT",creditBalance);
						tempMap.put("iDebitQTY",debitBalanceQ);
						tempMap.put("iCreditQTY",creditBalanceQ);
						// Placeholder-only text from the leaf copy is blanked before storing.
						if("0/0\r\n0/0".equals(amt) ||"0/0".equals(amt)||"\r\n0/0".equals(amt) || "/\r\n/".equals(amt)){
							amt="";
						}
						tempMap.put("iAMT_FSL", amt);
						tempMap.put("iRate_FDJ", rate);
						tempMap.put("iDebitAMT_F",debitBalanceF);
						tempMap.put("iCreditAMT_F", creditBalanceF);
						tempMap.put("iDebitQTY",debitBalanceQ);
						tempMap.put("iCreditQTY",creditBalanceQ);
//-----------------------------根据借贷合计的不同情况做处理-----------------------------------------------------------------------------
						if (determineI.get("iLeaf").toString().equals("0")) {
						
							// Non-leaf accounts rebuild the amount cell from the summed values.
							// Each nonzero part is cut to two decimals by taking up to two
							// characters after the point, which truncates rather than rounds. For
							// example, 123.456 becomes "123.45". These cells carry no currency or
							// unit names.
							String dString = "";
							if(Float.parseFloat(debitBalanceF.toString())==0){
								dString = "0";
							}else{
								dString = debitBalanceF.toString().substring(0, debitBalanceF.toString().indexOf(".")+3);
							}				
							while(dString.endsWith("0")){
								if(!dString.endsWith(".0") && !"0".equals(dString)){
									dString=dString.substring(0, dString.length()-1);
								}else{
									break;
								}
							}
							if(dString.endsWith(".0")){
								dString=dString.substring(0, dString.length() - 2);
							}				
							dString += "/";
							if(Float.parseFloat(creditBalanceF.toString())==0){
								dString += "0";
							}else{
								dString += creditBalanceF.toString().substring(0, creditBalanceF.toString().indexOf(".")+3);
							}
							while(dString.endsWith("0")){
								if(!dString.endsWith(".0") && !dString.endsWith("/0")){
									dString=dString.substring(0, dString.length()-1);
								}else{
									break;
								}
							}
							if(dString.endsWith(".0")){
								dString=dString.substring(0, dString.length() - 2);
							}
							dString = dString + "\r\n";
							// The quantity line follows the CRLF, using the same zero, truncation
							// and trim rules. The "\r\n0" guard keeps a zero debit quantity
							// visible.
							if(Float.parseFloat(debitBalanceQ.toString())==0){
								dString += "0";
							}else{
								dString += debitBalanceQ.toString().substring(0, debitBalanceQ.toString().indexOf(".")+3);
							}
							while(dString.endsWith("0")){
								if(!dString.endsWith(".0") && !dString.endsWith("\r\n0")){
									dString=dString.substring(0, dString.length()-1);
								}else{
									break;
								}
							}
							if(dString.endsWith(".0")){
								dString=dString.substring(0, dString.length() - 2);
							}

							dString += "/";

							// "0.0" here trims to "0" through the ".0" removal, giving the same
							// "/0" ending as the other sides.
							if(Float.parseFloat(creditBalanceQ.toString())==0){
								dString += "0.0";
							}else{
								dString += creditBalanceQ.toString().substring(0, creditBalanceQ.toString().indexOf(".")+3);
							}
							
							while(dString.endsWith("0")){
								if(!dString.endsWith(".0") && !dString.endsWith("/0")){
									dString=dString.substring(0, dString.length()-1);
								}else{
									break;
								}
							}
							if(dString.endsWith(".0")){
								dString=dString.substring(0, dString.length() - 2);
							}	
							amt = dString;
						}if("0/\r\n0/0".equals(amt) ||"0/0".equals(amt)||"\r\n0/0".equals(amt) ||"/\r\n/".equals(amt) ||"0/0\r\n0/0".equals(amt)){
							amt="";
						}
						// These puts overwrite the values stored earlier in tempMap, so the
						// rebuilt non-leaf text and the final blanking are what the page receives.
						tempMap.put("iAMT_FSL", amt);
						tempMap.put("iRate_FDJ", rate);
						listResult.add(tempMap);
					}
				}
			// Subtotal for this type. subBalanceDebitF, CreditF, DebitQ and CreditQ accumulate foreign
			// debit, foreign credit, debit quantity and credit quantity, in that order.
			Map tempMap=new HashMap();
			// Sums each detail row of this type exactly once, regardless of how many ancestor
			// accounts matched it. Null or empty local amounts count as zero; foreign amounts and
			// quantities are added only when present.
			Iterator z = subBalanceDMap.keySet().iterator();
			while (z.hasNext()){
				Object key = 	z.next();
				Map subMap = new HashMap();
				subMap = (Map)subBalanceDMap.get(key);
				String jString = subMap.get("iDebitAMT")==null||"".equals(subMap.get("iDebitAMT").toString().trim())?"0.0":subMap.get("iDebitAMT").toString();
				String dString = subMap.get("iCreditAMT")==null||"".equals(subMap.get("iCreditAMT").toString().trim())?"0.0":subMap.get("iCreditAMT").toString();
				subBalanceTD = subBalanceTD.add(new BigDecimal(jString));
				subBalanceTCI = subBalanceTCI.add(new BigDecimal(dString));
				if(subMap.get("iDebitAMT_F")!=null  && !"".equals(subMap.get("iDebitAMT_F").toString()) ){
					subBalanceDebitF = subBalanceDebitF.add(new BigDecimal(subMap.get("iDebitAMT_F").toString()));
				}
				if(subMap.get("iCreditAMT_F")!=null && !"".equals(subMap.get("iCreditAMT_F").toString())){
					subBalanceCreditF = subBalanceCreditF.add(new BigDecimal(subMap.get("iCreditAMT_F").toString()));
				}
				if(subMap.get("iDebitQTY")!=null && !"".equals(subMap.get("iDebitQTY").toString())){
					subBalanceDebitQ = subBalanceDebitQ.add(new BigDecimal(subMap.get("iDebitQTY").toString()));
				}
				if(subMap.get("iCreditQTY")!=null && !"".equals(subMap.get("iCreditQTY").toString())){
					subBalanceCreditQ = subBalanceCreditQ.add(new BigDecimal(subMap.get("iCreditQTY").toString()));
				}
			}
			// The subtotal row only has a name and totals; it carries no account code, GUID or
			// level.
			tempMap.put("cAcctName", accountTypeI.get("cName").toString()+"合计");
			String dString = "";
			// The subtotal text uses the same layout as a non-leaf row: foreign debit/credit, then
			// CRLF, then quantity debit/credit, each cut to two decimals.
			if(Float.parseFloat(subBalanceDebitF.toString())==0){
				dString = "0";
			}else{
				dString = subBalanceDebitF.toString().substring(0, subBalanceDebitF.toString().indexOf(".")+3);
			}				
			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !"0".equals(dString)){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}				
			dString += "/";
			if(Float.parseFloat(subBalanceCreditF.toString())==0){
				dString += "0";
			}else{
				dString += subBalanceCreditF.toString().substring(0, subBalanceCreditF.toString().indexOf(".")+3);
			}
			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !dString.endsWith("/0")){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}
			// An all-zero foreign line is blanked before the CRLF is added, so the cell can start
			// with the line break.
			if("0/0".equals(dString)){
				dString="";
			}
			
			dString = dString + "\r\n";
			
			if(Float.parseFloat(subBalanceDebitQ.toString())==0){
				dString += "0";
			}else{
				dString += subBalanceDebitQ.toString().substring(0, subBalanceDebitQ.toString().indexOf(".")+3);
			}

			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !dString.endsWith("\r\n0")){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}

			dString += "/";
			if(Float.parseFloat(subBalanceCreditQ.toString())==0){
				dString += "0";
			}else{
				dString += subBalanceCreditQ.toString().substring(0, subBalanceCreditQ.toString().indexOf(".")+3);
			}
			
			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !dString.endsWith("/0")){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}
			// A cell made only of placeholders is cleared entirely.
			if("0/0\r\n0/0".equals(dString)||"0/0".equals(dString)||"\r\n0/0".equals(dString) ||"/\r\n/".equals(dString)){
				dString="";
			}
			tempMap.put("iAMT_FSL", dString);
		
			tempMap.put("iDebitAMT", subBalanceTD);
			tempMap.put("iCreditAMT", subBalanceTCI);
			tempMap.put("iDebitAMT_F",subBalanceDebitF);
			tempMap.put("iCreditAMT_F",subBalanceCreditF);
			tempMap.put("iDebitQTY", subBalanceDebitQ);
			tempMap.put("iCreditQTY", subBalanceCreditQ);

			// The subtotal row is added only when the local debit or credit sum is nonzero. A type
			// with only foreign or quantity movement gets no subtotal row.
			if((tempMap.get("iDebitAMT") !=null && Float.parseFloat(tempMap.get("iDebitAMT").toString()) != 0)
					|| (tempMap.get("iCreditAMT") !=null && Float.parseFloat(tempMap.get("iCreditAMT").toString()) != 0)){
						listResult.add(tempMap);
			}
			// Dropped here and recreated at the top of the next type iteration.
			subBalanceDMap = null;
		
		}
		Map tempTotal=new HashMap();
		// The grand total reads balanceDMap, which holds every type's detail rows once each. It
		// therefore equals the sum of the subtotals' underlying rows, not of the rolled-up parent
		// rows.
		Iterator z = balanceDMap.keySet().iterator();
			while (z.hasNext()){
				Object key = 	z.next();
				Map subMap = new HashMap();
				subMap = (Map)balanceDMap.get(key);
				String jString = subMap.get("iDebitAMT")==null||"".equals(subMap.get("iDebitAMT").toString().trim())?"0.0":subMap.get("iDebitAMT").toString();
				String dString = subMap.get("iCreditAMT")==null||"".equals(subMap.get("iCreditAMT").toString().trim())?"0.0":subMap.get("iCreditAMT").toString();
				totalBalanceTD = totalBalanceTD.add(new BigDecimal(jString));
				totalBalanceTCI = totalBalanceTCI.add(new BigDecimal(dString));
				if(subMap.get("iDebitAMT_F")!=null  && !"".equals(subMap.get("iDebitAMT_F").toString()) ){
					totalBalanceDebitF = totalBalanceDebitF.add(new BigDecimal(subMap.get("iDebitAMT_F").toString()));
				}
				if(subMap.get("iCreditAMT_F")!=null && !"".equals(subMap.get("iCreditAMT_F").toString())){
					totalBalanceCreditF = totalBalanceCreditF.add(new BigDecimal(subMap.get("iCreditAMT_F").toString()));
				}
				if(subMap.get("iDebitQTY")!=null && !"".equals(subMap.get("iDebitQTY").toString())){
					totalBalanceDebitQ = totalBalanceDebitQ.add(new BigDecimal(subMap.get("iDebitQTY").toString()));
				}
				if(subMap.get("iCreditQTY")!=null && !"".equals(subMap.get("iCreditQTY").toString())){
					totalBalanceCreditQ = totalBalanceCreditQ.add(new BigDecimal(subMap.get("iCreditQTY").toString()));
				}
			}
			tempTotal.put("cAcctName", "合计");
			String dString = "";
			// Builds the grand-total text with the same two-line layout and two-decimal truncation
			// as the subtotal.
			if(Float.parseFloat(totalBalanceDebitF.toString())==0){
				dString = "0";
			}else{
				dString = totalBalanceDebitF.toString().substring(0, totalBalanceDebitF.toString().indexOf(".")+3);
			}				
			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !"0".equals(dString)){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}				
			dString += "/";
			
			if(Float.parseFloat(totalBalanceCreditF.toString())==0){
				dString += "0";
			}else{
				dString += totalBalanceCreditF.toString().substring(0, totalBalanceCreditF.toString().indexOf(".")+3);
			}
			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !dString.endsWith("/0")){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}
			if("0/0".equals(dString)){
				dString="";
			}
			
			dString = dString + "\r\n";
			
			
			if(Float.parseFloat(totalBalanceDebitQ.toString())==0){
				dString += "0";
			}else{
				dString += totalBalanceDebitQ.toString().substring(0, totalBalanceDebitQ.toString().indexOf(".")+3);
			}

			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !dString.endsWith("\r\n0")){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}

			dString += "/";
			if(Float.parseFloat(totalBalanceCreditQ.toString())==0){
				dString += "0";
			}else{
				dString += totalBalanceCreditQ.toString().substring(0, totalBalanceCreditQ.toString().indexOf(".")+3);
			}

			// In this row, the placeholder check runs before the final trailing-zero trim of the
			// credit quantity.
			if("0/0\r\n0/0".equals(dString)||"0/0".equals(dString)||"\r\n0/0".equals(dString) || "/\r\n/".equals(dString)){
				dString="";
			}
			while(dString.endsWith("0")){
				if(!dString.endsWith(".0") && !dString.endsWith("/0")){
					dString=dString.substring(0, dString.length()-1);
				}else{
					break;
				}
			}
			if(dString.endsWith(".0")){
				dString=dString.substring(0, dString.length() - 2);
			}
		
			tempTotal.put("iAMT_FSL", dString);
			tempTotal.put("iDebitAMT", totalBalanceTD);
			tempTotal.put("iCreditAMT", totalBalanceTCI);
			tempTotal.put("iDebitAMT_F", totalBalanceDebitF);
			tempTotal.put("iCreditAMT_F", totalBalanceCreditF);
			tempTotal.put("iDebitQTY", totalBalanceDebitQ);
			tempTotal.put("iCreditQTY", totalBalanceCreditQ);
			///截段保留两位小数
			if(tempTotal.get("iDebitAMT_F") !=null && tempTotal.get("iDebitAMT_F").toString().indexOf(".")!=-1){
				tempTotal.put("iDebitAMT_F", tempTotal.get("iDebitAMT_F").toString().substring(0, tempTotal.get("iDebitAMT_F").toString().indexOf(".")+3));
			}
			if(tempTotal.get("iCreditAMT_F") !=null&& tempTotal.get("iCreditAMT_F").toString().indexOf(".")!=-1){
				tempTotal.put("iCreditAMT_F", tempTotal.get("iCreditAMT_F").toString().substring(0, tempTotal.get("iCreditAMT_F").toString().indexOf(".")+3));
			}
			if(tempTotal.get("iDebitQTY") !=null&& tempTotal.get("iDebitQTY").toString().indexOf(".")!=-1){
				tempTotal.put("iDebitQTY", tempTotal.get("iDebitQTY").toString().substring(0, tempTotal.get("iDebitQTY").toString().indexOf(".")+3));
			}
			if(tempTotal.get("iCreditQTY") !=null&& tempTotal.get("iCreditQTY").toString().indexOf(".")!=-1){
				tempTotal.put("iCreditQTY", tempTotal.get("iCreditQTY").toString().substring(0, tempTotal.get("iCreditQTY").toString().indexOf(".")+3));
			}
			// The grand-total row is always appended last, even when no detail rows were found.
			listResult.add(tempTotal);
		// The whole list goes back on the bus under "queryResult" for the page to display.
		pageMsg.send("queryResult", listResult);
	}
	/**
	 * Submit reruns the full query with the submitted bus, so changed filters produce a fresh
	 * result list.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		onFormCreate(form, bus);
	}

	public void setValue(String key, String value) {
		
	}

	/**
	 * Returns the SQL literal null for null input. Otherwise it parses the trimmed text as a
	 * BigDecimal and prints it without exponent notation, so "1E+3" becomes "1000". Non-numeric
	 * text throws NumberFormatException.
	 */
	private static String sqlNumber(Object value) {
		if (value == null) {
			return "null";
		}
		return new BigDecimal(value.toString().trim()).toPlainString();
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal. For example,
	 * "a'b" becomes "a''b". String.valueOf turns null into the text "null".
	 */
	private static String sqlText(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
}
