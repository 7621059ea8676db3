/*
 * On account selection, reloads the currency dropdown from the select_bz query and picks its
 * value, then enables the showUP switch only when the account has a unit of measure.
 */
package com.meltavan.u3.finance.gl.acctbook.assistitem;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择科目后更新币种下拉框及单价显示开关
 * 
 */
public class UpdateAcctPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String nodeName, String value) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msgBus) {
		String acctCode = msgBus.getString("cAcctCode");
		if (StringUtil.isNotBlank(acctCode)) {// 选择了科目
			List<Map> list = getDbService().queryForList(
					"finance_gl_acctbook_assist_search.select_bz", msgBus);
	
			form.updateWidgetLocalData("cCurGUID", list);

			String cCurGUID_ = msgBus.getString("cCurGUID_");
			if (StringUtil.isBlank(cCurGUID_))
				cCurGUID_ = list.get(0).get("code").toString();

			form.updateWidgetValue("cCurGUID", cCurGUID_);
		} else {
			form.updateWidgetLocalData("cCurGUID", new ArrayList<Map>());
		}
		// Runs whether or not an account was chosen; when the account has no unit, showUP is set
		// to false before it is disabled.
		String cUomGUID = getDbService().getStringResult(
				"select cUomGUID from gl_account where cCode=?",
				new Object[] { acctCode });
		if (cUomGUID != null) {
			form.executeJs("w('showUP').setDisabled(false);");
		}else{
			form.updateWidgetValue("showUP", false, msgBus);
			form.executeJs("w('showUP').setDisabled(true);");
		}

	}

}
