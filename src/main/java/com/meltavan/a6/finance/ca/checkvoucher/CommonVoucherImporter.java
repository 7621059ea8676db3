/*
 * Turns general-ledger voucher lines for cash and bank accounts into cash-journal and bank-journal
 * statements, checks manual postings, and undoes them. getStatements builds SQL that finds voucher
 * lines not yet imported (iCAImport=0) for the given accounts. getStatementsByLineGUID then turns
 * each line into one statement, or into one statement per opposite account when the tally type is
 * "full". The doImport variants pass each statement to a cash or bank AbstractVoucherImporter for
 * verification and saving. The manual path runs getStatementList with setStatementInfo, the
 * checkEqual and judge* checks, then saveStatment, which runs all inserts and line updates in one
 * executeAllEso call; deletion runs getStateList, checkValid, exeUpdate, then exeDelete, and all
 * paths share the static DbSvr and SQL templates.
 */
package com.meltavan.a6.finance.ca.checkvoucher;

import com.meltavan.a6.finance.ca.util.CashUtil;
import com.meltavan.a6.finance.ca.util.CollectionUtil;
import com.meltavan.a6.finance.ca.util.SqlUtil;
import com.meltavan.a6.finance.ca.util.StringUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3Common.busutil.ApUtil;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields: every method works through the static DbSvr, the static SqlInfo
 * templates and CashUtil lookups, so one shared instance serves all callers.
 */
public class CommonVoucherImporter {

    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static CommonVoucherImporter voucherImporter;
    /**
     * Raw SQL of this query becomes the inner voucher subquery in getStatements; since " AND
     * cAcctGUID IN (...)" and a condition on alias vm are appended to it, it must end in a WHERE
     * clause and select from a table aliased vm.
     */
    private static final String loadSqlid = "finance_ca_common.loadvoucher";
    /**
     * Raw SQL of this query is the outer voucher-line query in getStatements; " Where vll...." is
     * appended, so it must select from voucher lines aliased vll, have no WHERE of its own and
     * return a cGUID column.
     */
    private static final String voucherSqlid = "finance_ca_common.voucherLineGUID";
    /**
     * Shared database service used by most queries here; some methods fetch their own with the
     * same null argument.
     */
    private static final DbSvr svr = DbSvr.getDbService(null);
    /**
     * Insert template for a bank journal row, filled from a statement map in saveStatment and
     * buildStatementByVguidandAcctguid.
     */
    private static SqlInfo inscorp = SqlInfo
            .createWithId("finance_ca_checkvoucher_mancheck.inscorp");
    /**
     * Insert template for a cash journal row, filled the same way as inscorp.
     */
    private static SqlInfo inscash = SqlInfo
            .createWithId("finance_ca_checkvoucher_mancheck.inscash");
    /**
     * Template built from cVoucherGUID and cAcctGUID and added after each journal insert, so the
     * voucher line and its journal row are written in the same batch.
     */
    private static SqlInfo updVoucherLine = SqlInfo
            .createWithId("finance_ca_checkvoucher_mancheck.updvoucherline");

    /**
     * Lazily creates the single shared instance; exeDelete also calls it for checkValid and the
     * list-based delete.
     */
    public static CommonVoucherImporter getInstance() {
        if (voucherImporter == null) {
            voucherImporter = new CommonVoucherImporter();
        }
        return voucherImporter;
    }

    /**
     * 0 selects the cash importer; any other value selects the bank importer, and each call
     * returns a new importer.
     */
    private AbstractVoucherImporter getVoucherImporter(int cashOrBank) {
        if (cashOrBank == 0) {
            return new CashVoucherImportor();
        } else {
            return new BankVoucherImportor();
        }
    }

    /**
     * Imports the unposted GL-side statements of the given accounts and returns how many distinct
     * statement cGUIDs were saved. For example, three saved statements whose cGUIDs cover two
     * vouchers give 2; statements that fail doVerify are skipped without a message.
     */
    public int doImport(DataMsgBus bus, String... acctGUIDs) {
        List<Map> statements = getStatements(bus, true, acctGUIDs);
        if (statements == null || statements.isEmpty())
            return 0;
        // The first statement's account decides cash or bank for the whole batch, so all accounts
        // passed in one call are expected to be of the same kind.
        String acctID = statements.get(0).get("cAcctGUID").toString();
        int cashOrBank = CashUtil.isCashAccount(acctID) ? 0 : 1;
        AbstractVoucherImporter importer = getVoucherImporter(cashOrBank);
        String dDate = bus.getString("dDate");
        // The iStatus passed to doSaveStatement is always 1; the per-map iStatus set below comes
        // from the auto-tally preference instead.
        int iStatus = 1;
        String cCreatorGUID = SecurityService.getId();
        List<String> idList = new ArrayList<String>();
        for (Map map : statements) {
            String preference = cashOrBank == 0 ? "U3_CA_CheckINCashAutoTally"
                    : "U3_CA_CheckINBankAutoTally";
            // Preference value "y" gives iStatus 1 in the map; any other value, including none,
            // gives 0.
            map.put("iStatus", "y".equals(Prefer.get(preference)) ? 1 : 0);
            List<Map> msgs = importer.doVerify(map, bus);
            if (!msgs.isEmpty())
                continue;
            // idList keeps each cGUID once, so several split statements from one voucher count
            // only once.
            if (importer.doSaveStatement(map, iStatus, dDate, cCreatorGUID, bus)
                    && !idList.contains(map.get("cGUID"))) {
                idList.add(map.get("cGUID").toString());
            }
        }
        return idList.size();
    }

    /**
     * 综合过账
     */
    public int doImport(DataMsgBus bus, Map<String, String> acctBankMap) {
        // 科目 cGUID
        List<String> bankacctArr = new ArrayList<String>();
        // 取银行对账号字段
        final String bankIDSql = "select cIDFieldName from gl_acctitemtype where cRefrenceData = 'CM_BankLine'";
        // Reads the name of the GL_VoucherLine column that holds the bank account, taken from the
        // item-type row whose reference data is CM_BankLine.
        String bankIDField = svr.getStringResult(bankIDSql, new Object[0]);
        // 如果银行辅助核算标识没有设置，默认为空
        if (bankIDField == null)
            bankIDField = "";
        // Each value in acctBankMap goes through check and checkBankAcctGUID; values that fail
        // check are left out silently, while one failing checkBankAcctGUID stops the whole import
        // with -1 before anything is saved.
        for (String acctId : acctBankMap.keySet()) {
            String bankAcctID = acctBankMap.get(acctId);
            if (check(bankAcctID) == true) {
                boolean checkBankAcctGUID = checkBankAcctGUID(bankAcctID);
                if (checkBankAcctGUID == false)
                    return -1;
                bankacctArr.add(bankAcctID);
            }
        }
        // None of the values passed check, so nothing is imported and 0 is returned.
        if (bankacctArr.isEmpty() == true)
            return 0;

        // Only the values that passed both checks are used as account GUIDs for the statement
        // query.
        List<Map> statements = getStatements(bus, true,
                CollectionUtil.toStringArray(bankacctArr));
        // Each statement gets its bank account from the voucher line's bank column when that
        // column has a value, otherwise from CashUtil.findKeyFromMap over acctBankMap with the
        // statement's account.
        for (Map map : statements) {
            String acctID = map.get("cAcctGUID").toString();
            String lineGUID = map.get("cLineGUID").toString();
            // Reads the whole voucher line by the statement's cLineGUID so that the column named
            // by bankIDField can be read from it.
            Map lineMap = svr.getOneRecorder("select * from GL_VoucherLine where cGUID=?",
                    new Object[]{lineGUID});
            if (lineMap == null || lineMap.get(bankIDField) == null)
                map.put("cBankAcctGUID", CashUtil.findKeyFromMap(acctBankMap, acctID));
            else
                map.put("cBankAcctGUID", lineMap.get(bankIDField).toString());
        }
        // From here on the steps are the same as in the varargs doImport: one importer chosen from
        // the first statement, verification, save, and a count of distinct cGUIDs.
        if (statements == null || statements.isEmpty())
            return 0;
        String acctID = statements.get(0).get("cAcctGUID").toString();
        int cashOrBank = CashUtil.isCashAccount(acctID) ? 0 : 1;
        AbstractVoucherImporter importer = getVoucherImporter(cashOrBank);
        String dDate = bus.getString("dDate");
        int iStatus = 1;
        String cCreatorGUID = SecurityService.getId();
        List<String> idList = new ArrayList<String>();
        for (Map map : statements) {
            String preference = cashOrBank == 0 ? "U3_CA_CheckINCashAutoTally"
                    : "U3_CA_CheckINBankAutoTally";
            map.put("iStatus", "y".equals(Prefer.get(preference)) ? 1 : 0);
            List<Map> msgs = importer.doVerify(map, bus);
            if (!msgs.isEmpty())
                continue;
            if (importer.doSaveStatement(map, iStatus, dDate, cCreatorGUID, bus)
                    && !idList.contains(map.get("cGUID"))) {
                idList.add(map.get("cGUID").toString());
            }
        }
        return idList.size();
    }

