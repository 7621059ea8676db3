/*
 * Builds the rows of a printed auxiliary detail ledger: an opening-balance row, the voucher rows
 * with a running balance and direction, and month and year total rows. doSubmitAction drives the
 * work and leaves the finished list in detail, which getDetail returns. getInit fills the shared
 * initMap and seeds the signed running balances iBlcAMT, iBlcAMT_F and iBlcQTY. setBalDir carries
 * those balances through the voucher rows in rs. getYearSum then adds the opening year sums to
 * each year total row and copies balances onto the total rows.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取明细账数据的容器
 */
public class GetAssistDetailPlugin extends SqlPlugin implements SubmitListener {

    //数值精确到的小数位
    private int newScale = 8;
    /**
     * Final report rows; it stays an empty list until doSubmitAction has run.
     */
    private List<Map> detail = new ArrayList<Map>();
    /**
     * Voucher rows from the query; setBalDir reads this field rather than a parameter, so it must
     * be assigned before that call.
     */
    private List<Map> rs;
    /**
     * Opening-balance row; getInit writes into this same map and returns it, so the reassignment
     * in doSubmitAction keeps the same object.
     */
    private Map initMap = new HashMap();
    /**
     * Account balance direction read from the initDir query; 1 is debit-normal and getInit,
     * setBalDir and the direction texts all use that test.
     */
    private int dir;
    /**
     * Running balances signed on the account's normal side, so a positive value means the balance
     * sits on that side; the two unit prices are recomputed for each voucher row.
     */
    private BigDecimal iBlcAMT = new BigDecimal(0), iBlcAMT_F = new BigDecimal(0), iBlcQTY = new BigDecimal(0),
            iBlcUP = new BigDecimal(0), iBlcUP_F = new BigDecimal(0);

    /**
     * Accepts any key and value and does nothing with them.
     */
    public void setValue(String key, String value) {
    }

    /**
     * Order matters: getInit must run before setBalDir reads the opening balances it prepared, and
     * setBalDir must run on the raw voucher rows before the total rows are added.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        /**
         * 初始化方向
         */
        Map initDir = (Map) getDbService().queryForList("finance_gl_acctbook_print_assist.initDir", bus).get(0);
        // 1 means debit-normal; in the running balance any other value is treated as
        // credit-normal.
        dir = ((Number) initDir.get("iBalanceDir")).intValue();
        /**
         * 初始化标题内容信息
         */
        initMap = getInit(bus, dir);
        // The opening row gets its summary text here, after getInit has filled its balances and
        // year sums.
        initMap.put("cSummary", "期初余额");

        // Takes the raw SQL text so it can be rewritten as a string before values from the bus are
        // bound.
        String sql = createSqlWithId("finance_gl_acctbook_print_assist.voucher").getRawSql();
        //外币金额式时在查询中追加币别和汇率列
        if (bus.getString("cPatternGUID").equals("2")) {
            String csgl_yse = "GL_Param_CurrDecLen";//汇率小数位数参数编码
            // The placeholder is bound to the bus value "Account" as the account code, giving the
            // precision of that account's currency.
            String iCurRate_decimal_sql = "SELECT iPrecision from gl_account t1 left join gl_currency t2 on t1.cCurguid=t2.cGUID where t1.cCode= ?";
            // Decimal places for the rate come from the account's currency first, then the system
            // parameter, then "2".
            String iCurRate_decimal = getDbService().getStringResult(iCurRate_decimal_sql, new Object[]{bus.getString("Account")});
            // A null result here falls through to the system parameter table.
            if (iCurRate_decimal == null) {
                //从系统参数表获取汇率小数位数
                String yse_sql = "SELECT CASE WHEN realvalue IS NOT NULL THEN realvalue ELSE defvalue END AS lenght FROM PT_Csgl WHERE code = '" + csgl_yse + "'";
                // The query prefers realvalue and uses defvalue only when realvalue is null.
                iCurRate_decimal = getDbService().getStringResult(yse_sql, new Object[0]);
            }
            //默认小数位数
            if (iCurRate_decimal == null) {
                // Kept as text because getERSql splices it straight into the SQL.
                iCurRate_decimal = "2";
            }
            // Appends the ER column; for example, with decimals "4" a rate keeps four digits after
            // its point.
            sql = GetExchangeRatePlugin.getERSql(sql, iCurRate_decimal);
        }
        // Binds the bus values into the possibly rewritten statement.
        Eso eso = createSql(sql).getEso(bus);
        // A null or empty result both take the branch with only the opening row.
        rs = getDbService().executeQuery(eso);

