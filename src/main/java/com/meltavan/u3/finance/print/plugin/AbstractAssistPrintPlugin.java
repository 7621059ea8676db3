/*
 * Drives paged printing and print preview of ledgers split by an auxiliary item type such as
 * employee, department or customer, with one report per item code. doSubmitAction picks a step
 * from control keys on the message bus. The first step of each flow (printPrepare or
 * printViewPrepare) queries the item list and stores it in a session map under a generated key,
 * along with the template settings and shared query parameters; that key goes back to the client
 * as printsess. Later calls look the map up by that key, put an item code into the parameters and
 * call the subclass's orgData to get HEAD and DETAIL data. The detail rows are cached so each page
 * can be rendered through the template's buildXml.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses supply orgData, which reads the values placed on the bus and returns a map with a
 * HEAD map and a DETAIL row list. Session handling and paging are done here.
 */
public abstract class AbstractAssistPrintPlugin extends AbstractFinancePrintPlugin {

	private String printtype;

	{
		// Sent back to the client as printtype in the preview, prepare and first-page replies.
		printtype = "account";
	}

	/**
	 * Session-map key whose value names the query parameter that receives the current item code,
	 * e.g. cDeptCode for departments.
	 */
	private final String SessItem = "Sessitem";

	/**
	 * Session-map key for the item rows from prepareSessValue's query; each row is read by its
	 * code and name entries.
	 */
	private final String SessData = "Sessdata";

	/**
	 * Session-map key for the parameter map copied onto the bus before each orgData call.
	 */
	private final String SessParam = "Sessparam";

	/**
	 * Serves both as the bus key read in prepareSessValue and as the session-map key holding
	 * "true" or "false"; printAfter checks page fullness only when it is "false".
	 */
	protected final String NotFull = "notFull";

	/**
	 * Set when an item in the current job yields detail rows. printPrepare clears it, and
	 * printFirst uses it to warn when the last item is taken with nothing printed.
	 */
	private boolean hasData;

