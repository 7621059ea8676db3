/*
 * Runs the configured query with the submitted year and month and gets one row per voucher type.
 * For each row it fills a numbered set of form widgets with the type, its voucher count and its
 * line count, and then shows the totals across all rows.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 各类型凭证录入及上年结转结账前检查
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class QueryVoucherJobPlugin extends CommonSqlPlugin implements SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus dmb) {

		String sql = getSql();
		// "year" and "month" on the bus must be integer strings, because new Integer throws
		// NumberFormatException on anything else.
		Integer year = new Integer(dmb.getString("year"));
		Integer month = new Integer(dmb.getString("month"));
		List<Object> typeList = new ArrayList<Object>();
		List<String> tempVAMTList = new ArrayList<String>();
		List<String> tempEAMTList = new ArrayList<String>();

		List<Map> alist = getDm().queryForList(sql, new Object[] { year, month });
		Iterator it = alist.iterator();
		Map m = null;
		while (it.hasNext()) {
			m = (Map) it.next();
			typeList.add(m.get("voucherType"));
			// When the voucher count is null or the text "NULL", both counts show "0", whatever
			// lineAMT holds.
			if (m.get("voucherAMT") == null || "NULL".equalsIgnoreCase(m.get("voucherAMT").toString())) {
				tempVAMTList.add("0");
				tempEAMTList.add("0");
			} else {
				tempVAMTList.add(m.get("voucherAMT").toString());
				tempEAMTList.add(m.get("lineAMT").toString());
			}
		}

		Integer voucherSum = 0;
		Integer lineSum = 0;
		// The three lists are filled together, one entry per row, so index i points to the same
		// row in each.
		for (int i = 0; i < typeList.size(); i++) {
			String voucherAMT = tempVAMTList.get(i).toString();
			String lineAMT = tempEAMTList.get(i).toString();
			voucherSum = voucherSum + Integer.valueOf(voucherAMT);
			lineSum = lineSum + Integer.valueOf(lineAMT);
			// Row i fills widgets ending in i, such as voucherType0 and voucherAMT0. For example,
			// rows with counts 3/7 and 2/5 give voucherSum 5 and lineSum 12.
			form.updateWidgetValue("voucherType" + i, typeList.get(i) + "：", dmb);// 针对每一个凭证类型都有一个太输入框
			form.updateWidgetValue("voucherAMT" + i, voucherAMT, dmb);
			form.updateWidgetValue("lineAMT" + i, lineAMT, dmb);
			form.updateWidgetValue("worda" + i, "张", dmb);
			form.updateWidgetValue("wordb" + i, "共", dmb);
			form.updateWidgetValue("wordc" + i, "条分录", dmb);
		}

		form.updateWidgetValue("voucherSum", voucherSum);
		form.updateWidgetValue("lineSum", lineSum);

	}
}
