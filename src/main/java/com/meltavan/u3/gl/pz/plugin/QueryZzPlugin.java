/*
 * Builds a trial-balance grid and refreshes it on every submit. The message-bus filters become one
 * shared WHERE clause over voucher lines with iStatus=1. Amounts are summed per account and rolled
 * up to every account whose code is a prefix. The accounts are then laid out by account type, with
 * a subtotal row per type and a final grand-total row. The same WHERE text feeds the voucher-count
 * and attachment-count queries used in the header, and sqlNumber and sqlText shape each filter
 * value before it is spliced into the SQL.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * 试算平衡表
 */
public class QueryZzPlugin extends SqlPlugin  implements FormCreateListener, SubmitListener
{
	public QueryZzPlugin()
    {
    }

	/**
	 * Takes no configuration: every name/value pair passed in is ignored.
	 */
	public void setValue(String name, String value) 
	{
	}

	// 进入界面处理
	public void onFormCreate(AbstractForm wf, DataMsgBus msgbus) 
	{
		// Looks up the native currency; when no row matches, dstr stays empty and the CASE
		// expressions below compare currency GUIDs against an empty literal.
		Map jiRecode = null;
		String dstrsqlString = "select cGUID from gl_currency where iNative=1";
		
		jiRecode = this.getDbService().getOneRecorder(dstrsqlString);
		String dstr = "";
		if (jiRecode != null&&jiRecode.get("cGUID")!=null) 
		{
			dstr = jiRecode.get("cGUID").toString();
		}
		// Each filter falls back to an empty string when absent, so the length checks below leave
		// that condition out of the SQL.
		String startyear = msgbus.getValue("startYear") == null ? "" : msgbus.getValue("startYear").toString();
		String startmonth = msgbus.getValue("startMonth") == null ? "" :msgbus.getValue("startMonth").toString();
		String endyear = msgbus.getValue("endYear") == null ? "" : msgbus.getValue("endYear").toString();
		String endmonth = msgbus.getValue("endMonth") == null ? "" :msgbus.getValue("endMonth").toString();
		String minlevel = msgbus.getValue("minLevel") == null ? "" :msgbus.getValue("minLevel").toString();
		String maxlevel = msgbus.getValue("maxLevel") == null ? "" :msgbus.getValue("maxLevel").toString();
		String curguid = msgbus.getValue("curGUID") == null ? "" :msgbus.getValue("curGUID").toString();
		String  isTallyed = msgbus.getValue("vouStatus") == null ? "" :msgbus.getValue("vouStatus").toString();
		String ccreator = msgbus.getValue("cCreatorGUID") == null ? "" :msgbus.getValue("cCreatorGUID").toString();
		String showallvoutype = msgbus.getValue("showallvoutype") == null ? "" :msgbus.getValue("showallvoutype").toString();
		// Column visibility depends only on whether the key is present: any value at all for
		// showForeign or showQty shows those columns.
		boolean hideForeign  = msgbus.getValue("showForeign") == null ?true:false;
		boolean hideQty  = msgbus.getValue("showQty") == null ?true:false;
		
		
		
		// Each row of this list carries cVouTypeGUID, iVouMin, iVouMax and cVouTypeName, giving a
		// voucher type and an inclusive range of voucher numbers.
		List gridlist = (List)msgbus.getValue("mygrid");
		StringBuffer whereSql = new StringBuffer();
		whereSql.append(" FROM V_GL_VoucherLine VL INNER JOIN GL_Voucher V ON VL.cVouGUID=V.cGUID WHERE V.iStatus=1");
		// The period filter is added only when all four parts are given; otherwise vouchers of
		// every period are counted.
		if(startyear.length()>0&&startmonth.length()>0&&endyear.length()>0&&endmonth.length()>0)
		{
			String sYear = sqlNumber(startyear);
			String sMonth = sqlNumber(startmonth);
			String eYear = sqlNumber(endyear);
			String eMonth = sqlNumber(endmonth);
			// Four OR'd branches cover a period that may span years. For example, start 2019.11 to
			// end 2020.2 matches 2019 months 11 and later, 2020 months 2 and earlier, and every
			// month of any year strictly between; the first branch is used only when start and end
			// share a year.
			whereSql.append(" and ((V.iYear=").append(sYear).append(" and V.iYear=").append(eYear).append(" and V.iMonth >=").append(sMonth).append(" and V.iMonth <=").append(eMonth).append(") ");
			whereSql.append(" or (V.iYear>").append(sYear).append(" and V.iYear<").append(eYear).append(") ");
			whereSql.append(" or (V.iYear=").append(sYear).append(" and V.iYear <").append(eYear).append(" and V.iMonth >=").append(sMonth).append(") ");
			whereSql.append(" or (V.iYear>").append(sYear).append(" and V.iYear =").append(eYear).append(" and V.iMonth <=").append(eMonth).append(")) ");
		}
              
		if(curguid.length()>0)
		{
			whereSql.append(" and VL.cCurGUID='").append(sqlText(curguid)).append("'");
		}
		if(isTallyed.length()>0)
		{  
			   // Value 1 keeps only posted vouchers (poster set), 0 keeps only unposted ones, and
			   // any other number adds no condition; non-numeric text throws
			   // NumberFormatException.
			   if(Integer.parseInt(isTallyed)==1)
				{
					whereSql.append(" and (V.cPosterGUID is not null)");
				}
			if(Integer.parseInt(isTallyed)==0)
			{
				whereSql.append(" and (V.cPosterGUID is null)");
			}
		}
		if(ccreator.length()>0)
		{
			whereSql.append(" and V.cCreatorGUID='").append(sqlText(ccreator)).append("'");
		}
		// The voucher-type filter applies only when showallvoutype is empty and the grid has rows.
		// Each grid row adds one OR'd type-plus-range group, and cCode is cast to integer so
		// voucher numbers compare numerically rather than as text.
		if(showallvoutype.equals("")&&gridlist!=null&&gridlist.size()>0)
		{
			whereSql.append(" and (");
			for(int i=0;i<gridlist.size();i++)
			{
				Map temp =(Map)gridlist.get(i);
				if(i==0)
				{
					whereSql.append(" (V.cVouTypeGUID='").append(sqlText(temp.get("cVouTypeGUID"))).append("' and cast(V.cCode as integer)>=").append(sqlNumber(temp.get("iVouMin"))).append(" and cast(V.cCode as integer)<=").append(sqlNumber(temp.get("iVouMax"))).append(")");
				}else{
					whereSql.append(" or (V.cVouTypeGUID='").append(sqlText(temp.get("cVouTypeGUID"))).append("' and cast(V.cCode as integer)>=").append(sqlNumber(temp.get("iVouMin"))).append(" and cast(V.cCode as integer)<=").append(sqlNumber(temp.get("iVouMax"))).append(")");
				}
				
			}
			whereSql.append(")");
		}
		
		StringBuffer sql = new StringBuffer();
	   
		// Rows are grouped by currency as well, so one account can produce several rows, one per
		// currency used on its lines.
		sql.append("SELECT VL.cAcctGUID,VL.cAcctCode,sum(VL.iDebitAMT) AS iDebitAMT, sum(VL.iCreditAMT) AS iCreditAMT,");
        // Foreign-currency amounts are forced to 0 for native-currency rows so that only genuine
        // foreign amounts reach the foreign columns.
        sql.append("case VL.cCurGUID when '").append(sqlText(dstr)).append("' then 0 else sum(VL.iDebitAMT_F) end AS iDebitAMT_F,");
        sql.append("case VL.cCurGUID when '").append(sqlText(dstr)).append("' then 0 else  sum(VL.iCreditAMT_F) end AS iCreditAMT_F, ");
        sql.append("sum(VL.iDebitQTY) AS iDebitQTY, sum(VL.iCreditQTY) AS iCreditQTY");
        
        sql.append(whereSql.toString());
        sql.append(" group by VL.cAcctGUID,VL.cAcctCode,VL.cCurGUID");
        
		StringBuffer sql2 = new StringBuffer();
		sql2.append("select count(DISTINCT(cvouguid)) as pznum,sum(iAffix) as affixnum");
		sql2.append(whereSql.toString());
		
		StringBuffer sql3 = new StringBuffer();
		// Attachments are summed over distinct vouchers through a subquery, because the joined
		// voucher lines would repeat a voucher's iAffix once per line.
		sql3.append("select sum(iAffix) as affixnum from gl_voucher where cGUID in(select DISTINCT(cvouguid) as cGUID");
		sql3.append(whereSql.toString());
		sql3.append(")");
		
	    List dataList = this.getDbService().getListResult(sql.toString());
        
	    Map dataMap = this.getDbService().getOneRecorder(sql2.toString());
	    Map affixRecord =this.getDbService().getOneRecorder(sql3.toString());
		String pznum = dataMap.get("pznum").toString();
		String affixnum = "0";
		// affixnum stays "0" when the sum comes back null, as happens when no voucher matches.
		if(affixRecord.get("affixnum")!=null)
		{
			affixnum = affixRecord.get("affixnum").toString();
		}
		String corposql = "select * from CO_CorporationInfo";
		Map corpoMap = this.getDbService().getOneRecorder(corposql);
		// The company name is blank when CO_CorporationInfo has no row.
		String accName = corpoMap==null?"":corpoMap.get("cAccName").toString();
		SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
		
		
		String header ="共"+pznum+"张凭证,原始单据共"+affixnum+"张  期间:"+startyear+"."+startmonth+"至"+endyear+"."+endmonth;
		String footer ="单位："+accName+ "    制表："+SecurityService.getName()+ "    打印日期："+sdf.format(SecurityService.getLoginDate());
		
		header +="\t\t凭证:";
		// Each voucher type is shown in the header as the first character of its trimmed name
		// followed by min-max; types missing any of those three values are skipped.
		if(showallvoutype.equals(""))
		{
			if(gridlist!=null&&gridlist.size()>0)
			{
				for(int i=0;i<gridlist.size();i++)
				{
					Map temp =(Map)gridlist.get(i);
					if(temp.get("cVouTypeName")!=null&&temp.get("iVouMin")!=null&&temp.get("iVouMax")!=null){
						header +=temp.get("cVouTypeName").toString().trim().substring(0,1)+temp.get("iVouMin").toString()+"-"+temp.get("iVouMax").toString()+" ";
					}
					
					if(i==0)
					{
						whereSql.append(" (V.cVouTypeGUID='").append(sqlText(temp.get("cVouTypeGUID"))).append("' and cast(V.cCode as integer)>=").append(sqlNumber(temp.get("iVouMin"))).append(" and cast(V.cCode as integer)<=").append(sqlNumber(temp.get("iVouMax"))).append(")");
					}else{
						whereSql.append(" or (V.cVouTypeGUID='").append(sqlText(temp.get("cVouTypeGUID"))).append("' and cast(V.cCode as integer)>=").append(sqlNumber(temp.get("iVouMin"))).append(" and cast(V.cCode as integer)<=").append(sqlNumber(temp.get("iVouMax"))).append(")");
					}
					
				}
				whereSql.append(")");
			}
		}else{
			header +="包含所有凭证字";
		}
		
			
		// Header and footer each go to both an on-screen widget and a print widget.
		wf.updateWidgetValue("header",header,msgbus);
		wf.updateWidgetValue("printmemo",header,msgbus);
		wf.updateWidgetValue("footer", footer,msgbus);
		wf.updateWidgetValue("printbottom", footer,msgbus);
		StringBuffer accSql = new StringBuffer();
		accSql.append("select cGUID,cCode,cName,cCurGUID,cUOMGUID,Cur_cName,Uom_cName,cFullCode,iLevel,iLeaf,cAcctTypeGUID ,");
		// iAssist is 1 when the account tracks contacts or extra items, otherwise 0.
		accSql.append(" case when (iContact=1 or iAcctItem=1) then 1 else 0 end as iAssist");
		accSql.append(" from v_gl_account where 1=1 ");
		if(minlevel.length()>0)
		{
			accSql.append(" and iLevel>=").append(sqlNumber(minlevel));
		}
		if(maxlevel.length()>0)
		{
			accSql.append(" and iLevel<=").append(sqlNumber(maxlevel));
		}
		// Ordering by cCode places each parent code before the longer codes that extend it, which
		// fixes the row order within each type group below.
		accSql.append(" order by cCode");
		List accountlist = this.getDbService().getListResult(accSql.toString());			
		
		List acculist = new ArrayList();
		// Each account sums every data row whose code starts with its own code, so a parent holds
		// all its descendants. For example, rows 100101 (debit 50) and 100102 (debit 30) give
		// account 1001 a debit of 80 and account 100101 a debit of 50. The cost is accounts times
		// data rows.
		for(int i=0;i<accountlist.size();i++)
		{
			Map acctmap = (Map)accountlist.get(i);
			String accountcode = acctmap.get("cCode").toString();
			int sumsign = 0;
			BigDecimal debit = new BigDecimal(0);
			BigDecimal credit = new BigDecimal(0); 
			BigDecimal debitf = new BigDecimal(0);
			BigDecimal creditf = new BigDecimal(0); 
			BigDecimal debitq = new BigDecimal(0);
			BigDecimal creditq = new BigDecimal(0); 
			
			for(int j=0;j<dataList.size();j++)
			{
				String acctCode2 = ((Map)dataList.get(j)).get("cAcctCode").toString();
				if(acctCode2.length()>=accountcode.length()&&acctCode2.substring(0,accountcode.length()).equals(accountcode))
				{
					sumsign=1;
					debit = debit.add(new BigDecimal(((Map)dataList.get(j)).get("iDebitAMT").toString()));
					credit = credit.add(new BigDecimal(((Map)dataList.get(j)).get("iCreditAMT").toString()));
					debitf = debitf.add(new BigDecimal(((Map)dataList.get(j)).get("iDebitAMT_F").toString()));
					creditf = creditf.add(new BigDecimal(((Map)dataList.get(j)).get("iCreditAMT_F").toString()));
					debitq = debitq.add(new BigDecimal(((Map)dataList.get(j)).get("iDebitQTY").toString()));
					creditq = creditq.add(new BigDecimal(((Map)dataList.get(j)).get("iCreditQTY").toString()));
				}
			}
			// Accounts whose code prefixes no data row are left out entirely; matched accounts are
			// kept even if their sums are zero.
			if(sumsign!=0)
			{
				Map tempmap = new HashMap();
				tempmap.put("cAcctGUID",acctmap.get("cGUID"));
				tempmap.put("cAcctCode",acctmap.get("cCode"));
				tempmap.put("cAcctName",acctmap.get("cName"));
				tempmap.put("cCurName",acctmap.get("Cur_cName"));
				tempmap.put("cUomName",acctmap.get("Uom_cName"));
				tempmap.put("iLeaf",acctmap.get("iLeaf"));
				tempmap.put("cAcctTypeGUID",acctmap.get("cAcctTypeGUID"));
				tempmap.put("iLevel",acctmap.get("iLevel"));
				tempmap.put("iDebitAMT",debit);
				tempmap.put("iCreditAMT",credit);
				tempmap.put("iAssist",acctmap.get("iAssist"));
				tempmap.put("iDebitAMT_F",debitf);
				tempmap.put("iCreditAMT_F",creditf);
				tempmap.put("iDebitQTY",debitq);
				tempmap.put("iCreditQTY",creditq);
				acculist.add(tempmap);
			}
			
			
		}
		
		
		
		
		
	    StringBuffer sql4 = new StringBuffer();
	    sql4.append("select cGUID,cCode,cName from gl_accounttype order by cCode");
	    List typelist = this.getDbService().getListResult(sql4.toString());
	    
	    // The subtotal level is minLevel, or 1 when no minimum is given.
	    int level =1;
	    if(minlevel.length()>0) level = Integer.parseInt(minlevel);
	    
	    BigDecimal totaldebit=new BigDecimal(0);
	    BigDecimal totalcredit = new BigDecimal(0);
	    BigDecimal totaldebitf=new BigDecimal(0);
	    BigDecimal totalcreditf = new BigDecimal(0);
	    BigDecimal totaldebitq=new BigDecimal(0);
	    BigDecimal totalcreditq = new BigDecimal(0);

	    List griddata = new ArrayList();
	    for(int i=0;i<typelist.size();i++)
	    {
	    	String typeguid = ((Map)typelist.get(i)).get("cGUID").toString();
	    	BigDecimal typedebit=new BigDecimal(0);
		    BigDecimal typecredit = new BigDecimal(0);
		    BigDecimal typedebitf=new BigDecimal(0);
		    BigDecimal typecreditf = new BigDecimal(0);
		    BigDecimal typedebitq=new BigDecimal(0);
		    BigDecimal typecreditq = new BigDecimal(0);
		    int sign=0;
	    	// Every account of the type goes into the grid in cCode order, but only accounts at
	    	// exactly the subtotal level add to the type sums, so parent and child amounts are not
	    	// counted twice. Continuing the example with level 1, 1001 contributes 80 and 100101's
	    	// 50 is ignored.
	    	for(int j=0;j<acculist.size();j++)
	    	{
	    		Map acctMap = (Map)acculist.get(j);
	    		String acctype = acctMap.get("cAcctTypeGUID").toString();
	    		if(acctype.equals(typeguid))
	    		{
	    			sign = 1;
	    			if(Integer.parseInt(acctMap.get("iLevel").toString())==level)
		    		{
	    				typedebit = typedebit.add(new BigDecimal(acctMap.get("iDebitAMT").toString()));
	    				typecredit = typecredit.add(new BigDecimal(acctMap.get("iCreditAMT").toString()));
	    				typedebitf = typedebitf.add(new BigDecimal(acctMap.get("iDebitAMT_F").toString()));
	    				typecreditf = typecreditf.add(new BigDecimal(acctMap.get("iCreditAMT_F").toString()));
	    				typedebitq = typedebitq.add(new BigDecimal(acctMap.get("iDebitQTY").toString()));
	    				typecreditq = typecreditq.add(new BigDecimal(acctMap.get("iCreditQTY").toString()));
		    		}
	    			griddata.add(acctMap);
	    		}
	    		
	    	}
	    	// A type gets a subtotal row, placed after its accounts and labelled with the type
	    	// name plus "合计", only if it had at least one account; types without accounts add
	    	// nothing to the grand total.
	    	if(sign!=0)
	    	{
	    		Map temp = new HashMap();
	    		temp.put("cAcctGUID","");
	    		temp.put("cAcctCode",((Map)typelist.get(i)).get("cName").toString()+"合计");
	    		temp.put("cAcctName","");
	    		temp.put("cCurName","");
	    		temp.put("cUomName","");
	    		temp.put("iLeaf","0");
	    		temp.put("cAcctTypeGUID",typeguid);
	    		temp.put("iLevel","");
	    		temp.put("iDebitAMT",typedebit);
	    		temp.put("iCreditAMT",typecredit);
	    		temp.put("iDebitAMT_F",typedebitf);
	    		temp.put("iCreditAMT_F",typecreditf);
	    		temp.put("iDebitQTY",typedebitq);
	    		temp.put("iCreditQTY",typecreditq);
	    		griddata.add(temp);
	    		
	    		totaldebit = totaldebit.add(typedebit);
	    		totalcredit = totalcredit.add(typecredit);
	    		totaldebitf = totaldebitf.add(typedebitf);
	    		totalcreditf = totalcreditf.add(typecreditf);
	    		totaldebitq = totaldebitq.add(typedebitq);
	    		totalcreditq = totalcreditq.add(typecreditq);
	    	}
	    }
	    
	    // The grand-total row sums the type subtotals and is always appended, holding zeros when
	    // nothing matched.
	    Map temp = new HashMap();
		temp.put("cAcctGUID","");
		temp.put("cAcctCode","合计");
		temp.put("cAcctName","");
		temp.put("cCurName","");
		temp.put("cUomName","");
		temp.put("iLeaf","0");
		temp.put("cAcctTypeGUID","");
		temp.put("iLevel","");
		temp.put("iDebitAMT",totaldebit);
		temp.put("iCreditAMT",totalcredit);
		temp.put("iDebitAMT_F",totaldebitf);
		temp.put("iCreditAMT_F",totalcreditf);
		temp.put("iDebitQTY",totaldebitq);
		temp.put("iCreditQTY",totalcreditq);
		
	    griddata.add(temp);
	    
	    
	    // The column-visibility script is sent before the grid data is pushed.
	    JsCommand jc = new JsCommand();
		StringBuffer jssbuffer = new StringBuffer();
		jssbuffer.append("var mygrid= PT.wid('mygrid');");
		jssbuffer.append("mygrid.setColumnHidden('iDebitAMT_F',").append(hideForeign).append(");");
		jssbuffer.append("mygrid.setColumnHidden('iCreditAMT_F',").append(hideForeign).append(");");
		jssbuffer.append("mygrid.setColumnHidden('iDebitQTY',").append(hideQty).append(");");
		jssbuffer.append("mygrid.setColumnHidden('iCreditQTY',").append(hideQty).append(");");
		jc.addCommandSentence(jssbuffer.toString());
		wf.sendCommand(jc);
		wf.updateWidgetValue("mygrid",griddata,msgbus);
		// The chosen period and creator are written back so the form shows the filters behind the
		// current grid.
		wf.updateWidgetValue("iYear",startyear,msgbus);
		wf.updateWidgetValue("iMonth",startmonth,msgbus);
		wf.updateWidgetValue("eYear",endyear,msgbus);
		wf.updateWidgetValue("eMonth",endmonth,msgbus);
		
		wf.updateWidgetValue("cCreator",ccreator,msgbus);
		
	}
	
	// 查询处理
	public void doSubmitAction(AbstractForm wf, DataMsgBus msgbus) 
	{
		// A submit rebuilds the whole grid from the current bus values by rerunning the form-open
		// path.
		onFormCreate(wf,msgbus);

	}

	// 数值条件转换为SQL数字
	private static String sqlNumber(Object value)
	{
		// A null value becomes the SQL literal null. Any other value must parse as a BigDecimal
		// after trimming, or NumberFormatException is thrown. toPlainString keeps exponents out of
		// the SQL, turning "1E+3" into "1000".
		if(value == null) return "null";
		return new BigDecimal(value.toString().trim()).toPlainString();
	}

	// 字符条件中的单引号转义
	private static String sqlText(Object value)
	{
		// Doubles every single quote so the value stays inside its quoted literal, e.g. a'b
		// becomes a''b; a null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}
	
	
	
}
