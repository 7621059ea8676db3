package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class PletAfterSavePlugin4 extends AutoTranSqlPlugin implements SubmitListener,
        FormCreateListener {
    /**
     * Decimal places used for every amount written to a voucher line.
     */
    private int scale = 2;

    /**
     * Looked up once from the context bean "dbsvr" when the plugin is created.
     */
    private DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

    private String getAcctGUIDs(DbSvr dbSvr, DataMsgBus dmb) {
        // A configured cDefine4 on an active line of transfer type 60 takes precedence. The form's
        // cAcctGUID is used only when that value is blank.
        String sql = "select cDefine4 from GL_TransferVoucherLine where iStatus=1 and iTranfType=60";
        String acctGUIDs = dbSvr.getStringResult(sql, new Object[0]);
        if (StringUtil.isBlank(acctGUIDs)) {
            acctGUIDs = AcctUtil.IsNull(dmb.getString("cAcctGUID"));
        }
        return acctGUIDs;
    }

    private void forwardVoucher(final AbstractForm form, final Voucher voucherModel) {

        // The voucher XML goes into the session under "importPZXML" before the command is sent.
        // The tab link carries only act=importXML, not the voucher data.
        SessUtil.setAttribute("importPZXML",
                Constants.STR_HEAD + voucherModel.toString() + Constants.STR_TAIL);

        JsCommand jsCommand = new JsCommand();
        jsCommand
                .addCommandSentence(
                        "top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'转账凭证'})");
        form.sendCommand(jsCommand);
        // Called after the command is queued, once the voucher has been handed to the new tab.
        this.skipNextPlugin();
    }

    /**
     * Builds a voucher line for the account on the side given by the direction in fMap.
     * A non-positive amount is kept on that side negated when isbalance is "1",
     * otherwise it is moved to the opposite side.
     */
    private VoucherLine genLine1(String cacctname, Map amt, BigDecimal rate,
                                 Map fMap, Map jrdMap, String isbalance) {
        VoucherLine line = null;
        BigDecimal zero = new BigDecimal(0);

        // The direction is read through its text form, so fMap must hold a Number under "dir". A
        // positive value selects the debit side; zero or negative selects the credit side.
        BigDecimal dir = new BigDecimal((Number) fMap.get("dir") + "");// 方向

        String curId = (String) fMap.get("curid");
        // A missing amount counts as zero, so it takes the non-positive branch below.
        BigDecimal debitMon = amt.get("iDebitAMT") != null ? (BigDecimal) amt
                .get("iDebitAMT") : zero;
        BigDecimal creditMon = amt.get("iCreditAMT") != null ? (BigDecimal) amt
                .get("iCreditAMT") : zero;

        if (dir.compareTo(zero) > 0) {
            line = new VoucherLine();
            line.setAcct(cacctname);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            // The first ten characters of the Timestamp text are the yyyy-mm-dd part of the login
            // date. That date is used for both the document date and the acctcheck date.
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);
            if (debitMon.signum() == 1) {
                // Amounts are rounded half up to scale places, then trailing zeros are stripped
                // and the value is printed in plain form, so 100.00 is written as "100", not
                // "1E+2".
                line.setDebitMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());
            } else {
                // For a zero or negative debit, isbalance "1" keeps it on the debit side as a
                // negative amount; any other value moves it to the credit side as a positive
                // amount. For example, -12.345 gives debit "-12.35" or credit "12.35". isbalance
                // must not be null when the amount is not positive.
                if (isbalance.equals("1")) {
                    line.setDebitMon(debitMon.abs().negate().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());

                } else {
                    line.setCreditMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());
                }
            }


        } else {
            line = new VoucherLine();
            line.setAcct(cacctname);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);
            if (creditMon.signum() == 1) {
                line.setCreditMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            } else {
                if (isbalance.equals("1")) {
                    line.setCreditMon(creditMon.abs().negate().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());

                } else {
                    line.setDebitMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());
                }
            }

        }
        return line;
    }

    /**
     * Builds a voucher line for the account: a negative amount is put on the side given
     * by the direction in fMap, any other amount on the opposite side, both as absolute values.
     */
    private VoucherLine genLine1a(String cacctname, Map amt, BigDecimal rate,
                                  Map fMap, Map jrdMap) {
        VoucherLine line = null;
        BigDecimal zero = new BigDecimal(0);

        BigDecimal dir = new BigDecimal((Number) fMap.get("dir") + "");// 方向

        String curId = (String) fMap.get("curid");
        BigDecimal debitMon = amt.get("iDebitAMT") != null ? (BigDecimal) amt
                .get("iDebitAMT") : zero;
        BigDecimal creditMon = amt.get("iCreditAMT") != null ? (BigDecimal) amt
                .get("iCreditAMT") : zero;

        if (dir.compareTo(zero) > 0) {
            line = new VoucherLine();
            line.setAcct(cacctname);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);
            // Only a negative amount stays on this side, as its absolute value. Zero or positive
            // goes to the other side, so debit -5 gives debit "5" and debit 5 gives credit "5".
            if (debitMon.signum() == -1) {
                line.setDebitMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            } else {

                line.setCreditMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            }

        } else {
            line = new VoucherLine();
            line.setAcct(cacctname);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);

            if (creditMon.signum() == -1) {

                line.setCreditMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            } else {

                line.setDebitMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());
            }

        }
        return line;
    }

    /**
     * 获取相应币种
     *
     * @param curid 币种
     */
    private Map getCurr(String curid) {
        // A null currency returns null without querying.
        if (curid == null) {
            return null;
        }
        String sql = getSql(4);
        return getDm().queryForMap(sql, new Object[]{curid});
    }

    public BigDecimal getAdjustRate(String curid, String year, String iMonth) {
        StringBuffer sql = new StringBuffer(
                " select iAdjRate from gl_exchangrate where iAdjRate is not null and iAdjRate!=0 " + "and cCurGUID=?"
        ).append(" and iyear=?")
                .append(" and imonth=?").append(" order by dcurDate desc");

        String adjRate = IsNull(dbSvr.getNumberResult(sql.toString(), new Object[]{curid, year, iMonth}) + "");
        if (adjRate.equals("")) {
            adjRate = "0";
        }
        return new BigDecimal(adjRate);
    }

    public BigDecimal getTransExeRate(String curid, String year,
                                      String iMonth, String cacctguild) {
        StringBuffer sql = new StringBuffer(
                " select top 1 iAdjExchangeRate from GL_TranferVoucherExc where iAdjExchangeRate is not null " + " and cCurGUID=?"
        ).append(" and iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?")
                .append(" and istatus=1 order by iSeqNO desc");
        String adjExcRate = IsNull(dbSvr.getNumberResult(sql.toString(),
                new Object[]{curid, year, iMonth, cacctguild}) + "");
        if (adjExcRate.equals("")) {
            adjExcRate = "0";
        }
        return new BigDecimal(adjExcRate);
    }

    public Map getCurRate(String curid) {
        StringBuffer sql = new StringBuffer(
                "select top 1 cOperator,iCurRate from  v_GL_AC_Currency  where cGUID=?"
        ).append(" order by dCurDate desc");
        return getDm().queryForMap(sql.toString(), new Object[]{curid});
    }


    public Map getAcctInit(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select iInitAMT_F,iInitAMT  from GL_AccountBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?")
                .append(" and istatus=1 ");

        return getDm().queryForMap(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    public List<Map> getAssitInit(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");

        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    public List<Map> getAssitInitG(String year, String iMonth, String cacctguid) {

        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID,CEcomomicOutGUID as auxiliary_CEcomomicOutGUID, iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");


        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    public List<Map> getAssitInit1(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");

        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    public List<Map> getAssitInit1G(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID"
                        + ",CEcomomicOutGUID as auxiliary_CEcomomicOutGUID"
                        + ",'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");

        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    public String getCurPeriod() {
        // STR(iInitYear+iInitMonth/100.0,7,2) packs year and month into one seven-character text,
        // with the month as two decimals: month 3 becomes ".03" and month 11 becomes ".11" after
        // the four-digit year.
        StringBuffer sb = new StringBuffer(
                "SELECT STR(iInitYear+iInitMonth/100.0,7,2) yearmonth FROM CO_SysInit WHERE cSubSysCode='gl' and iInitState=1");
        return IsNull(dbSvr.getStringResult(sb.toString(), new Object[0]));
    }

}
