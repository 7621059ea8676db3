/*
 * Rebuilds the month choices after a year is changed on submit. A non-blank sYear refreshes
 * sMonth; otherwise eYear refreshes eMonth. refreshMonth reads the year's month range from
 * finance_gl_acctbook_period.select_month. It starts at the init month when the year is the init
 * year and replaces only the list, not the selected value.
 */
package com.meltavan.u3.gl.pz.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.gl.pz.util.CommonFilterPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RefreshMonthPlugin_kmhz extends SqlPlugin implements
		SubmitListener {

	public void setValue(String key, String value) {
		
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		String year=bus.getString("sYear");
		
		if(StringUtil.isNotBlank(year))
		{
			this.refreshMonth(form, year, "sMonth");
		}
		else
		{
			// When both years are blank, Short.parseShort in refreshMonth gets a blank string and
			// throws NumberFormatException.
			year=bus.getString("eYear");
			this.refreshMonth(form, year, "eMonth");
		}
	}
	
	private void refreshMonth(AbstractForm form,String year,String id)
	{
		
		Map systemDateMap = CommonFilterPlugin.getSystemDate();
		
		
		
		short  iInitYear = ((Short) systemDateMap.get("iInitYear")).shortValue();
		short  iInitMonth = ((Short) systemDateMap.get("iInitMonth")).shortValue();
		
		
		short y = Short.parseShort(year);
		
		Map startMonthMap = getDbService().queryFirstRow(
				"finance_gl_acctbook_period.select_month", new Object[] { y });
		short maxMonth = ((Short)startMonthMap.get("maxMonth")).shortValue();;
		short minMonth = ((Short)startMonthMap.get("minMonth")).shortValue();
		List monthList = new ArrayList();
		short startMonth=minMonth;
		// For example, init year 2020 with init month 4 and a range of 1 to 12 gives months 4 to
		// 12 for 2020, but 1 to 12 for other years.
		if(y==iInitYear){
			startMonth=iInitMonth;
		}
		for (int i = startMonth; i <= maxMonth; i++) {
			Map monthMap = new HashMap();
			monthMap.put("code", i);
			monthMap.put("name", i);
			monthList.add(monthMap);
		}
		form.updateWidgetLocalData(id, monthList);
		
		
		
	}

	
}
