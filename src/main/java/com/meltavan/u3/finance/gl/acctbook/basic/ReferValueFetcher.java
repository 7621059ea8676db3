/*
 * Runs a reference lookup that selects code, name and GUID from a configured table, rewriting that
 * query for each search. setValue builds dataSet from either a fixed table name or a tableKey
 * placeholder, and resets condition to a like-match on cCode, cName and cHotCode. getListItems
 * first fills the search pattern into condition and turns the leading select into select top with
 * the configured maximum. It then swaps the placeholder for a table name read from the bus, adds
 * data-right filtering and delegates to the parent. The finally block restores both fields, and
 * the method is synchronized, because these rewrites live in shared instance fields.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.fetcher.DbReferFetcher;

import java.util.List;
import java.util.Map;

/**
 * 账簿中参照查询的取数类
 */
public class ReferValueFetcher extends DbReferFetcher {

    private String tableKey;

    @Override
    public void setValue(String key, String value) {
        super.setValue(key, value);

        if ("tableName".equals(key)) {
            this.dataSet = "select cCode code, cName name, cGUID"
                    + " value from  " + value + " it";
            // For cm_material, the first cName (the select column) becomes a T-SQL concatenation
            // that appends the spec in parentheses, or a space when cSpec is null.
            if (value.equalsIgnoreCase("cm_material")) {
                this.dataSet = this.dataSet
                        .replaceFirst(
                                "cName",
                                "cName+case when cSpec is null then ' ' else '('+cSpec+')' end");
            }
        } else if ("tableKey".equals(key)) {
            this.tableKey = value;
            this.dataSet = "select cCode code, cName name, cGUID value from  "
                    + value;
            if (value.equalsIgnoreCase("cm_material")) {
                this.dataSet = this.dataSet
                        .replaceFirst(
                                "cName",
                                "cName+case when cSpec is null then ' ' else '('+cSpec+')' end");
            }
        }
        this.condition = " (cCode like '{code}' or cName like '{code}' or cHotCode like '{code}') ";
    }

    @Override
    public synchronized List<Map> getListItems(AbstractForm form, DataMsgBus dataBus,
            String type) {

        // 保存老条件
        String oldCondition = this.condition;
        String oldDataSet = this.dataSet;

        List<Map> list;
        try {
            if (StringUtil.isNotBlank(this.condition)) {
                String refstyle = Util.getREFStyle("{code}");
                // 将搜索串替换到condition中去
                this.condition = this.condition.replace("{code}", refstyle);
            }

            // 获取配置文件中的最大记录数，替换到查询语句中
            this.dataSet = "select top " + Util.getREFMaxCount()
                    + this.dataSet.substring(6);

            // 替换表名
            if (StringUtil.isNotBlank(this.tableKey)) {
                String tableName = dataBus.getString(this.tableKey);
                // Only letters, digits, underscore, dot and # pass; anything else aborts before
                // any SQL runs.
                if (!tableName.matches("[\\w.#]+")) {
                    throw new IllegalArgumentException("invalid table name");
                }
                // String.replace swaps every occurrence of the key text in the SQL.
                this.dataSet = this.dataSet.replace(this.tableKey, tableName);
            }

            // 加入数据权限
            this.dataSet = RightConstructSqlPlugin.getInstance()
                    .getDataRightSqlBySql(dataSet);

            super.itemQrySql = null;

            list = super.getListItems(form, dataBus, type);
        } finally {
            // 恢复老条件

            this.condition = oldCondition;
            this.dataSet = oldDataSet;
        }

        return list;
    }

    @Override
    public Map getAffix(String itemCode, boolean isQuery) {
        Map item = super.getAffix(itemCode, isQuery);
        DataMsgBus dataBus = DataMsgBus.getCurrBus();
        return item;
    }
}
