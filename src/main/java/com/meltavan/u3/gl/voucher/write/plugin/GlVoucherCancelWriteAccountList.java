/*
 * Reverses the posting of a batch of general-ledger vouchers by subtracting their line totals from
 * the assist books and from the account books of the posted account and its parent accounts, then
 * clearing each voucher's post date and poster. minusGlAccountAndAssitBook drives the run. It
 * takes a lock in the static fset, builds one quoted IN list from the voucher ids and stamps the
 * voucher lines. It then groups line sums by account, currency, unit and period, updating
 * GL_AssistBook for accounts with assist items before calling minusGlAccount. minusGlAccount
 * climbs the parent chain one level per pass, converting amounts into each parent's currency, and
 * runs its updates as one batch. Both methods share the instance fields scale and ctimeStamp.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p> Title: GlVoucherCancelWriteAccountList</p>
 * <p> Description:总账凭证反记账</p>
 */
public final class GlVoucherCancelWriteAccountList {
    /**
     * Decimal places for converted foreign amounts. minusGlAccountAndAssitBook replaces it with
     * the GL_Param_CurrDecLen preference when that is not empty, and only the exchange-rate
     * divisions and roundings in minusGlAccount read it.
     */
    private int scale = 8;//金额小数点有效位数
    /**
     * Taken once when the instance is created and written unchanged into GL_VoucherLine,
     * GL_AccountBook and GL_Voucher rows. Every row touched by one instance therefore carries the
     * same stamp.
     */
    private long ctimeStamp = System.nanoTime();  //  时间戳
    /**
     * Static, so it is shared by all instances and keyed by account name. Synchronized, so that
     * concurrent requests add and remove entries one at a time.
     */
    public static Set fset = Collections.synchronizedSet(new HashSet());

