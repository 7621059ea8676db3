/*
 * Builds an accounts-receivable write-off voucher for receipt checks and returns header fields
 * plus an "entries" list. In doPrepareAPCheck, a direction 1 row becomes a debit line, but first
 * its bill is checked and the method throws if that bill already has a voucher. A direction 2 row
 * becomes a credit line. It is folded into an earlier credit line with the same account, currency,
 * rate, date, department and employee, or appended if none matches. The private helpers resolve
 * the account, the debit and credit settlement types, the source document row and the item field
 * name. The loop also writes the accounting item and item value back onto each input row.
 */
package com.meltavan.u3.business.ar.voucher.archeck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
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

/**
 * 应收收款单核销
 * */

public class PrepareForAReceiveCheck extends Plugin implements PrepareForAPCheck {

    /**
     * Every key and value is ignored; the plugin takes no settings through this method.
     */
    public void setValue(String key, String val) {

    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Object> doPrepareAPCheck(List<Map> checkList, DataMsgBus dsp) {
        Map<String, Object> voucherMap = new HashMap<String, Object>();
        // 设置凭证字
        TranVouchUtil.setVoucherType(voucherMap, "应收核销单");
        //设置凭证业务类型
        TranVouchUtil.setTranType(voucherMap, "应收核销单");
        voucherMap.put("cCreatorGUID", dsp.getString("user"));
        voucherMap.put("cCreatorName", dsp.getString("userName"));
        voucherMap.put("cRemark", "收款核销单生成凭证");
        voucherMap.put("sysName", dsp.getValue("sysName"));
        voucherMap.put("cSysType", "AR");
        VoucherUtil.setBills(dsp.getString("cGUID"), "1", voucherMap);
        List<Map> entries = new ArrayList<Map>();
        for (Map check : checkList) {
            // A row whose iCheckDir resolves to null is skipped. A direction other than 1 or 2
            // adds no line.
            Short dir = (Short) ApUtil.getValue(check.get("iCheckDir"));
            if (dir == null) {
                continue;
            }
            if (dir.shortValue() == 1) {

                // A direction 1 row needs a non-null cVouGUID, since toString is called on it
                // directly. The state query is also assumed to return at least one row, because
                // get(0) reads it without a size check.
                String cBIGUID = check.get("cVouGUID").toString();
                List list = ((DbSvr) Context.getBean("dbsvr")).queryForList("u3_arap_voucher.getBillVoucherState", new Object[]{cBIGUID});
                Map Statemap = (Map) list.get(0);
                Object State = Statemap.get("Sta");


                // When the bill's state reads 已生成, the whole call ends with a CodeException, and
                // no voucher is returned for any row.
                if ("已生成".equals(State)) {
                    throw new CodeException("voucher.ar.BillVoucher", new String[0]);
                } else {
                    Map lineMap = new HashMap();
                    lineMap.put("cSummary", VoucherUtil.getSummary("3040"));
                    // The debit account comes from the receipt document itself through getAcct,
                    // not from the customer's receivable account.
                    lineMap.put("cAcctGUID", getAcct(check));
                    // The debit side reads its settlement type from the receipt record. The credit
                    // side below uses the arCancelReceive query instead.
                    lineMap.put("cSettleTypeGUID", getDebitSettleType(check));
                    lineMap.put("cCurGUID", check.get("cCurGUID"));
                    lineMap.put("iCurRate", check.get("iExchRate"));
                    lineMap.put("iDebitAMT_F", check.get("iCheckAMT_F"));
                    lineMap.put("iDebitAMT", check.get("iCheckAMT"));
                    lineMap.put("dTranDate", check.get("dVouDate"));
                    lineMap.put("cTranNo", check.get("cCode"));
                    Map details = getDateilMap(check);
                    String item = getItem(check);
                    String accItem = CollectionUtil.getString(check, "cAuxiliaryAccItemGUID");
                    // The looked-up accounting item is stored on the row. When the row already has
                    // one, that item is used for the aux pairing.
                    if (check.get("cAuxiliaryAccItemGUID") == null) {
                        accItem = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList"
                                + " where cGUID = ?", new Object[]{details.get(item)});
                        check.put("cAuxiliaryAccItemGUID", accItem);
                    }
                    // The item value is copied onto the row before setAuxiliary, because aux
                    // refers to that field name.
                    check.put(item, details.get(item));
                    Map aux = new HashMap();
                    aux.put("cCustGUID", "cSupGUID");
                    aux.put(accItem, item);
                    AuxiliaryUtil.setAuxiliary(check, lineMap, aux);
                    VoucherUtil.setCheckLines(check, lineMap);
                    entries.add(lineMap);
                    VouchUtil.setVouDate(voucherMap, CollectionUtil.getDate(lineMap, "dVouDate"));
                }
            } else if (dir.shortValue() == 2) {
                Map lineMap = new HashMap();
                lineMap.put("cSummary", VoucherUtil.getSummary("3040"));
                lineMap.put("cAcctGUID", AcctUtil.getArAcct(CollectionUtil.getString(check, "cBySupGUID"), CollectionUtil.getString(check,
                        "cCurGUID")));
                lineMap.put("cSettleTypeGUID", getCreditSettleType(check));
                lineMap.put("cCurGUID", check.get("cCurGUID"));
                lineMap.put("iCurRate", check.get("iExchRate"));
                lineMap.put("iCreditAMT_F", check.get("iCheckAMT_F"));
                lineMap.put("iCreditAMT", check.get("iCheckAMT"));
                lineMap.put("dTranDate", check.get("dVouDate"));
                lineMap.put("cTranNo", check.get("cCode"));
                Map details = getDateilMap(check);
                String item = getItem(check);
                String accItem = CollectionUtil.getString(check, "cAuxiliaryAccItemGUID");
                if (check.get("cAuxiliaryAccItemGUID") == null) {
                    accItem = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList"
                            + " where cGUID = ?", new Object[]{details.get(item)});
                    check.put("cAuxiliaryAccItemGUID", accItem);
                }
                check.put(item, details.get(item));
                Map aux = new HashMap();
                aux.put("cCustGUID", "cBySupGUID");
                aux.put(accItem, item);
                AuxiliaryUtil.setAuxiliary(check, lineMap, aux);
                VoucherUtil.setCheckLines(check, lineMap);

                //查找entries中符合条件的map
                boolean flag = false;
                for (Map map : entries) {
                    String lDept = CollectionUtil.getString((Map) map.get("auxiliary"), "cDeptGUID");
                    String lEmp = CollectionUtil.getString((Map) map.get("auxiliary"), "cEmpGUID");
                    String rDept = CollectionUtil.getString((Map) lineMap.get("auxiliary"), "cDeptGUID");
                    String rEmp = CollectionUtil.getString((Map) lineMap.get("auxiliary"), "cEmpGUID");
                    // Missing department or employee values become empty strings, so a line
                    // without them matches another line without them.
                    lDept = lDept == null ? "" : lDept;
                    lEmp = lEmp == null ? "" : lEmp;
                    rDept = rDept == null ? "" : rDept;
                    rEmp = rEmp == null ? "" : rEmp;
                    // each check runs only when the previous ones matched
                    boolean cDFlag = map.get("iDebitAMT") == null;
                    // cDFlag admits only lines with no iDebitAMT. Debit lines from direction 1 are
                    // therefore never merge targets, and the credit lines built here never set
                    // that key.
                    boolean cSummaryFlag = cDFlag && map.get("cSummary").equals(VoucherUtil.getSummary("3040"));
                    boolean cAcctGUIDFlag = cSummaryFlag && map.get("cAcctGUID").equals(AcctUtil.getArAcct(CollectionUtil.getString(check, "cBySupGUID"),
                            CollectionUtil.getString(check, "cCurGUID")));
                    boolean cCurGUID = cAcctGUIDFlag && map.get("cCurGUID").equals(check.get("cCurGUID"));
                    boolean iCurRateFlag = cCurGUID && map.get("iCurRate").equals(check.get("iExchRate"));
                    boolean dTranDateFlag = iCurRateFlag && map.get("dTranDate").equals(check.get("dVouDate"));
                    boolean cDeptFlag = dTranDateFlag && lDept.equals(rDept);
                    boolean cEmpFlag = cDeptFlag && lEmp.equals(rEmp);
                    // Each flag already includes the ones before it, so this test holds exactly
                    // when cEmpFlag holds. For example, two direction 2 rows of 100 and 40 with
                    // equal account, currency, rate, date, department and employee leave one line
                    // in entries. If their departments differ, they leave two lines.
                    if (cDFlag && cSummaryFlag && cAcctGUIDFlag
                            && cCurGUID && iCurRateFlag && dTranDateFlag
                            && cDeptFlag && cEmpFlag) {
                        // The row's amounts are combined into the existing line through
                        // ApUtil.plug, and its check lines are added to that line. The loop stops
                        // at the first match.
                        map.put("iCreditAMT_F", ApUtil.plug(map.get("iCreditAMT_F"), check.get("iCheckAMT_F")));
                        map.put("iCreditAMT", ApUtil.plug(map.get("iCreditAMT"), check.get("iCheckAMT")));
                        VoucherUtil.addCheckLines(check, map);
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    entries.add(lineMap);
                }
                VouchUtil.setVouDate(voucherMap, CollectionUtil.getDate(lineMap, "dVouDate"));

            }
        }
        voucherMap.put("entries", entries);
        return voucherMap;
    }

