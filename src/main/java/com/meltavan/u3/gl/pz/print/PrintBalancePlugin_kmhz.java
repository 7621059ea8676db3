/*
 * Prepares the data for printing the subject summary table. HEAD holds the title, company, user,
 * print date and period labels, and DETAIL holds the account rows. The rows come from running
 * QueryBalancePlugin on the same form and bus, after two flags are sent, and reading back
 * queryResult. Each row then gets print-specific copies of its balance fields and a combined
 * account label.
 */
package com.meltavan.u3.gl.pz.print;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.balance.QueryBalancePlugin;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.print.plugin.AbstractBalancePrintPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述:科目表打印
 */
public class PrintBalancePlugin_kmhz extends AbstractBalancePrintPlugin
{
	private int	newScale	= 8;

	@Override
	public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus msgBus)
	{
		HashMap<String, Object> container = new HashMap<String, Object>();
		Map<String, Object> head = new HashMap<String, Object>();
		head.put("title", "科目汇总表");
		// Print_User is sent first, so the read a few lines below returns the security service's
		// current user name.
		msgBus.send("Print_User", SecurityService.getName());
		/* 固定项取值并设值 */
		head.put("company", msgBus.getString("Print_Company"));
		head.put("user", msgBus.getString("Print_User"));
		head.put("printdate", msgBus.getString("Print_Date"));
		head.put("cMemo", "20070202");
		// 期间查询条件取值
		String iYearFrom = msgBus.getString("sYear");
		String iMonthFrom = msgBus.getString("sMonth");
		String iYearTo = msgBus.getString("eYear");
		String iMonthTo = msgBus.getString("eMonth");
		head.put("period", iYearFrom + "." + iMonthFrom + "-" + iYearTo + "."
				+ iMonthTo);
		// When NestedFlag is "1", year and month are separated only by spaces; otherwise 年 and 月
		// are inserted after them.
		if ("1".equals(msgBus.getString("NestedFlag")))
		{
			head.put("yearmonth", iYearFrom + "      " + iMonthFrom);
		}
		else
		{
			head.put("yearmonth", iYearFrom + "  年   " + iMonthFrom + "  月");
		}

		container.put("HEAD", head);
		/* 包装数据 */
		msgBus.send("noShow2", "0");
		msgBus.send("include", "1");
		QueryBalancePlugin queryBalancePlugin = new QueryBalancePlugin();
		queryBalancePlugin.doSubmitAction(form, msgBus);

		List<Map> detail = msgBus.getList("queryResult");

		// 将金额字段复制到打印用字段
		String srcField = "iDebitInitAMT:iCreditInitAMT:iDebitEndAMT:iCreditEndAMT";
		String tarField = "iDebitInit:iCreditInit:iDebitBal:iCreditBal";
		String str = "";
		for (Map accountLine : detail)
		{
			MapUtil.copy(accountLine, srcField, accountLine, tarField);
			str = (String)accountLine.get("cAcctCode");
			if (str == null)
			{
				str = "";
			}
			String strAcctName = (String)accountLine.get("cAcctName");
			if (strAcctName == null)
			{
				strAcctName = "";
			}
			// cAccount is the code followed directly by the name, with a missing part treated as
			// empty; for example, code 1001 and name 现金 give 1001现金.
			accountLine.put("cAccount", str + strAcctName);
		}

		container.put("DETAIL", detail);

		return container;
	}

}
