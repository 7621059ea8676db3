/*
 * Connects a form to a mounted GenVoucher on create or submit. When the current action is listed
 * in the voucher setting, it builds vouchers, stores them as XML in the session and opens the
 * voucher import tab. When the action is listed in the detail setting, it copies the returned
 * values into the form's widgets. Business errors are shown as an alert that closes the tab for
 * detail actions, written to the form return when alertType is returnValue, and rethrown
 * otherwise.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormListener;
import com.meltavan.u3.finance.gl.autotrans.exception.PauseConfirmException;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GenVoucherPlugin extends Plugin implements FormListener,ExtendPoint {
	private GenVoucher genVoucher;
	private String detailAction;
	private String voucherAction;
	/**
	 * Only "returnValue", in any case, changes error handling; any other value rethrows.
	 */
	private String alertType = "exception";
	
	@Override
	public void setValue(String key, String value) {
		if ("detail".equalsIgnoreCase(key)) {
			detailAction = value;
		} else if ("voucher".equalsIgnoreCase(key)) {
			voucherAction = value;
		} else if ("alertType".equalsIgnoreCase(key)) {
			alertType = value;
		}
	}

	@Override
	public void mountPlugin(Object pluginObj) {
		// Other objects are ignored, leaving genVoucher as it was.
		if (pluginObj instanceof GenVoucher) {
			genVoucher = (GenVoucher) pluginObj;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		try {
			msg.send("pt_formid", form.getId());
			// This is a substring test: an action matches if it occurs anywhere in the configured
			// text, so "save;print" matches both "save" and "print". Voucher actions are checked
			// before detail actions.
			if (voucherAction != null && voucherAction.indexOf(msg.getCurrentAction())!=-1) {
				genVouchers(genVoucher.getVouchers(msg),form);
				// Both builders run; when both return vouchers, this call replaces the session XML
				// written by the first.
				genVoucher(genVoucher.getVoucher(msg),form);
			} else if (detailAction != null && detailAction.indexOf(msg.getCurrentAction())!=-1) {
				Map dataMap = genVoucher.getVoucherDetail(msg);
				if (dataMap != null) {
				Set<Entry<Object, Object>> set = dataMap.entrySet();
				Iterator<Entry<Object, Object>> it = set.iterator();
				Entry<Object, Object> entry;
				while (it.hasNext()) {
					entry = it.next();
					form.updateWidgetValue(entry.getKey().toString(), entry.getValue());
				}
				}
			} 
		} catch (PauseConfirmException ce) {
			ce.pauseConfim(form);
		} catch (BusinessException  be) {
			// For detail actions the message is shown, the tab is closed, and the exception goes
			// no further.
			if (detailAction != null && detailAction.indexOf(msg.getCurrentAction())!=-1) {
				form.executeJs("alert('" + escapeJs(be.getMessage()) + "');"
						+ "top.mainUI.closeTab(window.name);");
				return;
			}
			if (alertType.equalsIgnoreCase("returnValue")) {
				AcctUtil.formReturn(msg.getForm(), be.getMessage());
				return;
			}
			throw be;
		} 
	}
	
	//转义后放入单引号的js字符串
	private String escapeJs(String text) {
		// A null message becomes "null". For example, it's becomes it\'s and a line break becomes
		// \n, so the text stays inside one quoted literal.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
	}
	
	private void genVouchers(List<Voucher> vous,AbstractForm form) {
		if (vous == null || vous.size() == 0) {
			return;
		}
		StringBuffer vouXml = new StringBuffer();
		StringBuffer xml = new StringBuffer();
		// Each voucher is wrapped in the head and tail constants and the batch in the outer ones;
		// the result is kept in the session before the tab is opened.
		for (Voucher item : vous) {
			vouXml.append(Constants.str_vouhead).append(item.toString())
					.append(Constants.str_voutail);
		}
		xml.append(Constants.STR_HEAD1).append(vouXml).append(Constants.STR_TAIL1);
		SessUtil.setAttribute("importPZXML", xml);
		JsCommand cmd = new JsCommand();
		cmd.addCommandSentence("top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'转账凭证'})");
	    form.sendCommand(cmd);
	}
	
	private void genVoucher(Voucher vou,AbstractForm form) {
		// A null voucher is skipped; otherwise it takes the list path as a batch of one.
		if (vou == null) {
			return;
		}
		List<Voucher> lst=new ArrayList<Voucher>();
		lst.add(vou);
		genVouchers(lst,form);
	}
	
	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus msg) {
		doSubmitAction(form, msg);
	}
}
