/*
 * Checks on submit that the chosen ledger set still has at least one column account inside the
 * selected code range, level range and status limit. When none are found it alerts the page and
 * sets checkKemu=false in its script.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class CheckKemuPlugin extends SqlPlugin implements SubmitListener {
    public CheckKemuPlugin() {
    }

    public void setValue(String name, String value) {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        String jinyong = bus.getString("jinyong");
        // The "jinyong" flag becomes the upper status bound. "true" gives 2, so status 1 and 2
        // accounts count; anything else gives 1, so only status 1 counts.
        if(jinyong != null && jinyong.equals("true")) {
            bus.send("jinyong", Integer.valueOf(2));
        } else {
            bus.send("jinyong", Integer.valueOf(1));
        }

        // Set lines are joined to accounts by column code equal to account code. Range bounds come
        // from the bus through the braces placeholders.
        String sql = "select count(*) from GL_MulColAcctBookSetLine ml left join gl_account a  on ml.cColCode=a.cCode where ml.cMulColAcctBookGUID={cMulColGUID}  and a.cFullCode between {minNum:a.cFullCode} and {maxNum:a.cFullCode}  and a.iLevel between {minLevel:a.iLevel} and {maxLevel:a.iLevel}  and a.iStatus>=1 and a.iStatus<={jinyong:1}";
        SqlInfo sInfo = this.createSql(sql);
        int count = this.getDbService().exeEsoForNumber(sInfo.getEso(bus)).intValue();
        if(count == 0) {
            form.executeJs("alert(\'所选科目范围中没有科目\');checkKemu=false;");
        }

    }
}
