/*
 * Fills a month-end closing check form: for a submitted year and month it writes each subsystem's
 * closing state into numbered widgets, then adds a report of foreign-currency accounts whose
 * exchange gain or loss does not balance. doSubmitAction drives the work, and getHuidui walks
 * every active leaf account. For each account it fetches the direction, currency operator and
 * adjust rate, then recomputes the revaluation difference from the month's vouchers with status 1
 * plus the opening balances. Accounts found by a named check are worked per auxiliary combination,
 * merging voucher rows with opening rows that share every auxiliary key; other accounts are worked
 * as one total. The edition code g switches every auxiliary query and key comparison to a set with
 * three extra columns, and IsNull and Isull turn null or the text null into an empty string or 0
 * before comparisons and BigDecimal parsing.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as a SQL plugin, using the inherited getSql and getDm, and as a submit listener whose
 * doSubmitAction the form calls. It declares no fields, so every call starts from fresh locals.
 */
public class QuerySysPlugin extends CommonSqlPlugin implements SubmitListener {
    /**
     * Runs on submit: the year and month strings from the message are bound, in that order, as the
     * two parameters of the inherited getSql() query, and each result row fills one numbered group
     * of widgets. The exchange check runs only after all rows are written.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus dataMsg) {
        String strSQL = getSql();
        // new Integer throws NumberFormatException when year or month is missing or not a whole
        // number, so the form must send both as digits; nothing is written to the form in that
        // case.
        Integer year = new Integer(dataMsg.getString("year"));
        Integer month = new Integer(dataMsg.getString("month"));
        // Rows are read by the keys cSubSysCode, cSubName, isClos and isPre, so the inherited SQL
        // must return those column names; an empty list writes no subsystem widgets at all.
        List fieldValueList = getDm().queryForList(strSQL, new Object[]{year, month});
        int i_rowNums = 0;
        // i_rowNums is advanced in the loop header, so row 0 fills syscode0, sys0, close0,
        // isClose0 and pre0, row 1 the widgets ending in 1, and so on. The form needs one widget
        // group per returned row.
        for (Iterator it_rs = fieldValueList.iterator(); it_rs.hasNext(); i_rowNums++) {
            Map rs = (Map) it_rs.next();
            form.updateWidgetValue("syscode" + i_rowNums, rs.get("cSubSysCode"));
            form.updateWidgetValue("sys" + i_rowNums, rs.get("cSubName"));
            // A subsystem counts as closed only when both isClos and isPre hold a value. IsNull
            // turns null and the text null into an empty string, so if either one is missing the
            // row gets N and the not-closed text.
            if (IsNull(rs.get("isClos")).equals("") || IsNull(rs.get("isPre")).equals("")) {
                form.updateWidgetValue("close" + i_rowNums, "N");
                form.updateWidgetValue("isClose" + i_rowNums, "本月未结账");
            } else {
                form.updateWidgetValue("close" + i_rowNums, "Y");
                form.updateWidgetValue("isClose" + i_rowNums, "本月已结账");
            }
            // This test is the exact negation of the one above, so pre is set to Y exactly when
            // close is Y. For open subsystems the pre widget is left as it was rather than being
            // set to N.
            if (!IsNull(rs.get("isClos")).equals("") && !IsNull(rs.get("isPre")).equals(""))
                form.updateWidgetValue("pre" + i_rowNums, "Y");
        }

        // The exchange check does not use the submitted year and month; it reads its period from
        // getCurrentPeriod. Its message reaches the form only when at least one account produced a
        // line, so an empty result leaves the huidui widget untouched.
        String huidui = getHuidui();
        if (!IsNull(huidui).equals(""))
            form.updateWidgetValue("huidui", IsNull(huidui), dataMsg);
    }

    // Compares, per foreign-currency leaf account, the exchange gain/loss at the month's adjust rate
    // and returns one message line for every account whose debit and credit side differ.
    private String getHuidui() {
        // The edition code is read once. When IsNull(srv_id).toLowerCase() equals g, every
        // auxiliary query and key comparison below also includes the CRevenueGUID, CFuntionOutGUID
        // and CEcomomicOutGUID columns.
        String srv_id = EditionService.getCode();
        StringBuffer sql = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        Map prepGetAcctLst = null;
        Map prepGetCurrency = null;
        Map prepGetVoucherAcct = null;
        String acctId = "";
        Map curr = null;
        Map rs = null;
        Map acct = null;
        BigDecimal c_iDebitAMT_3 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_4 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_3 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_4 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_5 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_5 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_6 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_6 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_8 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_8 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_9 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_Local = new BigDecimal(0);
        BigDecimal c_iCreditAMT_Local = new BigDecimal(0);
        BigDecimal c_iDebitAMT_Local1 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_Local1 = new BigDecimal(0);
        BigDecimal c_iDebitAMT_Local2 = new BigDecimal(0);
        BigDecimal c_iCreditAMT_Local2 = new BigDecimal(0);
        BigDecimal iAdjustRate = new BigDecimal(0);
        BigDecimal iAdjExchangeRate = new BigDecimal(0);
        BigDecimal iAdjustRate_Local = new BigDecimal(0);
        BigDecimal iAdjExchangeRate_Local = new BigDecimal(0);
        List lstAcct = new ArrayList();
        List lstAcctInit = new ArrayList();
        List lstAcctVoucher = new ArrayList();
        List rstAcctInit = new ArrayList();
        List rstAcctVoucher = new ArrayList();
        List rstAcct = new ArrayList();
        Map AcctInit = null;
        Map AcctVoucher = null;
        Map AcctViewSource = null;
        String errors = "";
        String oper = "";
        String code = "";
        String name = "";
        // All revaluation amounts are rounded to two decimals with half-up rounding. A division by
        // the rate is also carried to that scale, so 100 / 0.14 gives 714.29.
        int scale = 2;
        int roundingMode = BigDecimal.ROUND_HALF_UP;
        // Candidate accounts are active leaf accounts whose currency row is active, excluding the
        // account type whose name is the literal in the last condition. Of the selected columns
        // only id is read below.
        sql.append("SELECT a.cGUID id,a.cCode code,a.cName name, b.cName type, a.iAdjustRate checked FROM GL_Account a , GL_Currency b,gl_accounttype c where a.cCurGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and a.iLeaf=1 and a.cAcctTypeGUID=c.cGUID and c.cName!='表外科目'");
        Eso eso = new Eso(sql.toString(), null);
        // The period comes from the GL subsystem row. Year and month are kept as strings and put
        // directly into the SQL text below, and if the query returns no row the next line throws
        // NullPointerException.
        Map currentrdate = getCurrentPeriod();
        String iYear = IsNull(currentrdate.get("year"));
        String iMonth = IsNull(currentrdate.get("month"));
        lstAcct = DbSvr.getDbService(null).executeQuery(eso);
        // With no candidate accounts the loop is skipped and an empty string is returned, which
        // doSubmitAction treats as nothing to report.
        if (lstAcct != null && lstAcct.size() > 0)
            for (Iterator it_AcctLst = lstAcct.iterator(); it_AcctLst.hasNext(); ) {
                acct = (Map)it_AcctLst.next();
                acctId = (String)acct.get("id");
                // Reads dir, curid, code and name for the account through the named statement. The
                // row must exist, because its fields are read without a null check.
                prepGetAcctLst = (Map)DbSvr.getDbService(null).queryFirstRow("finance_gl_acctclose.19", new Object[] {
                        acctId
                    });
                // The sign of dir picks the side: positive treats the account as debit-balanced,
                // negative as credit-balanced, and zero falls into the credit-side opening
                // branches below. The number goes through its text form, so a null dir becomes the
                // text null and the constructor throws NumberFormatException.
                BigDecimal iDir = new BigDecimal((new StringBuilder()).append((Number)prepGetAcctLst.get("dir")).append("").toString());
                String cCurGUID = (String)prepGetAcctLst.get("curid");
                // getCurr returns null for a null currency id, and the next line would then throw.
                // oper decides the conversion: * multiplies the foreign amount by the rate, and
                // any other value divides by it.
                curr = getCurr(cCurGUID);
                oper = IsNull((String)curr.get("oper"));
                code = IsNull((String)prepGetAcctLst.get("code"));
                name = IsNull((String)prepGetAcctLst.get("name"));
                // getAdjustRate yields zero when the period has no nonzero adjust rate. This zero
                // check also keeps the divide branches below from ever dividing by zero.
                iAdjustRate = getAdjustRate(cCurGUID, iYear, iMonth);
                // A zero rate skips the account entirely. Otherwise, when the named check finds no
                // row the account is worked as one total; when it finds one, the else branch works
                // per combination of auxiliary keys.
                if (iAdjustRate.compareTo(BigDecimal.ZERO) != 0)
                    if (!DbSvr.getDbService(null).isExist("finance_gl_acctclose.23", new Object[] {
                            acctId
                        })) {
                        StringBuffer s = new StringBuffer();
                        BigDecimal iDebitRate_Local = BigDecimal.ZERO;
                        BigDecimal iCreditRate_Local = BigDecimal.ZERO;
                        Map inits = null;
                        BigDecimal initvalue_f = BigDecimal.ZERO;
                        BigDecimal initvalue_b = BigDecimal.ZERO;
                        BigDecimal initvalue = BigDecimal.ZERO;
                        // Sums local and foreign debit and credit of the month's voucher lines for
                        // this account, over vouchers of the period with istatus 1. Grouping by
                        // the account alone gives at most one row, and null sums become zero just
                        // below.
                        s.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid='").append(acctId).append("' and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ").append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=").append(iYear).append(" and iMonth=").append(iMonth).append("  and istatus=1 ) group by  d.cguid ");
                        Map map = getDm().queryForMap(s.toString(), new Object[0]);
                        BigDecimal iDebitAMT_Local = map.get("iDebitAMT") != null ? (BigDecimal) map.get("iDebitAMT") : BigDecimal.ZERO;
                        BigDecimal iCreditAMT_Local = map.get("iCreditAMT") != null ? (BigDecimal) map.get("iCreditAMT") : BigDecimal.ZERO;
                        BigDecimal iDebitAMT_Local_f = map.get("iDebitAMT_F") != null ? (BigDecimal) map.get("iDebitAMT_F") : BigDecimal.ZERO;
                        BigDecimal iCreditAMT_Local_f = map.get("iCreditAMT_F") != null ? (BigDecimal) map.get("iCreditAMT_F") : BigDecimal.ZERO;
                        // Debit-side worked example with *: a foreign net of 100 at rate 7.1234
                        // gives 712.34, and a booked local net of 700 leaves a difference of 12.34
                        // in iDebitRate_Local. Nets are debit minus credit here and credit minus
                        // debit in the credit branch.
                        if (iDir.compareTo(BigDecimal.ZERO) > 0) {
                            iDebitAMT_Local = iDebitAMT_Local.subtract(iCreditAMT_Local);
                            iDebitAMT_Local_f = iDebitAMT_Local_f.subtract(iCreditAMT_Local_f);
                            if (oper.equals("*"))
                                iDebitRate_Local = (iDebitAMT_Local_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(iDebitAMT_Local).setScale(scale, roundingMode);
                            else
                                iDebitRate_Local = (iDebitAMT_Local_f.divide(iAdjustRate, scale, roundingMode)).subtract(iDebitAMT_Local).setScale(scale, roundingMode);
                        }
                        // Because both tests are strict, a zero dir runs neither block, and both
                        // month differences stay zero.
                        if (iDir.compareTo(BigDecimal.ZERO) < 0) {
                            iCreditAMT_Local = iCreditAMT_Local.subtract(iDebitAMT_Local);
                            iCreditAMT_Local_f = iCreditAMT_Local_f.subtract(iDebitAMT_Local_f);
                            if (oper.equals("*"))
                                iCreditRate_Local = (iCreditAMT_Local_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(iCreditAMT_Local).setScale(scale, roundingMode);
                            else
                                iCreditRate_Local = (iCreditAMT_Local_f.divide(iAdjustRate, scale, roundingMode)).subtract(iCreditAMT_Local).setScale(scale, roundingMode);
                        }
                        // The account's opening balance for the same period. A null or empty map
                        // leaves both opening values at zero, and its revaluation difference is
                        // added to the month's difference on the account's side.
                        inits = getAcctInit(iYear.toString(), iMonth.toString(), acctId);
                        if (inits != null && inits.size() > 0) {
                            initvalue = inits.get("iInitAMT") != null ? (BigDecimal)inits.get("iInitAMT") : BigDecimal.ZERO;
                            initvalue_f = inits.get("iInitAMT_F") != null ? (BigDecimal)inits.get("iInitAMT_F") : BigDecimal.ZERO;
                        }
                        // Any dir that is not positive, including zero, adds the opening
                        // difference to the credit side. In the divide branches the quotient is
                        // rounded to two decimals, but the subtraction after it is not rounded
                        // again.
                        if (iDir.compareTo(BigDecimal.ZERO) > 0) {
                            if (oper.equals("*"))
                                iDebitRate_Local = iDebitRate_Local.add((initvalue_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(initvalue).setScale(scale, roundingMode));
                            else
                                iDebitRate_Local = iDebitRate_Local.add((initvalue_f.divide(iAdjustRate, scale, roundingMode)).subtract(initvalue));
                        } else if (oper.equals("*"))
                            iCreditRate_Local = iCreditRate_Local.add((initvalue_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(initvalue).setScale(scale, roundingMode));
                        else
                            iCreditRate_Local = iCreditRate_Local.add((initvalue_f.divide(iAdjustRate, scale, roundingMode)).subtract(initvalue));
                        // Only one side is ever filled for an account, so this test fires whenever
                        // that side's difference is not zero; compareTo ignores scale, so 0.00
                        // equals zero. The reported amount is the absolute difference: debit 12.34
                        // gives 12.34, and credit -5.00 gives |0 - (-5.00)| = 5.00.
                        if (iDebitRate_Local.compareTo(iCreditRate_Local) != 0)
                            sb.append("【 ").append(code).append("-").append(name).append("】  汇兑损益相差：").append((iDebitRate_Local.abs()).subtract(iCreditRate_Local).abs()).append("\n");
                        iDebitRate_Local = BigDecimal.ZERO;
                        iCreditRate_Local = BigDecimal.ZERO;
                        rs = null;
                        iCreditAMT_Local_f = BigDecimal.ZERO;
                        iCreditAMT_Local_f = BigDecimal.ZERO;
                        iCreditAMT_Local_f = BigDecimal.ZERO;
                        iCreditAMT_Local_f = BigDecimal.ZERO;
                        s.delete(0, s.length());
                    } else {
                        // The auxiliary path keeps its own amount locals. The lists it fills are
                        // method-level, which is why they are replaced at the end of the branch.
                        StringBuffer s = new StringBuffer();
                        BigDecimal iDebitRate_Local = BigDecimal.ZERO;
                        BigDecimal iCreditRate_Local = BigDecimal.ZERO;
                        BigDecimal iDebitAMT_Local = BigDecimal.ZERO;
                        BigDecimal iCreditAMT_Local = BigDecimal.ZERO;
                        BigDecimal iDebitAMT_Local_f = BigDecimal.ZERO;
                        BigDecimal iCreditAMT_Local_f = BigDecimal.ZERO;
                        BigDecimal iDebitAMT_Local1 = BigDecimal.ZERO;
                        BigDecimal iCreditAMT_Local1 = BigDecimal.ZERO;
                        // Opening rows per auxiliary combination: debit-side accounts load
                        // iInitAMT into the debit columns with the credit columns set to the
                        // literal 0. Other accounts, zero dir included, get the reverse, so the
                        // same net formula below works on both.
                        if (iDir.compareTo(BigDecimal.ZERO) > 0) {
                            if (IsNull(srv_id).toLowerCase().equals("g"))
                                rstAcctInit = getAssitInitG(iYear.toString(), iMonth.toString(), acctId);
                            else
                                rstAcctInit = getAssitInit(iYear.toString(), iMonth.toString(), acctId);
                        } else if (IsNull(srv_id).toLowerCase().equals("g"))
                            rstAcctInit = getAssitInit1G(iYear.toString(), iMonth.toString(), acctId);
                        else
                            rstAcctInit = getAssitInit1(iYear.toString(), iMonth.toString(), acctId);
                        // Each opening row is converted in place: its iDebitAMT and iCreditAMT
                        // entries are overwritten with the revaluation difference of that
                        // combination. From here on those keys hold differences, not balances.
                        if (rstAcctInit != null && rstAcctInit.size() > 0) {
                            for (Iterator it_init = rstAcctInit.iterator(); it_init.hasNext(); ) {
                                AcctInit = (Map)it_init.next();
                                // The query's literal '0' columns may not arrive as numbers, so
                                // each value is parsed from its string form rather than cast, with
                                // Isull turning null into 0.
                                iDebitAMT_Local = new BigDecimal(Isull(AcctInit.get("iDebitAMT")));
                                iCreditAMT_Local = new BigDecimal(Isull(AcctInit.get("iCreditAMT")));
                                iDebitAMT_Local_f = new BigDecimal(Isull(AcctInit.get("iDebitAMT_F")));
                                iCreditAMT_Local_f = new BigDecimal(Isull(AcctInit.get("iCreditAMT_F")));
                                // iDebitRate_Local and iCreditRate_Local live outside the loop and
                                // are not reset per row. Only the account's own side is recomputed
                                // each time, and the other side stays zero for every row.
                                if (iDir.compareTo(BigDecimal.ZERO) > 0) {
                                    iDebitAMT_Local = iDebitAMT_Local.subtract(iCreditAMT_Local);
                                    iDebitAMT_Local_f = iDebitAMT_Local_f.subtract(iCreditAMT_Local_f);
                                    if (oper.equals("*"))
                                        iDebitRate_Local = (iDebitAMT_Local_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(iDebitAMT_Local).setScale(scale, roundingMode);
                                    else
                                        iDebitRate_Local = (iDebitAMT_Local_f.divide(iAdjustRate, scale, roundingMode)).subtract(iDebitAMT_Local).setScale(scale, roundingMode);
                                }
                                if (iDir.compareTo(BigDecimal.ZERO) < 0) {
                                    iCreditAMT_Local = iCreditAMT_Local.subtract(iDebitAMT_Local);
                                    iCreditAMT_Local_f = iCreditAMT_Local_f.subtract(iDebitAMT_Local_f);
                                    if (oper.equals("*"))
                                        iCreditRate_Local = (iCreditAMT_Local_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(iCreditAMT_Local).setScale(scale, roundingMode);
                                    else
                                        iCreditRate_Local = (iCreditAMT_Local_f.divide(iAdjustRate, scale, roundingMode)).subtract(iCreditAMT_Local).setScale(scale, roundingMode);
                                }
                                AcctInit.put("iDebitAMT", iDebitRate_Local);
                                AcctInit.put("iCreditAMT", iCreditRate_Local);
                                lstAcctInit.add(AcctInit);
                            }

                        }
                        // The month's voucher sums for the account are grouped by the account and
                        // every auxiliary column, so each row is one auxiliary combination. The
                        // aliases use the same auxiliary_ names as the opening queries so the
                        // merge below can compare them key by key.
                        if (IsNull(srv_id).toLowerCase().equals("g"))
                            s.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid='").append(acctId).append("' and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ").append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=").append(iYear).append(" and iMonth=").append(iMonth).append("   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID ,b.CFuntionOutGUID ,b.CEcomomicOutGUID ");
                        else
                            s.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid='").append(acctId).append("' and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ").append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=").append(iYear).append(" and iMonth=").append(iMonth).append("   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
                        // Voucher rows get the same in-place treatment as the opening rows. Each
                        // is netted, converted at the adjust rate, reduced by the booked local
                        // net, and then its iDebitAMT and iCreditAMT are overwritten with the
                        // result.
                        rstAcctVoucher = getDm().queryForList(s.toString(), new Object[0]);
                        if (rstAcctVoucher != null && rstAcctVoucher.size() > 0) {
                            // iDebitRate and iCreditRate are shared by all voucher rows of this
                            // account. As with the opening rows, only the account's own side
                            // changes from row to row.
                            BigDecimal iDebitRate = BigDecimal.ZERO;
                            BigDecimal iCreditRate = BigDecimal.ZERO;
                            for (Iterator it_init = rstAcctVoucher.iterator(); it_init.hasNext(); ) {
                                AcctVoucher = (Map)it_init.next();
                                iDebitAMT_Local = AcctVoucher.get("iDebitAMT") != null ? (BigDecimal)AcctVoucher.get("iDebitAMT") : BigDecimal.ZERO;
                                iCreditAMT_Local = AcctVoucher.get("iCreditAMT") != null ? (BigDecimal)AcctVoucher.get("iCreditAMT") : BigDecimal.ZERO;
                                iDebitAMT_Local_f = AcctVoucher.get("iDebitAMT_F") != null ? (BigDecimal)AcctVoucher.get("iDebitAMT_F") : BigDecimal.ZERO;
                                iCreditAMT_Local_f = AcctVoucher.get("iCreditAMT_F") != null ? (BigDecimal)AcctVoucher.get("iCreditAMT_F") : BigDecimal.ZERO;
                                if (iDir.compareTo(BigDecimal.ZERO) > 0) {
                                    iDebitAMT_Local = iDebitAMT_Local.subtract(iCreditAMT_Local);
                                    iDebitAMT_Local_f = iDebitAMT_Local_f.subtract(iCreditAMT_Local_f);
                                    if (oper.equals("*"))
                                        iDebitRate = (iDebitAMT_Local_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(iDebitAMT_Local).setScale(scale, roundingMode);
                                    else
                                        iDebitRate = (iDebitAMT_Local_f.divide(iAdjustRate, scale, roundingMode)).subtract(iDebitAMT_Local).setScale(scale, roundingMode);
                                }
                                if (iDir.compareTo(BigDecimal.ZERO) < 0) {
                                    iCreditAMT_Local = iCreditAMT_Local.subtract(iDebitAMT_Local);
                                    iCreditAMT_Local_f = iCreditAMT_Local_f.subtract(iDebitAMT_Local_f);
                                    if (oper.equals("*"))
                                        iCreditRate = (iCreditAMT_Local_f.multiply(iAdjustRate).setScale(scale, roundingMode)).subtract(iCreditAMT_Local).setScale(scale, roundingMode);
                                    else
                                        iCreditRate = (iCreditAMT_Local_f.divide(iAdjustRate, scale, roundingMode)).subtract(iCreditAMT_Local).setScale(scale, roundingMode);
                                }
                                AcctVoucher.put("iDebitAMT", iDebitRate);
                                AcctVoucher.put("iCreditAMT", iCreditRate);
                                lstAcctVoucher.add(AcctVoucher);
                            }

                        }
                        // Merge voucher rows with the opening rows of the same auxiliary combination
                        Set tempRow = new HashSet();
                        // The merge runs only when both lists have rows. Every voucher row goes to
                        // rstAcct, matched or not, and it absorbs the differences of each opening
                        // row whose keys all match, so two matching opening rows would both be
                        // added to it.
                        if (lstAcctVoucher != null && lstAcctVoucher.size() > 0 && lstAcctInit != null && lstAcctInit.size() > 0)
                            if (IsNull(srv_id).toLowerCase().equals("g")) {
                                for (Iterator it_AcctVoucher = lstAcctVoucher.iterator(); it_AcctVoucher.hasNext(); ) {
                                    AcctVoucher = (Map)it_AcctVoucher.next();
                                    for (Iterator it_AcctInit = lstAcctInit.iterator(); it_AcctInit.hasNext(); ) {
                                        AcctInit = (Map)it_AcctInit.next();
                                        if (IsNull(AcctVoucher.get("auxiliary_cCustGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cCustGUID"))) && IsNull(AcctVoucher.get("auxiliary_cDeptGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cDeptGUID"))) && IsNull(AcctVoucher.get("auxiliary_cEmpGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cEmpGUID"))) && IsNull(AcctVoucher.get("auxiliary_cSupGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cSupGUID"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID1"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID2"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID3"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID4"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID5"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID6"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID7"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID8"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID9"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID10"))) && IsNull(AcctVoucher.get("auxiliary_cMateGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cMateGUID"))) && IsNull(AcctVoucher.get("auxiliary_cStorGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cStorGUID"))) && IsNull(AcctVoucher.get("auxiliary_CRevenueGUID")).equals(IsNull((String)AcctInit.get("auxiliary_CRevenueGUID"))) && IsNull(AcctVoucher.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String)AcctInit.get("auxiliary_CFuntionOutGUID"))) && IsNull(AcctVoucher.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String)AcctInit.get("auxiliary_CEcomomicOutGUID")))) {
                                            // Worked example: a voucher row with debit difference
                                            // 12.34 and an opening row of the same combination
                                            // with 3.00 leave 15.34 in the voucher row's
                                            // iDebitAMT. The opening row is recorded in tempRow so
                                            // it is not added to rstAcct a second time.
                                            c_iDebitAMT_3 = AcctVoucher.get("iDebitAMT") != null ? (BigDecimal)AcctVoucher.get("iDebitAMT") : BigDecimal.ZERO;
                                            c_iCreditAMT_3 = AcctVoucher.get("iCreditAMT") != null ? (BigDecimal)AcctVoucher.get("iCreditAMT") : BigDecimal.ZERO;
                                            c_iDebitAMT_4 = new BigDecimal(Isull(AcctInit.get("iDebitAMT")));
                                            c_iCreditAMT_4 = new BigDecimal(Isull(AcctInit.get("iCreditAMT")));
                                            c_iDebitAMT_5 = c_iDebitAMT_3.add(c_iDebitAMT_4);
                                            c_iCreditAMT_5 = c_iCreditAMT_3.add(c_iCreditAMT_4);
                                            AcctVoucher.put("iDebitAMT", c_iDebitAMT_5);
                                            AcctVoucher.put("iCreditAMT", c_iCreditAMT_5);
                                            tempRow.add(AcctInit);
                                        }
                                    }

                                    rstAcct.add(AcctVoucher);
                                }

                            } else {
                                // Non-g branch: the same merge, without the three keys that only
                                // the g queries select.
                                for (Iterator it_AcctVoucher = lstAcctVoucher.iterator(); it_AcctVoucher.hasNext(); ) {
                                    AcctVoucher = (Map)it_AcctVoucher.next();
                                    for (Iterator it_AcctInit = lstAcctInit.iterator(); it_AcctInit.hasNext(); ) {
                                        AcctInit = (Map)it_AcctInit.next();
                                        if (IsNull(AcctVoucher.get("auxiliary_cCustGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cCustGUID"))) && IsNull(AcctVoucher.get("auxiliary_cDeptGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cDeptGUID"))) && IsNull(AcctVoucher.get("auxiliary_cEmpGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cEmpGUID"))) && IsNull(AcctVoucher.get("auxiliary_cSupGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cSupGUID"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID1"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID2"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID3"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID4"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID5"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID6"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID7"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID8"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID9"))) && IsNull(AcctVoucher.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)AcctInit.get("auxiliary_cAccItemGUID10"))) && IsNull(AcctVoucher.get("auxiliary_cMateGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cMateGUID"))) && IsNull(AcctVoucher.get("auxiliary_cStorGUID")).equals(IsNull((String)AcctInit.get("auxiliary_cStorGUID")))) {
                                            c_iDebitAMT_3 = AcctVoucher.get("iDebitAMT") != null ? (BigDecimal)AcctVoucher.get("iDebitAMT") : BigDecimal.ZERO;
                                            c_iCreditAMT_3 = AcctVoucher.get("iCreditAMT") != null ? (BigDecimal)AcctVoucher.get("iCreditAMT") : BigDecimal.ZERO;
                                            c_iDebitAMT_4 = new BigDecimal(Isull(AcctInit.get("iDebitAMT")));
                                            c_iCreditAMT_4 = new BigDecimal(Isull(AcctInit.get("iCreditAMT")));
                                            c_iDebitAMT_5 = c_iDebitAMT_3.add(c_iDebitAMT_4);
                                            c_iCreditAMT_5 = c_iCreditAMT_3.add(c_iCreditAMT_4);
                                            AcctVoucher.put("iDebitAMT", c_iDebitAMT_5);
                                            AcctVoucher.put("iCreditAMT", c_iCreditAMT_5);
                                            tempRow.add(AcctInit);
                                        }
                                    }

                                    rstAcct.add(AcctVoucher);
                                }

                            }
                        // Opening rows without a matching voucher row are taken over unchanged
                        for (Iterator it_init = lstAcctInit.iterator(); it_init.hasNext();) {
                            Map temp = (Map)it_init.next();
                            // This loop also runs when the merge was skipped; tempRow is then
                            // empty and every opening row is added. Map equality compares
                            // contents, so an opening row equal in all entries to one already in
                            // the set is added only once.
                            if (tempRow.add(temp)) {
                                rstAcct.add(temp);
                            }
                        }

                        // These two assignments cover a skipped merge. With no voucher rows the
                        // full opening list is used, and with no opening rows the voucher rows are
                        // used, since they would otherwise never reach rstAcct; with both empty
                        // the result is an empty list.
                        if (lstAcctVoucher.size() == 0)
                            rstAcct = lstAcctInit;
                        if (lstAcctInit.size() == 0)
                            rstAcct = lstAcctVoucher;
                        // Totals the difference columns over every combination, so differences of
                        // opposite sign offset each other: rows of 12.34 and -2.34 give a debit
                        // total of 10.00.
                        for (Iterator it_init = rstAcct.iterator(); it_init.hasNext();) {
                            AcctVoucher = (Map)it_init.next();
                            iDebitAMT_Local1 = iDebitAMT_Local1.add(new BigDecimal(Isull(AcctVoucher.get("iDebitAMT"))));
                            iCreditAMT_Local1 = iCreditAMT_Local1.add(new BigDecimal(Isull(AcctVoucher.get("iCreditAMT"))));
                        }

                        // The lists are declared once for the whole method, so fresh ones are
                        // needed before the next account, or its rows would pile onto these.
                        // Assigning new lists also drops the alias that rstAcct may share with
                        // lstAcctInit or lstAcctVoucher after the lines above.
                        rstAcctInit = new ArrayList();
                        rstAcctVoucher = new ArrayList();
                        rstAcct = new ArrayList();
                        lstAcctInit = new ArrayList();
                        lstAcctVoucher = new ArrayList();
                        c_iDebitAMT_3 = BigDecimal.ZERO;
                        c_iDebitAMT_3 = BigDecimal.ZERO;
                        c_iCreditAMT_3 = BigDecimal.ZERO;
                        c_iCreditAMT_3 = BigDecimal.ZERO;
                        s.delete(0, s.length());
                        // Same report line as the whole-account path, here for the net of all
                        // combinations: a debit total of 10.00 against a credit total of 0 reports
                        // 10.00.
                        if (iDebitAMT_Local1.compareTo(iCreditAMT_Local1) != 0)
                            sb.append("【 ").append(code).append("-").append(name).append("】  汇兑损益相差：").append((iDebitAMT_Local1.subtract(iCreditAMT_Local1)).abs()).append("\n");
                        iDebitAMT_Local1 = BigDecimal.ZERO;
                        iCreditAMT_Local1 = BigDecimal.ZERO;
                    }
            }

        // Holds one line per unbalanced account, in the order of the account query; it is empty
        // when every account balanced or was skipped.
        return sb.toString();
    }

    /**
     * Returns null for a null id without querying. Otherwise it returns the first row of the named
     * currency statement, whose oper entry getHuidui reads.
     */
    private Map getCurr(String cCurrencyId) {
        if (cCurrencyId == null)
            return null;
        else
            return DbSvr.getDbService(null).queryFirstRow("finance_gl_acctclose.21", new Object[] {
                    cCurrencyId
                });
    }

