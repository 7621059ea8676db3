/*
 * Builds the print data for a journal: a HEAD map and, when the rows qualify, a DETAIL list taken
 * from MxzFilterPlugin. The header combines bus values with database lookups for the full account
 * name and the account's currency and unit. It supports two date modes: a date range converted to
 * years through DateUtil.date2period, or a year and month range. The firstLvSplit flag is sent
 * onto the bus before the filter runs, and the rows are read back from "queryResult". They are
 * then given print-template field names and kept only if vouchers moved amounts, the first balance
 * is non-zero, or noIni is "true".
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.mxz.MxzFilterPlugin;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.print.plugin.AbstractDailyPrintPlugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 日记账打印
 */
public class PrintDailyPlugin extends AbstractDailyPrintPlugin {


    private int newScale = 8;

    @Override
    public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus dataBus) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, Object> head = new HashMap<String, Object>();
        //当前用户
        dataBus.send("Print_User", SecurityService.getName());
        //设置HEAD里的title值
        head.put("title", dataBus.getString("Print_AcctName") + "日记账");
        //科目代码
        String acctCode = dataBus.getString("cAcctCode");
        String fullName = dataBus.getString("showAcctFullName");
        String accName = null;
        // The full name replaces Print_AcctName only when the flag is "true" and the query gives a
        // non-blank value. The header then joins code and name with no separator, so "1002" and
        // "Bank" print as "1002Bank".
        if ("true".equals(fullName)) {
            accName = this.getDbService().getStringResult("select cFullName from gl_account where cCode=?", new Object[]{acctCode});
            if (StringUtils.isNotBlank(accName)) {
                accName = accName;
            } else {
                accName = dataBus.getString("Print_AcctName");
            }
        } else {
            accName = dataBus.getString("Print_AcctName");
        }
        head.put("account", acctCode + accName);
        //单位名称
        head.put("company", dataBus.getString("Print_Company"));
        //打印人员
        head.put("user", dataBus.getString("Print_User"));
        //打印日期
        head.put("printdate", dataBus.getString("Print_Date"));
        head.put("cMemo", "20070202");
        Map<String, Object> curAndUomMap = this.getDbService().getOneRecorder("select curr.cName curr,u.cName uom from gl_account acct left join gl_currency curr on acct.cCurGUID=curr.cGUID left join CM_Unit u on acct.cUOMGUID=u.cGUID where acct.cCode=?", new Object[]{acctCode});
        // If the account has no record, uom and curr are left out of the header instead of being
        // set to null.
        if (curAndUomMap != null) {
            head.put("uom", curAndUomMap.get("uom"));
            head.put("curr", curAndUomMap.get("curr"));
        }
        //根据记账日期类型设置日期
        String year = null;
        // In byDate mode the period shows the raw start and end dates joined by "--". The years
        // come from the iYear each date maps to, so a range inside one year prints that single
        // year.
        if ("byDate".equals(dataBus.getString("radio1"))) {
            String startDate = dataBus.getString("startDate");
            String endDate = dataBus.getString("endDate");
            head.put("period", startDate + "--" + endDate);
            Map<String, Object> sdate = DateUtil.date2period(startDate);
            Map<String, Object> edate = DateUtil.date2period(endDate);
            String sYear = sdate.get("iYear").toString();
            String eYear = edate.get("iYear").toString();

            if (sYear.equals(eYear)) {
                year = sYear;
            } else {
                year = sYear + "-" + eYear;
            }
            //根据同列嵌套打印情况显示相关格式,"1"表示同列打印
            if ("1".equals(dataBus.getString("NestedFlag"))) {
                head.put("year", year);
            } else {
                head.put("year", year + " 年");
            }
        } else {
            // In period mode the period reads "sYear.sMonth-eYear.eMonth", and the year text
            // follows the same rule as the date mode: one year if equal, otherwise "start-end",
            // with " 年" only when NestedFlag is not "1".
            String sYear = dataBus.getString("sYear");
            String sMonth = dataBus.getString("sMonth");
            String eYear = dataBus.getString("eYear");
            String eMonth = dataBus.getString("eMonth");
            //起始日期终止日期为合并打印格式
            head.put("period", sYear + "." + sMonth + "-" + eYear + "." + eMonth);
            if (sYear.equals(eYear)) {
                year = sYear;
            } else {
                year = sYear + "-" + eYear;
            }
            if ("1".equals(dataBus.getString("NestedFlag"))) {
                head.put("year", year);
            } else {
                head.put("year", year + " 年");
            }
        }
        PutLogoPlugin.putLogo(head);
        //HEAD里存放各要素值
        resultMap.put("HEAD", head);
        List<Map<String, Object>> queryResult = new ArrayList<Map<String, Object>>();
        //判断是否需要一级科目汇总
        if ("1".equals(dataBus.getString("radio3"))) {
            // When radio3 is "1", firstLvSplit is "true"; any other value, including null, sends
            // "false". It is sent before doSubmitAction, so it is already on the bus when the
            // filter runs.
            dataBus.send("firstLvSplit", "true");
        } else {
            dataBus.send("firstLvSplit", "false");
        }
        MxzFilterPlugin mxzFilterPlugin = new MxzFilterPlugin();
        mxzFilterPlugin.doSubmitAction(form, dataBus);
        //DETAIL里存放查询结果集
        queryResult = (List<Map<String, Object>>) dataBus.getList("queryResult");
        //是否包含业务
        boolean hasBusiness = false;
        String sDebit = "iDebitAMT:iDebitAMT_F:iDebitQTY:iCreditAMT:iCreditAMT_F:iCreditQTY";
        String sDebitToFill = "month:day:iDebitUP:iCreditUP:iEndAMT:iEndAMT_F:iEndQTY:iEndUP:iEndDir";
        String toDebitToFill = "imonth:idate:iDebitAMTUP:iCreditAMTUP:ye:ye_F:yeQTY:yeUP:yefx";

        // Only rows with a non-blank cVouGUID are tested. Any non-zero value in the six debit and
        // credit amount or quantity fields marks the journal as having business.
        for (Map<String, Object> map : queryResult) {
            //有凭证的才属于业务发生额
            if (StringUtil.isNotBlank((String) map.get("cVouGUID"))) {
                String[] tmp = sDebit.split(":");
                for (String field : tmp) {
                    if (MathUtil.getMapValue(map, field).compareTo(BigDecimal.ZERO) != 0) {
                        hasBusiness = true;
                    }
                }
            }
            // Both lists hold nine names in matching order, from month to imonth up to iEndDir to
            // yefx. The row keeps its query keys beside the print names.
            MapUtil.copy(map, sDebitToFill, map, toDebitToFill);
        }
        String noIni = dataBus.getString("noIni");
        dataBus.getString("hasIni");
        //首行余额是否不为零
        boolean hasEndAmt = !(queryResult.size() == 0 || MathUtil.getMapValue(queryResult.get(0), "iEndAMT").compareTo(MathUtil.zero) == 0);
        //有业务、首行余额不为零或noIni为true时才显示报表
        if (hasBusiness == true || (hasEndAmt) || "true".equals(noIni)) {
            //DETAIL里存放查询结果集
            resultMap.put("DETAIL", queryResult);
            // Here a non-zero first-row iEndAMT is enough to print, with no hasIni test, unlike
            // the detail and auxiliary ledgers. An empty list, or no voucher amounts with a zero
            // first balance, returns the empty map unless noIni is "true".
            return resultMap;
        } else {
            return new HashMap<String, Object>();
        }
    }

    private String getExchangeRate(String currency) {
        return null;
    }

}
