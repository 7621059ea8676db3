/*
 * Fills the currency and accounting-item lists of the auxiliary detail ledger filter for the
 * selected Account, both on form creation and on submit. When the configured item-type query
 * returns nothing, it builds a query from the item-type keys that AssitAcctListGetter left in the
 * session map "acctItemMap" for that account. The afterLoad setting stops the item list from being
 * touched when returning to the page.
 */
package com.meltavan.u3.finance.gl.acctbook.assistmxz;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Description:辅助明细账币别和核算项目下拉列表设置问题[查询条件过滤]</p>
 */
public class SetBzAndHsxmPlugin extends SqlPlugin implements SubmitListener, FormCreateListener {

    /** getBzSqlid */
    private String getBzSqlid;

    /** getHsxmlxSqlid */
    private String getHsxmlxSqlid;
    /** isAfterLoad */
    private Boolean isAfterLoad = false;

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // A submit repeats the creation logic, so both lists follow a new Account choice.
        onFormCreate(form, bus);
    }

    @Override
    public void setValue(String name, String value) {
        if ("getBzSqlid".equals(name)) {
            getBzSqlid = value;
        } else if ("getHsxmlxSqlid".equals(name)) {
            getHsxmlxSqlid = value;
        } else if ("afterLoad".equals(name)) {
            // Any value other than "true" turns the flag off.
            if (value.toString().equals("true")) {
                isAfterLoad = true;
            } else {
                isAfterLoad = false;
            }
        }
    }

    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        String Account = bus.getString("Account");
        // With no account chosen, both lists are cleared in the else branch below.
        if (Account != null) {
            // 更新币别下拉列表
            form.updateWidgetLocalData("cCurCode", getDbService().queryForList(getBzSqlid, bus));
            // The currency list is already refreshed before this return, so only the item list is
            // skipped.
            if (isAfterLoad) {//切回页面不执行该语句，双击切页面执行
                return;
            }
            // 核算项目列表初始化
            List<Map> result = getDbService().queryForList(getHsxmlxSqlid, bus);
            Map<String, Object> acctItems = null;
            // Falls back to the item-type keys stored per parent account code by the list getter;
            // without a session map or keys, result stays empty.
            if (result == null || result.size() == 0) {
                //可能该科目没有出现在当前账簿中，执行此语句从GL_AccountLine中取核算项目
                acctItems = (Map<String, Object>) SessUtil.getAttribute("acctItemMap");
                String sql =
                        "select cGUID as cHsxmlxGUID,cCode as cHsxmlxCode, cIDFieldName as cHsxmFName, cSQLTableName as cHsxmTName"
                                + "," + "cSearchUIName as cHsxmUIName, cName as cHsxmlx,case when cCode='01' then 'refer_custom'"
                                + " when cCode='02' then 'refer_department' end as refer_type"
                                + "\tfrom GL_AcctItemType where ";
                if (acctItems != null) {
                    // Keys in the session map are the joined account codes, so Account must use
                    // that same form to be found.
                    Set cGUIDs = (Set) acctItems.get(Account);
                    if (cGUIDs != null && cGUIDs.size() > 0) {
                        for (String cGUID : (Set<String>) cGUIDs) {
                            sql += " or cGUID='" + cGUID + "'";
                        }

                        // Removes the leading "or" after "where"; this works because the select
                        // text before it contains no "or". Two keys give "where  cGUID='k1' or
                        // cGUID='k2'".
                        sql = sql.replaceFirst("or", "");
                        result = getDbService().getListResult(sql, new Object[0]);
                    }
                }
            }
            // Whatever list was found, even an empty one, becomes the hsxm value.
            form.updateWidgetValue("hsxm", result, bus);
        } else {
            if (isAfterLoad) {//切回页面不执行该语句，双击切页面执行
                return;
            }
            // 更新核算项目列表
            form.updateWidgetLocalData("cCurCode", new ArrayList());
            form.updateWidgetValue("hsxm", new ArrayList(), bus);
        }
    }
}
