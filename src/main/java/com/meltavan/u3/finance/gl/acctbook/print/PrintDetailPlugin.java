/*
 * Builds the print data for a general detail ledger: a HEAD map with the account, the name of its
 * level-1 account in the title, company, user, period, year and logo, plus a DETAIL list. The
 * include and showForBidden flags are sent onto the bus before MxzFilterPlugin.doSubmitAction
 * runs, and its rows are read back from "queryResult". Each row gets copies of its fields under
 * print-template names. The result carries DETAIL only when voucher rows moved amounts, opening
 * balances qualify, or noIni is "true"; otherwise it is an empty map.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.mxz.MxzFilterPlugin;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.print.plugin.AbstractDetailPrintPlugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 描述：明细账打印
 */
public class PrintDetailPlugin extends AbstractDetailPrintPlugin {
    @Override
    public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus dataBus) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        //当前用户
        dataBus.send("Print_User", SecurityService.getName());
        Map<String, String> head = new HashMap<String, String>();
        //科目代码
        String acctCode = dataBus.getString("cAcctCode");
        //是否显示科目全名
        String fullName = dataBus.getString("showAcctFullName");
        // The full name is fetched on every call but used only when showAcctFullName is "true" and
        // the name is non-blank. Otherwise the header falls back to Print_AcctName from the bus.
        String accName = this.getDbService().getStringResult("select cFullName from gl_account where cCode=?", new Object[]{acctCode});
        if ("true".equals(fullName) && StringUtils.isNotBlank(accName)) {
            head.put("account", "[" + acctCode + "]" + accName);
        } else {
            head.put("account", "[" + acctCode + "]" + dataBus.getString("Print_AcctName"));
        }
        //一级科目名称
        String sql = "select cName from gl_account where ? like cCode+'%' and iLevel=1";
        // This finds the level-1 account whose code is a prefix of acctCode. For example, "100201"
        // matches the level-1 code "1002" because "100201" is like "1002%".
        String accTopName = this.getDbService().getStringResult(sql, new Object[]{acctCode});
        //设置HEAD里的title值
        head.put("title", accTopName + "明细账");
        //单位名称
        head.put("company", dataBus.getString("Print_Company"));
        //打印人员
        head.put("user", dataBus.getString("Print_User"));
        //打印日期
        head.put("printdate", dataBus.getString("Print_Date"));
        head.put("cMemo", "20070202");

        String sYear = dataBus.getString("sYear");
        String sMonth = dataBus.getString("sMonth");
        String eYear = dataBus.getString("eYear");
        String eMonth = dataBus.getString("eMonth");
        //起始日期终止日期为合并打印格式
        head.put("period", sYear + "." + sMonth + "-" + eYear + "." + eMonth);
        //合并年份
        String year = null;
        if (sYear.equals(eYear)) {
            year = sYear;
        } else {
            year = sYear + "-" + eYear;
        }

        //根据同列嵌套打印情况显示相关格式,"1"表示同列打印
        if ("1".equals(dataBus.getString("NestedFlag"))) {
            head.put("year", year);
        } else {
            // The non-nested year text ends with " 年" followed by two spaces, which differs from
            // the other ledger prints.
            head.put("year", year + " 年  ");
        }
        Util.addBzUomToPrintHeader(head, acctCode);
        PutLogoPlugin.putLogo(head);
        //HEAD里存放各要素值
        resultMap.put("HEAD", head);
        // Both flags are set before the filter runs, so they are already on the bus when
        // doSubmitAction executes.
        dataBus.send("include", "1");
        dataBus.send("showForBidden", "1");
        MxzFilterPlugin mxzFilterPlugin = new MxzFilterPlugin();
        mxzFilterPlugin.doSubmitAction(form, dataBus);
        List<Map<String, Object>> queryResult = (List<Map<String, Object>>) dataBus.getList("queryResult");
        //是否有凭证业务发生额
        boolean hasVourchar = false;
        String sDebit = "iDebitAMT:iDebitAMT_F:iDebitQTY:iCreditAMT:iCreditAMT_F:iCreditQTY";
        String sDebitToFill = "voucherCode:month:day:iDebitUP:iCreditUP:iEndAMT:iEndAMT_F:iEndQTY:iEndUP:iEndDir";
        String toDebitToFill = "vouchercode:imonth:idate:iDebitAMTUP:iCreditAMTUP:ye:ye_F:yeQTY:yeUP:yefx";

        // A row with a non-blank cVouGUID and any non-zero value in the six amount or quantity
        // fields sets hasVourchar. For example, a debit quantity of 2 with zero amounts still
        // counts.
        for (Map<String, Object> map : queryResult) {
            //有凭证的才属于业务发生额
            if (StringUtil.isNotBlank((String) map.get("cVouGUID"))) {
                String[] tmp = sDebit.split(":");
                for (String field : tmp) {
                    if (MathUtil.getMapValue(map, field).compareTo(BigDecimal.ZERO) != 0) {
                        hasVourchar = true;
                    }
                }
            }
            // Ten source names map, in matching order, onto ten template names, for example
            // voucherCode to vouchercode and iEndDir to yefx.
            MapUtil.copy(map, sDebitToFill, map, toDebitToFill);
        }
        String noIni = dataBus.getString("noIni");
        String hasIni = dataBus.getString("hasIni");
        //首行余额是否不为零
        boolean hasEndAmt = !(queryResult.size() == 0 || MathUtil.getMapValue(queryResult.get(0), "iEndAMT").compareTo(MathUtil.zero) == 0);
        //如果有凭证业务或者虽无业务但有期初等情况下才显示报表
        if (hasVourchar == true || (("true".equals(hasIni)) && (hasEndAmt)) || "true".equals(noIni)) {
            //DETAIL里存放查询结果集
            resultMap.put("DETAIL", queryResult);
            // The ledger prints when vouchers moved amounts, when hasIni is "true" and the first
            // row's iEndAMT is non-zero, or when noIni is "true". An empty list without noIni
            // always falls to the empty map.
            return resultMap;
        } else {
            return new HashMap<String, Object>();
        }
    }
}
