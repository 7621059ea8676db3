/*
 * Builds an aging-analysis grid for payables (cFlag "ap") or receivables. On submit it reads the
 * age brackets from report.checkAge_search and picks a join clause for the grouping dimension.
 * That clause is put in place of each "@" in four SQL templates chosen by cFlag, and one total row
 * is queried per group. Every group with a non-zero amt_f is queried again for its detail rows.
 * Those rows are walked once with a forward cursor that buckets their amounts into brackets by
 * DateArea, and each bucket's share of the group total becomes a percentage. The rows fill the
 * grid "zlfxGrid", whose columns are one amount and one rate per bracket plus a remainder pair.
 */
package com.meltavan.u3.business.ap.ApReport.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillAgeAnalPlugin extends SqlPlugin implements SubmitListener {
    /**
     * Join clause chosen by setGroup; initSql reads it, so setGroup must run first, and it keeps
     * its old value when groupType matches no case.
     */
    private String gourpType;
    private SqlInfo checkAge_list_unAudit;
    private SqlInfo checkAge_list_analyse_unAudit;

    private SqlInfo checkAge_list;
    private SqlInfo checkAge_list_analyse;

    public void setValue(String key, String value) {

    }

    public void doSubmitAction(final AbstractForm originForm, final DataMsgBus dataMsgBus) {

        // Without groupType nothing happens; this also keeps setGroup from calling
        // equalsIgnoreCase on a missing value.
        if (dataMsgBus.get("groupType") == null) {
            return;
        }
        originForm.setStateToShow("2");
        originForm.executeJs("PT.setState('2');");

        String cFlag = dataMsgBus.getString("cFlag");

        // Each bracket row supplies iTotalDay, the upper day limit, and cBeginEndDay, the column
        // label; setAgeArea needs them in ascending iTotalDay order because its cursor never moves
        // back.
        List<Map> ageChoose = getDbSvr("report.checkAge_search", dataMsgBus);
        setGroup(dataMsgBus);
        initSql(cFlag);

        List<Map> groupSupAmtlist = new ArrayList<Map>();
        List<Map> listMap = null;
        // With noAudit the unaudited bills are counted too, otherwise only the audited ones.
        if (dataMsgBus.getValue("noAudit") != null) {
            // 按分组汇总未审核单据金额并计算账龄分布
            listMap = listAgeAnly(getDbSvr(checkAge_list_unAudit, dataMsgBus), ageChoose, dataMsgBus);
        } else {
            listMap = listAgeAnly(getDbSvr(checkAge_list, dataMsgBus), ageChoose, dataMsgBus);
        }

        initGrid(ageChoose, listMap, dataMsgBus, originForm);
    }

    private void initSql(String cFlag) {

        Map<String, String> SycCom = subSycCon(cFlag);

        // Each template is fetched by the sqlId subSycCon picked, and every "@" becomes the join
        // clause; the four results are reused for every group.
        this.checkAge_list_unAudit = new SqlInfo(SqlInfo.createWithId(SycCom.get("checkAge_list_unAudit").toString()).getSql()
                .replaceAll("@", gourpType));
        this.checkAge_list_analyse_unAudit = new SqlInfo(SqlInfo.createWithId(SycCom.get("checkAge_list_analyse_unAudit").toString())
                .getSql().replaceAll("@", gourpType));

        this.checkAge_list = new SqlInfo(SqlInfo.createWithId(SycCom.get("checkAge_list").toString()).getSql()
                .replaceAll("@", gourpType));
        this.checkAge_list_analyse = new SqlInfo(SqlInfo.createWithId(SycCom.get("checkAge_list_analyse").toString())
                .getSql().replaceAll("@", gourpType));

    }

    private void setGroup(final DataMsgBus dataMsgBus) {
        // Every clause joins a table aliased grp that exposes TypeCode and TypeName, the keys the
        // report rows and grid columns read; for "sup" the table is cm_supplier under ap and
        // cm_customer under ar.
        if (dataMsgBus.getString("groupType").equalsIgnoreCase("sup")) {
            if (dataMsgBus.getString("cFlag").equalsIgnoreCase("ap")) {
                gourpType = "LEFT OUTER JOIN (select sup.cGUID,sup.cCode TypeCode,sup.cName TypeName from cm_supplier sup ) grp ON grp.cGUID = a.supGUID";
            } else if (dataMsgBus.getString("cFlag").equalsIgnoreCase("ar")) {
                gourpType = "LEFT OUTER JOIN (select sup.cGUID,sup.cCode TypeCode,sup.cName TypeName from cm_customer sup) grp ON grp.cGUID = a.supGUID";
            }
        } else if (dataMsgBus.getString("groupType").equalsIgnoreCase("dept")) {
            gourpType = "LEFT OUTER JOIN (select dept.cGUID,dept.cCode TypeCode,dept.cName TypeName from cm_department dept) grp ON grp.cGUID = a.cDeptGUID";

        } else if (dataMsgBus.getString("groupType").equalsIgnoreCase("emp")) {
            gourpType = "LEFT OUTER JOIN (select emp.cGUID,emp.cCode TypeCode,emp.cName TypeName from cm_employee emp) grp ON grp.cGUID = a.cEmpGUID";

        } else if (dataMsgBus.getString("groupType").equalsIgnoreCase("mat")) {
            gourpType = "LEFT OUTER JOIN (select mat.cGUID,mat.cCode TypeCode,mat.cName TypeName from cm_material mat) grp ON grp.cGUID = a.cMatGUID";
        }
    }

    /**
     * 按应付/应收选择各查询的sqlId
     */
    private Map<String, String> subSycCon(String cFlag) {
        Map<String, String> map = new HashMap<String, String>();
        // Any cFlag other than "ap" (ignoring case) selects the receivable "_ar" ids.
        String f1 = (cFlag.equalsIgnoreCase("ap")) ? "report.checkAge_list" : "report.checkAge_list_ar";
        // 未审核单据的数据源(金额合计用)
        String f3 = (cFlag.equalsIgnoreCase("ap")) ? "report.checkAge_list_unAudit" : "report.checkAge_list_unAudit_ar";
        String f4 = (cFlag.equalsIgnoreCase("ap")) ? "report.checkAge_list_analyse" : "report.checkAge_list_analyse_ar";
        // 未审核单据的数据源(明细用)
        String f5 = (cFlag.equalsIgnoreCase("ap")) ? "report.checkAge_list_analyse_unAudit" : "report.checkAge_list_analyse_unAudit_ar";

        map.put("checkAge_list", f1);
        map.put("checkAge_list_unAudit", f3);

        map.put("checkAge_list_analyse", f4);
        map.put("checkAge_list_analyse_unAudit", f5);
        return map;
    }

    private List<Map> listAgeAnly(List<Map> lstGroup, List<Map> ageChoose, DataMsgBus dataBus) {
        List<Map> listLvs = new ArrayList<Map>();

        for (Map map : lstGroup) {
            // Zero-total groups are dropped, which also keeps the divisor in setAgeArea's rate
            // calculation non-zero.
            if (ApUtil.getBigDecimal(map.get("amt_f")).compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // The group's code goes on the bus as conType before the detail query, which takes its
            // parameters from the bus.
            dataBus.send("conType", map.get("TypeCode"));
            List<Map> listConSup = new ArrayList<Map>();
            // Uses the unaudited detail template under the same noAudit test doSubmitAction
            // applied to the totals.
            listConSup = getDbSvr(dataBus.getValue("noAudit") != null ? checkAge_list_analyse_unAudit : checkAge_list_analyse, dataBus);
            Map lvGroup = addAgeAnlyRec(listConSup, ageChoose, map);
            listLvs.add(lvGroup);
        }
        return listLvs;
    }

    private Map<String, Object> addAgeAnlyRec(List<Map> groupOpenSup, List<Map> ageChoose, Map<String, Object> lstGroup) {
        Map lvAge = new HashMap();
        int cursor = 0;
        BigDecimal TotalAmt = ApUtil.getBigDecimal(lstGroup.get("amt_f"));
        lvAge.put("TypeCode", lstGroup.get("TypeCode"));
        lvAge.put("TypeName", lstGroup.get("TypeName"));
        lvAge.put("AmtSum", TotalAmt);
        lvAge = setAgeArea(lvAge, groupOpenSup, ageChoose, lstGroup);
        return lvAge;
    }

    /**
     * Example with brackets 30, 60, 90 and detail DateArea 10, 25, 45, 100, 120: bracket 0 sums
     * rows 0–1, bracket 1 sums row 2, and bracket 2 gets 0. Rows 3–4 go to RestAmt. Rates divide
     * by the group's amt_f, not by the sum of the detail rows, so they add up to 100 only if those
     * agree. Detail rows must be sorted by ascending DateArea.
     */
    private Map<String, Object> setAgeArea(Map lv, List<Map> groupOpenSup, List<Map> ageChoose, Map<String, Object> lstGroup) {
        BigDecimal TotalAmt = ApUtil.getBigDecimal(lstGroup.get("amt_f"));
        int cursor = 0;
        for (int i = 0; i < ageChoose.size(); i++) {
            BigDecimal lngSUm = new BigDecimal(0);
            BigDecimal baseDate = ApUtil.getBigDecimal(ageChoose.get(i).get("iTotalDay"));
            int tmpCursor = cursor;
            // indexForAge returns 0 when it starts at the end of the list, so once every row is
            // used the cursor is left where it is.
            if (cursor < groupOpenSup.size()) {
                cursor = indexForAge(groupOpenSup, baseDate, cursor);
            }
            if (cursor - tmpCursor == 0) {
                // An empty bracket stores 0 and divides by 1, giving a 0 rate without touching the
                // total.
                addAgeAnlyRec(lv, i, new BigDecimal(0), new BigDecimal(1));
            } else {
                for (int j = tmpCursor; j < cursor; j++) {
                    lngSUm = sumAmt(lngSUm, groupOpenSup.get(j));
                }
                addAgeAnlyRec(lv, i, lngSUm, TotalAmt);
            }
        }
        BigDecimal TotalSum = new BigDecimal(0);
        // Rows past the last bracket's limit form the remainder; with no brackets, every detail
        // row lands here.
        for (int j = cursor; j < groupOpenSup.size(); j++) {
            TotalSum = sumAmt(TotalSum, groupOpenSup.get(j));
        }
        BigDecimal tmpTot = ApUtil.bigDiv(TotalSum, TotalAmt);

        lv.put("RestAmt", TotalSum);
        lv.put("RestRate", ApUtil.bigMulti(tmpTot, 100));
        return lv;
    }

    /**
     * Returns the index of the first row from c onward whose DateArea exceeds baseDate, or the
     * list size if none does; e.g. DateArea 10, 25, 45 with baseDate 30 and c 0 gives 2.
     */
    private int indexForAge(List<Map> groupOpenSup, BigDecimal baseDate, int c) {
        int cursor = 0;
        for (int j = c; j < groupOpenSup.size(); j++) {
            if (ApUtil.getBigDecimal(groupOpenSup.get(j).get("DateArea")).compareTo(baseDate) > 0) {
                cursor = j;
                break;
            } else {
                cursor = j + 1;
            }
        }
        return cursor;
    }

    private void addAgeAnlyRec(Map lvAge, int inx, BigDecimal bigPare, BigDecimal bigTotal) {
        // These keys match the per-bracket column names initGrid builds, so bracket i appears in
        // the grid's columns for index i.
        String nme1 = "AgeAmt" + inx;
        String nme2 = "rate" + inx;

        BigDecimal ptr1 = ApUtil.getBigDecimal(0);
        ptr1 = ptr1.setScale(2);

        lvAge.put(nme1, bigPare);
        // Rate is the bracket amount divided by the given total, then multiplied by 100.
        lvAge.put(nme2, ApUtil.bigMulti(ApUtil.bigDiv(bigPare, bigTotal), 100));
    }

    private BigDecimal sumAmt(BigDecimal TotalSum, Map<String, Object> group) {
        return ApUtil.bigPlug(TotalSum, group.get("amt_f"));
    }

    private void initGrid(final List<Map> ageChoose, final List<Map> listMap, DataMsgBus dataMsgBus, final AbstractForm originForm) {
        // 创建表格
        Grid grid = new Grid();
        grid.setName("zlfxGrid");
        grid.setWidth("99%");
        grid.setState("1");
        grid.setLeftSpaceWidth("10px");
        grid.setBlankCount(0);

        // 创建表格的头
        Header header = new Header();
        Column col = new Column("", "");
        Column col2 = new Column("", "");
        // Code and name headers say supplier for ap and customer otherwise, unless groupType
        // replaces them with department, employee or material labels.
        String code = dataMsgBus.getString("cFlag").equalsIgnoreCase("ap") ? "供应商编码" : "客户编码";
        String name = dataMsgBus.getString("cFlag").equalsIgnoreCase("ap") ? "供应商名称" : "客户名称";
        if (dataMsgBus.getString("groupType").equalsIgnoreCase("dept")) {
            code = "部门编码";
            name = "部门名称";

        } else if (dataMsgBus.getString("groupType").equalsIgnoreCase("emp")) {
            code = "职员编码";
            name = "职员名称";

        } else if (dataMsgBus.getString("groupType").equalsIgnoreCase("mat")) {
            code = "物品编码";
            name = "物品名称";
        }
        Column SkpSup = new Column("TypeCode", code);
        Column SkpSupName = new Column("TypeName", name);
        Column Total = new Column("AmtSum", "金额");
        Total.setType("ed");
        Total.setFormat("0,000.00%");
        Total.setAttr("num:true;accuracy:U3_ST_AMTPrecision");
        Total.setAlign("right");
        header.addColumn(SkpSup);
        header.addColumn(SkpSupName);
        header.addColumn(Total);

        String cMemo = "";
        String cBeginEndDay = "";
        int c = 0;
        // One amount and one rate column per bracket, in bracket order; c ends on the last index.
        for (int i = 0; i < ageChoose.size(); i++) {
            cBeginEndDay = (ageChoose.get(i).get("cBeginEndDay")).toString();
            cMemo = cBeginEndDay + ",金额";
            String nme1 = "AgeAmt" + i;
            String nme2 = "rate" + i;
            Column colAge = new Column(nme1, cMemo);
            Column colRate = new Column(nme2, "#cspan,%");
            colRate.setFormat("0,000.00%");
            colAge.setFormat("0,000.00%");
            colAge.setAttr("num:true;accuracy:U3_ST_AMTPrecision");
            colAge.setType("ed");
            colAge.setAlign("right");
            colRate.setAttr("num:true;accuracy:U3_ST_AMTPrecision");
            colRate.setType("ed");
            colRate.setAlign("right");
            header.addColumn(colAge);
            header.addColumn(colRate);
            c = i;
        }
        // The remainder header is the last bracket's iTotalDay followed by "days and above"; at
        // least one bracket must exist, since index c is read here.
        cMemo = ageChoose.get(c).get("iTotalDay").toString() + "天以上,金额";
        Column Rest = new Column("RestAmt", cMemo);
        Column RestRate = new Column("RestRate", "#cspan,%");
        RestRate.setFormat("0,000.00%");
        Rest.setFormat("0,000.00%");
        Rest.setAttr("num:true;accuracy:U3_ST_AMTPrecision");
        Rest.setType("ed");
        Rest.setAlign("right");
        RestRate.setAttr("num:true;accuracy:U3_ST_AMTPrecision");
        RestRate.setType("ed");
        RestRate.setAlign("right");
        header.addColumn(Rest);
        header.addColumn(RestRate);
        grid.setHeader(header);

        // 创建表格的事件
        Event event = new Event();
        event.setEnableColumnAutoSize(true);
        grid.setEvent(event);

        // 设置展现数据
        dataMsgBus.send(grid.getName(), listMap);
        originForm.updateBasicWidget(grid.getName(), grid, dataMsgBus);
    }

    @SuppressWarnings("unchecked")
    private List<Map> getDbSvr(String sql, DataMsgBus dataMsgBus) {
        DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
        List<Map> t = new ArrayList<Map>();
        t = dbSvr.queryForList(sql, dataMsgBus);
        return t;
    }

    @SuppressWarnings("unchecked")
    private List<Map> getDbSvr(SqlInfo sql, DataMsgBus dataMsgBus) {
        DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
        List t = new ArrayList();

        sql.getSql();
        t = dbSvr.executeQuery(sql.getEso(dataMsgBus));
        return t;
    }
}
