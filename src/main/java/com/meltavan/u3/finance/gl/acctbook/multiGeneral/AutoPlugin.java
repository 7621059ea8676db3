/*
 * On submit, fills the "kmgrid" grid with active accounts that carry every account-item type
 * listed in the comma-separated cAcctItemType value. The query is assembled as text, narrowed to
 * tax accounts when Util.isTx says so, and passed through the data-right rewriter before it runs.
 * A blank item list leaves the grid untouched.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

public class AutoPlugin extends SqlPlugin implements SubmitListener {
    public AutoPlugin() {
    }

    public void setValue(String name, String value) {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        String items_t = bus.getString("cAcctItemType");
        if(StringUtil.isNotBlank(items_t)) {
            // The having clause keeps an account only when its line count equals {itemsize}. Take
            // types A,B: itemsize is 2. An account with lines for A and B counts 2 and stays; one
            // with only A counts 1 and drops out.
            String sql = "select at.cGUID cAcctGUID,at.iBalanceDir iDCDir,at.cCode cColCode,at.cName cColName from gl_accountline al left join gl_account at on al.cAcctGUID=at.cGUID where_items group by at.cGUID,at.cCode,at.cName,at.iBalanceDir having count(*)={itemsize} order by at.cCode";
            String wheresql = " where at.iStatus=1 ";
            String[] items_ts = items_t.split(",");
            wheresql = wheresql + " and (";
            // Flag for the first OR term, so the parenthesised list never starts with "or".
            boolean i = true;

            String whereItemsql;
            for(String item : items_ts) {
                // Quotes are doubled so each item GUID stays inside its SQL literal.
                whereItemsql = item.replace("\'", "\'\'");
                if(i) {
                    wheresql = wheresql + " al.cAcctItemTypeGUID=\'" + whereItemsql + "\'";
                    i = false;
                } else {
                    wheresql = wheresql + " or al.cAcctItemTypeGUID=\'" + whereItemsql + "\'";
                }
            }

            wheresql = wheresql + ")";
            if(Util.isTx(bus)) {
                wheresql = wheresql + " and at.iTaxAccount=1";
            }

            // where_items is a textual marker in the template, replaced by the finished where
            // clause before the data-right rewrite.
            sql = sql.replace("where_items", wheresql);
            // accounts must carry every selected item type
            bus.send("itemsize", Integer.valueOf(items_ts.length));
            sql = RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
            form.updateWidgetValue("kmgrid", this.getDbService().executeQuery(this.createSql(sql).getEso(bus)), bus);
        }

    }
}
