/*
 * Exports the detail ledger for each account in the context's "list" map into one Excel workbook.
 * Account codes are taken in sorted order; for each, cAcctCode is set, the shared filter plugin
 * runs its query, accounts with no rows are skipped, print formats are built from the printed
 * column names, and the map value plus the context are passed to exp.add. On success the filePath
 * widget gets the workbook path and PT_CONTROL_SEC gets a prefix chosen by the tax flag. On any
 * failure the workbook is closed, filePath is cleared and a BusinessException is thrown.
 */
package com.meltavan.u3.finance.gl.acctbook.mxz;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.basic.GetPrintBottom;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.MutiSheetExcelExport;
import com.meltavan.u3.finance.print.plugin.AbstractTablePrintPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Title:MxzExportAllPlugin
 * <p>
 * Description:明细账导出全部
 */
public class MxzExportAllPlugin extends AbstractTablePrintPlugin {

	/**
	 * One filter plugin instance is reused for every account, so whatever noInitAndHappen and
	 * setPrintInfo read reflects the most recent doSubmitAction call.
	 */
	private MxzFilterPlugin plugin = new MxzFilterPlugin();

	@Override
	public List<Map> orgData(AbstractForm form, DataMsgBus context) {

		// Returns null; all export work happens in doSubmitAction.
		return null;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus context) {
		// Declared outside the try so both catch blocks can close the workbook if it was created.
		MutiSheetExcelExport exp = null;
		try {
			new GetPrintBottom().onFormCreate(form, context);

			Map<String, String> acctMap = (Map<String, String>) context.getValue("list");

			if (acctMap == null || acctMap.isEmpty()) {
				// A missing or empty map lands in the generic catch below, which clears filePath
				// and reports the failure.
				throw new RuntimeException();
			}

			String sec = null;
			String acctbookName = null;
			// 是否是纳税账簿
			boolean isTx = Util.isTx(context);
			if (isTx) {
				acctbookName = "纳税明细账";
				sec = "ftc_va_";
			} else {
				acctbookName = "明细账";
				sec = "finance_gl_";
			}

			// Stays true until some account yields rows; if every account is skipped, the
			// BusinessException after the loop is thrown.
			boolean empty = true;

			// A generated key gives each export its own file name under the web root's tableexport
			// directory.
			String path = ProductInfo.getWebRealPath() + "tableexport\\" + SimpleKey.getInstance().genKey() + ".xls";
			exp = new MutiSheetExcelExport(path);

			List<String> ketList = new ArrayList<String>(acctMap.keySet());
			// Plain String order fixes the order in which accounts are exported, e.g. "10" sorts
			// before "9".
			Collections.sort(ketList);
			for (String acctCode : ketList) {
				// Each pass overwrites cAcctCode in the shared context before the filter plugin
				// runs.
				context.send("cAcctCode", acctCode);

				plugin.doSubmitAction(form, context);

				List<Map> list = context.getList("queryResult");
				if (plugin.noInitAndHappen() || list == null || list.size() == 0) {
					continue;
				}
				empty = false;

				plugin.setPrintInfo(context);

				String pt_control_printcolname = (String) context.get("pt_control_printcolname");

				if (pt_control_printcolname != null) {
					Map<String, String> decimalLengthMap = new HashMap<String, String>();
					Map<String, String> formatMap = new HashMap<String, String>();
					// Column names are ":"-separated, and the suffix picks the decimal parameter:
					// "iDebitAMT_F" gets CurrDecLen, "iEndQTY" QtyDecLen, "iEndUP" PriceDecLen,
					// while a name like "cSummary" gets only the default pattern.
					String[] split = pt_control_printcolname.split(":");
					for (String col : split) {
						if (col.endsWith("AMT") || col.endsWith("AMT_F")) {
							decimalLengthMap.put(col, "GL_Param_CurrDecLen");
						} else if (col.endsWith("QTY")) {
							decimalLengthMap.put(col, "GL_Param_QtyDecLen");
						} else if (col.endsWith("UP")) {
							decimalLengthMap.put(col, "GL_Param_PriceDecLen");
						}
						formatMap.put(col, "#,##0.00");
					}
					Map<String, String> staticFormat = PrintFormat.getStaticFormat(formatMap, decimalLengthMap);
					context.put("printstaticformat", staticFormat);
				} else {
					// An empty map keeps an earlier account's formats from carrying over in the
					// shared context.
					context.put("printstaticformat", new HashMap<String, String>());
				}

				// Rows must be under pt_print before exp.add reads the context.
				context.send("pt_print", list);
				exp.add(acctMap.get(acctCode), context);
			}

			if (empty) {
				throw new BusinessException("科目范围内无数据!");
			}
			// The workbook is closed before its path is published to the form.
			exp.close();
			form.updateWidgetValue("filePath", path, context);
			form.updateWidgetValue("PT_CONTROL_SEC", sec, context);

		} catch (BusinessException e) {
			// Business errors, including the empty-range one, are rethrown unchanged after
			// cleanup.
			if (exp != null) {
				exp.close();
			}
			form.updateWidgetValue("filePath", "", context);
			throw e;
		} catch (Exception e) {
			// Any other exception is printed and replaced by the generic "导出失败!"
			// BusinessException.
			e.printStackTrace();
			if (exp != null) {
				exp.close();
			}
			form.updateWidgetValue("filePath", "", context);
			throw new BusinessException("导出失败!");
		}
	}

}
