/*
 * Validates a record-voucher action for advance-offset documents before it runs or is submitted.
 * Checking applies only when the bus's cVouTypeName is 预付冲应付 or 预收冲应收. For those documents, the AP
 * or AR advance-balance setting from VoucherUtil decides whether the action may proceed. When it
 * may not, the configured action reports the message or throws.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.MsgException;

public class AdvBalanceApValidPlugin extends Plugin implements IBeforeAction, SubmitListener {

    /**
     * A configured value takes precedence over the bus's "cFlag" in doBeforeAction.
     */
    private String cSubSysCode = null;
    /**
     * Recognised values are sendMsg, alert and throw, and only throw is matched ignoring case. Any
     * other value, or null, makes a failed check return false silently.
     */
    private String action      = null;

    public void setValue(String key, String value) {
        if ("cSubSysCode".equals(key)) {
            cSubSysCode = value;
        }
        else if ("action".equals(key)) {
            action = value;
        }
    }

    public boolean doBeforeAction(DataMsgBus param) {
        // This local variable shadows the field for the rest of the method.
        String cSubSysCode = this.cSubSysCode != null ? this.cSubSysCode : param.getString("cFlag");
        // Documents of other types pass without checking.
        if (!isValid(param)) {
            return true;
        }
        if ("AP".equals(cSubSysCode)) {
            if (VoucherUtil.isAdvBalanceApVoucherRecordVoucher()) {
                return true;
            }
            else {
                CodeException ce = new CodeException("ap.voucher.AdvBalanceAp", new String[0]);
                return action(ce, param);
            }
        }
        else if ("AR".equals(cSubSysCode)) {
            if (VoucherUtil.isAdvBalanceArVoucherRecordVoucher()) {
                return true;
            }
            else {
                CodeException ce = new CodeException("ar.voucher.AdvBalanceAr", new String[0]);
                return action(ce, param);
            }
        }
        // A subsystem other than AP or AR blocks the action, without any message.
        return false;
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // The submit path reuses the same check; a false result cancels the submit through
        // setReturn(false).
        if (!this.doBeforeAction(bus)) {
            form.setReturn(false);
        }
    }

    /**
     * Turns the exception's message into the configured reaction: sendMsg posts it to the bus
     * under "msg", alert shows it on the form, and throw raises MsgException. Every path that does
     * not throw returns false.
     */
    private boolean action(CodeException ce, DataMsgBus param) {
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

    private boolean isValid(DataMsgBus param) {
        // 非预收冲应收、非预付冲应付单据类型不执行校验
        String cVouTypeName = param.getString("cVouTypeName");
        if (!"预付冲应付".equals(cVouTypeName) && !"预收冲应收".equals(cVouTypeName)) { return false; }
        return true;
    }

}
