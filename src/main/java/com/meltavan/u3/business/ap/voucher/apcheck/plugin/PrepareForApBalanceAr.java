/*
 * Builds the voucher data for a check document that offsets payables against receivables. It fills
 * header fields from the bus, then adds one entry for each detail row whose iCheckDir is 1 or 2.
 * Direction 1 gives a debit on the payable account of cSupGUID, and direction 2 gives a credit on
 * the receivable account of cBySupGUID. Rows with a null or other direction are skipped. For each
 * entry, getDateilMap loads the source bill header and getItem picks the auxiliary item field. The
 * auxiliary item GUID is resolved and written back into the detail row before AuxiliaryUtil copies
 * auxiliary values. The settle type is read from the first row of a named query keyed by the row's
 * cVouGUID.
 */
package com.meltavan.u3.business.ap.voucher.apcheck.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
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
 *
 * 为应付冲应收核销单生成凭证准备数据
 *
 */
public class PrepareForApBalanceAr extends Plugin implements PrepareForAPCheck {

    /**
     * Takes no configuration, so every key/value pair is ignored.
     */
    public void setValue(String key, String value) {

    }

    /**
     * The detail rows are changed in place: cAuxiliaryAccItemGUID and the auxiliary item field are
     * written into each emitted row. The returned map always holds an "entries" list, which is
     * empty when no row has direction 1 or 2.
     */
    public Map<String, Object> doPrepareAPCheck(List<Map> detail, DataMsgBus bus) {
        Map<String, Object> voucher = new HashMap<String, Object>();
        TranVouchUtil.setVoucherType(voucher, "应付核销单");
        TranVouchUtil.setTranType(voucher, "应付核销单");
        voucher.put("cCreatorGUID", bus.getString("user"));
        voucher.put("cCreatorName", bus.getString("userName"));
        voucher.put("cRemark", "应付冲应收核销单生成凭证");
        voucher.put("sysName", bus.getValue("sysName"));
        voucher.put("cSysType", "AP");
        
        // Links the voucher to the check document, whose GUID PrepareFromAPCheck placed on the bus
        // under "cGUID" before delegating here.
        VoucherUtil.setBills(bus.getString("cGUID"), "1", voucher);

        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : detail) {
            // ApUtil.getValue unwraps the raw column value, and the result is then cast to Short,
            // so the direction must arrive as a Short.
            Short iCheckDir = (Short) ApUtil.getValue(entry.get("iCheckDir"));
            // A row without a direction contributes no entry.
            if (iCheckDir == null) {
                continue;
            }
            // Direction 1 is the payable side and becomes a debit, using the amounts iCheckAMT_F
            // and iCheckAMT and the rate iExchRate taken from the row.
            if (iCheckDir == 1) {
                // 应付
                Map<String, Object> debit = new HashMap<String, Object>();
                // 摘要
                debit.put("cSummary", VoucherUtil.getSummary("4044"));
                // 科目
                debit.put("cAcctGUID", AcctUtil.getApAcct(CollectionUtil.getString(entry, "cSupGUID"),
                        CollectionUtil.getString(entry, "cCurGUID")));
                // 结算方式
                debit.put("cSettleTypeGUID", getDebitSettleType(entry));
                // 币种
                debit.put("cCurGUID", entry.get("cCurGUID"));
                // 汇率
                debit.put("iCurRate", entry.get("iExchRate"));
                // 原币金额
                debit.put("iDebitAMT_F", entry.get("iCheckAMT_F"));
                // 金额
                debit.put("iDebitAMT", entry.get("iCheckAMT"));
                // 借方日期
                debit.put("dTranDate", entry.get("dVouDate"));

                // 辅助核算
                Map<String, Object> itemMap = this.getDateilMap(entry);
                // The field name depends on cVouKind: for example "087" gives cItemGUID, while
                // "085" gives cAcctIItemGuid.
                String cAccItem = getItem(entry);
                String cAccItemGUID = CollectionUtil.getString(entry, "cAuxiliaryAccItemGUID");
                // The view is queried only when the row has no cAuxiliaryAccItemGUID yet. The key
                // is the item value from the source bill header, and the result is stored on the
                // row so that setAuxiliary can read it.
                if (entry.get("cAuxiliaryAccItemGUID") == null) {
                    DbSvr dbSvr = (DbSvr) DbSvr.getDbService(null);
                    cAccItemGUID = dbSvr.getStringResult(
                            "select cAccItem from v_CustomAccountingItemsList where cGUID = ?",
                            new Object[] { itemMap.get(cAccItem) });
                    entry.put("cAuxiliaryAccItemGUID", cAccItemGUID);
                }
                // Copies the item value from the source header onto the row under its field name,
                // which is where setAuxiliary looks it up through auxiliaryMap.
                entry.put(cAccItem, itemMap.get(cAccItem));
                Map<String, String> auxiliaryMap = new HashMap<String, String>();
                // On the payable side, this auxiliary item GUID → row field pair is the only
                // mapping passed.
                auxiliaryMap.put(cAccItemGUID, cAccItem);

                AuxiliaryUtil.setAuxiliary(entry, debit, auxiliaryMap);

                // Attaches check-line references from the row to the entry.
                VoucherUtil.setCheckLines(entry, debit);

                entries.add(debit);
                // Called once for each emitted entry, each time with that row's dVouDate.
                VouchUtil.setVouDate(voucher, CollectionUtil.getDate(entry, "dVouDate"));
            }
            else if (iCheckDir == 2) {
                // 应收
                Map<String, Object> credit = new HashMap<String, Object>();
                // 摘要
                credit.put("cSummary", VoucherUtil.getSummary("4044"));
                // 科目
                credit.put("cAcctGUID", AcctUtil.getArAcct(CollectionUtil.getString(entry, "cBySupGUID"),
                        CollectionUtil.getString(entry, "cCurGUID")));
                // 结算方式
                credit.put("cSettleTypeGUID", getCreditSettleType(entry));
                // 币种
                credit.put("cCurGUID", entry.get("cCurGUID"));
                // 汇率
                credit.put("iCurRate", entry.get("iExchRate"));
                // 原币金额
                credit.put("iCreditAMT_F", entry.get("iCheckAMT_F"));
                // 金额
                credit.put("iCreditAMT", entry.get("iCheckAMT"));
                // 贷方日期
                credit.put("dTranDate", entry.get("dVouDate"));

                // 辅助核算
                Map<String, Object> itemMap = this.getDateilMap(entry);
                String cAccItem = getItem(entry);
                String cAccItemGUID = CollectionUtil.getString(entry, "cAuxiliaryAccItemGUID");
                if (entry.get("cAuxiliaryAccItemGUID") == null) {
                    DbSvr dbSvr = (DbSvr) DbSvr.getDbService(null);
                    cAccItemGUID = dbSvr.getStringResult(
                            "select cAccItem from v_CustomAccountingItemsList where cGUID = ?",
                            new Object[] { itemMap.get(cAccItem) });
                    entry.put("cAuxiliaryAccItemGUID", cAccItemGUID);
                }
                entry.put(cAccItem, itemMap.get(cAccItem));
                Map<String, String> auxiliaryMap = new HashMap<String, String>();
                // The receivable side also maps the customer auxiliary cCustGUID to the row's
                // cBySupGUID, the same counterparty whose receivable account was chosen for this
                // credit.
                auxiliaryMap.put("cCustGUID", "cBySupGUID");
                auxiliaryMap.put(cAccItemGUID, cAccItem);

                AuxiliaryUtil.setAuxiliary(entry, credit, auxiliaryMap);

                VoucherUtil.setCheckLines(entry, credit);

                entries.add(credit);
                VouchUtil.setVouDate(voucher, CollectionUtil.getDate(entry, "dVouDate"));
            }
        }
        // The entries are attached only after every row has been processed.
        voucher.put("entries", entries);
        return voucher;
    }

    /**
     * Runs apCancelPayable with cVouGUID passed twice and returns cSettleTypeGUID from the first
     * row. It returns "" when the row has no cVouGUID, the query yields no rows, or the value is
     * null, so it never returns null.
     */
    private String getDebitSettleType(Map<String, Object> entry) {
        String cVouGUID = CollectionUtil.getString(entry, "cVouGUID");
        if (cVouGUID != null) {
            DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

            List<Map> list = (List<Map>) dbSvr.queryForList("u3_arap_voucher.apCancelPayable", new Object[] { cVouGUID,
                cVouGUID });
            if (list != null && !list.isEmpty()) {
                Map<String, Object> result = list.get(0);
                String cSettleTypeGUID = CollectionUtil.getString(result, "cSettleTypeGUID");
                if (null == cSettleTypeGUID) {
                    return "";
                }
                else {
                    return cSettleTypeGUID;
                }
            }
        }
        return "";
    }

    /**
     * Same pattern as getDebitSettleType, but it runs arCancelReceive with cVouGUID passed three
     * times.
     */
    private String getCreditSettleType(Map<String, Object> entry) {
        String cVouGUID = CollectionUtil.getString(entry, "cVouGUID");
        if (cVouGUID != null) {
            DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

            List<Map> list = (List<Map>) dbSvr.queryForList("u3_arap_voucher.arCancelReceive", new Object[] {
                cVouGUID, cVouGUID, cVouGUID });
            if (list != null && !list.isEmpty()) {
                Map<String, Object> result = list.get(0);
                String cSettleTypeGUID = CollectionUtil.getString(result, "cSettleTypeGUID");
                if (null == cSettleTypeGUID) {
                    return "";
                }
                else {
                    return cSettleTypeGUID;
                }
            }
        }
        return "";
    }

    /**
     * The name is the plugin description; PrepareFromAPCheck registers plugins under this name and
     * looks them up by cVouTypeName.
     */
    public String getName() {
        return this.getDesp();
    }

    /**
     * 根据关联单据的类型加载单据表头
     *
     * @param detail 结算明细
     * @return 关联单据表头行信息
     */
    private Map getDateilMap(Map detail) {
        // Picks the header table from cVouKind and loads the row whose cGUID equals the detail's
        // cVouGUID. For example, "082" or "087" loads AP_Payment, and "080" loads PU_Invoice.
        String bill = CollectionUtil.getString(detail, "cVouGUID");
        String billType = CollectionUtil.getString(detail, "cVouKind");
        String table = null;
        // 付款单
        if ("087".equals(billType) || "082".equals(billType)) {
            table = "AP_Payment";
            // 应付单
        }
        else if ("086".equals(billType) || "081".equals(billType)) {
            table = "AP_APVoucher";
            // 销售发票
        }
        else if ("085".equals(billType)) {
            table = "SA_Invoice";
            // 销售运费发票
        }
        else if ("099".equals(billType)) {
            table = "SA_CarriageInvoice";
            // 采购发票
        }
        else if ("080".equals(billType)) {
            table = "PU_Invoice";
            // 采购运费发票
        }
        else if ("097".equals(billType)) {
            table = "PU_CarriageInvoice";
        }
        else if ("098".equals(billType)) {
            table = "OM_Invoice";
        }
        DbSvr dbSvr = (DbSvr) DbSvr.getDbService(null);
        return dbSvr.load(table, "cGUID", bill);
    }

    /**
     * @param detail 结算明细
     * @return 辅助核算项目类型对应的表头项目名称
     */
    private String getItem(Map detail) {
        String billType = CollectionUtil.getString(detail, "cVouKind");
        String item = null;
        // 如果关联源单据是付款单或者是应付单，则辅助核算项目取cItemGUID
        if ("087".equals(billType) || "086".equals(billType) || "082".equals(billType) || "081".equals(billType)) {
            item = "cItemGUID";
        }
        else {
            // Every kind other than the four listed payment and payable kinds uses cAcctIItemGuid,
            // including all the invoice kinds.
            item = "cAcctIItemGuid";
        }
        return item;
    }

    /**
     * Stores the name as the description, so it pairs with getName for plugin lookup.
     */
    public void setName(String name) {
        this.setDesp(name);
    }
}
