/*
 * Returns, as the form's result, the balance direction, parent, leaf flag and level of the account
 * whose GUID is on the bus as lineacctguid, together with the GUID, code and name of its currency.
 * The left join keeps the account row even when no currency matches.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 描述：多栏账设置模块，获取选择的子科目的币种信息
 * 
 */
public class GetLineAcctCurGUID extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String cAcctGUID = dataMsgBus.getString("lineacctguid");
		Map<String, Object> accountInfo = this.getDbService().getOneRecorder(
				"select iBalanceDir,cParentID,iLeaf,iLevel,cur.cGUID cCurGUID,cur.cCode cCurCode,cur.cName cCurName "
						+ "from gl_account at left join gl_currency cur on at.cCurGUID=cur.cGUID where at.cGUID=?",
				new Object[] { cAcctGUID });
		form.setReturn(accountInfo);

	}
	
}
