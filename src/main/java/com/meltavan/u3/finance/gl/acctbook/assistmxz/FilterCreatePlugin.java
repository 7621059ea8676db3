/*
 * Prepares the query-filter pop-up of the auxiliary detail ledger when it opens. Configured SQL
 * ids supply the current and initial year and month, the year options run from the initial year to
 * the current one, and the month options come from the current year's month range. Both start and
 * end pickers default to the current period, and the bus gets curYear and curMonth before the
 * period-date query runs. When an Account is already on the bus, the form re-submits its filter
 * and, if disabled accounts are shown, reloads the account list with a "----" entry first.
 */
package com.meltavan.u3.finance.gl.acctbook.assistmxz;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 辅助明细账-查询条件过滤Pop层处理插件
 */
public class FilterCreatePlugin extends SqlPlugin implements FormCreateListener {

    /** 取当前年，月SQLID */
    private String getYMSqlid;
    /** 根据当前年取月份SQLID */
    private String getMonthFromYearSqlid;
    /** 取是否启用层级SQLID */
    private String getNestedFlagSqlid;

    /** 默认标题 */
    private String formTitle;
    
    /**
     * Each name sets only its own field, so unknown names are ignored and a name given twice keeps
     * the last value.
     */
    @Override
    public void setValue(String name, String value) {
        if ("getYMSqlid".equals(name)) {
            this.getYMSqlid = value;
        }
        if ("getMonthFromYearSqlid".equals(name)) {
            this.getMonthFromYearSqlid = value;
        }
        if ("getNestedFlagSqlid".equals(name)) {
            this.getNestedFlagSqlid = value;
        }
        if ("formTitle".equals(name)) {
            this.formTitle = value;
        }
    }
    
    /**
     * 加载触发方法
     * 
     * @param form 窗体对象
     * @param bus 数据缓冲
     */
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        try {
            // The form keeps its own title when formTitle is empty or not configured.
            if (formTitle != null && formTitle.length() > 0) {
                form.setFormTitle(formTitle);
            }
            //当前年月
            SqlInfo sqlInfo = createSqlWithId(getYMSqlid);
            // The first row must hold iYear, iMonth, iInitYear and iInitMonth; the later casts
            // expect numbers.
            Map<String, Object> rs = getDbService().getOneRecorder(sqlInfo.getPureSql(), new Object[0]);
            Object year = rs.get("iYear");
            Object month = rs.get("iMonth");
            Object initYear = rs.get("iInitYear");
            Object initMonth = rs.get("iInitMonth");
            form.updateWidgetValue("iInitYear", initYear);
            form.updateWidgetValue("iInitMonth", initMonth);
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            // Inclusive range: if the current year is two above the initial year, three options
            // are built, each with the same value as code and name.
            for (int i = ((Number) initYear).intValue(); i <= ((Number) year).intValue(); i++) {
                Map row = new HashMap();
                row.put("code", new Integer(i));
                row.put("name", new Integer(i));
                data.add(row);
            }

            // One list object serves both the start and the end year pickers.
            bus.storeMyData("sYear", data);
            bus.storeMyData("eYear", data);
            form.updateWidgetValue("sYear", year);
            form.updateWidgetValue("eYear", year);
            // The current year picks the bounds for the month options.
            rs = getDbService().queryFirstRow(getMonthFromYearSqlid, new Object[] { year });
            Object maxMonth = rs.get("maxMonth");
            Object minMonth = rs.get("minMonth");
            List<Map<String, Object>> monthData = new ArrayList<Map<String, Object>>();
            // Compared through toString so that numbers of different types, such as Integer and
            // Long, still match. In the initial year the months begin at the initial month: with
            // initMonth 4 and maxMonth 12 there are nine options.
            if (year.toString().equals(initYear.toString())) {
                for (int i = ((Number) initMonth).intValue(); i <= ((Number) maxMonth).intValue(); i++) {
                    Map row = new HashMap();
                    row.put("code", new Integer(i));
                    row.put("name", new Integer(i));
                    monthData.add(row);
                }
            } else {
                for (int i = ((Number) minMonth).intValue(); i <= ((Number) maxMonth).intValue(); i++) {
                    Map row = new HashMap();
                    row.put("code", new Integer(i));
                    row.put("name", new Integer(i));
                    monthData.add(row);
                }
            }
            
            bus.storeMyData("sMonth", monthData);
            bus.storeMyData("eMonth", monthData);
            form.updateWidgetValue("sMonth", month);
            form.updateWidgetValue("eMonth", month);
            form.updateWidgetValue("curYear", year);
            form.updateWidgetValue("curMonth", month);
            
            //发送当前年月
            bus.send("curYear", year);
            bus.send("curMonth", month);
            
            List<Map> dataLine = getDbService().queryForList("finance_gl_acctbook_daily.getCurPeriodDates", bus);
            // Only the first row is read, for the current period's begin and end dates.
            String startDate = dataLine.get(0).get("dBeginDate").toString();
            String endDate= dataLine.get(0).get("dEndDate").toString();
            form.updateWidgetValue("startDate", startDate);
            form.updateWidgetValue("endDate", endDate);
            form.updateWidgetValue("startDateYear", year);
            form.updateWidgetValue("endDateYear", year);
            form.updateWidgetValue("startDateMonth", month);
            form.updateWidgetValue("endDateMonth", month);
            
            //页面初始第一次加载时无值,首次无接收此参数的值
            if(bus.getString("Account") != null){//“双击切页面”与“切回切页面”时Account始终存在
                	// Re-submits the filter form's updateSync action so that its dependent lists
                	// follow the restored values.
                	form.executeJs("PT.submit('finance_gl_acctbook_assistmxzfilter','updateSync');");
                	if (bus.getString("xsjykm").equals("true")) {
                	// The full list including disabled accounts replaces the drop-down, headed by
                	// a "----" entry at index 0.
                	List<Map> allAcct = getDbService().queryForList("finance_gl_acctbook_assistmxz.showForbidden", bus);
                	Map all = new HashMap();
                	all.put("code", "----");
                	all.put("name", "----");
                	allAcct.add(0, all);
                	form.updateWidgetLocalData("Account", allAcct);
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the form still opens with whatever widgets
            // were set before it.
            e.printStackTrace();
        }
    }
}
