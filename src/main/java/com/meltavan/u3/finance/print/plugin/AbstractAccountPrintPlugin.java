/*
 * Drives paged printing and print preview of account books that cover many accounts (科目). Control
 * flags on the bus route each request to a preparation, preview, subject-switch or page-fetch
 * step. Preparation queries the accounts for the requested period and gives each one a consecutive
 * range of global page numbers. It saves the account list, query parameters, print model and page
 * size in a session map under a newly generated key. Later requests send that key back, load one
 * account's data through the subclass's orgData, and turn a requested page into head and detail
 * rows that the print model renders.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintModel;
import com.meltavan.platform.print.util.PrintUtil;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 账簿打印功能抽象类.
 */
public abstract class AbstractAccountPrintPlugin extends AbstractFinancePrintPlugin{
	// 账簿打印类型
	private String printtype = "account";
	// 科目code
	private String account;
	/**
	 * Key of the account list inside the session map. It equals the literal "account" that several
	 * methods use, so both refer to the same entry.
	 */
	private final String SessData = "account";
	/**
	 * Key of the query-parameter map inside the session map. The current account code is written
	 * into this map before each orgData call.
	 */
	private final String SessParam = "param";
	
	//由子类组织打印数据
    abstract public Map<String,Object> orgData(AbstractForm form, final DataMsgBus bus) ;
	
    /**
     * The checks run in this order, so the three preview flags take priority. With no preview flag
     * and no printsess key, the request goes to printPrepare. printremove and printpages are
     * tested only once a session key is present.
     */
    public void doSubmitAction(AbstractForm form, final DataMsgBus bus) {
        if (bus.getControlInfo("pt_control_printview") != null) {
            // 打印预览初始化逻辑
            printViewPrepare(form, bus);
        } else if (bus.getControlInfo("pt_control_printviewAfter") != null) {
            // 打印设置页面确定后执行的通用逻辑，用于生成预览页面信息
            printViewAfter(form, bus);
        } else if (bus.getControlInfo("pt_control_printviewChangeSubject") != null) {
            printViewChangeSubject(form, bus);
        } else if (bus.getControlInfo("pt_control_printsess") == null) {
            // 打印初始化逻辑,包括根据不同查询的处理
            printPrepare(form, bus);
        } else if (bus.getControlInfo("pt_control_printremove") != null) {
            // session清除处理
            printRemove(form, bus);
        } else if (bus.getControlInfo("pt_control_printpages") == null) {
            // 打印前执行，查询第一个科目信息
            printFirst(form, bus);
        } else {
            // 打印过程中，根据页码获取数据
            printAfter(form, bus);
        }
    }
    
