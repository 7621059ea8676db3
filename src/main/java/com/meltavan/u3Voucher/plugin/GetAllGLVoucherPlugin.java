/*
 * Returns to the form a comma-separated list of every voucher main ID linked to the bill whose
 * cGUID is on the bus. The u3_voucher.getAllVoucher query receives the same cGUID three times and
 * each row's cDMainID is joined in row order. If there is no cGUID, no rows, or a null ID in the
 * first row, the return value is an empty string.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

/**
 * 获取所有凭证</br>
 * 
 */
public class GetAllGLVoucherPlugin extends Plugin implements SubmitListener {

    public GetAllGLVoucherPlugin() {
    }

    public void setValue(String key, String value) {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        StringBuffer ids = new StringBuffer("");
        String billCGUID = (String)bus.getString("cGUID");
        if (billCGUID != null) {
            List<Map> voucherList = DbSvr.getDbService(null).queryForList("u3_voucher.getAllVoucher", new Object[] {billCGUID,billCGUID,billCGUID});
            // Only the first row's cDMainID is checked for null; the rows after it are appended
            // without a check.
            if (voucherList != null && voucherList.isEmpty() == false&&voucherList.get(0).get("cDMainID")!=null) {
            	ids=new StringBuffer(voucherList.get(0).get("cDMainID").toString());
                // Rows with IDs a, b and c produce the string a,b,c.
                for (int i = 1; i < voucherList.size(); i++) {
                    ids = ids.append("," + voucherList.get(i).get("cDMainID").toString());
                }
            }
        }
        form.setReturn(ids.toString());
    }

}
