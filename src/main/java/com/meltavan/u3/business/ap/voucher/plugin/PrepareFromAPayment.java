/*
 * Builds an accounts-payable voucher, a header map plus a list of debit and credit entries, from
 * one stored payment record. doPrepareVoucher loads the payment and runs the preference-driven
 * checks, then collects the invoices behind any checked bills. It then writes the debits: one to
 * the advance-payment account for a prepayment, otherwise one to the payable account, or one per
 * checked invoice plus a remainder line from addDebit. A single credit goes to the account chosen
 * by getCreditAcct. New payable debits whose account, currency, rate, date and auxiliary values
 * match an existing debit are added into it instead of appended.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Voucher-preparation plugin; its name is stored as the plugin description through getName and
 * setName.
 */
public class PrepareFromAPayment extends Plugin implements PrepareVoucher {
    public PrepareFromAPayment() {
    }

    public void setValue(String key, String value) {
    }

    /**
     * Returns the voucher map or throws. CodeException is raised for a missing payment, one with
     * cInvGUID set, a non-prepayment under bill-voucher control, or iInitFlag 0. MsgException is
     * raised when an already-vouchered checked payment is fully checked, or when the payable
     * account has quantity or material auxiliaries and the payment is not fully checked. params
     * must hold cGUID and may gain cAuxiliaryAccItemGUID.
     */
    public Map<String, Object> doPrepareVoucher(Map params, DataMsgBus bus) {
        DbSvr bean = (DbSvr) Context.getBean("dbsvr");
        String guid = CollectionUtil.getString(params, "cGUID");

        Map payment = ApUtil.loadMain("AP_Payment", "cGUID", guid);

        if ((payment == null) || (payment.isEmpty())) {
            throw new com.meltavan.platform.exception.CodeException("ap.voucher.noExist", new String[0]);
        } else if (payment.get("cInvGUID") != null) {
            throw new com.meltavan.platform.exception.CodeException("ap.voucher.PaymentNow", new String[0]);
        } else {
            // Kept as text because the debit branch tests it against "1". The two amounts below
            // may be reduced by checked amounts; they are what the credit line and any single
            // debit post.
            String prePay = (payment.get("iPrePay")).toString();
            BigDecimal iPayAMT_F = ApUtil.getBigDecimal(payment.get("iPayAMT_F"));
            BigDecimal iPayAMT = ApUtil.getBigDecimal(payment.get("iPayAMT"));

            List checkRecord = new ArrayList();
            List apInvoice = new ArrayList();

            // With bill-voucher control set to y, only the prepayment test runs and no bills or
            // invoices are read, so apInvoice stays empty for the rest of the method.
            if (Prefer.get("U3_AP_BillVoucherControl").equalsIgnoreCase("y")) {
                if (CollectionUtil.getNumber(payment, "iPrePay").intValue() == 0) {
                    throw new com.meltavan.platform.exception.CodeException("ar.voucher.NoAdvReceive", new String[0]);
                }
            } else {

                // Holds the unreduced foreign amount, so both full-check tests below compare the
                // original total with iCheckAMT_F even after iPayAMT_F has been reduced.
                BigDecimal iPayAMT_F1 = ApUtil.getBigDecimal(payment.get("iPayAMT_F"));
                BigDecimal iCheckAMT_F = ApUtil.getBigDecimal(payment.get("iCheckAMT_F"));
                BigDecimal iCheckAMT = ApUtil.getBigDecimal(payment.get("iCheckAMT"));

                /*
                 *核销逻辑：
                 *如果单据存在BILL生成的账单，而且凭证已做过，则不允许已核销的单据金额，重复生成凭证
                 */
                List<Map<String, Object>> checkBills = bean.queryForList("u3_arap_voucher.BillIsCheck", new Object[]{guid});
                List<Map<String, Object>> checkVouchers = bean.queryForList("u3_arap_voucher.CheckIsVoucher", new Object[]{guid});

                // Applies only when the payment has checked bills and those already appear on a
                // voucher. A fully checked payment is rejected; otherwise the checked part is
                // removed. Example: paid 1000 with 600 checked gives a posting base of 400.
                if (!(checkBills == null || checkBills.isEmpty())) {
                    if (!(checkVouchers == null || checkVouchers.isEmpty())) {
                        if (iPayAMT_F1.equals(iCheckAMT_F)) {
                            throw new MsgException("付款单已生成凭证！");
                        }


                        iPayAMT_F = iPayAMT_F.subtract(iCheckAMT_F);
                        iPayAMT = iPayAMT.subtract(iCheckAMT);

                    }
                }

                //获取应付科目的辅助核算信息
                String cAcctGUID = AcctUtil.getApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                        CollectionUtil.getString(payment, "cCurGUID"));

                List<Map<String, Object>> vouAccount = bean.queryForList("u3_arap_voucher.HasNumberAuxiliary", new Object[]{cAcctGUID});
                List<Map<String, Object>> invAcctAux = bean.queryForList("u3_arap_voucher.HasMatAuxiliary", new Object[]{cAcctGUID});
                // Rows from either auxiliary query are enough to demand full checking.
                if (!((vouAccount == null || vouAccount.isEmpty()) && (invAcctAux == null || invAcctAux.isEmpty()))) {       //科目有数量或物料辅助核算
                    if (!iPayAMT_F1.equals(iCheckAMT_F)) {                              //要求必须已经是全部核销的单据
                        throw new MsgException("该付款单必须全部核销后才能生成凭证！");
                    }
                }

                //取出对应的账单
                if (!(checkBills == null || checkBills.isEmpty())) {
                    // Invoices are fetched per checked bill by its cCode. A non-empty result later
                    // switches the non-prepayment debit to one entry per invoice.
                    for (Map v : checkBills) {
                        //取账单对应的发票数据
                        List<Map<String, Object>> kv = bean.queryForList("u3_arap_voucher.getApInvoice", new Object[]{v.get("cCode")});
                        apInvoice.addAll(kv);
                    }
                }
            }

            // This test runs after the bill and invoice queries, so they are executed even for a
            // payment rejected here.
            if (CollectionUtil.getNumber(payment, "iInitFlag").intValue() == 0) {
                throw new CodeException("ap.voucher.iInitFlag", new String[0]);
            }
            Map voucher = new HashMap();
            TranVouchUtil.setVoucherType(voucher, "付款单");
            TranVouchUtil.setTranType(voucher, "付款单");
            voucher.put("cCreatorGUID", bus.getString("user"));
            voucher.put("cCreatorName", bus.getString("userName"));
            VouchUtil.setVouDate(voucher, CollectionUtil.getDate(payment, "dVouDate"));
            voucher.put("iAffix", payment.get("iAffix"));
            voucher.put("cRemark", "付款单生成凭证");
            voucher.put("sysName", params.get("SYSNAME"));
            voucher.put("cSysType", "AP");

            // Ties the voucher to the payment and its timestamp; cTimeStamp must be non-null
            // because toString is called on it.
            VoucherUtil.setBills(guid, payment.get("cTimeStamp").toString(), voucher);

            List entries = new ArrayList();
            String debitRemark = "";
            String creditRemark = "";
            // The payment remark is appended as " - remark" to each side unless merging is
            // requested and whoNeedMerge names that side. Example: mode other than 不汇总 with
            // whoNeedMerge "debit" leaves debitRemark empty and gives only the credit the remark.
            if (bus.getString("methodOfMerge") != null) {
                if (bus.getString("methodOfMerge").equals("不汇总")) {
                    debitRemark = payment.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(payment.get("cRemark"));
                    creditRemark = payment.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(payment.get("cRemark"));
                } else {
                    if (bus.getValue("whoNeedMerge") == null ||
                            bus.getValue("whoNeedMerge").toString().indexOf("debit") == -1) {
                        debitRemark = payment.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(payment.get("cRemark"));
                    }
                    if (bus.getValue("whoNeedMerge") == null ||
                            bus.getValue("whoNeedMerge").toString().indexOf("credit") == -1) {
                        creditRemark = payment.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(payment.get("cRemark"));
                    }
                }
            } else {
                debitRemark = payment.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(payment.get("cRemark"));
                creditRemark = payment.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(payment.get("cRemark"));
            }
            String accItemGUID = CollectionUtil.getString(params, "cAuxiliaryAccItemGUID");
            // When the caller gave no item accounting field, it is read from the custom-items view
            // by the payment's cItemGUID and written back into params, so the caller's map
            // changes.
            if (params.get("cAuxiliaryAccItemGUID") == null) {
                accItemGUID = DbSvr.getDbService(null).getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[]{payment.get("cItemGUID")});
                params.put("cAuxiliaryAccItemGUID", accItemGUID);
            }