    /**
     * 初始化预览,返回第一页打印内容
     *
     * @param view
     * @param bus
     */
	private void printViewPrepare(AbstractForm view, DataMsgBus bus) {
		int iPages = 1;
		int iCurSubjectPages = 0;
		//从FP_COMPCONFIG中获取模板代码，根据模板代码再获得打印路径
		PrintModel model = PrintUtil.getModelAndLines(null,bus.getString("cAccountGUID"),bus.getString("cPatternGUID"),bus.getString("print_tplcode"), tplcode);//当前余额查询里tplcode=springbean.id，为空。
		String celltemplate = model.getCPath();
		int iLines = model.getILines();
		int printnested = model.getINestedFlag();
		String printtype = this.printtype;
		// prepareSessValue runs the account query and builds the parameter map, so every preview
		// start queries the accounts again.
		Map sessValue = prepareSessValue(bus);	
		Map odataMap = null;
		List<Map> orglataList = (List<Map>) sessValue.get(SessData);

		// When no account matches, only the printview flag is returned and no session entry is
		// created.
		if(orglataList == null || orglataList.isEmpty()){
			Map emptyMap = new HashMap();
			//TODO 显示配置说明界面
			emptyMap.put("printview", "true");
			view.setReturn(emptyMap);
			return;
		}
		
		//获取科目打印配置信息
		Map pageInfo = orgAcctPageList(orglataList,iLines);
		List<Map> acctList = (List<Map>) pageInfo.get("acctList");
		iCurSubjectPages = (Integer) pageInfo.get("pagesAllSubject");
		sessValue.put(SessData, acctList);
		
        Map param = (Map) sessValue.get(SessParam);
        String acctCode;
        int iErrCount = 0;
		// Walks the accounts in code order and stops at the first one with data; that account
		// supplies the first preview page. Accounts without data still keep the page ranges given
		// above.
		for(int i=0;i<acctList.size();i++){
	        //根据科目code查询数据
	        acctCode = (String) acctList.get(i).get("code");
	        // The key is the name configured through setValue("account", ...), not a fixed string.
	        param.put(account, acctCode);

			prepareSearchParam(bus, param);	
	        bus.send("Print_AcctName", (String) acctList.get(i).get("name"));

			odataMap = orgData(view, bus);
		
			// An account counts as having data only if HEAD is present and DETAIL is a non-empty
			// list.
			if (odataMap == null || odataMap.get("HEAD") == null || odataMap.get("DETAIL") == null || ((List)odataMap.get("DETAIL")).isEmpty()) {
				//对于没有数据的科目，需要给提示
				//TODO 一个科目也不打印的情况这边客户端可以提示没有数据，但在后台服务的预览方式下就只有返回了
				iErrCount++;
				continue;
			}
			break;
		}
		
		//所有科目都没有数据
		if(iErrCount==acctList.size()){
			Map emptyMap = new HashMap();
			//TODO 目前不知道客户端如何提示，先给这么一个东西
			emptyMap.put("printview", "true");
			view.setReturn(emptyMap);
			return;
		}
		List<Map> orgDataList = (List<Map>) odataMap.get("DETAIL");
		sessValue.put("HEAD", (Map) odataMap.get("HEAD"));
	    // The HEAD and detail of the loaded account go into the session map, where printViewAfter
	    // reads them back.
	    storeTempData(orgDataList, sessValue);
        Map res = new HashMap();
        res.put("data", "data");
        res.put("printview", "true");
        res.put("isAccount", "account");
        res.put("printnested", printnested);
        res.put("celltemplate", celltemplate);
        res.put("printsize", iLines);
		// Total page count across all accounts, not just the account loaded above.
		res.put("printpages", iCurSubjectPages);
		res.put("printtype", printtype);
		// 账簿界面查询时的字段值
		res.put("cAccountGUID", bus.get("cAccountGUID"));
		res.put("cPatternGUID", bus.get("cPatternGUID"));
		res.put("print_tplcode", bus.getString("print_tplcode"));
		//TODO session对象的管理 
		String printsess = SimpleKey.getInstance().genKey();
		sessValue.put("printsize", iLines);
		sessValue.put("config", model);
		SessUtil.setAttribute(printsess, sessValue);
        res.put("printsess", printsess);
		// 设置科目起始页和结束页，默认为第一页
		res.put("acctStartPage", 1);
		res.put("acctEndPage", 1);

        view.setReturn(res);
	}
		
