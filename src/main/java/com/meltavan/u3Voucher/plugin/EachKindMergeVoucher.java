/*
 * Merges prepared vouchers separately for each bill kind, producing one merged voucher per
 * distinct sysName value. Vouchers are first grouped into a map keyed by kind. Each group then
 * goes through its own VouchersMergeManager with the shared debit and credit merge flags. Each
 * result is stamped with the kind's voucher type, the transaction type, the creator, the voucher
 * date, a remark and cSysType.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;
import com.meltavan.u3Voucher.util.VouchersMergeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按类型汇总凭证
 * 
 */
public class EachKindMergeVoucher extends Plugin implements MergeVoucher {
    public void setValue(String name, String value) {
    }

    public List<Map> doMergeVoucher(List<Map> list, boolean debitNeedMerge, boolean creditNeedMerge, DataMsgBus bus) {
        Map<String, List> vouchersMap = new HashMap();// 凭证分类集合
        for (Map voucher : list) {
            vouchersMap = this.putVoucherByKind(vouchersMap, voucher);
        }
        List<Map> result = new ArrayList<Map>();

        // Order of the merged vouchers follows HashMap key iteration, not the input order. For
        // example, inputs of kinds A, A, B give two merged vouchers, one from two A vouchers and
        // one from the single B voucher, in either order.
        for (String kind : vouchersMap.keySet()) {
            List vouchersList = (List)ApUtil.getValue(vouchersMap.get(kind));
            VouchersMergeManager vmm = new VouchersMergeManager();
            vmm.setVouchers(vouchersList);
            vmm.setCreditNeedMerge(creditNeedMerge);
            vmm.setDebitNeedMerge(debitNeedMerge);
            Map mergedVoucher = vmm.doMerge();
            // Unlike the all-kinds merge, the voucher type here is derived from the bill kind.
            mergedVoucher = TranVouchUtil.setVoucherType(mergedVoucher, kind);
            // An explicit iTranType on the bus overrides the kind-based transaction type for every
            // group.
            if (bus.getValue("iTranType") != null)
                mergedVoucher.put("iTranType", bus.getValue("iTranType"));
            else
                mergedVoucher = TranVouchUtil.setTranType(mergedVoucher, kind);
            mergedVoucher.put("cCreatorGUID", bus.getString("user"));
            mergedVoucher.put("cCreatorName", bus.getString("userName"));
            mergedVoucher = VouchUtil.setVouDate(mergedVoucher, null);
            mergedVoucher.put("cRemark", kind + "汇总生成凭证");
            mergedVoucher.put("cSysType", bus.getString("cSysType"));
            result.add(mergedVoucher);
        }
        return result;
    }

    private Map<String, List> putVoucherByKind(Map<String, List> vouchersMap, Map one) {
        // Groups by the lowercase key sysName. A voucher without it is grouped under the null key
        // along with the others that lack it.
        String kind = (String)ApUtil.getValue(one.get("sysName"));
        List vouchers = (List)ApUtil.getValue(vouchersMap.get(kind));
        if (vouchers == null) vouchers = new ArrayList();
        vouchers.add(one);
        vouchersMap.put(kind, vouchers);
        return vouchersMap;
    }

    public String getName() {
        return this.getDesp();
    }

    public void setName(String name) {
        this.setDesp(name);
    }
}
