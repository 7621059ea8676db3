/*
 * Builds a two-entry voucher for an AP exchange gain/loss document loaded from AP_Exchange.
 * cVouKind chooses the pair. "082" debits the advance payable account and credits the exchange
 * account, while any other kind debits the exchange account and credits the payable account. Both
 * entries carry iExchAMT as the local amount. The exchange side uses the native currency at rate 1
 * with an equal foreign amount, and the supplier side uses the bill currency with a foreign amount
 * of 0, so only the local balance moves. Only the credit entry is linked to bill lines.
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.plugin.PrepareVoucher;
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
 * 应付汇兑损益单生成凭证
 *
 */
public class PrepareFromAPExchange extends Plugin implements PrepareVoucher {

    public void setValue(String key, String value) {

    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> doPrepareVoucher(Map param, DataMsgBus bus) {
        String cGUID = CollectionUtil.getString(param, "cGUID");
        // Loads the header by cGUID; a null or empty result raises ap.voucher.noExist.
        Map main = ApUtil.loadMain("AP_Exchange", "cGUID", cGUID);
        if (main == null || main.isEmpty()) { throw new CodeException("ap.voucher.noExist", new String[0]); }

        Map<String, Object> voucher = new HashMap<String, Object>();
        TranVouchUtil.setVoucherType(voucher, "应付汇兑损益");
        TranVouchUtil.setTranType(voucher, "应付汇兑损益");
        voucher.put("cCreatorGUID", bus.getString("user"));
        voucher.put("cCreatorName", bus.getString("userName"));

        // The voucher date comes from the document's dDate.
        VouchUtil.setVouDate(voucher, CollectionUtil.getDate(main, "dDate"));

        // 源单据信息
        voucher.put("iAffix", main.get("iAffix"));
        voucher.put("cRemark", "应付汇兑损益生成凭证");
        // Here sysName comes from the parameters, whereas PrepareForApBalanceAr reads it from the
        // bus.
        voucher.put("sysName", param.get("SYSNAME"));
        voucher.put("cSysType", "AP");
        VoucherUtil.setBills(cGUID, "1", voucher);
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

        // 借方分录
        Map<String, Object> debit = new HashMap<String, Object>();
        // 摘要
        debit.put("cSummary", VoucherUtil.getSummary("4050"));
        // For example, "082" selects getPaymentDebit and getPaymentCredit, while any other value,
        // including null, selects the payable pair.
        String cVouKind= (String)ApUtil.getValue(main.get("cVouKind"));

        // Merges the account, currency and amount fields into the map that already holds the
        // summary.
        debit.putAll(!"082".equals(cVouKind) ? getPayableDebit(main) : getPaymentDebit(main));
        debit.put("cTranNo", main.get("cVouCode"));
        debit.put("dTranDate", main.get("dDate"));
        // Copies the auxiliary accounting values from the header.
        AuxiliaryUtil.setAuxiliary(main, debit);

        entries.add(debit);
        // 贷方分录
        Map<String, Object> credit = new HashMap<String, Object>();
        // 摘要
        credit.put("cSummary", VoucherUtil.getSummary("4050"));
        credit.putAll(!"082".equals(cVouKind) ? getPayableCredit(main) : getPaymentCredit(main));
        credit.put("cTranNo", main.get("cVouCode"));
        credit.put("dTranDate", main.get("dDate"));
        AuxiliaryUtil.setAuxiliary(main, credit);

        // Only the credit entry gets bill-line links, with cGUID passed as both arguments.
        VoucherUtil.setBillLines(cGUID, cGUID, credit);

        entries.add(credit);
        voucher.put("entries", entries);
        return voucher;

    }

    /**
     * Because this entry is in native currency at rate 1, its foreign and local amounts are both
     * iExchAMT.
     */
    private Map<String, Object> getPayableDebit(Map<String, Object> main) {
        Map<String, Object> debit = new HashMap<String, Object>();
        // 科目
        debit.put("cAcctGUID", AcctUtil.getExcAcct());
        // 币种
        debit.put("cCurGUID", ApUtil.getNative());
        // 汇率
        debit.put("iCurRate", 1);
        // 原币金额
        debit.put("iDebitAMT_F", main.get("iExchAMT"));
        // 金额
        debit.put("iDebitAMT", main.get("iExchAMT"));
        return debit;
    }

    /**
     * With iExchAMT 50, this credits 50 local and 0 foreign to the supplier's payable account,
     * which balances the 50 debit on the exchange account.
     */
    private Map<String, Object> getPayableCredit(Map<String, Object> main) {
        Map<String, Object> credit = new HashMap<String, Object>();
        // 科目
        credit.put("cAcctGUID", this.getAcct(main));
        // 币种
        credit.put("cCurGUID", main.get("cCurGUID"));
        // 汇率
        credit.put("iCurRate", main.get("iExchRate"));
        // 原币金额
        credit.put("iCreditAMT_F", 0);
        // 金额
        credit.put("iCreditAMT", main.get("iExchAMT"));
        return credit;
    }

    /**
     * The mirror of getPayableCredit on the advance account: bill currency and rate, foreign
     * amount 0, local amount iExchAMT.
     */
    private Map<String, Object> getPaymentDebit(Map<String, Object> main) {
        Map<String, Object> debit = new HashMap<String, Object>();
        // 科目
        debit.put("cAcctGUID", this.getAdvAcct(main));
        // 币种
        debit.put("cCurGUID", main.get("cCurGUID"));
        // 汇率
        debit.put("iCurRate", main.get("iExchRate"));
        // 原币金额
        debit.put("iDebitAMT_F", 0);
        // 金额
        debit.put("iDebitAMT", main.get("iExchAMT"));
        return debit;
    }

    /**
     * The mirror of getPayableDebit on the credit side: exchange account, native currency, rate 1,
     * and both amounts iExchAMT.
     */
    private Map<String, Object> getPaymentCredit(Map<String, Object> main) {
        Map<String, Object> credit = new HashMap<String, Object>();
        // 科目
        credit.put("cAcctGUID", AcctUtil.getExcAcct());
        // 币种
        credit.put("cCurGUID", ApUtil.getNative());
        // 汇率
        credit.put("iCurRate", 1);
        // 原币金额
        credit.put("iCreditAMT_F", main.get("iExchAMT"));
        // 金额
        credit.put("iCreditAMT", main.get("iExchAMT"));
        return credit;
    }

    /**
     * The payable account is chosen by the header's supplier and currency.
     */
    private String getAcct(Map<String, Object> main) {
        return AcctUtil.getApAcct(CollectionUtil.getString(main, "cSupGUID"), CollectionUtil.getString(main, "cCurGUID"));
    }

    /**
     * The advance payable account is chosen the same way, by supplier and currency.
     */
    private String getAdvAcct(Map<String, Object> main) {
        return AcctUtil.getAdvApAcct(CollectionUtil.getString(main, "cSupGUID"), CollectionUtil.getString(main,
                "cCurGUID"));
    }

    public String getName() {
        return this.getDesp();
    }

    public void setName(String name) {
        this.setDesp(name);
    }

}
