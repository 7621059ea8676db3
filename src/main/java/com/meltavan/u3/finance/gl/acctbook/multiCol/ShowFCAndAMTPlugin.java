/*
 * Enables or disables a multi-column book's display options from its stored set. Foreign currency
 * depends on the set's currency, the two analysis options on its analysis method, and quantity on
 * a count over its lines. A null cMulColGUID leaves the form untouched.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.Map;

public class ShowFCAndAMTPlugin extends SqlPlugin implements SubmitListener{
	@Override
	public void setValue(String attr, String val) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String mulColGUID = dataMsgBus.getString("cMulColGUID");
		if(mulColGUID!=null){
			Map<String, Object> setMap = getDbService().getOneRecorder("select cCurGUID,iAnalyMethod from GL_MulColAcctBookSet where cGUID = ? ",mulColGUID);
			String curGUID = (String) setMap.get("cCurGUID");
			// Foreign currency is enabled only when the set has a currency and Util.isNative
			// returns non-null for it; in every other case showFC is reset to false and disabled.
			if(StringUtil.isNotBlank(curGUID)){
				if(Util.isNative(curGUID)!=null){
					form.executeJs("PT.wid('showFC').setDisabled(false);");
				}else{
					form.updateWidgetValue("showFC", "false");
					form.executeJs("PT.wid('showFC').setDisabled(true);");
				}
			}else{
				form.updateWidgetValue("showFC", "false");
				form.executeJs("PT.wid('showFC').setDisabled(true);");
			}
			// iAnalyMethod must be non-null; "1" enables both options, and anything else clears
			// and disables them.
			String analyMethod = setMap.get("iAnalyMethod").toString();
			if("1".equals(analyMethod)){
				form.executeJs("PT.wid('xsjdfs').setDisabled(false);PT.wid('noHappenNoShow').setDisabled(false);");
			}else{
				form.updateWidgetValue("xsjdfs", "false");
				form.updateWidgetValue("noHappenNoShow", "false");
				form.executeJs("PT.wid('xsjdfs').setDisabled(true);PT.wid('noHappenNoShow').setDisabled(true);");
			}
			// Counts non-null cUomGUID values over the set's lines joined to their accounts; for
			// example, "3" enables showQTY, while "0" or a null result disables and clears it.
			String counts = getDbService().getStringResult("select count(cUomGUID) from GL_MulColAcctBookSetLine m left join gl_account a on m.cAcctGUID = a.cGUID where m.cMulColAcctBookGUID like ?",mulColGUID);

			if(counts!=null&&Integer.parseInt(counts)>0){
				form.executeJs("PT.wid('showQTY').setDisabled(false);");
			}else{
				form.executeJs("PT.wid('showQTY').setDisabled(true);");
				form.updateWidgetValue("showQTY", "false");
			}
		}
	}

}