            // The relation map tells setAuxiliary which record key fills which auxiliary field.
            // The custom item field is added so it takes its value from cItemGUID.
            Map relation = AuxiliaryUtil.getRelationMap(params, "cMateGUID", "cMatGUID");
            relation.put(accItemGUID, "cItemGUID");

            Map debit = new HashMap();
            // A prepayment posts one debit for the whole (possibly reduced) amount to the
            // supplier's advance-payment account.
            if (prePay.equals("1")) {
                debit.put("cSummary", VoucherUtil.getSummary("4030") + debitRemark);

                debit.put("cAcctGUID", getDebitAcct(payment));
                debit.put("cCurGUID", payment.get("cCurGUID"));
                debit.put("iCurRate", payment.get("iExchRate"));
                debit.put("iDebitAMT_F", iPayAMT_F);
                debit.put("iDebitAMT", iPayAMT);
                debit.put("cSettleTypeGUID", payment.get("cSettleTypeGUID"));
                debit.put("cSettleNo", payment.get("cOrgCode"));
                debit.put("cTranNo", payment.get("cVouCode"));
                debit.put("dTranDate", payment.get("dVouDate"));
                AuxiliaryUtil.setAuxiliary(payment, debit, relation);
                VoucherUtil.setBillLines(guid, guid, debit);
                entries.add(debit);

            } else {

                // With no invoices collected, one payable debit carries the full amount, with
                // auxiliaries from the payment itself.
                if (apInvoice == null || apInvoice.size() == 0) {
                    Short bOpenBill = ((Short) ApUtil.getValue(payment.get("cSInvType")));
                    String summary = VoucherUtil.getSummary("4030");
                    debit.put("cSummary", summary + debitRemark);

                    debit.put("cAcctGUID", AcctUtil.getApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                            CollectionUtil.getString(payment, "cCurGUID")));
                    debit.put("cCurGUID", payment.get("cCurGUID"));
                    debit.put("iCurRate", payment.get("iExchRate"));
                    debit.put("iDebitAMT_F", iPayAMT_F);
                    debit.put("iDebitAMT", iPayAMT);
                    debit.put("cSettleTypeGUID", payment.get("cSettleTypeGUID"));
                    debit.put("cSettleNo", payment.get("cOrgCode"));
                    debit.put("cTranNo", payment.get("cVouCode"));
                    debit.put("dTranDate", payment.get("dVouDate"));
                    AuxiliaryUtil.setAuxiliary(payment, debit, relation);
                    VoucherUtil.setBillLines(guid, guid, debit);
                    entries.add(debit);
                } else {

                    // flag is the 1-based position of the current invoice. The spread amounts
                    // start at the posting base and lose each invoice's checked amount, leaving
                    // the unchecked remainder.
                    int flag = 1;
                    BigDecimal spreadPayAMT_F = iPayAMT_F;
                    BigDecimal spreadPayAMT = iPayAMT;
                    for (Map a : (List<Map>) apInvoice) {

                        //同科目同辅助核算的金额合并到一条分录中
                        Map debits = new HashMap();
                        String summary = VoucherUtil.getSummary("4030");
                        debits.put("cSummary", summary + debitRemark);

                        debits.put("cAcctGUID", AcctUtil.getApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                                CollectionUtil.getString(payment, "cCurGUID")));

                        debits.put("cCurGUID", payment.get("cCurGUID"));
                        debits.put("iCurRate", payment.get("iExchRate"));

                        // Each invoice entry is valued at the amount checked against that invoice
                        // line, not at the invoice total.
                        String cVouLineGUID = a.get("cVouLineGUID").toString();
                        Map result = bean.queryFirstRow("u3_arap_voucher.getCheckAMT", new Object[]{cVouLineGUID});

                        debits.put("iDebitAMT_F", result.get("iCheckAMT_F"));
                        debits.put("iDebitAMT", result.get("iCheckAMT"));
                        debits.put("cSettleTypeGUID", payment.get("cSettleTypeGUID"));
                        debits.put("cSettleNo", payment.get("cOrgCode"));
                        debits.put("cTranNo", payment.get("cVouCode"));
                        debits.put("dTranDate", payment.get("dVouDate"));
                        AuxiliaryUtil.setAuxiliary(payment, debits, relation);

                        // The same line guid fills all three parameters of the query.
                        List<Map<String, Object>> lines = bean.queryForList("u3_arap_voucher.apInvLine", new Object[]{a.get("cVouLineGUID"), a.get("cVouLineGUID"), a.get("cVouLineGUID")});

                        // For each invoice line, the invoice map takes the payment's supplier,
                        // department, employee and item, plus the line's material when
                        // validCarriage is false. The line quantities are summed into iDebitQTY,
                        // and the auxiliaries are set again from the invoice map.
                        for (Map line : lines) {

                            a.put("cSupGUID", payment.get("cSupGUID"));
                            a.put("cDeptGUID", payment.get("cDeptGUID"));
                            a.put("cEmpGUID", payment.get("cEmpGUID"));
                            a.put("cItemGUID", payment.get("cItemGUID"));

                            String cMatGUID = line.get("cMatGUID").toString();

                            if (!VoucherUtil.validCarriage(bean, cMatGUID)) {
                                a.put("cMateGUID", cMatGUID);
                            }
                            debits.put("iDebitQTY", ApUtil.plug(line.get("iQTY"), debits.get("iDebitQTY")));

                            AuxiliaryUtil.setAuxiliary(a, debits, relation);
                        }

                        // Unit price is the foreign debit amount divided by the summed quantity.
                        debits.put("iUnitPrice", ApUtil.division(debits.get("iDebitAMT_F"), debits.get("iDebitQTY")));

                        // Looks for an existing debit to fold this one into. The first match takes
                        // the amounts and quantity, and the new map is then not appended.
                        boolean bExist = false;
                        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
                            Map ae = (Map) iterator.next();
                            String cDeptGUID = CollectionUtil.getString((Map) ae.get("auxiliary"), "cDeptGUID");
                            String cEmpGUID = CollectionUtil.getString((Map) ae.get("auxiliary"), "cEmpGUID");
                            String cMateGUID = CollectionUtil.getString((Map) ae.get("auxiliary"), "cMateGUID");
                            String cDeptGUIDs = CollectionUtil.getString((Map) debits.get("auxiliary"), "cDeptGUID");
                            String cEmpGUIDs = CollectionUtil.getString((Map) debits.get("auxiliary"), "cEmpGUID");
                            String cMateGUIDs = CollectionUtil.getString((Map) debits.get("auxiliary"), "cMateGUID");
                            // Credit entries and debits with a different account, currency, rate
                            // or transaction date are never merge targets.
                            if ((ae.get("iCreditAMT") != null) ||
                                    (!ae.get("cAcctGUID").equals(AcctUtil.getApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                                            CollectionUtil.getString(payment, "cCurGUID"))))
                                    || (!ae.get("cCurGUID").equals(payment.get("cCurGUID"))) ||
                                    (!ae.get("iCurRate").equals(payment.get("iExchRate"))) ||
                                    (!ae.get("dTranDate").equals(payment.get("dVouDate")))) {
                                continue;
                            }
                            // A missing department, employee or material counts as an empty
                            // string, so two entries that both lack a value still match.
                            if ((cDeptGUID == null ? "" : cDeptGUID).equals(cDeptGUIDs == null ? "" : cDeptGUIDs)
                                    && (cEmpGUID == null ? "" : cEmpGUID).equals(cEmpGUIDs == null ? "" : cEmpGUIDs)
                                    && (cMateGUID == null ? "" : cMateGUID).equals(cMateGUIDs == null ? "" : cMateGUIDs)) {
                                ae.put("iDebitAMT_F", ApUtil.plug(ae.get("iDebitAMT_F"), debits.get("iDebitAMT_F")));
                                ae.put("iDebitAMT", ApUtil.plug(ae.get("iDebitAMT"), debits.get("iDebitAMT")));

                                ae.put("iDebitQTY", ApUtil.plug(ae.get("iDebitQTY"), debits.get("iDebitQTY")));

                                // The merged price is recomputed from the combined totals, with
                                // zero as the price when the combined quantity is zero.
                                if (ApUtil.getNumber(ae.get("iDebitQTY")).doubleValue() == 0.0) {
                                    ae.put("iUnitPrice", BigDecimal.ZERO);
                                } else {
                                    ae.put("iUnitPrice", ApUtil.division(ae.get("iDebitAMT_F"), ae.get("iDebitQTY")));
                                }


                                // Attaches the payment's check lines to the merged entry.
                                VoucherUtil.addCheckLines(payment, ae);
                                bExist = true;
                                break;
                            }
                        }
                        if (bExist == false) {

                            entries.add(debits);

                        }

                        // Bill lines are set on the new map even when it was merged and not added
                        // to entries.
                        VoucherUtil.setBillLines(guid, guid, debits);
                        // On the last invoice, its checked amount is subtracted and the remainder
                        // is posted through addDebit. Example: base 1000 with invoices checked at
                        // 300 and 500 leaves a 200 debit, so the debits total 1000.
                        if (flag == apInvoice.size()) {
                            spreadPayAMT_F = spreadPayAMT_F.subtract(com.meltavan.platform.util.CollectionUtil.getBigDecimal(result, "iCheckAMT_F"));
                            spreadPayAMT = spreadPayAMT.subtract(com.meltavan.platform.util.CollectionUtil.getBigDecimal(result, "iCheckAMT"));
                            addDebit(entries, payment, debitRemark, spreadPayAMT_F, spreadPayAMT, relation, guid);
                            continue;
                        }
                        flag++;
                        spreadPayAMT_F = spreadPayAMT_F.subtract(com.meltavan.platform.util.CollectionUtil.getBigDecimal(result, "iCheckAMT_F"));
                        spreadPayAMT = spreadPayAMT.subtract(com.meltavan.platform.util.CollectionUtil.getBigDecimal(result, "iCheckAMT"));
                    }
                }
            }
            // One credit for the posting base. The invoice debits plus the remainder add up to
            // that same base, and merging only adds amounts together, so the debit total equals
            // this credit.
            Map credit = new HashMap();
            credit.put("cSummary", VoucherUtil.getSummary("4030") + creditRemark);

            credit.put("cAcctGUID", getCreditAcct(payment));
            credit.put("cCurGUID", payment.get("cCurGUID"));
            credit.put("iCurRate", payment.get("iExchRate"));
            credit.put("iCreditAMT_F", iPayAMT_F);
            credit.put("iCreditAMT", iPayAMT);
            credit.put("cSettleTypeGUID", payment.get("cSettleTypeGUID"));
            credit.put("cSettleNo", payment.get("cOrgCode"));
            credit.put("cTranNo", payment.get("cVouCode"));
            credit.put("dTranDate", payment.get("dVouDate"));
            AuxiliaryUtil.setAuxiliary(payment, credit, relation);
            entries.add(credit);
            voucher.put("entries", entries);
            return voucher;
        }
    }

    /**
     * Uses the supplier's advance-payment account for the payment currency.
     */
    private String getDebitAcct(Map payment) {
        //取预付科目
        return AcctUtil.getAdvApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                CollectionUtil.getString(payment, "cCurGUID"));
    }


    /**
     * 如果单据上的科目无效，则取结算方式的科目。
     */
    private String getCreditAcct(Map payment) {
        String cAcctGUID = CollectionUtil.getString(payment, "cAcctGUID");
        String settleTypeGuid = CollectionUtil.getString(payment, "cSettleTypeGUID");
        String curGuid = CollectionUtil.getString(payment, "cCurGUID");

        // The payment's own account is used when AcctUtil accepts it for the currency; otherwise
        // the settlement type's account for that currency is used.
        return AcctUtil.isValid(cAcctGUID, curGuid) ?
                cAcctGUID : AcctUtil.getSettleAcct(settleTypeGuid, curGuid);
    }

    /**
     * Posts the unchecked remainder as a payable debit with auxiliaries from the payment. It
     * merges with the same rules as the invoice loop, except that material is not compared.
     */
    private void addDebit(List<Map> entries, Map payment, String debitRemark,
                          BigDecimal iPayAMT_F, BigDecimal iPayAMT, Map relation, String guid) {
        Map debit = new HashMap();
        String summary = VoucherUtil.getSummary("4030");
        debit.put("cSummary", summary + debitRemark);

        debit.put("cAcctGUID", AcctUtil.getApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                CollectionUtil.getString(payment, "cCurGUID")));
        debit.put("cCurGUID", payment.get("cCurGUID"));
        debit.put("iCurRate", payment.get("iExchRate"));
        debit.put("iDebitAMT_F", iPayAMT_F);
        debit.put("iDebitAMT", iPayAMT);
        debit.put("cSettleTypeGUID", payment.get("cSettleTypeGUID"));
        debit.put("cSettleNo", payment.get("cOrgCode"));
        debit.put("cTranNo", payment.get("cVouCode"));
        debit.put("dTranDate", payment.get("dVouDate"));
        AuxiliaryUtil.setAuxiliary(payment, debit, relation);
        boolean bExist = false;
        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
            Map ae = (Map) iterator.next();
            String cDeptGUID = CollectionUtil.getString((Map) ae.get("auxiliary"), "cDeptGUID");
            String cEmpGUID = CollectionUtil.getString((Map) ae.get("auxiliary"), "cEmpGUID");
            String cDeptGUIDs = CollectionUtil.getString((Map) debit.get("auxiliary"), "cDeptGUID");
            String cEmpGUIDs = CollectionUtil.getString((Map) debit.get("auxiliary"), "cEmpGUID");
            if ((ae.get("iCreditAMT") != null) ||
                    (!ae.get("cAcctGUID").equals(AcctUtil.getApAcct(CollectionUtil.getString(payment, "cSupGUID"),
                            CollectionUtil.getString(payment, "cCurGUID"))))
                    || (!ae.get("cCurGUID").equals(payment.get("cCurGUID"))) ||
                    (!ae.get("iCurRate").equals(payment.get("iExchRate"))) ||
                    (!ae.get("dTranDate").equals(payment.get("dVouDate")))) {
                continue;
            }
            // Only department and employee are compared here, so a matching invoice debit with a
            // material auxiliary can absorb the remainder.
            if ((cDeptGUID == null ? "" : cDeptGUID).equals(cDeptGUIDs == null ? "" : cDeptGUIDs)
                    && (cEmpGUID == null ? "" : cEmpGUID).equals(cEmpGUIDs == null ? "" : cEmpGUIDs)) {
                ae.put("iDebitAMT_F", ApUtil.plug(ae.get("iDebitAMT_F"), debit.get("iDebitAMT_F")));
                ae.put("iDebitAMT", ApUtil.plug(ae.get("iDebitAMT"), debit.get("iDebitAMT")));

                // The remainder map carries no quantity of its own, so the merged quantity comes
                // from the existing entry.
                ae.put("iDebitQTY", ApUtil.plug(ae.get("iDebitQTY"), debit.get("iDebitQTY")));

                if (ApUtil.getNumber(ae.get("iDebitQTY")).doubleValue() == 0.0) {
                    ae.put("iUnitPrice", BigDecimal.ZERO);
                } else {
                    ae.put("iUnitPrice", ApUtil.division(ae.get("iDebitAMT_F"), ae.get("iDebitQTY")));
                }


                VoucherUtil.addCheckLines(payment, ae);
                bExist = true;
                break;
            }
        }
        if (bExist == false) {

            entries.add(debit);

        }

        // Bill lines are attached to the remainder map whether or not it was merged.
        VoucherUtil.setBillLines(guid, guid, debit);
    }


    /**
     * Reports the plugin description as the name.
     */
    public String getName() {
        return getDesp();
    }


    /**
     * Stores the given name as the plugin description.
     */
    public void setName(String name) {
        setDesp(name);
    }
}
