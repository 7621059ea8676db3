/*
 * Exports the general ledger for many accounts into one Excel file, one sheet per account. For
 * each code in the bus map "list", in sorted order, it sets cAcctCode, runs QueryPlugin, skips
 * accounts with no opening balance and no movement, and sets up the print columns and number
 * formats before adding a sheet. If every account is skipped it throws a business error; on any
 * failure it closes the file and blanks the filePath widget.
 */
package com.meltavan.u3.finance.gl.acctbook.zz;

import com.meltavan.platform.core.ProductInfo;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.GetPrintBottom;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.MutiSheetExcelExport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZzExportAllPlugin extends SqlPlugin implements SubmitListener {

    /**
     * One instance serves every account; its init resets its fields on each doSubmitAction.
     */
    private QueryPlugin plugin = new QueryPlugin();

    public void setValue(String name, String value) {
    }

    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        MutiSheetExcelExport export = null;
        try {
            // Runs once before the per-account loop.
            new GetPrintBottom().onFormCreate(form, bus);

            // Maps account code to sheet name.
            Map kemus = (Map) bus.getValue("list");
            String filePath, tabTitle, secName;
            // The tax variant changes the sheet title and the prefix sent back as PT_CONTROL_SEC.
            if (Util.isTx(bus)) {
                tabTitle = "纳税总账";
                secName = "ftc_va_";
            } else {
                tabTitle = "总账";
                secName = "finance_gl_";
            }
            // The file goes under the web root in the tableexport folder, named by a generated
            // key.
            filePath = ProductInfo.getWebRealPath() + "tableexport\\" + SimpleKey.getInstance().genKey() + ".xls";
            export = new MutiSheetExcelExport(filePath);
            List<String> keys = new ArrayList<String>(kemus.keySet());
            // Codes sort as strings, so "10011" comes before "1002".
            Collections.sort(keys);
            boolean noIH = true;
            for (String cAcctCode : keys) {
                bus.send("cAcctCode", cAcctCode);
                // Each call also reloads the form grid and sends the account's rows as
                // "queryResult".
                plugin.doSubmitAction(form, bus);

                if (plugin.noInitAndHappen()) {
                    continue;
                }
                noIH = false;
                // Must follow the query, because it reads the currency and unit fields that init
                // just set.
                plugin.setPrintInfo(bus);
                List data = bus.getList("queryResult");
                if (data != null && data.size() > 0) {

                    // A colon-separated column list. AMT and AMT_F columns take the currency
                    // decimal parameter, QTY columns the quantity one and UP columns the price
                    // one, all with the pattern "#,##0.00"; for example iEndUP gets
                    // GL_Param_PriceDecLen. Other columns get no entry.
                    String printcolname = (String) bus.get("pt_control_printcolname");
                    if (printcolname != null) {
                        Map format = new HashMap();
                        Map dec_len = new HashMap();
                        String[] cols = printcolname.split(":");
                        for (String col : cols) {
                            if (col.endsWith("AMT") || col.endsWith("AMT_F")) {
                                dec_len.put(col, "GL_Param_CurrDecLen");
                                format.put(col, "#,##0.00");
                            } else if (col.endsWith("QTY")) {
                                dec_len.put(col, "GL_Param_QtyDecLen");
                                format.put(col, "#,##0.00");
                            } else if (col.endsWith("UP")) {
                                dec_len.put(col, "GL_Param_PriceDecLen");
                                format.put(col, "#,##0.00");
                            }
                        }
                        bus.put("printstaticformat", PrintFormat.getStaticFormat(format, dec_len));
                    } else {
                        bus.put("printstaticformat", new HashMap());
                    }
                    bus.send("pt_print", data);
                    // Each sheet is named by the map value for its account code.
                    export.add((String) kemus.get(cAcctCode), bus);
                }
            }
            // Thrown inside the try, so the BusinessException handler below closes the file and
            // clears filePath before rethrowing.
            if (noIH) {
                throw new BusinessException("科目范围内无数据!");
            }
            export.close();
            form.updateWidgetValue("filePath", filePath, bus);
            form.updateWidgetValue("PT_CONTROL_SEC", secName, bus);
        } catch (BusinessException e) {
            if (export != null) {
                export.close();
            }
            form.updateWidgetValue("filePath", "", bus);
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            if (export != null) {
                export.close();
            }
            form.updateWidgetValue("filePath", "", bus);
            throw new RuntimeException(e);
        }
    }
}
