/*
 * Prepares each contact grid line before it is saved, following the account line steps. The time
 * stamp is checked with its own stored query, the line is linked to the assist book from the bus,
 * and the initial amounts are signed by both balance directions before rounding. Unlike the
 * account line plugin, the foreign-currency precision is read from the bus rather than from the
 * line.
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

public class BeforeUpdateContactLinePlugin extends SqlPlugin implements IBeforeEach {
    @SuppressWarnings("all")
    public boolean doBeforeEach(DataMsgBus bus, Map line) {

        // The check is the same as for account lines but reads the stored value through query
        // 35_2, so it fails with finance_gl_fainit_11 on a mismatch or a missing row.
        if(line.containsKey("cTimeStamp")&&!StringUtils.isBlank((String)line.get("cTimeStamp"))) {
            String timeStamp = this.getDbService().queryForString("finance_gl_fainit_search.35_2",new Object[]{line.get("cGUID")});
            if(timeStamp==null||!timeStamp.equals(line.get("cTimeStamp").toString())){
                throw new CodeException("finance_gl_fainit_11");
            }
        }
        // COAfterUpdateLinePlugin sends this new stamp back to the grid row, so the client's next
        // save passes the check above.
        line.put("cTimeStamp",System.nanoTime()+"");

        // COAfterUpdateLinePlugin reads iNewFlag to push the generated cGUID back to the client
        // grid.
        if(!line.containsKey("cGUID") || StringUtils.isBlank((String)line.get("cGUID"))) {
            String key = SimpleKey.getInstance().genKey();
            line.put("cGUID", key);
            line.put("iNewFlag", true);
        }
        // The assist book key is filled only when the bus has one; otherwise the line is left as
        // it was sent.
        if(!line.containsKey("cAssistBookGUID")|| StringUtils.isBlank((String)line.get("cAssistBookGUID"))) {
            if (bus.getValue("cAssistBookGUID") != null) {
                line.put("cAssistBookGUID", bus.getValue("cAssistBookGUID"));
            }
        }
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
        if(!line.containsKey("cCurGUID") || line.get("cCurGUID")==null || StringUtils.isBlank((String)line.get("cCurGUID"))) {
            if(bus.getValue("cCurGUID") != null) {
                line.put("cCurGUID", (String)bus.getValue("cCurGUID"));
            } else {
                line.put("cCurGUID", bus.getValue("cNativeCurGUID").toString());
            }
        }
        if (!line.containsKey("cUomGUID")||line.get("cUomGUID")==null || StringUtils.isBlank((String)line.get("cUomGUID"))) {
            if(bus.getValue("cUomGUID") != null) {
                line.put("cUomGUID", (String)bus.getValue("cUomGUID"));
            } else {
                line.put("cUomGUID", null);
            }
        }
        BigDecimal iInitQTY = new BigDecimal(line.get("iInitQTY").toString());
        BigDecimal iInitAMT_F = new BigDecimal(line.get("iInitAMT_F").toString());
        BigDecimal iInitAMT = new BigDecimal(line.get("iInitAMT").toString());
        // Both direction fields must be present and numeric, like the three amounts above.
        BigDecimal iBalanceDir = new BigDecimal(line.get("iBalanceDir").toString());
        BigDecimal iBalanceDirSel = new BigDecimal(line.get("iBalanceDirSel").toString());
        // Both directions are multiplied in. For example, amount 100 with iBalanceDir 1 and
        // iBalanceDirSel -1 stores -100, while two -1 values leave it at 100.
        iInitQTY = iInitQTY.multiply(iBalanceDir).multiply(iBalanceDirSel);
        iInitAMT_F = iInitAMT_F.multiply(iBalanceDir).multiply(iBalanceDirSel);
        iInitAMT = iInitAMT.multiply(iBalanceDir).multiply(iBalanceDirSel);

        // Quantity decimal places come from GL_Param_QtyDecLen; for example, 2 rounds 3.456 to
        // 3.46.
        int qtyPrecition = Integer.parseInt(Prefer.get("GL_Param_QtyDecLen").trim());
        iInitQTY = iInitQTY.setScale(qtyPrecition, BigDecimal.ROUND_HALF_UP);
        iInitAMT = iInitAMT.setScale(2, BigDecimal.ROUND_HALF_UP);

        // The precision here comes from the bus and is read with Integer.parseInt, so it must be
        // plain integer text such as "4".
        if(bus.getValue("iPrecision")==null) {
            iInitAMT_F = iInitAMT_F.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            iInitAMT_F = iInitAMT_F.setScale(Integer.parseInt(bus.getValue("iPrecision").toString().trim()), BigDecimal.ROUND_HALF_UP);
        }
        // Only the initial columns are written back; no year debit or credit columns are touched
        // here.
        line.put("iInitQTY", iInitQTY);
        line.put("iInitAMT", iInitAMT);
        line.put("iInitAMT_F", iInitAMT_F);


        return true;
    }


	@Override
	public void setValue(String key, String value) {

	}

}
