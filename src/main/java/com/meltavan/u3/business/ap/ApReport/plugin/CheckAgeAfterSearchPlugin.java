/*
 * Appends a closing row to the age-bracket query result. Its iNumber is one past the current row
 * count, and its cBeginEndDay is the last row's iTotalDay followed by "days and above". Both
 * overloads behave the same, and a null or empty list is returned unchanged. The last row's
 * iTotalDay must be a Short for the cast to succeed.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAgeAfterSearchPlugin implements IDoResult {

    public List<Map> doResult(List<Map> resultList) {

        if (resultList != null && resultList.size() > 0) {

            Map map = resultList.get(resultList.size() - 1);

            Map beforePlugin = new HashMap();
            // With three rows the new row's iNumber is 4, stored as a Short.
            beforePlugin.put("iNumber", new Short(Integer.valueOf(resultList.size() + 1).shortValue()));
            // A last iTotalDay of 90 gives the label "90天以上".
            beforePlugin.put("cBeginEndDay", Short.toString((Short) map.get("iTotalDay")) + "天以上");
            resultList.add(beforePlugin);
        }

        return resultList;
    }

    /**
     * Same result as the one-argument form; the bus and SqlInfo are not read.
     */
    @Override
    public List<Map> doResult(DataMsgBus dataMsgBus, SqlInfo sqlInfo, List<Map> resultList) {

        if (resultList != null && resultList.size() > 0) {

            Map map = resultList.get(resultList.size() - 1);

            Map beforePlugin = new HashMap();
            beforePlugin.put("iNumber", new Short(Integer.valueOf(resultList.size() + 1).shortValue()));
            beforePlugin.put("cBeginEndDay", Short.toString((Short) map.get("iTotalDay")) + "天以上");
            resultList.add(beforePlugin);
        }

        return resultList;
    }

}
