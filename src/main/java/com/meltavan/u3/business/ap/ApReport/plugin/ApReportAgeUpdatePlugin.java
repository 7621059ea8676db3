/*
 * Saves the age-bracket rows that a form submits into GL_CheckAge. Pairs stored by setValue go
 * onto the bus first, and each grid row's fields are then sent over them. On submit, each
 * "grid_setage" row that has a cGUID is updated through a templated SQL statement. A row without
 * one gets a newly generated key and is inserted through NameMappingInsertPlugin. save runs the
 * insert path for every "gridZlqj" row and always sets iGLFlag to 1.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.bill.NameMappingInsertPlugin;
import com.meltavan.platform.bill.NameMappingUpdatePlugin;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApReportAgeUpdatePlugin extends Plugin implements SubmitListener {

    /**
     * Pairs given through setValue; they are sent to the bus at the start of a submit so they sit
     * under each row's values.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    public void setValue(String key, String value) {

        map.put(key, value);
    }

    public void doSubmitAction(final AbstractForm originForm, final DataMsgBus dataMsgBus) {

        dataMsgBus.sendout(map);
        DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

        List<Map> mapList = (List<Map>) dataMsgBus.getValue("grid_setage");
        // The {name} placeholders are resolved from the bus by getEso, so the row must be on the
        // bus before execution; iGLFlag is always written as 1.
        String sql = "Update GL_CheckAge set iNumber={iNumber},iTotalDay={iTotalDay},cBeginEndDay={cBeginEndDay},iStatus={iStatus},iGLFlag=1 where cGUID={cGUID}";
        for (Map<String, Object> map2 : mapList) {
            // Puts the current row's fields on the bus so the cGUID check and the SQL below read
            // this row.
            dataMsgBus.sendout(map2);

            if (dataMsgBus.getValue("cGUID") != null) {
                dbSvr.execute(new SqlInfo(sql).getEso(dataMsgBus));
            } else {
                // A row with no cGUID counts as new: a key is generated and put on the bus before
                // the insert so the new record is stored under it.
                dataMsgBus.send("cGUID", SimpleKey.getInstance().genKey().toString());
                NameMappingInsertPlugin nmp = new NameMappingInsertPlugin();
                nmp.setTable("GL_CheckAge");
                nmp.doSubmitInTransaction(originForm, dataMsgBus);
            }

        }

    }

    public void save(final AbstractForm originForm, final DataMsgBus dataMsgBus) {

        List<Map> listMap = (List<Map>) dataMsgBus.getValue("gridZlqj");

        for (Map<String, Object> map2 : listMap) {
            dataMsgBus.sendout(map2);

            // save inserts every row; a key is generated only when the row has none, and an
            // existing cGUID is inserted as it stands.
            if (dataMsgBus.getValue("cGUID") == null) {
                dataMsgBus.send("cGUID", SimpleKey.getInstance().genKey().toString());
            }

            dataMsgBus.send("iGLFlag", 1);
            NameMappingInsertPlugin insr = new NameMappingInsertPlugin();
            insr.setTable("GL_CheckAge");
            insr.doSubmitInTransaction(originForm, dataMsgBus);

        }
    }

    private void update(final AbstractForm originForm, final DataMsgBus dataMsgBus) {

        NameMappingUpdatePlugin nu = new NameMappingUpdatePlugin();
        String[] fillist = new String[] { "iNumber", "iTotalDay", "cBeginEndDay", "iStatus" };

        nu.setMainKeyFields(new String[] { "cGUID" });
        nu.setMainUpdateFields(fillist);
        nu.setTable("GL_CheckAge");

        nu.doSubmitInTransaction(originForm, dataMsgBus);
    }

}