    /**
     * Rolls back the posting of the vouchers whose ids are in cguidList. Each id is escaped and
     * joined into an IN list shared by every query, so the whole batch is handled as one set
     * rather than voucher by voucher.
     */
    public void minusGlAccountAndAssitBook(List cguidList) {
        String minusUser = SecurityService.getAccount();
        int sizeNum = cguidList.size();
        // Set.add returns false when the value from SecurityService.getAccount() is already
        // present. A second call with that value throws a BusinessException before any database
        // work, and the finally block removes the entry again.
        boolean isCanMinus = fset.add(minusUser);
        if (!isCanMinus) {
            throw new BusinessException("\u5f53\u524d\u8d26\u5957\u5df2\u6709\u7528\u6237\u6b63\u5728\u53cd\u8bb0\u8d26\uff0c\u8bf7\u7a0d\u5019\uff01");

        }
        try {
            // A null argument is passed to DbSvr.getDbService here, and the same dbSvr is handed
            // down to minusGlAccount so that both methods work through one service.
            DbSvr dbSvr = DbSvr.getDbService(null);
            String kemuCode = "";//科目编码
            String kemuId = "";//科目主键
            String voucherLineId = "";//凭证分录主键
            String voucherId = "";//凭证主键
            String currencyId = "";//账户中科目的币别id

            BigDecimal iDebitAMT = new BigDecimal(0);//借方发生金额
            String subSysCode = "GL";   // 子系统
            String iHandleUser = null; // 操作用户。
            String post_user = null;
            final StringBuffer voucherIdSb = new StringBuffer();

            String year = null;
            String month = null;
            String newDate = "";

            boolean currIsValidate = GlVoucherWriteUtils.isInit();  //科目是否初始化

            // Reversal needs initialized accounts; otherwise the run stops with CodeException
            // ex005 before any query is issued.
            if (!currIsValidate) {
                throw new CodeException("ex005");
            }
            String param = Prefer.get("GL_Param_CurrDecLen").trim();
            if (!GlVoucherWriteUtils.IsNull(param).equals("")) {
                scale = Integer.parseInt(param);
            }
            // The GL init period gives the starting newDate as yyyy-MM-01, zero-padded so that it
            // compares as text with the voucher dates below.
            final StringBuffer sbMax = new StringBuffer("SELECT iYear year,iMonth month FROM CO_SysInit WHERE cSubSysCode='").append(subSysCode).append("'");
            Map mapMax = dbSvr.getOneRecorder(sbMax.toString());
            if ((mapMax != null) && (!mapMax.isEmpty())) {
                year = GlVoucherWriteUtils.IsNull(((Number) mapMax.get("year")).toString());
                month = GlVoucherWriteUtils.IsNull(((Number) mapMax.get("month")).toString());
                // Month 3 becomes "03" and month 11 stays "11", so the text always has the form
                // year-MM-01.
                newDate = year + "-" + (month.length() == 1 ? "0" : "") + month + "-01";
            }
            voucherIdSb.delete(0, voucherIdSb.length());
            voucherIdSb.delete(0, voucherIdSb.length());
            // Each id gets its single quotes doubled and is followed by ',' so for ids A and B the
            // buffer holds A','B',' at the end of the loop.
            if ((cguidList != null) && (sizeNum > 0)) {
                for (int m = 0; m < sizeNum; m++) {
                    String cguid = (String) cguidList.get(m);
                    voucherIdSb.append(escapeLiteral(cguid)).append("','");
                }
            }

            final StringBuffer sb = new StringBuffer();
            sb.delete(0, sb.length());
            // Dropping the last two characters removes the trailing ,' and the wrapper gives
            // ('A','B'). An empty id list leaves the buffer empty, so substring throws and the
            // catch block wraps the error in a RuntimeException.
            sb.append("('").append(voucherIdSb.substring(0, voucherIdSb.length() - 2)).append(")");

            //查询凭证分录
            List lines = null;
            StringBuffer voucherline = new StringBuffer();

            final String queryByVoucherLineId = "select b.cAcctGUID as kemuId," +
                    "b.cAcctDispName as kemuName,b.cGUID as voucherLineId," +
                    "a.cguid as voucherId, b.cCurGUID as currencyId," +
                    "b.cUOMGUID as cUOMGUID ," +
                    "b.iDebitAMT as iDebitAMT,b.iDebitAMT_F as iDebitAMT_F," +
                    "b.iCreditAMT as iCreditAMT,b.iCreditAMT_F as iCreditAMT_F," +
                    "b.iDebitQTY as iDebitQTY,b.iCreditQTY as iCreditQTY," +
                    "b.cSettleNo as cSettleNo,b.iCAImport as iCAImport," +
                    "a.cCode as cCode,a.dPostDate as dPostDate," +
                    "a.cPosterGUID as cPosterGUID," +
                    "b.iCheckAMT as iCheckAMT,b.iCheckAMT_F as iCheckAMT_F," +
                    "a.iAuditStatus as iAuditStatus,a.cCashierGUID as cCashierGUID," +
                    "b.cTranNo as cTranNo,c.cCode as curCode," +
                    "d.cCode as kemuCode,d.iBalanceDir as iBalanceDir," +
                    "d.iCash as iCash,d.iBank as iBank," +
                    "d.iContact as iContact," +
                    "d.iAcctItem as iAcctItem,d.istatus as istatus," +
                    "d.cUOMGUID as cUOMGUID," +
                    "d.iLevel as iLevel," +
                    "d.cParentID as cParentID," +
                    "a.iReverse as iReverse ," +
                    "a.cOrignalVouGUID as cOrignalVouGUID," +
                    "a.iStatus as voustatus," +
                    "a.cAuditorGUID as cAuditorGUID," +
                    "a.iYear as year, a.iMonth month," +
                    "a.cVouTypeGUID as cvouguid," +
                    "a.iTranType as iTranType," +
                    "b.cGenTranfVoucher as cGenTranfVoucher," +
                    "e.ccode cvoutypecode,a.dTranDate from gl_voucher a," +
                    "gl_voucherline b," +
                    "GL_Currency c," +
                    "GL_Account d," +
                    "GL_VoucherType e where " +
                    "a.cVouTypeGUID=e.cguid " +
                    "and a.cguid=b.cvouguid " +
                    "and b.cCurGUID=c.cGUID " +
                    "and b.cAcctGUID=d.cGUID " +
                    "and a.cguid in " + sb.toString();
            // One row per voucher line, joined to its voucher, currency, account and voucher type.
            // Only rows whose joins all match are returned.
            lines = dbSvr.executeQuery(new Eso(queryByVoucherLineId, null));

            // When none of the ids yields a joined line, the run stops with CodeException ex023
            // before anything is updated.
            if ((lines == null) || (lines.size() == 0)) {
                throw new CodeException("ex023");
            }
            Map map;
            // From each row, this loop keeps the escaped line id for the timestamp update and
            // moves newDate forward. The other values read here are overwritten on the next row.
            for (Object line : lines) {
                map = (Map) line;
                voucherline.append(escapeLiteral((String) map.get("voucherLineId"))).append("','");

                kemuId = (String) map.get("kemuId");
                iDebitAMT = (BigDecimal) map.get("iDebitAMT");//借方发生金额
                BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT");//贷方发生金额
                String cCode = GlVoucherWriteUtils.IsNull((String) map.get("cCode"));
                String dPostDate = GlVoucherWriteUtils.IsNull((map.get("dPostDate") + "").trim());
                post_user = GlVoucherWriteUtils.IsNull((String) map.get("cPosterGUID"));
                Number iReverse1 = (Number) map.get("iReverse");
                String iReverse = IsNull(iReverse1);   //凭证是否冲销

                String cOrignalVouGUID = GlVoucherWriteUtils.IsNull((String) map.get("cOrignalVouGUID"));

                final BigDecimal iCheckAMT = (BigDecimal) map.get("iCheckAMT");
                final BigDecimal iCheckAMT_F = (BigDecimal) map.get("iCheckAMT_F");

                Number temp = (Number) map.get("iCAImport");

                String iCAImport;
                if (temp != null) {
                    iCAImport = temp.toString();
                } else {
                    iCAImport = "0";
                }

                // 获取当前凭证的会计期间
                Number year1 = (Number) map.get("year"); // 会计年
                // year and month are overwritten on every row. The book updates below take each
                // voucher's own period from the grouped rows instead.
                year = year1.toString();

                Number month1 = (Number) map.get("month"); // 会计月
                month = month1.toString();

                String cvoutypecode = (String) map.get("cvoutypecode");//凭证字

                voucherId = (String) map.get("voucherId");

                String dTranDate = IsNull(map.get("dTranDate"));//凭证日期
                // Dates are compared as text. newDate ends up as the later of the init-period
                // start and the latest transaction date among the lines, and minusGlAccount uses
                // it for exchange-rate lookup.
                if (newDate.compareTo(dTranDate) < 0) {
                    newDate = dTranDate;
                }
            }

            StringBuffer vousb = new StringBuffer();
            vousb.delete(0, vousb.length());
            // The line ids are trimmed and wrapped the same way as the voucher id list.
            vousb.append("('").append(voucherline.substring(0, voucherline.length() - 2)).append(")");
            String sql_voucherline = null;
            // Every selected voucher line is stamped with this instance's ctimeStamp before any
            // book is changed.
            sql_voucherline = "update gl_voucherline set ctimestamp='" + ctimeStamp + "' where cguid in " + vousb.toString();
            dbSvr.execute(new Eso(sql_voucherline, null));

            /**
             * 科目账簿回滚
             *
             */
            String queryDebitVoucherLine = "select d.cCode as cCode,a.iYear as year,a.iMonth as month," +
                    "d.cguid as cAcctGUID, c.cguid as cCurGUID ," +
                    "b.cUOMGUID ,d.iContact," +
                    "d.iAcctItem," +
                    "d.iLevel," +
                    "d.cParentID," +
                    "e.cAcctGUID fuzhu,sum(b.iDebitAMT) as debt," +
                    "sum(b.iCreditAMT) as credit," +
                    "sum(b.iDebitAMT_F) as debtf," +
                    "sum(b.iCreditAMT_F) as creditf," +
                    "sum(b.iDebitQTY) as debtqty," +
                    "sum(b.iCreditQTY) as creditqty " +
                    " from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d " +
                    "left join (select distinct a.cAcctGUID " +
                    "from GL_AccountLine a,GL_AcctItemType b,gl_account c " +
                    "where a.cAcctItemTypeGUID=b.cGUID " +
                    " and a.cAcctGUID=c.cGUID) e on e.cAcctGUID= d.cGUID " +
                    " where b.cAcctGUID=d.cguid " +
                    "and a.cguid=b.cVouGUID " +
                    "and b.cCurGUID=c.cguid " +
                    "and a.cguid in " + sb.toString() +
                    "  group by  d.cCode,d.cguid,c.cguid,b.cUOMGUID," +
                    "d.iContact,d.iAcctItem,d.iLevel,d.cParentID," +
                    "e.cAcctGUID,a.iYear,a.iMonth";

            List lineList = dbSvr.executeQuery(new Eso(queryDebitVoucherLine, null));
            // The base currency is passed to minusGlAccount, which uses it for parent accounts
            // that have no currency of their own.
            String curr = GlVoucherWriteUtils.getCurrency();//本位币
            List listValue = null;
            String queryString = "";

            for (Object aLineList : lineList) {

                Map kemuByIdMap = (Map) aLineList;
                // Each group row holds one period's sums, so its books are updated in that period.
                year = kemuByIdMap.get("year").toString();
                month = kemuByIdMap.get("month").toString();
                String cAcctGUID = (String) kemuByIdMap.get("cAcctGUID");
                String cCurGUID = GlVoucherWriteUtils.IsNull((String) kemuByIdMap.get("cCurGUID"));
                String cUOMGUID = GlVoucherWriteUtils.IsNull((String) kemuByIdMap.get("cUOMGUID"));
                String iContact = GlVoucherWriteUtils.IsNull(kemuByIdMap.get("fuzhu") + "");
                // A null sum, for example from a group whose lines all hold nulls, becomes zero.
                // Otherwise the value is rebuilt from its text through MathUtil.getBigDecimal.
                BigDecimal debt = (BigDecimal) kemuByIdMap.get("debt") == null ? new BigDecimal(0) :
                        MathUtil.getBigDecimal(kemuByIdMap.get("debt").toString());
                BigDecimal credit = (BigDecimal) kemuByIdMap.get("credit") == null ? new BigDecimal(0) :
                        MathUtil.getBigDecimal(kemuByIdMap.get("credit").toString());

                BigDecimal debtf = (BigDecimal) kemuByIdMap.get("debtf") == null ? new BigDecimal(0) :
                        MathUtil.getBigDecimal(kemuByIdMap.get("debtf").toString());
                BigDecimal creditf = (BigDecimal) kemuByIdMap.get("creditf") == null ? new BigDecimal(0) :
                        MathUtil.getBigDecimal(kemuByIdMap.get("creditf").toString());

                BigDecimal debtqty = (BigDecimal) kemuByIdMap.get("debtqty") == null ? new BigDecimal(0) :
                        MathUtil.getBigDecimal(kemuByIdMap.get("debtqty").toString());
                BigDecimal creditqty = (BigDecimal) kemuByIdMap.get("creditqty") == null ? new BigDecimal(0) :
                        MathUtil.getBigDecimal(kemuByIdMap.get("creditqty").toString());

                // An account with no assist item only needs its account-book chain rolled back, so
                // the assist-book work below is skipped for this row.
                if (iContact.equals("")) {
                    minusGlAccount(curr, kemuByIdMap, dbSvr, year, month, cAcctGUID, cCurGUID, debt, credit, debtf, creditf, debtqty, creditqty, cUOMGUID, newDate);
                    continue;
                }


                // 查找科目的辅助核算项。
                StringBuffer sb1 = new StringBuffer(" select ");
                StringBuffer sb2 = new StringBuffer();
                StringBuffer sb3 = new StringBuffer();
                StringBuffer sb4 = new StringBuffer();
                StringBuffer sb5 = new StringBuffer();
                StringBuffer selSB = new StringBuffer(" where "); //查找出来所有得辅助核算项,拼出where 条件的sql
                StringBuffer sb6 = new StringBuffer();
                StringBuffer sb7 = new StringBuffer();
                StringBuffer queryAssist = new StringBuffer();
                List list;
                // The named query returns one row per assist item of the account, and cIDFieldName
                // is the GL_VoucherLine column that holds that item's value.
                list = (List) dbSvr.queryForList("gl_voucher_write_sql.assist", new Object[]{cAcctGUID});
                List finalList = new ArrayList();   // 辅助核算字段名.
                // For item columns F1 and F2, sb2 becomes t.F1,t.F2, and selSB becomes where t.F1
                // is not null and t.F2 is not null and, with a trailing and.
                for (Object aList : list) {
                    Map map1 = (Map) aList;
                    sb2.append("t.").append((String) map1.get("cIDFieldName")).append(",");
                    sb3.append((String) map1.get("cIDFieldName")).append(",");

                    finalList.add((String) map1.get("cIDFieldName"));
                    selSB.append(" t.").append((String) map1.get("cIDFieldName")).append(" is not null and ");
                }
                selSB = new StringBuffer((selSB.toString()).trim());
                String sb2Str = sb2.toString();//核算项

                // The grouped query sums this account's lines in the selected vouchers that fall
                // in the row's year and month and have every assist column set. The selSB
                // substring drops the trailing and, and the sb2Str substring drops the trailing
                // comma.
                sb1.append(sb2Str).
                        append(" t.cAcctGUID,").append("t.cCurGUID,").append("t.cUOMGUID,").
                        append(" isnull(sum(t.iDebitAMT),0) as debt, ").
                        append(" isnull(sum(t.iCreditAMT),0) as credit,").
                        append("isnull(sum(t.iDebitAMT_F),0) as debtf, ").
                        append("isnull(sum(t.iCreditAMT_F),0) as creditf," +//外币
                                "isnull(sum(t.iDebitQTY),0) as debtqty," +
                                "isnull(sum(t.iCreditQTY),0) as creditqty  ").//数量
                        append("from (select * from  GL_VoucherLine  where  cAcctGUID='").
                        append(cAcctGUID).
                        append("' and cVouGUID in ").
                        append(sb.toString()).
                        append(" and cVouGUID in (select cGUID from GL_Voucher where iYear=? and iMonth=?)").append(") t ").
                        append(selSB.substring(0, selSB.length() - 3)).
                        append(" group by ").
                        append(sb2Str.substring(0, sb2Str.length() - 1)).
                        append(",t.cAcctGUID,t.cCurGUID,t.cUOMGUID ");

                String voucherAssitNo = sb1.toString();

                // year and month are the only bound parameters, filling the two placeholders in
                // the period sub-select.
                list = dbSvr.executeQuery(new Eso(voucherAssitNo, new Object[]{year, month}));
                listValue = null;
                selSB = null;
                sb1 = null;
                sb2 = null;

                int size = finalList.size();
                String attributeValue = "";
                // The assist-book keys are loaded for this row's period.
                Map voucherMapSign = GlVoucherWriteUtils.getAssistBookMap(dbSvr, year, month);

                // Each result row is one combination of assist values for this account, currency
                // and unit.
                for (Object aList : list) {

                    Map m1 = (Map) aList;
                    // sb4 becomes an extra where clause, one and column='value' per assist column,
                    // which narrows the update to this combination's GL_AssistBook row.
                    for (int i = 0; i < size; i++) {
                        sb4.append(" and ").
                                append((String) finalList.get(i)).
                                append("='").
                                append((String) m1.get((String) finalList.get(i))).append("'");
                        sb5.append((String) m1.get((String) finalList.get(i))).append("','");
                    }
                    // 辅助账中存在该辅助核算组合时才回滚
                    if (voucherMapSign.get(GlVoucherWriteUtils.getAssistStr(m1)) != null) {
                        // The combination's sums are subtracted from both the period and the
                        // year-to-date columns for base, foreign and quantity amounts in the row's
                        // year and month. The unit condition is added only when a unit is set.
                        queryAssist.append("update ").
                                append("GL_AssistBook ").
                                append("set iDebitAMT=iDebitAMT-(").append(((BigDecimal) m1.get("debt")).toString()).
                                append("),").
                                append("iCreditAMT=iCreditAMT-(").append(((BigDecimal) m1.get("credit")).toString()).
                                append("),").
                                append("iYearDebitAMT=iYearDebitAMT-(").append(((BigDecimal) m1.get("debt")).toString()).
                                append("),").
                                append("iYearCreditAMT=iYearCreditAMT-(").append(((BigDecimal) m1.get("credit")).toString()).
                                append("),").
                                append("iDebitAMT_F=iDebitAMT_F-(").append(((BigDecimal) m1.get("debtf")).toString()).
                                append("),").
                                append("iCreditAMT_F=iCreditAMT_F-(").append(((BigDecimal) m1.get("creditf")).toString()).
                                append("),").
                                append("iYearDebitAMT_F=iYearDebitAMT_F-(").append(((BigDecimal) m1.get("debtf")).toString()).
                                append("),").
                                append("iYearCreditAMT_F=iYearCreditAMT_F-(").append(((BigDecimal) m1.get("creditf")).toString()).
                                append("),").
                                append("iDebitQTY=iDebitQTY-(").append(((BigDecimal) m1.get("debtqty")).toString()).
                                append("),").
                                append("iCreditQTY=iCreditQTY-(").append(((BigDecimal) m1.get("creditqty")).toString()).
                                append("),").
                                append("iYearDebitQTY=iYearDebitQTY-(").append(((BigDecimal) m1.get("debtqty")).toString()).
                                append("),").
                                append("iYearCreditQTY=iYearCreditQTY-(").append((BigDecimal) m1.get("creditqty")).
                                append(") ").
                                append("where iYear=").
                                append(year).
                                append(" and iMonth=").append(month).
                                append(" and cAcctGUID='").append(cAcctGUID).append("' and cCurGUID='").
                                append(cCurGUID).append("' ").
                                append(cUOMGUID.equals("") ? "" : "and cUomGUID=? ").
                                append(sb4.toString());
                        // cUOMGUID is the only bound parameter, and it is bound only when the unit
                        // condition was appended.
                        dbSvr.execute(new Eso(queryAssist.toString(), cUOMGUID.equals("") ? null : new Object[]{cUOMGUID}));
                    }
                    // The buffers are cleared after each combination so that the next update's
                    // where clause does not carry the previous assist values.
                    sb4.delete(0, sb4.length());
                    sb5.delete(0, sb5.length());
                    sb6.delete(0, sb6.length());
                    sb7.delete(0, sb7.length());
                    queryAssist.delete(0, queryAssist.length());
                }


                // After its assist books, the account's chain of account books is still rolled
                // back with the group's full totals.
                minusGlAccount(curr, kemuByIdMap, dbSvr, year, month, cAcctGUID, cCurGUID, debt, credit, debtf, creditf, debtqty, creditqty, cUOMGUID, newDate);

            }

            StringBuffer sbVoucher = new StringBuffer();
            // After the book updates, the selected vouchers that still have a post date are
            // counted. If the count differs from the list size, including when the list repeats an
            // id, a BusinessException ends the run before the vouchers are changed.
            sbVoucher.append("select count(cguid) as numguid from gl_voucher where dPostDate is not null and cGUID in ").append(sb.toString());
            String strVoucher = dbSvr.getStringResult(sbVoucher.toString());
            if (!IsNull(strVoucher).equals((sizeNum + "").trim())) {
                throw new BusinessException("\u5f53\u524d\u8d26\u5957\u6709\u5176\u4ed6\u7528\u6237\u5df2\u7ecf\u53cd\u8bb0\u8d26\u5b8c\u6bd5\uff01");
            }

            kemuCode = null;
            sbVoucher.delete(0, sbVoucher.length());
            // Clearing dPostDate and cPosterGUID marks the vouchers as no longer posted, and the
            // shared stamp is written with them.
            sbVoucher.append("update GL_Voucher set dPostDate=null").append(",cPosterGUID=null").append(",cTimeStamp='").append(ctimeStamp).
                    append("' where cGUID in ").
                    append(sb.toString());

            dbSvr.update(sbVoucher.toString());
            sbVoucher = null;
        } catch (Exception e) {

            // Coded and business errors are rethrown unchanged. Any other exception is printed
            // and rethrown, so that the caller does not take the reversal as done.
            if (e instanceof CodeException) {
                throw (CodeException) e;
            }

            if (e instanceof BusinessException) {
                throw (BusinessException) e;
            }

            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // The lock entry is released on success and on every exception, so later calls with
            // the same account value can proceed.
            fset.remove(minusUser);
        }
    }


