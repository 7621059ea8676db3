/*
 * Turns one receipt row loaded from AP_Payment into a voucher map: header fields plus an "entries"
 * list with one debit line and one or more credit lines. doPrepareVoucher first validates the
 * receipt under the U3_AR_BillVoucherControl preference. On the non-controlled path it may reduce
 * the amounts by what is already checked, and it collects invoices when the AR account has
 * quantity or material auxiliaries. The debit line comes first. iPrePay and the collected invoices
 * then choose the credit path: the advance account, a single AR line from getCreditData, or
 * per-invoice lines merged into matching entries, with addiCredit appending the remainder. The
 * entries list and the credit relation map are shared and changed by each helper in turn, and the
 * looked-up auxiliary item is written back into params.
 */
package com.meltavan.u3.business.ar.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.apcheck.plugin.PrepareForAPCheck;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.busutil.MsgException;
import com.meltavan.u3Voucher.plugin.PrepareVoucher;
import com.meltavan.u3Voucher.util.AuxiliaryUtil;
import com.meltavan.u3Voucher.util.CollectionUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each voucher is assembled from locals of a single call, so the only instance state is the
 * prepareForAPCheck map.
 */
public class PrepareFromAReceive extends Plugin implements PrepareVoucher {
    /**
     * Keyed by configuration key and read through getPrepareForAPCheck.
     */
    private Map<String, PrepareForAPCheck> prepareForAPCheck = new HashMap<String, PrepareForAPCheck>();

    public PrepareFromAReceive() {
    }

    /**
     * Every property passed in is ignored, so configuration cannot change how this plugin builds
     * vouchers.
     */
    public void setValue(String property, String value) {
    }

