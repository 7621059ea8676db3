/*
 * Builds the detail-ledger print and print-preview data for a range of accounts and serves it page
 * by page to the print client. doSubmitAction reads control flags on the bus and sends each
 * request to one stage. A preparing stage (printPrepare or printViewPrepare) loads the account
 * list and shared print parameters, stores them with the template config under a newly generated
 * session key, and returns that key as "printsess". Later stages (printFirst, printAfter,
 * printViewAfter, printViewChangeSubject) look the map up again by that key, fill parameters per
 * account, call the subclass's orgData and store or page the rows through inherited helpers.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintModel;
import com.meltavan.platform.print.util.PrintUtil;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Description   明细账打印抽象类 <br>
 */

public abstract class AbstractDetailPrintPlugin extends AbstractFinancePrintPlugin {
	/**
	 * Sent back to the client as "printtype" by the preparing and first-page stages.
	 */
	private String printtype = "account";
	
	/**
	 * Key under which the current account code is put into the parameter map before each orgData
	 * call; set only through setValue("account", ...).
	 */
	private String account;
	
	// 全局变量存取值
	private final String SessData = "account";
	private final String SessParam = "param";
	private final String StartAcct = "minNum";
	private final String EndAcct = "maxNum";
	private final String BLeafAcct = "bLeafAcct";
	protected final String STYLE = "style";
	protected final String TitleAccount = "cAcctCode";
	protected final String NotFull = "notFull";

	/**
	 * Dispatch order matters: preview flags are checked first, then a missing
	 * "pt_control_printsess" means a new job (printPrepare); with a session, a remove flag wins, a
	 * missing page count means the first account (printFirst), and anything else renders a page
	 * (printAfter).
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if(bus.getControlInfo("pt_control_printview")!=null) {
			printViewPrepare(form,bus);
		} else if(bus.getControlInfo("pt_control_printviewAfter")!=null) {
			printViewAfter(form,bus);
		} else if(bus.getControlInfo("pt_control_printviewChangeSubject")!=null) {
			printViewChangeSubject(form,bus);
		} else if(bus.getControlInfo("pt_control_printsess")==null) {
			printPrepare(form,bus);
		} else if (bus.getControlInfo("pt_control_printremove")!=null ) {
			printRemove(form,bus);
		} else if (bus.getControlInfo("pt_control_printpages")==null) {
			printFirst(form,bus);
		} else {
			printAfter(form,bus);
		}
	}
	
	@Override
	public abstract Map<String, Object> orgData(AbstractForm form, DataMsgBus bus);
	
	/*
	 * 准备打印预览数据及页面模版
	 */
	private void printViewPrepare(AbstractForm form, DataMsgBus bus) {
		// 获取模版和每页行数
		PrintModel config = PrintUtil.getModelAndLines(null, bus.getString("cAccountGUID"),bus.getString("cPatternGUID"), bus.getString("print_tplcode"), tplcode);
		String celltemplate = config.getCPath();
		int printsize = config.getILines();
		int printnested = config.getINestedFlag();
		
		// 准备科目信息和参数信息
		Map sessValue = prepareSessValue(bus);
		// The list rows are maps with "code" and "name" keys, as read in the loop below.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> accounts = (List<Map<String, Object>>) sessValue.get(SessData);
		// No accounts at all: the client gets only the preview flag, with no template or session
		// key.
		if(accounts == null || accounts.isEmpty()) {
			Map vMap = new HashMap();
			vMap.put("printview", "true");
			form.setReturn(vMap);
			return;
		}
		Map<String, Object> param = (Map<String, Object>) sessValue.get(SessParam);
		
		// 获取数据并显示第一个科目
		Map map = null;
		// Walks the accounts in order and stops at the first one whose orgData result has a HEAD
		// and a non-empty DETAIL; nNoData counts the ones skipped. Example: with three accounts
		// where only the third has rows, nNoData ends at 2 and map holds the third account's data.
		int nNoData = 0;
		for (int i = 0; i < accounts.size(); i++) {
			String cCode = (String) accounts.get(i).get("code");
			// The parameter map is the one held in sessValue, so the code of the account finally
			// shown stays in it and printViewAfter later reports it as firstAcctCode.
			param.put(account, cCode);
			prepareSearchParam(bus, param);
			bus.send("Print_AcctName", (String) accounts.get(i).get("name"));
			
			// 获取数据
			map = orgData(form, bus);
			
			if(map == null || map.get("HEAD") == null || map.get("DETAIL") == null || ((List)map.get("DETAIL")).isEmpty()){
				nNoData++;
				continue;
			}
			break;
		}
		// nNoData equals the size only when every account was skipped, so map is non-null past
		// this point.
		if(nNoData == accounts.size()) {
			// 全部科目没数据
			Map vMap = new HashMap();
			vMap.put("printview", "true");
			form.setReturn(vMap);
			return;
		}
		
		List<Map<String, Object>> detailList = (List<Map<String, Object>>) map.get("DETAIL");
		
		// 计算总页数
		int pages = getPages(detailList.size(), printsize);
		sessValue.put("HEAD", (Map) map.get("HEAD"));
		storeTempData((List) detailList, sessValue);
		
		Map vMap = new HashMap();
		vMap.put("data", "data");
		vMap.put("printview", "true");
		vMap.put("printnested", printnested);
		vMap.put("celltemplate", celltemplate);
		vMap.put("printsize", printsize);
		vMap.put("printpages", pages);
		vMap.put("printtype", printtype);
		vMap.put("cAccountGUID", bus.get("cAccountGUID"));
		vMap.put("cPatternGUID", bus.get("cPatternGUID"));
		vMap.put("print_tplcode", bus.getString("print_tplcode"));
		// 临时参数
		String ssesskey = SimpleKey.getInstance().genKey();
		sessValue.put("printsize", printsize);
		sessValue.put("config", config);
		SessUtil.setAttribute(ssesskey, sessValue);
		vMap.put("printsess", ssesskey);
		form.setReturn(vMap);
	}
	
