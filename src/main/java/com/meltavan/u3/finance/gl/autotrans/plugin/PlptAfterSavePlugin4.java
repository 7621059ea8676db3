/*
 * Builds a profit-and-loss transfer voucher when the form is submitted and hands it to the voucher
 * editor. doSubmitAction reads the period and loads the template header through getSql(0). It
 * takes the account rows from getPlptList and gets their balances per assist combination from
 * getSql(1). genLine turns each balance into a closing line, and the opposite amounts collect on
 * profit-account lines keyed by profit account plus assist items. After netting, forwardVoucher
 * stores the voucher XML in the session and opens the import tab. The other helpers read opening
 * balances from GL_AccountBook and GL_AssistBook, compare them with posted movements (isYe),
 * derive rates and prices, and normalise null or "null" values through IsNull and Isull.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;
import com.meltavan.u3.finance.gl.autotrans.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

/**
 * 批量结转损益插件
 */
public class PlptAfterSavePlugin4 extends AutoTranSqlPlugin implements SubmitListener {

    /**
     * Platform database service, looked up once per plugin instance from the bean "dbsvr". It runs
     * the named queries (isExist, queryFirstRow) and getCurPeriod, while the SQL strings built in
     * this class go through getDm() from the parent class.
     */
    private DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

    /**
     * Generates the period's P&L transfer voucher (tran_type 103): every checked account of
     * getPlptList is closed by genLine, one line per assist combination of getSql(1) (the period's
     * opening and movements; unposted vouchers too when check_plpt is "true"), against its profit
     * account (the row's profacctcode, else the one of the template getSql(0)), netted per profit
     * account and assist combination. The voucher goes to forwardVoucher.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
        // "yearmonth" must be the year and month joined by a dot, the same form getCurPeriod
        // produces. Without a dot, ym has one element and ym[1] throws
        // ArrayIndexOutOfBoundsException. A non-numeric part throws NumberFormatException before
        // anything is built.
        String[] ym = bus.getString("yearmonth").split("\\.");
        Integer year = Integer.valueOf(ym[0]);
        Integer month = Integer.valueOf(ym[1]);
        // An empty or null template means the transfer settings were never saved, so the user gets
        // a message and no voucher is made.
        Map header = getDm().queryForMap(getSql(0), new Object[0]);
        if (header == null || header.isEmpty()) {
            AcctUtil.sendMessageByAction(bus, "请先保存期间损益结转设置！");
            return;
        }
        // IsNull turns an absent flag into "", so it reaches getSql(1) as a non-null string and
        // only the exact value the SQL tests changes the result.
        String check = IsNull(bus.getString("check_plpt"));
        Voucher voucher = new Voucher();
        voucher.getHeader().setAffix("0");
        voucher.getHeader().setCashier("");
        voucher.getHeader().setEnter(SecurityService.getId() + "^" + SecurityService.getName());
        voucher.getHeader().setRemark(IsNull(header.get("remark")));
        // The voucher type chosen on the form wins when it is non-blank; otherwise the type stored
        // in the template header is used.
        voucher.getHeader().setType(IsNull(bus.getString("vouchtype")).equals("") ? IsNull(header.get("vouchtype")) : bus.getString("vouchtype"));
        voucher.getHeader().setTrantype("103");
        voucher.getConfig().setCurcheck("0");
        ArrayList<VoucherLine> lines = voucher.getBody().getVoucherLines();
        // LinkedHashMap keeps profit lines in first-seen order, so they are appended after all
        // account lines in a stable order.
        Map<String, VoucherLine> profitLines = new LinkedHashMap<String, VoucherLine>();
        for (Map item : getPlptList(bus)) {
            // Only rows whose checked value is exactly "1" are closed. The default account query
            // in getPlptList selects 1 for every row, while the "config1" path takes whatever the
            // client sent.
            if (!IsNull(item.get("checked")).equals("1")) {
                continue;
            }
            String profit = IsNull(item.get("profacctcode"));
            // A non-blank profacctcode is split on '*', and only the part before the first '*' is
            // turned into a GUID by AcctUtil.getCguid, so "a*b" resolves from "a". A blank value
            // falls back to the template's profit account GUID.
            profit = profit.equals("") ? IsNull(header.get("profacct")) : AcctUtil.getCguid(profit.split("\\*")[0]);
            // True when the named query finance_gl_autotrans.15 finds a row for the profit
            // account. It decides below whether profit lines carry assist items and are kept apart
            // per combination.
            boolean profitAssist = dbSvr.isExist("finance_gl_autotrans.15", new Object[]{profit});
            // The eleven parameters must follow the placeholder order of getSql(1): year, month
            // and the account id repeated in this pattern, then the unposted-voucher flag last.
            // Changing that SQL means changing this array too.
            List<Map> amts = getDm().queryForList(getSql(1), new Object[]{year, month, item.get("id"), year, month, item.get("id"), item.get("id"), year, month, item.get("id"), check});
            for (Map amt : amts) {
                // genLine returns null when the rounded balance is zero. Such rows add neither an
                // account line nor anything to a profit line.
                VoucherLine line = genLine(IsNull(item.get("id")), amt, item, header);
                if (line == null) {
                    continue;
                }
                // The assist items must be copied before the key below is built, because the key
                // reads line.getAccItems().
                line.addAccItems(amt);
                // Ids are 1-based positions in lines. Setting the id before add makes the first
                // line "1", the second "2", and so on.
                line.setId(lines.size() + 1 + "");
                lines.add(line);
                // Without assist on the profit account the key is the profit GUID alone, so every
                // closed account sharing that profit account merges into one line. With assist,
                // the item string is appended, so each combination gets its own profit line.
                String key = profit + (profitAssist ? line.getAccItems().toString() : "");
                VoucherLine p = profitLines.get(key);
                if (p == null) {
                    p = new VoucherLine();
                    p.setAcct(profit);
                    p.setSummary(IsNull(header.get("summary")));
                    if (profitAssist) {
                        p.addAccItems(amt);
                    }
                    profitLines.put(key, p);
                }
                // Sides are swapped: the account line's credit becomes profit debit, and its debit
                // becomes profit credit, so profit lines mirror the closing lines. For example, a
                // revenue line debited 500 adds 500 to its profit line's credit.
                p.setDebitMon(new BigDecimal(p.getDebitMon()).add(new BigDecimal(line.getCreditMon())) + "");
                p.setCreditMon(new BigDecimal(p.getCreditMon()).add(new BigDecimal(line.getDebitMon())) + "");
            }
        }
        // Reached when every checked account's balance rounded to zero or no row was checked.
        // Nothing is forwarded then.
        if (lines.isEmpty()) {
            AcctUtil.sendMessageByAction(bus, "没有需要结转的损益数据！");
            return;
        }
        for (VoucherLine p : profitLines.values()) {
            // Each profit line ends up on one side only. For example, debit 300 and credit 500
            // give a net of -200, written as credit 200 and debit 0. A net of exactly zero drops
            // the profit line, since its opposite entries already cancel.
            BigDecimal net = new BigDecimal(p.getDebitMon()).subtract(new BigDecimal(p.getCreditMon()));
            if (net.signum() != 0) {
                p.setDebitMon(net.signum() > 0 ? net + "" : "0");
                p.setCreditMon(net.signum() > 0 ? "0" : net.negate() + "");
                // Profit line ids continue the numbering after the account lines.
                p.setId(lines.size() + 1 + "");
                lines.add(p);
            }
        }
        // The voucher is not saved here; it is passed to the import page through the session.
        forwardVoucher(form, voucher);
    }


    /**
     * For the "config1" action the list sent by the client is used as it stands. Otherwise the
     * account SQL is built here and, together with the scheme code, profit account name and item
     * type, passed to AcctUtil.getPlptFreshList, which returns the rows.
     */
    private List<Map> getPlptList(final DataMsgBus msgBus) {
        if (msgBus.isAction("config1")) {
            return msgBus.getList("list");
        }
        String src = AcctUtil.IsNull(msgBus.getString("code"));
        String change = AcctUtil.IsNull(msgBus.getString("change"));
        // Reads the first settings row of the scheme identified by "code". MapUtils.getString
        // yields "" when the row or the key is missing.
        Map one = dbSvr.queryFirstRow("finance_gl_autotrans_plpt.11", new Object[]{src});
        String profacct = MapUtils.getString(one,"profacct","");
        String profacctname = MapUtils.getString(one,"acctname","");
        String accttype = AcctUtil.getItemTypeName(profacct);
        // jztype "2" keeps only accounts with iBalanceDir -1, and "3" only those with iBalanceDir
        // 1. Any other value applies no filter.
        String jztype= AcctUtil.IsNull(msgBus.getString("jztype"));
        String append = "";
        if(jztype.equals("2")){
            append = " and a.iBalanceDir=-1";
        }
        if(jztype.equals("3")){
            append = " and a.iBalanceDir=1";
        }
        StringBuffer buffer = new StringBuffer();
        // The fragment has no SELECT keyword because the outer query prepends "SELECT top 99999".
        // SQL Server needs TOP for the ORDER BY inside a subquery. The fragment selects enabled
        // leaf accounts of enabled account types with iProLo=1, each marked checked 1.
        buffer.append(" a.cGUID id,a.cCode code,a.cName name,b.cName type,1 checked,a.iBalanceDir dir,a.cCurGUID curid FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 " +
                "and b.iStatus=1 and b.iProLo=1 and a.iLeaf=1 ").append(append).append(" order by a.cCode");
        StringBuffer buffer1 = new StringBuffer();
        // The left join adds each account's assist item type names. An account with several types
        // yields one row per type, and one without types yields a single row with a null type.
        buffer1.append("select m.id,m.code,m.name,m.checked,m.dir,m.curid,n.type from (SELECT  top 99999 ").append(buffer.toString())
                .append(") m left join (SELECT b.cName type,a.cAcctGUID  FROM GL_AccountLine a,GL_AcctItemType b where a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1) n on m.id = n.cAcctGUID order by m.code ");
        return AcctUtil.getPlptFreshList(dbSvr,true, src, profacctname,accttype, buffer1.toString(),change,"");
    }

