/*
 * Fills a ledger parameter dialog when it is created: its title, the start and end year and month
 * pickers, the date range, the nested-item flag and the item grid. The fields set through setValue
 * decide which of these steps onFormCreate runs, and it always runs them in one fixed order. The
 * period and date steps all read the same system period map, using its keys iYear, iMonth,
 * iInitYear and iInitMonth. Several steps write the same widgets (curYear, curMonth, curEndDate,
 * iInitDate) from that map, so a later step rewrites values an earlier one set.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账簿参数对话框时间和科目的初始化
 * <p>
 * 初始化的条件参见formCreatePlugin所配置的插件的value配置
 * <ul>
 * <li>getMonthFromYearSqlid 按年查询月起始和终止的SQL
 * <li>getCurDateSqlid 不为空时设置会计期开始和终止日期
 * <li>getNestedFlagSqlid 科目项目是否启用子自由项方案的SQL
 * <li>getItemsSqlid 查询科目项目的SQL
 * </ul>
 * 
 */
public class FilterCreatePlugin extends SqlPlugin implements FormCreateListener {
	/**
	 * 按年查询月起始和终止的SQL
	 */
	protected String getMonthFromYearSqlid;
	/**
	 * 不为空时设置会计期开始和终止日期
	 */
	protected String getCurDateSqlid;
	/**
	 * 科目项目是否启用子自由项方案的SQL
	 */
	protected String getNestedFlagSqlid;
	/**
	 * 查询科目项目的SQL
	 */
	protected String getItemsSqlid;
	/**
	 * 为true时向科目项目结果中追加数据集
	 */
	protected String control;
	/**
	 * 是否设置参数对话框的会计期
	 */
	protected String getSysInitDate;
	/**
	 * 参数对话框的标题
	 */
	protected String formTitle;

	/**
	 * Maps a configured property to its field and ignores unknown names. The title is read from
	 * the key "fromTile".
	 */
	public void setValue(String property, String value) {
		if ("getMonthFromYearSqlid".equals(property)) {
			this.getMonthFromYearSqlid = value;
		} else if ("getCurDateSqlid".equals(property)) {
			this.getCurDateSqlid = value;
		} else if ("fromTile".equals(property)) {
			this.formTitle = value;
		} else if ("getItemsSqlid".equals(property)) {
			this.getItemsSqlid = value;
		} else if ("getSysInitDate".equals(property)) {
			this.getSysInitDate = value;
		} else if ("getNestedFlagSqlid".equals(property)) {
			this.getNestedFlagSqlid = value;
		} else if ("control".equals(property)) {
			this.control =value;
		}
	}

	protected void setItemGrid(AbstractForm form, DataMsgBus bean) {
		String ver = EditionService.getCode();
		String sql = createSqlWithId(getItemsSqlid).getSql();
		// The fragment starts with " and", so the base SQL must already have a WHERE clause. It
		// goes in at the "version_condition" placeholder, else before "order by", else at the end.
		// For example, "... where x=1 order by c" becomes "... where x=1 and cVersion like '%V%'
		// order by c".
		String verWhere = " and cVersion like '%" + ver + "%'";
		if (sql.contains("version_condition")) {
			sql = sql.replace("version_condition", verWhere);
		} else if (sql.contains("order by")) {
			sql = sql.replace("order by", verWhere + " order by");
		} else
			sql = sql + verWhere;

		List rtnList = getDbService().getListResult(sql, new Object[0]);
		// Only the exact string "true" turns on the appended data set.
		if ("true".equals(control)) {
			Util.addDataSetToHxsm(rtnList);
		}
		form.updateWidgetValue("hsxm", rtnList, bean);
	}