    /**
     * The SQL text is built from the arguments with no bind parameters. It keeps only nonzero
     * rates, newest dcurDate first.
     */
    public BigDecimal getAdjustRate(String cCurGUID, String iYear, String iMonth) {
        StringBuffer sql = new StringBuffer(" select iAdjRate from gl_exchangrate where iAdjRate is not null and iAdjRate!=0 and cCurGUID='");
        sql.append(cCurGUID).append("' and iyear=").append(iYear).append(" and imonth=").append(iMonth).append("order by dcurDate desc");
        // A null result becomes the text null through the string concatenation, which IsNull maps
        // to an empty string and then to 0. So a period with no rate gives BigDecimal zero instead
        // of an exception.
        String iRate = IsNull(DbSvr.getDbService(null).getNumberResult(sql.toString(), new Object[0])+"");
        if (iRate.equals(""))
            iRate = "0";
        return new BigDecimal(iRate);
    }

    /**
     * Follows the same pattern as getAdjustRate for iAdjExchangeRate in GL_TranferVoucherExc for
     * one account, taking the row with the highest iSeqNO among those with istatus 1. No row gives
     * zero.
     */
    public BigDecimal getTransExeRate(String cCurGUID, String iYear, String iMonth, String cAcctGUID) {
        StringBuffer sql = new StringBuffer(" select top 1 iAdjExchangeRate from GL_TranferVoucherExc where iAdjExchangeRate is not null  and cCurGUID='");
        sql.append(cCurGUID).append("' and iyear=").append(iYear).append(" and imonth=").append(iMonth).append(" and cAcctGUID='").append(cAcctGUID).append("' and istatus=1 order by iSeqNO desc");
        String iRate = IsNull(DbSvr.getDbService(null).getNumberResult(sql.toString(), new Object[0])+"");
        if (iRate.equals(""))
            iRate = "0";
        return new BigDecimal(iRate);
    }

