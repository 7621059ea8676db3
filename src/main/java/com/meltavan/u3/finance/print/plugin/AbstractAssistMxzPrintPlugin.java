/*
 * Drives printing and print preview of auxiliary ledgers, one customer at a time. doSubmitAction
 * picks a step from the control flags on the bus, and all steps share one session map stored under
 * a generated key that is returned as printsess. That map holds the customer list, the customer
 * parameter name, the query parameters, lines per page, the print model and the cached head and
 * detail rows. A print run calls printPrepare once, printFirst for each customer and printAfter
 * for each page. A preview calls printViewPrepare, then printViewAfter per page, and
 * printViewChangeSubject reloads the cache for another customer.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintModel;
import com.meltavan.platform.print.util.PrintUtil;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAssistMxzPrintPlugin extends AbstractFinancePrintPlugin{

	/**
	 * Subclasses return a map whose HEAD entry is the page header and whose DETAIL entry is the
	 * row list for the customer currently set in the search parameters and sent on the bus as
	 * Print_AcctCode and Print_AcctName.
	 */
	@Override
	public abstract Map<String,Object> orgData(AbstractForm form,DataMsgBus bus);
	
	@Override
	public void doSubmitAction(AbstractForm form,DataMsgBus bus){

		// Preview flags are tested first, and a request without pt_control_printsess always starts
		// a new print job, so the branches after it only run once a session key exists.
		if(bus.getControlInfo("pt_control_printview")!=null){					// 打印预览按钮
			printViewPrepare(form,bus);
		}else if(bus.getControlInfo("pt_control_printviewAfter")!=null){		// 打印预览翻页
			printViewAfter(form,bus);
		}else if(bus.getControlInfo("pt_control_printviewChangeSubject")!=null){		// 打印预览切换客户
			printViewChangeSubject(form,bus);
		}else if(bus.getControlInfo("pt_control_printsess")==null){			// 打印按钮
			printPrepare(form,bus);
		}else if(bus.getControlInfo("pt_control_printremove")!=null){			// 打印第一次询问移除已打印数据
			printRemove(form,bus);
		}else if(bus.getControlInfo("pt_control_printpages")==null){			// 打印客户移除或连续打印模式第一次打印信号
			printFirst(form,bus);
		}else{																	// 打印第二次后信号
			printAfter(form,bus);
		}
	}

	/**
	 * Sent back as printtype in print and preview responses.
	 */
	private String printtype="account";
	/**
	 * Session-map key under which the name of the customer search parameter (cCustCode) is kept.
	 */
	private final String SessItem="Sessitem";	// 客户参数代码
	private final String SessData="Sessdata";	// 客户信息
	private final String SessParam="Sessparam";	// 外部传入的查询参数
	/**
	 * Used both as a bus flag and as a session key; only the exact string true allows pages that
	 * are not full to be printed.
	 */
	protected final String NotFull="notFull";

	private void printViewPrepare(AbstractForm form, DataMsgBus bus) {
		// 打印主体词模板路径和每页打印行数
		PrintModel model = PrintUtil.getModelAndLines(null,
							bus.getString("cAccountGUID"),
							bus.getString("cPatternGUID"),
							bus.getString("print_tplcode"),
							tplcode);
		String cPath=model.getCPath();
		int iLines=model.getILines();
		int iNestedFlag=model.getINestedFlag();

		// 预备打印取得需打印的ID信息
		Map sessValue=prepareSessValue(bus);

		// 预先查得每个客户第一页打印信息存入缓存

		List sessData=(List)sessValue.get(SessData);
		if(sessData==null || sessData.isEmpty()){
			Map returnMap=new HashMap();
			returnMap.put("printview", "true");
			form.setReturn(returnMap);
			return;
		}
		Map ht = (Map)sessValue.get(SessParam);
		// checked 主要防止每个辅助核算项都没数据的情况，如果全没数据则不打印
		int i=1;
		int checked = 0;
		Map detail=null;
		String itemKey=sessValue.get(this.SessItem).toString();
		// Stops at the first customer whose data has a head and non-empty detail, and checked
		// counts the customers skipped before it. Example: with three customers where the first is
		// empty and the second has rows, the loop breaks at i=1 with checked=1. checked equals the
		// list size only when none had data.
		for(i=0; i<sessData.size(); i++){
			Map sessItem=(Map)sessData.get(i);
			String str=(String)sessItem.get("code");
			// 外部查询条件加上客户条件
			ht.put(itemKey,str);
			prepareSearchParam(bus,ht);				// 此参数包括客户参数
			bus.send("Print_AcctName",(String)sessItem.get("name"));
			bus.send("Print_AcctCode",str);
			detail=orgData(form,bus);
			if(detail!=null && detail.get("HEAD")!=null && detail.get("DETAIL")!=null && !((List)detail.get("DETAIL")).isEmpty())
				break;
			checked++;
		}
		if(checked == sessData.size()){			// 所有客户都没有数据则detail不可用
			Map returnMap=new HashMap();
			returnMap.put("printview", "true");
			form.setReturn(returnMap);
			return;
		}

		List lstDetail=(List)detail.get("DETAIL");


		// 得到打印此科目的总页数
		int pages=getPages(lstDetail.size(),iLines);

		// 存入缓存
		sessValue.put("HEAD",(Map)detail.get("HEAD"));
		storeTempData(lstDetail,sessValue);

		Map returnMap=new HashMap();
		returnMap.put("data","data");
		returnMap.put("printview","true");
		returnMap.put("printnested", iNestedFlag);
		returnMap.put("celltemplate", cPath);
 		returnMap.put("printsize", iLines);
		returnMap.put("printpages", pages);
		returnMap.put("printtype", printtype);
		returnMap.put("cAccountGUID",bus.get("cAccountGUID"));
		returnMap.put("cPatternGUID",bus.get("cPatternGUID"));
		returnMap.put("print_tplcode", bus.getString("print_tplcode"));

		// The session is stored only after data was found, so an empty preview returns no
		// printsess.
		String key=SimpleKey.getInstance().genKey();
		sessValue.put("printsize",iLines);
		sessValue.put("config",model);
		SessUtil.setAttribute(key,sessValue);
		returnMap.put("printsess", key);

		returnMap.put("subjectLabel", ((Map)detail.get("HEAD")).get("subjectLabel"));


		// 结束返回
		form.setReturn(returnMap);
	}

	private void printViewAfter(AbstractForm form, DataMsgBus bus) {
		String key=(String)bus.getString("pt_control_printsess");
		if(key==null) return;
		Map sessValue=(Map)SessUtil.getAttribute(key);
		if(sessValue==null) return;
		PrintModel model = (PrintModel)sessValue.get("config");
		
		Map head=(Map)sessValue.get("HEAD");
		int iLines=(Integer)sessValue.get("printsize");
		// Page total and current page come back from the client, which received the total from
		// printViewPrepare or printViewChangeSubject.
		int pages=Integer.parseInt(bus.getControlInfo("pt_control_printpages").toString());
		int cur=Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());
		getHead(head,cur,pages);
		List printData=getDetailPreview(sessValue,cur,iLines,pages);

		Map printMap=model.buildXml(head,printData);
		Map returnMap=new HashMap();
		returnMap.put("data",printMap.get("data"));
		returnMap.put("detailinsertrows", printMap.get("detailinsertrows"));
		// On the first page request the client can ask for the full customer list, so it can offer
		// switching, plus the customer shown now.
		if(null!=bus.getControlInfo("pt_control_subjectInit")){
			List datas = (List) sessValue.get("Sessdata");
			Map ht= (Map)sessValue.get(SessParam);
			String subjectid=(String)ht.get(sessValue.get(SessItem).toString());
			List acctCodeList = new ArrayList();
			List acctNameList = new ArrayList();
			for(int i=0;i< datas.size(); i++){
				Map subjectmap = (Map)datas.get(i);
				acctCodeList.add(subjectmap.get("code"));
				acctNameList.add(subjectmap.get("name"));
			}
			returnMap.put("acctCodeList", acctCodeList);
			returnMap.put("acctNameList", acctNameList);
			returnMap.put("firstAcctCode", subjectid);
		}
		form.setReturn(returnMap);
	}

	private void printViewChangeSubject(AbstractForm form, DataMsgBus bus) {
		String key=bus.getString("pt_control_printsess");
		if(key==null) return;
		Map sessValue=(Map)SessUtil.getAttribute(key);
		if(sessValue==null) return;
		
		int iLines=(Integer)sessValue.get("printsize");
		Map ht= (Map)sessValue.get(SessParam);
		String subjectid = bus.getString("acctCode");
		ht.put(sessValue.get(SessItem).toString(),subjectid);
		prepareSearchParam(bus,ht);				// 此参数包括客户参数
		bus.send("Print_AcctName",bus.getString("acctName"));
		bus.send("Print_AcctCode",subjectid);
		Map detail = null;
		detail=orgData(form,bus);
		// Because && binds tighter than ||, data with a head but no detail rows is accepted. In
		// that case lstDetail can be null and the page count is computed for zero rows.
		if(detail==null || detail.get("HEAD")==null && (detail.get("DETAIL")==null || ((List)detail.get("DETAIL")).isEmpty())){
			form.setReturn(null);
			return;
		}
		List lstDetail=(List)detail.get("DETAIL");
		// 得到总页数
		int pages=getPages(lstDetail==null?0:lstDetail.size(),iLines);

		//存入缓存
		sessValue.put("HEAD",(Map)detail.get("HEAD"));
		storeTempData(lstDetail,sessValue);
		Map map=new HashMap();
		map.put("printpages", pages);
		// Stored again under the same key so later page requests read the new customer's cache.
		SessUtil.setAttribute(key,sessValue);
		form.setReturn(map);
	}
	
	private void printPrepare(AbstractForm form, DataMsgBus bus) {
		// 打印主体词模板路径和每页打印行数
		PrintModel model = PrintUtil.getModelAndLines(null,
							bus.getString("cAccountGUID"),
							bus.getString("cPatternGUID"),
							bus.getString("print_tplcode"),
							tplcode);
		String cPath=model.getCPath();
		int iLines=model.getILines();
		int iNestedFlag=model.getINestedFlag();

		// 预备打印取得需打印的ID信息
		String key=SimpleKey.getInstance().genKey();
		Map sessValue=prepareSessValue(bus);
		sessValue.put("printsize",iLines);
		sessValue.put("config",model);
		SessUtil.setAttribute(key,sessValue);

		// 返回
		Map returnMap=new HashMap();
		returnMap.put("printnested", iNestedFlag);
		returnMap.put("celltemplate", cPath);
		returnMap.put("printsess", key);
		returnMap.put("printtype", printtype);
		// Number of customers found, zero when the query returned none.
		returnMap.put("printaccountnum",((List)sessValue.get(SessData)).size());	// 打印科目数
		form.setReturn(returnMap);
	}


	private void printFirst(AbstractForm form, DataMsgBus bus) {
		// 补打选打移去当前客户刚打印的数据(读取相应首页数据等); 连续打印设定客户判断是否有数据
		int i=1,rows=0;
		int pages=0;
		String acctCode="";		// 加入客户编码
		String acctName="";		// 加入客户名称
		// 预先查得每个客户第一页打印信息存入缓存
		String key=bus.getString("pt_control_printsess");
		Map sessValue=(Map)SessUtil.getAttribute(key);
		List sessData=(List)sessValue.get(SessData);
		Map ht= (Map)sessValue.get(SessParam);
		// Always takes index 0 and then removes it, so each call handles the next customer in
		// query order. The list lives in the session map, so the removal persists across requests.
		acctCode = (String)((Map)sessData.get(0)).get("code");
		ht.put(sessValue.get(SessItem).toString(),acctCode);
		prepareSearchParam(bus,ht);				// 此参数包括客户参数
		acctName = (String)((Map)sessData.get(0)).get("name");
		bus.send("Print_AcctName",acctName);
		bus.send("Print_AcctCode",acctCode);
		sessData.remove(0);			// 移去已打印的客户范围内的第一个客户
		Map detail = null;
		detail=orgData(form,bus);
		List lstDetail = null;
		if(detail==null || detail.get("HEAD")==null && (detail.get("DETAIL")==null || ((List)detail.get("DETAIL")).isEmpty())){
			pages=0;
		}
		else{
			sessValue.put("HEAD",(Map)detail.get("HEAD"));
			// A head without detail rows still reports one row to the client, but pages stays 0.
			if(detail.get("DETAIL")==null || ((List)detail.get("DETAIL")).isEmpty()){
				lstDetail = null;
				rows = 1;
			}else{
				lstDetail=(List)detail.get("DETAIL");
				rows = lstDetail.size();
				int iLines=(Integer)sessValue.get("printsize");
				pages=getPages(lstDetail.size(),iLines);
			}
			storeTempData(lstDetail,sessValue);
		}
		Map returnMap=new HashMap();
		returnMap.put("printsess", key);
		returnMap.put("printtype", printtype);
		returnMap.put("printcurpage", "1");
		returnMap.put("printtotalrows", rows);
		returnMap.put("printpages", String.valueOf(pages));
		returnMap.put("printaccount",acctName);			// 返回客户名
		form.setReturn(returnMap);
	}

	private void printAfter(AbstractForm form, DataMsgBus bus) {
		// 连续打印时用，返回打印指定页数据
		int i=1;
		int pages=0;
		String key=(String)bus.getString("pt_control_printsess");
		if(key==null) return;
		Map sessValue=(Map)SessUtil.getAttribute(key);
		if(sessValue==null) return;
		PrintModel model = (PrintModel)sessValue.get("config");
		int iLines=(Integer)sessValue.get("printsize");
		pages=Integer.parseInt(bus.getControlInfo("pt_control_printpages").toString());
		int cur=Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());
		// 非"全"模式下，数据未填满页时不返回打印数据
		if(((String)sessValue.get(this.NotFull)).equals("false") && judgeNotFull(cur, pages, iLines, sessValue)){
			return;
		}
		Map head = (Map)sessValue.get("HEAD");
		getHead(head,cur,pages);
		List printData=getDetailPreview(sessValue,cur,iLines,pages);

		Map printMap=model.buildXml(head,printData);
		form.setReturn(printMap);
	}

	/**
	 * Returns true when the cached rows are empty or fail to fill the pages exactly. A single page
	 * needs iLines rows. With several pages, only the last page is checked against a capacity of
	 * iLines-1 on the first page, iLines-2 on each middle page and iLines-1 on the last. Example:
	 * iLines=10 and pages=3 give 9+8+9=26, so 25 rows count as not full.
	 */
	private boolean judgeNotFull(int cur, int pages, int iLines, Map<String, Object> sessValue) {
		Map tempData = getTempData(sessValue,cur,pages,iLines);
		List detail = (List)tempData.get("detailList");
		if(detail ==null || detail.isEmpty())
			return true;
		int rows = detail.size();
		if(cur == 1 && pages == 1 && rows < iLines)
			return true;
		else if(pages > 1 && cur == pages && rows < (iLines - 1 + (pages - 2) * (iLines - 2) + iLines - 1))			// 首页 + 中间若干页 + 结束页
			return true;
		else
			return false;
	}

	@Override
	public void setValue(String key, String value) {
		// Blank values are ignored, so a field keeps its earlier value.
		if(StringUtils.isBlank(value)) {
			return;
		}

		value = value.trim();
		super.setValue(key, value);

		if ("turnposition".equalsIgnoreCase(key)) {
			this.turnposition = value;
		}else if ("pagination".equalsIgnoreCase(key)) {
			// The pagination value is parsed into an attribute map instead of being kept as text.
			this.pagination = CsUtil.buildAttributeMap(value);
		}else if ("detailsign".equalsIgnoreCase(key)) {
			this.detailsign = value;
		}
	}

	private Map prepareSessValue(DataMsgBus bus) {
		// prepare sessValue:
		//		SessData：客户信息
		//		SessItem：客户参数代码
		//		SessParam：外部传入的查询参数
		Map sessValue=new HashMap();
		// Any value other than exactly true stores false.
		if("true".equals(bus.getString(this.NotFull))){
			sessValue.put(this.NotFull,"true");
		}else{
			sessValue.put(this.NotFull,"false");
		}
		// 辅助核算项类别
		String bAcctPattern = bus.getString("bAcctPattern");
		// The customer query is built from the bus, so iBookType must be sent before it runs when
		// no auxiliary pattern is given.
		if(StringUtils.isBlank(bAcctPattern) || bAcctPattern.equals("0")){
			bus.send("iBookType", bus.getString("cPatternGUID"));
		}
		// A null or empty result is replaced by an empty list so callers can take its size without
		// a null check.
		List datas = getDbService().executeQuery(this.createSqlWithId("gl_print.assist_custom").getEso(bus));
		if(datas != null && !datas.isEmpty()){
			sessValue.put(this.SessData,datas);
		}
		else{
			sessValue.put(this.SessData,new ArrayList());
		}
		sessValue.put(this.SessItem, "cCustCode");		// 客户参数代码设置

		// 外部传入的查询参数
		Map ht=new HashMap();
		// param maps bus keys to the names used in the search map, so each entry copies the bus
		// value under its new name.
		if(param!=null && !param.isEmpty()){
			for(Iterator i = param.keySet().iterator(); i.hasNext(); ){
				String key=(String)i.next();
				ht.put(param.get(key), bus.getValue(key));
			}
		}
		
		String cname = getDbService().exeEsoForString(this.createSqlWithId("gl_print.companyinfo").getEso(bus));
		ht.put("Print_Company",StringUtils.isBlank(cname)?"":cname);
	   	// Formatted in the default locale's date style at the time the session is built.
	   	ht.put("Print_Date", SimpleDateFormat.getDateInstance().format(Calendar.getInstance().getTime()));		// 客户打印时使用
		sessValue.put(this.SessParam, ht);
		return sessValue;
	}
}
