/*
 * On submit, takes the account key passed down from the calling page and loads that account's
 * auxiliary item rows. Each row carries a field name and a type name, blank code bounds and the
 * type flag '1'. It also resolves a currency key, preferring the account's own currency and
 * otherwise the currency flagged iNative=1. Both results go back to the caller in one map, under
 * assList and currency.
 */
package com.meltavan.u3.gl.pz.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 核算项目弹窗插件
 * 
 * 这类插件主要指的是请求页面与弹窗页面有关联关系
 * 
 **/
public class AcctXXPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String fieldName, String value) {
	}
	public void doSubmitAction(AbstractForm abstractForm , DataMsgBus msgBus) {
		// 打开弹出窗口时 , 会在窗口上方传下来一些数据 ,可以拿来用
		String cguid = msgBus.getValue("cacctguid").toString();
		//getListResult : 返回一个list
		List list = getDbService().getListResult("select cIDFieldName as cHsxmFName,'' as cHxsmCode,'' as cHsxmCodeTo,cAcctItemTypeName as cHsxmlx,'1' as assisttype from v_gl_accountline where cacctGUID=?", new Object[] {cguid});
		// The result map is what setReturn hands back to the page that opened the popup.
		Map result = new HashMap();
		result.put("assList", list);
		Map map = getDbService().getOneRecorder("select cCurGUID from gl_account where cGUID=?", new Object[] {cguid});
		
		String cCurGUID = "";
		
		// An account with no currency of its own falls back to the native currency in the next
		// branch.
		if (map.get("cCurGUID") != null) {
			cCurGUID = map.get("cCurGUID").toString();
		} else {
			// The query has no parameters, so the empty argument array is passed just to fill the
			// signature.
			map = getDbService().getOneRecorder("select cGUID from gl_currency where iNative=1", new Object[] {});
			cCurGUID = map.get("cGUID").toString();
		}
		result.put("currency", cCurGUID);
		abstractForm.setReturn(result);
		
	}

}
