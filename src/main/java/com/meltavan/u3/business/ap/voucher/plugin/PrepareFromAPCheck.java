/*
 * Dispatches voucher preparation for check documents. It reads cGUID and cVouTypeName from the
 * parameters, loads the detail rows from V_APCheck_full, and places sysName and cGUID on the bus.
 * It then delegates to the PrepareForAPCheck plugin registered under cVouTypeName. Plugins arrive
 * through mountPlugin and are keyed by their getName.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.apcheck.plugin.PrepareForAPCheck;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.busutil.MsgException;
import com.meltavan.u3Voucher.plugin.PrepareVoucher;
import com.meltavan.u3Voucher.util.CollectionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrepareFromAPCheck extends Plugin implements PrepareVoucher, ExtendPoint {

    private static Log                      log                  = LogFactory.getLog(PrepareFromAPCheck.class);
    /**
     * Maps a plugin name to its plugin; a later plugin with the same name replaces the earlier
     * one.
     */
    private Map<String, PrepareForAPCheck> prepareForAPCheck = new HashMap<String, PrepareForAPCheck>();

    public void setValue(String key, String value) {

    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> doPrepareVoucher(Map param, DataMsgBus bus) {
        String cGUID = CollectionUtil.getString(param, "cGUID");
        String cVouTypeName = CollectionUtil.getString(param, "cVouTypeName");

        // A missing cGUID or cVouTypeName returns null instead of throwing, and is logged only at
        // debug level.
        if (cGUID == null) {
            log.debug("cGUID is null!");
            return null;
        }

        if (cVouTypeName == null) {
            log.debug("cVouTypeName is null!");
            return null;
        }
        // Loads the rows whose cCode equals the given cGUID; no rows raises ap.voucher.noExist.
        List<Map> detail = ApUtil.loadDetail("V_APCheck_full", new String[] { "cCode" }, new Object[] { cGUID });
        if (detail == null || detail.isEmpty()) { throw new CodeException("ap.voucher.noExist", new String[0]); }
        // Must run before delegation, because PrepareForApBalanceAr reads "sysName" and "cGUID"
        // from the bus.
        bus.send("sysName", param.get("SYSNAME"));
        bus.send("cGUID", param.get("cGUID"));

        PrepareForAPCheck plg = getPrepareForAPCheck(cVouTypeName);
        // An unregistered type fails with a message naming the type followed by 核销单.
        if (plg == null) { throw new MsgException("\"" + cVouTypeName + "核销单\"的数据处理类未配置！"); }
        return plg.doPrepareAPCheck(detail, bus);
    }

    public String getName() {
        return this.getDesp();
    }

    public void setName(String name) {
        this.setDesp(name);
    }

    @SuppressWarnings("unchecked")
    public void mountPlugin(Object plugin) {
        // Objects that are not PrepareForAPCheck are ignored.
        if (plugin instanceof PrepareForAPCheck) {
            PrepareForAPCheck p = (PrepareForAPCheck) plugin;
            this.prepareForAPCheck.put(p.getName(), p);
        }
    }

    protected PrepareForAPCheck getPrepareForAPCheck(String cVouTypeName) {
        return prepareForAPCheck.get(cVouTypeName);
    }

}