	/**
	 * 进入打印预览时面板确定后调用
	 *
	 * @param form
	 * @param bus
	 */
	@SuppressWarnings("unchecked")
	private void printViewAfter(AbstractForm form, DataMsgBus bus){
        // A missing key or an expired session ends the request without calling setReturn.
        String printsess = bus.getString("pt_control_printsess");
        if (printsess == null) {
            return;
        }
      //耗损，打印可能会分开打印，一直保持在内存里
      Map sessValue = (Map) SessUtil.getAttribute(printsess);
      if (sessValue == null) {
          return;
      }
      PrintModel model = (PrintModel) sessValue.get("config");
      Map mapHead = (Map) sessValue.get("HEAD");
      int printsize = (Integer) sessValue.get("printsize");
      
      int totalpages = Integer.parseInt(bus.getControlInfo(
              "pt_control_printpages").toString());
      int curpage = Integer.parseInt(bus.getControlInfo(
              "pt_control_printcurpage").toString());

      List<Map> accountList = (List<Map>) sessValue.get("account");
      // Maps the global page to its account. For example, an account spanning pages 2–4 with
      // curpage 3 gives curPageAcct 2 and pagesAcct 3. curpage must fall inside one account's
      // range, because an empty map leaves nothing for the Integer casts below.
      Map pageData = getSubjectInfo(curpage,accountList);
      int curPageAcct = (Integer) pageData.get("curPageAcct");
      int pagesAcct = (Integer) pageData.get("pagesAcct");
      
      // The head is numbered with the global page and total, while the detail uses the page number
      // inside the account.
      getHead(mapHead, curpage, totalpages);
      // sessValue is the map that printViewPrepare or printViewChangeSubject passed to
      // storeTempData after loading one account's rows.
      List domainList = getDetailPreview(sessValue, curPageAcct, printsize,pagesAcct);

      Map xmlMap = model.buildXml(mapHead, domainList);
      Map res = new HashMap();
      res.put("data", xmlMap.get("data"));
      res.put("detailinsertrows", xmlMap
              .get("detailinsertrows"));      // 初始化请求，仅生成打印科目下拉框数据
      // Fills parallel code and name lists in account order for the client's subject dropdown.
      // firstAcctCode is the code most recently put into the parameter map.
      if (null != bus.getControlInfo("pt_control_subjectInit")) {
          String printAcctCode = (String) ((Map)sessValue.get(SessParam)).get(account);
          List<Object> acctCodeList = new ArrayList<Object>();
          List<Object> acctNameList = new ArrayList<Object>();
          for(int i=0;i<accountList.size();i++){
        	  Map tmpAcctMap =  accountList.get(i);
        	  acctCodeList.add(tmpAcctMap.get("code"));
        	  acctNameList.add(tmpAcctMap.get("name"));
          }
          res.put("acctCodeList", acctCodeList);
          res.put("acctNameList", acctNameList);
          res.put("firstAcctCode", printAcctCode);
      }
      form.setReturn(res);
	}
	
	/**
	 * 根据科目信息计算起止页
	 *
	 * @param accountList
	 * @param printsize
	 * @return
	 */
	private Map orgAcctPageList(List<Map> accountList, int printsize) {
		// Example: if getPages returns 1 and 3 for two accounts, they get pages 1–1 and 2–4, and
		// pagesAllSubject is 4. The input list is returned with its maps updated.
		int startPage = 1;
		for (int i = 0; i < accountList.size(); i++) {
			Map accountMap = accountList.get(i);
			int iPages = getPages((Integer) accountMap.get("acctDetailSize"), printsize);
			accountMap.put("acctStartPage", startPage);
			accountMap.put("acctEndPage", startPage + iPages - 1);
			startPage += iPages ;
		}
		Map result = new HashMap();
		result.put("acctList", accountList);
		result.put("pagesAllSubject", startPage - 1);
		return result;
	}
	
	/**
	 * 返回当前页面所属科目信息
	 * @param curpage 
	 * @param accountList
	 * @return map 包含科目代码等信息，及该代码在当前科目中的页数
	 */
	private Map getSubjectInfo(int curpage, List<Map> accountList) {
		// Ranges do not overlap, so at most one account matches. The result is an empty map if
		// curpage lies outside every range.
		Map acctMap = new HashMap();
		for (int i = 0; i < accountList.size(); i++) {
			Map accountMap = accountList.get(i);
			String accountCode = accountMap.get("code").toString();
			String accountName = accountMap.get("name").toString();
			int startPage = (Integer)accountMap.get("acctStartPage");
			int endPage = (Integer)accountMap.get("acctEndPage");
			if(curpage < startPage || curpage > endPage){
				continue;
			}
			acctMap.put("acctCode", accountCode);
			acctMap.put("acctName", accountName);
			//当前科目内的页数
			int curPageAcct = curpage-startPage + 1;
			int pagesAcct = endPage-startPage + 1;
			acctMap.put("curPageAcct", curPageAcct);
			acctMap.put("pagesAcct", pagesAcct);
			acctMap.put("acctStartPage", startPage);
			acctMap.put("acctEndPage", endPage);
			break;
		}
		return acctMap;
	}
	
