/*
 * Prepares each age-bracket row before it is saved. A row whose iTotalDay is missing, null or
 * blank makes the hook return false. Otherwise the row gets a generated cGUID and the iNewFlag
 * marker when it lacks a key. It gets iStatus 1 when that key is absent, and it always gets the
 * bus's cFlag.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CheckAgeBeforeSaveLinePlugin implements IBeforeEach {

    @Override
    public boolean doBeforeEach(DataMsgBus dataMsgBus, Map map) {

        // Whitespace-only values count as blank because of the trim.
        if (!map.containsKey("iTotalDay") || map.get("iTotalDay") == null || map.get("iTotalDay").toString().trim().equals("")) {
            return false;
        }

        if (!map.containsKey("cGUID") || StringUtils.isBlank((String) map.get("cGUID"))) {
            map.put("cGUID", SimpleKey.getInstance().genKey());
            // iNewFlag lets the after-save step find the rows whose keys must be sent back to the
            // grid.
            map.put("iNewFlag", 1);
        }

        // Only an absent key gets the default; an iStatus present with a null value is kept.
        if (!map.containsKey("iStatus")) {
            map.put("iStatus", 1);
        }
        map.put("cFlag", dataMsgBus.getString("cFlag"));

        return true;

    }

}