    /**
     * Loads one row with iInitAMT and iInitAMT_F from GL_AccountBook for the account and period.
     * getHuidui treats a null or empty map as a zero opening balance.
     */
    public Map getAcctInit(String iYear, String iMonth, String cAcctGUID) {
        StringBuffer sql = new StringBuffer(" select iInitAMT_F,iInitAMT  from GL_AccountBook where  iyear=");
        sql.append(iYear).append(" and imonth=").append(iMonth).append(" and cAcctGUID='").append(cAcctGUID).append("' and istatus=1 ");
        Eso eso = new Eso(sql.toString(), null);
        return DbSvr.getDbService(null).load(eso);
    }

    /**
     * Debit-side opening rows for the g edition: iInitAMT and iInitAMT_F fill the debit columns,
     * the credit columns are the literal '0', and the three extra auxiliary columns match the g
     * voucher query.
     */
    public List<Map> getAssitInitG(String iYear, String iMonth, String cAcctGUID) {
        StringBuffer sql = new StringBuffer(" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID,CEcomomicOutGUID as auxiliary_CEcomomicOutGUID, iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=");
        sql.append(iYear).append(" and imonth=").append(iMonth).append(" and cAcctGUID='").append(cAcctGUID).append("' and istatus=1 ");
        return getDm().queryForList(sql.toString(), new Object[0]);
    }

