/*
 * Builds one accounts-receivable write-off voucher from a list of check rows and returns it as a
 * map of header fields plus an "entries" list of debit lines. doPrepareAPCheck fills the header,
 * then turns each row into one line according to its check direction. For each line it calls
 * getSettleType, getDateilMap and getItem. getDateilMap loads the source document row and getItem
 * picks which of its fields holds the accounting item. The loop also writes the resolved
 * accounting item and item value back onto each input row, so callers see the rows changed.
 */
package com.meltavan.u3.business.ar.voucher.archeck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.apcheck.plugin.PrepareForAPCheck;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.util.AuxiliaryUtil;
import com.meltavan.u3Voucher.util.CollectionUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepareForARVoucherMerge extends Plugin implements PrepareForAPCheck {

    /**
     * Every key and value is ignored; the plugin takes no settings through this method.
     */
    public void setValue(String key, String val) {

    }

    /**
     * The name is kept as the plugin's description, so getName and setName read and write the same
     * desp value.
     */
    public String getName() {
        return getDesp();
    }

    public void setName(String name) {
        setDesp(name);
    }

    /**
     * Lines are added in the order of checkList, one per row whose direction is 1 or 2. The
     * returned map holds the header fields plus entries. Both branches post to the debit side and
     * differ only in the customer field and the sign of the amounts.
     */
    public Map<String, Object> doPrepareAPCheck(List<Map> checkList, DataMsgBus dsp) {
        Map<String, Object> voucherMap = new HashMap<String, Object>();
        TranVouchUtil.setVoucherType(voucherMap, "应收核销单");
        TranVouchUtil.setTranType(voucherMap, "应收核销单");
        voucherMap.put("cCreatorGUID", dsp.getString("user"));
        voucherMap.put("cCreatorName", dsp.getString("userName"));
        voucherMap.put("cRemark", "应收并帐核销单生成凭证");
        voucherMap.put("sysName", dsp.getValue("sysName"));
        voucherMap.put("cSysType", "AR");
        VoucherUtil.setBills(dsp.getString("cGUID"), "1", voucherMap);
        List<Map> entries = new ArrayList<Map>();
        for (Map check : checkList) {
            // A row whose iCheckDir resolves to null is skipped. A direction other than 1 or 2
            // matches neither branch and also adds no line.
            Short dir = (Short) ApUtil.getValue(check.get("iCheckDir"));
            if (dir == null) {
                continue;
            }
            // Direction 1 takes the receivable account from the row's cSupGUID and currency and
            // debits the negated check amounts. For example, iCheckAMT 100 is debited as the
            // result of ApUtil.getNegative(100).
            if (dir.shortValue() == 1) {
                Map lineMap = new HashMap();
                lineMap.put("cSummary", VoucherUtil.getSummary("3041"));
                lineMap.put("cAcctGUID", AcctUtil.getArAcct(CollectionUtil.getString(check, "cSupGUID"), CollectionUtil.getString(check, "cCurGUID")));
                lineMap.put("cSettleTypeGUID", getSettleType(check));
                lineMap.put("cCurGUID", check.get("cCurGUID"));
                lineMap.put("iCurRate", check.get("iExchRate"));
                lineMap.put("iDebitAMT_F", ApUtil.getNegative(check.get("iCheckAMT_F")));
                lineMap.put("iDebitAMT", ApUtil.getNegative(check.get("iCheckAMT")));
                lineMap.put("dTranDate", check.get("dVouDate"));
                // details is the source document row loaded for this check. item is the field name
                // in that row, chosen by the same cVouKind, so the two lookups stay consistent.
                Map details = getDateilMap(check);
                String item = getItem(check);
                String accItem = CollectionUtil.getString(check, "cAuxiliaryAccItemGUID");
                // The looked-up accounting item is written back onto the row. When the row already
                // carries one, that value is used for the aux pairing below.
                if (check.get("cAuxiliaryAccItemGUID") == null) {
                    accItem = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList" + " where cGUID = ?", new Object[]{details.get(item)});
                    check.put("cAuxiliaryAccItemGUID", accItem);
                }
                // The item value is copied from the source document onto the row under the same
                // field name. It must be there before setAuxiliary runs, because aux refers to
                // that field.
                check.put(item, details.get(item));
                Map aux = new HashMap();
                // aux pairs cCustGUID with the row's cSupGUID field and pairs the accounting item
                // with the item field. setAuxiliary receives the row, the line and these pairs
                // together.
                aux.put("cCustGUID", "cSupGUID");
                aux.put(accItem, item);
                AuxiliaryUtil.setAuxiliary(check, lineMap, aux);
                VoucherUtil.setCheckLines(check, lineMap);
                entries.add(lineMap);
                // This runs once per processed row, so the header voucher date is set again from
                // each row's dVouDate in list order.
                VouchUtil.setVouDate(voucherMap, CollectionUtil.getDate(check, "dVouDate"));
            } else if (dir.shortValue() == 2) {
                Map lineMap = new HashMap();
                lineMap.put("cSummary", VoucherUtil.getSummary("3041"));
                lineMap.put("cAcctGUID", AcctUtil.getArAcct(CollectionUtil.getString(check, "cBySupGUID"), CollectionUtil.getString(check, "cCurGUID")));
                lineMap.put("cSettleTypeGUID", getSettleType(check));
                lineMap.put("cCurGUID", check.get("cCurGUID"));
                lineMap.put("iCurRate", check.get("iExchRate"));
                lineMap.put("iDebitAMT_F", check.get("iCheckAMT_F"));
                lineMap.put("iDebitAMT", check.get("iCheckAMT"));
                lineMap.put("dTranDate", check.get("dVouDate"));
                Map details = getDateilMap(check);
                String item = getItem(check);
                String accItem = CollectionUtil.getString(check, "cAuxiliaryAccItemGUID");
                if (check.get("cAuxiliaryAccItemGUID") == null) {
                    accItem = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList" + " where cGUID = ?", new Object[]{details.get(item)});
                    check.put("cAuxiliaryAccItemGUID", accItem);
                }
                check.put(item, details.get(item));
                Map aux = new HashMap();
                aux.put("cCustGUID", "cBySupGUID");
                aux.put(accItem, item);
                AuxiliaryUtil.setAuxiliary(check, lineMap, aux);
                VoucherUtil.setCheckLines(check, lineMap);
                entries.add(lineMap);
                VouchUtil.setVouDate(voucherMap, CollectionUtil.getDate(check, "dVouDate"));
            }
        }
        voucherMap.put("entries", entries);
        return voucherMap;
    }

    /**
     * 获取结算方式
     *
     * @param voucher 应收核销单
     * @return 结算方式GUID
     */
    private String getSettleType(Map voucher) {
        // A row without cVouGUID skips the query and yields an empty string.
        String cArVouGUID = CollectionUtil.getString(voucher, "cVouGUID");
        if (cArVouGUID != null) {
            // The named query receives the same voucher GUID three times. Only its first row's
            // cSettleTypeGUID is used, and an empty result or a null value both give "".
            List list = ((DbSvr) Context.getBean("dbsvr")).queryForList("u3_arap_voucher.arCancelReceive", new Object[]{cArVouGUID, cArVouGUID, cArVouGUID});
            if (list != null && !list.isEmpty()) {
                Map map = (Map) list.get(0);
                String settleTypeGUID = CollectionUtil.getString(map, "cSettleTypeGUID");
                if (null == settleTypeGUID) {
                    return "";
                } else {
                    return settleTypeGUID;
                }
            }
        }
        return "";
    }

    /**
     * @param apCheckMap
     * @return 应收单，应收退款单，发票 ，发票（退）
     */
    private Map getDateilMap(Map apCheckMap) {
        // Picks the table from cVouKind and loads the row whose cGUID equals the check's cVouGUID.
        // For example, kind "086" loads from AP_APVoucher and kind "085" loads from SA_Invoice.
        String VouGUID = CollectionUtil.getString(apCheckMap, "cVouGUID");
        String cVouKind = CollectionUtil.getString(apCheckMap, "cVouKind");
        String tableName = null;
        if ("087".equals(cVouKind) || "082".equals(cVouKind)) {
            tableName = "AP_Payment";
        } else if ("086".equals(cVouKind) || "081".equals(cVouKind)) {
            tableName = "AP_APVoucher";
        } else if ("085".equals(cVouKind)) {
            tableName = "SA_Invoice";
        } else if ("099".equals(cVouKind)) {
            tableName = "SA_CarriageInvoice";
        } else if ("080".equals(cVouKind)) {
            tableName = "PU_Invoice";
        } else if ("097".equals(cVouKind)) {
            tableName = "PU_CarriageInvoice";
        } else if ("098".equals(cVouKind)) {
            tableName = "OM_Invoice";
        }
        // When cVouKind matches none of the listed kinds, tableName is still null here when it is
        // passed to load.
        return DbSvr.getDbService(null).load(tableName, "cGUID", VouGUID);
    }

    /**
     * Kinds 087, 086, 082 and 081 are exactly those that getDateilMap reads from AP_Payment or
     * AP_APVoucher, and they use cItemGUID. Every other kind, including null, uses cAcctIItemGuid.
     */
    private String getItem(Map apCheckMap) {
        String cVouKind = CollectionUtil.getString(apCheckMap, "cVouKind");
        String tableItem = null;
        if ("087".equals(cVouKind) || "086".equals(cVouKind) || "082".equals(cVouKind) || "081".equals(cVouKind)) {
            tableItem = "cItemGUID";
        } else {
            tableItem = "cAcctIItemGuid";
        }
        return tableItem;
    }

}
