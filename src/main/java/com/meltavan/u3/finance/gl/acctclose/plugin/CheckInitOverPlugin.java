/*
 * Refuses the submit unless the SQL from getSql finds a row for the subsystem code. The code is
 * "TX" when the bus carries a non-empty PT_CONTROL_SEC and "GL" otherwise, and each code has its
 * own message.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

/**
 * 总账初始化结束校验，PT_CONTROL_SEC不为空时按TX子系统校验
 * */
public class CheckInitOverPlugin  extends CommonSqlPlugin implements SubmitListener{

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String sql = getSql();
		String subSysCode = "GL";
		// IsNull maps a missing value to "", so a missing PT_CONTROL_SEC keeps "GL".
		if(!AcctUtil.IsNull(bus.getString("PT_CONTROL_SEC")).equals("")){
			subSysCode = "TX";
		}
		if(!getDm().checkExist(sql,new Object[]{subSysCode})){
			if(subSysCode.equals("TX")){
				throw new CodeException("finance_gl_acctclose_10_TX");
			}else{
				throw new CodeException("finance_gl_acctclose_10");
			}
		}
		
	}

}
