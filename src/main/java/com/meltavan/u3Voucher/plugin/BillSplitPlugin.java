/*
 * Fills a grid with business bills that are candidates for voucher creation, capped at a count set
 * in a preference. It builds the bill query from dataSqlid and runs it through a
 * CommonFilterPlugin. That filter is restricted to the listed condition fields and carries
 * sub-filters for recorded status, GL voucher audit status, voucher date by sub-system, and
 * day-boundary date normalization. The filtered query is executed, and only the first maxCount
 * rows are sent to the grid named by gridName.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ap.voucher.plugin.GLVoucherAuditStatusFilterPlugin;
import com.meltavan.u3.business.ap.voucher.plugin.RecordedVoucherFilterPlugin;
import com.meltavan.u3.business.ap.voucher.plugin.VoucherDateFilterPlugin;
import com.meltavan.u3Common.plugin.CommonFilterPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按数量拆单据的插件</br>
 * BillSplitPlugin</br>
 * 
 */
public class BillSplitPlugin extends SqlPlugin  implements SubmitListener {
    // 表格控件名是 "grid",根据需要配置，如果定制按钮不在form中，需设置：
    // 要刷新的控件名称
    private String gridName = "grid";
    /**
     * Sub-system code handed to VoucherDateFilterPlugin; it is set only through setValue.
     */
    private String cSubSysCode;
    
    // 业务单据获取Sql
    private String dataSqlid;

    public void setValue(String key, String value) {
        if ("gridName".equals(key))
            this.gridName = value;
        if("cSubSysCode".equals(key))
            this.cSubSysCode = value;
        if("dataSqlid".equals(key))
            this.dataSqlid = value;
    }
    
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        List<Map> list = new ArrayList<Map>();
        SqlInfo si = SqlInfo.createWithId(dataSqlid);
        CommonFilterPlugin commonPlugin = new CommonFilterPlugin();
        // Only the fields named here are turned into query conditions by the common filter.
        commonPlugin.setValue("include", "SYSNAME,list.cVouTypeGUID;" +
                    "cCurGUID;cSupGUID;cDeptGUID;cEmpGUID;cSettleTypeGUID;" +
                    "list.cCreatorGUID;list.iAuditStatus;cVouCodeLower;cVouCodeUpper;" +
                    "GL_Voucher.dVouDateLower;GL_Voucher.dVouDateUpper;list.dVouDateLower;list.dVouDateUpper;GL_Voucher.iAuditStatus;" +
                    "iRecordedVoucher");
        commonPlugin.mountPlugin(new RecordedVoucherFilterPlugin());
        commonPlugin.mountPlugin(new GLVoucherAuditStatusFilterPlugin());
        VoucherDateFilterPlugin voucherDateFilterPlugin = new VoucherDateFilterPlugin();
        voucherDateFilterPlugin.setValue("cSubSysCode", cSubSysCode);
        commonPlugin.mountPlugin(voucherDateFilterPlugin);
        // Widens the GL voucher date bounds to the whole first and last day before the query is
        // built.
        DatetimeFilterPlugin datetimePlugin = new DatetimeFilterPlugin();
        datetimePlugin.setValue("include", "GL_Voucher.dVouDateLower;GL_Voucher.dVouDateUpper");
        commonPlugin.mountPlugin(datetimePlugin);
        // doBeforeQuery returns the SqlInfo with conditions applied, so the reassignment is needed
        // for the filters to take effect.
        si =commonPlugin.doBeforeQuery(si, bus);
        List<Map> listTemp = this.getDbService().executeQuery(si.getEso(bus));
        
        String strSum = "";
        // A cSysCode of AR selects the AR count preference, and any other value, including null,
        // selects the AP one. The preference must parse as an int, or Integer.parseInt throws.
        String prefKey = (bus.getString("cSysCode")==null? "":bus.getString("cSysCode").toString()).equals("AR") ? "U3_AR_VoucherCount" : "U3_AP_VoucherCount";
        int maxCount = Integer.parseInt(Prefer.get(prefKey));
        int i = 0;
        for(Map temp:listTemp){
            // Keeps the first maxCount rows. For example, with maxCount 3 and 5 rows, rows 0 to 2
            // are kept; with maxCount 0 none are.
            if(i++ >= maxCount) break;
            list.add(temp);
        }
        
        form.updateWidgetValue(gridName, list);
    }
}
