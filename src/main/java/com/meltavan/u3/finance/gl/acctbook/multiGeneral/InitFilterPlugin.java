/*
 * Prepares the filter form when it is created. It shows or hides the xsjdfs and apzhz widgets from
 * the form title or the show flag. It loads the current and initial year and month through the
 * query id in getYMSqlid. It builds the year options and fills the month options through the query
 * id in getMonthFromYearSqlid. Both query ids must be set through setValue first. Any failure is
 * printed and rethrown as a RuntimeException, so form creation fails.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitFilterPlugin extends SqlPlugin implements FormCreateListener {
    private String getYMSqlid;
    private String getMonthFromYearSqlid;

    public InitFilterPlugin() {
    }

    public void setValue(String name, String value) {
        if("getYMSqlid".equals(name)) {
            this.getYMSqlid = value;
        }

        if("getMonthFromYearSqlid".equals(name)) {
            this.getMonthFromYearSqlid = value;
        }

    }

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        try {
            String stringResult = bus.getString("formTitle");
            if(StringUtil.isNotBlank(stringResult)) {
                form.setFormTitle(stringResult);
                // A title containing 总账 hides both widgets and forces xsjdfs to "false". Any other
                // title shows them and sets show to 1 in the page.
                if(stringResult.contains("总账")) {
                    form.updateWidgetValue("xsjdfs", "false");
                    form.executeJs("PT.wid(\'xsjdfs\').hiding();PT.wid(\'apzhz\').hiding();");
                } else {
                    form.executeJs("PT.wid(\'xsjdfs\').showing();ws(\'show\',1);PT.wid(\'apzhz\').showing();");
                }
            } else {
                // Without a title, a show value of exactly "0" hides the widgets. Null or any
                // other value shows them.
                stringResult = bus.getString("show");
                if(stringResult != null && stringResult.equals("0")) {
                    form.updateWidgetValue("xsjdfs", "false");
                    form.executeJs("PT.wid(\'xsjdfs\').hiding();PT.wid(\'apzhz\').hiding();");
                } else {
                    form.executeJs("PT.wid(\'xsjdfs\').showing();ws(\'show\',1);PT.wid(\'apzhz\').showing();");
                }
            }

            SqlInfo info = this.createSqlWithId(this.getYMSqlid);
            // The row must hold iYear, iMonth, iInitYear and iInitMonth as Short values. Other
            // types fail the casts below and end in the RuntimeException.
            Map map = this.getDbService().getOneRecorder(info.getPureSql(), new Object[0]);
            Object iYear = map.get("iYear");
            Object iMonth = map.get("iMonth");
            Object iInitYear = map.get("iInitYear");
            Object iInitMonth = map.get("iInitMonth");
            ArrayList ysList = new ArrayList();

            Map ymap;
            // One option per year from the initial year to the current year inclusive. Code and
            // name are the same text, so a three-year gap gives four options.
            for(int i = ((Short)iInitYear).shortValue(); i <= ((Short)iYear).shortValue(); ++i) {
                ymap = new HashMap();
                ymap.put("code", i + "");
                ymap.put("name", i + "");
                ysList.add(ymap);
            }

            // The start and end year selectors share one list object and both default to the
            // current year.
            bus.storeMyData("sYear", ysList);
            bus.storeMyData("eYear", ysList);
            form.updateWidgetValue("sYear", iYear);
            form.updateWidgetValue("eYear", iYear);
            // The month bounds are looked up for the current year only. That same month list
            // serves the start and end selectors whatever year is later picked.
            Map maxMinMonth = this.getDbService().queryFirstRow(this.getMonthFromYearSqlid, new Object[]{iYear});
            Object maxMonth = maxMinMonth.get("maxMonth");
            Object minMonth = maxMinMonth.get("minMonth");
            List msList = new ArrayList();
            Map mmap;
            int i;
            // in the initial year, months start at the initial month
            if(iYear.equals(iInitYear)) {
                for(i = ((Short)iInitMonth).shortValue(); i <= ((Short)maxMonth).shortValue(); ++i) {
                    mmap = new HashMap();
                    mmap.put("code", i + "");
                    mmap.put("name", i + "");
                    msList.add(mmap);
                }
            } else {
                for(i = ((Short)minMonth).shortValue(); i <= ((Short)maxMonth).shortValue(); ++i) {
                    mmap = new HashMap();
                    mmap.put("code", i + "");
                    mmap.put("name", i + "");
                    msList.add(mmap);
                }
            }

            bus.storeMyData("sMonth", msList);
            bus.storeMyData("eMonth", msList);
            form.updateWidgetValue("sMonth", iMonth);
            form.updateWidgetValue("eMonth", iMonth);
            // sm and em default to the current month only when sm is null, empty or a single
            // space. Any value already on the bus is kept.
            if(bus.getString("sm") == null || bus.getString("sm").length() == 0 || " ".equals(bus.getString("sm"))) {
                form.updateWidgetValue("sm", iMonth);
                form.updateWidgetValue("em", iMonth);
            }

            form.updateWidgetValue("iInitYear", iInitYear);
            form.updateWidgetValue("iInitMonth", iInitMonth);
            form.updateWidgetValue("curYear", iYear);
            form.updateWidgetValue("curMonth", iMonth);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to initialise filter form", e);
        }

    }
}
