/*
 * Prepares the month-end transfer settings form, or closes it. It first requires the
 * general-ledger system to be initialized and voucher words to exist. If either is missing, it
 * sends one browser script that alerts and closes the tab, then stops. Otherwise it fills the
 * account widgets, the month-end flag parsed from the saved definition of transfer voucher "40",
 * and the voucher type. It then publishes the current period and closes the tab if that period is
 * already closed.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.Map;

public class PlmonthDetailFreshPlugin extends SqlPlugin implements FormCreateListener,SubmitListener {

    public void setValue(String key, String value) {

    }

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        JsCommand command;
        String sScheme ;
        // 获取数据连接

        DbSvr dbService = DbSvr.getDbService(null);

        //检查总账系统是否已初始化
        boolean hasGlInit = dbService.isExist(
                "finance_gl_autotrans.14",
                new Object[] { Constants.STR_SYSCODE_GL });

        // 如果没有启用总账系统，提示
        if(!hasGlInit){
            // The alert runs before closeTab in the same script. The return keeps the later
            // queries and widget updates from running once the tab is closing.
            sScheme = "alert('请先将总账系统初始化！');top.mainUI.closeTab(window.name);";
            command = new JsCommand();
            command.addCommandSentence(sScheme);
            form.sendCommand(command);
            return;
        }

        //判断凭证字 是否为空
        boolean hasPingzhengSet=dbService.isExist("finance_gl_autotrans.00",new Object[]{});
        if(!hasPingzhengSet){
            sScheme = "alert('凭证字不能为空，请先设置基础数据中的凭证字！');top.mainUI.closeTab(window.name);";
            command = new JsCommand();
            command.addCommandSentence(sScheme);
            form.sendCommand(command);
            return;
        }

        // IsNull turns a missing entry or a literal "null" into an empty string, so each widget
        // gets text rather than null.
        Map m = AcctUtil.getCodeBySpecFlag(dbService);
        form.updateWidgetValue("storeacct",IsNull(m.get("storeacct")));
        form.updateWidgetValue("profitacct",IsNull(m.get("profitacct")));
        form.updateWidgetValue("costacct",IsNull(m.get("costacct")));

        String transferVoucherId = "40"; // 固定传入
        String cdefine = "";
        String vouchtype = "";
        Map transferVoucherMonth = null;
        String stemp = "";

        //查询月结结转凭证(含vouchtypeguid，结转登帐)
        transferVoucherMonth = (Map)dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",new Object[]{transferVoucherId});
        if ( transferVoucherMonth != null ){
            stemp = AcctUtil.IsNull(transferVoucherMonth.get("cDefine"));
            vouchtype = AcctUtil.IsNull(transferVoucherMonth.get("cVouTypeGUID"));
        }

        // The string parsed below comes from queryForString on the same query. It is parsed only
        // when it is non-empty after AcctUtil.IsNull.
        cdefine = (String)dbService.queryForString("finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",new Object[]{transferVoucherId});
        cdefine = AcctUtil.IsNull(cdefine);
        if (!cdefine.equals("")){
            // The save writes checkPlss, then radio1 and/or radio2 if non-empty, then checkPlmonth
            // and checkPlst when non-empty. For example, "true","sale","","true","" is saved as
            // "true,sale,true"; the month flag is the first true/false after the radio values.
            String[] tempN = cdefine.split(",");  // 0 store -- 1 型别  ,2 月末，最后一个参数是 紧接着各参数
            // Index 0 is skipped, and matches needs the whole field to be exactly "true" or
            // "false". For "false,store,false" the scan passes "store" and stops at index 2, so
            // check_plmonth becomes "false". A one-field string leaves k equal to the length and
            // the widget untouched.
            int k = 1;
            while (k < tempN.length && !tempN[k].matches("true|false")) {
                k++;
            }
            if (k < tempN.length) {
                form.updateWidgetValue("check_plmonth",new String(tempN[k]+""),bus);
            }

        }

        if (!vouchtype.equals("")) {
            form.updateWidgetValue("vouchtype", vouchtype, bus);
        }

        //当前年月
        String yearMonth = AcctUtil.IsNull(dbService.queryForString("finance_gl_autotrans.002",new Object[]{Constants.STR_SYSCODE_GL}));
        // The period is sent before the closed check, so listeners get it even when the tab is
        // then closed.
        bus.send("yearmonth",yearMonth);

        String sysGL = "GL";
        //判断当月是否已经结账，已结账则提示并关闭页面
        String temp[] = yearMonth.split("\\.");
        Integer iYear = Integer.valueOf(temp[0]);
        Integer iMonth = Integer.valueOf(temp[1]);
        if (dbService.isExist("finance_gl_autotrans_plmonth.querycolse", new Object[]{iYear,iMonth,sysGL})){
            sScheme = "alert('" + yearMonth + " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
            command = new JsCommand();
            command.addCommandSentence(sScheme);
            form.sendCommand(command);
            return;
        }


    }

    /**
     * A submit repeats every check and refill, so the form shows the stored settings again, or
     * closes.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        onFormCreate(form,bus);
    }
    /**
     * Null, or text that trims to "null" in any letter case, becomes ""; anything else comes back
     * trimmed.
     */
    public static String IsNull(Object que){
        if(que==null){
            return "";
        }else{
            if(que.toString().trim().equalsIgnoreCase("null")){
                return "";
            }
            return que.toString().trim();
        }
    }
}
