/*
 * Fills the filter form's account and currency widgets when the form is created. With action
 * "load" and a cAcctGUID on the bus, it first runs LoadAcctMulColPlugin's submit action. It then
 * offers only that account and, if one is given, a single account level. Otherwise it lists the
 * accounts returned by the getMulColAccount query after data-right filtering, along with the
 * native currencies.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：在创建过滤器时,默认根据科目加载该科目下所有的多栏账
 * 
 */
public class FilterCreatePlugin extends SqlPlugin implements
		FormCreateListener {

	/**
	 * Does nothing, because this plugin uses no key-value settings.
	 */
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
		// The returned value is discarded.
		Util.isTx(dataMsgBus);
		String action = dataMsgBus.getCurrentAction();
		String cAcctGUID = dataMsgBus.getString("cAcctGUID");
		if ("load".equals(action) && StringUtil.isNotBlank(cAcctGUID)) {
			LoadAcctMulColPlugin load = new LoadAcctMulColPlugin();
			load.doSubmitAction(form, dataMsgBus);
			// Builds the display name as "[code] name" using SQL Server '+' concatenation, with
			// the account GUID as the code.
			List<Map<String, Object>> list = this.getDbService().getListResult(
					"select t.cGUID code,'['+t.cCode+'] '+t.cName name from gl_account t where t.cGUID=?",
					new Object[] { cAcctGUID });
			String iAccttoLevel = dataMsgBus.getString("iAccttoLevel");
			if (StringUtil.isNotBlank(iAccttoLevel)) {
				List<Map<String, Object>> LevelList = new ArrayList<Map<String, Object>>();
				Map<String, Object> map = new HashMap<String, Object>();
				// A value such as "2" gives code "2" and name "2级", which is the only entry in the
				// level dropdown.
				map.put("code", iAccttoLevel);
				map.put("name", iAccttoLevel + "级");
				LevelList.add(map);
				form.updateWidgetLocalData("iAccttoLevel", LevelList);
			}
			form.updateWidgetLocalData("cAcctGUID", list);
		} else {
			Eso eso = this.createSqlWithId("finance_gl_acctbook_mulcolnew.getMulColAccount").getEso(dataMsgBus);
			eso = RightConstructSqlPlugin.getInstance().getDataRightSqlByEso(eso);
			List<Map<String, Object>> list = this.getDbService().executeQuery(eso);
			List<Map<String, Object>> curList = this.getDbService().queryForList("finance_gl_acctbook_mulcolnew.getNativeCur", dataMsgBus);
			// The first currency row gets choose "1" before the list is sent to curgrid.
			curList.get(0).put("choose", "1");
			form.updateWidgetLocalData("cAcctGUID", list);
			form.updateWidgetValue("curgrid", curList, dataMsgBus);
		}

	}
}
