/*
 * Post-query result filter that removes some bills from the voucher list when a system preference
 * turns bill vouchering off. When the sub-system is AR, the receipt-bill name and the AR
 * preference are used; otherwise the payment-bill name and the AP preference are used. Only bills
 * whose SYSNAME equals that bill name are looked up with the bill.validTrans query; all other rows
 * pass through untouched.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从系统参数控制单据生成
 *
 */
public class BillVoucherParamPlugin extends Plugin implements IDoResult {
    
    /** <b>名称</b>:付款单<br>*/
    private static final String PAYMENT = "付款单";
    /** <b>名称</b>:收款单<br>*/
    private static final String RECEIVE = "收款单";

    public void setValue(String name, String value) {
    }

    /**
     * When the preference is "n", in any case, rows are copied out less the bills filtered below. For
     * any other value every row is copied out.
     */
    public List<Map> doResult(DataMsgBus bus, SqlInfo si, List<Map> list) {
        DbSvr dbSvr = (DbSvr)Context.getBean("dbsvr");
        List<Map> returnListRst = new ArrayList<Map>();
        
        // 业务单据名
        String cBillName = "";
        String strPrefKey = "";               
        // A missing cSubSysCode becomes an empty string, which falls into the AP branch.
        String cSubSysCode = (bus.getString("cSubSysCode")==null?"":bus.getString("cSubSysCode").toString());
        
        if(cSubSysCode.equals("AR")){
            strPrefKey = "U3_AR_BillVoucherControl";
            cBillName = RECEIVE;
        }else{
            strPrefKey = "U3_AP_BillVoucherControl";
            cBillName = PAYMENT;
        }
        
        String iRecordedVoucher = bus.getString("iRecordedVoucher");
        String voucher = Prefer.get(strPrefKey);
        // The preference value n is compared case-insensitively, so N works too.
        if("n".equalsIgnoreCase(voucher)){
            for(Map m: list){
                Map queryFirstRow = null;                    
                if(cBillName.equals(m.get("SYSNAME"))){
                    queryFirstRow = dbSvr.queryFirstRow("bill.validTrans", new Object[]{m.get("cGUID")});
                    // A matching bill is kept when bill.validTrans returns no row, returns an
                    // empty row, or when iRecordedVoucher is 1 or absent. So it is dropped only
                    // when a non-empty row exists and iRecordedVoucher holds some other value.
                    if((queryFirstRow == null)||(queryFirstRow != null && (queryFirstRow.isEmpty() 
                            || (queryFirstRow != null && ("1".equalsIgnoreCase(iRecordedVoucher) || iRecordedVoucher == null)))))
                        returnListRst.add(m);
                }else
                    returnListRst.add(m);
            }
        }else
            returnListRst.addAll(list);
        return returnListRst;

    }

}
