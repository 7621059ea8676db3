/*
 * Refills the month-end transfer settings form from the saved definition of transfer voucher "40".
 * It sets the account widgets, the stock-transfer check, the month-end flag, the sale/store radio
 * choice with its enabled state, and the voucher type. It then publishes the current period and
 * closes the tab with an alert if that period is already closed. No initialization checks run
 * first, and a submit repeats the same refill.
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

public class PlmonthFreshPlugin extends SqlPlugin implements FormCreateListener,SubmitListener {

    public void setValue(String key, String value) {

    }

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {

        // 获取数据连接
        DbSvr dbService = DbSvr.getDbService(null);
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

        // The definition parsed below comes from queryForString on the same query. It is parsed
        // only when it is non-empty after AcctUtil.IsNull.
        cdefine = (String)dbService.queryForString("finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",new Object[]{transferVoucherId});
        cdefine = AcctUtil.IsNull(cdefine);
        if (!cdefine.equals("")){
            // Fields come from the save: checkPlss, then the chosen radio value(s), then
            // checkPlmonth, then checkPlst when non-empty. For example, "false,sale,true" gives index 0
            // "false", index 1 "sale" and index 2 "true".
            String[] tempN = cdefine.split(",");  // 0 store -- 1 型别  ,2 月末，最后一个参数是 紧接着各参数
            form.updateWidgetValue("check_plss",tempN[0],bus);
            // The month flag is the first exact "true" or "false" from index 1 on. For
            // "true,store,false,true" it is "false" at index 2, and the trailing field is never
            // reached.
            int k = 1;
            while (k < tempN.length && !tempN[k].matches("true|false")) {
                k++;
            }
            if (k < tempN.length){
                form.updateWidgetValue("check_plmonth",new String(tempN[k]+""),bus);
            }
            // Only index 1 decides the radio: "sale" goes to radio1, and any other text goes to
            // radio2 and re-enables it. A one-field definition has no radio value, so the browser
            // sets radio1 to 'sale'.
            if (tempN.length > 1){
                if (tempN[1].equals("sale")){
                    form.updateWidgetValue("radio1",tempN[1],bus);
                }else{
                    form.updateWidgetValue("radio2",tempN[1],bus);
                    JsCommand command = new JsCommand();
                    String sScheme = "PT.wid('radio2').setDisabled(false);";
                    command.addCommandSentence(sScheme);
                    form.sendCommand(command);
                }
            }else{
                JsCommand command = new JsCommand();
                String sScheme = "PT.wid('radio1').set('sale');";
                command.addCommandSentence(sScheme);
                form.sendCommand(command);
            }
            //如果没有选择库存商品结转，则禁用 radio2
            if (tempN[0].equals("false")){
                JsCommand command = new JsCommand();
                String sScheme = "PT.wid('radio2').setDisabled(true);";
                command.addCommandSentence(sScheme);
                form.sendCommand(command);
            }
        }

        if (!vouchtype.equals("")) {
            form.updateWidgetValue("vouchtype", vouchtype, bus);
        }

        //当前年月
        String yearMonth = AcctUtil.IsNull(dbService.queryForString("finance_gl_autotrans.002",new Object[]{Constants.STR_SYSCODE_GL}));
        bus.send("yearmonth",yearMonth);

        String sysGL = "GL";
        JsCommand command ;
        String sScheme ;
        //判断当月是否已经结账，已结账则提示并关闭页面
        String temp[] = yearMonth.split("\\.");
        Integer iYear = Integer.valueOf(temp[0]);
        Integer iMonth = Integer.valueOf(temp[1]);
        // A match on year, month and "GL" means the period is closed; the alert names the period
        // and closes the tab.
        if (dbService.isExist("finance_gl_autotrans_plmonth.querycolse", new Object[]{iYear,iMonth,sysGL})){
            sScheme = "alert('" + yearMonth + " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
            command = new JsCommand();
            command.addCommandSentence(sScheme);
            form.sendCommand(command);
            return;
        }


    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        onFormCreate(form,bus);
    }
    /**
     * Null, or text that trims to "null" in any letter case, becomes ""; other values come back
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
