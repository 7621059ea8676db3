/*
 * Blocks use of a write-off form until the setup it depends on is complete, stopping at the first
 * failed check. On form finance_gl_ac_wlywhx it requires the GL_Param_UseCussent preference to be
 * "y" and the initVer query to return a row; every form then needs a row from accountVer. A
 * failure shows its message and switches the form to the initialize state.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;

/**
 * 核销初始化验证
 * 
 */
public class AcctCheckVerifyPlugin extends SqlPlugin implements SubmitListener {

	private SqlInfo siInitVer,siAccountVer;

	public void setValue(String key, String value) {
		if ("initVer".equals(key)) {
			siInitVer = createSqlWithId(value);
		} else if("accountVer".equals(key)) {
			siAccountVer = createSqlWithId(value);
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dataBus) {
		
		String msg = null;
		DbSvr sql = getDbService();
			
		if (form.getId().equals("finance_gl_ac_wlywhx")){
			String cUseCussent=Prefer.get("GL_Param_UseCussent");
			if (!cUseCussent.equals("y")){
				msg = "您未启用往来核销，如需启用请修改系统参数设置。";
			}else{
				List list = null;
				list = sql.executeQuery(siInitVer.getEso(dataBus));
				if (list == null || list.isEmpty()) {
					msg = "进行往来核销前，请您先完成总账系统初始化。";
				}
			}
		}
		
		// The account check runs only when the earlier checks passed, so at most one message is
		// shown.
		if (msg==null){
			List list = null;
			list = sql.executeQuery(siAccountVer.getEso(dataBus));
			if (list == null || list.isEmpty()) {
				msg = "请您先完成往来科目初始化。";
			}
		}
		
		if (msg != null) {
			form.sendMessage(msg);
			form.setStateToShow("initialize");
		}

	}

}
