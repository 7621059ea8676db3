package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 批量结转损益插件
 */
public class PlptAfterSavePlugin4 extends AutoTranSqlPlugin implements SubmitListener {

    /**
     * Fetched from the context when the plugin is constructed. Only getPlptList uses it; the other
     * queries go through getDm().
     */
    private DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");


    /**
     * Returns the account rows for the batch transfer. With action config1 the list sent by the
     * client is used as is. Otherwise active leaf profit-and-loss accounts are queried and
     * refreshed against the source code.
     */
    private List<Map> getPlptList(final DataMsgBus msgBus) {
        if (msgBus.isAction("config1")) {
            return msgBus.getList("list");
        }
        String src = AcctUtil.IsNull(msgBus.getString("code"));
        String change = AcctUtil.IsNull(msgBus.getString("change"));
        // If no row is found, MapUtils returns "" for both fields, so the account code and name
        // carry on as empty strings.
        Map one = dbSvr.queryFirstRow("finance_gl_autotrans_plpt.11", new Object[]{src});
        String acctcode = MapUtils.getString(one,"profacct","");
        String profacctname = MapUtils.getString(one,"acctname","");
        String profacct = AcctUtil.getItemTypeName(acctcode);
        String jztype= AcctUtil.IsNull(msgBus.getString("jztype"));
        String append = "";
        // jztype 2 keeps only accounts with balance direction -1, and 3 keeps only direction 1.
        // Any other value keeps both.
        if(jztype.equals("2")){
            append = " and a.iBalanceDir=-1";
        }
        if(jztype.equals("3")){
            append = " and a.iBalanceDir=1";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(" a.cGUID id,a.cCode code,a.cName name,b.cName type,1 checked,a.iBalanceDir dir,a.cCurGUID curid FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 " +
                "and b.iStatus=1 and b.iProLo=1 and a.iLeaf=1 ").append(append).append(" order by a.cCode");
        StringBuffer buffer1 = new StringBuffer();
        // The inner select ends with ORDER BY, which SQL Server accepts in a derived table only
        // together with TOP; hence TOP 99999, which also caps the account rows. The left join
        // keeps accounts with no active item line (type is then null) and gives one row per item
        // line, so an account can appear more than once.
        buffer1.append("select m.id,m.code,m.name,m.checked,m.dir,m.curid,n.type from (SELECT  top 99999 ").append(buffer.toString())
                .append(") m left join (SELECT b.cName type,a.cAcctGUID  FROM GL_AccountLine a,GL_AcctItemType b where a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1) n on m.id = n.cAcctGUID order by m.code ");
        List<Map> list = AcctUtil.getPlptFreshList(dbSvr,true, src, profacctname,profacct, buffer1.toString(),change,"");
        return list;
    }

    /**
     * Builds the closing line for one account by posting the remaining balance to the side
     * opposite its normal direction: a debit-normal account is credited, and any other is debited.
     * Returns null when the rounded balance is zero, so callers must skip nulls.
     */
    private VoucherLine genLine(String id, Map amt, Map item, Map summary) {
        MathUtil util = MathUtil.getMathUtil();
        BigDecimal planIAMT = new BigDecimal(0), debitAMT = new BigDecimal(0), creditAMT = new BigDecimal(0), planIAMTF = new BigDecimal(0), debitAMTF = new BigDecimal(0), creditAMTF = new BigDecimal(0);
        // Decimal places come from the GL_Param_CurrDecLen preference, or 2 when it is unset. A
        // non-numeric value makes parseInt throw.
        String len = Prefer.get("GL_Param_CurrDecLen");
        int digit = Integer.parseInt(len != null ? len : "2");
        // With a null or empty amount map every amount stays 0, so the balance is zero and null is
        // returned.
        if (amt != null && amt.size() > 0) {
            planIAMT = new BigDecimal(Isull(amt.get("iInitAMT")));
            debitAMT = new BigDecimal(Isull(amt.get("iDebitAMT")));
            creditAMT = new BigDecimal(Isull(amt.get("iCreditAMT")));
            // Foreign amounts fall back to "0" when the key is missing or its value is null.
            planIAMTF = new BigDecimal(MapUtils.getString(amt, "iInitAMT_F", "0"));
            debitAMTF = new BigDecimal(MapUtils.getString(amt, "iDebitAMT_F", "0"));
            creditAMTF = new BigDecimal(MapUtils.getString(amt, "iCreditAMT_F", "0"));

        }
        BigDecimal zsVal, zsValF;
        VoucherLine line;
        line = new VoucherLine();
        //“正常”余额方向借方
        if ("1".equals(item.get("dir").toString())) {
            // Debit-normal balance is opening plus debit minus credit, rounded to digit places.
            // For example, 100 + 50.456 - 20 = 130.456, which is kept as 130.46 when digit is 2.
            zsVal = planIAMT.add(debitAMT).subtract(creditAMT).setScale(digit, BigDecimal.ROUND_HALF_UP);
            zsValF = planIAMTF.add(debitAMTF).subtract(creditAMTF).setScale(digit, BigDecimal.ROUND_HALF_UP);
            // Zero is judged on the base-currency amount only. A line with a foreign balance but a
            // zero base balance is dropped as well.
            if (util.isZero(zsVal, Constants.INT_TYPE_CUR)) {
                return null;
            }
            line.setAcct(id);
            line.setSummary((String) summary.get("summary"));
            // An empty currency id means base currency, so only the base amount is set and no rate
            // or foreign amount is written.
            String currcode = IsNull((String) item.get("curid"));
            if (currcode.equals("")) //本位币时不取外币
                line.setCreditMon(zsVal + "");
            else {
                // Any operator other than '/' takes the rate as base divided by foreign. For
                // example, 700.00 / 100.00 = 7, at the currency's rate scale.
                char oper = getOper(currcode);
                BigDecimal rate = null, rate1 = null;
                if (oper == '/') {
                    rate = zsValF.divide(zsVal, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                } else {
                    // When the foreign balance is zero, the rate is recorded as 0 instead of
                    // dividing by zero.
                    if (zsValF.compareTo(BigDecimal.ZERO) == 0) rate = BigDecimal.ZERO;
                    else
                        rate = zsVal.divide(zsValF, getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
                }
                line.setCurr(currcode);
                line.setRate(String.valueOf(rate));
                line.setCreditMon(zsVal.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
                line.setCreditMonF(zsValF.setScale(digit, BigDecimal.ROUND_HALF_UP) + "");
            }
        } else {
            // Balance for the other direction is opening plus credit minus debit. For example,
            // opening 500 with 120 debited gives 380, which goes to the debit side.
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
                    rate = zsVal.multiply(zsValF).setScale(getRateScale(currcode), BigDecimal.ROUND_HALF_UP);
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
     * Same amounts and rounding as genLine, but the balance stays on its normal side: a
     * debit-normal account gets a debit line, and any other gets a credit line. Returns null on a
     * zero base balance.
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
        // A null currency id returns null rather than 0, so callers must handle both results.
        if (curid == null)
            return null;
        BigDecimal data = (BigDecimal) curRate.get(curid);
        if (data == null) {
            String sql = getSql(6);
            data = getDm().queryForBigDecimal(sql, new Object[]{curid, year, month});
            if (data == null) {
                sql = getSql(7);
                data = getDm().queryForBigDecimal(sql, new Object[]{year, month, curid, curid});
            }
            // When neither query finds a rate, the user is prompted and 0 is returned. The 0 is
            // not cached, so the next call for that currency queries again.
            if (data == null) {
                AcctUtil.formReturn(form, "尚未设置外币汇率，请先设置汇率！");
                return new BigDecimal(0);
            }
            curRate.put(curid, data);//同一币种只取一次
        }
        return data;
    }

    /**
     * Returns the first character of the currency's operator, or '*' when the id is null or no row
     * exists.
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

        // The session attribute is written before the tab command is sent, so the voucher XML is
        // already stored when the importXML tab loads.
        JsCommand jsCommand = new JsCommand();
        jsCommand.addCommandSentence("top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'结转损益生成凭证'})");
        form.sendCommand(jsCommand);
        skipNextPlugin();
    }

    /**
     * Reads the opening amount, the foreign amount and the quantities of one account from
     * GL_AccountBook for the given year and month, active rows only.
     */
    public Map getAcctInit(String year, String month, String acctguid) {
        StringBuffer sb = new StringBuffer().append(" select iInitAMT_F,iInitAMT,iInitQty,iDebitQTY,iCreditQTY  from GL_AccountBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
        return getDm().queryForMap(sb.toString(), new Object[]{year, month, acctguid});
    }

    /**
     * Opening balances per auxiliary combination, shaped like movement rows. The opening amount,
     * foreign amount and quantity sit in the debit columns, and the credit columns are the string
     * literal '0'. Auxiliary columns carry the auxiliary_ prefix.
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
     * Same debit-side shaping as getAssitInit, plus three auxiliary columns: CRevenueGUID,
     * CFuntionOutGUID and CEcomomicOutGUID.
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
     * Mirror of getAssitInit: the opening values fill the credit columns, and the debit columns
     * are '0'.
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
     * Credit-side counterpart of getAssitInitG, with the same three extra auxiliary columns.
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

}
