/*
 * Records a batch by building voucher XML from the whole list and storing it in the session under
 * importPZXML. When a script is configured, it is sent to the page as a JavaScript command.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.u3Voucher.util.VoucherXmlGen;

import java.util.List;
import java.util.Map;

/**
 * 批量凭证记账
 */
public class XmlBatchRecordVouchersAdaptor extends Plugin implements
		RecordVoucherAdaptor {
	private String script = "";
	public boolean doRecordVoucher(List<Map> vouchers,AbstractForm view,
			DataMsgBus in) {
		// An empty or null list stops recording with a coded error.
		if (vouchers == null || vouchers.isEmpty())
			throw new CodeException("voucher.none_of_voucher");
		SessUtil.setAttribute("importPZXML", VoucherXmlGen.GenVoucherXml(vouchers));
		// The default empty script means nothing is sent to the page; setValue("script", ...) sets
		// one.
		if (script != null && !"".equals(script)) {
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(script);
			view.sendCommand(cmd);
		}
		return true;
	}

	public void setValue(String key, String value) {
		if ("script".equals(key))
			this.script = value;
	}

}
