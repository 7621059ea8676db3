/*
 * Contract for mergers selected by name through methodOfMerge; getName must return the name used
 * for that lookup.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;

/**
 * 凭证汇总
 * 
 */
public interface MergeVoucher {
    public List<Map> doMergeVoucher(List<Map> list, boolean debitNeedMerge, boolean creditNeedMerge, DataMsgBus bus);

    public void setName(String name);

    public String getName();
}