    /**
     * Builds one voucher from a receipt (an AP_Payment row): a single debit line for the received
     * amount and one or more credit lines to the advance, AR or per-invoice accounts. Throws when
     * the receipt is missing, unenabled, already fully vouchered or fails the checking rules.
     */
    public Map<String, Object> doPrepareVoucher(Map params, DataMsgBus bus) {
        // One database service serves the checking, auxiliary and invoice queries below.
        DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
        String cGUID = CollectionUtil.getString(params, "cGUID");
        // Loads the receipt header by the cGUID from params; a null or empty map means no receipt
        // has that GUID.
        Map<String, Object> tran = ApUtil.loadMain("AP_Payment",
                "cGUID", cGUID);

        // An unknown receipt stops here, before any preference or amount is read.
        if (tran == null || tran.isEmpty()) {
            throw new CodeException("ap.voucher.noExist", new String[]{});
        }

        // Kept as text because the credit section compares it with "1"; the preference check reads
        // the same field as a number instead.
        String iPrePay = tran.get("iPrePay").toString();
        // Despite the names, these hold the receipt's paid amounts. They feed the debit line and
        // every credit path.
        BigDecimal iCreditAMT_F = ApUtil.getBigDecimal(tran
                .get("iPayAMT_F"));
        BigDecimal iCreditAMT = ApUtil.getBigDecimal(tran
                .get("iPayAMT"));

        // A receipt linked to an invoice is rejected here.
        if (tran.get("cInvGUID") != null) {
            throw new CodeException("ar.voucher.ReceiveNow", new String[]{});
        }

        List<Map<String, Object>> voucherlines = new ArrayList<Map<String, Object>>();
        // Filled only in the auxiliary branch below; whether it stays empty later decides between
        // one AR credit line and per-invoice credit lines.
        List<Map<String, Object>> arInvoice = new ArrayList<Map<String, Object>>();

        // 验证收款单
        if (Prefer.get("U3_AR_BillVoucherControl").equalsIgnoreCase("y")) {
            // With bill-level voucher control on, only advance receipts (iPrePay non-zero) pass,
            // and none of the checking or invoice logic in the else branch runs, so the amounts
            // stay as paid and arInvoice stays empty.
            if (CollectionUtil.getNumber(tran, "iPrePay").intValue() == 0) {
                throw new CodeException("ar.voucher.NoAdvReceive",
                        new String[]{});
            }
        } else {

            // Paid and checked amounts used to decide whether the receipt is fully checked; the
            // local checked amount is only used to reduce the local total.
            BigDecimal tempiPayAMT_F = ApUtil.getBigDecimal(tran
                    .get("iPayAMT_F"));
            BigDecimal tempiCheckAMT_F = ApUtil.getBigDecimal(tran
                    .get("iCheckAMT_F"));
            BigDecimal tempiCheckAMT = ApUtil.getBigDecimal(tran
                    .get("iCheckAMT"));
            // Both queries are keyed by the receipt GUID; rows from the first must carry cCode for
            // the invoice lookup, and the amount reduction happens only when both return rows.
            List<Map<String, Object>> billcheck = dbsvr.queryForList(
                    "u3_arap_voucher.BillIsCheck", new Object[]{cGUID});
            List<Map<String, Object>> voucherCheck = dbsvr.queryForList(
                    "u3_arap_voucher.CheckIsVoucher", new Object[]{cGUID});
            // 判断是否核销
            if (billcheck != null && !billcheck.isEmpty()) {
                if (voucherCheck != null && !voucherCheck.isEmpty()) {
                    // BigDecimal.equals also compares scale, so 1000.00 and 1000.0 count as
                    // different here.
                    if (tempiPayAMT_F.equals(tempiCheckAMT_F)) {
                        // When both queries return rows and paid equals checked, the whole receipt
                        // counts as already vouchered and nothing is built.
                        throw new MsgException("收款单已生成凭证！");
                    } else {
                        // Otherwise only the unchecked part is vouchered: paid 1000 with 600
                        // checked leaves 400, applied alike to the foreign and the local amount,
                        // for the debit line and every credit path.
                        iCreditAMT_F = iCreditAMT_F.subtract(tempiCheckAMT_F);
                        iCreditAMT = iCreditAMT.subtract(tempiCheckAMT);
                    }
                }
            }

            // The AR account for the receipt's customer and currency is resolved here only so that
            // its auxiliary setup can be inspected.
            String arAcct = AcctUtil.getArAcct(
                    CollectionUtil.getString(tran, "cSupGUID"),
                    CollectionUtil.getString(tran, "cCurGUID"));
            List<Map<String, Object>> hasNum = dbsvr.queryForList(
                    "u3_arap_voucher.HasNumberAuxiliary", new Object[]{arAcct});
            List<Map<String, Object>> hasMat = dbsvr.queryForList(
                    "u3_arap_voucher.HasMatAuxiliary", new Object[]{arAcct});
            // When the AR account carries quantity or material auxiliary items, the receipt must
            // be fully checked. Its invoices are then collected through the cCode of each check
            // record, and they drive the per-invoice credit lines below.
            if ((hasNum != null && !hasNum.isEmpty())
                    || (hasMat != null && !hasMat.isEmpty())) {
                if (!tempiPayAMT_F.equals(tempiCheckAMT_F)) {
                    throw new MsgException("该收款单必须全部核销后才能生成凭证！");
                } else {
                    if (billcheck != null && !billcheck.isEmpty()) {
                        for (Map<String, Object> bill : billcheck) {
                            // Rows for every check record are appended in order, with no
                            // de-duplication, and each row must carry cVouLineGUID for the credit
                            // loop.
                            arInvoice.addAll(dbsvr.queryForList(
                                    "u3_arap_voucher.getInvoice",
                                    new Object[]{bill.get("cCode")}));
                        }
                    }
                }
            }
        }

        //验证单据启用
        int iInitFlag = CollectionUtil.getNumber(tran, "iInitFlag").intValue();
        // A receipt whose iInitFlag is 0 is rejected before any voucher data is built.
        if (iInitFlag == 0) {
            throw new CodeException("ap.voucher.iInitFlag", new String[]{});
        }
        // Header map of the result; the entries list is attached only at the end.
        Map<String, Object> voucher = new HashMap<String, Object>();

        TranVouchUtil.setVoucherType(voucher, "收款单");
        TranVouchUtil.setTranType(voucher, "收款单");
        //制单人、制单日期
        voucher.put("cCreatorGUID", bus.getString("user"));
        voucher.put("cCreatorName", bus.getString("userName"));
        // The voucher is dated with the receipt's own dVouDate.
        VouchUtil.setVouDate(voucher, CollectionUtil.getDate(tran, "dVouDate"));
        voucher.put("iAffix", tran.get("iAffix"));
        voucher.put("cRemark", "收款单生成凭证");
        voucher.put("sysName", params.get("SYSNAME"));
        voucher.put("cSysType", "AR");
        // Links the voucher to the source bill by GUID and timestamp; cTimeStamp has to be
        // non-null since toString is called on it.
        VoucherUtil.setBills(cGUID, tran.get("cTimeStamp").toString(), voucher);

        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        // An empty remark means that side gets the summary alone.
        String debitRemark = "";
        String creditRemark = "";
        //不汇总
        if (bus.getString("methodOfMerge") != null) {
            if (bus.getString("methodOfMerge").equals("不汇总")) {
                // The remark is escaped and prefixed with " - " so it reads as a suffix to the
                // summary; a null remark adds nothing.
                debitRemark = (tran.get("cRemark") == null ? ""
                        : " - " + VoucherUtil.escapeCharacter(tran.get("cRemark")));
                creditRemark = (tran.get("cRemark") == null ? ""
                        : " - " + VoucherUtil.escapeCharacter(tran.get("cRemark")));
            } else {
                // whoNeedMerge is searched as text, so "debit,credit" suppresses both remarks and
                // a null value suppresses neither.
                if (bus.getValue("whoNeedMerge") == null || bus
                        .getValue("whoNeedMerge").toString().indexOf("debit") == -1) {
                    debitRemark = (tran.get("cRemark") == null ? ""
                            : " - " + VoucherUtil.escapeCharacter(tran.get("cRemark")));
                }
                //need credit summary
                if (bus.getValue("whoNeedMerge") == null || bus
                        .getValue("whoNeedMerge").toString().indexOf("credit") == -1) {
                    creditRemark = (tran.get("cRemark") == null ? ""
                            : " - " + VoucherUtil.escapeCharacter(tran.get("cRemark")));
                }
            }
        } else {
            debitRemark = (tran.get("cRemark") == null ? ""
                    : " - " + VoucherUtil.escapeCharacter(tran.get("cRemark")));
            creditRemark = (tran.get("cRemark") == null ? ""
                    : " - " + VoucherUtil.escapeCharacter(tran.get("cRemark")));
        }

        // A value from params takes precedence over the lookup below.
        String cAuxiliaryAccItemGUID = CollectionUtil.getString(params, "cAuxiliaryAccItemGUID");

        // The auxiliary item is looked up from the receipt's cItemGUID only when the caller gave
        // none. It is stored back into params so later steps see the same value.
        if (params.get("cAuxiliaryAccItemGUID") == null) {
            cAuxiliaryAccItemGUID = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[]{tran.get("cItemGUID")});
            params.put("cAuxiliaryAccItemGUID", cAuxiliaryAccItemGUID);
        }

