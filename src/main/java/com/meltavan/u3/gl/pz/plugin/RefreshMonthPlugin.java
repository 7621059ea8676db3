/*
 * Refreshes the year and month drop-downs of a period selector after a start or end year changes.
 * doSubmitAction reads the initial year and month, the latest year, and for both chosen years the
 * month ranges found in ledger data and in vouchers. It does this through four SQL ids that
 * setValue must have stored first. It then rebuilds the month list for whichever year changed and
 * both year lists from the initial year to the latest year, and resets the selected months.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RefreshMonthPlugin extends SqlPlugin implements SubmitListener {

	private String getInitYMSqlid;

	private String getMonthFromYearSqlid;

	private String getVouYMSqlid;
	
	private String getVouMonthFromYearSqlid;

	/**
	 * Stores each recognised SQL id; unknown names are ignored and a repeated name overwrites the
	 * earlier id.
	 */
	@Override
	public void setValue(String name, String value) {
		if ("getInitYMSqlid".equals(name)) {
			this.getInitYMSqlid = value;
		}

		if ("getMonthFromYearSqlid".equals(name)) {
			this.getMonthFromYearSqlid = value;
		}
		if ("getVouYMSqlid".equals(name)) {
			this.getVouYMSqlid = value;
		}
		if( "getVouMonthFromYearSqlid".equals(name)){
			this.getVouMonthFromYearSqlid = value;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			// 初始年和月
			SqlInfo extSql = this.createSqlWithId(this.getInitYMSqlid);
			// record first holds the initial year and month and is later replaced by the row
			// giving the latest year.
			Map record = this.getDbService().getOneRecorder(extSql.getPureSql());
			Object i_iYear = record.get("iInitYear");
			Object i_iMonth = record.get("iInitMonth");
			
			Object startYear = bus.getValue("startYear");
			Object endYear = bus.getValue("endYear");
			//记录改变的项
			String changeItem = bus.getString("changeItem");
			Map smap = this.getDbService().queryFirstRow(
					this.getMonthFromYearSqlid, new Object[] { startYear });
			Map emap = this.getDbService().queryFirstRow(
					this.getMonthFromYearSqlid, new Object[] { endYear });

			Object s_maxiMonth = smap.get("maxMonth");
			Object s_miniMonth = smap.get("minMonth");
			Object e_maxiMonth = emap.get("maxMonth");
			Object e_miniMonth = emap.get("minMonth");

			extSql = this.createSqlWithId(this.getVouYMSqlid);
			record = this.getDbService().getOneRecorder(extSql.getPureSql());

			//凭证中的年月
			smap = this.getDbService().queryFirstRow(
					this.getVouMonthFromYearSqlid, new Object[] { startYear });
			emap = this.getDbService().queryFirstRow(
					this.getVouMonthFromYearSqlid, new Object[] { endYear });
			Object s_vmaxiMonth = smap.get("maxMonth");
			Object s_vminiMonth = smap.get("minMonth");
			Object e_vmaxiMonth = emap.get("maxMonth");
			Object e_vminiMonth = emap.get("minMonth");
			
			//保存月份
			List monthList = new ArrayList();
			int sMoth=12,eMoth=12;

			//凭证年月和结转总账年月的最大值
			int sMaxMoth = ((Number)s_vmaxiMonth).intValue()>((Number)s_maxiMonth).intValue()?((Number)s_vmaxiMonth).intValue():((Number)s_maxiMonth).intValue();
			int eMaxMoth = ((Number)e_vmaxiMonth).intValue()>((Number)e_maxiMonth).intValue()?((Number)e_vmaxiMonth).intValue():((Number)e_maxiMonth).intValue();
			//开始月份=改变的是startYear
			if(changeItem!=null && "startYear".equalsIgnoreCase(changeItem)){
				if (startYear.toString().equals(i_iYear.toString())) {
					// When the start year is the initial year, months run from the initial month
					// to that bound; with initial month 7 the list is 7 through 12.
					for (int i = ((Short) i_iMonth).intValue(); i <= sMaxMoth; i++) {
						Map m = new HashMap();
						m.put("code", new Integer(i));
						m.put("name", new Integer(i));
						monthList.add(m);
					}
				} else {
					// Any other start year offers only the months that actually have vouchers,
					// from their minimum to their maximum.
					for (int i = ((Short) s_vminiMonth).intValue(); i <= ((Short) s_vmaxiMonth)
							.intValue(); i++) {
						Map m = new HashMap();
						m.put("code", new Integer(i));
						m.put("name", new Integer(i));
						monthList.add(m);
					}
				}
			}
			//结束月份时候
			if(changeItem!=null && "endYear".equalsIgnoreCase(changeItem)){
				if (endYear.toString().equals(i_iYear.toString())) {
					for (int i = ((Short) i_iMonth).intValue(); i <= eMaxMoth; i++) {
						Map m = new HashMap();
						m.put("code", new Integer(i));
						m.put("name", new Integer(i));
						monthList.add(m);
					}
				} else {
					for (int i = ((Short) e_vminiMonth).intValue(); i <= ((Short) e_vmaxiMonth).intValue(); i++) {
						Map m = new HashMap();
						m.put("code", new Integer(i));
						m.put("name", new Integer(i));
						monthList.add(m);
					}
			}
			}
			// The startMonth list is replaced unless endYear changed. The endMonth list is
			// replaced only when endYear changed.
			if(changeItem!=null && !"endYear".equalsIgnoreCase(changeItem)){
				form.updateWidgetLocalData("startMonth", monthList);
			}
			if(changeItem!=null && "endYear".equalsIgnoreCase(changeItem)){
				form.updateWidgetLocalData("endMonth", monthList);
			}

			// 设置年下拉框
			Object curYear = record.get("iYear");
			List yearList = new ArrayList();
			// Years run from the initial year to the latest year inclusive; 2018 to 2020 gives
			// three entries.
			for (int i = ((Number) i_iYear).intValue(); i <= ((Number) curYear)
					.intValue(); i++) {
				Map m = new HashMap();
				m.put("code", new Integer(i));
				m.put("name", new Integer(i));
				yearList.add(m);
			}
			form.updateWidgetLocalData("startYear", yearList);
			form.updateWidgetLocalData("endYear", yearList);
			// The user's chosen years are reselected after their lists are replaced.
			form.updateWidgetValue("startYear", startYear);
			form.updateWidgetValue("endYear", endYear);			
			
			// 设置月下拉框为默认值
			
			if (startYear.toString().equals(i_iYear.toString())) {
				//仅仅改变的是开始时候
				if(changeItem!=null && !"endYear".equalsIgnoreCase(changeItem)){
					form.updateWidgetValue("startMonth", i_iMonth.toString());
				}
			} else {
				if(changeItem!=null && !"endYear".equalsIgnoreCase(changeItem)){
				form.updateWidgetValue("startMonth", s_vminiMonth.toString());
				}
			}
			// The end month is reset whatever changed: to the initial month when the end year is
			// the initial year, otherwise to the earliest voucher month of that year.
			if (endYear.toString().equals(i_iYear.toString())) {
				form.updateWidgetValue("endMonth", i_iMonth.toString());
			} else {
				form.updateWidgetValue("endMonth", e_vminiMonth.toString());
			}

		} catch (Exception exp) {
			// Any failure, such as a missing row or a null month value, is printed and swallowed,
			// leaving the widgets as far as they were updated.
			exp.printStackTrace();
		}
	}

}
