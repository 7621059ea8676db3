/*
 * Runs the cash-flow detail query on submit, hides repeated voucher fields so that only the first
 * row of a voucher shows date, period and voucher code, adds a grand-total row, and sends the rows
 * to the message bus and the grid. doSubmitAction calls init first. init picks the by-date or
 * by-period SQL id from radio1 and caches the action and the two display flags. updatForm later
 * reads those cached fields, so it relies on init having run in the same submit. Paging and the
 * grid refresh apply only to the filter and refresh actions; other actions receive every row.
 */
package com.meltavan.u3.finance.gl.acctbook.cashflow;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.Page;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;

import java.util.List;
import java.util.Map;

public class CashFlowFilterPlugin extends SqlPlugin implements
		SubmitListener {
	private String action;
	private String radio1; // 按日期还是按期间查询检索
	private String sqlid; // 查询发生凭证的sqlid
	private String showOppAcct; //是否显示对方科目
	private String showFC; //是否显示外币

	/**
	 * Ignores configured keys; this plugin reads its settings from the message bus at submit time.
	 */
	public void setValue(String key, String value) {
	}

	/**
	 * 初始化查询参数
	 * 
	 * @param msgBus
	 */
	private void init(DataMsgBus msgBus) {
		radio1 = (String) msgBus.getString("radio1");
		// Any value other than byDate, including null, selects the by-period query.
		if ("byDate".equals(radio1))
			sqlid = "cashflow.getmxdata_byDate";
		else
			sqlid = "cashflow.getmxdata_byPeriod";

		this.action = msgBus.getCurrentAction();
		showOppAcct = msgBus.getString("showOppAcct");
		showFC = msgBus.getString("showFC");
		Util.getSubAccountRange(msgBus); 
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		init(msgBus);
		
		// 1、检索出发生凭证
		Eso eso = createSqlWithId(sqlid).getEso(msgBus);
		String sql = eso.getSql();
		//是否显示科目全名
		if("true".equals(msgBus.getString("showAcctFullName")))
		{
			// These are plain text substitutions on the loaded SQL, so they only take effect if
			// the statement contains these exact alias fragments.
			sql = sql.replace("acctname cAcctName", "acctfullname cAcctName");
			sql = sql.replace("cOppAcct", "cOppAcct2 cOppAcct");
		}
		List<Map> result = getDbService().getListResult(sql, eso.getParams());

		Map totalMap = null;
		// 同一凭证的后续行隐藏日期、期间和凭证号，同一分录再隐藏金额
		if (result != null && !result.isEmpty()) {
			Map prev = null;
			for (Map map : result) {
				// Only adjacent rows are compared, so rows of one voucher must arrive next to each
				// other for hiding to apply. For example, rows of voucher V with entries E1, E1,
				// E2 keep the date only on the first row, and keep amounts on the first and third
				// rows.
				if (prev != null
						&& map.get("cVouGUID").equals(prev.get("cVouGUID"))) {
					MapUtil.remove(map, "date:period:voucherCode");
					if (map.get("cGUID").equals(prev.get("cGUID")))
						MapUtil.remove(map, "iDebitAMT:iDebitAMT_F:iCreditAMT:iCreditAMT_F");
				}
				prev = map;
			}
			// The total is computed before paging, so it covers the whole result rather than one
			// page; the last row returned by the sum plugin is taken as the total row.
			SumRowPlugin sumPlugin = new SumRowPlugin();
			sumPlugin.setGroupKey("");
			sumPlugin.setValue("GRID_COLUMNNUM", "总计");
			sumPlugin.setValue("sum", "iDebitAMT,iDebitAMT_F,iCreditAMT,iCreditAMT_F,flowmoneyAMT");
			List<Map> re =sumPlugin.doResult(null, null, result);
			totalMap = re.get(re.size() - 1);
		}

		/*
		 * 分页 note:这里仅仅对"过滤"和"刷新"操作做分页处理，其它操作将所有的数据直接传递，这里分页无效。
		 */
		if ("filter".equals(action) || "refresh".equals(action)) {
			Page page = Page.creatPage(msgBus);
			page.setCurrentPage(page.getCurrentPage());
			page.setTotal(result.size());
			// Page row numbers are 1-based: the start is shifted down by one and clamped at 0, and
			// the end is capped at the list size. For example, rows 21–40 of a 30-row result give
			// subList(20, 30).
			result = result.subList(((page.getRowNumBegin().intValue() - 1) < 0 ? 0 : (page.getRowNumBegin().intValue() - 1)), ((page.getRowNumEnd().intValue() >= result.size()) ? result.size() : page.getRowNumEnd().intValue()));
		}

		// The total row is appended after paging, so every page ends with the grand total.
		if (totalMap != null) {
			result.add(totalMap);
		}
		//格式化所有金额字段
		if (!result.isEmpty())
			FormatUtil.outputFormat(result);
		
		this.updatForm(form, msgBus);		
		msgBus.send("queryResult", result);
		if ("filter".equals(action)
				|| "refresh".equals(action)) {
			form.updateWidgetValue("cashflowgrid", result);
		}
	}

	/**
	 * 更新form上页面组件
	 * 
	 * @param form
	 * @param msgBus
	 */
	public void updatForm(AbstractForm form, DataMsgBus msgBus) {
		// Column visibility is rebuilt only on filter; refresh and other actions leave the grid's
		// columns as they are.
		if ("filter".equals(action)) {
			StringBuilder script = new StringBuilder();
			// Any value other than the string true, including null, hides the column.
			if("true".equals(showOppAcct))
				script.append("w('cashflowgrid').hideColumnByName('cOppAcct',false);");
			else
				script.append("w('cashflowgrid').hideColumnByName('cOppAcct',true);");
			//外币
			if("true".equals(showFC))
				script.append("w('cashflowgrid').hideColumnByName(['iDebitAMT_F','iCreditAMT_F'],false);");
			else
				script.append("w('cashflowgrid').hideColumnByName(['iDebitAMT_F','iCreditAMT_F'],true);");
			
			form.executeJs(script.toString());
		}
	}
}