	private void printViewAfter(AbstractForm form, DataMsgBus bus) {
		// 获取存入session中的数据
		String sessKey = bus.getString("pt_control_printsess");
		if(sessKey == null ) {
			return;
		}
		Map sessValue = (Map) SessUtil.getAttribute(sessKey);
		if(sessValue == null)
			return;
		
		PrintModel config = (PrintModel) sessValue.get("config");
		Map head = (Map) sessValue.get("HEAD");
		
		// Page size and config are read from the session rather than recomputed, so all later
		// pages use the template chosen during preparation.
		int printsize = (Integer) sessValue.get("printsize");// 每页打印行数
		
		// Total and current page come from the client's control info; a missing or non-numeric
		// value makes the parse throw.
		int printpages = Integer.parseInt(bus.getControlInfo("pt_control_printpages").toString());			// 修改后的总页数
		int cpage = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());				// 修改后的当前页
		
		getHead(head, cpage, printpages);
		
		List<Map> dataStruct = getDetailPreview(sessValue, cpage, printsize, printpages);
		
		// 生成xml
		Map returnMap = config.buildXml(head, dataStruct );
		Map vMap = new HashMap();
		vMap.put("data", returnMap.get("data"));
		vMap.put("detailinsertrows", returnMap.get("detailinsertrows"));
		// On the first subject request the client also receives parallel lists of account codes
		// and names, in list order, plus the account code currently set in the parameter map.
		if(null!=bus.getControlInfo("pt_control_subjectInit")){
			List list=(List)sessValue.get(SessData);
			String firstAcctCode=(String)((Map)sessValue.get(SessParam)).get(account);
			List<Object> listCode=new ArrayList<Object>();
			List<Object> listName=new ArrayList<Object>();
			for(int i=0;i<list.size();i++){
				Map one= (Map)list.get(i);
				listCode.add(one.get("code"));
				listName.add(one.get("name"));
			}
			vMap.put("acctCodeList", listCode);
			vMap.put("acctNameList", listName);
			vMap.put("firstAcctCode", firstAcctCode);
		}
		form.setReturn(vMap);
	}
	private void printViewChangeSubject(AbstractForm form,DataMsgBus bus){
		// 获取存入session中的数据
		String sessKey = bus.getString("pt_control_printsess");
		if(sessKey == null ) {
			return;
		}
		Map sessValue = (Map) SessUtil.getAttribute(sessKey);
		if(sessValue == null)
			return;
		int printsize = (Integer) sessValue.get("printsize");// 每页打印行数
		// vMap here is the shared parameter map from the session, so changing the account code
		// changes it for later requests too.
		Map vMap=(Map )sessValue.get(SessParam);
		String cCode=bus.getString("acctCode");
		vMap.put(account, cCode);
		prepareSearchParam(bus, vMap);
		bus.send("Print_AcctName", bus.getString("acctName"));
		// 获取数据
		Map map = null;
		map = orgData(form, bus);

		int pages=0;
		// Unlike the preview-prepare loop, a result with a HEAD but no DETAIL is accepted; then
		// detailList is null and the page count is computed from 0 rows.
		if(map == null || (map.get("HEAD") == null && (map.get("DETAIL") == null || ((List)map.get("DETAIL")).isEmpty()))) {
			form.setReturn(null);
			return;
		}
		List<Map<String, Object>> detailList = (List<Map<String, Object>>) map.get("DETAIL");
		// 计算总页数
		pages = getPages(detailList == null ? 0 : detailList.size(), printsize);
		sessValue.put("HEAD", (Map) map.get("HEAD"));
		storeTempData((List) detailList, sessValue);
		
		Map rMap=new HashMap();
		rMap.put("printpages",pages);
		// The updated session map is stored back under the same key, so the client keeps using its
		// existing "printsess".
		SessUtil.setAttribute(sessKey, sessValue);
		form.setReturn(rMap);
	}
	
	private void printPrepare(AbstractForm form, DataMsgBus bus) {
		// 获取模版和每页行数
		PrintModel config = PrintUtil.getModelAndLines(null, bus.getString("cAccountGUID"),bus.getString("cPatternGUID"), bus.getString("print_tplcode"), tplcode);
		String celltemplate = config.getCPath();
		int printsize = config.getILines();
		int printnested = config.getINestedFlag();
		
		// 参数缓存
		String ssesskey = SimpleKey.getInstance().genKey();
		
		Map sessValue = prepareSessValue(bus);
		sessValue.put("printsize", printsize);
		sessValue.put("config", config);
		SessUtil.setAttribute(ssesskey, sessValue);
		
		Map vMap = new HashMap();
		// A start page is passed on only for style "2" requests that carry "startpage".
		if("2".equals((String)bus.getString(STYLE)) && bus.contain("startpage")) {
			vMap.put("printstartpage", bus.getString("startpage"));
		}
		vMap.put("printnested", printnested);
		vMap.put("celltemplate", celltemplate);
		vMap.put("printsess", ssesskey);
		vMap.put("printtype", printtype);
		// prepareSessValue always stores a list, possibly empty, so this count is 0 rather than
		// failing when no account matches.
		vMap.put("printaccountnum", ((List)sessValue.get(SessData)).size());
		form.setReturn(vMap);
	}
	
	private void printFirst(AbstractForm form, DataMsgBus bus) {
		// 获取存入session中的数据
		String sessKey = bus.getString("pt_control_printsess");
		Map sessValue = (Map) SessUtil.getAttribute(sessKey);
		List accountList = (List) sessValue.get(SessData);
		Map param = (Map) sessValue.get(SessParam);
		// Always takes the account at index 0 and then removes it from the list held in sessValue,
		// so the head of that list is the next account to print.
		String cCode = (String)((Map)accountList.get(0)).get("code");
		param.put(account, cCode);
		prepareSearchParam(bus, param);
		String cName = (String)((Map)accountList.get(0)).get("name");
		bus.send("Print_AcctName", cName);
		
		accountList.remove(0);
		// 获取数据
		Map map = null;
		map = orgData(form, bus);
		
		int printtotalrows=0;
		int pages = 0;
		List<Map<String, Object>> detailList = null;
		// A HEAD without rows still counts as printable: printtotalrows is set to 1 and pages
		// stays 0; with rows, printtotalrows is the row count and pages comes from the stored page
		// size.
		if(map != null && (map.get("HEAD") != null || (map.get("DETAIL") != null && !((List)map.get("DETAIL")).isEmpty()))) {
			sessValue.put("HEAD", (Map) map.get("HEAD"));
			if(map.get("DETAIL") != null && !((List)map.get("DETAIL")).isEmpty()) {
				detailList = (List<Map<String, Object>>) map.get("DETAIL");
				// 计算总页数
				printtotalrows=detailList.size();
				int printsize = (Integer) sessValue.get("printsize");// 每页打印行数
				pages = getPages(detailList.size(), printsize);
			} else {
				printtotalrows=1;
			}
			storeTempData((List) detailList, sessValue);
		} else {
			pages = 0;
		}
		Map vMap = new HashMap();
		vMap.put("printsess", sessKey);
		vMap.put("printtype", printtype);
		// Each account restarts at page 1; the page count is returned as a string.
		vMap.put("printcurpage", "1");
		vMap.put("printtotalrows", printtotalrows);
		vMap.put("printpages", String.valueOf(pages));
		vMap.put("printaccount", cName);
		form.setReturn(vMap);
	}
	
	private void printAfter(AbstractForm form, DataMsgBus bus) {
		boolean notFull = true;
		
		// 获取存入session中的数据
		String sessKey = bus.getString("pt_control_printsess");
		if(sessKey == null ) {
			return;
		}
		Map sessValue = (Map) SessUtil.getAttribute(sessKey);
		if(sessValue == null)
			return;
		PrintModel config = (PrintModel) sessValue.get("config");
		int printsize = (Integer) sessValue.get("printsize");// 每页打印行数
		int printpages = Integer.parseInt(bus.getControlInfo("pt_control_printpages").toString());			// 总页数
		int cpage = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());				// 当前页
		
		// prepareSessValue and prepareSessValue2 both store this key, so it is present for
		// sessions they built.
		String showNotFull = (String) sessValue.get(NotFull);
		if(showNotFull.equals("false")) {
			notFull = false;
		}
		
		// When the stored flag is "false", a page that judgeNotFull rejects returns without
		// setting any result, so nothing is rendered for it.
		if(!notFull) {
			if(judgeNotFull(cpage, printpages, printsize, sessValue))
				return;
		}
		
		Map head = (Map) sessValue.get("HEAD");
		
		getHead(head, cpage, printpages);
		
		List<Map> dataStruct = getDetailPreview(sessValue, cpage, printsize, printpages);
		
		Map returnMap = config.buildXml(head, dataStruct );
		form.setReturn(returnMap);
	}
	
	/**
	 * Description   判断当前页数据是否不满页
	 */
	private boolean judgeNotFull(int cpage, int printpages, int printsize, Map<String, Object> sessValue) {
		// Returns true when there are no rows; otherwise only a one-page job, or the last page of
		// a multi-page job, can return true.
		Map<String, Object> dataStruct = getTempData(sessValue, cpage, printpages, printsize);
		List<Map<String, Object>> detailList = (List<Map<String, Object>>) dataStruct.get("detailList");
		if(detailList == null || detailList.isEmpty())
			return true;
		int fullsize = detailList.size();
		if(cpage == 1 && printpages == 1) {
			if(fullsize < printsize) {
				return true;
			}
		} else if(printpages>1) {
			// Row threshold for the last page is (printsize-1) + (printpages-2)*(printsize-2) +
			// (printsize-1). Example: printsize 10 and printpages 3 give 9 + 8 + 9 = 26, so fewer
			// than 26 rows returns true.
			if(cpage==printpages && fullsize < (printsize - 1) + (printpages - 2) * (printsize-2) + (printsize - 1))
				return true;
		}
		return false;
	}
	
	@Override
	public void setValue(String fieldName, String fieldValue) {
		// Blank values are ignored entirely, so they neither reach the superclass nor clear a
		// field; other values are trimmed first.
		if (StringUtils.isBlank(fieldValue))
			return;

		fieldValue = fieldValue.trim();

		super.setValue(fieldName, fieldValue);

		// Field names match case-insensitively; pagination is parsed into an attribute map, the
		// others are stored as trimmed strings.
		if ("account".equalsIgnoreCase(fieldName)) {
			account = fieldValue;
		} else if ("turnposition".equalsIgnoreCase(fieldName)) {
			turnposition = fieldValue;
		} else if ("pagination".equalsIgnoreCase(fieldName)) {
			pagination = CsUtil.buildAttributeMap(fieldValue);
		}else if ("detailsign".equalsIgnoreCase(fieldName)) {
			detailsign = fieldValue;
		} 
	}
	
	/**
	 * Description   准备所要打印科目和参数
	 */
	private Map prepareSessValue(DataMsgBus bus) {
		// Style "2" uses a separate builder that selects title accounts and always sets NotFull to
		// "true".
		if("2".equals((String)bus.getString(STYLE))) {
			return prepareSessValue2(bus);
		}
		String startAcct = (String) bus.getString(StartAcct);
		String endAcct = (String) bus.getString(EndAcct);
		// When minNum equals maxNum, maxNum is replaced by the cFullCode the query returns for
		// codes starting with it, ordered by cCode descending; for example minNum = maxNum =
		// "1001" searches "1001%".
		if(startAcct != null && endAcct != null && startAcct.equals(endAcct)) {
			bus.send(EndAcct, getDbService().getStringResult("select cFullCode from gl_account where cFullCode like ? order by cCode desc", new Object[] {endAcct + "%"}));
		}
		String bLeafAcct = (String) bus.getString(BLeafAcct);
		Map map = new HashMap();
		// Only the exact string "true" on the bus stores "true"; anything else, including absence,
		// stores "false".
		if("true".equals((String)bus.getString(NotFull))) {
			map.put(NotFull, "true");
		} else {
			map.put(NotFull, "false");
		}
		// 账目大类传值
		String bAcctPattern = (String) bus.getString("bAcctPattern");
		// A blank or "0" bAcctPattern makes the pattern GUID the iBookType filter for the account
		// query.
		if(StringUtils.isBlank(bAcctPattern) || bAcctPattern.equals("0")) {
			bus.send("iBookType", (String) bus.getString("cPatternGUID"));
		}
		
		String sql=null;
		// 获取科目
		if ("true".equals(bLeafAcct)) {
			sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlid("gl_print.leafAccount");
		} else {
			sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlid("gl_print.account");
		}
		List tmpListResult=getDbService().executeQuery(createSql(sql).getEso(bus));
		if(null!=tmpListResult && !tmpListResult.isEmpty()){
			map.put(SessData, tmpListResult);
		}else{
			// An empty list is stored instead of null so callers can take its size and test
			// isEmpty.
			map.put(SessData, new ArrayList());
		}
		
		// 设置被打印数据
		Map paramData = new HashMap();
		// Each entry k to v in the inherited param map adds an entry v to the bus value of k, so
		// param maps bus field names to print field names.
		if(param != null && !param.isEmpty()) {
			Set set = param.keySet();
			for (Iterator it = set.iterator(); it.hasNext();) {
				String key = (String) it.next();
				paramData.put(param.get(key), bus.getValue(key));
			}
		}
		
		// 查询单位信息
		String companyname=getDbService().exeEsoForString(createSqlWithId("gl_print.companyinfo").getEso(bus));
		// A blank company name is stored as an empty string; the print date is the login date in
		// the default locale's date format.
		paramData.put("Print_Company", StringUtils.isBlank(companyname) ? "" : companyname);
		paramData.put("Print_Date", SimpleDateFormat.getDateInstance().format(SecurityService.getLoginDate()));
		map.put(SessParam, paramData);
		return map;
	}
	@SuppressWarnings("unchecked")
	private Map prepareSessValue2(DataMsgBus bus) {
		// Re-sends cAcctCode as a string when present so the title-account query can use it.
		if(bus.getValue(TitleAccount)!=null){
			bus.send(TitleAccount, (String)bus.getString(TitleAccount));
		}
		
		String startAcct = (String) bus.getString(StartAcct);
		String endAcct = (String) bus.getString(EndAcct);
		// Same end-of-range widening as the general builder.
		if(startAcct != null && endAcct != null && startAcct.equals(endAcct)) {
			bus.send(EndAcct, getDbService().getStringResult("select cFullCode from gl_account where cFullCode like ? order by cCode desc", new Object[] {endAcct + "%"}));
		}
		Map map = new HashMap();
		// 帐目大类传值
		String bAcctPattern = (String) bus.getString("bAcctPattern");
		if(StringUtils.isBlank(bAcctPattern) || bAcctPattern.equals("0")) {
			bus.send("iBookType", (String) bus.getString("cPatternGUID"));
		}
		
		String sql=null;
		// 获取科目
		sql=RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlid("gl_print.titleAccount");
		List tmpListResult=getDbService().executeQuery(createSql(sql).getEso(bus));
		if(null!=tmpListResult && !tmpListResult.isEmpty()){
			map.put(SessData, tmpListResult);
		}else{
			map.put(SessData, new ArrayList());
		}
		
		// 设置被打印数据
		Map paramData = new HashMap();
		if(param != null && !param.isEmpty()) {
			Set set = param.keySet();
			for (Iterator it = set.iterator(); it.hasNext();) {
				String key = (String) it.next();
				paramData.put(param.get(key), bus.getValue(key));
			}
		}
		
		// 查询单位信息
		String companyname=getDbService().exeEsoForString(createSqlWithId("gl_print.companyinfo").getEso(bus));
		paramData.put("Print_Company", StringUtils.isBlank(companyname) ? "" : companyname);
		paramData.put("Print_Date", SimpleDateFormat.getDateInstance().format(SecurityService.getLoginDate()));
		map.put(SessParam, paramData);
		//是否满页打印
		map.put(NotFull, "true");
		return map;
	}

}
