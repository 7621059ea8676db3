/*
 * Records a single voucher. It builds XML from the first list element only, stores it in the
 * session under importPZXML, and sends a script to the page. Unless a script is configured, the
 * default opens the voucher page in a new tab, with AP or AR as the source chosen from sys.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.util.VoucherXmlGen;

import java.util.List;
import java.util.Map;

/**
 * 单张凭证记账
 */
public class XmlSingleRecordVoucherAdaptor extends Plugin implements
		RecordVoucherAdaptor {
	private String script;
	private String sys;
	public boolean doRecordVoucher(List<Map> vouchers, AbstractForm view,
			DataMsgBus in) {
		// The default script is built once per instance. sys comes from configuration or else the
		// first call's cSysType, and later calls keep that script even if cSysType changes.
		if (this.script == null) {
			if (this.sys == null) {
				this.sys = in.getString("cSysType");
			}
			// Only "AP" selects the AP source page; any other value, null included, gets the AR
			// page.
			if ("AP".equals(this.sys))
				this.script = "var url = 'gl/pz/pz.html?ly=AP&act=importXML';top.mainUI.openNewTab({link:url,title:'制作凭证'});";
			else {
				this.script = "var url = 'gl/pz/pz.html?ly=AR&act=importXML';top.mainUI.openNewTab({link:url,title:'制作凭证'});";
			}
		}

		if (vouchers == null || vouchers.isEmpty())
			throw new CodeException("voucher.none_of_voucher");
		// Only the first voucher becomes XML, and any further vouchers in the list are ignored.
		SessUtil.setAttribute("importPZXML",
				VoucherXmlGen.GenVoucherXml((Map) ApUtil.getValue(vouchers.get(0))));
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
		if ("sys".equals(key))
			this.sys = value;
	}

}
