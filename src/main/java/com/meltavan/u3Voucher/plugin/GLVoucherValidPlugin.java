/*
 * Checks whether a bill, identified by the bus field keyField, already has a voucher link in the
 * u3_voucher.relationMain query. It then passes or fails according to howPassed. On failure,
 * action picks a message from type and howPassed, then either sends it to the bus, shows it on the
 * form, or throws it; for any other action it just returns false. doSubmitAction reports the
 * check's result to the form.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.MsgException;

import java.util.List;

/**
 * 凭证校验</br>
 * type:exist-校验某记录是否生成了凭证,available-校验某张单据是否生成了有效的凭证 </br>
 * action:sendMsg,alert,throw,直接返回false</br>
 * keyField: 校验字段</br>
 * howPassed: 结果</br>
 * 
 */
public class GLVoucherValidPlugin extends Plugin implements IBeforeAction, SubmitListener {
    private static String NOT_EXIST = "该单据未生成凭证！";
    private static String EXIST = "该单据已生成了凭证！";
    private static String NOT_AVAILABLE = "该单据未生成有效的凭证！";
    private static String AVAILABLE = "该单据已生成了有效的凭证！";
    /**
     * Defaults check for an existing link and pass only when none exists. For example, a bill that
     * already has a voucher fails with the already-generated message sent to the bus.
     */
    private String type = "exist";
    private String action = "sendMsg";
    private String keyField = "cGUID";
    private String howPassed = "noExist";

    public void setValue(String key, String value) {
        if ("type".equals(key))
            this.type = value;
        else if ("action".equals(key))
            this.action = value;
        else if ("keyField".equals(key))
            this.keyField = value;
        else if ("howPassed".equals(key))
            howPassed = value;
    }

    public boolean doBeforeAction(DataMsgBus bus) {
        String id = (String)bus.getString(keyField);
        // Only type exist turns a found link into true; any other type leaves the flag false.
        boolean if_Exist = false;
        if (isExistInRelationMain(id)) {
            if ("exist".equals(type)) {
                if_Exist = true;
            } else if ("available".equals(type)) {}
        }
        if (this.isPassed(if_Exist))
            return true;
        // On failure the plugin returns false unless action is throw, in which case a MsgException
        // ends the call instead.
        return this.action(bus);
    }

    /**
     * 是否存在
     * 
     * @param cGUID
     * @return boolean
     */
    public boolean isExistInRelationMain(String cGUID) {
        // A missing key counts as no link, with no query run.
        if (cGUID == null) return false;
        DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
        List list = dbSvr.queryForList("u3_voucher.relationMain", new Object[] {cGUID});
        if (list != null && !list.isEmpty())
            return true;
        return false;
    }

    private boolean isPassed(boolean x) {
        // With noExist, passing requires no link; any other howPassed requires a link.
        if ("noExist".equals(howPassed))
            return !x;
        else
            return x;
    }

    private String sendMsg() {
        // The message explains why the check failed. Under noExist a failure means a voucher was
        // found, so the already-generated text is used; otherwise the not-generated text is used.
        if ("noExist".equals(howPassed)) {
            if ("exist".equals(type))
                return EXIST;
            else
                return AVAILABLE;
        } else {
            if ("exist".equals(type))
                return NOT_EXIST;
            else
                return NOT_AVAILABLE;
        }
    }

    private boolean action(DataMsgBus bus) {
        String msg = this.sendMsg();
        if ("sendMsg".equals(action))
            bus.send("msg", msg);
        else if ("alert".equals(action))
            bus.getForm().sendMessage(msg);
        else if ("throw".equalsIgnoreCase(action))
            throw new MsgException(msg);
        return false;
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        if (this.doBeforeAction(bus)) {
            form.setReturn(true);
        } else
            form.setReturn(false);
    }
}