        // 借方分录行:
        //增加辅助核算
        Map<String, Object> debitEntry = new HashMap<String, Object>();

        //借方
        debitEntry.put("cSummary", VoucherUtil.getSummary("3030") + debitRemark);
        // The receipt's own account is used when valid for its currency, otherwise the settle
        // type's account (see getDebitAcct).
        debitEntry.put("cAcctGUID", getDebitAcct(tran));


        debitEntry.put("cCurGUID", tran
                .get("cCurGUID"));
        debitEntry.put("iCurRate", tran
                .get("iExchRate"));
        // Every credit path below distributes exactly these two amounts, whether on one line or
        // across invoice lines plus a remainder.
        debitEntry.put("iDebitAMT_F", iCreditAMT_F);
        debitEntry.put("iDebitAMT", iCreditAMT);

        // Settlement and source-document references are repeated on every credit line too, so each
        // line can be traced back to the receipt.
        debitEntry.put("cSettleTypeGUID", tran.get("cSettleTypeGUID"));
        debitEntry.put("cSettleNo", tran.get("cOrgCode"));
        debitEntry.put("cTranNo", tran.get("cVouCode"));
        debitEntry.put("dTranDate", tran.get("dVouDate"));

        //辅助核算
        Map<String, String> debitrelationMap = new HashMap<String, String>();
        // Pairs each auxiliary key with the receipt field that supplies its value: the customer
        // comes from cSupGUID and the looked-up item from cItemGUID.
        debitrelationMap.put("cCustGUID",
                "cSupGUID");
        debitrelationMap.put(cAuxiliaryAccItemGUID, "cItemGUID");