    /**
     * Debit-side opening rows for other editions, with the sixteen auxiliary keys of the non-g
     * voucher query.
     */
    public List<Map> getAssitInit(String iYear, String iMonth, String cAcctGUID) {
        StringBuffer sql = new StringBuffer(" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=");
        sql.append(iYear).append(" and imonth=").append(iMonth).append(" and cAcctGUID='").append(cAcctGUID).append("' and istatus=1 ");
        return getDm().queryForList(sql.toString(), new Object[0]);
    }

    /**
     * Credit-side counterpart of getAssitInit: iInitAMT and iInitAMT_F fill the credit columns and
     * the debit columns are '0'. The credit-side net formula, credit minus debit, therefore gives
     * the opening balance itself.
     */
    public List<Map> getAssitInit1(String iYear, String iMonth, String cAcctGUID) {
        StringBuffer sql = new StringBuffer(" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=");
        sql.append(iYear).append(" and imonth=").append(iMonth).append(" and cAcctGUID='").append(cAcctGUID).append("' and istatus=1 ");
        return getDm().queryForList(sql.toString(), new Object[0]);
    }

    /**
     * Credit-side opening rows for the g edition, with the extra CRevenueGUID, CFuntionOutGUID and
     * CEcomomicOutGUID keys.
     */
    public List<Map> getAssitInit1G(String iYear, String iMonth, String cAcctGUID) {
        StringBuffer sql = new StringBuffer(" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID,CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=");
        sql.append(iYear).append(" and imonth=").append(iMonth).append(" and cAcctGUID='").append(cAcctGUID).append("' and istatus=1 ");
        return getDm().queryForList(sql.toString(), new Object[0]);
    }

