/*
 * Builds the print data for a multi-column ledger of one account. Every header value is written
 * six times, under its plain key and under keys suffixed 2 to 5, for the template's repeated
 * sections. The account comes from the multi-column set. The rows come either from
 * QueryAcctMulColPlugin or, on the last sheet of split printing, from results that an earlier call
 * stored in the session. Each configured column is mapped to c1, c2 and so on, and the result is
 * empty when there is nothing to print.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.multiCol.QueryAcctMulColPlugin;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.print.plugin.AbstractMulcolPrintPlugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes" })
public class PrintMulColPlugin extends AbstractMulcolPrintPlugin {

	private int newScale = 8;
	
	private String logo = "【示例软件】";
	
	@Override
	public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus sm) {
		//获得当前用户名称
		sm.send("Print_User", SecurityService.getName());

		//创建数据对象
		HashMap datas = new HashMap();
		
		//创建实体对象
		Map head = new HashMap();
		
		//放入单位信息
		String company = sm.getString("Print_Company");
		// Each header value goes under its plain key and the suffixes 2 to 5, matching
		// putLogo(head, 5) below.
		head.put("company",company);
		head.put("company2",company);
		head.put("company3",company);
		head.put("company4",company);
		head.put("company5",company);
		
		//放入使用人
		String user = sm.getString("Print_User");
		head.put("user",user);
		head.put("user2",user);
		head.put("user3",user);
		head.put("user4",user);
		head.put("user5",user);
		
		//打印日期
		String printdate = sm.getString("Print_Date");
		head.put("printdate",printdate);
		head.put("printdate2",printdate);
		head.put("printdate3",printdate);
		head.put("printdate4",printdate);
		head.put("printdate5",printdate);
		
		PutLogoPlugin.putLogo(head, 5);
		
		//查询多栏账对应的科目
		String cMulColSetGUID = sm.getString("cMulColGUID");
		
		// No row means the multi-column set is gone, so a BusinessException stops the print.
		Map temp = this.getDbService().getOneRecorder("select a.cCode cAcctCode,a.cName cAcctName from GL_MulColAcctBookSet s left join GL_Account a on s.cAcctGUID=a.cGUID where s.cGUID=?", new Object[]{cMulColSetGUID});
		if(temp==null){
			throw new BusinessException("科目多栏账已被删除!");
		}
		String acctCode = temp.get("cAcctCode").toString();
		String acctName = temp.get("cAcctName").toString();
		acctCode = acctCode + acctName;
		head.put("account", acctCode);
		head.put("account2", acctCode);
		head.put("account3", acctCode);
		head.put("account4", acctCode);
		head.put("account5", acctCode);
		
		// iDcDir "0" is removed from the bus before the query runs, so the query sees no
		// direction. "1" adds "(借)" and "-1" adds "(贷)" to the title and to iDCDir.
		String iDcDir = sm.getString("iDcDir");
		if("0".equals(iDcDir)){
			sm.remove("iDcDir");
		}
		
		String title = acctName + "多栏账";
		if("1".equals(iDcDir)){
			title = title + "(借)";
		}else if("-1".equals(iDcDir)){
			title = title + "(贷)";
		}
		
		head.put("title", title);
		head.put("title2", title);
		head.put("title3", title);
		head.put("title4", title);
		head.put("title5", title);
		
		//备注
		head.put("cMemo", "20070202");
		
		String bDate = sm.getString("sYear");
		String bMonth = sm.getString("sMonth");
		String eDate = sm.getString("eYear");
		String eMonth = sm.getString("eMonth");
		
		String period = bDate + "." + bMonth + "-" + eDate + "." + eMonth;
		
		head.put("period", period);
		head.put("period2", period);
		head.put("period3", period);
		head.put("period4", period);
		head.put("period5", period);

		String pYear ;
		if(bDate.equals(eDate)){
			pYear = bDate ;
		}else{
			pYear = bDate+ "-" + eDate ;
		}

		if("1".equals(sm.getString("NestedFlag"))){
			head.put("year", pYear);
			head.put("year2", pYear);
			head.put("year3", pYear);
			head.put("year4", pYear);
			head.put("year5", pYear);
		}else{
			head.put("year", pYear + " 年");
			head.put("year2", pYear + " 年");
			head.put("year3", pYear + " 年");
			head.put("year4", pYear + " 年");
			head.put("year5", pYear + " 年");
		}

		if("1".equals(iDcDir)){
			head.put("iDCDir", "借");
			head.put("iDCDir2", "借");
			head.put("iDCDir3", "借");
			head.put("iDCDir4", "借");
			head.put("iDCDir5", "借");
		}else if("-1".equals(iDcDir)){
			head.put("iDCDir", "贷");
			head.put("iDCDir2", "贷");
			head.put("iDCDir3", "贷");
			head.put("iDCDir4", "贷");
			head.put("iDCDir5", "贷");
		}
		
		sm.send("showForbidden", "1");

		sm.send("include", "1");

		QueryAcctMulColPlugin plugin = null;
		List<Map> detail = null;
		List<Map> accts = null;
		
		
		// In split printing, state "1" runs the query and stores the rows and columns in the
		// session under keys built from the user id. State "2" takes them back and clears them, so
		// only one later sheet can reuse them. Any other state just queries.
		String singlePrint = sm.getString("singlePrint");
		String singleprintstate = sm.getString("singleprintstate");
		String userid = SecurityService.getId();
		if("true".equals(singlePrint) && "2".equals(singleprintstate)){
			//分张连续打印中的最后一张，直接取余下数据
			detail = (List<Map>) SessUtil.getAttribute("mulcoldetail_"+userid);
			accts = (List<Map>) SessUtil.getAttribute("mulcolaccts_"+userid);
			
			SessUtil.setAttribute("mulcoldetail_"+userid, null);
			SessUtil.setAttribute("mulcolaccts_"+userid, null);
		}else{
			plugin = new QueryAcctMulColPlugin();
			plugin.doSubmitAction(form, sm);
			detail = (List<Map>) sm.getList("queryResult");

			// queryResult is cleared after it is read, so its rows do not stay on the bus.
			sm.send("queryResult",null);
			accts = plugin.getMulAccts();
			
			if("true".equals(singlePrint) && "1".equals(singleprintstate)){
				SessUtil.setAttribute("mulcoldetail_"+userid, detail);
				SessUtil.setAttribute("mulcolaccts_"+userid, accts);
			
			}
		}
		
		// With no columns, nothing is printed.
		if (accts ==null||accts.isEmpty()) {
			return new HashMap();
		}
		
		//根据多栏账栏目生成列映射
		int i=1;
		String oldNames = "voucherCode:month:day:iEndAMT:iEndAMT_F:iEndQTY:iEndDir";
		String newNames = "VouTypeAndCode:imonth:idate:ye:ye_F:yeQTY:dir";
		for (Iterator iter = accts.iterator(); iter.hasNext();) {
			Map element = (Map) iter.next();
			oldNames += ":"+element.get("cColCode").toString() + "AMT";
			newNames += ":c"+i;
			head.put("c"+i, element.get("cColName").toString());
			i++;
		}
		sm.send("MULTICOL", i-1);
		
		boolean hasItem = false;

		// Only rows with a cVouGUID can set hasItem. Any of these seven fields being nonzero sets
		// it.
		String testkey = "iDebitAMT:iDebitAMT_F:iDebitQTY:iDebitAMTUP:iCreditAMT:iCreditAMT_F:iCreditQTY";
		
		
		Map obj = null;
		
		boolean with_voucher = false;
		if("true".equals(sm.getString("mxzVouInfo"))){
			with_voucher = true;
		}
		
		String[] keys = null;
		for (Iterator id = detail.iterator(); id.hasNext();) {
			obj = (Map) id.next();
			
			
			if (StringUtil.isNotBlank((String)obj.get("cVouGUID"))) {
				keys = testkey.split(":");
				
				for (int k = 0; k < keys.length; k++) {
					if (MathUtil.getMapValue(obj, keys[k]).compareTo(BigDecimal.ZERO) != 0) {
						hasItem = true;
					}
				}
			}
			
			
			MapUtil.copy(obj, oldNames, obj, newNames);
			
			//带凭证信息
			if(with_voucher){
				MapUtil.copy(obj, "imonth:imonth:imonth:imonth:idate:idate:idate:idate:VouTypeAndCode:VouTypeAndCode:VouTypeAndCode:VouTypeAndCode:cSummary:cSummary:cSummary:cSummary",
						"imonth2:imonth3:imonth4:imonth5:idate2:idate3:idate4:idate5:VouTypeAndCode2:VouTypeAndCode3:VouTypeAndCode4:VouTypeAndCode5:cSummary2:cSummary3:cSummary4:cSummary5");
			}
		}
		
		String hasIni = sm.getString("hasIni");
		// noIni is read from the key "noInih".
		String noIni = sm.getString("noInih");
		
		// hasEndAMT looks only at the end balance of the first row.
		boolean hasEndAMT = (detail.size() != 0 && MathUtil.getMapValue(detail.get(0), "iEndAMT").compareTo(MathUtil.zero) != 0);

		// The result is empty when no voucher row moved, the first end balance is zero and noIni
		// isn't "false". For example, a null noIni with no movement and a zero balance gives an
		// empty map.
		if(!hasItem 
				&& (!"true".equals(hasIni) || !hasEndAMT)
				&& !hasEndAMT && !"false".equals(noIni)){
			return new HashMap();
		}else{
			//将数据装载入容器
			datas.put("DETAIL", detail);
		}
		
		//将实体存入容器
		datas.put("HEAD", head);
		
		//返回容器对象
		return datas;
	}

}
