/*
 * On submit, tells the form whether the chosen account lies under a given parent account. It tests
 * whether the account code starts with the parent's full code and sets "isSubAcct" to "true" or
 * "false".
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class CheckAcctPlugin extends SqlPlugin implements SubmitListener{
    /**
     * Name of the bus field that holds the account code; any call with a non-empty setting name
     * stores its value here, and the last such call wins.
     */
    private String param;
    @Override
    public void setValue(String name, String value) {
        if(name!=null && name.length()>0){
            this.param=value;
        }
    }
    @Override
    public void doSubmitAction(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
        String account=dataMsgBus.getString(param);
        String titleAccount=dataMsgBus.getString("titleAccount");    //前台获取上级科目
        // Example: a full code of "1001" with account "100102" sets "true"; with account "100201"
        // it sets "false".
        String fullCode = getDbService().queryForString("finance_gl_acctbook_account.getFullCode", new Object[]{titleAccount});
        if (account.startsWith(fullCode)) {
            abstractForm.updateWidgetValue("isSubAcct", "true");
        }else{
            abstractForm.updateWidgetValue("isSubAcct", "false");
        }
    }
}
