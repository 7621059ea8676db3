/*
 * Builds the rows and layout of a multi-column ledger query when the filter form is submitted.
 * doSubmitAction calls init to read the parameters and column setup, and getSqls to fill the three
 * SQL statements. It then merges opening balances with voucher sums, and addDetails folds them
 * into one row per item combination with a value per column. addSumRows appends a total row, and
 * the rows go to the assistgrid widget. init must run before every other method, because they read
 * the fields it fills: hsxm, itemsKey, itemsInfoKey, keys, mulMap, mulLineIds, iAnalyMethod and
 * action.
 */
package com.meltavan.u3.finance.gl.acctbook.multiGeneral;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.AssistDynaSQL;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiGeneralFilterPlugin extends SqlPlugin implements
        SubmitListener {
    // 参数
    private Boolean isTx;
    /**
     * Start and end year and period are parsed as short values in init and are used only for the
     * month caption in updateForm.
     */
    private Number sMonth;
    private Number eMonth;
    private Number sYear;
    private Number eYear;
    private String cMulColGUID;
    private String cName;
    private String iAnalyMethod;// 分析方法　1-发生额分析 -1余额分析
    /**
     * Rows of the column setup returned by the getMulColLineAccts query after data-right
     * conditions are added. Each row must carry cColCode; cCurGUID and cUomGUID decide which
     * foreign-amount and quantity ids exist.
     */
    private List<Map> mulAccts;
    /**
     * The same setup rows keyed by cColCode. addDetails looks them up by each line's cAcctCode to
     * read the column's iDCDir.
     */
    private Map<String, Map> mulMap;
    private String mulLineYearIds;// 多栏Accts
    /**
     * Colon-joined column value keys without "Year", for example AAMT:AAMT_F:BAMT. addSumRows
     * totals these.
     */
    private String mulLineIds;
    private List<Map> hsxm;
    /**
     * Colon-joined item code keys built from hsxm. addDetails compares rows on these to decide
     * where a new grouped row begins.
     */
    private String itemsKey;
    /**
     * Each item key followed by the same key with "Code" replaced by "Name". For example,
     * aCode:bCode gives aCode:aName:bCode:bName, so a new grouped row gets both codes and names.
     */
    private String itemsInfoKey;
    /**
     * itemsKey plus cAcctCode, the key on which opening rows and voucher rows are matched and
     * merged.
     */
    private String keys;
    /**
     * When this is "1", the voucher SQL keeps only lines whose cPosterGUID is not null.
     */
    private String include;

    /**
     * updateForm rebuilds captions, layout and grid only when this is "filter"; other actions only
     * refresh the grid rows.
     */
    private String action;

    // sql
    private String initZzSql;
    private String initVouSumSql;
    private String queryVouSumSql;

    public void setValue(String name, String value) {

    }

    /**
     * Reads the query period and options from the bus and loads the named setup from
     * GL_MulColAcctBookSet. It throws BusinessException when cMulColGUID matches no setup row,
     * then loads the column rows and derives the key strings used later.
     */
    public void init(DataMsgBus data) {
        action = data.getCurrentAction();
        isTx = Util.isTx(data);
        Util.isNative(data);
        Util.getSubAccountRange(data);
        // Short.parseShort throws NumberFormatException when any of the four period values is
        // missing or not a number, so the query stops here.
        sYear = Short.parseShort(data.getString("sYear"));
        eYear = Short.parseShort(data.getString("eYear"));
        sMonth = Short.parseShort(data.getString("sMonth"));
        eMonth = Short.parseShort(data.getString("eMonth"));

        // Sends the system's initial and current year and month back to the client before any
        // query runs.
        Map map = Util.getSystemDate();
        data.send("iInitYear", map.get("iInitYear"));
        data.send("iInitMonth", map.get("iInitMonth"));
        data.send("curYear", map.get("iYear"));
        data.send("curMonth", map.get("iMonth"));

        cMulColGUID = data.getString("cMulColGUID");
        Map amap = getDbService().getOneRecorder(
                "select s.cName,s.iAnalyMethod from GL_MulColAcctBookSet s "
                        + "where s.cGUID=?", new Object[] { cMulColGUID });
        if (amap == null) {
            throw new BusinessException("项目综合多栏账不存在,请重新设置!");
        }
        // cName and iAnalyMethod must both be non-null in the setup row, since toString is called
        // on each.
        cName = amap.get("cName").toString();
        iAnalyMethod = amap.get("iAnalyMethod").toString();

        Eso eso = this.createSqlWithId(
                "finance_gl_acctbook_multi_general.getMulColLineAccts")
                .getEso(data);
        // esoWithDataRight
        Eso esoWithDataRight = RightConstructSqlPlugin.getInstance()
                .getDataRightSqlByEso(eso);
        mulAccts = getDbService().executeQuery(esoWithDataRight);
        // Must run after mulAccts is assigned, because it reads the column rows to build
        // mulLineYearIds and mulLineIds.
        getMulLineIds();

        List<String> acctlist = new ArrayList<String>();
        mulMap = new HashMap<String, Map>();
        String mulNameRadio = data.getString("mulNameRadio");
        for (Iterator iter = mulAccts.iterator(); iter.hasNext();) {
            Map element = (Map) iter.next();
            String key = element.get("cColCode").toString();
            // With mulNameRadio "1" the column title is just its code, and with "2" the code in
            // brackets is prefixed, e.g. code A and name X give "[A]X". Any other value keeps the
            // name.
            if ("1".equals(mulNameRadio)) {
                element.put("cColName", key);
            } else if ("2".equals(mulNameRadio)) {
                element.put("cColName", "[" + key + "]"
                        + element.get("cColName"));
            }
            // A later row with the same cColCode replaces the earlier one in mulMap, while
            // acctlist keeps both codes.
            mulMap.put(key, element);
            acctlist.add(key);
        }
        data.send("acctlist", acctlist);
        this.include = data.getString("include");
        hsxm = data.getList("hsxm");
        itemsKey = Key.getKeys(hsxm);
        itemsInfoKey = null;
        String[] ary = itemsKey.split(":");
        for (String k : ary) {
            if (itemsInfoKey == null) {
                itemsInfoKey = k + ":" + k.replace("Code", "Name");
            } else {
                itemsInfoKey = itemsInfoKey + ":" + k + ":"
                        + k.replace("Code", "Name");
            }
        }
        // With items aCode:bCode this gives aCode:bCode:cAcctCode.
        keys = itemsKey + ":" + "cAcctCode";
    }

    /**
     * Runs the whole query: opening balances come from InitUtil, period sums from queryVouSumSql,
     * and both are merged on keys before grouping and totalling. The result is sent as queryResult
     * and written to the assistgrid widget.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        init(bus);
        getSqls(bus);
        List<Map> initData = InitUtil.getAssistInitListByPeriod(
                createSql(initZzSql), createSql(initVouSumSql), keys, bus);
        List<Map> vouData = getDbService().executeQuery(
                createSql(queryVouSumSql).getEso(bus));

        List<Map> lines = Util.addInitAndVouSum(initData, vouData, keys);
        // The merged list must already be ordered by item keys, because addDetails only compares
        // each row with the group row before it.
        lines = addDetails(lines);
        lines = addSumRows(lines);
        for (Map m : lines) {
            MathUtil.addDirByEnd(m, "iInit:iEnd", "1");
        }
        updateForm(form, bus);
        FormatUtil.outputFormat(lines);
        bus.send("queryResult", lines);
        form.updateWidgetValue("assistgrid", lines, bus);
    }

    /**
     * 查询期初SQL 查询发生额SQl
     */
    public void getSqls(DataMsgBus data) {
        // The select, join, condition, order and group fragments for the chosen items come from
        // AssistDynaSQL and are pasted into all three SQL templates below.
        AssistDynaSQL assistDynaSQL = AssistDynaSQL.getAssistDynaSQL(hsxm,
                null, data);
        String selectItems = assistDynaSQL.getSelectItems();
        String joinItems = assistDynaSQL.getJoinItems();
        String conditionIems = assistDynaSQL.getConditionIems();
        String orderItems = assistDynaSQL.getOrderItems();
        String groupItems = assistDynaSQL.getGroupItems();

        // replaceFirst drops the leading comma of the item order list, so ",a,b" becomes " order
        // by a,b,cAcctCode". That keeps rows of one item combination adjacent for addDetails.
        String order = " order by " + orderItems.replaceFirst(",", "")
                + ",cAcctCode";
        String hasTx = "";
        if ("1".equals(include)) {
            hasTx = " and v.cPosterGUID is not null ";
        }

        // The ALIAS marker in the join fragment becomes "ab" in the opening-balance template and
        // "vl" in both voucher templates. Only the first group_items placeholder is replaced,
        // while the other placeholders are replaced wherever they occur.
        this.initZzSql = DbSvr
                .getSQL("finance_gl_acctbook_multi_general.getInit")
                .replace("select_items", selectItems)
                .replace("join_items",
                        joinItems.replaceAll("ALIAS", "ab"))
                .replace("condition_items", conditionIems)
                .replaceFirst("group_items", groupItems).replace("order_items",
                        order);

        // Together with initZzSql, this statement goes to InitUtil to produce opening balances. It
        // takes the same include filter as the period query.
        this.initVouSumSql = DbSvr
                .getSQL("finance_gl_acctbook_multi_general.getVouSum")
                .replace("select_items", selectItems)
                .replace("join_items",
                        joinItems.replaceAll("ALIAS", "vl"))
                .replace("condition_items", conditionIems + hasTx)
                .replaceFirst("group_items", groupItems).replace("order_items",
                        order);

        this.queryVouSumSql = DbSvr
                .getSQL("finance_gl_acctbook_multi_general.queryVouSumLines")
                .replace("select_items", selectItems)
                .replace("join_items",
                        joinItems.replaceAll("ALIAS", "vl"))
                .replace("condition_items", conditionIems + hasTx)
                .replaceFirst("group_items", groupItems).replace("order_items",
                        order);

        // esoWithDataRight
        RightConstructSqlPlugin r = RightConstructSqlPlugin.getInstance();
        // Data-right conditions are added only after all placeholders are filled, so they apply to
        // the complete statements.
        this.initZzSql = r.getDataRightSqlBySql(initZzSql);
        this.initVouSumSql = r.getDataRightSqlBySql(initVouSumSql);
        this.queryVouSumSql = r.getDataRightSqlBySql(queryVouSumSql);
    }

    /**
     * Folds consecutive rows with equal itemsKey values into one output row and adds one value per
     * column keyed by account code plus AMT, AMT_F or QTY. Opening and end balances are multiplied
     * by iBalanceDir, e.g. dir -1 and iInitAMT 100 give -100. Foreign amounts are kept only when
     * cCurGUID is set and quantities only when cUomGUID is set.
     */
    public List<Map> addDetails(List<Map> lines) {
        List<Map> rs = new ArrayList<Map>();
        Map g = null;
        for (Map m : lines) {
            String acct = m.get("cAcctCode").toString();
            String dir = m.get("iBalanceDir").toString();
            String cur = (String) m.get("cCurGUID");
            String uom = (String) m.get("cUomGUID");

            BigDecimal iInitAMT = MathUtil.getMapValue(m, "iInitAMT");
            BigDecimal iInitAMT_F = MathUtil.getMapValue(m, "iInitAMT_F");
            BigDecimal iInitQTY = MathUtil.getMapValue(m, "iInitQTY");
            BigDecimal iCreditAMT = MathUtil.getMapValue(m, "iCreditAMT");
            BigDecimal iCreditAMT_F = MathUtil.getMapValue(m, "iCreditAMT_F");
            BigDecimal iCreditQTY = MathUtil.getMapValue(m, "iCreditQTY");
            BigDecimal iDebitAMT = MathUtil.getMapValue(m, "iDebitAMT");
            BigDecimal iDebitAMT_F = MathUtil.getMapValue(m, "iDebitAMT_F");
            BigDecimal iDebitQTY = MathUtil.getMapValue(m, "iDebitQTY");
            BigDecimal iYearCreditAMT = MathUtil
                    .getMapValue(m, "iYearCreditAMT");
            BigDecimal iYearCreditAMT_F = MathUtil.getMapValue(m,
                    "iYearCreditAMT_F");
            BigDecimal iYearCreditQTY = MathUtil
                    .getMapValue(m, "iYearCreditQTY");
            BigDecimal iYearDebitAMT = MathUtil
                    .getMapValue(m, "iYearDebitAMT");
            BigDecimal iYearDebitAMT_F = MathUtil.getMapValue(m,
                    "iYearDebitAMT_F");
            BigDecimal iYearDebitQTY = MathUtil.getMapValue(m, "iYearDebitQTY");
            BigDecimal iEndAMT = MathUtil.getMapValue(m, "iEndAMT");
            BigDecimal iEndAMT_F = MathUtil.getMapValue(m, "iEndAMT_F");
            BigDecimal iEndQTY = MathUtil.getMapValue(m, "iEndQTY");

            BigDecimal iDir = new BigDecimal(dir);
            // A new group starts whenever the item keys differ from the previous group. Because
            // rows are not looked up by key, equal keys that are not adjacent produce separate
            // rows.
            if (MapUtil.compare(m, g, itemsKey) != 0) {// 新的Detail
                g = new HashMap();
                MapUtil.copy(m, g, itemsInfoKey);
                // 期初
                g.put("iInitAMT", iInitAMT.multiply(iDir));
                // 期末
                if ("-1".equals(iAnalyMethod)) {
                    g.put("iEndAMT", iEndAMT.multiply(iDir));
                    // 借方，贷方
                    g.put("iDebitAMT", iDebitAMT);
                    g.put("iCreditAMT", iCreditAMT);
                    // 年借贷方
                    g.put("iYearDebitAMT", iYearDebitAMT);
                    g.put("iYearCreditAMT", iYearCreditAMT);
                }
                if (cur != null) {
                    g.put("iInitAMT_F", iInitAMT_F.multiply(iDir));
                    if ("-1".equals(iAnalyMethod)) {
                        g.put("iEndAMT_F", iEndAMT_F.multiply(iDir));
                        g.put("iDebitAMT_F", iDebitAMT_F);
                        g.put("iCreditAMT_F", iCreditAMT_F);
                        g.put("iYearDebitAMT_F", iYearDebitAMT_F);
                        g.put("iYearCreditAMT_F", iYearCreditAMT_F);
                    }
                }
                if (uom != null) {
                    g.put("iInitQTY", iInitQTY.multiply(iDir));
                    if ("-1".equals(iAnalyMethod)) {
                        g.put("iEndQTY", iEndQTY.multiply(iDir));
                        g.put("iDebitQTY", iDebitQTY);
                        g.put("iCreditQTY", iCreditQTY);
                        g.put("iYearDebitQTY", iYearDebitQTY);
                        g.put("iYearCreditQTY", iYearCreditQTY);
                    }
                }
                rs.add(g);
            } else {// 累加原Detail
                // 累加期初
                MathUtil.addTo(iInitAMT.multiply(iDir), g, "iInitAMT");
                // 累加期末，借方，贷方，年借贷方
                if ("-1".equals(iAnalyMethod)) {
                    MathUtil.addTo(iEndAMT.multiply(iDir), g, "iEndAMT");
                    MathUtil.addTo(iDebitAMT, g, "iDebitAMT");
                    MathUtil.addTo(iCreditAMT, g, "iCreditAMT");
                    MathUtil.addTo(iYearDebitAMT, g, "iYearDebitAMT");
                    MathUtil.addTo(iYearCreditAMT, g, "iYearCreditAMT");
                }

                if (cur != null) {
                    MathUtil.addTo(iInitAMT_F.multiply(iDir), g, "iInitAMT_F");
                    if ("-1".equals(iAnalyMethod)) {
                        MathUtil.addTo(iEndAMT_F.multiply(iDir), g, "iEndAMT_F");
                        MathUtil.addTo(iDebitAMT_F, g, "iDebitAMT_F");
                        MathUtil.addTo(iCreditAMT_F, g, "iCreditAMT_F");
                        MathUtil.addTo(iYearDebitAMT_F, g, "iYearDebitAMT_F");
                        MathUtil.addTo(iYearCreditAMT_F, g, "iYearCreditAMT_F");
                    }
                }
                if (uom != null) {
                    MathUtil.addTo(iInitQTY.multiply(iDir), g, "iInitQTY");
                    if ("-1".equals(iAnalyMethod)) {
                        MathUtil.addTo(iEndQTY.multiply(iDir), g, "iEndQTY");
                        MathUtil.addTo(iDebitQTY, g, "iDebitQTY");
                        MathUtil.addTo(iCreditQTY, g, "iCreditQTY");
                        MathUtil.addTo(iYearDebitQTY, g, "iYearDebitQTY");
                        MathUtil.addTo(iYearCreditQTY, g, "iYearCreditQTY");
                    }
                }

            }
            // 多栏
            Map col = mulMap.get(acct);
            String colCode = col.get("cColCode").toString();
            String DCDir = col.get("iDCDir").toString();

            // Under movement analysis a debit-direction column takes the line's debit amount and
            // adds it to the row's debit totals, and otherwise it takes the credit amount. The
            // row's debit and credit totals therefore cover only the matching columns.
            if ("1".equals(iAnalyMethod)) {
                if ("1".equals(DCDir)) {
                    g.put(acct + "AMT", iDebitAMT);
                    MathUtil.addTo(iDebitAMT, g, "iDebitAMT");
                    MathUtil.addTo(iYearDebitAMT, g, "iYearDebitAMT");
                    if (cur != null) {
                        g.put(acct + "AMT_F", iDebitAMT_F);
                        MathUtil.addTo(iDebitAMT_F, g, "iDebitAMT_F");
                        MathUtil.addTo(iYearDebitAMT_F, g, "iYearDebitAMT_F");
                    }
                    if (uom != null) {
                        g.put(acct + "QTY", iDebitQTY);
                        MathUtil.addTo(iDebitQTY, g, "iDebitQTY");
                        MathUtil.addTo(iYearDebitQTY, g, "iYearDebitQTY");
                    }
                } else {
                    g.put(acct + "AMT", iCreditAMT);
                    MathUtil.addTo(iCreditAMT, g, "iCreditAMT");
                    MathUtil.addTo(iYearCreditAMT, g, "iYearCreditAMT");
                    if (cur != null) {
                        g.put(acct + "AMT_F", iCreditAMT_F);
                        MathUtil.addTo(iCreditAMT_F, g, "iCreditAMT_F");
                        MathUtil.addTo(iYearCreditAMT_F, g, "iYearCreditAMT_F");
                    }
                    if (uom != null) {
                        g.put(acct + "QTY", iCreditQTY);
                        MathUtil.addTo(iCreditQTY, g, "iCreditQTY");
                        MathUtil.addTo(iYearCreditQTY, g, "iYearCreditQTY");
                    }
                }

                MathUtil.calculate(g, "iInit", g, g, "iEnd", "1");
            } else {
                // 科目余额方向与多栏方向一致为正，否则为负
                BigDecimal dir_ = dir.equals(DCDir) ? new BigDecimal(1)
                        : new BigDecimal(-1);
                g.put(acct + "AMT", iEndAMT.multiply(dir_));
                if (cur != null) {
                    g.put(acct + "AMT_F", iEndAMT_F.multiply(dir_));
                }
                if (uom != null) {
                    g.put(acct + "QTY", iEndQTY.multiply(dir_));
                }
            }
        }
        return rs;
    }

    /**
     * Sums the standard amount, foreign and quantity fields plus every column id, with colons
     * turned into semicolons for the sum list. An empty group key is passed, and "累计" is the label
     * in GRID_COLUMNNUM.
     */
    public List<Map> addSumRows(List<Map> lines) {
        String sums = "iInitAMT;iInitAMT_F;iInitQTY;iDebitAMT;iDebitAMT_F;iDebitQTY;"
                + "iCreditAMT;iCreditAMT_F;iCreditQTY;iYearDebitAMT;iYearDebitAMT_F;iYearDebitQTY;"
                + "iYearCreditAMT;iYearCreditAMT_F;iYearCreditQTY;iEndAMT;iEndAMT_F;iEndQTY;"
                + mulLineIds.replaceAll(":", ";");
        SumRowPlugin p = new SumRowPlugin();
        p.setGroupKey("");
        p.setValue("sum", sums);
        p.setValue("GRID_COLUMNNUM", "累计");
        return p.doResult(null, null, lines);
    }

    /**
     * 生成 mulLineYearIds（如 AAYearAMT:AAYearAMT_F:AAYearQTY）及去掉 Year 的 mulLineIds
     */

    public void getMulLineIds() {
        StringBuilder ids = new StringBuilder("");
        for (Iterator iter = mulAccts.iterator(); iter.hasNext();) {
            Map element = (Map) iter.next();
            String cColCode = element.get("cColCode").toString();
            String cCurGUID = (String) element.get("cCurGUID");
            String cUomGUID = (String) element.get("cUomGUID");
            // Every column adds a YearAMT id, while YearAMT_F needs a currency and YearQTY needs a
            // unit. For example, column A with a currency and column B with neither give
            // ":AYearAMT:AYearAMT_F:BYearAMT", and the leading colon is removed below.
            ids.append(":").append(cColCode).append("YearAMT");
            if (cCurGUID != null) {
                ids.append(":").append(cColCode).append("YearAMT_F");
            }
            if (cUomGUID != null) {
                ids.append(":").append(cColCode).append("YearQTY");
            }
        }
        mulLineYearIds = ids.toString().replaceFirst(":", "");
        mulLineIds = mulLineYearIds.replaceAll("Year", "");
    }

    /**
     * Writes the header widgets, the item layout and the grid columns only for the filter action,
     * so later actions on the same form keep the existing layout.
     */
    public void updateForm(AbstractForm form, DataMsgBus data) {
        if ("filter".equals(action)) {
            // name
            form.updateWidgetValue("name", cName);
            // month
            form.updateWidgetValue("month", sYear + "年" + sMonth + "期 至 "
                    + eYear + "年" + eMonth + "期");
            // fxfs

            String fxfs = null;
            if ("-1".equals(iAnalyMethod)) {
                fxfs = "余额分析";
            } else {
                fxfs = "发生额分析";
            }
            form.updateWidgetValue("fxfs", fxfs, data);
            // item
            form.updateWidgetValue("itemsKey", itemsKey, data);

            // Label and field widths are passed to Util.getHsxmLayout for the item area of the
            // form.
            Map r = new HashMap();
            r.put("f_label_width", "130px");
            r.put("f_width", "170px");
            r.put("t_label_width", "60px");
            r.put("t_width", "170px");

            form.updateLayout("items", Util.getHsxmLayout(hsxm, "items", form
                    .getId(), true, false, r, data), data);
            // grid
            createGrid(form, data);
        }

    }

    /**
     * Builds the grid with the item columns, the opening, debit, credit, yearly debit, yearly
     * credit and balance columns, and then one column group per setup row. After flush, the
     * foreign-amount and quantity column names are joined with commas into geshi_amt_f and
     * geshi_qty.
     */
    public void createGrid(AbstractForm form, DataMsgBus data) {
        XListGrid g = new XListGrid("assistgrid", form, data);
        g.addHsxmCols(hsxm);
        g.addInitEndComponent("iInit", "期初", true, false);
        g.addBasicComponent("iDebit", "借方", false);
        g.addBasicComponent("iCredit", "贷方", false);
        g.addBasicComponent("iYearDebit", "借方累计", false);
        g.addBasicComponent("iYearCredit", "贷方累计", false);
        g.addInitEndComponent("iEnd", "余额", true, false);
        g.addMulCols(mulAccts, form);
        g.flush();
        String amtfs = null;
        // When the grid has no such columns, amtfs and qtys stay null, and that is what the
        // widgets receive.
        for (String a : g.getAMTFCols()) {
            if (amtfs == null) {
                amtfs = a;
            } else {
                amtfs = amtfs + "," + a;
            }
        }
        String qtys = null;
        for (String a : g.getQTYCols()) {
            if (qtys == null) {
                qtys = a;
            } else {
                qtys = qtys + "," + a;
            }
        }
        g.getColumns();
        form.updateWidgetValue("geshi_amt_f", amtfs);
        form.updateWidgetValue("geshi_qty", qtys);
    }
}