	/**
	 * 返回某科目内某页，对应在全部科目中的页数
	 * @param curPageAcct 
	 * @param code 科目代码
	 * @param accountList
	 * @return pageWhole 当前账对应的整本账的页数
	 */
	private int getPageWhole(int curPageAcct, String code, List<Map> accountList) {
		// Example: for an account starting at global page 5, curPageAcct 2 gives 6. Returns 0 if
		// no account has that code. code must not be null.
		int pageWhole = 0;
		for (int i = 0; i < accountList.size(); i++) {
			Map accountMap = accountList.get(i);
			String accountCode = accountMap.get("code").toString();
			int startPage = (Integer)accountMap.get("acctStartPage");
			if(!code.equals(accountCode)){
				continue;
			}
			pageWhole = startPage+curPageAcct-1;
			break;
		}
		return pageWhole;
	}
	
	/**
	 * 返回某科目的起始页信息，用于预览对应页时，客户端自动定位分页
	 * @param accountList
	 * @param subjectCode
	 * @return map 科目起始页和结束页信息
	 */
	private Map getAcctStartEndPage(List<Map> accountList, String subjectCode) {
		// Returns an empty map if no account has subjectCode. The caller calls toString on the
		// entries, so the code must be in the list.
		Map pageMap = new HashMap();
		for (int i = 0; i < accountList.size(); i++) {
			Map accountMap = accountList.get(i);
			String accountCode = accountMap.get("code").toString();
			if(!accountCode.equals(subjectCode)){
				continue;
			}
			int startPage = (Integer)accountMap.get("acctStartPage");
			int endPage = (Integer)accountMap.get("acctEndPage");
			pageMap.put("acctStartPage", startPage);
			pageMap.put("acctEndPage", endPage);
			break;
		}
		return pageMap;
	}
	
	/**
	 * 
	 * 选择打印科目后，选择科目对应的数据返回，初始化数据和客户端加载时使用
	 * @param form
	 * @param bus
	 */
	private void printViewChangeSubject(AbstractForm form, final DataMsgBus bus) {
		// 预览科目变更处理
		Map subMap = null;
		String printaccountname = null;
		String firstpage = null;
		String lastpage = null;
		String subjectCode = null;
		
        String printsess = bus.getString("pt_control_printsess");
        if (printsess == null) {
            return;
        }
        Map sessValue = (Map) SessUtil.getAttribute(printsess);
        if (sessValue == null) {
            return;
        }
		Map paramMap = (Map) sessValue.get(SessParam);
		// key 科目代码，value 科目名称
		if(null != bus.getString("acctCode") && !StringUtil.isBlank(bus.getString("acctCode").toString())){
			subjectCode = bus.getString("acctCode");
			printaccountname = bus.getString("acctName");
			List<Map> accountList = (List<Map>) sessValue.get("account");
			Map pageMap = getAcctStartEndPage(accountList,subjectCode);
			firstpage = pageMap.get("acctStartPage").toString();
			lastpage = pageMap.get("acctEndPage").toString();
		}else{
	        // 需要求出targetPage对应的subMap
	        int totalpages = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());
	        List<Map> accountList = (List<Map>) sessValue.get("account");
	        subMap = getSubjectInfo(totalpages,accountList);
	        subjectCode = subMap.get("acctCode").toString();
	        printaccountname = subMap.get("acctName").toString();
	        firstpage = subMap.get("acctStartPage").toString();
	        lastpage = subMap.get("acctEndPage").toString();
		}
        paramMap.put(this.account, subjectCode);
		
		prepareSearchParam(bus, paramMap);	
        bus.send("Print_AcctName", printaccountname);
        // 重新加载打印卡片要用                
        Map odataMap = null;
        odataMap = orgData(form, bus);
        
