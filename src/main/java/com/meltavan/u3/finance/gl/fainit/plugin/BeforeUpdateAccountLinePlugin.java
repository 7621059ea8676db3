/*
 * Prepares each account balance line before it is saved: it checks the line's time stamp against
 * the stored row, gives the line a fresh stamp and a key if it is new, fills missing account,
 * currency, unit and period fields from the bus, and rounds the quantity and amount columns. The
 * platform calls doBeforeEach once per line, passing the shared DataMsgBus that carries header
 * values. The method changes the line map in place and either returns true or throws, which aborts
 * the save.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeEach;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BeforeUpdateAccountLinePlugin extends SqlPlugin implements IBeforeEach {
    public void setValue(String name, String value) {
    }

    @SuppressWarnings("all")
    public boolean doBeforeEach(DataMsgBus bus, Map line) {
        // A non-blank incoming cTimeStamp means the line was loaded earlier. The value stored for
        // the same cGUID must match it exactly, or CodeException finance_gl_fainit_11 stops the
        // save. A null result, meaning no stored value, also fails. Lines sent without a stamp
        // skip the check.
        if(line.containsKey("cTimeStamp") && !StringUtils.isBlank((String)line.get("cTimeStamp"))) {
            String timeStamp = getDbService().queryForString("finance_gl_fainit_search.35",new Object[]{line.get("cGUID")});
            if(timeStamp==null||!timeStamp.equals(line.get("cTimeStamp").toString())){
                throw new CodeException("finance_gl_fainit_11");
            }
        }
        // The stamp is replaced only after the check, so the next save of this row must present
        // this new value. It is System.nanoTime rendered as a decimal string.
        line.put("cTimeStamp",System.nanoTime()+"");
        // A blank or absent key marks the line as new: a key is generated and iNewFlag records
        // that the row was inserted in this save.
        if(!line.containsKey("cGUID") || StringUtils.isBlank((String)line.get("cGUID"))) {
            String key = SimpleKey.getInstance().genKey();
            line.put("cGUID",key);
            line.put("iNewFlag", true);
        }
        // When the account is missing, account, currency and unit are copied together from the
        // bus, which overwrites any currency or unit already on the line. A null bus unit is
        // stored as null.
        if(!line.containsKey("cAcctGUID") || StringUtils.isBlank((String)line.get("cAcctGUID"))) {
            line.put("cAcctGUID", (String)bus.getValue("cAcctGUID"));
            line.put("cCurGUID", (String)bus.getValue("cCurGUID"));
            if(bus.getValue("cUomGUID") != null) {
                line.put("cUomGUID", (String)bus.getValue("cUomGUID"));
            } else {
                line.put("cUomGUID", null);
            }
        }
        if(!line.containsKey("iYear") || StringUtils.isBlank((String)line.get("iYear"))) {
            line.put("iYear", bus.getValue("iYear"));
            line.put("iMonth", bus.getValue("iMonth"));
        }
        // This second currency pass covers a bus whose cCurGUID was null at the step above. It
        // falls back to cNativeCurGUID, which must then be on the bus, because toString is called
        // on it.
        if(!line.containsKey("cCurGUID") || line.get("cCurGUID")==null || StringUtils.isBlank((String)line.get("cCurGUID"))) {
            if(bus.getValue("cCurGUID") != null) {
                line.put("cCurGUID", (String)bus.getValue("cCurGUID"));
            } else {
                line.put("cCurGUID", bus.getValue("cNativeCurGUID").toString());
            }
        }
        // The unit stays null when neither the line nor the bus has one.
        if (!line.containsKey("cUomGUID")||line.get("cUomGUID")==null || StringUtils.isBlank((String)line.get("cUomGUID"))) {
            if(bus.getValue("cUomGUID") != null) {
                line.put("cUomGUID", (String)bus.getValue("cUomGUID"));
            } else {
                line.put("cUomGUID", null);
            }
        }

        // All nine numeric columns must be present and parseable. A missing key makes toString
        // throw NullPointerException and non-numeric text throws NumberFormatException; either one
        // aborts the save.
        BigDecimal iYearDebitQTY = new BigDecimal(line.get("iYearDebitQTY").toString());
        BigDecimal iYearDebitAMT_F = new BigDecimal(line.get("iYearDebitAMT_F").toString());
        BigDecimal iYearDebitAMT = new BigDecimal(line.get("iYearDebitAMT").toString());
        BigDecimal iYearCreditQTY = new BigDecimal(line.get("iYearCreditQTY").toString());
        BigDecimal iYearCreditAMT_F = new BigDecimal(line.get("iYearCreditAMT_F").toString());
        BigDecimal iYearCreditAMT = new BigDecimal(line.get("iYearCreditAMT").toString());
        BigDecimal iInitQTY = new BigDecimal(line.get("iInitQTY").toString());
        BigDecimal iInitAMT_F = new BigDecimal(line.get("iInitAMT_F").toString());
        BigDecimal iInitAMT = new BigDecimal(line.get("iInitAMT").toString());

        // Quantity decimal places come from the preference GL_Param_QtyDecLen, trimmed and parsed.
        // For example, "3" turns 1.23456 into 1.235 under HALF_UP.
        int qtyPrecition = Integer.parseInt(Prefer.get("GL_Param_QtyDecLen").trim());

        iYearDebitQTY = iYearDebitQTY.setScale(qtyPrecition, BigDecimal.ROUND_HALF_UP);
        iYearCreditQTY = iYearCreditQTY.setScale(qtyPrecition, BigDecimal.ROUND_HALF_UP);
        iInitQTY = iInitQTY.setScale(qtyPrecition, BigDecimal.ROUND_HALF_UP);
        // Local-currency amounts are fixed at two decimals, so 10.005 becomes 10.01.
        iYearDebitAMT = iYearDebitAMT.setScale(2, BigDecimal.ROUND_HALF_UP);
        iYearCreditAMT = iYearCreditAMT.setScale(2, BigDecimal.ROUND_HALF_UP);
        iInitAMT = iInitAMT.setScale(2, BigDecimal.ROUND_HALF_UP);

        // Foreign-currency amounts use the line's own iPrecision when it is present, parsed
        // through BigDecimal so "4.0" gives 4; otherwise they use two decimals. For example,
        // iPrecision 0 turns 12.5 into 13.
        if(line.get("iPrecision")==null) {
            iYearDebitAMT_F = iYearDebitAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
            iYearCreditAMT_F = iYearCreditAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
            iInitAMT_F = iInitAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            int precision = new BigDecimal(line.get("iPrecision").toString().trim()).intValue();
            iYearDebitAMT_F = iYearDebitAMT_F.setScale(precision, BigDecimal.ROUND_HALF_UP);
            iYearCreditAMT_F = iYearCreditAMT_F.setScale(precision, BigDecimal.ROUND_HALF_UP);
            iInitAMT_F = iInitAMT_F.setScale(precision, BigDecimal.ROUND_HALF_UP);
        }

        // The rounded values go back into the map as BigDecimal, replacing whatever type the
        // client sent.
        line.put("iYearDebitQTY", iYearDebitQTY);
        line.put("iYearCreditQTY", iYearCreditQTY);
        line.put("iInitQTY", iInitQTY);
        line.put("iYearDebitAMT", iYearDebitAMT);
        line.put("iYearCreditAMT", iYearCreditAMT);
        line.put("iInitAMT", iInitAMT);
        line.put("iYearDebitAMT_F", iYearDebitAMT_F);
        line.put("iYearCreditAMT_F", iYearCreditAMT_F);
        line.put("iInitAMT_F", iInitAMT_F);

        return true;
    }

}
