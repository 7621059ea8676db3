/*
 * Serves a journal-style print that walks a list of accounts, printing or previewing each
 * account's detail in turn. doSubmitAction routes each request by control flags to one of these:
 * preview setup, preview pages, a preview account change, print setup, session removal, the first
 * page of the next account, or later pages. The setup methods call prepareSessValue, which loads
 * the account list and search params into a map stored under a fresh key. Later requests read that
 * map back by the printsess key, put the current account code into the params, call the abstract
 * orgData, and keep its HEAD and detail through storeTempData. So setup must run before any page
 * or account request on the same key.
 */
package com.meltavan.u3.finance.print.plugin;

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

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDailyPrintPlugin extends
		AbstractFinancePrintPlugin {

	/**
	 * Sent to the front end as printtype in preview and print replies.
	 */
	private String printtype = "account";
	/**
	 * Holds the param name configured through setValue with key account; the current account code
	 * is put into the params under this name.
	 */
	private String account; //科目

	/* 此类Session */
	private final String SessData = "account"; // 科目list
	private final String SessParam = "param"; // 参数Map

	private final String StartAcct = "startAcct"; // key:起始科目
	private final String EndAcct = "endAcct"; // key:截止科目

	/**
	 * Statement id for the account list; prepareSessValue reassigns it from the daily value on
	 * every call.
	 */
	private String dailysql = "gl_print.dailyaccount";// 科目数据的sql

	/* 样式相关 */
	protected final String STYLE = "style"; // key: 样式Str
	protected final String TitleAccount = "titleAccount"; // key:样式主题需要的科目Str
	/**
	 * Session key whose value is the string true or false; with false, printAfter checks
	 * judgeNotFull and may end without a return.
	 */
	protected final String NotFull = "notFull";// 是否跳页打印

	/**
	 * 组织打印html所需要的数据
	 * 
	 * @param form
	 * @param ctx
	 * @return .get("HEAD") 头部参数 需放入关于打印的项目指标 包括<br>
	 *         FrameworkGUID:帐套<br>
	 *         ItemGUID:项目<br>
	 *         PrintYear:年份<br>
	 *         PrintIssue:期间(为年时不需要)<br>
	 *         PrintCurrency:货币<br>
	 *         及其他在json中的原始项 PrintCompany 公司 Print_AcctName 科目<br>
	 *         .get("DETAIL") 明细数据formdata
	 */
	public abstract Map<String, Object> orgData(AbstractForm form,
			DataMsgBus ctx);

	public void doSubmitAction(AbstractForm form, DataMsgBus ctx) {
		// Checks run in this order, so the first matching flag wins. A key without printremove or
		// printpages opens the next account. A key with printpages serves later pages.
		if (ctx.getControlInfo("pt_control_printview") != null) { // 打印预览第一发请求
			printViewPrepare(form, ctx);
		} else if (ctx.getControlInfo("pt_control_printviewAfter") != null) { // 打印预览的之后请求
			printViewAfter(form, ctx);
		} else if (ctx.getControlInfo("pt_control_printviewChangeSubject") != null) { // 打印预览的change subject请求
			printViewChangeSubject(form, ctx);
		} else if (ctx.getControlInfo("pt_control_printsess") == null) {
			printPrepare(form, ctx);
		} else if (ctx.getControlInfo("pt_control_printremove") != null) { // 清除session
			printRemove(form, ctx);
		} else if (ctx.getControlInfo("pt_control_printpages") == null) { // 第一页请求
			printFirst(form, ctx);
		} else { // 之后每页请求
			printAfter(form, ctx);
		}
	}

	/** 打印预览初始化 */
	private void printViewPrepare(AbstractForm form, DataMsgBus ctx) {
		// -- 取得PrintModel and lines
		PrintModel pm = PrintUtil.getModelAndLines(null,
				ctx.getString("cAccountGUID"),
				ctx.getString("cPatternGUID"), ctx.getString("print_tplcode"),
				this.tplcode);

		String path = pm.getCPath();
		int lines = pm.getILines();
		int nestedflag = pm.getINestedFlag();

		// -- 第一个科目变成对应的明细数据
		Map sessData = prepareSessValue(ctx);
		// prepareSessValue always stores a list here, possibly empty, so the null test covers only
		// the empty case in practice.
		List<Map> accountData = (List<Map>) sessData.get(SessData);
		// 需要返回前台的信息
		if (accountData == null || accountData.isEmpty()) {
			HashMap map = new HashMap();
			map.put("printview", "true");
			form.setReturn(map);
			return;
		}
		
		Map param = (Map) sessData.get(SessParam);
		
		// count ends as the number of accounts scanned without rows. With accounts A, B, C where
		// only B has rows, the loop breaks at B with count 1. Only when no account has rows does
		// count reach the list size.
		int count = 0;
		Map orgData = null;

		for (int i = 0; i < accountData.size(); i++) {

			String account = (String) accountData.get(i).get("code");
			
			// Sets the current account code into the stored params under the configured name
			// before building the search parameters.
			param.put(this.account, account);
			prepareSearchParam(ctx, param);
			
			// Sent before orgData so the subclass can read the account name for the head.
			ctx.send("Print_AcctName", (String)accountData.get(i).get("name"));
			
			orgData = orgData(form, ctx);
			if (orgData != null
					&& orgData.get("HEAD") != null
					&& orgData.get("DETAIL") != null && !((List) orgData
							.get("DETAIL")).isEmpty()) { // 打印清单中第一个有数据的科目
				break;
			}
			
			count ++;
		}
		
		if (count == accountData.size()) {
			HashMap map = new HashMap();
			map.put("printview", "true");
			form.setReturn(map);
			return;
		}

		// orgData is non-null here because the loop broke on it.
		List detailList = (List) orgData.get("DETAIL");
		int pages = getPages(detailList.size(), lines);
		sessData.put("HEAD", (Map) orgData.get("HEAD"));
		// Hands the detail rows to storeTempData, which keeps them in sessData for
		// getDetailPreview on later preview requests.
		storeTempData(detailList, sessData);

		// -- 返回数据准备
		HashMap map = new HashMap();
		map.put("data", "data");
		map.put("printview", "true");
		map.put("printnested", nestedflag);
		map.put("celltemplate", path);
		map.put("printsize", lines);
		map.put("printpages", pages);
		map.put("printtype", printtype);
		map.put("cAccountGUID",ctx.get("cAccountGUID"));
		map.put("cPatternGUID",ctx.get("cPatternGUID"));
		map.put("print_tplcode", ctx.getString("print_tplcode"));

		// -- SessData
		String key = SimpleKey.getInstance().genKey();
		sessData.put("printsize", lines);
		sessData.put("config", pm);
		SessUtil.setAttribute(key, sessData);
		map.put("printsess", key);

		form.setReturn(map);

	}

	/** 打印预览之后请求 */
	private void printViewAfter(AbstractForm form, DataMsgBus ctx) {
		// -- SessData
		String key = ctx.getString("pt_control_printsess");
		if (key == null)
			return;
		Map sessData = (Map) SessUtil.getAttribute(key);
		if (sessData == null)
			return;

		PrintModel pm = (PrintModel) sessData.get("config");
		Map head = (Map) sessData.get("HEAD");
		int lines = (Integer) sessData.get("printsize");
		// The page count comes from the front end, not from the session map.
		int pages = Integer.parseInt(ctx.getControlInfo("pt_control_printpages")
				.toString());
		int currentPage = Integer.parseInt(ctx.getControlInfo(
				"pt_control_printcurpage").toString());

		getHead(head, currentPage, pages);

		// -- TempData
		Map ret = pm.buildXml(head, getDetailPreview(sessData, currentPage, lines, pages));
		Map resultMap = new HashMap();
		resultMap.put("data", ret.get("data"));
		resultMap.put("detailinsertrows", ret.get("detailinsertrows"));

		// -- 第一次进入时,需要传回给前台"科目选择栏赋值"
		if (null != ctx.getControlInfo("pt_control_subjectInit")) {
			List<Map> accountData = (List<Map>) sessData.get("account");
			Map params = (Map) sessData.get("param");
			// The code last set into the params: right after printViewPrepare that is the first
			// account with rows, after a change it is the chosen one.
			String firstAcctCode = (String) params.get(this.account);

			List acctCodeList = new ArrayList();
			List acctNameList = new ArrayList();
			for (int i = 0; i < accountData.size(); i++) {
				Map currentObj = accountData.get(i);
				acctCodeList.add(currentObj.get("code"));
				acctNameList.add(currentObj.get("name"));
			}

			resultMap.put("acctCodeList", acctCodeList); // 科目编号list传送到view层
			resultMap.put("acctNameList", acctNameList); // 科目名称list传送到view层
			resultMap.put("firstAcctCode", firstAcctCode); // 预览第一打开时为科目返回默认值firstAcctCode
		}

		form.setReturn(resultMap);
	}

	/** 打印预览时直接修改科目请求 */
	private void printViewChangeSubject(AbstractForm form, DataMsgBus ctx) {

		String key = ctx.getString("pt_control_printsess");
		if (key == null)
			return;
		// -- 取得sessData中存储的相关数据
		Map sessData = (Map) SessUtil.getAttribute(key);
		if (sessData == null)
			return;
		int lines = (Integer) sessData.get("printsize");
		Map param = (Map) sessData.get("param");

		// -- 准备参数
		String account = ctx.getString("acctCode"); // 预览下改变的科目
		param.put(this.account, account);
		prepareSearchParam(ctx, param);
		ctx.send("Print_AcctName", ctx.getString("acctName"));

		// -- 所选科目对应的明细数据
		int pages = 0;
		Map orgData = orgData(form, ctx);

		// Only a null result, or no HEAD together with no detail rows, answers null. A HEAD
		// without detail continues with zero pages.
		if (orgData == null
				|| (orgData.get("HEAD") == null && (orgData.get("DETAIL") == null || ((List) orgData
						.get("DETAIL")).isEmpty()))) {
			form.setReturn(null);
			return;
		}

		List detailList = (List) orgData.get("DETAIL");
		pages = getPages(detailList == null ? 0 : detailList.size(), lines);
		sessData.put("HEAD", (Map) orgData.get("HEAD"));
		storeTempData(detailList, sessData);
		// The updated map is stored back under the same key, so later preview page requests read
		// the new account's data.
		SessUtil.setAttribute(key, sessData);

		HashMap resultMap = new HashMap();
		resultMap.put("printpages", pages);
		form.setReturn(resultMap);
	}
	

	/** 初始化打印 */
	private void printPrepare(AbstractForm form, DataMsgBus ctx) {
		PrintModel pm = PrintUtil.getModelAndLines(null,
				ctx.getString("cAccountGUID"),
				ctx.getString("cPatternGUID"),
				ctx.getString("print_tplcode"), this.tplcode);
		String path = pm.getCPath();
		int lines = pm.getILines();
		int nestedflag = pm.getINestedFlag();
		String key = SimpleKey.getInstance().genKey();
		Map sessData = prepareSessValue(ctx);
		sessData.put("printsize", lines);
		sessData.put("config", pm);
		SessUtil.setAttribute(key, sessData);
		Map ret = new HashMap();
		ret.put("printnested", nestedflag);
		ret.put("celltemplate", path);
		ret.put("printsess", key);
		ret.put("printtype", printtype);
		// Tells the front end how many accounts there are; each printFirst call takes one from the
		// front of the stored list and removes it.
		ret.put("printaccountnum", ((List)sessData.get("account")).size());// 通知前台打印的科目的个数
		form.setReturn(ret);
	}

	/** 第一页请求 */
	private void printFirst(AbstractForm form, DataMsgBus ctx) {
		// -- SessData
		String key = ctx.getString("pt_control_printsess");
		// Expects a key and map from printPrepare and at least one remaining account; get(0) on an
		// empty list throws.
		Map sessData = (Map) SessUtil.getAttribute(key);

		// -- 准备参数
		List<Map> accountData = (List<Map>) sessData.get("account");
		Map param = (Map) sessData.get("param");
		String account = (String) accountData.get(0).get("code");
		param.put(this.account, account);
		prepareSearchParam(ctx, param);
		String accountName = (String) accountData.get(0).get("name");
		ctx.send("Print_AcctName", accountName);
		// Removes the taken account from the list held in the map, so the next first-page request
		// moves to the following account.
		accountData.remove(0);

		// -- 第一个科目变成对应的明细数据
		int pages = 0;
		Map orgData = orgData(form, ctx);
		List detailList = null;
		int count = 0;
		// With no data, pages stays 0 and nothing is stored. With HEAD but no rows, count is 1 and
		// pages 0. Otherwise, e.g. 23 rows at 10 lines gives count 23 and 3 pages.
		if (orgData == null
				|| (orgData.get("HEAD") == null && (orgData.get("DETAIL") == null || ((List) orgData
						.get("DETAIL")).isEmpty()))) {
			pages = 0;
		} else {
			sessData.put("HEAD", (Map) orgData.get("HEAD"));

			if (orgData.get("DETAIL") == null
					|| ((List) orgData.get("DETAIL")).isEmpty()) {
				count = 1;
			} else {
				detailList = (List) orgData.get("DETAIL");
				count = detailList.size();
				int lines = (Integer) sessData.get("printsize");
				pages = getPages(detailList.size(), lines);
			}

			storeTempData(detailList, sessData);
		}

		// -- 返回数据准备
		HashMap map = new HashMap();
		map.put("printsess", key);
		map.put("printtype", printtype);
		map.put("printcurpage", "1");

		map.put("printtotalrows", count); // 通知前台打印的行数
		map.put("printpages", String.valueOf(pages)); // 通知前台打印的页数
		map.put("printaccount", accountName); // 通知前台打印的科目

		form.setReturn(map);
	}

	/** 之后页请求 */
	private void printAfter(AbstractForm form, DataMsgBus ctx) {
		// -- SessData
		String key = ctx.getString("pt_control_printsess");
		if (key == null)
			return;
		Map sessData = (Map) SessUtil.getAttribute(key);
		if (sessData == null)
			return;

		PrintModel pm = (PrintModel) sessData.get("config");
		int lines = (Integer) sessData.get("printsize");
		int pages = Integer.parseInt(ctx.getControlInfo("pt_control_printpages")
				.toString());
		int currentPage = Integer.parseInt(ctx.getControlInfo(
				"pt_control_printcurpage").toString());

		// -- 判断是否需要跳页
		if (sessData.get(this.NotFull).equals("false")) {
			boolean lastPage = judgeNotFull(currentPage, pages, lines, sessData);
			if (lastPage) {
				return;
			}
		}

		// -- 返回给前台数据准备
		Map head = (Map) sessData.get("HEAD");
		getHead(head, currentPage, pages);
		Map ret = pm.buildXml(head, getDetailPreview(sessData, currentPage, lines, pages));

		form.setReturn(ret);
	}

	/**
	 * 当前页无明细或明细不足一整页时返回true
	 */
	private boolean judgeNotFull(int currentPage, int totalpages,
			int lines, Map sessData) {
		Map retMap = getTempData(sessData, currentPage, totalpages,
							lines);
		List detailList = (List) retMap.get("detailList");
		if (detailList == null || detailList.isEmpty())
			return true;

		int nextRows = detailList.size();
		// Single page: short when it has fewer rows than lines per page.
		if (currentPage == 1 && totalpages == 1 && nextRows < lines)
			return true;
		// Last of several pages: the threshold is (lines-1) + (totalpages-2)*(lines-2) +
		// (lines-1). For 10 lines and 3 pages that is 9 + 8 + 9 = 26, so fewer than 26 rows from
		// getTempData returns true.
		if (totalpages > 1 && currentPage == totalpages && nextRows < (lines - 1)
				+ (totalpages - 2) * (lines - 2) + (lines - 1))
			return true;
		return false;
	}

	public void onFormCreate(AbstractForm form, DataMsgBus ctx) {
		// Form creation goes through the same flag-based routing as a submit.
		this.doSubmitAction(form, ctx);
	}

	public void setValue(String key, String value) {
		if (StringUtils.isBlank(value))
			return;
		value = value.trim();
		super.setValue(key, value);
		// After the trimmed value is passed to the superclass, recognised keys (case-insensitive)
		// are also kept here; pagination is parsed into a map by CsUtil.buildAttributeMap.
		if ("account".equalsIgnoreCase(key))
			account = value;
		else if ("dailysql".equalsIgnoreCase(key))
			dailysql = value;
		else if ("turnposition".equalsIgnoreCase(key))
			this.turnposition = value;
		else if ("pagination".equalsIgnoreCase(key))
			this.pagination = CsUtil.buildAttributeMap(value);
		else if ("detailsign".equalsIgnoreCase(key))
			this.detailsign = value;
	}

	private Map prepareSessValue(DataMsgBus ctx) {

		// -- 包含End起始科目
		String startAcct = ctx.getString("startAcct");
		String endAcct = ctx.getString("endAcct");
		if (startAcct != null && endAcct != null) {
			// When start and end are the same code, endAcct is replaced by a code found under that
			// prefix, ordered by cCode descending, so the range can take in codes beneath it.
			if (startAcct.equals(endAcct)) {
				String sql = "select cFullCode from gl_account where cFullCode like ? order by cCode desc";
				String newEndAcct = getDbService().getStringResult(sql,
						new Object[] { endAcct + "%" });
				ctx.send("endAcct", newEndAcct);
			}
		}

		Map sessData = new HashMap();
		// -- 是否跳页打印
		if ("true".equals(ctx.getString("notFull")))
			sessData.put(this.NotFull, "true");
		else
			sessData.put(this.NotFull, "false");

		// -- 现金和银行的特殊处理
		String bAcctPattern = ctx.getString("bAcctPattern");
		// A blank or 0 bAcctPattern sends the pattern id as iBookType for the account query.
		if (StringUtils.isBlank(bAcctPattern) || bAcctPattern.equals("0")) {
			ctx.send("iBookType", ctx.getString("cPatternGUID"));
		}

		String daily = ctx.getString("daily");
		// Picks the account-list statement from daily; a missing or unknown value falls back to
		// gl_print.dailyaccount.
		if ("caBank".equals(daily)) {
			dailysql = "finance_ca_report_print.bankDailyAccount";
		} else if ("caCash".equals(daily)) {
			dailysql = "finance_ca_report_print.cashDailyAccount";
		} else if ("cash".equals(daily)) {
			dailysql = "gl_print.cashaccount";
		} else if ("bank".equals(daily)){
			dailysql = "gl_print.bankaccount";
		} else {
			dailysql = "gl_print.dailyaccount";
		}
		
		List dailyAccount = getDbService().executeQuery(
				createSqlWithId(dailysql).getEso(ctx));
		// A null or empty result is stored as an empty list, so callers can call size on it.
		if (dailyAccount != null && !dailyAccount.isEmpty()) {
			sessData.put("account", dailyAccount);
		} else {
			sessData.put("account", new ArrayList());
		}
		
		Map param = new HashMap();
		// Each configured param entry a→b stores the context value of a under b, followed by
		// company and login date; these are kept in the map for later requests instead of being
		// sent to the context now.
		if (this.param != null && !this.param.isEmpty()) {
			Iterator itr = this.param.keySet().iterator();
			String key;
			while (itr.hasNext()) {
				key = (String) itr.next();
				param.put(this.param.get(key), ctx.getValue(key));
			}
		}
		String compnay = getDbService().exeEsoForString(
				createSqlWithId("gl_print.companyinfo").getEso(ctx));
		param.put("Print_Company", StringUtils.isBlank(compnay) ? ""
				: compnay);
		param.put("Print_Date", SimpleDateFormat.getDateInstance()
				.format(SecurityService.getLoginDate()));
		sessData.put(this.SessParam, param);
		return sessData;
	}

}