        // A result is skipped only when HEAD is missing and detail is empty. This is looser than
        // printViewPrepare, so an account with a HEAD but no rows is still stored.
        if (odataMap == null || (odataMap.get("HEAD") == null && (odataMap.get("DETAIL") == null || ((List)odataMap.get("DETAIL")).isEmpty()))) {
            //TODO 目前不知道客户端如何提示，先给这么一个东西
            form.setReturn(null);
            return;
        }
		List<Map> orgDataList = (List<Map>) odataMap.get("DETAIL");
		sessValue.put("HEAD", (Map) odataMap.get("HEAD"));
	    storeTempData(orgDataList, sessValue);
	    // Stores the updated map again under the same key.
	    SessUtil.setAttribute(printsess, sessValue);
        Map res = new HashMap();
        res.put("subjectCode", subjectCode);
        // The page numbers are returned as strings, taken from the account's acctStartPage and
        // acctEndPage.
        res.put("acctStartPage", firstpage);
        res.put("acctEndPage", lastpage);
        form.setReturn(res);
	}
		
	
	
	/**********************************以下为自有逻辑**********************************************/
	/**
	 * 初始化打印
	 *
	 * @param form
	 * @param bus
	 */
	private void printPrepare(AbstractForm form, DataMsgBus bus){
		// Uses the same model lookup as the preview path; the model supplies the template path,
		// lines per page and nesting flag.
		PrintModel model = PrintUtil.getModelAndLines(null,bus.getString("cAccountGUID"),bus.getString("cPatternGUID"),bus.getString("print_tplcode"), tplcode);//当前余额查询里tplcode=springbean.id，为空。
		String celltemplate = model.getCPath();
		int iLines = model.getILines();
		int printnested = model.getINestedFlag();
        // No account data is loaded here; printFirst later loads one account at a time by index.
        String printsess = SimpleKey.getInstance().genKey();
        Map sessValue = prepareSessValue(bus);
        int pagesAllSubject = 0;
		sessValue.put("printsize", iLines);
		sessValue.put("config", model);
		// 根据科目列表计算各科目的分页信息
		Map pageInfo = orgAcctPageList((List) sessValue.get("account"),iLines);
		List<Map> accountList = (List<Map>) pageInfo.get("acctList");
		pagesAllSubject = (Integer) pageInfo.get("pagesAllSubject");
		sessValue.put("account", accountList);
		// Kept so printAfter can number the head across the whole book.
		sessValue.put("pagesAllSubject", pagesAllSubject);
        SessUtil.setAttribute(printsess, sessValue);
        
        Map res = new HashMap();
        res.put("printnested", printnested);
        res.put("celltemplate", celltemplate);
        res.put("printsess", printsess);
        res.put("printtype", this.printtype);

        // Number of accounts to print, taken from the session list.
        res.put("printaccountnum", ((List) sessValue.get("account")).size());

        form.setReturn(res);
	}
	
	/**
	 * 查询第一个科目数据
	 *
	 * @param form
	 * @param bus
	 */
	@SuppressWarnings("unchecked")
	private void printFirst(AbstractForm form, DataMsgBus bus ){

		int pages = 1;
		int iPages = 0;
		int totalrows = 0;
		//session中获取科目信息
        String printsess = bus.getString("pt_control_printsess");
        // Index into the session's account list, which is sorted by code.
        int accountIndex = bus.getInteger("pt_control_acctIndex");
        Map sessValue = (Map) SessUtil.getAttribute(printsess);
        List<Map> accountList = (List<Map>) sessValue.get("account");
        Map paramMap = (Map) sessValue.get(SessParam);
        // account在前台列表先显示第一个，然后当前显示第几个；用指定值带入查询参数中使用该值
        String acctCode = (String) accountList.get(accountIndex).get("code");
        paramMap.put(this.account, acctCode);
        
		prepareSearchParam(bus, paramMap);
		
		//设置科目名称，当前正在获取哪个科目的数据，科目名称客户端显示到界面用
		String accountname = (String) accountList.get(accountIndex).get("name");
        bus.send("Print_AcctName", accountname);
        
        Map odataMap = null;
		List<Map> orglataList = null;
		odataMap = orgData(form, bus);
        // With no HEAD and no detail, the page count stays 0, HEAD is not updated and nothing is
        // passed to storeTempData.
        if (odataMap == null || (odataMap.get("HEAD") == null && (odataMap.get("DETAIL") == null || ((List)odataMap.get("DETAIL")).isEmpty()))) {
            iPages = 0;
        } else {
    		sessValue.put("HEAD", (Map) odataMap.get("HEAD"));
    		// A HEAD without rows reports one total row, leaves iPages at 0 and passes a null list
    		// to storeTempData.
    		if (odataMap.get("DETAIL") == null || ((List)odataMap.get("DETAIL")).isEmpty()) {
    			totalrows = 1;
    		} else {
    			orglataList = (List<Map>) odataMap.get("DETAIL");
    			totalrows = orglataList.size();
        		int printSize = (Integer) sessValue.get("printsize");
        		// Page count for this account alone, not its global range.
        		iPages = getPages(orglataList.size(), printSize);
    		}
    		storeTempData(orglataList,sessValue);
        }
		Map res = new HashMap();
		res.put("printsess", printsess);
        res.put("printtype", printtype);
        // Page numbering starts again at 1 for each account.
        res.put("printcurpage","1");
        res.put("printtotalrows", totalrows);
        res.put("printpages", String.valueOf(iPages));
        res.put("printaccount", accountname);
        form.setReturn(res);
	}
	
	/**
	 * Renders one page of the account loaded by the latest printFirst. curpage is the page inside
	 * that account, and it is converted to a global page for the head.
	 */
	@SuppressWarnings("unchecked")
	private void printAfter(AbstractForm form, DataMsgBus bus) {
		int totalpages = 1;
		int curpage = 1;

		String printsess = bus.getString("pt_control_printsess");
        if (printsess == null) {
            return;
        }
		//耗损，打印可能会分开打印，一直保持在内存里
	    Map sessValue = (Map) SessUtil.getAttribute(printsess);
        if (sessValue == null){
        	return;
        }
        PrintModel model = (PrintModel) sessValue.get("config");
        Map mapHead = (Map) sessValue.get("HEAD");
        int printsize = (Integer) sessValue.get("printsize");
        
		//TODO map是否可能为空
        Map paramMap = (Map) sessValue.get(SessParam);
        // The account code written into the parameter map by the latest printFirst.
        String acctCode = (String) paramMap.get(this.account);
		totalpages = Integer.parseInt(bus.getControlInfo("pt_control_printpages").toString());
        curpage = Integer.parseInt(bus.getControlInfo("pt_control_printcurpage").toString());
        List<Map> accountList = (List<Map>) sessValue.get("account");
        // 需要把当前科目内页数转换成gl_prtdata表中对应order_no
        int pagesAllSubject = (Integer) sessValue.get("pagesAllSubject");
        // Example: an account starting at global page 5 with curpage 2 gives pageWhole 6. An
        // unknown code gives 0.
        int pageWhole = getPageWhole(curpage,acctCode,accountList);
        
        getHead(mapHead,pageWhole, pagesAllSubject);
        // The detail is fetched with the page number and total inside the account, unlike the head
        // above.
        List domainList = getDetailPreview(sessValue,curpage,printsize,totalpages);
        form.setReturn(model.buildXml(mapHead, domainList));
	}

	/**
	 * Blank values are ignored, others are trimmed before use, and key matching ignores case. The
	 * superclass receives every non-blank value as well.
	 */
	public void setValue(String key, String value) {
		if (StringUtils.isBlank(value)) {
            return;
        }
        value = value.trim();

        super.setValue(key, value);
        // 科目查询key统一为account
        if ("account".equalsIgnoreCase(key)) {
            // Holds the name of the parameter key that carries the account code, not a code
            // itself.
            this.account = value;
        } else if ("turnposition".equalsIgnoreCase(key)) {
            // 正常显示、反向显示
            this.turnposition = value;
        } else if ("pagination".equalsIgnoreCase(key)) {
            // 根据名字获取分页
            this.pagination = CsUtil.buildAttributeMap(value);
        } else if ("detailsign".equalsIgnoreCase(key)) {
            this.detailsign = value;
        }
	}

    /**
     * Returns one row per active account with account-book rows in the period, holding code, name
     * and acctDetailSize, sorted by code.
     */
    protected List<Map> orgAcctList(final DataMsgBus bus) {
        // 是否包含未初始化的账户
        String noIni = bus.getString("noIni");
        // 有期初
        String hasIni = bus.getString("hasIni");
        String sYear = bus.getString("sYear");
        String eYear = bus.getString("eYear");
        String sMonth = bus.getString("sMonth");
        String eMonth = bus.getString("eMonth");
        // 查询条件值以参数方式传入
        List<Object> params = new ArrayList<Object>();
        StringBuffer buffer = new StringBuffer();
        // acctDetailSize is twice the number of matching monthly rows plus one; for example, three
        // months give 7. orgAcctPageList pages on this figure, not on the detail length orgData
        // returns.
        buffer.append("select a.cCode code,a.cName name ,2*count(ab.iMonth)+1 as acctDetailSize ");
        buffer.append(" from gl_accountbook ab inner join gl_account a on ab.cAcctGUID=a.cGUID where a.iStatus=1 ");
        // With sYear equal to eYear, sMonth 3 and eMonth 5, these two ranges keep months 3 to 5 of
        // that year.
        buffer.append(" and (ab.iYear>?").append(" or (ab.iYear=?").append(" and ab.iMonth>=?").append(")) ");
        // Parameters are added in placeholder order. A new condition must add its value at the
        // same point in the sequence.
        params.add(sYear);
        params.add(sYear);
        params.add(sMonth);
        buffer.append(" and (ab.iYear<?").append(" or (ab.iYear=?").append(" and ab.iMonth<=?").append(")) ");
        params.add(eYear);
        params.add(eYear);
        params.add(eMonth);
        
        // 起始科目
        if (StringUtils.isNotBlank(bus.getString("startAcct"))) {
            buffer.append(" and a.cFullCode>=? ");
            params.add(bus.getString("startAcct"));
        }
        // 结束科目
        if (StringUtils.isNotBlank(bus.getString("endAcct"))) {
            buffer.append(" and a.cFullCode<=? ");
            params.add(bus.getString("endAcct"));
        }
        // 起始级别
        if (StringUtils.isNotBlank(bus.getString("startLevel"))) {
            buffer.append(" and a.iLevel>=? ");
            params.add(bus.getString("startLevel"));
        }
        // 结束级别
        if (StringUtils.isNotBlank(bus.getString("endLevel"))) {
            buffer.append(" and a.iLevel<=? ");
            params.add(bus.getString("endLevel"));
        }
        // 显示末级科目
        if ("true".equals(bus.getString("bLeafAcct"))) {
            buffer.append(" and a.iLeaf=1");
        }
        // 是否显示帐套科目
        if ("0".equals(bus.getString("bAcctPattern"))) {//科目使用范围过滤
            buffer.append(" and a.ibookType=?");
            params.add(bus.getString("cPatternGUID"));
        }
        // The HAVING clause drops accounts that have no account-book rows in the period.
        buffer.append(" group by a.cCode,a.cName having count(ab.iMonth)<>0 ");
        // When noIni is "true", accounts with all-zero amounts are kept. Otherwise debit or credit
        // must be non-zero, and the opening amount also counts when hasIni is "true".
        if (!"true".equals(noIni)) {
            if ("true".equals(hasIni)) {
                // 包括期初
                buffer.append("and (sum(ab.iInitAMT)<>0 or sum(ab.iDebitAMT)<>0 or sum(ab.iCreditAMT)<>0)");
            } else {
                buffer.append("and (sum(ab.iDebitAMT)<>0 or sum(ab.iCreditAMT)<>0)");
            }
        }
        buffer.append(" order by cCode");

		String baseSql = buffer.toString();
		// 添加数据权限过滤
		baseSql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(baseSql);
        return getDbService().getListResult(baseSql, params.toArray());
    }
	
	//根据查询条件构造查询参数
	private Map prepareSessValue(final DataMsgBus bus){
		Map sessMap = new HashMap();
		//科目列表
		List<Map> orgAcctList = orgAcctList(bus);
		sessMap.put("account", orgAcctList);
		//参数map
		Map param = new HashMap();
		// this.param maps bus keys to parameter names. Each value is read from the bus under its
		// key and stored under the mapped name.
		if(this.param!=null && !this.param.isEmpty()){
			for(String key : this.param.keySet()){
				param.put(this.param.get(key), bus.getValue(key));
			}
		}
		// 预设置值
		//打印公司名称
        String companyName =  getDbService().exeEsoForString(createSqlWithId("gl_print.companyinfo").getEso(bus));
        // A blank company name is stored as an empty string.
        param.put("Print_Company", StringUtils.isBlank(companyName) ? "" : companyName);
        // The login date is formatted with the default date format of the JVM's default locale.
        param.put("Print_Date", SimpleDateFormat.getDateInstance().format(SecurityService.getLoginDate()));
		sessMap.put(SessParam, param);
		
		return sessMap;
	}


}