    /**
     * 反记账
     *
     * @param curr     本位币
     * @param map
     * @param dbSvr
     * @param year
     * @param month
     * @param kemuId   科目id
     * @param cCurrcou 科目对应的币别
     */
    public void minusGlAccount(String curr, Map map, DbSvr dbSvr, String year, String month, String kemuId, String cCurrcou, BigDecimal debitAMT,
                               BigDecimal iCreditAMT, BigDecimal iDebitAMT_F, BigDecimal iCreditAMT_F, BigDecimal iDebitQTY, BigDecimal iCreditQTY, String uomGUID, String newDate) {
        // With no service passed in, the same default service that minusGlAccountAndAssitBook uses
        // is obtained.
        if (dbSvr == null) {
            dbSvr = DbSvr.getDbService(null);
        }
        String isReverse = "0";
        int count = 1;
        String student = "";
        Map countMap = new HashMap();

        StringBuffer sb = new StringBuffer();
        Map containKemuMap = null;
        BigDecimal zeroAccount = new BigDecimal(0);
        String accountId = "";
        List sqlList = new ArrayList();

        String cCurGUID = "";
        String cUOMGUID = "";

        // Without the group row the account's level and parent are unknown, so nothing is updated.
        if ((map == null) || (map.isEmpty())) {
            return;
        }

        // The account's level sets the number of passes. A level-3 account yields three update
        // statements: one for the account itself, one for its parent and one for the grandparent.
        final int kemuLevel = ((Number) map.get("iLevel")).intValue();
        String parentKemuId = (String) map.get("cParentID");
        String kemuCode = IsNull(map.get("cCode"));

        int level = kemuLevel;

        // 从当前科目逐级向上回滚各级科目账簿
        while (level > 0) {

            // Each pass subtracts the amounts from one account's period and year-to-date totals in
            // the given year and month, filtered by that account's currency and, when set, its
            // unit.
            sb.append("update GL_AccountBook ").
                    append("set iDebitAMT=iDebitAMT-(").append(MathUtil.toPlainString(debitAMT)).
                    append("), ").
                    append("iCreditAMT=iCreditAMT-(").append(MathUtil.toPlainString(iCreditAMT)).
                    append("),").
                    append("iYearDebitAMT=iYearDebitAMT-(").append(MathUtil.toPlainString(debitAMT)).
                    append("),").
                    append("iYearCreditAMT=iYearCreditAMT-(").append(MathUtil.toPlainString(iCreditAMT)).
                    append("),").//本位币

                    append("iDebitAMT_F=iDebitAMT_F-(").append(MathUtil.toPlainString(iDebitAMT_F)).
                    append("),").
                    append("iCreditAMT_F=iCreditAMT_F-(").append(MathUtil.toPlainString(iCreditAMT_F)).
                    append("),").
                    append("iYearDebitAMT_F=iYearDebitAMT_F-(").append(MathUtil.toPlainString(iDebitAMT_F)).
                    append("),").
                    append("iYearCreditAMT_F=iYearCreditAMT_F-(").append(MathUtil.toPlainString(iCreditAMT_F)).
                    append("),").//原币
                    append(" iDebitQTY=iDebitQTY-(").append(MathUtil.toPlainString(iDebitQTY)).
                    append("), ").
                    append("iCreditQTY=iCreditQTY-(").append(MathUtil.toPlainString(iCreditQTY)).
                    append("),").
                    append("iYearDebitQTY=iYearDebitQTY-(").append(MathUtil.toPlainString(iDebitQTY)).
                    append("),").
                    append("iYearCreditQTY=iYearCreditQTY-(").append(MathUtil.toPlainString(iCreditQTY)).
                    append("),").//数量
                    append("ctimestamp").append("='").append(ctimeStamp).//时间戳

                    append("' ").
                    append("where ").
                    append("iYear=").append(year).append(" ").
                    append("and ").
                    append("iMonth=").append(month).append(" ").
                    append("and ").
                    append("cAcctGUID='").append(kemuId).append("' ").
                    append("and ").
                    append("cCurGUID='").append(cCurrcou).append("' ").
                    append(uomGUID.equals("") ? "" : "and cUomGUID=? ");
            // Statements are only collected here. All of them run together after the loop.
            sqlList.add(new Eso(sb.toString(), uomGUID.equals("") ? null : new Object[]{uomGUID}));
            // For an account below level 1, the amounts, currency, unit and account id are
            // recomputed so that the next pass updates the parent's book in the parent's terms.
            if (kemuLevel != 1) {   //若科目不是一级科目
                String contain_currency = GlVoucherWriteUtils.getCurrencyId(parentKemuId);
                // A parent with no currency of its own keeps its foreign columns equal to base
                // amounts, so the base debit and credit are copied into them.
                if (contain_currency.equals("")) {
                    iDebitAMT_F = debitAMT;
                    iCreditAMT_F = iCreditAMT;
                } else {
                    if (!cCurrcou.equals(contain_currency)) {   // 若科目的币别与上级科目的币别不相同
                        String fix = GlVoucherWriteUtils.getFix(dbSvr, contain_currency);
                        // The rate is looked up for the parent's currency in this period, using
                        // newDate. If no rate is found, a BusinessException naming the account
                        // code stops the rollback before any statement in the list has run.
                        Map curMap = GlVoucherWriteUtils.getCurMap(dbSvr, contain_currency, year, month, newDate, fix);

                        if ((curMap == null) || curMap.isEmpty()) {
                            throw new BusinessException("\u5916\u5e01\u79d1\u76ee\u3010" + kemuCode + "\u3011\u6ca1\u6709\u627e\u5230\u5bf9\u5e94\u7684\u6c47\u7387\uff0c\u8bf7\u68c0\u67e5\uff01");
                        }

                        String operator = (String) curMap.get("cOperator");
                        BigDecimal iCurRate = (BigDecimal) curMap.get("iCurRate");

                        // With operator * the base amount is divided by the rate. A debit of 700
                        // at rate 7 gives 100 at scale 8, rounded half up. Zero amounts are
                        // skipped and keep their previous foreign value.
                        if (operator.equals("*")) {

                            if (debitAMT.compareTo(zeroAccount) != 0) {
                                iDebitAMT_F = debitAMT.divide(iCurRate, scale, BigDecimal.ROUND_HALF_UP);
                            }
                            if (iCreditAMT.compareTo(zeroAccount) != 0) {
                                iCreditAMT_F = iCreditAMT.divide(iCurRate, scale, BigDecimal.ROUND_HALF_UP);
                            }
                        } else if (operator.equals("/")) {
                            if (debitAMT.compareTo(zeroAccount) != 0) {
                                iDebitAMT_F = debitAMT.multiply(iCurRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
                            }
                            if (iCreditAMT.compareTo(zeroAccount) != 0) {
                                iCreditAMT_F = iCreditAMT.multiply(iCurRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
                            }
                        }

                    }
                }

                Map kemuIdMap = GlVoucherWriteUtils.getKemu(dbSvr, parentKemuId);
                String tempUOM = "";
                String tempCurrency = "";

                if (kemuIdMap != null) {
                    tempUOM = GlVoucherWriteUtils.IsNull(kemuIdMap.get("cUOMGUID") + "");
                    tempCurrency = GlVoucherWriteUtils.IsNull(kemuIdMap.get("cCurGUID") + "");
                }

                // The next pass filters on the parent's currency, or on the base currency when the
                // parent has none.
                if (contain_currency.equals("")) {
                    cCurrcou = curr;
                } else {
                    cCurrcou = contain_currency;
                }

                // Quantities only roll up when the parent uses the same unit. Once they are
                // zeroed, they stay zero for every higher level.
                if (!uomGUID.equals(tempUOM)) {
                    iDebitQTY = zeroAccount;
                    iCreditQTY = zeroAccount;
                }
                uomGUID = tempUOM;

                String cCurCode = tempCurrency;
                kemuId = parentKemuId;

                if (kemuIdMap != null) {
                    parentKemuId = IsNull(kemuIdMap.get("cParentID") + "");
                }
            }
            // The buffer is reused, so it is cleared before the next pass builds its statement.
            sb.delete(0, sb.length());
            level--;
        }
        try {
            // All collected updates run in one executeAllEso call. Any failure is printed and
            // turned into CodeException ex017.
            dbSvr.executeAllEso(sqlList);
            sqlList = null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CodeException("ex017");
        }

    }

    //SQL字符串字面量转义
    private static String escapeLiteral(String value) {
        // Single quotes are doubled, so a'b becomes a''b inside a quoted SQL literal. A null value
        // becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }

    //空值判断
    private String IsNull(Object obj) {
        // Returns an empty string for null or for text that trims to null in any letter case, such
        // as " NULL ". Otherwise it returns toString untrimmed.
        if (obj == null) {
            return "";
        } else {
            if (obj.toString().trim().equalsIgnoreCase("null")) {
                return "";
            } else {
                return obj.toString();
            }
        }
    }
}
