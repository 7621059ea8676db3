/*
 * Builds an account balance table for a query form, with opening, period, year-to-date and closing
 * amounts, either per account or per account plus assist-item rows. Both doSubmitAction and
 * executeQuery route on the bus value showItemInfo to operationHandler or operationHandler2. Each
 * handler first calls init, which copies the query parameters from the bus into fields that the
 * later methods read. operationHandler merges opening balances with voucher sums through shared
 * utilities and then lays out columns in addInitAndEnd. operationHandler2 folds voucher rows into
 * a keyed map through addToInit and addToHappen. Both paths finish with addSumRows, send
 * queryResult on the bus, and update the form captions unless the action is accountprint.
 */
package com.meltavan.u3.finance.gl.acctbook.balance;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.query.plugin.AbstractQueryPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.basic.ZzUtil;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields hold the state of one query: init overwrites them on each handler call, and every
 * other method reads them, so none of those methods may run before init.
 */
public class QueryBalancePlugin extends AbstractQueryPlugin {
    private Boolean isTx;
    /**
     * Current action name: accountprint skips the form update and indents the code instead of the
     * name, and any action containing "print" indents with spaces.
     */
    private String action;
    /**
     * The start and end year and month come from startDate and endDate in date mode, or are parsed
     * from the sYear, sMonth, eYear and eMonth bus strings otherwise; updateForm prints them in
     * the period caption.
     */
    private Number sYear;
    private Number sMonth;
    private Number eYear;
    private Number eMonth;

    private String startDate;//开始日期

    private String endDate;//结束日期

    private Number iInitYear;
    private Number iInitMonth;
    private Number curYear;
    private Number curMonth;
    /**
     * "byDate" selects date mode and anything else selects period mode in init, but
     * operationHandler2 classifies voucher rows only when the value is exactly "byPeriod" or
     * "byDate".
     */
    private String radio1;
    private String cAcctName;
    /**
     * Optional account-type filter; when it is blank, cAcctTypeName stays unset and addSumRows
     * looks up each subtotal's type name instead.
     */
    private String cAcctTypeGUID;
    private String cAcctTypeName;
    private String cCurGUID;
    private String include;
    private String minLevel;
    private String maxLevel;
    private String minNum;
    private String maxNum;
    /**
     * In operationHandler2, noShow2 = "1" hides rows with zero period and zero year movement,
     * while noShow1 = "1" also needs a zero closing amount; noShow2 wins when both are set.
     */
    private String noShow1;
    private String noShow2;
    private String noShow3;
    /**
     * Column that receives the subtotal and total labels; init always sets it to cAcctCode.
     */
    private String cSummaryId;
    /**
     * Level read from the database; non-leaf rows whose level is below it get OmitRow, and
     * Integer.parseInt fails if it is null.
     */
    private String sumLevel;
    /**
     * Maps an account code to its assist ID field names, joined with ":". It is built in init and
     * set to null at the end of executeQuery.
     */
    private Map<String, String> acct2assist;

    private void init(DataMsgBus msgbus) {
        this.isTx = Util.isTx(msgbus);
        this.cCurGUID = Util.isNative(msgbus);
        Map sysdate = Util.getSystemDate();
        this.iInitYear = (Number) sysdate.get("iInitYear");//启用年份
        this.iInitMonth = (Number) sysdate.get("iInitMonth");//启用会计期
        this.curYear = (Number) sysdate.get("iYear");
        this.curMonth = (Number) sysdate.get("iMonth");
        // operationHandler2 later reads curYear and curMonth back from the bus, so these sends
        // must happen before that handler continues.
        msgbus.send("iInitYear", this.iInitYear);
        msgbus.send("iInitMonth", this.iInitMonth);
        msgbus.send("curYear", this.curYear);
        msgbus.send("curMonth", this.curMonth);

        this.radio1 = msgbus.getString("radio1");
        if ("byDate".equals(this.radio1)) {
            this.startDate = msgbus.getString("startDate");
            this.endDate = msgbus.getString("endDate");
            Map sdateMap = DateUtil.getDateMap(this.startDate);
            Map edateMap = DateUtil.getDateMap(this.endDate);
            this.sYear = (Number) sdateMap.get("year");
            this.sMonth = (Number) sdateMap.get("month");
            this.eYear = (Number) edateMap.get("year");
            this.eMonth = (Number) edateMap.get("month");
        } else {
            // Short.parseShort throws NumberFormatException when the bus value is missing or not a
            // number in range, which aborts the whole query.
            this.sYear = Short.parseShort(msgbus.getString("sYear"));//起始年
            this.sMonth = Short.parseShort(msgbus.getString("sMonth"));//起始期
            this.eYear = Short.parseShort(msgbus.getString("eYear"));//截止年
            this.eMonth = Short.parseShort(msgbus.getString("eMonth"));//截止期
        }
        this.cAcctName = msgbus.getString("cAcctName");
        this.cAcctTypeGUID = msgbus.getString("cAcctTypeGUID");
        // The type name is looked up only when a filter GUID is given, so updateForm and
        // addSumRows can print it only in that case.
        if (StringUtil.isNotBlank(this.cAcctTypeGUID)) {
            this.cAcctTypeName = this.getDbService().queryForString("finance_gl_acctbook_account.getAcctType",
                    new Object[]{this.cAcctTypeGUID});
        }
        this.include = msgbus.getString("include");

        this.noShow1 = msgbus.getString("noShow1");
        this.noShow2 = msgbus.getString("noShow2");
        this.noShow3 = msgbus.getString("noShow3");
        this.action = msgbus.getCurrentAction();

        this.cSummaryId = "cAcctCode";

        this.minLevel = msgbus.getString("minLevel");
        this.maxLevel = msgbus.getString("maxLevel");
        // Runs before minNum and maxNum are read, so those reads see whatever this call leaves on
        // the bus.
        Util.getSubAccountRange(msgbus);
        this.minNum = msgbus.getString("minNum");
        this.maxNum = msgbus.getString("maxNum");
        // The bus itself supplies the SQL parameters here.
        this.sumLevel = this.getDbService().queryForString("finance_gl_acctbook_balance.getMaxLevelFromNum", msgbus);

        this.acct2assist = this.getAcct2AssistMap(msgbus);
    }

