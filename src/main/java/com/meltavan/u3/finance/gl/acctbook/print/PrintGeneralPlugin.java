/*
 * Builds the print data for a general ledger. orgData fills a header map from values on the
 * message bus and sets fixed query flags on the bus. It then runs QueryPlugin and reshapes each
 * result row for the print template. It returns an empty map when the account has nothing worth
 * printing. orgAcctList picks the accounts to print with SQL that is filtered by activity and
 * narrowed by data rights.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.zz.QueryPlugin;
import com.meltavan.u3.finance.print.plugin.AbstractAccountPrintPlugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes" })
public class PrintGeneralPlugin extends AbstractAccountPrintPlugin {
	
	// Header values are read from the bus, so they must be there before this runs. "Print_User" is
	// sent first so that it can be read back a few lines below.
	@Override
	public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus sm) {
		HashMap<String,Object> datas = new HashMap<String,Object>();
		//存入用户名
		sm.send("Print_User", SecurityService.getName());
		
		//创建实体对象
		Map head = new HashMap();
		
		//获取抬头
		String title = sm.getString("Print_AcctName") + "总账";
		head.put("title", title);
		
		// Code and name are joined with no separator, so code "1001" and name "Cash" give
		// "1001Cash".
		String acctCode = sm.getString("cAcctCode") + sm.getString("Print_AcctName");
		head.put("account", acctCode);
		
		//单位名称
		String company = sm.getString("Print_Company");
		head.put("company", company);
		
		//使用人
		String user = sm.getString("Print_User");
		head.put("user", user);
		
		//打印日期
		String printdate = sm.getString("Print_Date");
		head.put("printdate", printdate);
		
		
		//备注
		head.put("cMemo", "20070202");
		
		// Blank period parts become "" so the period text still forms; with a blank start month it
		// reads "Y1.-Y2.M2".
		String bDate = (String) sm.getValue("sYear");
		if(StringUtil.isBlank(bDate)){
			bDate ="";
		}
		String bMonth = (String) sm.getValue("sMonth");
		if(StringUtil.isBlank(bMonth)){
			bMonth ="";
		}
		String eDate = (String) sm.getValue("eYear");
		if(StringUtil.isBlank(eDate)){
			eDate="";
		}
		String eMonth = (String) sm.getValue("eMonth");
		if(StringUtil.isBlank(eMonth)){
			eMonth="";
		}
		
		head.put("period", bDate + "." + bMonth + "-" + eDate + "." + eMonth);
		
		// Equal start and end years print as one year; different years print as "Y1-Y2".
		String pYear ;
		if(bDate.equals(eDate)){
			pYear = bDate ;
		}else{
			pYear = bDate+ "-" + eDate ;
		}

		// NestedFlag "1" leaves off the " 年" suffix.
		if("1".equals(sm.getString("NestedFlag"))){
			head.put("year", pYear);
		}else{
			head.put("year", pYear + " 年");
		}
		
		Util.addBzUomToPrintHeader(head, sm.getString("cAcctCode"));

		PutLogoPlugin.putLogo(head);

		datas.put("HEAD", head);
		
		//不显示零余额账户条件
		sm.send("noShow1", "0");
		sm.send("noShow2", "0");
		sm.send("xsxjkmzz", "false");
		// 有发生，无余额不显示
		sm.send("include", "false");
		//显示禁用的会计期间
		sm.send("showForbidden", "1");
		
		new QueryPlugin().doSubmitAction(form, sm);
		List<HashMap> list = (List<HashMap>)sm.getList("queryResult");
		boolean hasItem = false;
		// The two colon lists line up one to one, six names each, so each query field (such as
		// iEndAMT) also appears under its template name (such as ye).
		String fNames = "cSummary:iEndAMT:iEndAMT_F:iEndQTY:iEndUP:iEndDir";
		String tNames = "zy:ye:ye_F:yeQTY:yeUP:fx";
		String datefields = "iYear:iMonth";
		if(list != null){
			// The closing day and month of each period are keyed by iYear:iMonth. The total rows
			// are keyed the same way below, so their lookups match.
			List<Map> dates = this.getDbService().queryForList("finance_gl_acctbook_print_general.getEndDates", sm);
			Map<String, String> days = new HashMap<String, String>();
			Map<String, String> months = new HashMap<String, String>();
			
			String key = null;
			for (Iterator iter = dates.iterator(); iter.hasNext();) {
				Map element = (Map) iter.next();
				key = Key.getKey(element, datefields);
				
				days.put(key, element.get("day").toString());
				months.put(key, element.get("month").toString());
			}
			
			key = null;
			Map map1 = null;
			// hasItem turns true if any period-total row has a nonzero debit or credit in amount,
			// foreign amount or quantity.
			String[] testkey = "iDebitAMT,iDebitAMT_F,iDebitQTY,iCreditAMT,iCreditAMT_F,iCreditQTY".split(",");
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				map1 = (Map) iter.next();
				String cSummary = (String) map1.get("cSummary");
				
				if("本期合计".equals(cSummary)){
					for (int i = 0; i < testkey.length; i++) {
						if (MathUtil.getMapValue(map1, testkey[i]).compareTo(BigDecimal.ZERO) != 0) {
							hasItem = true;
						}
					}
					
				}
				
				// Only the period-total and year-cumulative rows get idate and iMonth from the
				// lookup; a period missing from dates gives null.
				if("本期合计".equals(cSummary) || "本年累计".equals(cSummary)){
					key = Key.getKey(map1, datefields);
					
					map1.put("idate", days.get(key));
					map1.put("iMonth", months.get(key));
				}
				
				MapUtil.copy(map1, fNames, map1, tNames);
			}
		}
		
		String noIni = sm.getString("noIni");
		String hasIni = sm.getString("hasIni");
		
		// Only the first row's end balance is checked.
		boolean hasAmount = list.size() != 0 && MathUtil.getMapValue((Map)list.get(0), "iEndAMT").compareTo(MathUtil.zero) != 0 ;
		
		// The result is empty when there is no movement, noIni isn't "true", and either hasIni
		// isn't "true" or that balance is zero. For example, no movement, hasIni "true" and a
		// first-row balance of 0 gives an empty map.
		if(!hasItem 
				&& !("true".equals(noIni))
				&& (!"true".equals(hasIni) || !hasAmount)){
			return new HashMap<String,Object>();
		}else {
			datas.put("DETAIL",list);
			return datas;
		}
	}

	@Override
	public List<Map> orgAcctList(DataMsgBus sm) {
		String noIni = sm.getString("noIni");
		String hasIni = sm.getString("hasIni");
		
		
		// The sub-account range is written to the bus before the SQL is built from it.
		Util.getSubAccountRange(sm);
		if("0".equals(sm.getString("bAcctPattern"))){
			sm.send("iBookType", sm.getString("cPatternGUID"));
		}

		Eso eso = createSqlWithId("gl_print.zzaccount").getEso(sm);
		String sql = eso.getSql();
		// The sum conditions are appended straight after the base statement, so that statement
		// must end where an aggregate condition can follow. With hasIni "true", an opening balance
		// alone also keeps an account in the list.
		if(!"true".equals(noIni)){
				if("true".equals(hasIni)){
					sql = sql + " and (sum(ab.iInitAMT)<>0 or sum(ab.iDebitAMT)<>0 or sum(ab.iCreditAMT)<>0)";
				}else{
					sql = sql + " and (sum(ab.iDebitAMT)<>0 or sum(ab.iCreditAMT)<>0)";
				}
		}
		
		sql = sql + " order by cCode";
		
		// The data-right filter is applied to the finished, ordered SQL.
		sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
		return this.getDbService().getListResult(sql,eso.getParams());
	}
}
