/*
 * Returns to the form the voucher main ID linked to the bill whose cGUID is on the bus, taken from
 * the first row of the u3_voucher.relationMain query. If there is no cGUID, no row, or the ID is
 * null, it returns null.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 获取凭证</br>
 * 
 */
public class GetGLVoucherPlugin extends Plugin implements SubmitListener {

    public void setValue(String key, String value) {

    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        String id = null;
        String cGUID = bus.getString("cGUID");
        if (cGUID != null) {
            DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
            List<Map> voucherList = dbSvr.queryForList("u3_voucher.relationMain", new Object[] {cGUID});
            if (voucherList != null && voucherList.isEmpty() == false&&voucherList.get(0).get("cDMainID")!=null) {
                id = voucherList.get(0).get("cDMainID").toString();
            }
        }
        form.setReturn(id);
    }
}
