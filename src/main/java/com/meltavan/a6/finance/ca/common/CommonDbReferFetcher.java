/*
 * Lists rows of one table for a lookup: setValue("table") builds a query template with a {top}
 * placeholder, and the "name" and "code" keys rename columns inside it, so "table" must be set
 * first or its rebuild drops those renames. getListItems fills {top} and a like condition from
 * preferences, hands off to the parent fetcher, then restores the template.
 */
package com.meltavan.a6.finance.ca.common;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.fetcher.DbReferFetcher;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CommonDbReferFetcher extends DbReferFetcher {
    /**
     * A blank table makes getListItems return null before any query is built.
     */
    protected String table = null;
    protected String code = "cCode";

    protected String filteRules() {
        return null;
    }


    @Override
    public Map getAffix(String value, boolean getAll) {
        Map parameterMap = super.getAffix(value, getAll);
        DataMsgBus.getCurrBus();

        return parameterMap;
    }

    @Override
    public List<Map> getListItems(AbstractForm fo, DataMsgBus dbus, String initValue) {
        // The template is put back after the query so {top} is present again on the next call;
        // otherwise the first call's row count would stick.
        String dataSetBackup = this.dataSet;
        if(StringUtils.isBlank(table)) {
            return null;
        }
        Prefer.reLoad("REF_MaxCount");
        String REF_MaxCount = Prefer.get("REF_MaxCount");
        // A missing or blank preference falls back to 100 rows.
        if (!StringUtils.isBlank(REF_MaxCount) && !REF_MaxCount.equals("")) {
            int MaxCount = Integer.parseInt(REF_MaxCount);
            this.dataSet = this.dataSet.replace("{top}", MaxCount+"");
        } else {
            this.dataSet = this.dataSet.replace("{top}", "100");
        }
        Prefer.reLoad("REF_MatchStyle");
        String REF_MatchStyle = Prefer.get("REF_MatchStyle");
        if (!StringUtils.isBlank(REF_MatchStyle) && !REF_MatchStyle.equals("")) {
            String condStr = "{code}";
            // Style "1" gives a prefix match ({code}%), "2" alone a suffix match (%{code}), and
            // "12" first yields %{code}%'' which the quote collapse below turns into %{code}%.
            if (REF_MatchStyle.indexOf("1") >= 0) {
                condStr += "%'";
            }
            if (REF_MatchStyle.indexOf("2") >= 0) {
                condStr = "%" + condStr + "'";
            }
            condStr = condStr.replace("''", "'");
            condition = code +" like  '" + condStr;
        } else {
            condition = code + " like '%{code}%' ";
        }

        itemQrySql = null;
        List<Map> mapList = super.getListItems(fo, dbus, initValue);
        dataSet = dataSetBackup;

        return mapList;
    }

    @Override
    public void setValue(String key, String value) {
        super.setValue(key, value);
        if("table".equalsIgnoreCase(key)) {
            table = value;
            dataSet = "select top {top} cCode code,cName name,cGuid value from "+value;
        } else if("name".equalsIgnoreCase(key)) {
            dataSet = dataSet.replace("cName", value);
        } else if("code".equalsIgnoreCase(key)) {
            code = value;
            dataSet = dataSet.replace("cCode", value);
        }
    }
}
