/*
 * Blocks an action when audit control is on and the configured query finds no qualifying rows. The
 * audit setting is the realvalue of the first row from the AP or AR audit-control query, and only
 * "n" turns control off. A missing setting row is an error rather than being treated as off. The
 * static isAuditControl applies the same rule for BeforeFirstQueryPlugin.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.MsgException;

import java.util.List;
import java.util.Map;

public class AuditControlValidPlugin extends Plugin implements IBeforeAction, SubmitListener {

    /**
     * "AP" selects the AP queries and error codes; any other value, including the default "",
     * selects the AR ones.
     */
    private String cSubSysCode  = "";
    /**
     * This named query is run with the bus as its parameters, and the check passes only if it
     * returns at least one row.
     */
    private String auditedSqlid = "";
    /**
     * Becomes the only argument of the voucher.AuditControl message.
     */
    private String billType     = "单据";
    private String action       = "sendMsg";

    /**
     * Keys are matched ignoring case; unknown keys are ignored.
     */
    public void setValue(String key, String value) {
        if ("cSubSysCode".equalsIgnoreCase(key)) {
            this.cSubSysCode = value;
        }
        else if ("auditedSqlid".equalsIgnoreCase(key)) {
            this.auditedSqlid = value;
        }
        else if ("billType".equalsIgnoreCase(key)) {
            this.billType = value;
        }
        else if ("action".equalsIgnoreCase(key)) {
            this.action = value;
        }
    }

    public boolean doBeforeAction(DataMsgBus param) {
        DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

        Map audit = dbSvr.queryFirstRow("AP".equals(cSubSysCode) ? "u3_arap_voucher.APAuditControl"
                : "u3_arap_voucher.ARAuditControl", new Object[0]);
        // Throws voucher.NoAPAuditControl or voucher.NoARAuditControl instead of assuming that
        // control is off.
        if (audit == null) {
            String errCode = "AP".equals(cSubSysCode) ? "voucher.NoAPAuditControl" : "voucher.NoARAuditControl";
            throw new CodeException(errCode, new String[0]);
        }

        // Only the exact string "n" disables control; any other realvalue, including null, counts
        // as enabled.
        if ("n".equals(audit.get("realvalue"))) { return true; }

        List list = dbSvr.queryForList(auditedSqlid, param);
        // A null or empty result triggers the configured reaction.
        if (list == null || list.isEmpty()) { return action(param); }
        return true;
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        if (!this.doBeforeAction(bus)) {
            form.setReturn(false);
        }
    }

    private boolean action(DataMsgBus param) {
        // With the default billType, the message is formatted with "单据".
        CodeException ce = new CodeException("voucher.AuditControl", new String[] { billType });
        String msg = ce.getMessage();
        if ("sendMsg".equals(action)) {
            // 消息池
            param.send("msg", msg);
            return false;
        }
        else if ("alert".equals(action)) {
            // alert
            param.getForm().sendMessage(msg);
            return false;
        }
        else if ("throw".equalsIgnoreCase(action)) {
            throw new MsgException(msg);
        }
        return false;
    }

    /**
     * 是否启用了审核控制
     *
     * @return true-启用了审核控制 false-未启用审核
     */
    public static boolean isAuditControl(String cSubSysCode) {
        DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
        Map audit = dbSvr.queryFirstRow("AP".equals(cSubSysCode) ? "u3_arap_voucher.APAuditControl"
                : "u3_arap_voucher.ARAuditControl", new Object[0]);
        if (audit == null) {
            String errCode = "AP".equals(cSubSysCode) ? "voucher.NoAPAuditControl" : "voucher.NoARAuditControl";
            throw new CodeException(errCode, new String[0]);
        }

        // Mirrors doBeforeAction: only "n" yields false, and a missing setting throws.
        if ("n".equals(audit.get("realvalue"))) { return false; }
        return true;
    }

}
