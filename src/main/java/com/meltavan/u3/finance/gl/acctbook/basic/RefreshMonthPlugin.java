/*
 * On submit, refills a month drop-down for the chosen year, using the year's month range from
 * select_month. It reads sYear into sMonth when sYear is non-blank, otherwise eYear into eMonth.
 * Each option has code and name both set to the month number.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 刷新年下拉列表的月下拉选项
 */
public class RefreshMonthPlugin extends SqlPlugin implements SubmitListener {

    public void setValue(String key, String value) {

    }

    @SuppressWarnings("unchecked")
    public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
        String wid = "sMonth";
        String start = dataBus.getString("sYear");
        if (!StringUtil.isNotBlank(start)) {
            wid = "eMonth";
            start = dataBus.getString("eYear");
        }
        this.refreshMonth(form, start, wid);
    }

    @SuppressWarnings("unchecked")
    private void refreshMonth(AbstractForm form, String start, String wid) {
        // 获取初始年月
        Map iDate = Util.getSystemDate();
        short iYear = ((Short) iDate.get("iInitYear")).shortValue();
        short iMonth = ((Short) iDate.get("iInitMonth")).shortValue();
        // A blank or non-numeric year throws NumberFormatException.
        short startYear = Short.parseShort(start);

        Map<String, Short> monthRange = this.getDbService().queryFirstRow(
                "finance_gl_acctbook_period.select_month",
                new Object[] { startYear });
        // A missing maxMonth or minMonth unboxes null and throws NullPointerException.
        short maxMonth = monthRange.get("maxMonth");
        short minMonth = monthRange.get("minMonth");

        // 加月份
        List<Map> options = new ArrayList<Map>();
        // The initial year starts at the initial month, and later years start at minMonth. With
        // initial period 2021/4 and range 1-12, 2021 gives months 4-12 and 2022 gives 1-12.
        for (int i = iYear == startYear ? iMonth : minMonth; i <= maxMonth; i++) {
            Map<String, Object> option = new HashMap<String, Object>();
            option.put("code", i);
            option.put("name", i);
            options.add(option);
        }
        form.updateWidgetLocalData(wid, options);
    }
}
