/*
 * Handles the ledger filter form's submit: it either disables the period dropdown or fills it,
 * prepares context values through Util, and loads the account list for the left-hand panel.
 * Accounts come from a named SQL wrapped with data-right conditions. When acctCodes holds a
 * comma-separated list, it is passed as cAcctCodeList for that one query and both keys are removed
 * afterwards. The first returned account's code is sent as cAcctCode and the whole list goes to
 * the kemu widget.
 */
package com.meltavan.u3.finance.gl.acctbook.mxz;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubmitFilterValuesPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * 提交
	 */
	@SuppressWarnings("unchecked")
	public void doSubmitAction(AbstractForm form, DataMsgBus context) {

		// The date mode leaves the period list untouched; any other radio1 value, including null,
		// rebuilds it.
		if ("byDate".equals(context.getString("radio1"))) {
			// 按日期时禁用会计期间下拉框
			form.executeJs("w('period').setDisabled(true);");
		} else {
			// 会计期间
			String begin_year = context.getString("sYear");
			String end_year = context.getString("eYear");
			String begin_month = context.getString("sMonth");
			String end_month = context.getString("eMonth");

			List<Map<String, String>> timelist = new ArrayList<Map<String, String>>();
			// Each step yields iYear and iMonth; both become code and name as "year.month" with no
			// zero padding, so month 3 appears as ".3".
			Iterator<Map<String, Integer>> periodIterator = DateUtil.createPeriodIterator(begin_year, begin_month,
					end_year, end_month);

			String monthname = null;
			Map<String, String> mapped = null;
			String iYear = null;
			String iMonth = null;
			while (periodIterator.hasNext()) {
				Map<String, Integer> next = periodIterator.next();
				iYear = next.get("iYear") + "";
				iMonth = next.get("iMonth") + "";
				monthname = iYear + "." + iMonth;
				mapped = new HashMap<String, String>();
				mapped.put("code", monthname);
				mapped.put("name", monthname);
				timelist.add(mapped);
			}
			form.updateWidgetLocalData("period", timelist);
		}

		Util.getSubAccountRange(context);

		Util.isTx(context);
		
		//左侧科目列表
		SqlInfo sql = createSqlWithId("finance_gl_acctbook_account.getAccountInfo");
		// 添加数据过滤条件
		SqlInfo dataRight = RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlInfo(sql);
		List<Map<String, Object>> codeNameList = null;
		
		// Split on commas with no trimming, so "1001, 1002" keeps the leading space in " 1002".
		String itemids=context.getString("acctCodes");
		if(itemids!=null&&itemids.length()>0){
			List<String> l =new ArrayList<String>();
			String[] a = itemids.split(",");
			for(String b:a){
				l.add(b);
			}
			context.send("cAcctCodeList",l);
			// getEso reads the context, so cAcctCodeList must be set before this call; it is
			// removed right after so later queries on the same context are not narrowed.
			codeNameList = this.getDbService().executeQuery(dataRight.getEso(context));
			
			context.remove("acctCodes"); 
			context.remove("cAcctCodeList");
		}else{
			codeNameList =  this.getDbService().executeQuery(dataRight.getEso(context));
		}
		
		String cAcctCode = "";
		// On an empty result neither cAcctCode nor the kemu widget is updated.
		if (codeNameList.size() > 0) {
			cAcctCode = codeNameList.get(0).get("code").toString();
			
			
			context.send("cAcctCode", cAcctCode);
			
			form.updateWidgetLocalData("kemu", codeNameList);
		}

	}

	/**
	 * Empty; no values are stored.
	 */
	public void setValue(String dsName, String values) {

	}

}
