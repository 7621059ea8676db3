/*
 * Prepares the form that creates or edits a multi-column ledger set. It loads the account-item
 * types that match the current edition into the acctitems selector. On a "load" action it fills
 * the form from the stored set and its column lines. Last, it picks the account reference list for
 * tax or non-tax use.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.List;
import java.util.Map;

public class InitSetupFormPlugin extends SqlPlugin implements FormCreateListener {
    public InitSetupFormPlugin() {
    }

    public void setValue(String name, String value) {
    }

    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        String formTitle = bus.getString("formTitle");
        if(StringUtil.isNotBlank(formTitle)) {
            form.setFormTitle(formTitle);
        }

        boolean isTx = Util.isTx(bus);
        // The edition code is matched as a substring of cVersion, so an item type is offered when
        // its version text contains that code.
        form.updateWidgetLocalData("acctitems", this.getDbService().getListResult("select cGUID code,cName name from gl_acctitemtype where cVersion like \'%" + EditionService.getCode() + "%\' order by cCode", new Object[0]));
        if("load".equals(bus.getCurrentAction())) {
            String cGUID = bus.getString("cGUID");
            Map map = this.getDbService().getOneRecorder("select cGUID,cName,cAcctItemType,iAnalyMethod from GL_MulColAcctBookSet where cGUID=?", new Object[]{cGUID});
            if(map != null && !map.isEmpty()) {
                String isAys = "";
                // Analysis method 1 is labelled 发生额 and any other value 余额. The label is written
                // into every line row as a constant iAnalyMethod column for the grid.
                if("1".equals(map.get("iAnalyMethod").toString())) {
                    isAys = "发生额";
                } else {
                    isAys = "余额";
                }

                // Lines come back in their stored column order (iNumber), with cColCode as the
                // tie-breaker.
                List list = this.getDbService().getListResult("select cAcctGUID,cCurGUID,cColCode,cColName,iDCDir,\'" + isAys + "\' iAnalyMethod from GL_MulColAcctBookSetLine where cMulColAcctBookGUID=? order by iNumber,cColCode", new Object[]{map.get("cGUID").toString()});
                String itemsType = map.get("cAcctItemType").toString();
                form.updateWidgetValue("cAcctItemType", itemsType);
                form.updateWidgetValue("acctItemType", itemsType);
                // The stored comma-separated item types are split into an array to preselect the
                // multi-choice widget. The raw string also goes to cAcctItemType and acctItemType.
                form.updateWidgetValue("acctitems", itemsType.split(","), bus);
                form.updateWidgetValue("cName", map.get("cName"), bus);
                form.updateWidgetValue("kmgrid", list, bus);
                form.updateWidgetValue("iAnalyMethod", map.get("iAnalyMethod"), bus);
                // Runs only after a set has been loaded, so the item-type selector is locked for
                // existing sets and stays editable for new ones.
                form.executeJs("w(\'acctitems\').setDisabled(true);");
            }
        }

        // The tax flag is read before the load branch and only decides which reference id the
        // account picker uses.
        if(isTx) {
            form.updateWidgetValue("referId", "refer_txaccount_s", bus);
        } else {
            form.updateWidgetValue("referId", "common_acctbook_refer_account_s", bus);
        }

    }
}
