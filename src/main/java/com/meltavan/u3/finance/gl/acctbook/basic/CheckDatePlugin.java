/*
 * Checks a start and end date on submit and publishes both as year and month. The start date is
 * converted to a period and rejected if it falls before the initial year and month read from
 * Util.getSystemDate; then both periods are written to four widgets.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;

import java.util.Map;

/**
 * 检查日期的有效性
 *
 */
public class CheckDatePlugin extends SqlPlugin implements SubmitListener{

	public void setValue(String key, String value) {

	}

	
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String sDate=bus.getString("startDate");
		Map sysDate=Util.getSystemDate();
		Number iInitYear=(Number)sysDate.get("iInitYear");
		Number iInitMonth=(Number)sysDate.get("iInitMonth");
		Map<String,Number> sDateMap=DateUtil.date2period(sDate);
		Number sDateYear=sDateMap.get("iYear");
		Number sDateMonth=sDateMap.get("iMonth");

		// The years are compared first and the months only within the same year, all as shorts:
		// with an initial month 4 of year Y, month 3 of Y or any month of Y-1 is rejected, while
		// month 4 of Y passes.
		if(iInitYear.shortValue()>sDateYear.shortValue()||(iInitYear.shortValue()==sDateYear.shortValue()&&(iInitMonth.shortValue()>sDateMonth.shortValue()))){
			throw new BusinessException("finance_gl_acctbook.datebeforeinit");
		}

		// The end date is only converted; it is not compared with the start date or the initial
		// period.
		String eDate=bus.getString("endDate");
		Map<String,Number> eDateMap=DateUtil.date2period(eDate);
		Number eDateYear=eDateMap.get("iYear");
		Number eDateMonth=eDateMap.get("iMonth");
		
		form.updateWidgetValue("sDateYear", sDateYear, bus);
		form.updateWidgetValue("sDateMonth", sDateMonth, bus);
		form.updateWidgetValue("eDateYear", eDateYear, bus);
		form.updateWidgetValue("eDateMonth", eDateMonth, bus);
		
	}

}
