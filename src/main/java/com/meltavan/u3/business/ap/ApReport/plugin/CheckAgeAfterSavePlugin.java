/*
 * After a save, writes the key of each newly added "gridZlqj" row back to its grid row on the
 * page. Rows carrying iNewFlag, the marker CheckAgeBeforeSaveLinePlugin sets when it generates a
 * cGUID, each get a row update holding only cGUID, addressed by GRID_ROWID. The command is sent
 * even when the grid list is absent, and then it carries no updates.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckAgeAfterSavePlugin implements SubmitListener {

    @Override
    public void doSubmitAction(AbstractForm originForm, DataMsgBus dataMsgBus) {

        GridCommand gc = new GridCommand("gridZlqj");
        List<Map> gridList = (List<Map>) dataMsgBus.getValue("gridZlqj");
        if (gridList != null) {
            for (Map map : gridList) {
                if (map.containsKey("iNewFlag")) {
                    Map newRow = new HashMap();
                    newRow.put("cGUID", (String) map.get("cGUID"));
                    gc.updateRow(map.get("GRID_ROWID").toString(), newRow);
                }
            }
        }

        originForm.sendCommand(gc);

    }

}