        // 有凭证数据的情况
        if (rs != null && rs.size() != 0) {
            /*将获取到的凭证数据处理后贴到初始化的结果中*/
            setBalDir();

            // 处理月累计数据
            SumRowPlugin month = new SumRowPlugin();
            // Both total plugins group on pMonth and sum the same six debit and credit columns;
            // the year plugin also sets pYear as its round key.
            month.setGroupKey("pMonth");
            month.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY");
            month.setValue("cSummary", "本期合计");
            // 处理年累计数据
            SumRowPlugin year = new SumRowPlugin();
            year.setGroupKey("pMonth");
            year.setRoundKey("pYear");
            year.setValue("sum", "iDebitAMT;iDebitAMT_F;iDebitQTY;iCreditAMT;iCreditAMT_F;iCreditQTY");
            year.setValue("cSummary", "本年累计");
            // getYearSum finds total rows by the exact texts "本期合计" and "本年累计" set here, so both
            // must stay in step.
            year.mountPlugin(month);
            // 生成合计行
            rs = (List<Map>) year.doResult(bus, null, rs);

            // 需要将初期作为年计的基准值进行年累计数据的处理
            //年累计借方金额、外币金额、借方数量，
            rs = getYearSum(rs, initMap);
            // The opening row is inserted only after the total rows are built, so it takes no part
            // in the grouping.
            rs.add(0, initMap);
            // detail now refers to the same list as rs, which setBalDir and getYearSum changed in
            // place.
            detail = rs;
        } else {
            //只有初期余额行
            List<Map> maps = new ArrayList<Map>();
            // Without vouchers, the report is the single opening row, carrying the balance and
            // year sums from getInit.
            maps.add(initMap);
            detail = maps;
        }
    }

    /**
     * 获取初始化后的表头信息
     *
     * @param bus
     * @param dir
     * @return
     */
    private Map getInit(DataMsgBus bus, int dir) {
        // sYear and sMonth must be present and hold integer text, or parsing throws before any
        // query runs.
        int iYear1 = Integer.parseInt(bus.getValue("sYear").toString());//前台打印页面传递过来的实际年
        int iMonth1 = Integer.parseInt(bus.getValue("sMonth").toString());//前台打印页面传递过来的实际月
        // Defaults at scale 8 keep missing query rows as zero, e.g. 0.00000000.
        BigDecimal ye = BigDecimal.ZERO.setScale(newScale);
        BigDecimal yeb = BigDecimal.ZERO.setScale(newScale);
        BigDecimal yeQTY = BigDecimal.ZERO.setScale(newScale);
        BigDecimal iYearDebitAMT = BigDecimal.ZERO.setScale(newScale);
        BigDecimal iYearDebitAMT_F = BigDecimal.ZERO.setScale(newScale);
        BigDecimal iYearDebitQTY = BigDecimal.ZERO.setScale(newScale);
        BigDecimal iYearCreditAMT = BigDecimal.ZERO.setScale(newScale);
        BigDecimal iYearCreditAMT_F = BigDecimal.ZERO.setScale(newScale);
        BigDecimal iYearCreditQTY = BigDecimal.ZERO.setScale(newScale);

        //查询初期余额
        List<Map> rs2 = getDbService().queryForList("finance_gl_acctbook_print_assist.init2", bus);
        // Only the first row of the opening-balance query is used.
        if (!rs2.isEmpty()) {
            Map m = rs2.get(0);
            //初期余额
            ye = MathUtil.getMapValue(m, "iInitAMT").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            yeb = MathUtil.getMapValue(m, "iInitAMT_F").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            yeQTY = MathUtil.getMapValue(m, "iInitQTY").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
        }

        // Year debit and credit sums for the opening row; getYearSum later adds them to every year
        // total row.
        List<Map> rs3 = getDbService().queryForList("finance_gl_acctbook_assistmxz.initYearSum", bus);
        //有年累计数据
        if (!rs3.isEmpty()) {
            Map m1 = rs3.get(0);
            //年累计发生额
            iYearDebitAMT = MathUtil.getMapValue(m1, "iYearDebitAMT").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            iYearDebitAMT_F = MathUtil.getMapValue(m1, "iYearDebitAMT_F").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            iYearDebitQTY = MathUtil.getMapValue(m1, "iYearDebitQTY").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            iYearCreditAMT = MathUtil.getMapValue(m1, "iYearCreditAMT").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            iYearCreditAMT_F = MathUtil.getMapValue(m1, "iYearCreditAMT_F").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
            iYearCreditQTY = MathUtil.getMapValue(m1, "iYearCreditQTY").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
        } else {
            // Read only when no year-sum row exists; these must then be numeric strings or
            // parseInt throws.
            int iInitYear = Integer.parseInt(bus.getString("iInitYear"));//账套启用年
            int iInitMonth = Integer.parseInt(bus.getString("iInitMonth"));//账套启用月
            //启用年
            if (iInitYear == iYear1 && iInitMonth == iMonth1) {
                // The fallback query runs only when the chosen period is the account set's start
                // period and the month is above 2; otherwise year totals stay zero.
                if (iMonth1 > 2) {//大于2月再初始化年和（年初期至选中期间的余额为新账）
                    //查询新账的情况（新账分选中年月大于启用月或是等于启用月）
                    List<Map> rs4 = getDbService().queryForList("finance_gl_acctbook_assistmxz.initYearSum_init", bus);
                    //有年累计数据
                    if (!rs4.isEmpty()) {
                        Map m2 = rs4.get(0);
                        //年累计发生额
                        iYearDebitAMT = MathUtil.getMapValue(m2, "iYearDebitAMT").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
                        iYearDebitAMT_F = MathUtil.getMapValue(m2, "iYearDebitAMT_F").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
                        iYearDebitQTY = MathUtil.getMapValue(m2, "iYearDebitQTY").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
                        iYearCreditAMT = MathUtil.getMapValue(m2, "iYearCreditAMT").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
                        iYearCreditAMT_F = MathUtil.getMapValue(m2, "iYearCreditAMT_F").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
                        iYearCreditQTY = MathUtil.getMapValue(m2, "iYearCreditQTY").setScale(newScale, BigDecimal.ROUND_HALF_DOWN);
                    }
                }
            }

        }
        //初期方向
        if (ye.compareTo(BigDecimal.ZERO) == 0) {
            // A zero opening balance shows 平 whatever the account direction is.
            initMap.put("dir", "平");
        } else {
            // A positive balance on a debit-normal account, or a negative one on any other
            // account, gives 借; e.g. dir 2 with ye -50 makes both sides false, so they are equal
            // and 借 is shown.
            if ((ye.compareTo(BigDecimal.ZERO) > 0) == (dir == 1)) {
                initMap.put("dir", "借");
            } else {
                initMap.put("dir", "贷");
            }
        }
        // The year sums are stored on the opening row so getYearSum can read them back from the
        // same map.
        initMap.put("iYearDebitAMT", iYearDebitAMT);
        initMap.put("iYearDebitAMT_F", iYearDebitAMT_F);
        initMap.put("iYearDebitQTY", iYearDebitQTY);
        initMap.put("iYearCreditAMT", iYearCreditAMT);
        initMap.put("iYearCreditAMT_F", iYearCreditAMT_F);
        initMap.put("iYearCreditQTY", iYearCreditQTY);
        //初期余额
        iBlcAMT = ye;
        iBlcAMT_F = yeb;
        iBlcQTY = yeQTY;
        // The amounts shown are absolute, because the side is given by "dir".
        initMap.put("ye", ye.abs());
        //初期外币余额
        initMap.put("ye_F", yeb.abs());
        //初期数量
        initMap.put("yeQTY", ye.compareTo(BigDecimal.ZERO) < 0 ? yeQTY.negate() : yeQTY);
        //初期数量不为0进行除法运算
        if (yeQTY.compareTo(BigDecimal.ZERO) != 0) {
            //本币单价(初期本币余额/期初数量的绝对值)
            initMap.put("yeUP", ye.divide(yeQTY, new MathContext(100)).setScale(newScale, BigDecimal.ROUND_HALF_DOWN).abs());
            //外币单价(初期外币余额除以初期数量的绝对值)
            initMap.put("wbyeUP", yeb.divide(yeQTY, new MathContext(100)).setScale(newScale, BigDecimal.ROUND_HALF_DOWN).abs());
        }
        // Returns the field's own map, not a copy.
        return initMap;
    }

    /**
     * 处理余额和方向
     */
    private void setBalDir() {
        // iBlcAMT, iBlcAMT_F and iBlcQTY hold the signed opening balances set in getInit
        iBlcUP = MathUtil.getMapValue(initMap, "yeUP");
        // These seeds are replaced on the first loop pass, since every row recomputes both unit
        // prices.
        iBlcUP_F = MathUtil.getMapValue(initMap, "wbyeUP");
        //本年累计
        BigDecimal iYearDebitAMT = BigDecimal.ZERO, iYearDebitAMT_F = BigDecimal.ZERO, iYearDebitQTY = BigDecimal.ZERO;
        BigDecimal iYearCreditAMT = BigDecimal.ZERO, iYearCreditAMT_F = BigDecimal.ZERO, iYearCreditQTY = BigDecimal.ZERO;
        // Each row shows the balance after its own debit and credit, e.g. debit-normal opening
        // 100, debit 30, credit 50 gives 80 借.
        for (int i = 0; i <= rs.size() - 1; i++) {
            // Each row is changed in place, so rs itself ends up holding the balances.
            Map map = rs.get(i);
            //借方金额
            BigDecimal iDebitAMT = MathUtil.getMapValue(map, "iDebitAMT");
            //借方外币金额
            BigDecimal iDebitAMT_F = MathUtil.getMapValue(map, "iDebitAMT_F");
            //借方数量
            BigDecimal iDebitQTY = MathUtil.getMapValue(map, "iDebitQTY");
            //贷方金额
            BigDecimal iCreditAMT = MathUtil.getMapValue(map, "iCreditAMT");
            //贷方外币金额
            BigDecimal iCreditAMT_F = MathUtil.getMapValue(map, "iCreditAMT_F");
            //贷方数量
            BigDecimal iCreditQTY = MathUtil.getMapValue(map, "iCreditQTY");
            // Same sign rule as getInit: on a debit-normal account debits raise the balance,
            // otherwise credits do.
            if (dir == 1) {//借
                iBlcAMT = iBlcAMT.add(iDebitAMT).subtract(iCreditAMT);//实时余额=借方金额-贷方金额
                iBlcAMT_F = iBlcAMT_F.add(iDebitAMT_F).subtract(iCreditAMT_F);//实时外币余额=借方外币金额-贷方外币金额
                iBlcQTY = iBlcQTY.add(iDebitQTY).subtract(iCreditQTY);//实时数量
            } else {//贷
                iBlcAMT = iBlcAMT.subtract(iDebitAMT).add(iCreditAMT);//实时余额=贷方金额-借方金额
                iBlcAMT_F = iBlcAMT_F.subtract(iDebitAMT_F).add(iCreditAMT_F);//实时外币余额=贷方外币金额-借方外币金额
                iBlcQTY = iBlcQTY.subtract(iDebitQTY).add(iCreditQTY);//实时数量
            }
            //数量除法运算
            if (iBlcQTY.compareTo(BigDecimal.ZERO) == 0) {
                // A zero quantity gives zero unit prices instead of dividing by zero.
                iBlcUP = BigDecimal.ZERO;
                iBlcUP_F = BigDecimal.ZERO;
            } else {
                // Unit price at scale 8, e.g. a balance of 100 over a quantity of 3 gives
                // 33.33333333.
                iBlcUP = iBlcAMT.divide(iBlcQTY, newScale, BigDecimal.ROUND_HALF_DOWN);
                iBlcUP_F = iBlcAMT_F.divide(iBlcQTY, newScale, BigDecimal.ROUND_HALF_DOWN);
            }
            /**
             * 余额方向的判定
             */
            //如果余额大于零，余额等于=初始方向
            if (iBlcAMT.compareTo(BigDecimal.ZERO) > 0) {
                // A positive signed balance lies on the account's own side.
                if (dir == 1) {
                    map.put("dir", "借");//借方
                } else {
                    map.put("dir", "贷");//贷方
                }
                // The quantity keeps its sign here because the balance is on the normal side.
                map.put("yeQTY", iBlcQTY.setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
            } else if (iBlcAMT.compareTo(BigDecimal.ZERO) == 0) {
                // A zero balance is 平 and keeps the quantity sign as it is.
                map.put("dir", "平");
                map.put("yeQTY", iBlcQTY.setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
            } else {
                if (dir == 1) {
                    // A negative balance lies on the opposite side, so the quantity is negated to
                    // match the amount, e.g. a balance of -40 with quantity -4 shows 40 and 4.
                    map.put("dir", "贷");
                } else {
                    map.put("dir", "借");
                }
                map.put("yeQTY", iBlcQTY.negate().setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
            }
            // The amounts and unit prices shown are absolute values at scale 8; the side is held
            // only in "dir".
            map.put("ye", iBlcAMT.abs().setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
            map.put("ye_F", iBlcAMT_F.abs().setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
            map.put("yeUP", iBlcUP.abs().setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
            map.put("wbyeUP", iBlcUP_F.abs().setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
        }
    }

    /**
     * 如果本期合计不为0，也就是存在会计分录的情况，针对分录行，本期合计行和本年累计行进行累计数据的处理
     *
     * @param rs1
     * @param init
     * @return
     */
    private List<Map> getYearSum(List<Map> rs1, Map init) {
        //年初借方金额
        BigDecimal iYearDebitAMT = MathUtil.getMapValue(init, "iYearDebitAMT");
        //年初借方外币金额
        BigDecimal iYearDebitAMT_F = MathUtil.getMapValue(init, "iYearDebitAMT_F");
        //年初借方数量
        BigDecimal iYearDebitQTY = MathUtil.getMapValue(init, "iYearDebitQTY");
        //年初贷方金额
        BigDecimal iYearCreditAMT = MathUtil.getMapValue(init, "iYearCreditAMT");
        //年初贷方外币金额
        BigDecimal iYearCreditAMT_F = MathUtil.getMapValue(init, "iYearCreditAMT_F");
        //年初贷方数量
        BigDecimal iYearCreditQTY = MathUtil.getMapValue(init, "iYearCreditQTY");
        //处理本月合计是年数据
        for (int i = 1; i <= rs1.size() - 1; i++) {
            // The loop starts at 1 so each row can look at the one before; every row from index 1
            // on needs a non-null cSummary.
            Map map = rs1.get(i - 1);
            // map is the previous row and map1 the current one; index 0 serves only as a previous
            // row.
            Map map1 = rs1.get(i);
            //处理本期合计行和本年累计行
            if (rs1.get(i).get("cSummary").toString().equals("本期合计")) {
                // A total row copies the balance of the row directly before it, so a chain of
                // total rows passes the same balance along.
                map1.put("dir", map.get("dir"));
                map1.put("ye", map.get("ye"));
                map1.put("ye_F", map.get("ye_F"));
                map1.put("yeQTY", map.get("yeQTY"));
                map1.put("yeUP", map.get("yeUP"));
                map1.put("wbyeUP", map.get("wbyeUP"));
            } else if (rs1.get(i).get("cSummary").toString().equals("本年累计")) {
                //借方金额
                BigDecimal iDebitAMT = MathUtil.getMapValue(map1, "iDebitAMT");
                //借方外币金额
                BigDecimal iDebitAMT_F = MathUtil.getMapValue(map1, "iDebitAMT_F");
                //借方数量
                BigDecimal iDebitQTY = MathUtil.getMapValue(map1, "iDebitQTY");
                //贷方金额
                BigDecimal iCreditAMT = MathUtil.getMapValue(map1, "iCreditAMT");
                //贷方外币金额
                BigDecimal iCreditAMT_F = MathUtil.getMapValue(map1, "iCreditAMT_F");
                //贷方数量
                BigDecimal iCreditQTY = MathUtil.getMapValue(map1, "iCreditQTY");
                //如果存在年初数需要加上年初
                map1.put("iDebitAMT", iDebitAMT.add(iYearDebitAMT).setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
                // Like the debit amount above, each column adds its opening year sum, e.g. a
                // foreign debit of 500 with an opening 1200 becomes 1700.00000000.
                map1.put("iDebitAMT_F", iDebitAMT_F.add(iYearDebitAMT_F).setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
                map1.put("iDebitQTY", iDebitQTY.add(iYearDebitQTY).setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
                map1.put("iCreditAMT", iCreditAMT.add(iYearCreditAMT).setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
                map1.put("iCreditAMT_F", iCreditAMT_F.add(iYearCreditAMT_F).setScale(newScale, BigDecimal.ROUND_HALF_DOWN));
                map1.put("iCreditQTY", iCreditQTY.add(iYearCreditQTY).setScale(newScale, BigDecimal.ROUND_HALF_DOWN));

                //余额方向与上一行一样
                map1.put("dir", map.get("dir"));
                map1.put("ye", map.get("ye"));
                map1.put("ye_F", map.get("ye_F"));
                map1.put("yeQTY", map.get("yeQTY"));
                map1.put("yeUP", map.get("yeUP"));
                map1.put("wbyeUP", map.get("wbyeUP"));
            }
        }
        // Returns the same list it was given, now changed in place.
        return rs1;
    }

    /**
     * Returns the list built by the last doSubmitAction, with the opening row first, or an empty
     * list if none has run yet.
     */
    public List<Map> getDetail() {
        return detail;
    }
}