	@Override
	public abstract Map<String, Object> orgData(AbstractForm form, DataMsgBus msgbus);

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgbus) {
		// Order matters: the three preview keys are checked first. A missing printsess starts a
		// new job, so printremove and printpages are only examined once a session exists, and a
		// missing printpages means the first page of the next item.
		if (msgbus.getControlInfo("pt_control_printview") != null) {
			printViewPrepare(form, msgbus);
		} else if (msgbus.getControlInfo("pt_control_printviewAfter") != null) {
			printViewAfter(form, msgbus);
		} else if (msgbus.getControlInfo("pt_control_printviewChangeSubject") != null) {
			printViewChangeSubject(form, msgbus);
		} else if (msgbus.getControlInfo("pt_control_printsess") == null) {
			this.hasData = false;
			printPrepare(form, msgbus);
		} else if (msgbus.getControlInfo("pt_control_printremove") != null) {
			printRemove(form, msgbus);
		} else if (msgbus.getControlInfo("pt_control_printpages") == null) {
			printFirst(form, msgbus);
		} else {
			printAfter(form, msgbus);
		}
	}

	/**
	 * 打印预览准备
	 *
	 * @param msgbus
	 */
	private void printViewPrepare(AbstractForm form, DataMsgBus msgbus) {
		int head = 1;
		int sum = 0;
		/*1、取打印模板*/
		PrintModel model = PrintUtil.getModelAndLines(null, msgbus.getString("cAccountGUID"), msgbus.getString("cPatternGUID"), msgbus.getString("print_tplcode"), this.tplcode);
		String celltemplate = model.getCPath();
		int printsize = model.getILines();
		int printnested = model.getINestedFlag();
		/**2、准备session数据*/
		Map<String, Object> sessValue = prepareSessValue(msgbus);
		// With no items, the reply is only printview=true, with no printsess, and nothing is put
		// into the session.
		List<Map<String, String>> items = (List<Map<String, String>>) sessValue.get(SessData);
		if (items == null || items.isEmpty()) {
			Map<String, String> returninfo = new HashMap<String, String>();
			returninfo.put("printview", "true");
			form.setReturn(returninfo);
			return;
		}
		Map<String, String> params = (Map<String, String>) sessValue.get(SessParam);
		// Counts items that yielded no previewable data; reaching items.size() means every item
		// was empty.
		int cAccountSc = 0;
		Map<String, Object> dataMap = null;
		// Tries items in order and stops at the first with a HEAD and a non-empty DETAIL. With
		// items A, B, C where only B has rows, cAccountSc ends at 1 and dataMap holds B's data.
		// The shared params map keeps the last tried code, which printViewAfter later returns as
		// firstAcctCode.
		for (int i = 0; i < items.size(); i++) {
			/** 5、取值：会计科目 **/
			String code = items.get(i).get("code");
			/**6、初始化：会计科目、科目名称**/
			params.put(sessValue.get(SessItem).toString(), code);
			// Copies the parameters, now carrying this item's code, onto the bus so orgData reads
			// this item.
			prepareSearchParam(msgbus, (Map) params);
			msgbus.send("Print_AcctName", items.get(i).get("name"));
			msgbus.send("Print_AcctCode", code);
			/**8、生成数据**/
			dataMap = orgData(form, msgbus);
			// Stricter than printFirst: preview needs detail rows, not just a head.
			if (dataMap == null || dataMap.get("HEAD") == null || dataMap.get("DETAIL") == null || ((List<Object>) dataMap.get("DETAIL")).isEmpty()) {
				cAccountSc += 1;
				continue;
			} else {
				break;
			}
		}
		// Equal only when the loop never broke; dataMap then holds the last item's empty result
		// and is not used.
		if (cAccountSc == items.size()) {
			Map<String, String> returninfo = new HashMap<String, String>();
			returninfo.put("printview", "true");
			form.setReturn(returninfo);
			return;
		}
		// The page count comes from getPages using the template's lines per page, and
		// storeTempData caches the rows in sessValue for later per-page reads.
		List<Object> details = (List<Object>) dataMap.get("DETAIL");
		/**计算页数*/
		int pages = getPages(details.size(), printsize);
		/** 9、记录我们的数据到sessValue **/
		sessValue.put("HEAD", (Map<String, Object>) dataMap.get("HEAD"));
		this.storeTempData((List) details, sessValue);
		/**10、记录返回数据*/
		Map<String, Object> retmap = new HashMap<String, Object>();
		retmap.put("data", "data");
		retmap.put("printview", "true");
		retmap.put("printnested", printnested);
		retmap.put("celltemplate", celltemplate);
		retmap.put("printsize", printsize);
		retmap.put("printpages", pages);
		retmap.put("printtype", this.printtype);
		retmap.put("cAccountGUID", msgbus.get("cAccountGUID"));
		retmap.put("cPatternGUID", msgbus.get("cPatternGUID"));
		retmap.put("print_tplcode", msgbus.getString("print_tplcode"));
		// The session map is stored only on this successful path, under a fresh key that later
		// preview calls pass back as pt_control_printsess.
		String sessid = SimpleKey.getInstance().genKey();
		sessValue.put("printsize", printsize);
		/**配置信息*/
		sessValue.put("config", model);
		SessUtil.setAttribute(sessid, sessValue);
		retmap.put("printsess", sessid);
		// HEAD is non-null here because the loop only breaks when it is present.
		retmap.put("subjectLabel", ((Map<String, Object>) dataMap.get("HEAD")).get("subjectLabel"));
		form.setReturn(retmap);
		return;
	}

	/**
	 * 打印预览后续
	 *
	 * @param form
	 * @param msgbus
	 */
	private void printViewAfter(AbstractForm form, DataMsgBus msgbus) {
		// Returns without setting a reply when the session key or its map is missing.
		String sessid = msgbus.getString("pt_control_printsess");
		if (sessid == null) {
			return;
		}
		Map<String, Object> sessValue = (Map<String, Object>) SessUtil.getAttribute(sessid);
		if (sessValue == null) {
			return;
		}
		PrintModel model = (PrintModel) sessValue.get("config");
		Map<String, Object> headData = (Map<String, Object>) sessValue.get("HEAD");
		int printsize = (Integer) sessValue.get("printsize");
		// Page numbers arrive as control values and are parsed as integers; a non-numeric value
		// throws NumberFormatException.
		int totalPage = Integer.parseInt(msgbus.getControlInfo("pt_control_printpages").toString());
		int currentPage = Integer.parseInt(msgbus.getControlInfo("pt_control_printcurpage").toString());
		this.getHead(headData, currentPage, totalPage);
		List<Map> detailList = this.getDetailPreview(sessValue, currentPage, printsize, totalPage);
		// buildXml merges the head with this page's rows; only its data and detailinsertrows
		// entries are passed on.
		Map<String, Object> totalData = model.buildXml(headData, detailList);
		Map<String, Object> returninfo = new HashMap<String, Object>();
		returninfo.put("data", totalData.get("data"));
		returninfo.put("detailinsertrows", totalData.get("detailinsertrows"));
		// When asked, the reply also carries the full item list as parallel code and name lists in
		// session order.
		if (null != msgbus.getControlInfo("pt_control_subjectInit")) {
			List<Map<String, String>> items = (List<Map<String, String>>) sessValue.get(SessData);
			Map<String, String> params = (Map<String, String>) sessValue.get(SessParam);
			String firstAcctCode = params.get(sessValue.get(SessItem).toString());
			List<Object> acctCodeList = new ArrayList<Object>();
			List<Object> acctNameList = new ArrayList<Object>();
			for (int i = 0; i < items.size(); i++) {
				Map<String, String> item = items.get(i);
				acctCodeList.add(item.get("code"));
				acctNameList.add(item.get("name"));
			}
			returninfo.put("acctCodeList", acctCodeList);
			returninfo.put("acctNameList", acctNameList);
			returninfo.put("firstAcctCode", firstAcctCode);
		}
		form.setReturn(returninfo);
	}

	/**
	 * 更换预览科目
	 *
	 * @param form
	 * @param msgbus
	 */
	private void printViewChangeSubject(AbstractForm form, DataMsgBus msgbus) {
		String sessid = msgbus.getString("pt_control_printsess");
		if (sessid == null) {
			return;
		}
		Map<String, Object> sessValue = (Map<String, Object>) SessUtil.getAttribute(sessid);
		if (sessValue == null) {
			return;
		}
		int printsize = (Integer) sessValue.get("printsize");
		Map<String, String> params = (Map<String, String>) sessValue.get(SessParam);
		// The client picks an item by code and name; the code replaces the current one in the
		// shared params before orgData runs again.
		String code = msgbus.getString("acctCode");
		params.put(sessValue.get(SessItem).toString(), code);
		prepareSearchParam(msgbus, (Map) params);
		msgbus.send("Print_AcctName", msgbus.getString("acctName"));
		msgbus.send("Print_AcctCode", code);
		Map<String, Object> dataMap = orgData(form, msgbus);
		// No data means a missing head together with missing or empty detail. A head with no rows
		// still replaces the cached data, and getPages then gets a size of 0.
		if (dataMap == null || (dataMap.get("HEAD") == null && (dataMap.get("DETAIL") == null || ((List<Object>) dataMap.get("DETAIL")).isEmpty()))) {
			form.setReturn(null);
			return;
		}
		List<Object> details = (List<Object>) dataMap.get("DETAIL");
		/**计算页数*/
		int pages = getPages(details == null ? 0 : details.size(), printsize);
		/** 9、记录我们的数据到sessValue **/
		sessValue.put("HEAD", (Map<String, Object>) dataMap.get("HEAD"));
		this.storeTempData((List) details, sessValue);
		/***10、返回数据信息**/
		Map<String, Object> retmap = new HashMap<String, Object>();
		retmap.put("printpages", pages);
		// Re-stores the updated map under the same key so later printViewAfter calls page through
		// the new item's rows.
		SessUtil.setAttribute(sessid, sessValue);
		form.setReturn(retmap);
		return;
	}

	/**
	 * 第一次，保存参数，传递session
	 *
	 * @param form
	 * @param msgbus
	 */
	private void printPrepare(AbstractForm form, DataMsgBus msgbus) {
		/*1、取打印模板*/
		PrintModel model = PrintUtil.getModelAndLines(null, msgbus.getString("cAccountGUID"), msgbus.getString("cPatternGUID"), msgbus.getString("print_tplcode"), this.tplcode);
		String celltemplate = model.getCPath();
		int printsize = model.getILines();
		int printnested = model.getINestedFlag();
		/**2、生成session的GUID**/
		String sessid = SimpleKey.getInstance().genKey();
		/**3、生成session数据**/
		Map<String, Object> sessValue = prepareSessValue(msgbus);
		sessValue.put("printsize", printsize);
		/**配置信息*/
		sessValue.put("config", model);
		// Only sets up the job, without calling orgData. The reply carries the session key and
		// printaccountnum, the number of items found, and each item is then produced by a
		// printFirst call.
		SessUtil.setAttribute(sessid, sessValue);
		Map<String, Object> returninfo = new HashMap<String, Object>();
		returninfo.put("printnested", printnested);
		returninfo.put("celltemplate", celltemplate);
		returninfo.put("printsess", sessid);
		returninfo.put("printtype", this.printtype);
		returninfo.put("printaccountnum", ((List<Map<String, String>>) sessValue.get(SessData)).size());
		form.setReturn(returninfo);
		return;
	}

	/**
	 * 打印第一页
	 *
	 * @param form
	 * @param msgbus
	 */
	private void printFirst(AbstractForm form, DataMsgBus msgbus) {
		int head = 1;
		int sum = 0;
		/**4、取参数*/
		String sessid = msgbus.getString("pt_control_printsess");
		// Expects the map stored by printPrepare. Each call takes the first remaining item and
		// removes it from the item list in that map, so repeated calls walk the items in query
		// order.
		Map<String, Object> sessValue = (Map<String, Object>) SessUtil.getAttribute(sessid);
		List<Map<String, String>> items = (List<Map<String, String>>) sessValue.get(SessData);
		Map<String, String> params = (Map<String, String>) sessValue.get(SessParam);
		/** 5、取值：会计科目 **/
		String code = items.get(0).get("code");
		/**6、初始化：会计科目、科目名称**/
		params.put(sessValue.get(SessItem).toString(), code);
		prepareSearchParam(msgbus, (Map) params);
		String accountName = items.get(0).get("name");
		msgbus.send("Print_AcctName", accountName);
		msgbus.send("Print_AcctCode", code);
		items.remove(0);
		/**8、生成数据**/
		Map<String, Object> dataMap = orgData(form, msgbus);
		int pages = 0;
		List<Object> details = null;
		int count = 0;
		// There are three outcomes. No data gives 0 pages and caches nothing. A head with rows
		// sets hasData, caches the rows and pages them by the stored printsize. A head without
		// rows caches no rows and reports 0 pages with a row count of 1.
		if (dataMap == null || (dataMap.get("HEAD") == null && (dataMap.get("DETAIL") == null || ((List<Object>) dataMap.get("DETAIL")).isEmpty()))) {
			pages = 0;
		} else {
			/** 9、记录我们的数据到sessValue **/
			sessValue.put("HEAD", (Map<String, Object>) dataMap.get("HEAD"));
			if (dataMap.get("DETAIL") != null && !((List<Object>) dataMap.get("DETAIL")).isEmpty()) {
				this.hasData = true;
				details = (List<Object>) dataMap.get("DETAIL");
				count = details.size();
				/**计算页数*/
				int printsize = (Integer) sessValue.get("printsize");
				pages = getPages(details.size(), printsize);
			} else {
				count = 1;
			}
			this.storeTempData((List) details, sessValue);
		}
		/***10、返回数据信息**/
		Map<String, Object> retmap = new HashMap<String, Object>();
		retmap.put("printsess", sessid);
		retmap.put("printtype", this.printtype);
		retmap.put("printcurpage", "1");
		retmap.put("printtotalrows", count);
		retmap.put("printpages", String.valueOf(pages));
		retmap.put("printaccount", accountName);
		form.setReturn(retmap);
		// The warning goes out only on the call that takes the last item, and only if no item in
		// this job had detail rows.
		if (items.isEmpty() && !this.hasData) {
			form.sendMessage("没有打印数据！");
		}
		return;
	}

	/**
	 * 打印后续
	 *
	 * @param form
	 * @param msgbus
	 */
	private void printAfter(AbstractForm form, DataMsgBus msgbus) {
		/**1、取模板信息*/
		int head = 1;
		int sum = 0;
		int net = 1;
		String sessid = msgbus.getString("pt_control_printsess");
		if (sessid == null) {
			return;
		}
		Map<String, Object> sessValue = (Map<String, Object>) SessUtil.getAttribute(sessid);
		if (sessValue == null) {
			return;
		}
		PrintModel model = (PrintModel) sessValue.get("config");
		int printsize = (Integer) sessValue.get("printsize");
		int totalPage = Integer.parseInt(msgbus.getControlInfo("pt_control_printpages").toString());
		int currentPage = Integer.parseInt(msgbus.getControlInfo("pt_control_printcurpage").toString());
		/**2、获取数据**/
		if (((String) sessValue.get(NotFull)).equals("false") && judgeNotFull(currentPage, totalPage, printsize, sessValue)) {
			return;
		}
		Map<String, Object> headData = (Map<String, Object>) sessValue.get("HEAD");
		this.getHead(headData, currentPage, totalPage);
		List<Map> detailList = this.getDetailPreview(sessValue, currentPage, printsize, totalPage);
		form.setReturn(model.buildXml(headData, detailList));
		return;
	}

	/**
	 * 判断是否满页
	 *
	 * @param currentPage
	 * @param totalPage
	 * @param printsize
	 * @param sessValue
	 * @return
	 */
	private boolean judgeNotFull(int currentPage, int totalPage, int printsize, Map<String, Object> sessValue) {
		// Reads the cached rows for the requested page; a missing or empty list counts as not
		// full.
		Map<String, Object> pageValue = getTempData(sessValue, currentPage, totalPage, printsize);
		List<Object> list = (List<Object>) pageValue.get("detailList");
		if (list == null || list.isEmpty()) {
			return true;
		}
		int num = list.size();
		// A single page is not full below printsize rows. On the last of several pages the
		// threshold is (printsize-1) + (totalPage-2)*(printsize-2) + (printsize-1); for printsize
		// 10 and 3 pages that is 9 + 8 + 9 = 26, so 25 rows or fewer are flagged. Earlier pages of
		// a multi-page job return false.
		if (currentPage == 1 && totalPage == 1 && num < printsize) {
			return true;
		} else if (totalPage > 1 && currentPage == totalPage && num < (printsize - 1) + (totalPage - 2) * (printsize - 2) + (printsize - 1)) {
			return true;
		}
		return false;
	}

	/**
	 * 重载父类方法
	 */
	@Override
	public void setValue(String key, String value) {
		// Blank values are dropped before reaching the parent. Other values are trimmed and passed
		// up, and three keys are also kept in inherited fields, with pagination parsed into a map
		// by CsUtil.buildAttributeMap.
		if (StringUtils.isBlank(value)) {
			return;
		}
		value = value.trim();
		super.setValue(key, value);
		if ("turnposition".equalsIgnoreCase(key)) {
			this.turnposition = value;
		} else if ("pagination".equalsIgnoreCase(key)) {
			this.pagination = CsUtil.buildAttributeMap(value);
		} else if ("detailsign".equalsIgnoreCase(key)) {
			this.detailsign = value;
		}
	}

	/**
	 * 把本次打印需要的数据都放在session中
	 *
	 * @param msgbus
	 */
	private Map<String, Object> prepareSessValue(DataMsgBus msgbus) {
		// Builds the per-job session map: the notFull flag, the item parameter name, the item rows
		// and the shared parameters.
		Map<String, Object> ret = new HashMap<String, Object>();
		/**2、取参数*/
		if ("true".equals(msgbus.getString(NotFull))) {
			ret.put(NotFull, "true");
		} else {
			ret.put(NotFull, "false");
		}
		/***未启用账页格式时，以cPatternGUID作为iBookType**/
		String bAcctPattern = msgbus.getString("bAcctPattern");
		// Without an account-page pattern, the pattern GUID is sent on the bus as iBookType so
		// later queries see it.
		if (StringUtils.isBlank(bAcctPattern) || bAcctPattern.equals("0")) {
			msgbus.send("iBookType", msgbus.getString("cPatternGUID"));
		}
		/** 3、取值：辅助核算的类型 **/
		Eso createdEso = null;
		String item = msgbus.getString("item");
		String wholeCode = msgbus.getString("noIni");
		String sql = null;
		// Each item type maps to a named SQL, using the "2" variant unless noIni is "true";
		// SessItem records the parameter the item code is bound to.
		if ("employee".equals(item)) {
			//员工
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_employee2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_employee");
			}
			ret.put(SessItem, "cEmpCode");
		} else if ("dept".equals(item)) {
			//部门
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_dept2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_dept");
			}
			ret.put(SessItem, "cDeptCode");
		} else if ("custom".equals(item)) {
			//客户
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_custom2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_custom");
			}
			ret.put(SessItem, "cCustCode");
		} else if ("supply".equals(item)) {
			//供应商
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_supply2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_supply");
			}
			ret.put(SessItem, "cSupCode");
		} else if ("storehouse".equals(item)) {
			//仓库
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_storehouse2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_storehouse");
			}
			ret.put(SessItem, "cStorCode");
		} else if ("material".equals(item)) {
			//物料
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_material2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_material");
			}
			ret.put(SessItem, "cMateCode");
		} else if ("reve".equals(item)) {
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_Revenue2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_Revenue");
			}
			ret.put(SessItem, "cRevenueCode");
		} else if ("OutFunc".equals(item)) {
			//支出功能分类
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_OutFunction2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_OutFunction");
			}
			ret.put(SessItem, "cFuntionOutCode");
		} else if ("OutEcno".equals(item)) {
			//支出经济分类
			if (!"true".equals(wholeCode)) {
				sql = DbSvr.getSQL("gl_print.assist_OutEcnomic2");
			} else {
				sql = DbSvr.getSQL("gl_print.assist_OutEcnomic");
			}
			ret.put(SessItem, "cEcomomicOutCode");
		} else if ("acctItem".equals(item)) {
			//自定义分类
			String acctItem = msgbus.getString("acctItem");
			// acctItem is spliced into table and column names, so it must be non-blank digits or
			// the call fails. A one-digit value is padded for the table name only: 5 gives
			// gl_AcctIItemType00005, but the join uses cAccItemGUID5 and the code binds to
			// cAccItemCode5.
			if (StringUtils.isBlank(acctItem) || !StringUtils.isNumeric(acctItem)) {
				throw new IllegalArgumentException("acctItem: " + acctItem);
			}
			if (!"true".equals(wholeCode)) {
				sql = "select t.cCode code,t.cName name from gl_AcctIItemType000"
						+ (acctItem.length() == 1 ? "0" + acctItem : acctItem) + " t" + " where t.iStatus>=1 and t.iStatus<={itemStatus:1} and t.iLeaf=1";
				// The filter on a single item code is added only when the bus has cAccItemCode.
				if (msgbus.getValue("cAccItemCode") != null) {
					sql += " and t.cCode={cAccItemCode}";
				}
				sql += " order by t.cCode";
			} else {
				// This variant keeps items whose assist-book rows fall between sYear/sMonth and
				// eYear/eMonth for the account code in Account, and applies the noIni and hasIni
				// amount checks.
				sql = "select t.cCode code,t.cName name from gl_AcctIItemType000"
						+ (acctItem.length() == 1 ? "0" + acctItem : acctItem) + " 	t" + " left join Gl_AssistBook ab on ab.cAccItemGUID" + acctItem + "= t.cGUID "
						+ " 	left join GL_Account acct on ab.cAcctGUID = acct.cGUID " + " where t.iStatus>=1 and t.iStatus<={itemStatus:1} and t.iLeaf=1"
						+ "  	and (ab.iYear>cast({sYear} as int) or (ab.iYear=cast({sYear} as int) and ab.iMonth>=cast({sMonth} as int)))"
						+ " 	and (ab.iYear<cast({eYear} as int) or (ab.iYear=cast({eYear} as int) and ab.iMonth<=cast({eMonth} as int)))"
						+ " 	and ('true'={noIni:'true'} or (ab.iInitAMT<>0 or ab.iDebitAMT<>0 or ab.iCreditAMT<>0))" +"	and ('true'={hasIni:'true'} or (ab.iDebitAMT<>0 or ab.iCreditAMT<>0))"
						+ " 	and acct.cCode={Account}";
				if (msgbus.getValue("cAccItemCode") != null) {
					sql += " and t.cCode={cAccItemCode}";
				}
				sql += " order by t.cCode";
			}

			ret.put(SessItem, "cAccItemCode" + acctItem);
		}
		// The query is bound from the bus and narrowed by the data-rights filter. A null or empty
		// result stores an empty list, so SessData is never null.
		createdEso = this.createSql(sql).getEso(msgbus);
		createdEso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(createdEso);
		List<?> bookList = getDbService().executeQuery(createdEso);
		if (bookList != null && !bookList.isEmpty()) {
			ret.put(SessData, bookList);
		} else {
			ret.put(SessData, new ArrayList<Object>());
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// param maps bus keys to parameter names: each bus value is copied under its mapped name,
		// so an entry k to v stores the bus value of k under v.
		if (this.param != null && !this.param.isEmpty()) {
			for (String key : this.param.keySet()) {
				params.put(this.param.get(key), msgbus.getValue(key));
			}
		}
		/** 6、初始化：公司名称、登录日期**/
		//初始化“公司名称”
		Eso esoOfCompanyInfo = createSqlWithId("gl_print.companyinfo").getEso(msgbus);
		String companyinfo = getDbService().exeEsoForString(esoOfCompanyInfo);
		// A blank company lookup becomes an empty string, and the date is the login date in the
		// default-locale date format.
		params.put("Print_Company", StringUtils.isBlank(companyinfo) ? "" : companyinfo);
		//初始化“登录日期”
		params.put("Print_Date", SimpleDateFormat.getDateInstance().format(SecurityService.getLoginDate()));
		ret.put(SessParam, params);
		return ret;
	}
}
