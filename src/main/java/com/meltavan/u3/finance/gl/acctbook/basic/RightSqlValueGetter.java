/*
 * Supplies drop-down options from a configured query wrapped with data-right filtering. A
 * non-blank sqlid wins over sql. The wrapped statement takes its parameters from the bus through
 * SqlInfo.getEso and runs on the default database service.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.List;
import java.util.Map;

/**
 * 数据权限过滤
 */
public class RightSqlValueGetter implements ValueInf, SelectOptionGetter {
    private String sql;

    private String sqlid;

    /**
     * Unrecognised keys are ignored; a repeated key overwrites the earlier value.
     */
    public void setValue(String key, String value) {
        if ("sql".equals(key)) {
            this.sql = value;
        }
        if ("sqlid".equals(key)) {
            this.sqlid = value;
        }
    }

    @Override
    public List<Map> getOptions(DataMsgBus dataBus) {
        String newSql = null;
        if (StringUtil.isNotBlank(sqlid)) {
            newSql = RightConstructSqlPlugin.getInstance()
                    .getDataRightSqlBySqlid(sqlid);
        } else if (StringUtil.isNotBlank(sql)) {
            newSql = RightConstructSqlPlugin.getInstance()
                    .getDataRightSqlBySql(sql);
        } else {
            // With neither key configured there are no options, and null is returned.
            return null;
        }
        return DbSvr.getDbService(null).executeQuery(
                new SqlInfo(newSql).getEso(dataBus));
    }

}
