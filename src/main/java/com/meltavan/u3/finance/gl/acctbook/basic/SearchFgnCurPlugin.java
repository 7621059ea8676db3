/*
 * On submit, fills the cCurGUID widget with the rows of the ntvSqlId query; both configured
 * queries take their parameters from the bus.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

/**
 * 修改币种联动查询本位币 如果记账币种固定就查询
 */
@SuppressWarnings("serial")
public class SearchFgnCurPlugin extends SqlPlugin implements SubmitListener {

    private String getFgnCurSqlId = "";

    private String ntvSqlId = "";

    /**
     * Keys match case-insensitively; other keys are ignored.
     */
    public void setValue(String key, String value) {
        if ("ntvSqlId".equalsIgnoreCase(key)) {
            ntvSqlId = value;
        }
        if ("getFgnCurSqlId".equalsIgnoreCase(key)) {
            getFgnCurSqlId = value;
        }
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus data) {
        List list1 = getDbService().queryForList(getFgnCurSqlId, data);
        List list2 = getDbService().queryForList(ntvSqlId, data);
        // Only a single-row result from getFgnCurSqlId is added, inserted at index 0 so it leads
        // the list; the second list must be mutable.
        if (null != list1 && list1.size() == 1) {
            list2.add(0, list1.get(0));
        }
        form.updateWidgetLocalData("cCurGUID", list2);
    }
}
