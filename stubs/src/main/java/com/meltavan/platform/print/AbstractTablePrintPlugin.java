// Stand-in for the platform's AbstractTablePrintPlugin: on submit the subclass's rows (numbers formatted by accuracy/format) and the bus's print title, memo and footer go to the page as XML, as the form's return value.
package com.meltavan.platform.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.platform.print.util.PrintModel;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public abstract class AbstractTablePrintPlugin extends SqlPlugin implements SubmitListener {
	private static final String[] HEAD_KEYS = { "pt_control_printtitle", "pt_control_printmemo", "pt_control_printbottom" };
	/** column -> decimals (a preference name or a number) */
	protected Map<String, String> accuracy;
	/** column -> number pattern */
	protected Map<String, String> format;

	public abstract List<Map> orgData(AbstractForm form, DataMsgBus bus);

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		List<Map> rows = orgData(form, bus);
		if (rows != null && accuracy != null) {
			Map<String, String> patterns = PrintFormat.getStaticFormat(format, accuracy);
			for (Map row : rows) {
				for (String col : accuracy.keySet()) {
					Object v = row.get(col);
					try {
						if (v != null) {
							row.put(col, new DecimalFormat(patterns.get(col)).format(new BigDecimal(v.toString().trim())));
						}
					} catch (NumberFormatException e) {
						// not a number: printed as it is
					}
				}
			}
		}
		Map head = new HashMap();
		for (String key : HEAD_KEYS) {
			if (bus.get(key) != null) {
				head.put(key, bus.get(key));
			}
		}
		form.setReturn(new PrintModel().buildXml(head, rows));
	}

	/** accuracy and format: "column:value;..." settings; blank values are ignored. */
	public void setValue(String name, String value) {
		if (StringUtils.isBlank(value)) {
			return;
		}
		if ("accuracy".equals(name)) {
			accuracy = CsUtil.buildAttributeMap(value.trim());
		} else if ("format".equals(name)) {
			format = CsUtil.buildAttributeMap(value.trim());
		}
	}
}