    /**
     * Formats the GL start period as the year plus the month divided by 100, in a seven-character
     * field with two decimals. Month 5 therefore yields the year followed by .05, month 12 by .12,
     * and no row gives an empty string.
     */
    public String getCurPeriod() {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT STR(iInitYear+iInitMonth/100.0,7,2) yearmonth FROM CO_SysInit ").append("WHERE cSubSysCode='gl' and iInitState=1");
        return IsNull(DbSvr.getDbService(null).getStringResult(sql.toString(), new Object[0]));
    }

    /**
     * Returns the first row of the named period statement for the GL subsystem code. getHuidui
     * reads its year and month entries and needs the row to exist.
     */
    private Map getCurrentPeriod() {
        return (Map)DbSvr.getDbService(null).queryFirstRow("finance_gl_acctclose.16", new Object[] {
                Constants.STR_SYSCODE_GL
            });
    }

    /**
     * Returns an empty string for null or for any value whose trimmed text is null in any letter
     * case. Other values return their untrimmed text, so surrounding spaces still count in the
     * equality tests that use it.
     */
    private String IsNull(Object obj) {
        if (obj == null)
            return "";
        if (obj.toString().trim().equalsIgnoreCase("null"))
            return "";
        else
            return obj.toString();
    }

    /**
     * Twin of IsNull for numbers: it yields 0 in the same two cases so new BigDecimal gets
     * parseable text. Any other non-numeric text still makes that constructor throw.
     */
    private String Isull(Object str) {
        if (str == null)
            return "0";
        if (str.toString().trim().equalsIgnoreCase("null"))
            return "0";
        else
            return str.toString();
    }
}
