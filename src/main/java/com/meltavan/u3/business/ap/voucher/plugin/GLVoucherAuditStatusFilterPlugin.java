/*
 * Produces an SQL filter fragment on GL_Voucher.iAuditStatus, with the value left as a
 * {GL_Voucher.iAuditStatus} placeholder for substitution.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.plugin.CustomFilterPlugin;

public class GLVoucherAuditStatusFilterPlugin extends Plugin implements CustomFilterPlugin {
    public void setValue(String key, String value) {
    }

    public String doFilter(DataMsgBus dataMsgBus) {
        Object iAuditStatus = dataMsgBus.getValue("GL_Voucher.iAuditStatus");
        // With no value on the bus, no condition is added.
        if (iAuditStatus == null) {
            return "";
        }

        // Only the String "1" takes this branch. Any other value adds "or … is null", so vouchers
        // with no audit status also match.
        if( iAuditStatus.equals("1") ){
            return "(GL_Voucher.iAuditStatus={GL_Voucher.iAuditStatus})";
        }else{
            return "(GL_Voucher.iAuditStatus={GL_Voucher.iAuditStatus} or GL_Voucher.iAuditStatus is null)";
        }
    }

    /**
     * Declares the single bus property the fragment reads.
     */
    public String[] usedProperties() {
        return new String[]{
            "GL_Voucher.iAuditStatus"
        };
    }
}