        // Entries get their auxiliary values here; the credit merge loops later compare entries by
        // the department, employee and material found under their auxiliary key.
        AuxiliaryUtil.setAuxiliary(tran, debitEntry, debitrelationMap);
        // The debit line is always first in entries; the merge loops skip it because it carries
        // iDebitAMT.
        entries.add(debitEntry);

        //辅助核算
        Map<String, String> creditrelationMap = AuxiliaryUtil.getRelationMap(params, "cMateGUID", "cMatGUID");
        // This one map object is passed to every credit helper, and each of them puts cCustGUID
        // into it, so keys added earlier stay for later calls.
        creditrelationMap.put(cAuxiliaryAccItemGUID, "cItemGUID");

        //贷方分录行:
        Map<String, Object> creditEntry = new HashMap<String, Object>();
        //预收 直接单独生成一条贷方分录
        if (iPrePay.equals("1")) {
            //预收款
            //编辑凭证分录行
            creditEntry.put("cSummary", VoucherUtil.getSummary("3030") + creditRemark);
            // Advance receipts credit the customer's advance account instead of the AR account and
            // ignore invoices, so one line carries the whole amount.
            creditEntry.put("cAcctGUID", getCreditAcct(tran));
            creditEntry.put("cCurGUID", tran.get("cCurGUID"));
            creditEntry.put("iCurRate", tran.get("iExchRate"));
            creditEntry.put("iCreditAMT_F", iCreditAMT_F);
            creditEntry.put("iCreditAMT", iCreditAMT);

            creditEntry.put("cSettleTypeGUID", tran.get("cSettleTypeGUID"));
            creditEntry.put("cSettleNo", tran.get("cOrgCode"));
            creditEntry.put("cTranNo", tran.get("cVouCode"));
            creditEntry.put("dTranDate", tran.get("dVouDate"));

            creditrelationMap.put("cCustGUID", "cSupGUID");
            AuxiliaryUtil.setAuxiliary(tran, creditEntry, creditrelationMap);

            // The receipt GUID is passed in both positions, binding the line to the receipt
            // itself.
            VoucherUtil.setBillLines(cGUID, cGUID, creditEntry);
            entries.add(creditEntry);
        } else {
            // Without invoices, a single credit line to the AR account carries the whole amount.
            if (arInvoice == null || arInvoice.size() == 0) {
                // getCreditData fills and returns the same map, so creditEntry is reused rather
                // than copied.
                creditEntry = getCreditData(tran, creditEntry, cGUID,
                        iCreditAMT_F, iCreditAMT, creditrelationMap, creditRemark);
                entries.add(creditEntry);
            } else {
                // Invoice path: each invoice line yields a credit line at its own checked amount,
                // and the running remainder ends up on one extra credit line. Example: receipt
                // 1000 with lines checked at 600 and 300 gives credit amounts 600 and 300 (or 900
                // if merged) plus a remainder line of 100.
                int index = 1;
                // Running remainders, reduced by each invoice line's checked amounts as the loop
                // goes.
                BigDecimal tempiCreditAMT_F = iCreditAMT_F;
                BigDecimal tempiCreditAMT = iCreditAMT;

                //贷方
                for (Map<String, Object> invoice : arInvoice) {
                    // Set when this invoice line is merged into an existing credit entry instead
                    // of being added.
                    boolean flag = false;

                    Map<String, Object> temp = new HashMap<String, Object>();
                    String summary = VoucherUtil.getSummary("3030");
                    temp.put("cSummary", summary + creditRemark);
                    // The line gets the AR account from cSupGUID, while the merge test compares
                    // against the account from cBySupGUID, so a merge happens only when both
                    // lookups give the same account.
                    temp.put("cAcctGUID", AcctUtil.getArAcct(
                            CollectionUtil.getString(tran, "cSupGUID"),
                            CollectionUtil.getString(tran, "cCurGUID")));

                    temp.put("cCurGUID", tran
                            .get("cCurGUID"));
                    temp.put("iCurRate", tran
                            .get("iExchRate"));

                    String cVouLineGUID = invoice.get("cVouLineGUID").toString();
                    // The first row's iCheckAMT_F and iCheckAMT become this line's credit amounts
                    // and are also what the remainder is reduced by.
                    Map<String, Object> checkAmt = dbsvr.queryFirstRow(
                            "u3_arap_voucher.getCheckAMT", new Object[]{cVouLineGUID});
                    temp.put("iCreditAMT_F",
                            checkAmt.get("iCheckAMT_F"));
                    temp.put("iCreditAMT",
                            checkAmt.get("iCheckAMT"));

                    temp.put("cSettleTypeGUID", tran.get("cSettleTypeGUID"));
                    temp.put("cSettleNo", tran.get("cOrgCode"));
                    temp.put("cTranNo", tran.get("cVouCode"));
                    temp.put("dTranDate", tran.get("dVouDate"));

                    //辅助核算
                    creditrelationMap.put("cCustGUID", "cSupGUID");
                    AuxiliaryUtil.setAuxiliary(tran, temp, creditrelationMap);
                    // The same line GUID is bound to both placeholders of the query.
                    List<Map<String, Object>> invlines = dbsvr
                            .queryForList(
                                    "u3_arap_voucher.arInvLine",
                                    new Object[]{invoice
                                            .get("cVouLineGUID"), invoice
                                            .get("cVouLineGUID")});
                    // For every invoice line, the receipt's customer, department, employee and
                    // item are copied onto the invoice map. The material is set only when the line
                    // is not carriage, so the map keeps the latest non-carriage material.
                    // Quantities accumulate across lines.
                    for (Map<String, Object> entry : invlines) {
                        invoice.put("cSupGUID", tran.get("cSupGUID"));
                        invoice.put("cDeptGUID", tran.get("cDeptGUID"));
                        invoice.put("cEmpGUID", tran.get("cEmpGUID"));
                        invoice.put("cItemGUID", tran.get("cItemGUID"));
                        String cMateGUID = entry.get("cMatGUID").toString();
                        if (!VoucherUtil.validCarriage(dbsvr, cMateGUID)) {
                            invoice.put("cMateGUID", cMateGUID);
                        }
                        // Quantities are summed over the invoice lines; lines of 2 and 1 give an
                        // iCreditQTY of 3, which later feeds the unit price.
                        temp.put("iCreditQTY",
                                ApUtil.plug(entry.get("iQTY"),
                                        temp.get("iCreditQTY")));

                        // Called again on each line so the entry's auxiliary values come from the
                        // invoice map, which now holds the receipt's dimensions and the latest
                        // non-carriage material.
                        AuxiliaryUtil.setAuxiliary(invoice, temp, creditrelationMap);
                    }

                    // Merges the new credit line into the first existing credit entry that matches
                    // it. Debit entries are skipped. The account must equal the AR account for
                    // cBySupGUID and the currency, and currency, rate and date must be equal.
                    // Department, employee and material must also match, with null treated as "".
                    // On a match the amounts and quantity are summed and the loop stops.
                    for (Map<String, Object> e : entries) {
                        String deptCode = CollectionUtil.getString((Map) e
                                .get("auxiliary"), "cDeptGUID");
                        String empCode = CollectionUtil.getString((Map) e
                                .get("auxiliary"), "cEmpGUID");
                        String matCode = CollectionUtil.getString((Map) e
                                        .get("auxiliary"),
                                "cMateGUID");
                        String deptCodeInv = CollectionUtil.getString((Map) temp
                                .get("auxiliary"), "cDeptGUID");
                        String empCodeInv = CollectionUtil.getString((Map) temp
                                .get("auxiliary"), "cEmpGUID");
                        String matCodeInv = CollectionUtil.getString((Map) temp
                                        .get("auxiliary"),
                                "cMateGUID");

                        //贷方：业务单号、金额、应收账款科目、币种、汇率、单位、辅助核算
                        if (e.get("iDebitAMT") != null) {
                            continue;
                        } else if (!e.get("cAcctGUID").equals(
                                AcctUtil.getArAcct(
                                        CollectionUtil.getString(tran,
                                                "cBySupGUID"),
                                        CollectionUtil.getString(tran,
                                                "cCurGUID")))) {
                            continue;
                        } else if (!e.get("cCurGUID").equals(
                                tran.get("cCurGUID"))) {
                            continue;
                        } else if (!e.get("iCurRate").equals(
                                tran.get("iExchRate"))) {
                            continue;
                        } else if (!e.get("dTranDate").equals(
                                tran.get("dVouDate"))) {
                            continue;
                        } else if (!(deptCode == null ? "" : deptCode)
                                .equals((deptCodeInv == null ? "" : deptCodeInv))) {
                            continue;
                        } else if (!(empCode == null ? "" : empCode).equals((empCodeInv == null ? "" : empCodeInv))) {
                            continue;
                        } else if (!(matCode == null ? "" : matCode).equals((matCodeInv == null ? "" : matCodeInv))) {
                            continue;
                        }

                        // A merge adds amounts and quantity into the existing entry; temp is then
                        // dropped from entries, though it still gets bill links below.
                        e.put("iCreditAMT_F",
                                ApUtil.plug(e.get("iCreditAMT_F"),
                                        temp.get("iCreditAMT_F")));
                        e.put("iCreditAMT",
                                ApUtil.plug(e.get("iCreditAMT"),
                                        temp.get("iCreditAMT")));
                        e.put("iCreditQTY",
                                ApUtil.plug(e.get("iCreditQTY"),
                                        temp.get("iCreditQTY")));
                        // Unit price is the foreign amount divided by the summed quantity, for
                        // example 900 / 3 = 300. A zero quantity gives a zero price instead of
                        // dividing by zero.
                        if (ApUtil.getNumber(e.get("iCreditQTY")).doubleValue() != 0) {
                            e.put("iUnitPrice", ApUtil.division(e.get("iCreditAMT_F"),
                                    e.get("iCreditQTY")));
                        } else {
                            e.put("iUnitPrice", BigDecimal.ZERO);
                        }
                        // Check lines are attached only to entries that absorb a merge, not to
                        // invoice lines added as new entries.
                        VoucherUtil.addCheckLines(tran, e);
                        flag = true;
                        break;
                    }

                    // No existing credit entry matched, so the invoice line stays as its own
                    // entry.
                    if (!flag) {
                        entries.add(temp);
                    }
                    // Runs for temp whether or not it was merged, so a merged temp gets bill links
                    // without being part of the voucher.
                    VoucherUtil.setBillLines(cGUID, cGUID, temp);
                    // index counts the invoice lines handled so far, so the remainder line is
                    // added only after the last one. A remainder of zero is still added or merged.
                    if (index == arInvoice.size()) {
                        //加一条贷方
                        tempiCreditAMT_F = tempiCreditAMT_F
                                .subtract(com.meltavan.platform.util.CollectionUtil
                                        .getBigDecimal(checkAmt,
                                                "iCheckAMT_F"));
                        // Both branches subtract the current invoice's checked amounts, so after
                        // the last invoice the remainders equal the reduced paid amounts minus
                        // every checked amount.
                        tempiCreditAMT = tempiCreditAMT
                                .subtract(com.meltavan.platform.util.CollectionUtil
                                        .getBigDecimal(checkAmt,
                                                "iCheckAMT"));

                        // The remainder line takes the receipt's auxiliary values rather than an
                        // invoice's, and goes through addiCredit's own merge.
                        addiCredit(entries, tran, creditRemark, tempiCreditAMT_F,
                                tempiCreditAMT, creditrelationMap, cGUID);
                    } else {
                        index++;
                        tempiCreditAMT_F = tempiCreditAMT_F.subtract(com.meltavan.platform.util.CollectionUtil.getBigDecimal(checkAmt, "iCheckAMT_F"));
                        tempiCreditAMT = tempiCreditAMT.subtract(com.meltavan.platform.util.CollectionUtil.getBigDecimal(checkAmt, "iCheckAMT"));
                    }
                }
            }
        }
        // Attached only after every merge has finished changing the list.
        voucher.put("entries", entries);
        return voucher;
    }

    /**
     * Fills creditEntry as a single AR credit line for the given amounts, with the receipt's
     * auxiliary values, and returns the same map.
     */
    private Map<String, Object> getCreditData(Map<String, Object> tran, Map<String, Object> creditEntry, String cGUID, BigDecimal iCreditAMT_F, BigDecimal iCreditAMT, Map<String, String> creditrelationMap, String creditRemark) {
        // The receipt's cSInvType is read as a Short, so the field must hold that type if present.
        Short cWayType = (Short) ApUtil.getValue(tran.get("cSInvType"));
        //贷方：业务单号、金额、应收账款科目、币种、汇率、单位、辅助核算
        String summary = VoucherUtil.getSummary("3030");
        creditEntry.put("cSummary", summary + creditRemark);
        // The AR account for the receipt's customer and currency, the same as on invoice and
        // remainder lines.
        creditEntry.put("cAcctGUID", AcctUtil.getArAcct(
                CollectionUtil.getString(tran,
                        "cSupGUID"), CollectionUtil
                        .getString(tran,
                                "cCurGUID")));
        creditEntry.put("cCurGUID", tran.get("cCurGUID"));
        creditEntry.put("iCurRate", tran.get("iExchRate"));
        creditEntry
                .put("iCreditAMT_F", iCreditAMT_F);
        creditEntry
                .put("iCreditAMT", iCreditAMT);
        creditEntry.put("cSettleTypeGUID", tran.get("cSettleTypeGUID"));
        creditEntry.put("cSettleNo", tran.get("cOrgCode"));
        creditEntry.put("cTranNo", tran.get("cVouCode"));
        creditEntry.put("dTranDate", tran.get("dVouDate"));
        // This changes the caller's relation map, which doPrepareVoucher shares with its other
        // credit helpers.
        creditrelationMap.put("cCustGUID", "cSupGUID");
        AuxiliaryUtil.setAuxiliary(tran, creditEntry, creditrelationMap);
        // Returns the same map it was given, now complete and linked to the receipt's bill.
        VoucherUtil.setBillLines(cGUID, cGUID, creditEntry);
        return creditEntry;
    }

    /**
     * 获取借方科目信息
     */
    private String getDebitAcct(Map tran) {
        String cAcctGUID = CollectionUtil.getString(tran,
                "cAcctGUID");
        String settleTypeGUID = CollectionUtil.getString(tran,
                "cSettleTypeGUID");
        String curGUID = CollectionUtil.getString(tran,
                "cCurGUID");
        String debitAcctGUID = "";
        // The receipt's own account wins when AcctUtil.isValid accepts it for the receipt
        // currency; otherwise the settle type's account for that currency is used.
        if (AcctUtil.isValid(cAcctGUID, curGUID)) {
            debitAcctGUID = cAcctGUID;
        } else {
            debitAcctGUID = AcctUtil.getSettleAcct(settleTypeGUID, curGUID);
        }

        return debitAcctGUID;

    }

    /**
     * 获取贷方科目信息
     */
    private String getCreditAcct(Map tran) {
        // The advance AR account for the customer and currency, used only when iPrePay is "1".
        String advance = AcctUtil.getAdvArAcct(CollectionUtil
                        .getString(tran, "cSupGUID"),
                CollectionUtil.getString(tran,
                        "cCurGUID"));
        return advance;
    }

    /**
     * Adds the remainder credit line, merging it into the first matching credit entry. It is
     * matched like the invoice lines, except that material is not compared.
     */
    private void addiCredit(List<Map<String, Object>> entries, Map tran,
                            String creditRemark, BigDecimal iCreditAMT_F,
                            BigDecimal iCreditAMT, Map<String, String> creditrelationMap,
                            String cGUID) {
        // Built like getCreditData's line, with the remainder amounts given by the caller rather
        // than the full paid amounts.
        Map<String, Object> temp = new HashMap<String, Object>();
        String summary = VoucherUtil.getSummary("3030");
        temp.put("cSummary", summary + creditRemark);
        temp.put("cAcctGUID", AcctUtil.getArAcct(
                CollectionUtil.getString(tran, "cSupGUID"),
                CollectionUtil.getString(tran, "cCurGUID")));
        temp.put("cCurGUID", tran.get("cCurGUID"));
        temp.put("iCurRate", tran.get("iExchRate"));
        temp.put("iCreditAMT_F", iCreditAMT_F);
        temp.put("iCreditAMT", iCreditAMT);
        temp.put("cSettleTypeGUID", tran.get("cSettleTypeGUID"));
        temp.put("cSettleNo", tran.get("cOrgCode"));
        temp.put("cTranNo", tran.get("cVouCode"));
        temp.put("dTranDate", tran.get("dVouDate"));

        creditrelationMap.put("cCustGUID", "cSupGUID");
        AuxiliaryUtil.setAuxiliary(tran, temp, creditrelationMap);
        boolean flag = false;

        // Because material is not compared here, a remainder of 100 can merge into an invoice line
        // of 900 that has a material, giving one line of 1000.
        for (Map<String, Object> entry : entries) {
            String deptCode = CollectionUtil.getString((Map) entry
                    .get("auxiliary"), "cDeptGUID");
            String empCode = CollectionUtil.getString((Map) entry
                    .get("auxiliary"), "cEmpGUID");
            String deptCodeInv = CollectionUtil.getString((Map) temp
                    .get("auxiliary"), "cDeptGUID");
            String empCodeInv = CollectionUtil.getString((Map) temp
                    .get("auxiliary"), "cEmpGUID");

            //贷方：业务单号、金额、应收账款科目、币种、汇率、单位、辅助核算
            if (entry.get("iDebitAMT") != null) {
                continue;
            } else if (!entry.get("cAcctGUID").equals(
                    AcctUtil.getArAcct(
                            CollectionUtil.getString(tran,
                                    "cBySupGUID"), CollectionUtil
                                    .getString(tran, "cCurGUID")))) {
                continue;
            } else if (!entry.get("cCurGUID").equals(
                    tran.get("cCurGUID"))) {
                continue;
            } else if (!entry.get("iCurRate").equals(
                    tran.get("iExchRate"))) {
                continue;
            } else if (!entry.get("dTranDate").equals(
                    tran.get("dVouDate"))) {
                continue;
            } else if (!(deptCode == null ? "" : deptCode)
                    .equals((deptCodeInv == null ? "" : deptCodeInv))) {
                continue;
            } else if (!(empCode == null ? "" : empCode).equals((empCodeInv == null ? "" : empCodeInv))) {
                continue;
            }
            entry.put("iCreditAMT_F",
                    ApUtil.plug(entry.get("iCreditAMT_F"),
                            temp.get("iCreditAMT_F")));
            entry.put("iCreditAMT",
                    ApUtil.plug(entry.get("iCreditAMT"),
                            temp.get("iCreditAMT")));
            // temp has no iCreditQTY of its own, so quantity comes from the matched entry, while
            // the unit price is recomputed from the increased amount.
            entry.put("iCreditQTY",
                    ApUtil.plug(entry.get("iCreditQTY"),
                            temp.get("iCreditQTY")));
            // Same zero-quantity guard as for the invoice lines.
            if (ApUtil.getNumber(entry.get("iCreditQTY")).doubleValue() != 0) {
                entry.put("iUnitPrice", ApUtil.division(entry
                        .get("iCreditAMT_F"), entry
                        .get("iCreditQTY")));
            } else {
                entry.put("iUnitPrice", BigDecimal.ZERO);
            }
            VoucherUtil.addCheckLines(tran, entry);
            flag = true;
            break;
        }
        // Without a match, the remainder is appended after all invoice lines.
        if (!flag) {
            entries.add(temp);
        }

        // Like the invoice lines, temp gets bill links even when its amounts were merged into
        // another entry.
        VoucherUtil.setBillLines(cGUID, cGUID, temp);
    }


    /**
     * The name is stored as the plugin description.
     */
    public String getName() {
        return getDesp();
    }

    /**
     * The name is kept as the plugin description, so getName returns it.
     */
    public void setName(String name) {
        setDesp(name);
    }

    /**
     * Returns null when the map holds no entry for configKey.
     */
    protected PrepareForAPCheck getPrepareForAPCheck(String configKey) {
        return this.prepareForAPCheck.get(configKey);
    }
}