    /**
     * 检查科目的银行辅助核算字段是否已设置
     * @param acctId 科目id
     * @return 是否检测通过
     */
    public boolean check(String acctId) {
        // A count above 1 from checkBankAccount requires a non-blank bank ID field for the
        // account; a count of 0 or 1 always passes. For example, count 2 with a blank field
        // returns false, and count 1 with a blank field returns true.
        if (svr.queryForNumber("finance_ca_common.checkBankAccount", new Object[]{acctId}).intValue() > 1) {
            String bankIDSql = svr.queryForString("finance_ca_common.getBankIDField", new Object[]{acctId});
            if (StringUtils.isNotBlank(bankIDSql)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 银行辅助核算是否取到值(检测账户分录行与总账分录行之间的银行账号是否相同)
     * @param acctId 科目id
     * @return true(通过), false(未通过)
     */
    public boolean checkBankAcctGUID(String acctId) {
        // colName is the voucher-line column that holds the bank account, bankAccts are the
        // candidate bank accounts with a cGUID each, and acctVous are the voucher rows to check.
        String colName = svr.queryForString("finance_ca_common.getBankIDField", new Object[]{acctId});
        List<Map> bankAccts = svr.queryForList("finance_ca_common.getcBankAcctGUIDField", new Object[]{acctId});
        List<Map> acctVous = svr.queryForList("finance_ca_common.cBankAcctGUIDField", new Object[]{acctId});
        boolean result = true;
        // Returns false as soon as a row's non-empty value in colName matches no candidate cGUID;
        // rows with an empty value are skipped. For example, with candidates [A, B], a row holding
        // A breaks at i=0, and a row holding C returns false at i=1. With no candidates, or no
        // rows, the result is true.
        for (Map v : acctVous) {
            for (int i = 0; i < bankAccts.size(); i++) {
                String voubankID = ObjectUtils.toString(v.get(colName));
                if (voubankID != null && !"".equals(voubankID)) {
                    if (voubankID.equals(bankAccts.get(i).get("cGUID"))) {
                        result = true;
                        break;
                    } else {
                        result = false;
                        if (i == bankAccts.size() - 1) {
                            if (result == false)
                                return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps the system-type filter (flag true), as doImport does.
     */
    public List<Map> getStatements(DataMsgBus bus, String... acctGUIDs) {
        return getStatements(bus, true, acctGUIDs);
    }

    /**
     * Loads without the system-type filter, then keeps only the statements whose cGUID equals
     * lineId.
     */
    public List<Map> getStatements(DataMsgBus bus, String lineId, String acctGUID) {
        List<Map> statements = getStatements(bus, false, new String[]{acctGUID});
        return CollectionUtil.filter(statements, "cGUID", lineId);
    }

    /**
     * Same as the single-account form, for several accounts at once.
     */
    public List<Map> getStatements(DataMsgBus bus, String lineId, String[] acctGUIDs) {
        List<Map> statements = getStatements(bus, false, acctGUIDs);
        return CollectionUtil.filter(statements, "cGUID", lineId);
    }

    /**
     * Imports every cash or bank line of one voucher; lines on other accounts are skipped.
     * Verification messages are sent to the bus under "msg" and that statement is skipped, while
     * the others of the same line still go on.
     */
    public void doImport(DataMsgBus bus, String cVoucherGUID) {
        List<Map> acctRows = ApUtil.loadDetail("GL_VoucherLine", new String[]{"cVouGUID"},
                new Object[]{cVoucherGUID});
        for (Map acctRow : acctRows) {
            String acctGUID = acctRow.get("cAcctGUID").toString();
            if (!CashUtil.isCashAccount(acctGUID) && !CashUtil.isBankAccount(acctGUID))
                continue;
            AbstractVoucherImporter importer = getVoucherImporter(CashUtil.isCashAccount(acctGUID)
                    ? 0
                    : 1);

            String dDate = bus.getString("dDate");
            // Here the argument passed to doSaveStatement is 0 and the map's iStatus is forced to
            // 1, the reverse of the batch doImport; the creator comes from the bus, not from the
            // logged-in user.
            int iStatus = 0;
            String cCreatorGUID = bus.getString("cCreatorGUID");
            List<Map> statements = getStatementsByLineGUID(acctRow.get("cGUID"));
            for (Map map : statements) {
                List<Map> msgs = importer.doVerify(map, bus);
                if (!msgs.isEmpty()) {
                    bus.send("msg", msgs);
                    continue;
                }
                map.put("iStatus", 1);
                importer.doSaveStatement(map, iStatus, dDate, cCreatorGUID, bus);
            }
        }
    }

    /**
     * Builds a two-level query: the loadvoucher SQL narrowed to the accounts selects vouchers, and
     * the voucherLineGUID SQL selects their not-yet-imported lines on those accounts. With flag
     * true and preference "y" the inner part ends in "AND vm.cSysType <> 'CA'"; with any other
     * preference it ends in "= 'GL'". The bus supplies the query parameters.
     */
    public List<Map> getStatements(DataMsgBus bus, boolean flag, String... acctGUIDs) {
        // Account GUIDs are escaped and quoted here because they are joined into the SQL text
        // rather than bound.
        String acctIDArr = toSqlInList(acctGUIDs);
        SqlInfo voucherSqlInfo = SqlInfo.createWithId(loadSqlid);
        String voucherSql = voucherSqlInfo.getRawSql();
        StringBuilder vsb = new StringBuilder(voucherSql);
        vsb.append(" AND cAcctGUID IN (").append(acctIDArr).append(")");
        boolean settleVoucher = "y".equals(Prefer.get("U3_CA_CheckINVoucher"));

        if (flag) {
            vsb.append(" AND vm.cSysType").append(settleVoucher ? " <> 'CA'" : " = 'GL'");
        }

        SqlInfo guidSqlInfo = SqlInfo.createWithId(voucherSqlid);
        String guidSql = guidSqlInfo.getRawSql();
        StringBuilder gsb = new StringBuilder(guidSql);

        gsb.append(" Where vll.iCAImport=0 and vll.cAcctGUID IN (").append(acctIDArr)
                .append(") AND  vll.cVouGUID in (").append(vsb.toString()).append(")");
        SqlInfo sqlInfo = new SqlInfo(gsb.toString());
        Eso eso = sqlInfo.getEso(bus);
        DbSvr dbSvr = DbSvr.getDbService(null);
        List<Map> voucherLines = dbSvr.executeQuery(eso);
        // Only the line cGUIDs are kept; getStatementsByLineGUID reloads each line in full and
        // builds the statements.
        return getStatementsByLineGUID(CollectionUtil.extract(voucherLines, "cGUID").toArray());
    }

    /**
     * Builds one statement per voucher line, or one per opposite line when the tally type is
     * "full" and the line names opposite accounts. Each statement is a map of the voucher detail,
     * and its cGUID holds the voucher GUID.
     */
    private List<Map> getStatementsByLineGUID(Object... lineGUIDs) {
        List<Map> statements = new ArrayList<Map>();
        for (Object lineGUID : lineGUIDs) {
            // fetch voucher line
            Map line = CashUtil.getVoucherDetail((String) lineGUID);
            // voucher guid
            String voucherGUID = line.get("cGUID").toString();
            String tallyPreference;
            String acctID = line.get("cAcctGUID").toString();
            tallyPreference = CashUtil.isCashAccount(acctID)
                    ? "U3_CA_CashTallyType"
                    : "U3_CA_BankTallyType";
            tallyPreference = Prefer.get(tallyPreference);
            // Any tally type other than "full" keeps the line whole and ties it to the first
            // opposite account only; for cOppAcctGUID "X,Y", cToAcctGUID is X and cToAcctGUIDs
            // stays "X,Y".
            if (!"full".equals(tallyPreference)) {
                String[] cents = StringUtil.getString(line.get("cOppAcctGUID")).split(",");
                line.put("cToAcctGUID", cents[0]);
                line.put("cToAcctGUIDs", line.get("cOppAcctGUID"));
                String toVouGUIDSql = "select cGUID from GL_VoucherLine where cAcctGUID=? and cVouGUID=?";
                // cToVouGUID is the cGUID of the line in the same voucher that posts to that first
                // opposite account.
                line.put("cToVouGUID", svr.getStringResult(toVouGUIDSql,
                        new Object[]{cents[0], line.get("cGUID")}));
                statements.add(line);
                continue;
            }

            // A line with no opposite accounts is added unsplit, even in "full" mode.
            if (line.get("cOppAcctGUID") == null || "".equals(line.get("cOppAcctGUID"))) {
                statements.add(line);
                continue;
            }
            String[] oppAcctGUIDArr = StringUtil.getString(line.get("cOppAcctGUID")).split(",");
            // A nonzero native debit means the line is a debit, so its amounts sit in the debit
            // keys and its opposite lines carry theirs in the credit keys; otherwise the roles
            // swap.
            boolean isDebitAMT = ApUtil.getBigDecimal(line.get("iDebitAMT")).compareTo(
                    BigDecimal.ZERO) != 0;
            String amt_fKey = isDebitAMT ? "iDebitAMT_F" : "iCreditAMT_F";
            String amtKey = isDebitAMT ? "iDebitAMT" : "iCreditAMT";
            String oppAmt_fKey = isDebitAMT ? "iCreditAMT_F" : "iDebitAMT_F";
            String oppAmtKey = isDebitAMT ? "iCreditAMT" : "iDebitAMT";
            BigDecimal amt_f = ApUtil.getBigDecimal(line.get(amt_fKey));
            BigDecimal amt = ApUtil.getBigDecimal(line.get(amtKey));
            BigDecimal iCurRate = ApUtil.getBigDecimal(line.get("iCurRate"));
            String cCurGUID = line.get("cCurGUID") == null ? ApUtil.getNative() : line.get(
                    "cCurGUID").toString();
            // Opposite lines are those of the same voucher whose amount on this line's side is
            // zero and whose account is among the listed opposite accounts; the SQL text changes
            // with the side.
            String oppLinesSql = "select " + oppAmt_fKey + ", " + oppAmtKey
                    + ", cAcctGUID, cGUID from GL_VoucherLine where cVouGUID = ? and " + amtKey
                    + "=0 and cAcctGUID in (" + toSqlInList(oppAcctGUIDArr) + ")";
            List<Map> oppLines = svr.getListResult(oppLinesSql, new Object[]{voucherGUID});
            // The absolute sums of the opposite lines' amounts are the weights that each share is
            // divided by.
            BigDecimal absSum_f = CollectionUtil.getAbsSum(oppLines, oppAmt_fKey);
            BigDecimal absSum = CollectionUtil.getAbsSum(oppLines, oppAmtKey);
            // remain_f and remain start at the full line amount; each split subtracts its share.
            BigDecimal remain_f = ApUtil.getBigDecimal(amt_f);
            BigDecimal remain = ApUtil.getBigDecimal(amt);
            BigDecimal oppAmt_f;
            BigDecimal oppAmt;
            BigDecimal amtSplit_f;
            BigDecimal amtSplit;
            for (Map oppLine : oppLines) {
                oppAmt_f = ApUtil.getBigDecimal(oppLine.get(oppAmt_fKey));
                oppAmt = ApUtil.getBigDecimal(oppLine.get(oppAmtKey));
                amtSplit_f = ApUtil.getBigDecimal(0);
                amtSplit = ApUtil.getBigDecimal(0);
                // The last opposite line takes whatever is left, so the shares always add up to
                // the line amount. For example, 1.00 split over three equal opposite lines gives
                // 0.333333333, 0.333333333 and 0.333333334.
                if (oppLines.indexOf(oppLine) == oppLines.size() - 1) {
                    amtSplit_f = ApUtil.getBigDecimal(remain_f);
                    amtSplit = ApUtil.getBigDecimal(remain);
                } else {
                    // amtSplit_f was just set to zero, so this branch runs whenever the foreign
                    // amount and the foreign weight total are nonzero. The native amount is then
                    // derived from the foreign share through the rate, unless the currency is the
                    // native one. The else branch runs otherwise, and it splits both amounts by
                    // the native weights of the opposite lines.
                    if (amt_f.abs().compareTo(amtSplit_f) != 0 && absSum_f.signum() != 0) {
                        // Shares use 9 decimal places with half-up rounding; for example, opposite
                        // amounts 30 and 70 split a foreign amount of 100 into 30.000000000 and
                        // then the remaining 70.
                        amtSplit_f = oppAmt_f
                                .abs()
                                .divide(absSum_f, 9, BigDecimal.ROUND_HALF_UP)
                                .multiply(amt_f)
                                .setScale(9, BigDecimal.ROUND_HALF_UP);
                        // 本位币
                        if (!CashUtil.getNativeCurrencyGUID().equals(cCurGUID)) {
                            // CashUtil.getAMT turns the foreign share into the native amount from
                            // the rate and currency.
                            amtSplit = CashUtil.getAMT(amtSplit_f, iCurRate, cCurGUID)
                                    .setScale(9, BigDecimal.ROUND_HALF_UP)
                                    .setScale(9, BigDecimal.ROUND_HALF_UP);
                        } else {
                            amtSplit = amtSplit_f;
                        }
                    } else {
                        amtSplit_f = oppAmt
                                .abs()
                                .divide(absSum, 9, BigDecimal.ROUND_HALF_UP)
                                .multiply(amt_f)
                                .setScale(9, BigDecimal.ROUND_HALF_UP);
                        amtSplit = oppAmt
                                .abs()
                                .divide(absSum, 9, BigDecimal.ROUND_HALF_UP)
                                .multiply(amt)
                                .setScale(9, BigDecimal.ROUND_HALF_UP);
                    }
                }
                // Rounding each share means the remainder absorbs the rounding error, which the
                // last opposite line then receives.
                remain_f = remain_f.subtract(amtSplit_f).setScale(9, BigDecimal.ROUND_HALF_UP);
                remain = remain.subtract(amtSplit).setScale(9, BigDecimal.ROUND_HALF_UP);

                // Each split starts as a copy of the whole line and overrides only this side's
                // amounts and the opposite-account fields; the other side's amount keys keep the
                // line's values.
                Map split = new HashMap(line);
                split.put(amt_fKey, amtSplit_f);
                split.put(amtKey, amtSplit);
                // Every split points to its own opposite account and opposite line, while
                // cToAcctGUIDs keeps the full comma list.
                split.put("cToAcctGUID", oppLine.get("cAcctGUID"));
                split.put("cToVouGUID", oppLine.get("cGUID"));
                split.put("cToAcctGUIDs", line.get("cOppAcctGUID"));
                statements.add(split);
            }
        }
        return statements;
    }

    /**
     * Takes a map of voucher GUID to account GUIDs, looks up each voucher line for every distinct
     * account, and returns that line's statements filled in by setStatementInfo. Duplicate
     * accounts in a list are read only once, and the order among accounts follows the HashSet.
     */
    public List<Map> getStatementList(Map<String, List> map) {
        List<Map> list = new ArrayList<Map>();
        String cVouGUID = null;
        List<String> acctList = null;
        Set<String> acctSet = null;
        Iterator<String> cVouGUIDIterator = null;
        Iterator<String> acctSetIterator = null;
        cVouGUIDIterator = map.keySet().iterator();
        while (cVouGUIDIterator.hasNext()) {
            cVouGUID = cVouGUIDIterator.next();
            acctList = map.get(cVouGUID);
            // A new set per voucher removes repeated accounts, so the same lines are not loaded
            // twice.
            acctSet = new HashSet<String>();
            for (String acctGUID : acctList) {
                acctSet.add(acctGUID);
            }
            acctSetIterator = acctSet.iterator();
            String acctGUID = null;
            while (acctSetIterator.hasNext()) {
                acctGUID = acctSetIterator.next();
                List<Map> lineList = svr.getListResult(
                        "select cGUID from GL_VoucherLine where cVouGUID=? and cAcctGUID=?",
                        new Object[]{cVouGUID, acctGUID});
                for (Map line : lineList) {
                    List<Map> statements = getStatementsByLineGUID(line.get("cGUID").toString());
                    // setStatementInfo runs after the split, so every split statement of a line
                    // gets the same voucher, line and bank information.
                    setStatementInfo(statements, cVouGUID, line.get("cGUID").toString());
                    list.addAll(statements);
                }
            }
        }
        return list;
    }

    /**
     * 获取凭证细录。
     */
    public List<Map> getStatementList(Map<String, List> map, String dDate) {
        // Does the same work as the one-argument getStatementList, but first sets the given dDate
        // on every statement.
        List<Map> list = new ArrayList<Map>();
        String cVouGUID = null;
        List<String> acctList = null;
        Set<String> acctSet = null;
        Iterator<String> cVouGUIDIterator = null;
        Iterator<String> acctSetIterator = null;
        cVouGUIDIterator = map.keySet().iterator();
        while (cVouGUIDIterator.hasNext()) {
            cVouGUID = cVouGUIDIterator.next();
            acctList = map.get(cVouGUID);
            acctSet = new HashSet<String>();
            for (String acctGUID : acctList) {
                acctSet.add(acctGUID);
            }
            acctSetIterator = acctSet.iterator();
            String acctGUID = null;
            while (acctSetIterator.hasNext()) {
                acctGUID = acctSetIterator.next();
                List<Map> lineList = svr.getListResult(
                        "select cGUID from GL_VoucherLine where cVouGUID=? and cAcctGUID=?",
                        new Object[]{cVouGUID, acctGUID});
                for (Map line : lineList) {
                    List<Map> statements = getStatementsByLineGUID(line.get("cGUID").toString());
                    for (Map statement : statements) {
                        // setStatementInfo may replace this dDate: the tally-date preference "sys"
                        // or "vou" overwrites it, and any other value leaves the given date in
                        // place.
                        statement.put("dDate", dDate);
                    }
                    setStatementInfo(statements, cVouGUID, line.get("cGUID").toString());
                    list.addAll(statements);
                }
            }
        }
        return list;
    }

    /**
     * Swaps, in each map, the debit and credit amounts, the account and opposite account, and the
     * line and opposite-line GUIDs.
     */
    private void reverse(List<Map> list) {
        for (Map map : list) {
            CollectionUtil.reverseMapKey(map, "iDebitAMT_F", "iCreditAMT_F");
            CollectionUtil.reverseMapKey(map, "iDebitAMT", "iCreditAMT");
            CollectionUtil.reverseMapKey(map, "cAcctGUID", "cToAcctGUID");
            CollectionUtil.reverseMapKey(map, "cLineGUID", "cToVouGUID");
        }
    }

    /**
     * 设置账户、对方账户的id，name.
     */
    private void setStatementInfo(List<Map> list, String cVouGUID, String lineGUID) {
        // Fills each statement in place; afterwards cGUID and cVoucherGUID both hold cVouGUID, and
        // cLineGUID holds the line GUID.
        Map line = null;
        String acctGUID = null;
        String vouDate = null;
        String bankac = null;
        Iterator<Map> linesIterator = list.iterator();
        while (linesIterator.hasNext()) {
            line = linesIterator.next();
            line.put("cGUID", cVouGUID);
            line.put("cLineGUID", lineGUID);

            acctGUID = line.get("cAcctGUID").toString();
            vouDate = line.get("dVouDate").toString();

            // The bank account is read from the voucher line's bank column, or from the account's
            // default bank account when that column is not set up.
            bankac = getBankAcctGUID(acctGUID, vouDate, lineGUID);
            // iExchrate copies the voucher's rate, and cSettleModeGUID below copies
            // cSettleTypeGUID, so the insert templates find them under these keys.
            line.put("iExchrate", line.get("iCurRate"));
            line.put("cVouTypeCode", line.get("cVouTypeCode"));
            line.put("cAcctCode", CashUtil.getAcctCode(acctGUID));
            line.put(
                    "cToAcctName",
                    CashUtil.getAcctName(line.get("cToAcctGUID") == null
                            ? null
                            : line.get("cToAcctGUID").toString()));
            line.put("cBankAcctGUID", bankac);
            line.put("cBankAcctName", CashUtil.getBankAcctName(bankac));

            line.put("cSettleModeGUID", line.get("cSettleTypeGUID"));
            // cGUID was set to cVouGUID at the top of the loop, so cVoucherGUID becomes the
            // voucher GUID.
            line.put("cVoucherGUID", line.get("cGUID"));
            // The opposite bank account is looked up only when the opposite account is a bank
            // account, reading the opposite line named by cToVouGUID.
            if (line.get("cToAcctGUID") != null
                    && CashUtil.isBankAccount(line.get("cToAcctGUID").toString())) {
                String bankacid = getBankAcctGUID(line.get("cToAcctGUID").toString(), vouDate,
                        line.get("cToVouGUID").toString());
                line.put("cToBankAcctGUID", bankacid);
                line.put("cToBankAcctName", CashUtil.getBankAcctName(bankacid));
            }
            // Cash and bank accounts each have their own tally-date preference.
            String date_type;
            if (CashUtil.isCashAccount(acctGUID)) {
                date_type = Prefer.get("U3_CA_CashTallyDate");
            } else {
                date_type = Prefer.get("U3_CA_BankTallyDate");
            }
            // With "sys", the month of the login date's period is compared with the current
            // period: when they differ, dDate becomes the start of the current period, otherwise
            // the login date. For example, current period 5 with a login date in period 6 gives
            // the period-5 begin date.
            if ("sys".equals(date_type)) {
                String curPeriod = CashUtil.getCurPeriod();
                String loginDate = CashUtil.getLoginDate("CA");
                String vouPeriod = CashUtil.getPeriodByDate(loginDate).get("imonth").toString();
                Map curDateMap = CashUtil.getCurDateMap();
                String curPeriodBegin = curDateMap.get("dBeginDate").toString();
                if (!vouPeriod.equals(curPeriod)) {
                    line.put("dDate", curPeriodBegin);
                } else {
                    line.put("dDate", loginDate);
                }
            } else if ("vou".equals(date_type)) {
                line.put("dDate", vouDate);
            }
        }
    }

    /**
     * Returns the first bank account that CashUtil lists as valid up to the voucher date, or null
     * when there is none.
     */
    public String getDefaultBankAcctGUID(String acctGUID, String voucherDate) {
        List<String> bankAccounts = CashUtil.getValidBankAccountsToDate(acctGUID, voucherDate);
        return (bankAccounts != null) && !bankAccounts.isEmpty() ? bankAccounts.get(0) : null;
    }

    /**
     * A bank account stored on the relation record wins; only when none is found does the
     * account's default apply.
     */
    public String getDefaultBankAcctGUID(String relationGUID, String acctGUID, String voucherDate) {
        String bankAcctGUID = svr.queryForString(
                "finance_ca_checkvoucher_mancheck.getBankAcctFromRel", new Object[]{relationGUID});
        if (bankAcctGUID != null)
            return bankAcctGUID;
        return getDefaultBankAcctGUID(acctGUID, voucherDate);
    }

    /**
     * getBankAccounts returns the name of the bank column, so that column is read from the given
     * voucher line; a blank or null name falls back to the default bank account.
     */
    public String getBankAcctGUID(String acctGUID, String voucherDate, String lineGUID) {
        String bankAccounts = getBankAccounts(acctGUID);
        if (StringUtils.isNotBlank(bankAccounts)) {
            StringBuffer sql = new StringBuffer("select ");
            sql.append(bankAccounts).append(" from GL_VoucherLine where cGUID = ?");
            return svr.getStringResult(sql.toString(), new Object[]{lineGUID});
        } else {
            return getDefaultBankAcctGUID(acctGUID, voucherDate);
        }
    }

    /**
     * Builds every insert and update first and runs them all together in one executeAllEso call at
     * the end. Because checkStatment throws before any statement is written, one invalid entry
     * stops the whole list and nothing is saved.
     */
    public void saveStatment(List<Map<String, Object>> mancheckList, String businessType) {
        Map<String, Object> param = new HashMap<String, Object>();
        Eso e = null;
        List<Eso> esoList = new ArrayList<Eso>();
        Map<String, String> autoMakeMap = new HashMap<String, String>();// 自动生成的科目id+凭证id
        for (Map<String, Object> mancheck : mancheckList) {
            checkStatment(mancheck);
            String cVoucherGUID = mancheck.get("cVoucherGUID").toString();
            String cAcctGUID = mancheck.get("cAcctGUID").toString();
            ObjectUtils.toString(mancheck.get("cToAcctGUID"));
            // The voucher date comes from the voucher itself, not from the entry, and it decides
            // the year and period below.
            String vDate = DateUtil.date2Str(CashUtil.getVoucherDate(cVoucherGUID));
            String ddate = mancheck.get("dDate").toString();
            String acctGUIDs = ObjectUtils.toString(mancheck.get("cToAcctGUIDs"));
            BigDecimal iDebitAMT_F = new BigDecimal(mancheck.get("iDebitAMT_F").toString());
            // A zero native debit marks a credit entry: iDcDir is -1 and the credit amounts become
            // iAmount_f and iAmount; otherwise iDcDir is 1 with the debit amounts. For example,
            // debit 0 and credit 50 give iDcDir -1 and iAmount 50.
            int dcdir = 0;
            if (new BigDecimal(mancheck.get("iDebitAMT").toString()).compareTo(BigDecimal.ZERO) == 0) {
                dcdir = -1;
                mancheck.put("iAmount_f",
                        new BigDecimal(mancheck.get("iCreditAMT_F").toString()));
                mancheck.put("iAmount", new BigDecimal(mancheck.get("iCreditAMT").toString()));
            } else {
                dcdir = 1;
                mancheck.put("iAmount_f", iDebitAMT_F);
                mancheck.put("iAmount", new BigDecimal(mancheck.get("iDebitAMT").toString()));
            }
            Map periodByDate = CashUtil.getPeriodByDate(vDate);

            mancheck.put("cCurGUID", CashUtil.getCurrency(cAcctGUID));
            mancheck.put("iDcDir", dcdir);
            // 0 marks a hand-made entry (手工生成), and 4 marks data that came from GL posting.
            int iDataSource = 0;// 手工生成
            if ("GL".equals(businessType)) {
                iDataSource = 4;// 取过账的数据
            }
            mancheck.put("cAccountGUID", cAcctGUID);
            mancheck.put("iDataSource", iDataSource);
            mancheck.put("dVouDate", vDate);
            mancheck.put("iYear", Integer.parseInt(periodByDate.get("iyear").toString()));
            mancheck.put("iPeriod", Integer.parseInt(periodByDate.get("imonth").toString()));
            // A fresh key for the new journal row; it is also used below as the relation GUID for
            // journals built for opposite accounts.
            mancheck.put("cGUID", SimpleKey.getInstance().genKey());
            mancheck.put("cCreatorGUID", SecurityService.getId());
            mancheck.put("loginDate", CashUtil.getLoginDate("CA"));
            mancheck.put("iStatus", 1);

            if (CashUtil.isBankAccount(cAcctGUID)) {
                e = inscorp.getEso(mancheck);
            } else {
                e = inscash.getEso(mancheck);
            }
            esoList.add(e);

            String[] acctGUIDsArr = acctGUIDs.split(",");
            List<String> accounts = new ArrayList<String>();
            // Journals for opposite accounts are built only when the first opposite GUID is
            // non-blank, U3_CA_AUTOMakeAcct is "y", and the business type is "CA", or "GL" with
            // either voucher-tally preference set to "n".
            if (StringUtils.isNotBlank(acctGUIDsArr[0])
                    && ("y".equals(Prefer.get("U3_CA_AUTOMakeAcct")))
                    && (("CA".equals(businessType)) || (("GL".equals(businessType))
                            && (("n".equals(Prefer.get("U3_CA_BankVoucherTally"))) || ("n"
                                    .equals(Prefer.get("U3_CA_CashVoucherTally"))))))) {
                for (int i = 0; i < acctGUIDsArr.length; i++) {
                    String autoAcc = acctGUIDsArr[i];
                    // Picks an opposite account only if it has not yet been used for this voucher
                    // in this call, and only if exactly one of the two accounts is a bank account.
                    // A cash entry with a bank opposite qualifies; bank to bank or cash to cash
                    // does not.
                    if (!"1".equals(autoMakeMap.get(autoAcc + cVoucherGUID))
                            && (CashUtil.isBankAccount(cAcctGUID) ^ CashUtil.isBankAccount(autoAcc))) {
                        accounts.add(autoAcc);
                        // autoMakeMap lives for the whole call, so a later entry of the same
                        // voucher does not build the same opposite journal again.
                        autoMakeMap.put(autoAcc + cVoucherGUID, "1");
                    }
                }
                Map<String, List> map = new HashMap<String, List>();
                map.put(cVoucherGUID, accounts);
                String relationGUID = ObjectUtils.toString(mancheck.get("cGUID"));
                if (accounts.size() > 0) {
                    esoList.addAll(buildStatementByVguidandAcctguid(map, relationGUID,
                            businessType, ddate));
                }
            }
            // Each entry also adds the updVoucherLine statement for its voucher and account, built
            // from the shared param map.
            param.put("cVoucherGUID", cVoucherGUID);
            param.put("cAcctGUID", cAcctGUID);
            e = updVoucherLine.getEso(param);
            esoList.add(e);
        }
        DbSvr dbSvr = DbSvr.getDbService(null);
        dbSvr.executeAllEso(esoList);
    }

    /**
     * 通过凭证获取对方科目相互生成日记帐
     */
    private List<Eso> buildStatementByVguidandAcctguid(Map<String, List> voucherAndAcct,
            String relationGUID, String businessType, String date) {
        // Builds journal statements for the given voucher's opposite accounts, linked back to the
        // originating entry by relationGUID. Unlike checkStatment, it leaves out statements that
        // do not qualify without raising an error.
        Map<String, Object> param = new HashMap<String, Object>();
        Eso e = null;
        List<Eso> esoList = new ArrayList<Eso>();
        List<Map> statementList = getStatementList(voucherAndAcct);
        for (Map<String, Object> statement : statementList) {
            // Lines already marked imported (iCAImport "1") get no second journal.
            if (!"1".equals(statement.get("iCAImport").toString())) {
                String cVoucherGUID = statement.get("cVoucherGUID").toString();
                String cAcctGUID = statement.get("cAcctGUID").toString();
                String toAcctGUID = ObjectUtils.toString(statement.get("cToAcctGUID"));
                String vDate = DateUtil.date2Str(CashUtil.getVoucherDate(cVoucherGUID));
                BigDecimal iDebitAMT_F = new BigDecimal(statement.get("iDebitAMT_F").toString());
                int dcdir = 0;
                // Same direction rule as in saveStatment: a zero native debit means a credit entry
                // with iDcDir -1.
                if (new BigDecimal(statement.get("iDebitAMT").toString()).compareTo(BigDecimal.ZERO) == 0) {
                    dcdir = -1;
                    statement.put("iAmount_f",
                            new BigDecimal(statement.get("iCreditAMT_F").toString()));
                    statement.put("iAmount", new BigDecimal(statement.get("iCreditAMT").toString()));
                } else {
                    dcdir = 1;
                    statement.put("iAmount_f", iDebitAMT_F);
                    statement.put("iAmount", new BigDecimal(statement.get("iDebitAMT").toString()));
                }
                // 新生成的日记账的日期
                statement.put("dDate", date);
                statement.put("iDcDir", dcdir);
                statement.put("cCreatorGUID", SecurityService.getId());
                Map periodByDate = CashUtil.getPeriodByDate(vDate);
                statement.put("iYear", Integer.parseInt(periodByDate.get("iyear").toString()));
                statement.put("iPeriod", Integer.parseInt(periodByDate.get("imonth").toString()));
                int iDataSource = 0;// 手工生成
                if ("GL".equals(businessType)) {
                    iDataSource = 4;// 过账数据
                }
                statement.put("iDataSource", iDataSource);
                statement.put("loginDate", CashUtil.getLoginDate("CA"));
                statement.put("iStatus", 1);
                // Disabled or uninitialised accounts are left out quietly here, where
                // checkStatment would throw.
                if (!CashUtil.isAccountValid(cAcctGUID) || !CashUtil.isAccountInited(cAcctGUID)) {
                    continue;
                }
                if (CashUtil.isBankAccount(cAcctGUID)) {
                    if (statement.get("cBankAcctGUID") == null)
                        continue;
                    String cBankAcctGUID = statement.get("cBankAcctGUID").toString();
                    String bankstartDate = CashUtil
                            .getBankStartDate(cBankAcctGUID, cAcctGUID);
                    // Start dates are compared as strings, so the posting date, voucher date and
                    // start date must share one sortable format; a closed bank account, a missing
                    // start date or either date before the start leaves the statement out.
                    if (CashUtil.isBankAccountClosed(cBankAcctGUID)
                            || !StringUtils.isNotBlank(bankstartDate)
                            || date.compareTo(bankstartDate) < 0
                            || vDate.compareTo(bankstartDate) < 0)
                        continue;
                    // relationGUID is the cGUID of the entry from saveStatment that caused this
                    // journal.
                    statement.put("cToRelationGUID", relationGUID);
                    statement.put("cGUID", SimpleKey.getInstance().genKey());
                    // toAcctGUID was read with ObjectUtils.toString, so a missing opposite account
                    // is stored as an empty string here.
                    statement.put("cToAcctGUID", toAcctGUID);
                    e = inscorp.getEso(statement);
                    esoList.add(e);
                    param.put("cVoucherGUID", cVoucherGUID);
                    param.put("cAcctGUID", cAcctGUID);
                    e = updVoucherLine.getEso(param);
                    esoList.add(e);
                } else if (CashUtil.isCashAccount(cAcctGUID)) {
                    // Cash statements need a start date that both the posting date and the voucher
                    // date reach; otherwise they are left out quietly.
                    String cashStartDate = CashUtil.getCashStartDate(cAcctGUID);
                    if (StringUtils.isNotBlank(cashStartDate)
                            && date.compareTo(cashStartDate) >= 0
                            && vDate.compareTo(cashStartDate) >= 0) {
                        statement.put("cToRelationGUID", relationGUID);
                        statement.put("cGUID", SimpleKey.getInstance().genKey());
                        statement.put("cAccountGUID", cAcctGUID);
                        statement.put("cToAcctGUID", toAcctGUID);
                        e = inscash.getEso(statement);
                        esoList.add(e);
                        param.put("cVoucherGUID", cVoucherGUID);
                        param.put("cAcctGUID", cAcctGUID);
                        e = updVoucherLine.getEso(param);
                        esoList.add(e);
                    }
                }
            }
        }
        return esoList;
    }

    /**
     * Throws a BusinessException for the first rule that fails, before saveStatment builds
     * anything for the entry. The account must be enabled and initialised, and its start date,
     * cash or bank, must exist and must not be later than either the posting date or the voucher
     * date.
     */
    private void checkStatment(Map<String, Object> statement) {
        String cVoucherGUID = statement.get("cVoucherGUID").toString();
        String cAcctGUID = statement.get("cAcctGUID").toString();
        String vDate = DateUtil.date2Str(CashUtil.getVoucherDate(cVoucherGUID));
        String ddate = statement.get("dDate").toString();// 登账日期
        if (!CashUtil.isAccountValid(cAcctGUID)) {
            throw new BusinessException("科目被禁用");
        }
        if (!CashUtil.isAccountInited(cAcctGUID)) {
            throw new BusinessException("科目启用信息被删除");
        }
        if (CashUtil.isCashAccount(cAcctGUID)) {
            String cashStartDate = CashUtil.getCashStartDate(cAcctGUID);
            if (!StringUtils.isNotBlank(cashStartDate)) {
                throw new BusinessException("现金科目启用信息被删除");
            }
            if (ddate.compareTo(cashStartDate) < 0) {
                throw new BusinessException("登账日期不能小于现金科目启用日期(" + cashStartDate + ")");
            }
            if (vDate.compareTo(cashStartDate) < 0) {
                throw new BusinessException("凭证日期不能小于现金科目启用日期(" + cashStartDate + ")");
            }
        } else if (CashUtil.isBankAccount(cAcctGUID)) {
            // A bank entry must name a bank account, and that account must not be closed.
            String cBankAcctGUID = ObjectUtils.toString(statement.get("cBankAcctGUID"));
            if (!StringUtils.isNotBlank(cBankAcctGUID)) {
                throw new BusinessException("请选择过账的银行账号.");
            }
            String bankstartDate = CashUtil.getBankStartDate(cBankAcctGUID, cAcctGUID);
            if (CashUtil.isBankAccountClosed(cBankAcctGUID)) {
                throw new BusinessException("银行账户被禁用");
            }
            if (!StringUtils.isNotBlank(bankstartDate)) {
                throw new BusinessException("银行启用信息被删除");
            }
            if (ddate.compareTo(bankstartDate) < 0) {
                throw new BusinessException("登账日期不能小于银行启用日期(" + bankstartDate + ")");
            }
            if (vDate.compareTo(bankstartDate) < 0) {
                throw new BusinessException("凭证日期不能小于银行启用日期(" + bankstartDate + ")");
            }
        }
    }

    /**
     * Returns the distinct iCAImport values of the voucher lines that match the given vouchers and
     * accounts. For {v1:[a,b], v2:[c]} the condition is "cVouGUID='v1' and (cAcctGUID='a' or
     * cAcctGUID='b') or cVouGUID='v2' and (cAcctGUID='c')", grouped correctly because AND binds
     * tighter than OR.
     */
    public List<Map> getVoucherResult(Map<String, List<String>> allAcctGUIDSByVoucherGUID) {
        String preSql = "select distinct iCAImport from GL_VoucherLine where ";
        StringBuilder vouchersb = new StringBuilder();
        for (String cVoucherGUID2 : allAcctGUIDSByVoucherGUID.keySet()) {
            List<String> acctList2 = allAcctGUIDSByVoucherGUID.get(cVoucherGUID2);
            vouchersb.append("cVouGUID='").append(sqlLiteral(cVoucherGUID2)).append("' and (");
            for (String acctGUID : acctList2) {
                vouchersb.append("cAcctGUID='").append(sqlLiteral(acctGUID)).append("' or ");
            }
            // Removes the last " or " (four characters) inside each group and after the last
            // group, so the map and each account list must be non-empty.
            vouchersb.delete(vouchersb.length() - 4, vouchersb.length()).append(") or ");
        }
        vouchersb.delete(vouchersb.length() - 4, vouchersb.length());
        SqlInfo sqlInfo = new SqlInfo(preSql + vouchersb.toString());
        Eso vouchereso = sqlInfo.getEso(null);
        DbSvr dbSvr = DbSvr.getDbService(null);
        List<Map> vouchers = dbSvr.executeQuery(vouchereso);
        return vouchers;
    }

    /**
     * Compares the summed foreign amounts of the manual entries with those of the vouchers, keyed
     * by voucher GUID plus account GUID, and throws "manual posting amounts differ from the
     * voucher" on any difference. A missing or extra key, or any amount difference, fails; native
     * amounts are not compared.
     */
    public void checkEqual(List<Map> manCheckList, Map<String, List<String>> allAcctGUIDSByVoucherGUID) {
        SqlInfo sqlInfo;
        Eso e;
        List<Map> maps;
        Map<String, Map> hand = new HashMap<String, Map>();
        sqlInfo = SqlInfo.createWithId("finance_ca_checkvoucher_mancheck.check");
        if (manCheckList == null) {
            throw new BusinessException("没有过账数据！");
        }
        if (manCheckList.size() == 0) {
            throw new BusinessException("没有过账数据！");
        }
        for (Map map : manCheckList) {
            String cVoucherGUID = map.get("cVoucherGUID").toString();
            String cAcctGUID = map.get("cAcctGUID").toString();
            // Amounts for the same voucher and account are summed as given, and each sum is then
            // rounded half-up to 8 places, as the voucher query rounds its sums: e.g. 10 and 5.5
            // give 15.50000000, and split amounts 0.333333333, 0.333333333 and 0.333333334 give
            // 1.00000000.
            BigDecimal iDebitAMT_F = new BigDecimal(map.get("iDebitAMT_F").toString());
            BigDecimal iCreditAMT_F = new BigDecimal(map.get("iCreditAMT_F").toString());
            if (hand.get(cVoucherGUID + cAcctGUID) == null) {
                Map m = new HashMap();
                m.put("iDebitAMT_F", iDebitAMT_F);
                m.put("iCreditAMT_F", iCreditAMT_F);
                hand.put(cVoucherGUID + cAcctGUID, m);
            } else {
                Map m = hand.get(cVoucherGUID + cAcctGUID);
                m.put("iDebitAMT_F", iDebitAMT_F.add((BigDecimal) m.get("iDebitAMT_F")));
                m.put("iCreditAMT_F", iCreditAMT_F.add((BigDecimal) m.get("iCreditAMT_F")));
            }
        }
        for (Map m : hand.values()) {
            // BigDecimal equality counts scale too, so both sides must carry exactly 8 decimal
            // places for the map comparison to pass.
            m.put("iDebitAMT_F", ((BigDecimal) m.get("iDebitAMT_F")).setScale(8, BigDecimal.ROUND_HALF_UP));
            m.put("iCreditAMT_F", ((BigDecimal) m.get("iCreditAMT_F")).setScale(8, BigDecimal.ROUND_HALF_UP));
        }
        // Same condition as getVoucherResult, put in place of the word "condition" in the check
        // query.
        StringBuilder vouchersb = new StringBuilder();
        for (String cVoucherGUID2 : allAcctGUIDSByVoucherGUID.keySet()) {
            List<String> acctList2 = allAcctGUIDSByVoucherGUID.get(cVoucherGUID2);
            vouchersb.append("cVouGUID='").append(sqlLiteral(cVoucherGUID2)).append("' and (");
            for (String acctGUID : acctList2) {
                vouchersb.append("cAcctGUID='").append(sqlLiteral(acctGUID)).append("' or ");
            }
            vouchersb.delete(vouchersb.length() - 4, vouchersb.length()).append(") or ");
        }
        vouchersb.delete(vouchersb.length() - 4, vouchersb.length());

        String sql = sqlInfo.getPureSql().replace("condition", vouchersb);
        e = new SqlInfo(sql).getEso(null);
        DbSvr dbSvr = DbSvr.getDbService(null);
        maps = dbSvr.executeQuery(e);
        Map<String, Map> vouchers = new HashMap<String, Map>();
        for (Map map : maps) {
            // mapkey must be the voucher GUID followed by the account GUID, matching the keys of
            // hand.
            String mapkey = map.get("mapkey").toString();
            BigDecimal iDebitAMT = (BigDecimal) map.get("iDebitAMT_F");
            BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT_F");
            Map m1 = new HashMap();
            m1.put("iDebitAMT_F", iDebitAMT);
            m1.put("iCreditAMT_F", iCreditAMT);
            vouchers.put(mapkey, m1);
        }
        if (!hand.equals(vouchers)) {
            throw new BusinessException("手工过账的金额与凭证的金额不等，不能过账！");
        }
    }

    /**
     * Throws "voucher already deleted" when no voucher line matches the given vouchers and
     * accounts.
     */
    public void judgeVoucherDel(Map<String, List<String>> allAcctGUIDSByVoucherGUID) {
        List<Map> vouchers = getVoucherResult(allAcctGUIDSByVoucherGUID);
        if (vouchers != null && !vouchers.isEmpty()) {
            return;
        }
        throw new BusinessException("凭证已经被删除，不能进行手工过账！");
    }

    /**
     * Passes when no line matches, or when all matching lines share one iCAImport value other than
     * "1"; values {1} or {0,1} throw "voucher already posted".
     */
    public void judgeVoucherCheck(Map<String, List<String>> allAcctGUIDSByVoucherGUID) {
        List<Map> vouchers = getVoucherResult(allAcctGUIDSByVoucherGUID);
        if (vouchers == null)
            return;
        if (vouchers.isEmpty()) {
            return;
        } else if ((vouchers.size() == 1) && !"1".equals(vouchers.get(0).get("iCAImport").toString())) {
        } else {
            throw new BusinessException("凭证已经被过账，请关闭本页面后重新选择凭证！");
        }
    }

    /**
     * Builds "(cVoucherGUID='v1' or cVoucherGUID='v2')" and throws when any bank journal row of
     * those vouchers has ibankcontrast=1, meaning it was already reconciled; the map must be
     * non-empty.
     */
    public void judgeStatementContrast(Map<String, List<String>> allAcctGUIDSByVoucherGUID) {
        StringBuilder vouchersb = new StringBuilder("(");
        for (String voucherGUID : allAcctGUIDSByVoucherGUID.keySet()) {
            vouchersb.append("cVoucherGUID='").append(sqlLiteral(voucherGUID)).append("' or ");
        }
        vouchersb.delete(vouchersb.length() - 4, vouchersb.length()).append(")");
        Map select = SqlUtil
                .exeForMap("select cguid from ca_corpstatement where ibankcontrast=1 and "
                        + vouchersb);
        if (!select.isEmpty()) {
            throw new BusinessException("日记账已对账，不能修改");
        }
    }

    /**
     * Stops at the first row that is outside the current period, already reconciled, or generated
     * for an opposite account; the lowercase keys follow the column names that selectCorp and
     * selectCash return.
     */
    public void checkValid(List<Map> stateList2) {
        for (Map line : stateList2) {
            // 登账日期不在当前会计期间，则不能删除过账记录
            if (!CashUtil.dateInPeriod(line.get("ddate").toString(), CashUtil.getCurYear(),
                    CashUtil.getCurPeriod())) {
                throw new BusinessException("过账记录不是本期间的不能删除过账记录！");
            }
            // 已经勾兑过的分录不能删除
            String s = line.get("ibankcontrast") == null ? "" : line.get("ibankcontrast").toString();
            if ("1".equals(s)) {
                throw new BusinessException("日记账已对账，不能删除");
            }
            // A row with a relation GUID was built for an opposite account and can only go along
            // with the entry that created it.
            if (line.get("cToAccountRelation") != null) {
                throw new BusinessException("日记账是对方科目生成日记账，不能删除");
            }
        }
    }

    /**
     * type 0:现金,1:银行
     */
    public void exeDelete(List<Map> stateList, String type) {
        // Deletes the given journal rows and the opposite-side rows that point to them: type "1"
        // removes linked cash rows, then bank rows; any other type removes linked bank rows, then
        // cash rows. The list must be non-empty, since the trailing comma is cut off
        // unconditionally.
        StringBuffer sb = new StringBuffer();
        for (Map state : stateList) {
            sb.append("'").append(sqlLiteral(state.get("cGUID"))).append("',");
        }
        sb.deleteCharAt(sb.length() - 1);
        if (type.equals("1")) {
            Eso ds1 = new Eso("delete from CA_CashStatement where cToAccountRelation in ("
                    + sb.toString() + ")", null);
            svr.execute(ds1);
            Eso ds3 = new Eso("delete from CA_CorpStatement where cGUID in (" + sb.toString()
                    + ")", null);
            svr.execute(ds3);
        } else {
            Eso ds1 = new Eso("delete from CA_CorpStatement where cToAccountRelation in ("
                    + sb.toString() + ")", null);
            svr.execute(ds1);
            Eso ds2 = new Eso("delete from CA_CashStatement where cGUID in (" + sb.toString()
                    + ")", null);
            svr.execute(ds2);
        }
    }

    /**
     * Deletes by voucher: only the voucher GUIDs of the map are used, and the account lists are
     * ignored.
     */
    public void exeDelete(Map<String, List<String>> allAcctGUIDSByVoucherGUID, String type) {
        String[] cVoucherGUIDS = getVouGUIDs(allAcctGUIDSByVoucherGUID);
        exeDelete(cVoucherGUIDS, type);
    }

    /**
     * type 0:现金,1:银行
     */
    public void exeDelete(String[] cVoucherGUIDS, String type) {
        // Everything is checked before any change; exeUpdate runs before the delete because its
        // subquery finds the voucher lines through the journal rows that the delete removes.
        List<Map> stateList = getStateList(cVoucherGUIDS, type);
        getInstance().checkValid(stateList);
        exeUpdate(stateList);
        getInstance().exeDelete(stateList, type);

    }

    /**
     * Rebuilds the map's voucher GUIDs as an array by way of a comma-joined string and
     * CsUtil.splitString.
     */
    private String[] getVouGUIDs(Map<String, List<String>> vouAcctGUIDSByVou) {
        StringBuffer cVoucherGUIDSb = new StringBuffer();
        for (String cVouGUID : vouAcctGUIDSByVou.keySet()) {
            cVoucherGUIDSb.append(cVouGUID).append(",");
        }
        String[] cVoucherGUIDS = CsUtil.splitString(cVoucherGUIDSb.toString());
        return cVoucherGUIDS;
    }

    /**
     * Turns the array into a list and delegates.
     */
    public List<Map> getStateList(String[] cVoucherGUIDS, String type) {
        return getStateList(Arrays.asList(cVoucherGUIDS), type);
    }

    /**
     * type 0:现金,1:银行
     */
    public List<Map> getStateList(List<String> l, String type) {
        // Joins the vouchers as "cVoucherGUID='v1' or cVoucherGUID='v2'" and puts that in place of
        // the word "condition" in both the bank and the cash query. Both queries always run; type
        // "1" returns the bank rows, "0" the cash rows, and any other type an empty list.
        StringBuilder sb = new StringBuilder();
        for (String cVoucherGUID : l) {
            if (sb.length() != 0)
                sb.append(" or ");
            sb.append("cVoucherGUID='").append(sqlLiteral(cVoucherGUID)).append("'");
        }
        SqlInfo corpInfo = SqlInfo.createWithId("finance_ca_checkvoucher_mancheck.selectCorp");
        SqlInfo cashInfo = SqlInfo.createWithId("finance_ca_checkvoucher_mancheck.selectCash");
        String corpSql = corpInfo.getPureSql().replace("condition", sb);
        String cashSql = cashInfo.getPureSql().replace("condition", sb);
        Eso e = new SqlInfo(corpSql).getEso(null);
        DbSvr dbSvr = DbSvr.getDbService(null);
        List<Map> corp = dbSvr.executeQuery(e);
        e = new SqlInfo(cashSql).getEso(null);
        dbSvr = DbSvr.getDbService(null);
        List<Map> cash = dbSvr.executeQuery(e);
        List<Map> list = new ArrayList<Map>();
        if (type.equals("1")) {
            list.addAll(corp);
        } else if (type.equals("0")) {
            list.addAll(cash);
        }
        return list;
    }

    /**
     * Sets iCAImport back to '0' on the voucher lines whose voucher and account match a journal
     * row in either table that is in the list with data source 0 or 4, or that points to a listed
     * row through its relation GUID. AND binds tighter than OR here, so a relation match applies
     * whatever the data source; the list must be non-empty.
     */
    public void exeUpdate(List<Map> stateList) {
        StringBuilder sb = new StringBuilder();
        StringBuffer sb1 = new StringBuffer();
        for (Map state : stateList) {
            sb1.append("'").append(sqlLiteral(state.get("cGUID"))).append("',");
        }
        sb1.deleteCharAt(sb1.length() - 1);
        String updJournalHeader = "update GL_VoucherLine set iCAImport = '0' where cGUID in (select distinct vl.cGUID from GL_VoucherLine vl LEFT JOIN (select cGUID,cAccountGUID, cVoucherGUID,iDataSource,cToAccountRelation from CA_CorpStatement UNION all "
                + " select cGUID,cAccountGUID, cVoucherGUID, iDataSource, cToAccountRelation from CA_CashStatement )"
                + " cc on cc.cVoucherGUID = vl.cVouGUID and cc.cAccountGUID=vl.cAcctGUID where "
                + "cc.iDataSource in (0,4) and  cc.cGUID in (" + sb1.toString()
                + ") or cc.cToAccountRelation in (" + sb1.toString() + ") )";
        String sq = updJournalHeader.replace("condition", sb);
        Eso e = new SqlInfo(sq).getEso(null);
        svr.execute(e);
    }

    /**
     * Turns the value into text (null becomes "null") and doubles each single quote, as
     * StringEscapeUtils.escapeSql does; the caller adds the surrounding quotes.
     */
    private static String sqlLiteral(Object value) {
        return StringEscapeUtils.escapeSql(String.valueOf(value));
    }

    /**
     * Builds a quoted, comma-separated IN list: {a, b'c} gives 'a','b''c'.
     */
    private static String toSqlInList(Object[] values) {
        String[] literals = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            literals[i] = sqlLiteral(values[i]);
        }
        return "'" + StringUtil.join(literals, "','") + "'";
    }

    /**
     * Returns the bank-column name when checkBankAccount counts at least one and the field is set.
     * With a blank field it returns "" for a count of exactly 1 and null for a larger count, and
     * null when the count is 0. getBankAcctGUID treats "" and null alike and falls back to the
     * default bank account.
     */
    public String getBankAccounts(String acctGUID) {
        String bankIDField = null;
        Number num = svr.queryForNumber("finance_ca_common.checkBankAccount", new Object[]{acctGUID});
        if (num.intValue() >= 1) {
            bankIDField = svr.queryForString("finance_ca_common.getBankIDField",
                    new Object[]{acctGUID});
            if (StringUtils.isNotBlank(bankIDField))
                return bankIDField;
            else if (num.intValue() == 1)
                return "";
            else
                return null;
        }
        return null;
    }
}