	protected void setPeroidWidget(AbstractForm form, DataMsgBus bean) {
		Map sysDate = Util.getSystemDate();
		// These casts require Short values in the system period map; any other type throws
		// ClassCastException.
		Short curYear = (Short) sysDate.get("iYear");
		Short curMonth = (Short) sysDate.get("iMonth");
		// 增加 年期间的起始值（判断是否为年初）
		Short initYear = (Short) sysDate.get("iInitYear");
		Short initMonth = (Short) sysDate.get("iInitMonth");

		// 处理年：取得凭证中的最大年份和当前会计年度的最大值做为上限
		Number maxAcctYear = getDbService().getNumberResult("select max(iYear) iYear from gl_voucher", new Object[0]);
		// max() returns null when gl_voucher has no rows, so the current year is used instead.
		short maxYear = (maxAcctYear == null) ? curYear.shortValue() : maxAcctYear.shortValue();
		List yearList = new ArrayList();
		// 循环增加起始年份
		for (int year = initYear.shortValue(); year <= (curYear.shortValue() > maxYear ? curYear.shortValue() : maxYear); year++) {
			Map item = new HashMap();
			item.put("code", year);
			item.put("name", year);
			yearList.add(item);
		}
		form.updateWidgetLocalData("sYear", yearList);
		form.updateWidgetLocalData("eYear", yearList);

		// 设置初始值
		String sYear = bean.getString("sYear");
		String eYear = bean.getString("eYear");
		String sMonth = bean.getString("sMonth");
		String eMonth = bean.getString("eMonth");

		// Defaults apply only when either year is missing, and then both months are overwritten
		// too. On the zzfilter form, the start month is month 1, or the initial month when the
		// current year is the initial year. Other forms start at the current month.
		if ((StringUtil.isBlank(sYear)) || (StringUtil.isBlank(eYear))) {
			sYear = curYear.toString();
			eYear = curYear.toString();
			if ("finance_gl_acctbook_zzfilter".equals(form.getId())) {
				if (curYear.equals(initYear))
					sMonth = initMonth.toString(); // 当前年度为启用年度时，开始月份为启用月份
				else
					sMonth = "1";
			} else
				sMonth = curMonth.toString();
			eMonth = curMonth.toString();
		}

		// 处理月：取得本年的最大最小月份，设置为回车时可以重置的月份的区间
		form.updateWidgetValue("sYear", sYear);
		form.updateWidgetValue("eYear", eYear);

		// The row must hold Short maxMonth and minMonth for the year string passed in.
		Map month = getDbService().queryFirstRow(getMonthFromYearSqlid, new Object[] { sYear });
		short maxMonth = ((Short) month.get("maxMonth")).shortValue();
		short minMonth = ((Short) month.get("minMonth")).shortValue();
		List monthList = new ArrayList();
		int curYearMonth;
		// 增加月期间的起始值（判断是否为年初）
		if (sYear.equals(initYear.toString())) {
			curYearMonth = initMonth.shortValue();
		} else {
			curYearMonth = minMonth;
		}
		for (; curYearMonth <= maxMonth; curYearMonth++) {
			Map item = new HashMap();
			item.put("code", curYearMonth);
			item.put("name", curYearMonth);
			monthList.add(item);
		}

		// 结束年份的月份
		month = getDbService().queryFirstRow(getMonthFromYearSqlid, new Object[] { eYear });
		maxMonth = ((Short) month.get("maxMonth")).shortValue();
		minMonth = ((Short) month.get("minMonth")).shortValue();
		List monthList2 = new ArrayList();
		if (eYear.equals(initYear.toString())) {
			curYearMonth = initMonth.shortValue();
		} else {
			curYearMonth = minMonth;
		}
		for (; curYearMonth <= maxMonth; curYearMonth++) {
			Map item = new HashMap();
			item.put("code", curYearMonth);
			item.put("name", curYearMonth);
			monthList2.add(item);
		}
		form.updateWidgetLocalData("sMonth", monthList);
		form.updateWidgetLocalData("eMonth", monthList2);
		form.updateWidgetValue("sMonth", sMonth);
		form.updateWidgetValue("eMonth", eMonth);

		// 设置当前的期间，成为组件的值，参照该值来改变期间
		form.updateWidgetValue("curYear", curYear);
		form.updateWidgetValue("curMonth", curMonth);

	}

	protected void setDateWidget(AbstractForm form, DataMsgBus bean) {
		Map sysDate = Util.getSystemDate();
		// The current period is converted to its begin and end dates, which are set as text.
		Map sysDates = DateUtil.period2date(sysDate.get("iYear"), sysDate.get("iMonth"));

		String startDate = sysDates.get("dBeginDate").toString();
		String endDate = sysDates.get("dEndDate").toString();

		form.updateWidgetValue("startDate", startDate);
		form.updateWidgetValue("endDate", endDate);

		// 设置当前的日期，参照该值来改变日期
		form.updateWidgetValue("curEndDate", endDate);
		form.updateWidgetValue("iInitDate", DateUtil.period2date(sysDate.get("iInitYear"), sysDate.get("iInitMonth")).get(
				"dBeginDate").toString());
	}

	protected void setNestedFlag(AbstractForm form, DataMsgBus bean) {
		String nested = getDbService().queryForString(getNestedFlagSqlid, new Object[0]);
		form.updateWidgetValue("NestedFlag", nested);
	}

	protected void setFormTitle(AbstractForm form, DataMsgBus bean) {
		// A title passed in the bean beats the configured one. If both are blank, the form keeps
		// its existing title.
		String title = bean.getString("formTitle");
		if (StringUtil.isNotBlank(title))
			form.setFormTitle(title);
		else if (StringUtil.isNotBlank(formTitle)) 
			form.setFormTitle(this.formTitle);
	}

	protected void setSysInitDate(AbstractForm form, DataMsgBus bean) {
		Map sysDate = Util.getSystemDate();

		// The span runs from the first day of the initial period to the last day of the current
		// period.
		String sDate = DateUtil.period2date(sysDate.get("iInitYear"), sysDate.get("iInitMonth")).get("dBeginDate").toString();
		String eDate = DateUtil.period2date(sysDate.get("iYear"), sysDate.get("iMonth")).get("dEndDate").toString();

		// 设置当前的参数组件初始值，参照该值来改变日期
		form.updateWidgetValue("iInitDate", sDate);
		form.updateWidgetValue("curEndDate", eDate);
		form.updateWidgetValue("curYear", sysDate.get("iYear"));
		form.updateWidgetValue("curMonth", sysDate.get("iMonth"));
	}

	public void onFormCreate(AbstractForm form, DataMsgBus bean) {
		setFormTitle(form, bean);
		// For getCurDateSqlid, only whether it is blank is checked; that SQL id is not executed
		// here.
		if (StringUtil.isNotBlank(getMonthFromYearSqlid)){
			setPeroidWidget(form, bean);
		}
		if (StringUtil.isNotBlank(getCurDateSqlid)){
			setDateWidget(form, bean);
		}
		if (StringUtil.isNotBlank(getNestedFlagSqlid)){
			setNestedFlag(form, bean);
		}
		if (StringUtil.isNotBlank(getItemsSqlid)){
			setItemGrid(form, bean);
		}
		// Runs last, so it leaves the final values of iInitDate, curEndDate, curYear and curMonth.
		if ("true".equals(getSysInitDate)){
			setSysInitDate(form, bean);
		}
		
	}
}
