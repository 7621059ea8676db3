/*
 * Builds the general-ledger summary for one account over a chosen period range and hands it to a
 * form grid and to the message bus. doSubmitAction calls init to read the account, period and
 * display options from the bus and look up the account record, then fetches ledger rows through
 * ZzUtil and optionally narrows them to the chosen account. doResultHandler turns each row into
 * summary rows, and updateForm pushes them to the widgets. The fields carry state between these
 * steps, so init must run first; destory then drops the buffers, while the account and period
 * fields stay set for later calls such as setPrintInfo and noInitAndHappen.
 */
package com.meltavan.u3.finance.gl.acctbook.zz;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.basic.ZzUtil;
import com.meltavan.u3.finance.gl.acctbook.util.AcctFullNameUtil;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryPlugin extends SqlPlugin implements SubmitListener {
    /**
     * Set from Util.isTx(bus) in init; updatePrintInfo reads it to choose between the tax-ledger
     * title and the plain ledger title.
     */
    private Boolean isTx;
    /**
     * The bus's current action; updateForm uses it to decide which widgets to refresh
     * ("exportAll", "filter" or "update").
     */
    private String action;

    //账簿要素
    private String cAcctCode;
    private String cAcctName;
    private String cFullCode;
    private String cCurGUID;
    private String cUomGUID;
    /**
     * Display names of the account's currency and unit, read from the account record and shown in
     * the form and the print memo.
     */
    private String bz;
    private String uom;

    //查询条件
    private String xsxjkmzz;

    //查询区间
    private Number sYear;
    /**
     * Period bounds parsed as Short from bus strings; Short.parseShort throws
     * NumberFormatException when a value is missing or not numeric.
     */
    private Number sMonth;
    private Number eYear;
    private Number eMonth;
    //期初年度月度
    private Number iInitYear;
    private Number iInitMonth;

    //当前期间
    private Number curYear;
    private Number curMonth;

    //参数
    private String include;
    /**
     * Each flag is active only when it equals "1"; doResultHandler checks them per ledger row.
     */
    private String noShow1;
    private String noShow2;

    //输出变量
    private StringBuilder exeJs;
    private Map<String, Map> initMap;
    private List<Map> result;
    private boolean noIH; //若为true则无期初无发生额
    private String showAcctFullName;//科目名称显示全称标志
    private Map<String, String> code2fullname;//科目代码->全称映射

    /**
     * Read by ZzExportAllPlugin after each doSubmitAction to skip accounts whose kept rows had no
     * non-zero amount at all.
     */
    public boolean noInitAndHappen() {
        return this.noIH;
    }

    /**
     * Fills every query field for one submit and also sends the opening and current periods and
     * the account range back onto the bus for later steps; throws before any query when the
     * account code is missing or the account is not found.
     */
    private void init(DataMsgBus bus) {

        //账簿要素  科目代码  期间  币种 数量单位

        //科目信息
        cAcctCode = bus.getString("cAcctCode");
        if (cAcctCode == null) {
            throw new CodeException("finance_gl_acctbook.noacct");
        }
        isTx = Util.isTx(bus);
        // Throws NumberFormatException if a period value is missing or not a number.
        sYear = Short.parseShort(bus.getString("sYear"));
        sMonth = Short.parseShort(bus.getString("sMonth"));
        eYear = Short.parseShort(bus.getString("eYear"));
        eMonth = Short.parseShort(bus.getString("eMonth"));

        action = bus.getCurrentAction();
        xsxjkmzz = bus.getString("xsxjkmzz");//显示下级科目总账
        include = bus.getString("include");//包含未记账凭证
        noShow1 = bus.getString("noShow1");//无发生额且无余额不显示
        noShow2 = bus.getString("noShow2");//无发生额不显示
        exeJs = new StringBuilder();

        // The system-date map supplies both the opening period (iInitYear, iInitMonth) and the
        // current period (iYear, iMonth).
        Map m = Util.getSystemDate();
        iInitYear = (Number) m.get("iInitYear");
        iInitMonth = (Number) m.get("iInitMonth");
        curYear = (Number) m.get("iYear");
        curMonth = (Number) m.get("iMonth");
        bus.send("iInitYear", iInitYear);
        bus.send("iInitMonth", iInitMonth);
        bus.send("curYear", curYear);
        bus.send("curMonth", curMonth);

        // With unposted vouchers included, a start period after the current period can hold no
        // data; for example start month 7 against current month 5 of the same year compares
        // greater than 0 and raises the error.
        if ("1".equals(include)) {
            if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0) {
                throw new BusinessException("所选期间无发生额!");
            }
        }

        // The query takes its parameters from the bus, so cAcctCode must already be on it.
        Map record = this.getDbService().queryFirstRow("finance_gl_acctbook_account.getAcctInfoByCode", bus);
        if (record == null) {
            throw new BusinessException("该科目不存在或已被禁用!");
        } else {
            // cAcctName and cFullCode are converted with toString, so the record must carry both;
            // the currency and unit GUIDs may be null, and a null GUID means the account has no
            // foreign currency or no quantity.
            cAcctName = record.get("cAcctName").toString();
            cFullCode = record.get("cFullCode").toString();
            cCurGUID = (String) record.get("cCurGUID");
            cUomGUID = (String) record.get("cUomGUID");

            bz = (String) record.get("cCurName");
            uom = (String) record.get("cUomName");
        }
        // Both range bounds are the account's own full code, sent before
        // Util.getSubAccountRange(bus) is called.
        bus.send("minNum", this.cFullCode);
        bus.send("maxNum", this.cFullCode);
        Util.getSubAccountRange(bus);
        // Reset on every call so that a plugin reused across accounts, as in the export, starts
        // each account with the flag set.
        noIH = true;
        showAcctFullName = bus.getString("showAcctFullName");
        // The full-name map is loaded only when the flag is "true"; every other use of
        // code2fullname checks the same flag first.
        if ("true".equals(this.showAcctFullName)) {
            this.code2fullname = AcctFullNameUtil.getFullNameMap(bus);
        }
    }

    @Override
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        init(bus);

        //查询总账，产生总账查询结果
        List<Map> zzresult = ZzUtil.getAcctZzList(bus);

        // Unless sub-account ledgers are requested with "true", only rows whose cAcctCode equals
        // the chosen account are kept.
        if (!("true".equals(xsxjkmzz))) {
            zzresult = ListUtil.filterByKeyValue(zzresult, "cAcctCode", cAcctCode);
        }

        doResultHandler(zzresult);
        FormatUtil.outputFormat(result);
        updateForm(form, bus);
        bus.send("queryResult", result);
        // Runs after result has been sent to the bus and the grid, so callers must read
        // "queryResult" from the bus rather than the field.
        destory();

    }

    /**
     * Expands each ledger row into summary rows in result: an opening-balance row only for the
     * start period, then a period-total row and a year-to-date row. A null list returns early and
     * leaves result untouched.
     */
    private void doResultHandler(List<Map> totalaccList) {
        if (totalaccList == null) {
            return;
        }
        result = new ArrayList<Map>();

        // spec2 names the source fields and spec3 the target fields, so in the year-to-date row
        // iYearDebit and iYearCredit land in the iDebit and iCredit columns.
        String spec1 = "cAcctCode:cAcctName:iYear:iMonth:{iDebit}:{iCredit}:{iEnd}:iEndDir";
        String spec2 = "cAcctCode:cAcctName:iYear:iMonth:{iYearDebit}:{iYearCredit}:{iEnd}:iEndDir";
        String spec3 = "cAcctCode:cAcctName:iYear:iMonth:{iDebit}:{iCredit}:{iEnd}:iEndDir";
        for (Map record : totalaccList) {
            // Replaces the short name with the full name; a code missing from the map leaves
            // cAcctName null.
            if ("true".equals(this.showAcctFullName)) {
                record.put("cAcctName", this.code2fullname.get(record.get("cAcctCode")));
            }
            //取当月期初
            if (0 == DateUtil.periodCompare(record.get("iYear"), record.get("iMonth"), sYear, sMonth)) {
                Map acctOfYear = new HashMap();
                acctOfYear.put("cSummary", "期初余额");
                // Copies iInit and iInitDir into the iEnd and iEndDir columns, so the opening
                // balance appears in the balance column.
                MapUtil.copyTo(record, "cAcctCode:cAcctName:{iInit}:iInitDir", acctOfYear, "cAcctCode:cAcctName:{iEnd}:iEndDir", cCurGUID, cUomGUID);
                MathUtil.addUP(acctOfYear, "iEnd", cCurGUID, cUomGUID);
                result.add(acctOfYear);
            }

            //取无发生额不显示
            BigDecimal hfse1 = MathUtil.getMapValue(record, "iDebitAMT");
            BigDecimal hfse2 = MathUtil.getMapValue(record, "iCreditAMT");
            BigDecimal hfse3 = MathUtil.getMapValue(record, "iEndAMT");
            // noShow1 drops rows with zero debit, credit and balance, while noShow2 drops rows
            // with zero debit and credit whatever the balance; for example a balance of 100 with
            // no movement is kept by noShow1 but dropped by noShow2.
            if ("1".equals(noShow1) && hfse1.compareTo(BigDecimal.ZERO) == 0 && hfse2.compareTo(BigDecimal.ZERO) == 0 && hfse3.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            if ("1".equals(noShow2) && hfse1.compareTo(BigDecimal.ZERO) == 0 && hfse2.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Only rows that pass the filters can clear noIH, through a non-zero debit, credit,
            // balance or year-to-date amount.
            if (noIH) {
                if (hfse1.compareTo(BigDecimal.ZERO) != 0 || hfse2.compareTo(BigDecimal.ZERO) != 0 || hfse3.compareTo(BigDecimal.ZERO) != 0) {
                    noIH = false;
                } else {
                    if (MathUtil.getMapValue(record, "iYearCreditAMT").compareTo(MathUtil.zero) != 0 || MathUtil.getMapValue(record, "iYearDebitAMT").compareTo(MathUtil.zero) != 0) {
                        noIH = false;
                    }
                }
            }

            //生成数量、外币、金额方向
            MathUtil.addDirByEnd(record, record.get("iBalanceDir").toString());
            //取本期合计
            Map acctOfMonth = new HashMap();
            // The period-total map is added to result before it is filled; it is the same map
            // object, so the order in result stays opening, period total, year-to-date.
            acctOfMonth.put("cSummary", "本期合计");
            result.add(acctOfMonth);
            MapUtil.copyTo(record, acctOfMonth, spec1, cCurGUID, cUomGUID);
            MathUtil.addUP(acctOfMonth, "iEnd", cCurGUID, cUomGUID);
            //取本年累计
            Map acctOfYear = new HashMap();
            acctOfYear.put("cSummary", "本年累计");
            MapUtil.copyTo(record, spec2, acctOfYear, spec3, cCurGUID, cUomGUID);
            MathUtil.addUP(acctOfYear, "iEnd", cCurGUID, cUomGUID);
            result.add(acctOfYear);
        }
    }

    /**
     * For "exportAll" only the print title and memo are sent to the bus and no widget is touched.
     * "filter" also toggles the account columns, and "filter" and "update" refresh the format
     * list, currency, unit and print texts. Every other action only runs the collected script and
     * reloads the grid.
     */
    public void updateForm(AbstractForm form, DataMsgBus bus) {
        if ("exportAll".equals(action)) {
            updatePrintInfo(bus);
            return;
        }

        if (action.equals("filter")) {
            if ("true".equals(xsxjkmzz)) {
                exeJs.append("w('zzgrid').hideColumnByName(['cAcctName','cAcctCode'],false);");
            } else {
                exeJs.append("w('zzgrid').hideColumnByName(['cAcctName','cAcctCode'],true);");
            }
        }

        if (action.equals("filter") || action.equals("update")) {
            form.updateWidgetLocalData("geshi", Util.getGridFormatorList(cCurGUID, cUomGUID, true));
            form.updateWidgetValue("bz", bz);
            // Without a unit GUID the unit widget is hidden; otherwise it is shown and filled with
            // the unit name.
            if (cUomGUID == null) {
                exeJs.append("PT.wid('uom').hiding();");
            } else {
                exeJs.append("PT.wid('uom').showing();");
                form.updateWidgetValue("uom", uom);
            }

            // updatePrintInfo must run first, because the next two lines read the values it just
            // sent to the bus.
            updatePrintInfo(bus);
            form.updateWidgetValue("printtitle", bus.getString("printtitle"), bus);
            form.updateWidgetValue("printmemo", bus.getString("printmemo"), bus);
        }

        form.executeJs(exeJs.toString());
        form.updateWidgetValue("zzgrid", this.result, bus);
    }

    @Override
    public void setValue(String name, String value) {
    }

    /**
     * Copies the print texts to the pt_control keys, with a null bottom text replaced by "", and
     * then chooses the print columns from the account's currency and unit. For example, an account
     * with a currency but no unit gets only the AMT_F and AMT columns, and no QTY or UP ones.
     * Account columns are included only when sub-account ledgers are shown.
     */
    public void setPrintInfo(DataMsgBus bus) {
        String printtitle = bus.getString("printtitle");
        String printmemo = bus.getString("printmemo");
        String printbottom = bus.getString("printbottom");
        bus.put("pt_control_printtitle", printtitle);
        bus.put("pt_control_printmemo", printmemo);
        bus.put("pt_control_printbottom", (printbottom == null ? "" : printbottom));//打印底部

        String col = "";
        String acctCol = "";
        if ("true".equals(this.xsxjkmzz)) {
            acctCol = ",cAcctCode,cAcctName";
        }
        if (cCurGUID != null && cUomGUID != null) {//有外币&数量
            col = "GRID_COLUMNNUM,iYear,iMonth" + acctCol + ",cSummary" +
                    ",iDebitQTY,iDebitAMT_F,iDebitAMT" +
                    ",iCreditQTY,iCreditAMT_F,iCreditAMT" +
                    ",iEndDir,iEndQTY,iEndUP,iEndAMT_F,iEndAMT";
        } else if (cCurGUID != null) {//有外币
            col = "GRID_COLUMNNUM,iYear,iMonth" + acctCol + ",cSummary" +
                    ",iDebitAMT_F,iDebitAMT" +
                    ",iCreditAMT_F,iCreditAMT" +
                    ",iEndDir,iEndAMT_F,iEndAMT";
        } else if (cUomGUID != null) {//有数量
            col = "GRID_COLUMNNUM,iYear,iMonth" + acctCol + ",cSummary" +
                    ",iDebitQTY,iDebitAMT,iCreditQTY,iCreditAMT" +
                    ",iEndDir,iEndQTY,iEndUP,iEndAMT";
        } else {//无外币&数量
            col = "GRID_COLUMNNUM,iYear,iMonth" + acctCol + ",cSummary,iDebitAMT,iCreditAMT,iEndDir,iEndAMT";
        }
        // One shared header object; parse receives the column list for this account together with
        // the bus.
        ZzGridPrintHeader ph = ZzGridPrintHeader.getInstance();
        ph.parse(col, bus);
    }

    public void updatePrintInfo(DataMsgBus bus) {
        // The memo may show the full name, while the title always uses the short account name.
        String _cAcctName = "true".equals(this.showAcctFullName) ? this.code2fullname.get(this.cAcctCode) : this.cAcctName;
        String printtitle = this.cAcctName + (isTx.booleanValue() ? "纳税总账" : "总账");
        String printmemo = "科目:[" + this.cAcctCode + ']' + _cAcctName + "; 期间:" + Util.getQijianByPeriod(sYear, sMonth, eYear, eMonth) + "; " + "币种:" + this.bz + "; ";
        if (StringUtil.isNotBlank(cUomGUID)) {
            printmemo += "数量单位:" + this.uom + ';';
        }
        bus.send("printtitle", printtitle);
        bus.send("printmemo", printmemo);
    }

    /**
     * Drops the output buffers only; init builds exeJs again on the next submit.
     */
    public void destory() {
        exeJs = null;
        initMap = null;
        result = null;
        code2fullname = null;
    }
}
