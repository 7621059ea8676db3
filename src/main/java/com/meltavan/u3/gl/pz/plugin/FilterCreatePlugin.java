/*
 * Fills the year and month drop-downs of a filter form when it opens, using the system period row,
 * the voucher-store year range and per-year month ranges. Defaults come from values already on the
 * bus, else from the current year and month. setValue must have stored all four sqlids first,
 * because every query here is looked up by them. Years run from the initial year to the latest
 * voucher year. Each year's months come from a query, starting at the initial month in the initial
 * year and capped at the voucher maxMonth in the latest year. It finally loads the voucher-type
 * grid and makes it read-only in the browser.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 显示账重记账汇总过滤条件
 * 
 * 
 */
public class FilterCreatePlugin extends SqlPlugin implements FormCreateListener {
	private String getYMSqlid;// 获取系统年度、期间sqlid
	private String getVouYMSqlid;// 获取凭证库年度起始年度年度、期间sqlid
	private String getMonthFromYearSqlid;// 获取某一年度下的月份范围sqlid
	/**
	 * Queried with the latest voucher year; the maxMonth of its first row caps the months offered
	 * for that year.
	 */
	private String getVouMonthFromYearSqlid;

	/* 设置参数值 */
	@Override
	public void setValue(String valuekey, String value) {
		// Keys must match exactly; any other key is ignored.
		if ("getYMSqlid".equals(valuekey)) {
			this.getYMSqlid = value;
		}
		if ("getMonthFromYearSqlid".equals(valuekey)) {
			this.getMonthFromYearSqlid = value;
		}
		if ("getVouYMSqlid".equals(valuekey)) {
			this.getVouYMSqlid = value;
		}
		if ("getVouMonthFromYearSqlid".equals(valuekey)) {
			this.getVouMonthFromYearSqlid = value;
		}
	}

