/*
 * Builds accounting vouchers from bills in three stages, each handled by plugins that are mounted
 * onto this class. Mounted plugins are sorted by interface: preparers and mergers are registered
 * under their own names, and recording adaptors are kept in a list in mount order. A bill is first
 * checked, then passed to the preparer registered under its SYSNAME value. The prepared vouchers
 * are then passed to the merger named by the bus value methodOfMerge. Finally the resulting list
 * is handed to every recording adaptor in turn.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Common.busutil.MsgException;
import com.meltavan.u3Common.plugin.ValidatePlugin;
import com.meltavan.u3Voucher.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 批量生成记账凭证的抽象类</br>
 * Mount plugin: {@link PrepareVoucher},{@link MergeVoucher},{@link RecordVoucherAdaptor} </br>
 * 
 */
public abstract class AbstractRecordVoucherPlugin extends ValidatePlugin implements ExtendPoint, SubmitListener {
    private static Log log = LogFactory.getLog(AbstractRecordVoucherPlugin.class);
    /**
     * Preparers keyed by getName(), which is matched against a bill's SYSNAME; mounting a second
     * preparer with the same name replaces the first.
     */
    private Map<String, PrepareVoucher> prepareVouchers = new HashMap<String, PrepareVoucher>();
    /**
     * Mergers keyed by getName(), which is matched against the bus value methodOfMerge; mounting a
     * later merger with the same name replaces the earlier one.
     */
    private Map<String, MergeVoucher> mergeVouchers = new HashMap<String, MergeVoucher>();
    /**
     * Adaptors in mount order; recordVouchers calls every one of them, so no adaptor replaces
     * another.
     */
    private List<RecordVoucherAdaptor> recordVoucherAdaptors = new ArrayList<RecordVoucherAdaptor>();

    public void mountPlugin(Object plugin) {
        // The three checks are independent rather than else-if, so a plugin implementing several
        // of these interfaces is registered in each matching collection.
        super.mountPlugin(plugin);
        if (plugin instanceof PrepareVoucher) {
            PrepareVoucher pp = (PrepareVoucher)plugin;
            prepareVouchers.put(pp.getName(), pp);
        }
        if (plugin instanceof MergeVoucher) {
            MergeVoucher mw = (MergeVoucher)plugin;
            mergeVouchers.put(mw.getName(), mw);
        }
        if (plugin instanceof RecordVoucherAdaptor) {
            recordVoucherAdaptors.add((RecordVoucherAdaptor)plugin);
        }
    }

    public PrepareVoucher getPrepareVoucher(String sysName) {
        return prepareVouchers.get(sysName);
    }

    public MergeVoucher getMergeVoucher(String name) {
        return mergeVouchers.get(name);
    }

    /**
     * A bill is usable only when both cGUID and SYSNAME are non-null; y is the bill's row number
     * and is used only in log text. The debug line only reports values and has no effect on the
     * result.
     */
    protected boolean isAvailable(Map bill, int y) {
        if (bill.get("cGUID") == null) {
            log.info("The No." + y + " bill isn't available because the cGUID is null!");
            return false;
        }
        if (bill.get("SYSNAME") == null) {
            log.info("The No." + y + " bill isn't available because the sysName is null!");
            return false;
        }
        String cGUID = CollectionUtil.getString(bill, "cGUID");
        String sysName = CollectionUtil.getString(bill, "SYSNAME");
        String cVouTypeName = CollectionUtil.getString(bill, "cVouTypeName");
        log.debug("The information of No." + y + " bill: " + "[" + "cGUID:" + cGUID + "," + "sysName:" + sysName
                + "," + "cVouTypeName:" + cVouTypeName + "]");
        return true;
    }

    /**
     * @param bill
     *            待处理的记录
     * @param y
     *            该记录是第几行
     * @param bus
     *            数据访问接口
     * @return
     */
    protected Map<String, Object> prepareOneVoucher(Map bill, int y, DataMsgBus bus) {
        // An unusable bill yields null rather than an exception, so callers must handle a null
        // prepared voucher.
        if (!this.isAvailable(bill, y)) {
            return null;
        }

        String cSYSNAME = CollectionUtil.getString(bill, "SYSNAME");
        PrepareVoucher pp = this.getPrepareVoucher(cSYSNAME);
        // A usable bill whose SYSNAME has no registered preparer stops the whole run with a
        // MsgException.
        if (pp == null) {
            throw new MsgException("在数据准备阶段的'" + cSYSNAME + "'的数据处理类未配置！");
        }
        return pp.doPrepareVoucher(bill, bus);
    }

    /**
     * 凭证汇总
     * 
     * @param list
     *            所有准备好的待处理的凭证列表
     * @param bus
     *            数据访问接口
     * @return
     */
    protected List<Map> mergeVouchers(List<Map> list, DataMsgBus bus) {
        String methodOfMerge = bus.getString("methodOfMerge");
        // With no methodOfMerge set, the prepared list is returned unchanged and unmerged.
        if (methodOfMerge == null) return list;
        
        boolean debitNeedMerge = false;
        boolean creditNeedMerge = false;
        List value = (List)ApUtil.getValue(bus.getValue("whoNeedMerge"));
        // Each flag is set by a substring test on the list's string form. For example,
        // whoNeedMerge [debit, credit] sets both flags, and [debit] sets only debitNeedMerge.
        if (value != null && value.toString().indexOf("debit") != -1) debitNeedMerge = true;
        if (value != null && value.toString().indexOf("credit") != -1) creditNeedMerge = true;
        MergeVoucher mv = this.getMergeVoucher(methodOfMerge);
        if (mv == null) {
            throw new MsgException("在数据汇总阶段的'" + methodOfMerge + "'的数据处理类未配置！");
        }
        return mv.doMergeVoucher(list, debitNeedMerge, creditNeedMerge, bus);
    }

    /**
     * 凭证接口
     * 
     * @param list
     * @param form
     * @param bus
     */
    protected void recordVouchers(List<Map> list, AbstractForm form, DataMsgBus bus) {
        // Both checks run before any adaptor is called, so an empty batch or a missing adaptor
        // fails before anything is recorded.
        if (recordVoucherAdaptors.isEmpty()) {
            throw new MsgException("未配置凭证接口适配器！");
        }
        if (list == null || list.isEmpty()) {
            throw new MsgException("没有制作凭证的单据！\n");
        }
        // Every adaptor receives the same list, form and bus, in mount order.
        for (RecordVoucherAdaptor adaptor : recordVoucherAdaptors) {
            adaptor.doRecordVoucher(list, form, bus);
        }
    }

}
