/*
 * Fills a filter form's widgets when it is created, using plugin settings collected by setValue.
 * onFormCreate sets the title first, then runs each filler only when its setting is present. The
 * year and month pickers, date range, nested flag, item grid and init dates each write to widgets
 * by fixed id. Period values come from CommonFilterPlugin.getSystemDate (iYear, iMonth, iInitYear,
 * iInitMonth), database queries and any values already on the bus.
 */
package com.meltavan.u3.gl.pz.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.gl.pz.util.CommonFilterPlugin;
import com.meltavan.u3.gl.pz.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterCreatePlugin_kmhz extends SqlPlugin implements
		FormCreateListener {
	/**
	 * 通过年取它的会计月
	 */
	protected String getMonthFromYearSqlid;

	/**
	 * 取当前月和当前日期
	 */
	protected String getCurDateSqlid;
	
	/**
	 * 取数据中是否有嵌套
	 */
	protected String getNestedFlagSqlid;
	
	protected String getItemsSqlid;
	
	protected String getSysInitDate;
	
	/**
	 * 窗体标题
	 */
	protected String formTitle;

	/**
	 * Keys are matched exactly and unknown keys are ignored; the configured title arrives under
	 * the key "fromTile".
	 */
	public void setValue(String key, String value) {
		if ("getMonthFromYearSqlid".equals(key)) {
			this.getMonthFromYearSqlid = value;
		} else if ("getCurDateSqlid".equals(key)) {
			this.getCurDateSqlid = value;
		}else if("fromTile".equals(key))
		{			
			formTitle=value;
		}
		else if("getItemsSqlid".equals(key))
		{
			getItemsSqlid=value;
		}
		else if("getSysInitDate".equals(key)){
			getSysInitDate=value;
		}
		else if("getNestedFlagSqlid".equals(key)){
			this.getNestedFlagSqlid=value;
		}
		
	}

	
	protected void setItemGrid(AbstractForm af, DataMsgBus bus)
	{
		// Appends a LIKE filter on cVersion so only rows whose cVersion contains the edition code
		// are listed; the SQL behind getItemsSqlid must end where " and ..." can follow.
		String version=EditionService.getCode();
		String sql=this.createSqlWithId(getItemsSqlid).getSql();
		sql+=" and cVersion like '%"+version+"%'";
		List ret=this.getDbService().getListResult(sql);
		af.updateWidgetValue("hsxm", ret, bus);
	}
	
	/**
	 * <p>填充年和对应的会计月</p>
	 * 
	 * @param af
	 * @param bus
	 */
	protected void setPeroidWidget(AbstractForm af, DataMsgBus bus) {

		
		// Years run from the init year up to the larger of the current year and stDefaultYear,
		// where stDefaultYear is the latest iYear in gl_voucher when one exists. For example, init
		// 2019, current 2021 and latest voucher year 2023 give the five years 2019 to 2023.
		Map sysDateMap = CommonFilterPlugin.getSystemDate();
		
		Short curYear = (Short) sysDateMap.get("iYear"); // 当前年
		Short curMonth = (Short) sysDateMap.get("iMonth");
		Short initYear = (Short) sysDateMap.get("iInitYear");
		Short initMonth = (Short) sysDateMap.get("iInitMonth");
		short stDefaultYear = 2011;
		String defaultYearSqlid = "select max(iYear) iYear from gl_voucher";
		
		Map m = getDbService().getOneRecorder(defaultYearSqlid);
		if (m != null && m.get("iYear") != null
				&& m.get("iYear").toString().trim().length() != 0) {

			// Runs the same query again, this time as a number, to read the year.
			stDefaultYear = getDbService().getNumberResult(defaultYearSqlid)
					.shortValue();

		} else {
			getDbService().getOneRecorder("select max(iYear) iYear from co_sysinit where cSubSysCode='GL'");
		}

		List yearList = new ArrayList();		
		for (int h = initYear.shortValue(); h <= (curYear.shortValue()>stDefaultYear?curYear.shortValue():stDefaultYear); h++) {
			Map yearMap = new HashMap();
			yearMap.put("code", h);
			yearMap.put("name", h);
			yearList.add(yearMap);
		}

		af.updateWidgetLocalData("sYear", yearList);
		af.updateWidgetLocalData("eYear", yearList);
		
		// Years already on the bus take priority; otherwise both the start and end year default to
		// the current year.
		String sYear=bus.getString("sYear");		
		if(StringUtil.isBlank(sYear))
		{
			sYear=curYear.toString();
		}
		
		String eYear=bus.getString("eYear");		
		if(StringUtil.isBlank(eYear))
		{
			eYear=curYear.toString();
		}
		af.updateWidgetValue("sYear", sYear);
		af.updateWidgetValue("eYear", eYear);
		
		//设置起始月份信息
		Map startMonthMap = getDbService().queryFirstRow(getMonthFromYearSqlid,
				new Object[] { sYear });
		// Start months run from minMonth to maxMonth for the start year. In the init year they
		// start at the init month, so init month 7 with a range of 1 to 12 gives the six months 7
		// to 12.
		short maxMonth = ((Short)startMonthMap.get("maxMonth")).shortValue();;
		short minMonth = ((Short)startMonthMap.get("minMonth")).shortValue();
		List monthList = new ArrayList();
		int startMonth=minMonth;
		if(sYear.equals(initYear.toString())){
			startMonth=initMonth.shortValue();
		}
		for (int i = startMonth; i <= maxMonth; i++) {
			Map monthMap = new HashMap();
			monthMap.put("code", i);
			monthMap.put("name", i);
			monthList.add(monthMap);
		}
		
		
			
		//设置结束月份信息
		startMonthMap = getDbService().queryFirstRow(getMonthFromYearSqlid,
				new Object[] { eYear });
		// Repeats the month range for the end year, reusing the start-year variables.
		maxMonth = ((Short)startMonthMap.get("maxMonth")).shortValue();;
		minMonth = ((Short)startMonthMap.get("minMonth")).shortValue(); 
		
		List endMonthList = new ArrayList();
		startMonth=minMonth;
		if(eYear.equals(initYear.toString())){
			startMonth=initMonth.shortValue();
		}
		for (int i = startMonth; i <= maxMonth; i++) {
			Map monthMap = new HashMap();
			monthMap.put("code", i);
			monthMap.put("name", i);
			endMonthList.add(monthMap);
		}
		af.updateWidgetLocalData("sMonth", monthList);
		af.updateWidgetLocalData("eMonth", endMonthList);
		
		String sMonth=bus.getString("sMonth");
		
		if(StringUtil.isBlank(sMonth))
		{
			// With no month on the bus, the first list entry is set, which is the {code, name} map
			// itself rather than a plain number; the list must hold at least one month.
			af.updateWidgetValue("sMonth", monthList.get(0));
		}
		else
		{
			af.updateWidgetValue("sMonth", sMonth);
		}
		
		String eMonth=bus.getString("eMonth");
		
		if(StringUtil.isBlank(eMonth))
		{
			// Defaults the end month to the earliest month of the end year, not the latest.
			af.updateWidgetValue("eMonth", endMonthList.get(0));
		}
		else
		{
			af.updateWidgetValue("eMonth", eMonth);
		}

		af.updateWidgetValue("curYear", curYear);
		af.updateWidgetValue("curMonth", curMonth);
	}

	/**
	 * 设置当前日期和日期范围
	 * 
	 * @param af
	 * @param bus
	 */
	protected void setDateWidget(AbstractForm af, DataMsgBus bus) {

		// Takes its dates from the system period rather than running getCurDateSqlid, which only
		// decides whether this runs. startDate and endDate span the current accounting month, and
		// curEndDate repeats endDate.
		Map curDateMap = CommonFilterPlugin.getSystemDate();		
		Map m=	DateUtil.period2date(curDateMap.get("iYear"), curDateMap.get("iMonth"));	
		
		String startDate=m.get("dBeginDate").toString();
		String endDate=m.get("dEndDate").toString();

		af.updateWidgetValue("startDate", startDate);
		af.updateWidgetValue("endDate", endDate);
		af.updateWidgetValue("curEndDate", endDate);
		
		m=DateUtil.period2date(curDateMap.get("iInitYear"), curDateMap.get("iInitMonth"));
		af.updateWidgetValue("iInitDate", m.get("dBeginDate").toString());
	}
	
	
	protected void setNestedFlag(AbstractForm af, DataMsgBus bus)
	{
		// Writes the query's string result to NestedFlag unchanged.
		af.updateWidgetValue("NestedFlag", getDbService().queryForString(getNestedFlagSqlid));
	}

	/**
	 * 设置窗体的标题信息
	 */
	protected void setFormTitle(AbstractForm af, DataMsgBus bus) {

		// A title passed on the bus overrides the configured one; if neither is set, the form
		// keeps its own title.
		String tTitle=bus.getString("formTitle");		
		if(StringUtil.isNotBlank(tTitle))
		{
			af.setFormTitle(tTitle);
			
		}else
		{
			if(StringUtil.isNotBlank(formTitle))
			{
				af.setFormTitle(formTitle);
			}
		}
	}
	
	protected void setSysInitDate(AbstractForm af, DataMsgBus bus)
	{
		// Writes the same iInitDate and curEndDate values as setDateWidget, so running both leaves
		// them consistent. It also sets curYear and curMonth from the system period.
		Map curDateMap = CommonFilterPlugin.getSystemDate();
		
		Map m=	DateUtil.period2date(curDateMap.get("iInitYear"), curDateMap.get("iInitMonth"));	
		String iInitDate=m.get("dBeginDate").toString();
		
		m=	DateUtil.period2date(curDateMap.get("iYear"), curDateMap.get("iMonth"));	
		String  curEndDate=m.get("dEndDate").toString();
		
		af.updateWidgetValue("iInitDate", iInitDate);
		af.updateWidgetValue("curEndDate", curEndDate);
		af.updateWidgetValue("curYear", curDateMap.get("iYear"));
		af.updateWidgetValue("curMonth", curDateMap.get("iMonth"));
	}
	

	public void onFormCreate(AbstractForm aSource, DataMsgBus aPara) {
		
		//首先设置窗口标题
		this.setFormTitle(aSource, aPara);	
				
		if (StringUtil.isNotBlank(getMonthFromYearSqlid)) {
			this.setPeroidWidget(aSource, aPara);
		}

		if (StringUtil.isNotBlank(getCurDateSqlid)) {
			this.setDateWidget(aSource, aPara);
		}
		
		if(StringUtil.isNotBlank(getNestedFlagSqlid))
		{
			this.setNestedFlag(aSource, aPara);
		}
		
		if(StringUtil.isNotBlank(getItemsSqlid))
		{
			this.setItemGrid(aSource, aPara);
		}

		// Compared exactly and case-sensitively with "true"; a missing setting skips this step.
		if("true".equals(getSysInitDate))
		{
			this.setSysInitDate(aSource, aPara);
		}
	}
}
