/*
 * On submit, checks a chosen start or end date against the accounting periods. doSubmitAction uses
 * startDate with sMonth when startDate is non-blank, otherwise endDate with eMonth. refreshDate
 * then looks up the period that contains that date. If no period is found, the month widget is
 * cleared. If the period is before the system's initial year and month, the date widget itself is
 * cleared. Both cases show an alert.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 刷新日期控件，根据所选日期刷新其它日期控件
 */
public class RefreshDatePlugin extends SqlPlugin implements SubmitListener {

    /**
     * Takes no configuration; every key is ignored.
     */
    public void setValue(String key, String value) {

    }

    @SuppressWarnings("unchecked")
    public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
        String start = dataBus.getString("startDate");
        if (StringUtil.isNotBlank(start)) {
            refreshDate(form, start, "sMonth");
        } else {
            refreshDate(form, dataBus.getString("endDate"), "eMonth");
        }
    }

    /**
     * 刷新其它日期控件
     * @param form
     * @param date 所选日期
     * @param monthWid 月控件名称
     */
    @SuppressWarnings("unchecked")
    private void refreshDate(AbstractForm form, String date, String monthWid) {
        // 根据日期查询对应的会计期间
        Map period = this.getDbService().queryFirstRow(
                "finance_gl_acctbook_daily.getPeriodFromDate",
                new Object[] { date });

        // 日期超过预置范围
        if (period.isEmpty()) {
            JsCommand command = new JsCommand();
            command.addCommandSentence("alert('所选日期超过预置范围');");
            form.sendCommand(command);
            form.updateWidgetValue(monthWid, "");
        } else {
            String year = period.get("iYear").toString();
            String month = period.get("iMonth").toString();
            Map systemDate = Util.getSystemDate();
            // The initial year and month must come back as Short, or the cast throws
            // ClassCastException.
            String cInitYear = ((Short) systemDate.get("iInitYear")).toString();
            String cInitMonth = ((Short) systemDate.get("iInitMonth"))
                    .toString();
            // 所选日期对应的会计期间早于初始年月
            if (Integer.parseInt(cInitYear) > Integer.parseInt(year)
                    || (year.equals(cInitYear) && Integer.parseInt(cInitMonth) > Integer
                            .parseInt(month))) {
                // With an initial period of 2020/3, a date in 2020/2 fails on the month and a date
                // in 2019/12 fails on the year.
                JsCommand command = new JsCommand();
                command.addCommandSentence("alert('所选日期超过预置范围');");
                form.sendCommand(command);
                // Maps sMonth to startDate and any other widget to endDate.
                form.updateWidgetValue("sMonth".equals(monthWid) ? "startDate" : "endDate", "");
            }
        }
    }
}
