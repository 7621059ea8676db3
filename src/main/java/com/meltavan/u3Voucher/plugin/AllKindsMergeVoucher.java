/*
 * Merges every prepared voucher into one voucher, whatever the bill type, with one
 * VouchersMergeManager. It then stamps the merged voucher with the system voucher type, the
 * transaction type, the creator, the voucher date, a remark and cSysType taken from the bus.
 * getName and setName are backed by the plugin description, which is the key
 * AbstractRecordVoucherPlugin uses to find this merger by methodOfMerge.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;
import com.meltavan.u3Voucher.util.VouchersMergeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 不分类型的汇总凭证
 * 
 */
public class AllKindsMergeVoucher extends Plugin implements MergeVoucher {
    public void setValue(String name, String value) {
    }

    public List<Map> doMergeVoucher(List<Map> list, boolean debitNeedMerge, boolean creditNeedMerge, DataMsgBus bus) {
        VouchersMergeManager vmm = new VouchersMergeManager();
        vmm.setVouchers(list);
        vmm.setCreditNeedMerge(creditNeedMerge);
        vmm.setDebitNeedMerge(debitNeedMerge);
        Map mergedVoucher = vmm.doMerge();
        // The voucher type comes from the system type cSysType, not from any bill's kind.
        mergedVoucher = TranVouchUtil.setSysVoucherType(mergedVoucher, bus.getString("cSysType"));
        // An explicit iTranType on the bus takes priority; only without one is the transaction
        // type derived from cSysType.
        if (bus.getValue("iTranType") != null)
            mergedVoucher.put("iTranType", bus.getValue("iTranType"));
        else
            mergedVoucher = TranVouchUtil.setSysTranType(mergedVoucher, bus.getString("cSysType"));
        mergedVoucher.put("cCreatorGUID", bus.getString("user"));
        mergedVoucher.put("cCreatorName", bus.getString("userName"));
        mergedVoucher = VouchUtil.setVouDate(mergedVoucher, null);
        mergedVoucher.put("cRemark", "所有类型单据汇总生成凭证");
        mergedVoucher.put("cSysType", bus.getString("cSysType"));
        // The output list always holds exactly one voucher, however many came in.
        List<Map> result = new ArrayList();
        result.add(mergedVoucher);
        return result;
    }

    public String getName() {
        return this.getDesp();
    }

    public void setName(String name) {
        this.setDesp(name);
    }
}
