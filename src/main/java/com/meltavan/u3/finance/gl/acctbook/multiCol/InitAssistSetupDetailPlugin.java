/*
 * Prepares the assist query card when it opens, and a title passed on the bus replaces the form
 * title. On the load action, it first lets LoadAssitMulColPlugin fill the card. It then narrows
 * the account list to the chosen account and offers that account's assist item types. On any other
 * action, it lists each account that has account lines, filtered by data rights.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.List;
import java.util.Map;

/**
 * 描述：辅助核算简易查询卡片，初始化辅助核算项和类型
 * 
 */
public class InitAssistSetupDetailPlugin extends SqlPlugin implements FormCreateListener {

	@Override
	public void setValue(String key, String value) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus dataMsgBus) {
		String formTitle = dataMsgBus.getString("formTitle");
		if (StringUtil.isNotBlank(formTitle)) {
			form.setFormTitle(formTitle);
		}
		String action = dataMsgBus.getCurrentAction();
		if ("load".equals(action)) {
			// The plugin is created and called directly here, so setValue is never called on this
			// instance.
			LoadAssitMulColPlugin load = new LoadAssitMulColPlugin();
			load.doSubmitAction(form, dataMsgBus);
			String cAcctGUID = dataMsgBus.getString("cAcctGUID");
			List<Map<String, Object>> list = this.getDbService().getListResult(
					"select cGUID code,'['+cCode+']'+cName name from gl_account where cGUID=?", new Object[] { cAcctGUID });
			form.updateWidgetLocalData("cAcctGUID", list);
			List<Map<String, Object>> acctItemTypeList = this.getDbService().getListResult(
					"select acctItemType code,assistAcctName name from v_GL_AB_AssistAcctInfo where cGUID=?",
					new Object[] { cAcctGUID });
			form.updateWidgetLocalData("cAcctItemTypeGUID", acctItemTypeList);
		} else {
			// Each account appears once, however many lines it has, shown as [code]name and
			// ordered by code; cGUID is returned twice, as cAcctGUID and as the option code.
			String sql = "select top 999999999 cGUID cAcctGUID,cGUID code,'['+cCode+']'+cName name from (select distinct at.cGUID,at.cCode,at.cName "
					+ "from GL_AccountLine al inner join GL_Account at on al.cAcctGUID = at.cGUID) t order by cCode";
			sql=RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(sql);
			List<Map<String, Object>> list = this.getDbService().getListResult(sql);
			form.updateWidgetLocalData("cAcctGUID", list);
		}

	}

}
