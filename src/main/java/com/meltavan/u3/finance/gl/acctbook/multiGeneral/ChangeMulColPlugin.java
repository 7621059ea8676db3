/*
 * Reacts to choosing a multi-column ledger set on submit. It reads the set's item types and
 * analysis method, toggles the xsjdfs widget, and fills the hsxm item list. The list comes from
 * the bus when it is already there, otherwise from the query named by itemSqlId.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChangeMulColPlugin extends SqlPlugin implements SubmitListener {
    /**
     * Set through setValue with a case-insensitive name match; it names the base query for the
     * item list.
     */
    private String itemSqlId;

    public ChangeMulColPlugin() {
    }

    public void setValue(String name, String value) {
        if("itemSqlId".equalsIgnoreCase(name)) {
            this.itemSqlId = value;
        }

    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        String cMulColGUID = bus.getString("cMulColGUID");
        Map map = this.getDbService().getOneRecorder("select cAcctItemType,iAnalyMethod from GL_MulColAcctBookSet where cGUID=?", new Object[]{cMulColGUID});
        String cAcctItemType = (String)map.get("cAcctItemType");
        String iAnalyMethod = String.valueOf(map.get("iAnalyMethod"));
        bus.getString("show");
        // Analysis method 1 enables xsjdfs. Any other value forces it to "false" and disables it.
        if("1".equals(iAnalyMethod)) {
            form.executeJs("w(\'xsjdfs\').setDisabled(false);");
        } else {
            form.updateWidgetValue("xsjdfs", "false");
            form.executeJs("PT.wid(\'xsjdfs\').setDisabled(true)");
        }

        // A set without item types is treated as "", which split turns into one empty item and so
        // one bound parameter "".
        if(cAcctItemType == null) {
            cAcctItemType = "";
        }

        form.updateWidgetValue("iAnalyMethod", iAnalyMethod);
        String[] items = cAcctItemType.split(",");
        List temp = bus.getList("hsxm");
        if(temp == null || temp.size() == 0) {
            SqlInfo sInfo = this.createSqlWithId(this.itemSqlId);
            StringBuilder sb = new StringBuilder();
            List<Object> params = new ArrayList<Object>();

            // Builds one OR term per item with a bound parameter.
            for(String item : items) {
                sb.append(" or ait.cGUID=? ");
                params.add(item);
            }

            // replaceFirst removes the leading "or". Items a,b give " or ait.cGUID=?  or
            // ait.cGUID=? ", which becomes "  ait.cGUID=?  or ait.cGUID=? " and binds [a, b]. The
            // base SQL must already end in a where clause for the appended "and" to fit.
            String orderSql = sInfo.getSql() + " and (" + sb.toString().replaceFirst("or", "") + ")";
            temp = this.getDbService().getListResult(orderSql, params.toArray());
        }

        Util.addDataSetToHxsm(temp);
        form.updateWidgetValue("acctItemType", cAcctItemType, bus);
        form.updateWidgetValue("hsxm", temp);
    }
}
