/*
 * Builds the print data for the account balance sheet: a HEAD map of title, company, user, print
 * date, period, year and month text and logo, plus a DETAIL list. The detail rows come from
 * QueryBalancePlugin.doSubmitAction, which is run after the noShow2 and include flags are placed
 * on the bus, and are read back from "queryResult". Each row then gets copies of its four balance
 * fields and a combined cAccount label. Unlike the ledger prints, it always returns both HEAD and
 * DETAIL.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.balance.QueryBalancePlugin;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.print.plugin.AbstractBalancePrintPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：科目余额表打印
 */

public class PrintBalancePlugin extends AbstractBalancePrintPlugin {


    private int newScale = 8;

    @Override
    public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus dataBus) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, String> head = new HashMap<String, String>();
        //表头名称
        head.put("title", "科目余额表");
        dataBus.send("Print_User", SecurityService.getName());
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
        //根据同列嵌套打印情况显示相关格式
        if ("1".equals(dataBus.getString("NestedFlag"))) {
            //年期在一起的字段，便于放到一个单元格中
            head.put("yearmonth", sYear + "      " + sMonth);
        } else {
            // When NestedFlag is not "1", year and month are printed with their own unit words.
            // The nested form instead separates them with six spaces so both fit in one cell.
            head.put("yearmonth", sYear + "  年   " + sMonth + "  月");
        }
        //公司logo
        PutLogoPlugin.putLogo(head);
        //HEAD里存放各要素值
        resultMap.put("HEAD", head);
        // These flags go onto the bus before the query plugin runs, so they are already there when
        // doSubmitAction executes.
        dataBus.send("noShow2", "0");
        dataBus.send("include", "1");
        //DETAIL里存放查询结果集
        QueryBalancePlugin queryBalancePlugin = new QueryBalancePlugin();
        queryBalancePlugin.doSubmitAction(form, dataBus);
        List<Map<String, Object>> queryResult = (List<Map<String, Object>>) dataBus.getList("queryResult");
        String sDebit = "iDebitInitAMT:iCreditInitAMT:iDebitEndAMT:iCreditEndAMT";
        String sDebitToFill = "iDebitInit:iCreditInit:iDebitBal:iCreditBal";

        for (Map<String, Object> tmpMap : queryResult) {
            // The four initial and ending amounts are copied, in matching order, onto the names
            // the template reads: iDebitInitAMT to iDebitInit through iCreditEndAMT to iCreditBal.
            MapUtil.copy(tmpMap, sDebit, tmpMap, sDebitToFill);
            String cAcctCode = (String) tmpMap.get("cAcctCode");
            cAcctCode = cAcctCode == null ? "" : cAcctCode;
            String cAcctName = (String) tmpMap.get("cAcctName");
            cAcctName = cAcctName == null ? "" : cAcctName;
            // Null code or name becomes an empty string before joining. Code "1002" with name
            // "Bank" gives "1002 Bank"; a missing code gives " Bank".
            tmpMap.put("cAccount", cAcctCode + " " + cAcctName);
        }
        // No business or opening-balance test is made here, so an empty query still returns the
        // header with an empty DETAIL list.
        resultMap.put("DETAIL", queryResult);
        return resultMap;
    }
}
