/*
 * Builds a subject summary report for one account. It looks up the account's name and code and
 * writes the report title and period label into the form. It then queries the debit rows and the
 * credit rows and fills two grids after adding totals. Each grid uses a two-level SumRowPlugin
 * chain: the outer level groups on flag and the mounted inner level groups on period.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 功能描述:凭证汇总表
 */
public class VouCollListPlugin extends SqlPlugin implements SubmitListener
{

	public void setValue(String key, String value)
	{
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus)
	{
		/********************* 取值放值 **************************/
		DbSvr db = this.getDbService();
		// The returned map is dereferenced directly, so the GUID in cacctguid must match a row in
		// gl_account.
		Map aCcount = db.getOneRecorder("select cName,cCode from gl_account where cGUID=?",
				new Object[] { msgBus.getValue("cacctguid") });
		// cAcctCode is put on the bus before the two queryForList calls, which take msgBus as
		// their parameter source.
		msgBus.put("cAcctCode", aCcount.get("cCode").toString());
		form.updateWidgetValue("title", aCcount.get("cName") + "(" + aCcount.get("cCode") + ")科目汇总表", msgBus);
		form.updateWidgetValue("period", "期间：" + msgBus.getValue("iyear") + "年"
				+ msgBus.getValue("imonth") + "月-"
				+ msgBus.getValue("eyear") + "年"
				+ msgBus.getValue("emonth") + "月", msgBus);
		/**************************借方记录处理*****************************/
		List debitList = db.queryForList("finance_gl_voucher_collect_list.debit",
				msgBus);
		// The outer summer groups rows by flag and labels its total rows 累计 in the period column.
		// The inner summer groups by period and labels its totals 本期合计. Both add up iAMT and
		// iVouNum, given as a semicolon-separated list.
		SumRowPlugin sum = new SumRowPlugin();
		SumRowPlugin sump = new SumRowPlugin();
		sum.setGroupKey("flag");
		sum.setValue("sum", "iAMT;iVouNum");
		sum.setValue("period", "累计");
		sump.setGroupKey("period");
		sump.setValue("sum", "iAMT;iVouNum");
		sump.setValue("period", "本期合计");
		// sump is mounted under sum, so only sum's doResult is called to produce the grid data.
		sum.mountPlugin(sump);
		form.updateWidgetValue("debitgrid", sum.doResult(msgBus, null, debitList), msgBus);
		/************************** 贷方记录处理 *****************************/
		List creditList = db.queryForList("finance_gl_voucher_collect_list.credit",
				msgBus);
		// The credit side builds the same two-level configuration in a second pair of instances.
		SumRowPlugin sum2 = new SumRowPlugin();
		SumRowPlugin sump2 = new SumRowPlugin();
		sum2.setGroupKey("flag");
		sum2.setValue("sum", "iAMT;iVouNum");
		sum2.setValue("period", "累计");
		sump2.setGroupKey("period");
		sump2.setValue("sum", "iAMT;iVouNum");
		sump2.setValue("period", "本期合计");
		sum2.mountPlugin(sump2);
		form.updateWidgetValue("creditgrid",
				sum.doResult(msgBus, null, creditList), msgBus);
	}
}