	/* 设置过滤界面年度、期间下拉列表的数据源和默认值 */
	@Override
	public void onFormCreate(AbstractForm f, DataMsgBus ds) {
		// Any failure, including a missing column that makes toString or a cast throw, is printed
		// and rethrown wrapped, so the form does not open half-filled.
		try {
			// 获取账套当前年度和期间
			SqlInfo inf = createSqlWithId(getYMSqlid);
			// The row must carry iYear, iMonth, iInitYear and iInitMonth, all used below.
			Map<String, Object> m = getDbService().getOneRecorder(
					inf.getPureSql(), new Object[0]);
			String iYear = m.get("iYear").toString();// 系统年度
			String iMonth = m.get("iMonth").toString();// 当前期间
			// 获取账簿月份下拉范围
			inf = createSqlWithId(getVouYMSqlid);
			Map<String, Object> vouYM = getDbService().getOneRecorder(inf.getPureSql(), new Object[0]);
			Object maxYear = vouYM.get("iYear");

			// queryFirstRow takes the sqlid itself, while getOneRecorder above takes SQL built
			// through createSqlWithId.
			Map<String, Object> m1 = getDbService().queryFirstRow(
					getVouMonthFromYearSqlid, new Object[] { maxYear });
			Object maxMonth = m1.get("maxMonth");

			Object iInitYear = m.get("iInitYear");// 起始年度
			Object iInitMonth = m.get("iInitMonth");// 起始月份

			// 获取起始年度、期间下拉列表值
			List<Map> yloc = new ArrayList<Map>();

			// One entry per year, inclusive at both ends; iInitYear 2018 and maxYear 2020 give
			// 2018, 2019 and 2020, and the list is empty when maxYear is smaller.
			for (int i = ((Number) iInitYear).intValue(); i <= ((Number) maxYear)
					.intValue(); i++) {
				Map ym = new HashMap();
				ym.put("code", new Integer(i));
				ym.put("name", new Integer(i));
				yloc.add(ym);
			}

			// 立即赋值到界面...
			f.updateWidgetLocalData("startYear", yloc);
			// Both year widgets get the same list object.
			f.updateWidgetLocalData("endYear", yloc);

			// 获取初始传入的值,如果不存在，则设置默认值
			String defaultStartYear = ds.getString("startYear");
			String defaultEndYear = ds.getString("endYear");
			if (StringUtil.isBlank(defaultStartYear)) {
				defaultStartYear = iYear.toString();
			}
			if (StringUtil.isBlank(defaultEndYear)) {
				defaultEndYear = iYear.toString();
			}

			// 初始化值
			f.updateWidgetValue("startYear", defaultStartYear);
			f.updateWidgetValue("endYear", defaultEndYear);

			// Only the start year's month range is read here; the end year gets its own query
			// below.
			Map<String, Object> values = getDbService().queryFirstRow(
					getMonthFromYearSqlid, new Object[] { defaultStartYear });
			// 获取某一年度下的月份范围
			Short shorMaxMonth = (Short) values.get("maxMonth");
			Short shortMinMonth = (Short) values.get("minMonth");
			List<Map> mloc = new ArrayList<Map>();
			// Starts at the year's minMonth, but in the initial year starts at iInitMonth instead:
			// with minMonth 1 and iInitMonth 4, the list begins at 4.
			int itemp = shortMinMonth.intValue();
			if (defaultStartYear.equals(iInitYear.toString())) {
				itemp = ((Number) iInitMonth).shortValue();
			}

			int imaxMonth = shorMaxMonth.intValue();

			// In the latest voucher year the query's maxMonth is replaced by the voucher maxMonth,
			// so months with no vouchers are not offered.
			if (defaultStartYear.equals(maxYear.toString())) {
				imaxMonth = ((Number) maxMonth).shortValue();
			}

			for (int i = itemp; i <= imaxMonth; i++) {
				Map my = new HashMap();
				my.put("code", i);
				my.put("name", i);
				mloc.add(my);
			}

			// The end year is handled the same way, independently, so a range spanning years gets
			// different month lists for start and end.
			values = getDbService().queryFirstRow(getMonthFromYearSqlid,
					new Object[] { defaultEndYear });
			// 获取某一年度下的月份范围
			Short shorMaxMonth1 = (Short) values.get("maxMonth");
			Short shortMinMonth1 = (Short) values.get("minMonth");
			List<Map> mloc1 = new ArrayList<Map>();
			int imaxMonth1 = shorMaxMonth1.intValue();
			int itemp1 = shortMinMonth1.intValue();
			// Years are compared as strings, so a bus value "2018" matches an Integer 2018 through
			// toString.
			if (defaultEndYear.equals(iInitYear.toString())) {
				itemp1 = ((Number) iInitMonth).shortValue();
			}
			if (defaultEndYear.equals((maxYear.toString()))) {
				imaxMonth1 = ((Number) maxMonth).shortValue();
			}
			for (int i = itemp1; i <= imaxMonth1; i++) {
				Map my = new HashMap();
				my.put("code", i);
				my.put("name", i);
				mloc1.add(my);
			}
			// 立即赋值到界面...
			f.updateWidgetLocalData("startMonth", mloc);
			f.updateWidgetLocalData("endMonth", mloc1);

			// 获取初始传入的值,如果不存在，则设置默认值
			String defaultStartMonth = ds.getString("startMonth");
			String defaultEndMonth = ds.getString("endMonth");
			// Blank month values fall back to the current period from the first query.
			if (StringUtil.isBlank(defaultStartMonth)) {
				defaultStartMonth = iMonth.toString();
			}
			if (StringUtil.isBlank(defaultEndMonth)) {
				defaultEndMonth = iMonth.toString();
			}

			// 初始化值
			f.updateWidgetValue("startMonth", defaultStartMonth);
			f.updateWidgetValue("endMonth", defaultEndMonth);

			/**
			 * 凭证类型多选树
			 */
			f.updateWidgetValue("mygrid",
					getDbService().queryForList("finance_gl_voucher_collect_filter.pzlx",
							ds), ds);
			
			// Runs in the browser after the grid has its data, turning off editing of the
			// voucher-type grid.
			JsCommand jsCommand =new JsCommand();
			jsCommand.addCommandSentence("var mygrid= PT.wid('mygrid').getObj();mygrid.setEditable(false);");
			f.sendCommand(jsCommand);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