    /**
     * Only the exact string "true" selects the assist-item layout; any other value, or none, gives
     * the plain account layout.
     */
    public void doSubmitAction(AbstractForm currentForm, DataMsgBus msgbus) {
        if ("true".equals(msgbus.getString("showItemInfo"))) {
            this.operationHandler2(currentForm, msgbus);
        } else {
            this.operationHandler(currentForm, msgbus);
        }
    }

    /**
     * Plain account layout. The account-level opening rows and voucher sums, keyed by cAcctCode,
     * are merged into one list. addInitAndEnd then places each balance on its debit or credit side
     * before the subtotal and total rows are added.
     */
    public void operationHandler(AbstractForm currentForm, DataMsgBus msgbus) {
        this.init(msgbus);
        List<Map> list_AcctInit = null;
        Map list_AcctVouSum = null;
        String pojo_VouSum;
        if ("byDate".equals(this.radio1)) {
            // Every "order by" in the SQL becomes "order by cAcctTypeGUID,", so rows sort by
            // account type first. For example, "order by cAcctCode" becomes "order by
            // cAcctTypeGUID, cAcctCode".
            String sqlid_AcctInit_byDate = DbSvr.getSQL("finance_gl_acctbook_basic.getAcctInit_byPeriod").replace("order by", "order by cAcctTypeGUID,");
            String sqlid_AcctVouSum_byDate = "finance_gl_acctbook_basic.getAcctVouSum_byDate";
            list_AcctInit = InitUtil.getAcctInitListByDate(this.createSql(sqlid_AcctInit_byDate), this.createSqlWithId(sqlid_AcctVouSum_byDate), "cAcctCode", msgbus);
            pojo_VouSum = "finance_gl_acctbook_balance.getVoucherSum_byDate";
        } else {
            String sqlid_AcctInit_byPeriod = DbSvr.getSQL("finance_gl_acctbook_basic.getAcctInit_byPeriod").replace("order by", "order by cAcctTypeGUID,");
            String sqlid_AcctVouSum_byPeriod = "finance_gl_acctbook_basic.getAllVouSum_byPeriod";
            list_AcctInit = InitUtil.getAcctInitListByPeriod(this.createSql(sqlid_AcctInit_byPeriod),
                    this.createSqlWithId(sqlid_AcctVouSum_byPeriod), "cAcctCode", msgbus);
            pojo_VouSum = "finance_gl_acctbook_balance.getVoucherSum_byPeriod";
        }
        list_AcctVouSum = ZzUtil.getVoucherSum(pojo_VouSum, "cAcctCode", msgbus);
        // The noShow flags are handed to the merge here, so this path never filters zero rows
        // itself.
        List<Map> result = Util.addVouSumToInit(list_AcctInit, list_AcctVouSum, "cAcctCode", this.noShow1, this.noShow2,
                this.noShow3);
        // Changes the rows in place, so its return value is not needed.
        this.addInitAndEnd(result);
        result = this.addSumRows(result, msgbus);
        FormatUtil.outputFormat(result);
        msgbus.send("queryResult", result);

        // The print action gets only the data on the bus, with no caption update.
        if (!"accountprint".equals(this.action)) {
            this.updateForm(currentForm, msgbus);
        }
    }