    /**
     * Closes one account balance. For debit-normal accounts (dir "1") the balance is init + debit
     * - credit, placed on the credit side. Otherwise it is init + credit - debit, placed on the
     * debit side, so posting the line zeroes the account. Example: dir "1", init 100, debit 50,
     * credit 30 gives a credit of 120.
     */
    private VoucherLine genLine(String id, Map amt, Map item, Map summary) {
        MathUtil util = MathUtil.getMathUtil();
        BigDecimal planIAMT = new BigDecimal(0), debitAMT = new BigDecimal(0), creditAMT = new BigDecimal(0), planIAMTF = new BigDecimal(0), debitAMTF = new BigDecimal(0), creditAMTF = new BigDecimal(0);
        // The number of decimal places comes from the preference GL_Param_CurrDecLen, or 2 when it
        // is unset. A non-numeric value throws NumberFormatException.
        String len = Prefer.get("GL_Param_CurrDecLen");
        int digit = Integer.parseInt(len != null ? len : "2");
        // A null or empty amount row leaves every amount zero, so the check below returns null.
        if (amt != null && amt.size() > 0) {
            // Isull maps null or "null" to "0" so new BigDecimal can parse the value. The foreign
            // amounts use "0" through MapUtils defaults instead.
            planIAMT = new BigDecimal(Isull(amt.get("iInitAMT")));
            debitAMT = new BigDecimal(Isull(amt.get("iDebitAMT")));
            creditAMT = new BigDecimal(Isull(amt.get("iCreditAMT")));
            planIAMTF = new BigDecimal(MapUtils.getString(amt, "iInitAMT_F", "0"));
            debitAMTF = new BigDecimal(MapUtils.getString(amt, "iDebitAMT_F", "0"));
            creditAMTF = new BigDecimal(MapUtils.getString(amt, "iCreditAMT_F", "0"));

        }
        BigDecimal zsVal, zsValF;
        VoucherLine line;
        line = new VoucherLine();
        //“正常”余额方向借方
        if ("1".equals(item.get("dir").toString())) {
            zsVal = planIAMT.add(debitAMT).subtract(creditAMT).setScale(digit, BigDecimal.ROUND_HALF_UP);
            zsValF = planIAMTF.add(debitAMTF).subtract(creditAMTF).setScale(digit, BigDecimal.ROUND_HALF_UP);
            // Whether a value counts as zero is decided by MathUtil for the currency type after
            // rounding to digit places, so a residue below the last kept decimal also produces no
            // line.
            if (util.isZero(zsVal, Constants.INT_TYPE_CUR)) {
                return null;
            }
            line.setAcct(id);
            line.setSummary((String) summary.get("summary"));
            String currcode = IsNull((String) item.get("curid"));
            if (currcode.equals("")) //本位币时不取外币
                line.setCreditMon(zsVal + "");
            else {
                // getOper reads the conversion operator of the currency. With '/', the rate is
                // foreign divided by local; otherwise it is local divided by foreign. Example:
                // local 700 and foreign 100 give a rate of 7 with '*'.
                char oper = getOper(currcode);
                BigDecimal rate = null, rate1 = null;
                if (oper == '/') {
                    // zsVal is non-zero here because zero balances already returned, so this
                    // division never divides by zero. The scale is the currency precision from
                    // getRateScale.
                    rate = zsValF.divide(zsVal, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                } else {
                    // A zero foreign balance with a non-zero local balance gets rate 0 instead of
                    // dividing by zero.
                    if (zsValF.compareTo(BigDecimal.ZERO) == 0) rate = BigDecimal.ZERO;
                    else
                        rate = zsVal.divide(zsValF, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                }
                line.setCurr(currcode);
                line.setRate(String.valueOf(rate));
                // zsVal and zsValF already carry digit places, so rounding again here leaves them
                // unchanged.
                line.setCreditMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
                line.setCreditMonF(zsValF.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            }
        } else {
            // For credit-normal accounts the same steps run with the roles swapped: the balance is
            // credit-side, and the closing amount goes on the debit side.
            zsVal = planIAMT.add(creditAMT).subtract(debitAMT).setScale(digit, BigDecimal.ROUND_HALF_UP);
            zsValF = planIAMTF.add(creditAMTF).subtract(debitAMTF).setScale(digit, BigDecimal.ROUND_HALF_UP);
            if (util.isZero(zsVal, Constants.INT_TYPE_CUR)) {
                return null;
            }
            line.setAcct(id);
            line.setSummary((String) summary.get("summary"));
            String currcode = IsNull((String) item.get("curid"));
            if (currcode.equals("")) //本位币时不取外币
                line.setDebitMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            else {
                char oper = getOper(currcode);
                BigDecimal rate = null, rate1 = null;
                if (oper == '/') {
                    // The same operator rule as the debit-normal branch applies, and zsVal is
                    // again non-zero at this point.
                    rate = zsValF.divide(zsVal, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                } else {
                    if (zsValF.compareTo(BigDecimal.ZERO) == 0) rate = BigDecimal.ZERO;
                    else
                        rate = zsVal.divide(zsValF, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                }
                line.setCurr(currcode);
                line.setRate(rate + "");
                line.setDebitMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
                line.setDebitMonF(zsValF.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            }
        }
        return line;
    }

    /**
     * Mirrors genLine with the sides reversed. A debit-normal balance goes on the debit side and a
     * credit-normal balance on the credit side, so the line repeats the balance on its normal
     * side.
     */
    private VoucherLine genLine1(String id, Map amt, Map item, Map summary) {
        MathUtil util = MathUtil.getMathUtil();
        BigDecimal planIAMT = new BigDecimal(0), debitAMT = new BigDecimal(0), creditAMT = new BigDecimal(0), planIAMTF = new BigDecimal(0), debitAMTF = new BigDecimal(0), creditAMTF = new BigDecimal(0);
        String len = Prefer.get("GL_Param_CurrDecLen");
        int digit = Integer.parseInt(len != null ? len : "2");
        if (amt != null && amt.size() > 0) {
            planIAMT = new BigDecimal(Isull(amt.get("iInitAMT")));
            debitAMT = new BigDecimal(Isull(amt.get("iDebitAMT")));
            creditAMT = new BigDecimal(Isull(amt.get("iCreditAMT")));
            planIAMTF = new BigDecimal(MapUtils.getString(amt, "iInitAMT_F", "0"));
            debitAMTF = new BigDecimal(MapUtils.getString(amt, "iDebitAMT_F", "0"));
            creditAMTF = new BigDecimal(MapUtils.getString(amt, "iCreditAMT_F", "0"));

        }
        BigDecimal zsVal, zsValF;
        VoucherLine line;
        line = new VoucherLine();
        //“正常”余额方向借方
        if ("1".equals(item.get("dir").toString())) {
            zsVal = planIAMT.add(debitAMT).subtract(creditAMT).setScale(digit, BigDecimal.ROUND_HALF_UP);
            zsValF = planIAMTF.add(debitAMTF).subtract(creditAMTF).setScale(digit, BigDecimal.ROUND_HALF_UP);
            if (util.isZero(zsVal, Constants.INT_TYPE_CUR)) {
                return null;
            }
            line.setAcct(id);
            line.setSummary((String) summary.get("summary"));
            String currcode = IsNull((String) item.get("curid"));
            if (currcode.equals("")) //本位币时不取外币
                line.setDebitMon(zsVal + "");
            else {
                char oper = getOper(currcode);
                BigDecimal rate = null, rate1 = null;
                if (oper == '/') {
                    rate = zsValF.multiply(zsVal).setScale(getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                } else {
                    if (zsValF.compareTo(BigDecimal.ZERO) == 0) rate = BigDecimal.ZERO;
                    else
                        rate = zsVal.divide(zsValF, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                }
                line.setCurr(currcode);
                line.setRate(String.valueOf(rate));
                line.setDebitMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
                line.setDebitMonF(zsValF.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            }
        } else {
            zsVal = planIAMT.add(creditAMT).subtract(debitAMT).setScale(digit, BigDecimal.ROUND_HALF_UP);
            zsValF = planIAMTF.add(creditAMTF).subtract(debitAMTF).setScale(digit, BigDecimal.ROUND_HALF_UP);
            if (util.isZero(zsVal, Constants.INT_TYPE_CUR)) {
                return null;
            }
            line.setAcct(id);
            line.setSummary((String) summary.get("summary"));
            String currcode = IsNull((String) item.get("curid"));
            if (currcode.equals("")) //本位币时不取外币
                line.setCreditMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            else {
                char oper = getOper(currcode);
                BigDecimal rate = null, rate1 = null;
                if (oper == '/') {
                    rate = zsValF.divide(zsVal, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                } else {
                    if (zsValF.compareTo(BigDecimal.ZERO) == 0) rate = BigDecimal.ZERO;
                    else
                        rate = zsVal.divide(zsValF, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                }
                line.setCurr(currcode);
                line.setRate(rate + "");
                line.setCreditMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
                line.setCreditMonF(zsValF.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            }
        }
        return line;
    }

    /**
     * 按币种id取汇率：先查缓存，再依次用两条SQL查询，均未取到时提示并返回0。
     */
    @Deprecated
    private BigDecimal getRate(final AbstractForm form, Map curRate, String curid, Integer year, Integer month) {
        // A null currency id returns null rather than zero. curRate belongs to the caller and
        // serves as a per-currency cache across calls.
        if (curid == null)
            return null;
        BigDecimal data = (BigDecimal) curRate.get(curid);
        if (data == null) {
            String sql = getSql(6);
            // getSql(6) takes currency, year and month. getSql(7) below takes year, month and the
            // currency twice, so the two arrays differ in order.
            data = getDm().queryForBigDecimal(sql, new Object[]{curid, year, month});
            if (data == null) {
                sql = getSql(7);
                data = getDm().queryForBigDecimal(sql, new Object[]{year, month, curid, curid});
            }
            if (data == null) {
                AcctUtil.formReturn(form, "尚未设置外币汇率，请先设置汇率！");
                // The zero result is not stored in curRate, so a later call for the same currency
                // queries again.
                return new BigDecimal(0);
            }
            curRate.put(curid, data);//同一币种只取一次
        }
        return data;
    }

    /**
     * A null id, or no row from getSql(4), gives '*'. Only the first character of the stored value
     * is used, so genLine's '/' test checks that character alone.
     */
    private char getOper(String curid) {
        if (curid == null)
            return '*';
        String sql = getSql(4);
        String oper = getDm().queryForString(sql, new Object[]{curid});
        if (oper == null)
            return '*';
        return oper.charAt(0);
    }

    /**
     * 凭证转入
     */
    private void forwardVoucher(AbstractForm form, Voucher voucher) {
        //设置引入的Session
        SessUtil.setAttribute("importPZXML", Constants.STR_HEAD + voucher.toString() + Constants.STR_TAIL);

        // Opens the voucher page in a new tab of the top frame, in import mode.
        JsCommand jsCommand = new JsCommand();
        jsCommand.addCommandSentence("top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'结转损益生成凭证'})");
        form.sendCommand(jsCommand);
        // Skips the plugins after this one for this submit.
        skipNextPlugin();
    }

    /**
     * Returns the account's opening amounts and quantities for the given year and month, limited
     * to rows with istatus=1. queryForMap may return an empty or null map when no row matches.
     */
    public Map getAcctInit(String year, String month, String acctguid) {
        StringBuffer sb = new StringBuffer().append(" select iInitAMT_F,iInitAMT,iInitQty,iDebitQTY,iCreditQTY  from GL_AccountBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
        return getDm().queryForMap(sb.toString(), new Object[]{year, month, acctguid});
    }

    /**
     * Lists the assist-level opening balances of one account. The opening amount is presented as
     * debit with credit '0', so the rows can be added to voucher sums in isYe. The auxiliary_
     * aliases match the keys isYe compares.
     */
    public List<Map> getAssitInit(String year, String month, String acctguid) {
        StringBuffer sb = new StringBuffer().append(" select cAcctGUID,iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F,iInitQTY as iDebitQTY,'0' as iCreditQTY," +
                "cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID," +
                "cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1," +
                "cAccItemGUID2 auxiliary_cAccItemGUID2," +
                "cAccItemGUID3 auxiliary_cAccItemGUID3," +
                "cAccItemGUID4 auxiliary_cAccItemGUID4," +
                "cAccItemGUID5 auxiliary_cAccItemGUID5," +
                "cAccItemGUID6 auxiliary_cAccItemGUID6," +
                "cAccItemGUID7 auxiliary_cAccItemGUID7," +
                "cAccItemGUID8 auxiliary_cAccItemGUID8," +
                "cAccItemGUID9 auxiliary_cAccItemGUID9," +
                "cAccItemGUID10 auxiliary_cAccItemGUID10," +
                "cMateGUID as auxiliary_cMateGUID," +
                "cStorGUID as auxiliary_cStorGUID from GL_AssistBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
        return getDm().queryForList(sb.toString(), new Object[]{year, month, acctguid});
    }

    /**
     * The same as getAssitInit, plus the three extra assist columns CRevenueGUID, CFuntionOutGUID
     * and CEcomomicOutGUID, which isYe uses when dir is "g".
     */
    public List<Map> getAssitInitG(String year, String month, String acctguid) {
        StringBuffer sb = new StringBuffer().append(" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID," +
                "cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1," +
                "cAccItemGUID2 auxiliary_cAccItemGUID2," +
                "cAccItemGUID3 auxiliary_cAccItemGUID3," +
                "cAccItemGUID4 auxiliary_cAccItemGUID4," +
                "cAccItemGUID5 auxiliary_cAccItemGUID5," +
                "cAccItemGUID6 auxiliary_cAccItemGUID6," +
                "cAccItemGUID7 auxiliary_cAccItemGUID7," +
                "cAccItemGUID8 auxiliary_cAccItemGUID8," +
                "cAccItemGUID9 auxiliary_cAccItemGUID9," +
                "cAccItemGUID10 auxiliary_cAccItemGUID10," +
                "cMateGUID as auxiliary_cMateGUID," +
                "cStorGUID as auxiliary_cStorGUID," +
                "CRevenueGUID as auxiliary_CRevenueGUID," +
                "CFuntionOutGUID as auxiliary_CFuntionOutGUID," +
                "CEcomomicOutGUID as auxiliary_CEcomomicOutGUID, iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F,iInitQTY as iDebitQTY,'0' as iCreditQTY from GL_AssistBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
        return getDm().queryForList(sb.toString(), new Object[]{year, month, acctguid});
    }

    /**
     * The same rows as getAssitInit, but the opening amount, foreign amount and quantity are
     * placed on the credit side with debit '0'.
     */
    public List<Map> getAssitInit1(String year, String month, String acctguid) {
        StringBuffer sb = new StringBuffer().append(" select cAcctGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F,'0' as iDebitQTY,iInitQTY as iCreditQTY," +
                "cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID," +
                "cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1," +
                "cAccItemGUID2 auxiliary_cAccItemGUID2," +
                "cAccItemGUID3 auxiliary_cAccItemGUID3," +
                "cAccItemGUID4 auxiliary_cAccItemGUID4," +
                "cAccItemGUID5 auxiliary_cAccItemGUID5," +
                "cAccItemGUID6 auxiliary_cAccItemGUID6," +
                "cAccItemGUID7 auxiliary_cAccItemGUID7," +
                "cAccItemGUID8 auxiliary_cAccItemGUID8," +
                "cAccItemGUID9 auxiliary_cAccItemGUID9," +
                "cAccItemGUID10 auxiliary_cAccItemGUID10," +
                "cMateGUID as auxiliary_cMateGUID," +
                "cStorGUID as auxiliary_cStorGUID from GL_AssistBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
        return getDm().queryForList(sb.toString(), new Object[]{year, month, acctguid});
    }

    /**
     * The credit-side opening rows with the three extra assist columns, for dir "g".
     */
    public List<Map> getAssitInit1G(String year, String month, String acctguid) {
        StringBuffer sb = new StringBuffer().append(" select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID," +
                "cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1," +
                "cAccItemGUID2 auxiliary_cAccItemGUID2," +
                "cAccItemGUID3 auxiliary_cAccItemGUID3," +
                "cAccItemGUID4 auxiliary_cAccItemGUID4," +
                "cAccItemGUID5 auxiliary_cAccItemGUID5," +
                "cAccItemGUID6 auxiliary_cAccItemGUID6," +
                "cAccItemGUID7 auxiliary_cAccItemGUID7," +
                "cAccItemGUID8 auxiliary_cAccItemGUID8," +
                "cAccItemGUID9 auxiliary_cAccItemGUID9," +
                "cAccItemGUID10 auxiliary_cAccItemGUID10," +
                "cMateGUID as auxiliary_cMateGUID," +
                "cStorGUID as auxiliary_cStorGUID," +
                "CRevenueGUID as auxiliary_CRevenueGUID," +
                "CFuntionOutGUID as auxiliary_CFuntionOutGUID," +
                "CEcomomicOutGUID as auxiliary_CEcomomicOutGUID," +
                "'0' as iDebitAMT," +
                "iInitAMT as iCreditAMT ," +
                "'0' as iDebitAMT_F," +
                "iInitAMT_F" +
                " iCreditAMT_F," +
                "'0' as iDebitQTY," +
                "iInitQTY as iCreditQTY  from GL_AssistBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
        return getDm().queryForList(sb.toString(), new Object[]{year, month, acctguid});
    }
	
	/**
	 * 得到当前年月
	 */
	public String getCurPeriod() {
		// STR(year + month/100.0, 7, 2) writes the month as two decimals, so month 3 becomes .03
		// and month 12 becomes .12, giving the dot form doSubmitAction splits. STR pads on the
		// left to width 7, and IsNull trims the spaces.
		StringBuffer sb=new StringBuffer();
		sb.append("SELECT STR(iInitYear+iInitMonth/100.0,7,2) yearmonth FROM CO_SysInit WHERE cSubSysCode='gl' and iInitState=1");
		return IsNull( dbSvr.getStringResult(sb.toString()));
	}
	
	//判断科目是否有余额
    private boolean isYe(String acountguid,String year,String month,BigDecimal dmoney,boolean isassit,String dir){
      // Tells whether the account keeps a balance for the period. The result starts as true and
      // becomes false only when the debit and credit totals match. dmoney's sign decides which
      // side the opening amount joins: debit when it is greater than zero, credit otherwise.
      boolean isye=true;
      StringBuffer s=new StringBuffer();
      BigDecimal d=new BigDecimal(0);
      BigDecimal d1=new BigDecimal(0);
      BigDecimal d2=new BigDecimal(0);
      BigDecimal d3=new BigDecimal(0);
      BigDecimal d4=new BigDecimal(0);
      BigDecimal d5=new BigDecimal(0);
      BigDecimal d6=new BigDecimal(0);
      BigDecimal d7=new BigDecimal(0);
      Map initmap=null;
      Map map=null;
      List listinit=new ArrayList();
      List listmap=new ArrayList();
      List listinit1=new ArrayList();
      int k=0;
      if(!isassit){
          initmap = this.getAcctInit(year.toString(),month.toString(),acountguid);
          BigDecimal inityearlevel1 = new BigDecimal(this.Isull(initmap.get("iInitAMT")));
          s.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ,sum(b.iDebitQTY) as iDebitQTY,sum(b.iCreditQTY) as iCreditQTY from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid " +
                    " and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?  and istatus=1 ) group by  d.cguid ");
                 map=this.getDm().queryForMap(s.toString(), new Object[]{acountguid, year, month});
          
          BigDecimal iDebitAMTsum=new BigDecimal(this.Isull(map.get("iDebitAMT")));
          BigDecimal iCreditAMTsum = new BigDecimal(this.Isull(map.get("iCreditAMT")));
          
          if(dmoney.compareTo(d)>0){
        	  
        	    iDebitAMTsum=iDebitAMTsum.add(inityearlevel1);
          }else{
        	    iCreditAMTsum=iCreditAMTsum.add(inityearlevel1);
          }
          
          // Example: opening 100 added to debit, with movements debit 20 and credit 120, gives
          // totals of 120 each, so the account counts as having no balance.
          if(iDebitAMTsum.compareTo(iCreditAMTsum)==0) isye=false;
          
          
          s.delete(0, s.length());
      }else{
      // The opening rows are loaded on the debit or credit side by dmoney's sign. Rows with the
      // extra assist columns are used when dir is "g", in any letter case.
      if(dmoney.compareTo(d)>0){
          if(this.IsNull(dir).toLowerCase().equals("g"))
           listinit=this.getAssitInitG(year.toString(),month.toString(),acountguid);
          else
           listinit=this.getAssitInit(year.toString(),month.toString(),acountguid);
      }else{
    	  if(this.IsNull(dir).toLowerCase().equals("g"))
    	   listinit=this.getAssitInit1G(year.toString(),month.toString(),acountguid);
    	  else
    	   listinit=this.getAssitInit1(year.toString(),month.toString(),acountguid);
      }
      s.delete(0, s.length());
      // The "g" query groups by the three extra assist columns as well, matching the columns of
      // getAssitInitG and getAssitInit1G.
      if(this.IsNull(dir).toLowerCase().equals("g"))
      s.append("select d.cguid as cAcctGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY,"+
               "b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5," +
               "b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10," +
			   "b.cMateGUID as  auxiliary_cMateGUID,b.cStorGUID as  auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID"+
              "  from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?   and istatus=1  )" +
              " group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5," +
              "b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ");
      else
      s.append("select d.cguid as cAcctGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY,"+
               "b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,"+
               "b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10," +
			   "b.cMateGUID as  auxiliary_cMateGUID,b.cStorGUID as  auxiliary_cStorGUID  from  GL_Voucher a,GL_VoucherLine b,GL_Account d"+
              " where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?   and istatus=1  ) "+
              "group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,"+
              "b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
      List maplist=this.getDm().queryForList(s.toString(), new Object[]{acountguid, year, month});

      // A HashSet of the opening rows already merged into voucher rows. Maps compare by content,
      // so two opening rows with identical values count as one.
      Set rs = new HashSet();
      // When one list is empty, the other one is taken whole, without any merging.
      if(maplist==null||!(maplist.size()>0)||listinit==null||!(listinit.size()>0)){
    	  if(maplist.size()==0) listmap=listinit;
    	  if(listinit.size()==0) listmap=maplist;
      }else{
    	  if(this.IsNull(dir).toLowerCase().equals("g")){
          for(int i=0;i<maplist.size();i++){
        	  Map mapcr=(Map)maplist.get(i);
        	  for(int j=0;j<listinit.size();j++){
        		  Map mapcr1=(Map)listinit.get(j);
        		  // A voucher row and an opening row match only when every assist key is equal.
        		  // IsNull makes null, "null" and "" count as equal.
        		  if(this.IsNull(mapcr.get("auxiliary_cCustGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cCustGUID")))
        		  && this.IsNull(mapcr.get("auxiliary_cDeptGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cDeptGUID")))
        		  && this.IsNull(mapcr.get("auxiliary_cEmpGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cEmpGUID")))
        		  && this.IsNull(mapcr.get("auxiliary_cSupGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cSupGUID")))
                  && this.IsNull(mapcr.get("auxiliary_cAccItemGUID1")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID1")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID2")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID2")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID3")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID3")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID4")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID4")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID5")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID5")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID6")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID6")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID7")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID7")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID8")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID8")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID9")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID9")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID10")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID10")))
                   && this.IsNull(mapcr.get("auxiliary_cMateGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cMateGUID")))
                   && this.IsNull(mapcr.get("auxiliary_cStorGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cStorGUID")))
                   && this.IsNull(mapcr.get("auxiliary_CRevenueGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_CRevenueGUID")))
                   && this.IsNull(mapcr.get("auxiliary_CFuntionOutGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_CFuntionOutGUID")))
                   && this.IsNull(mapcr.get("auxiliary_CEcomomicOutGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_CEcomomicOutGUID")))){
                   //合并借贷方
                   BigDecimal iDebitAMTsum1=new BigDecimal(this.Isull(mapcr.get("iDebitAMT")));
                   BigDecimal iCreditAMTsum1=new BigDecimal(this.Isull(mapcr.get("iCreditAMT")));

                   BigDecimal iDebitAMT=new BigDecimal(this.Isull(mapcr1.get("iDebitAMT")));
                   BigDecimal iCreditAMT=new BigDecimal(this.Isull(mapcr1.get("iCreditAMT")));

                   BigDecimal newiDebitAMT=iDebitAMTsum1.add(iDebitAMT);
                   BigDecimal newiCreditAMT=iCreditAMTsum1.add(iCreditAMT);

                   // The merged totals are written back into the voucher row, so one voucher row
                   // can absorb several matching opening rows.
                   mapcr.put("iDebitAMT", newiDebitAMT);
                   mapcr.put("iCreditAMT", newiCreditAMT);
                   rs.add(mapcr1);
        		  }
        	  }
        	  listmap.add(mapcr);
          }
    	  }else{
    	   for(int i=0;i<maplist.size();i++){
        	   Map mapcr=(Map)maplist.get(i);
        	   for(int j=0;j<listinit.size();j++){
        		   Map mapcr1=(Map)listinit.get(j);
        		   if(this.IsNull(mapcr.get("auxiliary_cCustGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cCustGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cDeptGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cDeptGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cEmpGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cEmpGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cSupGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cSupGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cAccItemGUID1")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID1")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID2")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID2")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID3")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID3")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID4")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID4")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID5")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID5")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID6")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID6")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID7")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID7")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID8")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID8")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID9")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID9")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID10")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID10")))
                      && this.IsNull(mapcr.get("auxiliary_cMateGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cMateGUID")))
                      && this.IsNull(mapcr.get("auxiliary_cStorGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cStorGUID")))
                     ){
                      //合并借贷方
                	  
                      BigDecimal iDebitAMTsum1=new BigDecimal(this.Isull(mapcr.get("iDebitAMT")));
                      BigDecimal iCreditAMTsum1=new BigDecimal(this.Isull(mapcr.get("iCreditAMT")));

                      BigDecimal iDebitAMT=new BigDecimal(this.Isull(mapcr1.get("iDebitAMT")));
                      BigDecimal iCreditAMT=new BigDecimal(this.Isull(mapcr1.get("iCreditAMT")));

                      BigDecimal newiDebitAMT=iDebitAMTsum1.add(iDebitAMT);
                      BigDecimal newiCreditAMT=iCreditAMTsum1.add(iCreditAMT);

                      mapcr.put("iDebitAMT", newiDebitAMT);
                      mapcr.put("iCreditAMT", newiCreditAMT);
                      rs.add(mapcr1);
        		   }
        	   }
        	   listmap.add(mapcr);
           }
    	  }
          //期初中未合并的行单独加入
          Iterator iterator = listinit.iterator();
  	      while (iterator.hasNext()) {
  	        Map role = (Map) iterator.next();
  	        // add returns true only for opening rows not merged above, so each of them is appended
  	        // exactly once.
  	        if (rs.add(role)) {
  	          listmap.add(role);
  	        }
  	      }
      }
    	  
    	   // Counts rows whose debit and credit are both non-zero and equal. A row with a zero on
    	   // either side is not counted, so it keeps isye true.
    	   for(int i=0;i<listmap.size();i++){
   		   Map mm=(Map)listmap.get(i);
   		    BigDecimal jmon=new BigDecimal(this.Isull(mm.get("iDebitAMT")));
        	BigDecimal rmon=new BigDecimal(this.Isull(mm.get("iCreditAMT")));
        	if(!(jmon.compareTo(d)==0)&&!(rmon.compareTo(d)==0)){
        		if(jmon.compareTo(rmon)==0) k++;
        	}
    	   }
    	   // The account has no balance only when every row was counted. An empty listmap also
    	   // gives k = 0 = size, so the result is false.
    	   if(listmap.size()==k) isye=false;
      }
       s.delete(0, s.length());
    return isye;
    	
      }
    
    /** 
     * 设置分录单价
     * @param detail
     * @param sumFor
     * @param sumLocal
     * @param qtySum
     * @param voucherPages
     * @return
     */
    private VoucherLine setLinePrice(VoucherLine detail,Map m,BigDecimal sumFor,//外币合计
			BigDecimal sumLocal,//本位币合计
			BigDecimal qtySum,//数量合计
			int voucherPages) {
		
    	// Sets the unit price as amount divided by quantity, rounded half-up to voucherPages
    	// decimals. Without a currency id, the price is (sumFor - sumLocal) / qtySum when dir is
    	// "1" and the reverse otherwise. With a currency id, the line's foreign amount is used. A
    	// zero qtySum throws ArithmeticException.
    	String dir=this.IsNull(m.get("dir"));
    	String curid=this.IsNull(m.get("curid"));
		
		BigDecimal d=new BigDecimal(0);
		BigDecimal myMonF =d;
		BigDecimal curAmt=new BigDecimal(detail.getDebitMonF());
		BigDecimal curAmt1=new BigDecimal(detail.getCreditMonF());
		// The foreign debit is used, or the foreign credit when the debit is zero. For example, a
		// foreign amount of 300 with quantity 4 at scale 2 gives 75.00.
		if(curAmt.compareTo(d)==0)
			curAmt=curAmt1;
		if(dir.equals("1")){//数量金额借
			if(curid.equals(""))
			detail.setPrice(sumFor.subtract(sumLocal).divide(qtySum, voucherPages, BigDecimal.ROUND_HALF_UP)+"");
			else
			 detail.setPrice(curAmt.divide(qtySum, voucherPages, BigDecimal.ROUND_HALF_UP) +"");
		}else{//数量金额贷
			
			if(curid.equals(""))
			  detail.setPrice( sumLocal.subtract(sumFor).divide(qtySum, voucherPages, BigDecimal.ROUND_HALF_UP)+"");
			else
			  detail.setPrice(curAmt.divide(qtySum, voucherPages, BigDecimal.ROUND_HALF_UP) +"");
		}
		return detail;
	}
    
    /**
     * 判断是否为空
     * @param o
     * @return
     */
    private String IsNull(Object o) {
        // Returns "" for null or for any text that reads "null" in any case after trimming.
        // Otherwise it returns the trimmed text, so callers can compare with equals("").
        if (o == null) {
            return "";
        } else {
            if (o.toString().trim().equalsIgnoreCase("null")) {
                return "";
            } else {
                return o.toString().trim();
            }
        }
    }
    /**
     * Returns "0" in the cases where IsNull returns "", so the result can feed new BigDecimal
     * directly. Other non-numeric text still makes the BigDecimal constructor throw.
     */
    private String Isull(Object o) {
        if (o == null) {
            return "0";
        } else {
            if (o.toString().trim().equalsIgnoreCase("null")) {
                return "0";
            } else {
                return o.toString().trim();
            }
        }
    }
    
	/**
	 * Reads the currency's iPrecision on every call, without caching. genLine calls it once per
	 * foreign-currency line to set the scale of the rate division.
	 */
	private int getRateScale(String curGuid) {
		String sql = "select iPrecision from GL_Currency where cGUID=?";
		Number prec = DbSvr.getDbService(null).getNumberResult(sql, new Object[]{curGuid});
		return prec.intValue();
	}

}
