/*
 * Serves a balance print screen in three kinds of request, chosen by control flags. A preview
 * request stores one paged print under a fresh key. A page request reads that key back and builds
 * one page. An initialising request stores the data and page counts so the front end can print
 * page by page. Both storing branches call prepareBusValue before the abstract orgData, so
 * subclasses can read company, date, user and mapped params from the context. They store
 * printpages, printsize and config under the key, plus HEAD and DETAIL when present, and a removal
 * request drops that map.
 */
package com.meltavan.u3.finance.print.plugin;

import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintModel;
import com.meltavan.platform.print.util.PrintUtil;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractBalancePrintPlugin extends AbstractFinancePrintPlugin {

	/**
	 * Sent to the front end as printtype in the preview and initialising replies; nothing here
	 * changes it.
	 */
	private String printtype = "simple";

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
	public abstract Map<String, Object> orgData(AbstractForm form, DataMsgBus ctx);

	public void doSubmitAction(AbstractForm form, DataMsgBus ctx) {
		// Preview builds the model from the orgData result and answers with the template path, the
		// page count and the key of the stored print.
		if (ctx.getControlInfo("pt_control_printview") != null) {// 打印预览处理
			prepareBusValue(ctx);
			Map dataProvider = orgData(form, ctx);
			PrintModel pm = PrintUtil.getModelAndLines(dataProvider,
					ctx.getString("cAccountGUID"),
					ctx.getString("cPatternGUID"),
					ctx.getString("print_tplcode"),
					this.tplcode);
			String path = pm.getCPath();
			int lines = pm.getILines();
			int nestedflag = pm.getINestedFlag();
			// A null result, a missing HEAD or DETAIL, or an empty DETAIL list ends the preview
			// with a message and stores nothing.
			if (dataProvider == null || dataProvider.get("HEAD") == null || dataProvider.get("DETAIL") == null
					|| ((List) dataProvider.get("DETAIL")).isEmpty()) {
				HashMap map = new HashMap();
				map.put("printview", "true");
				map.put("printnested", nestedflag);
				map.put("celltemplate", path);
				map.put("printpages", "0");
				map.put("printtype", printtype);
				map.put("printaccountnum", "0"); // 通知前台打印的科目的个数
				map.put("cAccountGUID", ctx.get("cAccountGUID"));
				map.put("cPatternGUID", ctx.get("cPatternGUID"));
				map.put("print_tplcode", ctx.getString("print_tplcode"));
				form.sendMessage("没有可预览的数据");
				return;
			}
			addHeadItem(pm.getMaintable().getData(), ctx);
			List detaillist = (List) dataProvider.get("DETAIL");
			// Pages come from row count and lines per page, e.g. 25 rows at 20 lines gives 2
			// pages.
			int pages = getPages(detaillist.size(), lines);
			pm.setPages(pages);
			// The key goes back to the front end as printsess. Later requests send it as
			// pt_control_printsess to reach the stored print, kept as the initialising branch keeps it.
			String key = SimpleKey.getInstance().genKey();
			HashMap sessValue = new HashMap();
			sessValue.put("HEAD", pm.getMaintable().getData());
			sessValue.put("DETAIL", detaillist);
			sessValue.put("printpages", pages);
			sessValue.put("printsize", lines);
			sessValue.put("config", pm);
			SessUtil.setAttribute(key, sessValue);
			HashMap map = new HashMap();
			map.put("printview", "true");
			map.put("printnested", nestedflag);
			map.put("printsess", key);
			map.put("celltemplate", path);
			map.put("printsize", lines);
			map.put("printpages", pages);
			map.put("printtype", printtype);
			map.put("cAccountGUID", ctx.get("cAccountGUID"));
			map.put("cPatternGUID", ctx.get("cPatternGUID"));
			map.put("print_tplcode", ctx.getString("print_tplcode"));
			form.setReturn(map);
		} else if (ctx.getControlInfo("pt_control_printsess") != null) {
			if (ctx.getControlInfo("pt_control_printremove") != null) {// 清除session
				String key = ctx.getString("pt_control_printsess");
				if (key != null)
					SessUtil.removeAttribute(key);
			} else {
				// 打印动作
				String key = ctx.getString("pt_control_printsess");
				if (key == null)
					return;
				// Reads the map that the preview or initialising branch stored under this key. A
				// missing key or missing entry ends the request without setting a return.
				Map map = (Map) SessUtil.getAttribute(key);
				if (map == null)
					return;
				PrintModel dfc = (PrintModel) map.get("config");
				Map head = (Map) map.get("HEAD");
				// printsize and printpages were stored as Integers by a storing branch, so these
				// unboxing casts need that branch to have run for this key.
				int lines = (Integer) map.get("printsize");
				int pages = (Integer) map.get("printpages");
				// The page number arrives as a control value; a missing or non-numeric value
				// throws here.
				int currentPage = Integer.parseInt(ctx.getControlInfo("pt_control_printcurpage").toString());
				getHead(head, currentPage, pages);

				List detaillist = (List) map.get("DETAIL");
				// The model slices the stored detail rows for the requested page, using lines per
				// page and the page count.
				List detailData = dfc.getDetail(detaillist,
						currentPage, lines, pages);
				// An empty slice answers with a message instead of page data.
				if (detailData != null && !detailData.isEmpty()) {
					Map ret = dfc.buildXml(head, detailData);
					form.setReturn(ret);
				} else {
					String pMsg = "";
					form.sendMessage("没有可打印的数据");
				}

			}
		} else {// 初始化打印
			prepareBusValue(ctx);
			Map dataProvider = orgData(form, ctx);
			// Unlike preview, the model is fetched without the data provider.
			PrintModel pm = PrintUtil.getModelAndLines(null,
					ctx.getString("cAccountGUID"),
					ctx.getString("cPatternGUID"),
					ctx.getString("print_tplcode"),
					this.tplcode);
			String path = pm.getCPath();
			int lines = pm.getILines();
			int nestedflag = pm.getINestedFlag();
			int pages = 0;
			int totalrows = 0;
			Map head = null;
			List detaillist = null;
			String key = SimpleKey.getInstance().genKey();

			HashMap map = new HashMap();
			// HEAD is kept when it is present or DETAIL has rows; a head with no detail rows still
			// reports one row and one page.
			if (dataProvider != null && (dataProvider.get("HEAD") != null || dataProvider.get("DETAIL") != null
					&& !((List) dataProvider.get("DETAIL")).isEmpty())) {
				head = addHeadItem((Map) dataProvider.get("HEAD"), ctx);
				map.put("HEAD", head);
				if (dataProvider.get("DETAIL") != null && !((List) dataProvider.get("DETAIL")).isEmpty()) {
					detaillist = (List) dataProvider.get("DETAIL");
					totalrows = detaillist.size();
					pages = this.getPages(totalrows, lines);
					map.put("DETAIL", detaillist);
				} else {
					totalrows = 1;
					pages = 1;
				}

			} else {
				// Nothing to print: zero pages, and the stored map holds only printpages,
				// printsize and config.
				pages = 0;
			}
			map.put("printpages", pages);
			map.put("printsize", lines);
			map.put("config", pm);
			SessUtil.setAttribute(key, map);

			Map ret = new HashMap();
			ret.put("printnested", nestedflag);
			ret.put("celltemplate", path);
			ret.put("printprepare", "true");
			ret.put("printsize", lines);
			ret.put("printsess", key);
			ret.put("printtype", printtype);
			ret.put("printpages", pages);
			ret.put("printtotalrows", totalrows); //通知前台打印的行数
			form.setReturn(ret);
		}

	}

	/**
	 * @description 获取页数，可能需要子类覆盖
	 * @param size
	 * @param lines
	 */
	protected int getPages(int size, int lines) {
		// Ceiling of size over lines, done in double: 41 rows at 20 lines is 2.05, rounded up to
		// 3; zero rows gives 0.
		return Double.valueOf(Math.ceil(size / (lines * 1.0))).intValue();
	}

	/**
	 * 忽略空值，去除首尾空白后保存参数
	 */
	public void setValue(String key, String value) {

		// Blank values are dropped before the superclass sees them; others are passed on trimmed.
		if (StringUtils.isBlank(value))
			return;
		value = value.trim();
		super.setValue(key, value);
	}

	/**
	 * Puts three values on the context: the company from the gl_print.companyinfo statement (blank
	 * becomes empty), the login date in the default locale's date format, and the session user
	 * name. Then it re-sends each configured param under its mapped name: for an entry a→b, the
	 * context value of a is sent as b.
	 */
	private void prepareBusValue(DataMsgBus ctx) {
		String compnay = getDbService().exeEsoForString(
				createSqlWithId("gl_print.companyinfo").getEso(ctx));
		ctx.send("Print_Company", StringUtils.isBlank(compnay) ? ""
				: compnay);
		ctx.send("Print_Date", SimpleDateFormat.getDateInstance()
				.format(SecurityService.getLoginDate()));
		ctx.send("Print_User", ctx.getInSession("name"));
		if (param != null && !param.isEmpty()) {
			Iterator itr = param.keySet().iterator();
			String key;
			while (itr.hasNext()) {
				key = (String) itr.next();
				ctx.send(param.get(key), ctx.getValue(key));
			}
		}
	}

}