    /**
     * 获取应收科目
     *
     * @param voucher 收款核销单
     * @return 科目GUID
     */

    private String getAcct(Map voucher) {
        // If the receipt's own cAcctGUID is valid for the row's currency, that account is used.
        // Otherwise the account is derived from the receipt's settlement type and currency. A row
        // without cVouGUID yields "".
        String receiveVouGUID = CollectionUtil.getString(voucher, "cVouGUID");
        String curGUID = CollectionUtil.getString(voucher, "cCurGUID");
        if (receiveVouGUID != null) {
            Map recMap = ApUtil.loadMain("Ap_Payment", "cGUID", receiveVouGUID);
            String cAcctGUID = CollectionUtil.getString(recMap, "cAcctGUID");
            boolean valid = AcctUtil.isValid(cAcctGUID, curGUID);
            if (valid) {
                return cAcctGUID;
            } else {
                cAcctGUID = AcctUtil.getSettleAcct(CollectionUtil.getString(recMap, "cSettleTypeGUID"), curGUID);
                return cAcctGUID;
            }
        }
        return "";
    }

    /**
     * 获取借方结算方式
     *
     * @param voucher 应收收款单
     * @return 结算方式GUID
     */
    private String getDebitSettleType(Map voucher) {
        // Reads cSettleTypeGUID from the Ap_Payment record of the row's cVouGUID. A missing GUID,
        // a missing record or a null value all give "".
        String cArVouGUID = CollectionUtil.getString(voucher, "cVouGUID");
        if (cArVouGUID != null) {
            Map map = ApUtil.loadMain("Ap_Payment", "cGUID", cArVouGUID);
            if (map != null) {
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
     * 获取贷方结算方式
     *
     * @param voucher 应收收款单
     * @return 结算方式GUID
     */
    private String getCreditSettleType(Map voucher) {
        // The named query receives the voucher GUID three times, and only the first result row is
        // read. An empty result or a null value gives "".
        String cArVouGUID = CollectionUtil.getString(voucher, "cVouGUID");
        if (cArVouGUID != null) {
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
     * The table is chosen from cVouKind and the row with cGUID equal to cVouGUID is loaded. For
     * example, kind "082" reads AP_Payment and kind "099" reads SA_CarriageInvoice. For an
     * unlisted kind, tableName is still null when passed to load.
     */
    private Map getDateilMap(Map apCheckMap) {
        String VouGUID = CollectionUtil.getString(apCheckMap, "cVouGUID");
        String cVouKind = CollectionUtil.getString(apCheckMap, "cVouKind");
        String tableName = null;
        /* 应收单guid，应收退款单guid，发票（退货单）guid，发票guid，运费发票guid，盈亏保证金发票*/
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
        return DbSvr.getDbService(null).load(tableName, "cGUID", VouGUID);
    }

    /**
     * Kinds 087, 086, 082 and 081 use cItemGUID, matching the two tables that getDateilMap uses
     * for them. Any other kind uses cAcctIItemGuid.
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

    /**
     * The name is kept as the plugin's description, so getName and setName share the same desp
     * value.
     */
    public String getName() {
        return getDesp();
    }

    public void setName(String name) {
        setDesp(name);
    }
}