    /**
     * Assist-item layout. Opening rows for accounts and assist items are loaded into a map keyed
     * "typeGUID:code" or "typeGUID:code:assistKey", and voucher rows are folded in. The rows are
     * then sorted, assist rows are named, zero rows are filtered, and balances are split into
     * debit and credit columns before the totals are added.
     */
    public void operationHandler2(AbstractForm form, DataMsgBus msgbus) {
        this.init(msgbus);
        //处理起始期间晚于当前期间的情况
        String startYear = msgbus.getString("sYear");
        String startMonth = msgbus.getString("sMonth");
        // Despite the names, these hold the current period that init put on the bus under curYear
        // and curMonth.
        String initYear = msgbus.getString("curYear");
        String initMonth = msgbus.getString("curMonth");
        List<Map> initList = null;
        List<Map> init_assistList = null;
        List<Map> vouList = null;

        // When the requested start lies after the current period, the openings are taken at the
        // current period. The vouchers from there on are then split by the loop below into opening
        // amounts, if earlier than the requested start, or period amounts.
        if (DateUtil.periodCompare(startYear, startMonth, initYear, initMonth) > 0) {
            //对启用期间
            msgbus.send("sYear", initYear);
            msgbus.send("sMonth", initMonth);
            initList = this.getDbService().queryForList("finance_gl_acctbook_balance.getAcctInitList", msgbus);
            init_assistList = this.getDbService().queryForList("finance_gl_acctbook_balance.getAssistInitList", msgbus);
            //从起始期至查询期
            if ("byDate".equals(this.radio1)) {
                //对日期作处理
                msgbus.send("startDate",
                        DateUtil.period2date(initYear, initMonth).get("dBeginDate"));
                vouList = this.getDbService().queryForList("finance_gl_acctbook_balance.queryVouList_byDate", msgbus);
            } else {
                vouList = this.getDbService().queryForList("finance_gl_acctbook_balance.queryVouList_byPeriod", msgbus);
            }
            //还原真实查询期间
            msgbus.send("sYear", startYear);
            msgbus.send("sMonth", startMonth);
        } else {
            //对查询期间
            initList = this.getDbService().queryForList("finance_gl_acctbook_balance.getAcctInitList", msgbus);
            init_assistList = this.getDbService().queryForList("finance_gl_acctbook_balance.getAssistInitList", msgbus);
            if ("byDate".equals(this.radio1)) {
                vouList = this.getDbService().queryForList("finance_gl_acctbook_balance.queryVouList_byDate", msgbus);
            } else {
                vouList = this.getDbService().queryForList("finance_gl_acctbook_balance.queryVouList_byPeriod", msgbus);
            }
        }
        // Keys look like "T1:1001" for type T1 and code 1001; a later row with the same key
        // replaces an earlier one.
        Map<String, Map> pojoMap = new HashMap();
        for (Map row : initList) {
            String key = row.get("cAcctTypeGUID").toString() + ":" + row.get("cAcctCode").toString();
            row.put("key", key);
            pojoMap.put(key, row);
        }
        //辅助核算期初
        for (Map row : init_assistList) {
            String cAcctCode = row.get("cAcctCode").toString();
            String key = row.get("cAcctTypeGUID").toString() + ":" + cAcctCode + ":"
                    + Key.getKey(row, this.acct2assist.get(cAcctCode));
            row.put("key", key);
            row.put("assistrow", "1");
            pojoMap.put(key, row);
        }
        //汇总凭证数据到科目及辅助核算项
        for (Map row : vouList) {
            String cFullCode = row.get("cFullCode").toString();
            String cAcctTypeGUID = row.get("cAcctTypeGUID").toString();
            String cAcctCode = row.get("cAcctCode").toString();
            String key = cAcctTypeGUID + ":" + cAcctCode;
            String cIDFieldName = this.acct2assist.get(cAcctCode);
            boolean isAssistAcct = false;
            String assistKey = "";
            // A voucher counts as an assist entry only when its account has assist field names;
            // otherwise assistKey stays empty and is never used.
            if (cIDFieldName != null) {
                isAssistAcct = true;
                assistKey = Key.getKey(row, cIDFieldName);
            }

            if ("byPeriod".equals(this.radio1)) {
                // Vouchers from a period before the requested start go into the opening and year
                // columns, and the rest go into the period and year columns.
                if (DateUtil.periodCompare(
                        row.get("iYear"), row.get("iMonth"),
                        startYear, startMonth) < 0) {
                    //比较发生期小于启用期间至查询期间
                    this.addToInit(key, cFullCode, isAssistAcct, assistKey, row, pojoMap);
                } else {
                    this.addToHappen(key, cFullCode, isAssistAcct, assistKey, row, pojoMap);
                }
            } else if ("byDate".equals(this.radio1)) {
                // This is a plain string comparison, so it matches calendar order only when
                // dVouDate and startDate share the same zero-padded text format.
                if (row.get("dVouDate").toString().compareTo(this.startDate) < 0) {
                    this.addToInit(key, cFullCode, isAssistAcct, assistKey, row, pojoMap);
                } else {
                    this.addToHappen(key, cFullCode, isAssistAcct, assistKey, row, pojoMap);
                }
            }
        }
        List<Map> result1 = new ArrayList();
        result1.addAll(pojoMap.values());
        // Sorts by the composite key, so the final order depends on how ListUtil orders these
        // strings.
        ListUtil.sort(result1, "key");
        List<Map> result2 = new ArrayList();
        // Holds the code of the last account row that was kept; an assist row is kept only while
        // it matches, so assist rows survive only while their own account was the last account row
        // kept.
        String pojo_Account_assistAcct1 = null;
        for (Map row : result1) {
            String assistrow = (String) row.get("assistrow");//辅助核算行
            String pojo_Account = row.get("cAcctCode").toString();
            String pojo_Account_assistAcct2 = this.acct2assist.get(pojo_Account);//辅助核算项
            if ("1".equals(assistrow)) {
                if (pojo_Account.equals(pojo_Account_assistAcct1)) {
                    String cAcctName = "";
                    // Builds a display name from each assist field. cMateGUID uses the code, name
                    // and optional spec, and any other field swaps GUID for Code and Name. For
                    // example, cItemGUID reads cItemCode and cItemName, giving "-[A1]Name1". Two
                    // fields give "-[A1]Name1-[M1]Bolt(M6)", and replaceFirst then removes the
                    // leading hyphen.
                    String[] str = pojo_Account_assistAcct2.split(":");
                    //处理cAcctName列数据
                    for (String s : str) {
                        if ("cMateGUID".equals(s)) {
                            String cMateSpec = (String) row.get("cMateSpec");
                            cAcctName += "-[" + row.get("cMateCode") + "]" + row.get("cMateName");
                            if (StringUtil.isNotBlank(cMateSpec)) {
                                cAcctName += "(" + cMateSpec + ")";
                            }
                        } else {
                            String cCodeItem = s.replace("GUID", "Code");
                            String cNameItem = s.replace("GUID", "Name");
                            cAcctName += "-[" + row.get(cCodeItem) + "]" + row.get(cNameItem);
                        }
                    }

                    row.put("cAcctName", cAcctName.replaceFirst("-", ""));
                    // Blanking the code leaves the name alone to identify the assist row, and the
                    // row is marked OmitRow.
                    row.put("cAcctCode", "");
                    row.put("OmitRow", true);
                    row.put("_style", "background:#FFDFD0");//辅助核算行背景
                } else {
                    continue;
                }
            } else {
                pojo_Account_assistAcct1 = pojo_Account;
                String cLevel = row.get("iLevel").toString();
                //级次低于汇总级次的非末级科目标记为省略行
                if ("0".equals(row.get("iLeaf").toString())) {
                    if (Integer.parseInt(this.sumLevel) > Integer.parseInt(cLevel)) {
                        row.put("OmitRow", true);
                    }
                }
                if (StringUtil.isNotBlank(pojo_Account_assistAcct2)) {
                    row.put("isAssist", 1);
                    row.put("_style", "background:#FFDFD0");//辅助核算科目背景
                }
                // Only account rows are indented; assist rows keep the built name without
                // indentation.
                this.formatResult(row);
            }
            //列 iEnd = iInit + iDebit - iCredit
            String iBalanceDir = row.get("iBalanceDir").toString();
            MathUtil.calculate(row, "iInit", row, row, "iEnd", iBalanceDir);

            //添加借方,贷方列
            String curGuid = (String) row.get("cCurGUID");
            String uomGuid = (String) row.get("cUomGUID");
            MathUtil.addUP(row, "iDebit:iCredit", curGuid, uomGuid);

            //如果选项中设置了不显示发生额和余额都为0的 且 此行此币种满足条件,则不显示该行
            int itemBalanceDir = Integer.parseInt(iBalanceDir);
            BigDecimal iInitAMT = MathUtil.getMapValue(row, "iInitAMT");
            BigDecimal iEndAMT = MathUtil.getMapValue(row, "iEndAMT");
            BigDecimal iDebitAMT = MathUtil.getMapValue(row, "iDebitAMT");
            BigDecimal iCreditAMT = MathUtil.getMapValue(row, "iCreditAMT");
            BigDecimal iYearDebitAMT = MathUtil.getMapValue(row, "iYearDebitAMT");
            BigDecimal iYearCreditAMT = MathUtil.getMapValue(row, "iYearCreditAMT");
            int initResult = iInitAMT.compareTo(BigDecimal.ZERO);
            int debitResult = iDebitAMT.compareTo(BigDecimal.ZERO);
            int creditResult = iCreditAMT.compareTo(BigDecimal.ZERO);
            int yearDebitResult = iYearDebitAMT.compareTo(BigDecimal.ZERO);
            int yearCreditResult = iYearCreditAMT.compareTo(BigDecimal.ZERO);
            int endResult = iEndAMT.compareTo(BigDecimal.ZERO);

            // The opening amount plays no part in hiding. Example: zero period movement, zero year
            // movement and a closing amount of 50 are hidden under noShow2 but kept under noShow1.
            boolean b1 = debitResult == 0 && creditResult == 0;
            boolean b2 = yearDebitResult == 0 && yearCreditResult == 0;
            boolean b3 = endResult == 0;
            boolean isHidden = false;
            if ("1".equals(this.noShow2)) {
                isHidden = b1 && b2;
            } else if ("1".equals(this.noShow1)) {
                isHidden = b1 && b2 && b3;
            }
            if (isHidden) {
                // Hiding an account row clears the tracker, so that account's assist rows that
                // follow are dropped too. Hiding an assist row leaves the tracker set for its
                // sibling assist rows.
                if (!"1".equals(assistrow)) {
                    pojo_Account_assistAcct1 = null;
                }
                continue;
            }

            // A balance on the account's normal side keeps its sign, and the other side gets its
            // negation. Example: a debit-direction account with an opening of -200 shows 200 as
            // credit opening, and 0 goes to the debit side.
            if (itemBalanceDir > 0) {//借方向的科目
                if (initResult < 0) {//贷方余额,显示在贷方
                    row.put("iCreditInitAMT", MathUtil.getMapValue(row, "iInitAMT").negate());
                    row.put("iCreditInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F").negate());
                    row.put("iCreditInitQTY", MathUtil.getMapValue(row, "iInitQTY").negate());
                } else {//借方余额或余额为0，显示在借方
                    row.put("iDebitInitAMT", MathUtil.getMapValue(row, "iInitAMT"));
                    row.put("iDebitInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F"));
                    row.put("iDebitInitQTY", MathUtil.getMapValue(row, "iInitQTY"));
                }
                if (endResult < 0) {//贷方余额,显示在贷方
                    row.put("iCreditEndAMT", MathUtil.getMapValue(row, "iEndAMT").negate());
                    row.put("iCreditEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F").negate());
                    row.put("iCreditEndQTY", MathUtil.getMapValue(row, "iEndQTY").negate());
                    // Only the closing columns pass through addUP here; the opening columns are
                    // stored as they are.
                    MathUtil.addUP(row, "iCreditEnd", curGuid, uomGuid);
                } else {//借方余额或余额为0，显示在借方
                    row.put("iDebitEndAMT", MathUtil.getMapValue(row, "iEndAMT"));
                    row.put("iDebitEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F"));
                    row.put("iDebitEndQTY", MathUtil.getMapValue(row, "iEndQTY"));
                    MathUtil.addUP(row, "iDebitEnd", curGuid, uomGuid);
                }
            } else {//贷方向的科目
                if (initResult < 0) {//借方余额,显示在借方(余额如果为负数,给它取反)
                    row.put("iDebitInitAMT", MathUtil.getMapValue(row, "iInitAMT").negate());
                    row.put("iDebitInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F").negate());
                    row.put("iDebitInitQTY", MathUtil.getMapValue(row, "iInitQTY").negate());
                } else {//贷方余额或余额为0，显示在贷方
                    row.put("iCreditInitAMT", MathUtil.getMapValue(row, "iInitAMT"));
                    row.put("iCreditInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F"));
                    row.put("iCreditInitQTY", MathUtil.getMapValue(row, "iInitQTY"));
                }
                if (endResult < 0) {//借方余额,显示在借方
                    row.put("iDebitEndAMT", MathUtil.getMapValue(row, "iEndAMT").negate());
                    row.put("iDebitEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F").negate());
                    row.put("iDebitEndQTY", MathUtil.getMapValue(row, "iEndQTY").negate());
                    MathUtil.addUP(row, "iDebitEnd", curGuid, uomGuid);
                } else {//贷方余额或余额为0，显示在贷方
                    row.put("iCreditEndAMT", MathUtil.getMapValue(row, "iEndAMT"));
                    row.put("iCreditEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F"));
                    row.put("iCreditEndQTY", MathUtil.getMapValue(row, "iEndQTY"));
                    MathUtil.addUP(row, "iCreditEnd", curGuid, uomGuid);
                }
            }
            result2.add(row);
        }//for
        // Subtotals are added after filtering, so hidden rows add nothing to them.
        List<Map> result3 = this.addSumRows(result2, msgbus);
        FormatUtil.outputFormat(result3);
        msgbus.send("queryResult", result3);

        if (!"accountprint".equals(this.action)) {
            this.updateForm(form, msgbus);
        }
    }

    /**
     * Adds a voucher dated before the query start to opening balances: to its own account, to each
     * superior account from Util.getSupAcctCodes, and to its assist row. Its debit and credit also
     * go into the year-to-date columns. Accounts missing from the map are skipped silently, and
     * the voucher row itself is not stored.
     */
    public void addToInit(String key, String cFullCode, boolean isAssistAcct, String assistKey, Map row,
                          Map<String, Map> pojoMap) {
        //选中科目
        Map acct = pojoMap.get(key);
        if (acct != null) {
            //本行余额计入科目初始余额
            MathUtil.calculate(acct, "iInit", row, acct, "iInit", acct.get("iBalanceDir").toString());

            //将本行借贷金额加到本年累计借贷列
            MathUtil.addTo(row, "{iCredit}:{iDebit}", acct, "{iYearCredit}:{iYearDebit}",
                    (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
        }

        //添加到选中科目的上级科目
        String[] sup_account = Util.getSupAcctCodes(cFullCode);
        if (sup_account != null) {
            for (String s : sup_account) {
                // The type GUID is the text before the first ":", so parent keys match the
                // "typeGUID:code" form only if the GUID has no colon.
                String supKey = key.split(":")[0] + ":" + s;
                acct = pojoMap.get(supKey);
                if (acct != null) {
                    MathUtil.calculate(acct, "iInit", row, acct, "iInit", acct.get("iBalanceDir").toString());
                    MathUtil.addTo(row, "{iCredit}:{iDebit}", acct, "{iYearCredit}:{iYearDebit}",
                            (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
                }
            }
        }
        if (isAssistAcct) {
            key = key + ":" + assistKey;
            acct = pojoMap.get(key);
            // When no assist row exists yet, a copy of the voucher row without its movement
            // columns is tagged and stored, and it becomes the assist row in the result. The
            // voucher amounts then go to its opening balance and year columns.
            if (acct == null) {
                acct = new HashMap(row);
                acct.remove("iDebitAMT");
                acct.remove("iDebitAMT_F");
                acct.remove("iDebitQTY");
                acct.remove("iCreditAMT");
                acct.remove("iCreditAMT_F");
                acct.remove("iCreditQTY");
                acct.put("key", key);
                acct.put("assistrow", "1");//辅助核算行标记
                pojoMap.put(key, acct);
            }
            // Each running opening is combined using the target's own balance direction, not the
            // voucher's.
            MathUtil.calculate(acct, "iInit", row, acct, "iInit", acct.get("iBalanceDir").toString());
            MathUtil.addTo(row, "{iCredit}:{iDebit}", acct, "{iYearCredit}:{iYearDebit}",
                    (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
        }
    }

    /**
     * Adds a voucher inside the query range to the period columns and the year-to-date columns of
     * its account, of each superior account found in the map, and of its assist row.
     */
    public void addToHappen(String key, String cFullCode, boolean isAssistAcct, String assistKey, Map row,
                            Map<String, Map> pojoMap) {
        //选中科目
        Map acct = pojoMap.get(key);
        if (acct != null) {
            MathUtil.addTo(row, acct, "{iCredit}:{iDebit}",
                    (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
            MathUtil.addTo(row, "{iCredit}:{iDebit}", acct, "{iYearCredit}:{iYearDebit}",
                    (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
        }

        //添加到选中科目的上级科目
        String[] sup_account = Util.getSupAcctCodes(cFullCode);
        if (sup_account != null) {
            for (String s : sup_account) {
                String supKey = key.split(":")[0] + ":" + s;
                acct = pojoMap.get(supKey);
                if (acct != null) {
                    MathUtil.addTo(row, acct, "{iCredit}:{iDebit}",
                            (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
                    MathUtil.addTo(row, "{iCredit}:{iDebit}", acct, "{iYearCredit}:{iYearDebit}",
                            (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
                }
            }
        }
        if (isAssistAcct) {
            key = key + ":" + assistKey;
            acct = pojoMap.get(key);
            // When no assist row exists, the voucher row itself is stored as that row, with its
            // own debit and credit as the period movement, so the period columns get nothing more
            // added. Later vouchers with the same key add into this same map object.
            if (acct == null) {
                row.put("key", key);
                row.put("assistrow", "1");//辅助核算行标记
                pojoMap.put(key, row);
                acct = row;
            } else {
                MathUtil.addTo(row, acct, "{iCredit}:{iDebit}",
                        (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
            }
            MathUtil.addTo(row, "{iCredit}:{iDebit}", acct, "{iYearCredit}:{iYearDebit}",
                    (String) acct.get("cCurGUID"), (String) acct.get("cUomGUID"));
        }
    }

    /**
     * This indents one unit per level above 1, so level 3 gets two units. Print actions use two
     * spaces per unit, and other actions use three &nbsp;. accountprint indents the code, and
     * every other action indents the name. iLevel must be a Short, or the cast fails.
     */
    public void formatResult(Map formatMap) {
        short formatTer = (Short) formatMap.get("iLevel");
        if (formatTer > 1) {
            StringBuilder formatResult = new StringBuilder();
            for (int i = formatTer; i > 1; i--) {
                if (this.action.contains("print")) {
                    formatResult = formatResult.append("  ");
                } else {
                    formatResult = formatResult.append("&nbsp;&nbsp;&nbsp;");
                }
            }
            if (this.action.equals("accountprint")) {
                formatMap.put("cAcctCode", formatResult.append(formatMap.get("cAcctCode")).toString());
            } else {
                formatMap.put("cAcctName", formatResult.append(formatMap.get("cAcctName")).toString());
            }
        }
    }

    /**
     * Joins each account's assist field names in query order; for example, rows (1001, cAGUID) and
     * (1001, cBGUID) give "cAGUID:cBGUID". Key.getKey and the name builder in operationHandler2
     * both receive this joined form.
     */
    public Map<String, String> getAcct2AssistMap(DataMsgBus msgbus) {
        Map<String, String> map_acct2assist = new HashMap();
        List<Map> list_acct2assist = this.getDbService().queryForList("finance_gl_acctbook_balance.getAcct2AssistInfo",
                msgbus);
        String cAcctCode = null;
        String cIDFieldName = null;
        String old = null;
        for (Map row : list_acct2assist) {
            cAcctCode = row.get("cAcctCode").toString();
            cIDFieldName = row.get("cIDFieldName").toString();
            old = map_acct2assist.get(cAcctCode);
            if (old == null) {
                map_acct2assist.put(cAcctCode, cIDFieldName);
            } else {
                map_acct2assist.put(cAcctCode, old + ":" + cIDFieldName);
            }
        }
        return map_acct2assist;
    }

    /**
     * Column layout for operationHandler: it marks omitted and assist accounts, splits opening and
     * closing amounts by balance direction as operationHandler2 does, and indents every row. It
     * filters no rows and returns the same list it changed in place.
     */
    public List<Map> addInitAndEnd(List<Map> result) {
        String cLevel = null;
        Set<String> acctCodeSet = this.acct2assist.keySet();
        for (Map row : result) {
            cLevel = row.get("iLevel").toString();
            //级次低于汇总级次的非末级科目标记为省略行
            if ("0".equals(row.get("iLeaf").toString())) {
                if (Integer.parseInt(this.sumLevel) > Integer.parseInt(cLevel)) {
                    row.put("OmitRow", true);
                }
            }
            // The match uses the raw cAcctCode value, so it finds an entry only when that value
            // equals a String key.
            if (acctCodeSet.contains(row.get("cAcctCode"))) {
                row.put("isAssist", 1);
                row.put("_style", "background:#FFDFD0");//辅助核算科目背景
            }

            String curGuid = (String) row.get("cCurGUID");
            String uomGuid = (String) row.get("cUomGUID");
            MathUtil.addUP(row, "iDebit:iCredit", curGuid, uomGuid);
            int iBalanceDir = Integer.parseInt(row.get("iBalanceDir").toString());
            int initResult = MathUtil.getMapValue(row, "iInitAMT").compareTo(BigDecimal.ZERO);
            int endResult = MathUtil.getMapValue(row, "iEndAMT").compareTo(BigDecimal.ZERO);

            if (iBalanceDir > 0) {//借方向的科目
                if (initResult < 0) {//贷方余额,显示在贷方
                    row.put("iCreditInitAMT", MathUtil.getMapValue(row, "iInitAMT").negate());
                    row.put("iCreditInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F").negate());
                    row.put("iCreditInitQTY", MathUtil.getMapValue(row, "iInitQTY").negate());
                } else {//借方余额或余额为0，显示在借方
                    row.put("iDebitInitAMT", MathUtil.getMapValue(row, "iInitAMT"));
                    row.put("iDebitInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F"));
                    row.put("iDebitInitQTY", MathUtil.getMapValue(row, "iInitQTY"));
                }
                if (endResult < 0) {//贷方余额,显示在贷方
                    row.put("iCreditEndAMT", MathUtil.getMapValue(row, "iEndAMT").negate());
                    row.put("iCreditEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F").negate());
                    row.put("iCreditEndQTY", MathUtil.getMapValue(row, "iEndQTY").negate());
                    MathUtil.addUP(row, "iCreditEnd", curGuid, uomGuid);
                } else {//借方余额或余额为0，显示在借方
                    row.put("iDebitEndAMT", MathUtil.getMapValue(row, "iEndAMT"));
                    row.put("iDebitEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F"));
                    row.put("iDebitEndQTY", MathUtil.getMapValue(row, "iEndQTY"));
                    MathUtil.addUP(row, "iDebitEnd", curGuid, uomGuid);
                }
            } else {//贷方向的科目
                if (initResult < 0) {//借方余额,显示在借方(余额如果为负数,给它取反)
                    row.put("iDebitInitAMT", MathUtil.getMapValue(row, "iInitAMT").negate());
                    row.put("iDebitInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F").negate());
                    row.put("iDebitInitQTY", MathUtil.getMapValue(row, "iInitQTY").negate());
                } else {//贷方余额或余额为0，显示在贷方
                    row.put("iCreditInitAMT", MathUtil.getMapValue(row, "iInitAMT"));
                    row.put("iCreditInitAMT_F", MathUtil.getMapValue(row, "iInitAMT_F"));
                    row.put("iCreditInitQTY", MathUtil.getMapValue(row, "iInitQTY"));
                }
                if (endResult < 0) {//借方余额,显示在借方
                    row.put("iDebitEndAMT", MathUtil.getMapValue(row, "iEndAMT").negate());
                    row.put("iDebitEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F").negate());
                    row.put("iDebitEndQTY", MathUtil.getMapValue(row, "iEndQTY").negate());
                    MathUtil.addUP(row, "iDebitEnd", curGuid, uomGuid);
                } else {//贷方余额或余额为0，显示在贷方
                    row.put("iCreditEndAMT", MathUtil.getMapValue(row, "iEndAMT"));
                    row.put("iCreditEndAMT_F", MathUtil.getMapValue(row, "iEndAMT_F"));
                    row.put("iCreditEndQTY", MathUtil.getMapValue(row, "iEndQTY"));
                    MathUtil.addUP(row, "iCreditEnd", curGuid, uomGuid);
                }
            }
            this.formatResult(row);
        }
        return result;
    }

    /**
     * Adds subtotal rows for each account type inside one grand total row, then renames the
     * subtotal labels.
     */
    public List<Map> addSumRows(List<Map> result, DataMsgBus msgbus) {
        // Semicolon-separated list of the columns summed in both subtotal and total rows.
        String sumColumn = "iDebitInitQTY;iDebitInitAMT_F;iDebitInitAMT;"
                + "iCreditInitQTY;iCreditInitAMT_F;iCreditInitAMT;"
                + "iDebitQTY;iDebitAMT_F;iDebitAMT;"
                + "iCreditQTY;iCreditAMT_F;iCreditAMT;"
                + "iYearDebitQTY;iYearDebitAMT_F;iYearDebitAMT;"
                + "iYearCreditQTY;iYearCreditAMT_F;iYearCreditAMT;"
                + "iDebitEndQTY;iDebitEndAMT_F;iDebitEndAMT;"
                + "iCreditEndQTY;iCreditEndAMT_F;iCreditEndAMT";

        //1.类别小计
        SumRowPlugin sumPlugin = new SumRowPlugin();
        sumPlugin.setGroupKey("cAcctTypeGUID");//设置分组字段
        sumPlugin.setValue("sum", sumColumn);//设置汇总项
        sumPlugin.setValue(this.cSummaryId, "类别合计");

        //2.合计
        SumRowPlugin sumPlugin2 = new SumRowPlugin();
        // An empty group key gives a single total over all rows.
        sumPlugin2.setGroupKey("");
        sumPlugin2.setValue("sum", sumColumn);
        sumPlugin2.setValue(this.cSummaryId, "合计");
        // The type subtotal plugin is mounted on the total plugin, so a single doResult call adds
        // both kinds of row.
        sumPlugin2.mountPlugin(sumPlugin);
        result = sumPlugin2.doResult(msgbus, null, result);

        //处理类别小计行的名称
        int size = result.size();
        for (int i = 0; i <= size - 1; i++) {
            Map row = result.get(i);
            if ("类别合计".equals(row.get(this.cSummaryId))) {
                if (StringUtil.isNotBlank(this.cAcctTypeGUID)) {
                    row.put(this.cSummaryId, this.cAcctTypeName + "小计");
                } else {
                    //找到行的科目类别
                    Object pojo = result.get(i - 1).get("cAcctTypeGUID");
                    //查出的科目类别名称
                    String queryForString = this.getDbService().queryForString("finance_gl_acctbook_account.getAcctType",
                            new Object[]{pojo});
                    row.put(this.cSummaryId, queryForString + "小计");
                }
            }
        }
        return result;
    }

    /**
     * 更新界面的查询条件显示
     *
     * @param currentForm
     * @param msgbus
     */
    public void updateForm(AbstractForm currentForm, DataMsgBus msgbus) {
        // Writes "Y年M期 至 Y年M期" from the start and end fields that init set.
        currentForm.updateWidgetValue("qijian", this.sYear + "年" + this.sMonth + "期 至 " + this.eYear + "年" + this.eMonth + "期");
        StringBuilder sb = new StringBuilder();
        // Builds the range text; for example, minLevel 2 with no maxLevel gives "2级至末级 ". If no
        // part applies, "全部" is shown.
        if (StringUtil.isNotBlank(this.minLevel) || StringUtil.isNotBlank(this.maxLevel)) {
            if (StringUtil.isNotBlank(this.minLevel)) {
                sb.append(this.minLevel).append("级至");
            } else {
                sb.append("1级至");
            }
            if (StringUtil.isNotBlank(this.maxLevel)) {
                sb.append(this.maxLevel).append("级");
            } else {
                sb.append("末级");
            }

            sb.append(" ");
        }
        // A missing bound is filled with the first cCode of gl_account in ascending order for the
        // minimum, or descending order for the maximum. A given bound loses its dots, so "1001.01"
        // becomes "100101". The minNum and maxNum fields are overwritten.
        if (StringUtil.isNotBlank(this.minNum) || StringUtil.isNotBlank(this.maxNum)) {
            String sql = "select cCode from gl_account order by cCode";
            if (StringUtil.isNotBlank(this.minNum)) {
                this.minNum = this.minNum.replace(".", "");
            } else {
                this.minNum = this.getDbService().getStringResult(sql, new Object[0]);
            }

            if (StringUtil.isNotBlank(this.maxNum)) {
                this.maxNum = this.maxNum.replace(".", "");
            } else {
                sql = sql + " desc";
                this.maxNum = this.getDbService().getStringResult(sql, new Object[0]);
            }

            sb.append(this.minNum).append("至").append(this.maxNum).append(" ");
        }
        if (StringUtil.isNotBlank(this.cAcctTypeGUID)) {
            sb.append(this.cAcctTypeName);
        }
        if (sb.length() == 0) {
            sb.append("全部");
        }
        currentForm.updateWidgetValue("daima", sb.toString());
    }

    /**
     * Ignores sqls and reads the result from the bus. acct2assist is cleared afterwards, so any
     * later use needs init to rebuild it.
     */
    public List<Map> executeQuery(AbstractForm currentForm, DataMsgBus msgbus, List<SqlInfo> sqls) {
        if ("true".equals(msgbus.getString("showItemInfo"))) {
            this.operationHandler2(currentForm, msgbus);
        } else {
            this.operationHandler(currentForm, msgbus);
        }
        this.acct2assist = null;
        return (List) msgbus.getValue("queryResult");
    }
}
