/*
 * Prepares the reverse-closing form by finding the latest closed period and checking that it may
 * be reopened. doSubmitAction picks the subsystem, checks initialisation, loads the last closing
 * through the data manager, and fills the widgets with that period and the one after it. It then
 * raises coded errors when the closing record is missing or when the following period matches
 * finance_gl_acctclose.02_1. Queries come from the sqlid setting by position, so it must list at
 * least three ids.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.Map;

public class QueryBackYearmonthPlugin extends CommonSqlPlugin implements SubmitListener {

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        DbSvr db = DbSvr.getDbService(null);
        // A non-blank PT_CONTROL_SEC switches the subsystem code passed to later queries from GL
        // to TX.
        String controlsec = AcctUtil.IsNull(bus.getString("PT_CONTROL_SEC"));
        String subSysCode = "GL";
        if (!controlsec.equals(""))
            subSysCode = "TX";
        if (controlsec.equals("")) {
            // Only the GL path checks initialisation through getSql(2). When that check fails, an
            // alert is sent, the window closes and the method returns before any period lookup.
            boolean hasInit = this.getDm().checkExist(
                    this.getSql(2), new String[]{subSysCode});
            if (!hasInit) {
                String msg = "alert('请先将总账系统初始化！');PT.closeWin();";
                JsCommand command = new JsCommand();
                command.addCommandSentence(msg);
                form.sendCommand(command);
                return;
            }
        } else {
            TaxtUtil.checkInit(db, form);
        }
        Map bcTbResult = this.getDm().queryForMap(this.getSql(0),
                new String[]{subSysCode, subSysCode});
        String signflag = "M";
        // An empty result, or a year that is null or the text NULL, means nothing has been closed.
        // The user then gets an alert and the window closes without any widget update.
        if ((bcTbResult.isEmpty()) || (bcTbResult.get("year") == null || "NULL".equalsIgnoreCase(bcTbResult.get("year").toString()))) {
            String msg = "alert('当前期间没有结账记录，不能进行反结账！');PT.closeWin();";
            JsCommand command = new JsCommand();
            command.addCommandSentence(msg);
            form.sendCommand(command);
        } else {
            Integer closeyear = new Integer(bcTbResult.get("year").toString());
            Integer closemonth = new Integer(bcTbResult.get("month").toString());
            Integer year = closeyear;
            Integer month = closemonth;
            // The next period rolls over the year: closing (Y, 12) gives (Y+1, 1) with sign Y,
            // while (Y, 5) gives (Y, 6) with sign M.
            if (closemonth == 12) {
                signflag = "Y";
                month = 1;
                year++;
            } else {
                month++;
            }
            // The label has the form closeyear年closemonth期, for example Y年5期, and is copied into
            // four widgets.
            String vysm = closeyear + "年" + closemonth + "期";
            form.updateWidgetValue("year", closeyear, bus);
            form.updateWidgetValue("month", closemonth, bus);
            form.updateWidgetValue("nextyear", year, bus);
            form.updateWidgetValue("nextmonth", month, bus);
            form.updateWidgetValue("yearmonth", vysm, bus);
            form.updateWidgetValue("yearmonth2", vysm, bus);
            form.updateWidgetValue("yearmonth3", vysm, bus);
            form.updateWidgetValue("yearmonth4", vysm, bus);
            form.updateWidgetValue("sign", signflag, bus);
            // The closing row for (closeyear, closemonth, subsystem) must exist. The TX subsystem
            // uses its own message code, and both codes receive the year and month as arguments.
            boolean isYearmonthExist = db.isExist("finance_gl_acctclose.18", new Object[]{closeyear, closemonth, subSysCode});
            if (!isYearmonthExist) {
                if (subSysCode.equals("TX")) {
                    throw new CodeException("finance_gl_acctclose_12_TX", new String[]{closeyear + "", closemonth + ""});
                } else {
                    throw new CodeException("finance_gl_acctclose_12", new String[]{closeyear + "", closemonth + ""});
                }
            }
            boolean isFinished = false;
            if (year != null && month != null) {
                // This check passes month before year and refers to the following period, not the
                // closed one. If it finds a row, reverse closing is refused with
                // finance_gl_acctclose_08.
                isFinished = db.isExist("finance_gl_acctclose.02_1", new Object[]{month, year});
            }
            if (isFinished) {
                throw new CodeException("finance_gl_acctclose_08", new String[]{});
            }

        }
    }

    private Map getCurrentPeriod() {
        return this.getDm().queryForMap(
                this.getSql(1),
                new String[]{Constants.STR_SYSCODE_GL});
    }

    private String IsNull(Object o) {
        if (o == null) return "";
        if (o.toString().trim().equalsIgnoreCase("null")) return "";
        return o.toString().trim();
    }

}
