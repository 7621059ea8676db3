/*
 * Handles the filter submit for the ledger view: it loads the accounts in scope under data-right
 * conditions, optionally limited to a comma-separated list of codes. The first account returned
 * becomes the current account and the selected value of the account dropdown, and the period label
 * is rebuilt from the bus. The method throws when no account is found.
 */
package com.meltavan.u3.finance.gl.acctbook.zz;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubmitFilterValuesPlugin extends SqlPlugin implements SubmitListener {
    public void setValue(String name, String value) {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        Util.isTx(bus);
        Util.getSubAccountRange(bus);

        SqlInfo sqlInfo = createSqlWithId("finance_gl_acctbook_account.getAccountInfo");
        // Wraps the account query with data-right conditions before it runs.
        sqlInfo = RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlInfo(sqlInfo);

        List<Map> list = null;
        String acctCodes = bus.getString("acctCodes");
        // For example "1001,1002" becomes two codes, sent as cAcctCodeList for the query. Both
        // keys are then removed so that later queries on the same bus are not limited to these
        // codes.
        if (acctCodes != null && acctCodes.length() > 0) {
            List<String> codeList = new ArrayList<String>();
            String[] s = acctCodes.split(",");
            for (String code : s) {
                codeList.add(code);
            }
            bus.send("cAcctCodeList", codeList);
            list = this.getDbService().executeQuery(sqlInfo.getEso(bus));
            bus.remove("acctCodes");
            bus.remove("cAcctCodeList");
        } else {
            list = this.getDbService().executeQuery(sqlInfo.getEso(bus));
        }
        
        String firstKeShiCode;
        // The first row's "code" is sent as cAcctCode and selected in the dropdown; an empty list
        // ends the submit with a business error.
        if (list.size() > 0) {
            firstKeShiCode = list.get(0).get("code").toString();
            bus.send("cAcctCode", firstKeShiCode);
        } else {
            throw new BusinessException("所选范围无科目!");
        }
        
        String sYear = bus.getString("sYear");
        String eYear = bus.getString("eYear");
        String sMonth = bus.getString("sMonth");
        String eMonth = bus.getString("eMonth");

        // The label is built from the raw bus strings, without checking or reformatting them.
        form.updateWidgetValue("qijian", sYear + "年" + sMonth + "期 至 " + eYear + "年" + eMonth + "期", bus);
        form.updateWidgetLocalData("kemu", list);
        form.updateWidgetValue("kemu", firstKeShiCode);
    }
}
