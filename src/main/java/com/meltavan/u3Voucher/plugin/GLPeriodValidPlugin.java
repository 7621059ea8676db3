/*
 * Blocks voucher creation when the general ledger's current period is ahead of the configured
 * sub-system's current period. doBeforeAction reads both current periods through
 * ApUtil.getCurPeriod and compares them as integers, and doSubmitAction returns that check's
 * result to the form. cSubSysCode must be set through setValue first.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Map;

/**
 * 期间验证</br>
 * GL当前期间大于相应子账当前期间时不能生成凭证 </br>
 * 
 */
public class GLPeriodValidPlugin extends Plugin implements IBeforeAction, SubmitListener {
    private String cSubSysCode;

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        boolean b = this.doBeforeAction(bus);
        form.setReturn(b);
    }
    
    public void setValue(String key, String value) {
        if("cSubSysCode".equals(key))
            cSubSysCode = value.trim();
    }

    public boolean doBeforeAction(DataMsgBus bus) {
        boolean rst = true;
        Map glPeriod = ApUtil.getCurPeriod("GL");
        // iPeriod is expected as a numeric string; anything else makes Integer.valueOf throw.
        Integer iGLPeriod = Integer.valueOf((String)glPeriod.get("iPeriod"));
        Map curPeriod = ApUtil.getCurPeriod(cSubSysCode);
        Integer iPeriod = Integer.valueOf((String)curPeriod.get("iPeriod"));
        // Only a strictly greater GL period fails. For example, GL period 5 against sub-system
        // period 4 returns false with a message, while equal periods pass.
        if(iGLPeriod.intValue() > iPeriod.intValue()){
            bus.send("msg", "总账当前期间大于应收（应付）系统当前期间，不能生成凭证.");
            rst = false;
        }
        return rst;
    }

}
