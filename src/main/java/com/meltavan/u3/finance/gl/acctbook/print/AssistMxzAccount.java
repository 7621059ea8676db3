/*
 * On submit, lists the active accounts that carry every assist item chosen in the "hsxm" grid,
 * loads them into the "Account" dropdown and selects the first. The SQL's #in, $equal and
 * {itemsSize} markers are filled from the bus by createSql. For that reason items and itemsSize
 * are sent before getEso runs.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssistMxzAccount extends SqlPlugin implements SubmitListener{
    @Override
    public void setValue(String name, String value) {

    }

    @Override
    public void doSubmitAction(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
        List<Map<String, String>> listResult;
        List<Map<String, String>> lines=dataMsgBus.getList("hsxm");
        // The having clause keeps only accounts with one matching line per selected item type; two
        // selected types require count(*)=2. Each name pads the code to ten characters before the
        // account name.
        String sql = "select at.cCode code,at.cCode+replicate(' ',10-len(at.cCode))+at.cName name from gl_accountline al left join gl_account at on al.cAcctGUID=at.cGUID where at.iStatus=1 and #in(al.cAcctItemTypeGUID,items) and $equal(at.iTaxAccount,iTaxAccount) group by at.cGUID,at.cCode,at.cName,at.iBalanceDir having count(*)={itemsSize} order by at.cCode";
        int count= 0;
        List<String> items=new ArrayList<>();
        for (Map<String,String> line : lines) {
            // Rows whose assisttype is "0" are not assist items, so they are neither listed nor
            // counted toward itemsSize.
            if("0".equals(line.get("assisttype"))) {	//过滤非辅助项
                continue;
            }
            items.add(line.get("cHsxmlxGUID").toString());
            count++;
        }
        Util.isTx(dataMsgBus);
        dataMsgBus.send("items",items);
        dataMsgBus.send("itemsSize",count);
        sql=RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
        listResult = getDbService().executeQuery(createSql(sql).getEso(dataMsgBus));
        // With no rows only an alert is shown, and the dropdown keeps its previous contents.
        if(listResult.isEmpty()){
            abstractForm.executeJs("alert('不存在科目');");
        }else{
            abstractForm.updateWidgetLocalData("Account", listResult);
            abstractForm.updateWidgetValue("Account", listResult.get(0).get("code"), dataMsgBus);
        }
    }
}
