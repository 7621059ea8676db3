/*
 * Builds the print data for an auxiliary-item ledger and returns it as a map with a HEAD entry
 * and, when there is something to show, a DETAIL entry. The header is filled from values on the
 * DataMsgBus plus a few database lookups: title, account, item, company, user, years, period and
 * logo. Setup values are then sent onto the bus before AssistMxzFilterPlugin.doSubmitAction runs,
 * and its rows are read back from "queryResult". Each row gets copies of its fields under the
 * print-template names. The rows are returned only if vouchers carry amounts or the
 * opening-balance flags allow it; otherwise the result is an empty map.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.assistmxz.AssistMxzFilterPlugin;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.print.plugin.AbstractAssistPrintPlugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 辅助明细账打印
 */
public class PrintAssistPlugin extends AbstractAssistPrintPlugin {
    private int newScale = 8;

    @Override
    public HashMap<String, Object> orgData(AbstractForm form, DataMsgBus dataBus) {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        //数据头部
        Map<String, String> head = new HashMap<String, String>();
        //当前用户
        dataBus.send("Print_User", SecurityService.getName());
        //科目代码
        String acctCode = dataBus.getString("Account");
        //科目名称
        String acctName = this.getDbService().queryForString("finance_gl_acctbook_print_assist.getAcctNameFromCode", new Object[]{acctCode});
        //辅助项类别：如职员，客户等
        String itemName = "";
        // item must not be null here, because equals is called on it. A value matching no branch
        // leaves itemName empty, so the title becomes just "明细账" and the item label starts with
        // "：[".
        String item = dataBus.getString("item");
        if (item.equals("employee")) {//如果是职员，就显示成职员
            itemName = "职员";
        } else if (item.equals("dept")) {//如果是部门，就显示成部门
            itemName = "部门";
        } else if (item.equals("custom")) {//如果是客户，就显示成客户
            itemName = "客户";
        } else if (item.equals("supply")) {//如果是供应商，就显示成供应商
            itemName = "供应商";
        } else if (item.equals("storehouse")) {//如果是仓库，就显示成仓库
            itemName = "仓库";
        } else if (item.equals("material")) {//如果是物品，就显示成物品
            itemName = "物品";
            //物品计量单位
            head.put("cMateUnitName", this.getDbService().getStringResult("select mu.cName cMateUnitName from CM_Material m left join CM_Unit mu on m.cUnitGUID=mu.cGUID where m.cCode=?", new Object[]{dataBus.getString("Print_AcctCode")}));
        } else if (item.equals("reve")) {
            itemName = "收入";
        } else if (item.equals("OutFunc")) {
            itemName = "支出功能类";
        } else if (item.equals("OutEcno")) {
            itemName = "支出经济类";
        } else if (item.equals("acctItem")) {
            // For self-defined accounting items, the label text is taken from selfDef on the bus
            // instead of a fixed word.
            itemName = dataBus.getString("selfDef");
        }

        head.put("title", itemName + "明细账");
        //为true时显示科目全名，取不到全名时显示科目名称
        if ("true".equals(dataBus.getString("showAcctFullName"))) {
            // The full name is used only when the flag is "true" and this query returns a
            // non-blank value. Every other path falls back to acctName from the named query, so
            // the "科目：[code]name" format is the same on every path.
            String fullAcctName = this.getDbService().getStringResult("select cFullName from gl_account where cCode=?", new Object[]{acctCode});
            if (StringUtils.isNotBlank(fullAcctName)) {
                head.put("account", "科目：[" + acctCode + "]" + fullAcctName);
            } else {
                head.put("account", "科目：[" + acctCode + "]" + acctName);
            }
        } else {
            head.put("account", "科目：[" + acctCode + "]" + acctName);
        }
        //辅助项
        head.put("item", itemName + "：[" + dataBus.getString("Print_AcctCode") + "]" + dataBus.getString("Print_AcctName"));
        //辅助项类别标签
        head.put("subjectLabel", itemName);
        //单位名称
        head.put("company", dataBus.getString("Print_Company"));
        //打印人员
        head.put("user", dataBus.getString("Print_User"));
        //打印日期
        head.put("printdate", dataBus.getString("Print_Date"));
        head.put("cMemo", "20070202");
        //记账日期 页面开始时间
        String sYear = dataBus.getString("sYear");
        String sMonth = dataBus.getString("sMonth");
        //结束时间
        String eYear = dataBus.getString("eYear");
        String eMonth = dataBus.getString("eMonth");
        //记账日期
        String year = null;
        // Equal start and end years print once; different years print as "start-end". Because the
        // NestedFlag branch below appends " 年" only when the flag is not "1", a multi-year range
        // gets one suffix after the whole range.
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
        //公司logo
        PutLogoPlugin.putLogo(head);
        //起始日期终止日期
        head.put("period", sYear + "." + sMonth + "-" + eYear + "." + eMonth);
        Util.addBzUomToPrintHeader(head, acctCode);
        //HEAD里存放各要素值
        resultMap.put("HEAD", head);
        //科目代码
        dataBus.send("cAcctCode", acctCode);

        // This second chain maps the same item values to the ID column used to find the
        // accounting-item type. It compares constant-first, so an unmatched item leaves
        // idFieldName null. For acctItem the bus value acctItem is appended, so "3" gives
        // "cAccItemGUID3".
        String idFieldName = null;
        if ("employee".equals(item)) {
            idFieldName = "cEmpGUID";
        } else if ("dept".equals(item)) {
            idFieldName = "cDeptGUID";
        } else if ("custom".equals(item)) {
            idFieldName = "cCustGUID";
        } else if ("supply".equals(item)) {
            idFieldName = "cSupGUID";
        } else if ("storehouse".equals(item)) {
            idFieldName = "cStorGUID";
        } else if ("material".equals(item)) {
            idFieldName = "cMateGUID";
        } else if ("reve".equals(item)) {
            idFieldName = "CRevenueGUID";
        } else if ("OutFunc".equals(item)) {
            idFieldName = "CFuntionOutGUID";
        } else if ("OutEcno".equals(item)) {
            idFieldName = "CEcomomicOutGUID";
        } else if ("acctItem".equals(item)) {
            idFieldName = "cAccItemGUID" + dataBus.getString("acctItem");
        }

        String sql = "select cGUID cHsxmlxGUID, cIDFieldName cHsxmFName, cSQLTableName cHsxmTName,cCode cHsxmlxCode,cName  cHsxmlx,cSearchUIName cHsxmUIName,cRemark from GL_AcctItemType"
                + " where cIDFieldName = ?";
        // The matching GL_AcctItemType rows, include="1" and cAcctCode (sent above) are placed on
        // the bus before doSubmitAction runs, so they are already there when the filter executes.
        // The filter's rows are then read back from "queryResult".
        List hsxmlxLst = this.getDbService().getListResult(sql, new Object[]{idFieldName});
        dataBus.send("hsxm", hsxmlxLst);
        dataBus.send("include", "1");
        //DETAIL里存放查询结果集
        AssistMxzFilterPlugin assistMxzFilterPlugin = new AssistMxzFilterPlugin();
        assistMxzFilterPlugin.doSubmitAction(form, dataBus);
        List<Map<String, Object>> queryResult = (List<Map<String, Object>>) dataBus.getList("queryResult");
        //是否有业务发生额
        boolean hasBusiness = false;
        String sDebit = "iDebitAMT:iDebitAMT_F:iDebitQTY:iCreditAMT:iCreditAMT_F:iCreditQTY";
        String sDebitToFill = "voucherCode:month:day:iDebitUP:iCreditUP:iEndAMT:iEndAMT_F:iEndQTY:iEndUP:iEndDir";
        String toDebitToFill = "VouCode:iMonth:iDate:iDebitAMTUP:iCreditAMTUP:ye:ye_F:yeQTY:yeUP:dir";

        // A row counts as business only if it has a non-blank cVouGUID and at least one of the six
        // amount or quantity fields is non-zero. For example, a voucher row with iDebitAMT 0 and
        // iCreditAMT 50 sets hasBusiness. A row without a voucher GUID never does, whatever its
        // amounts.
        for (Map<String, Object> map : queryResult) {
            //有凭证的才属于业务发生额
            if (StringUtil.isNotBlank((String) map.get("cVouGUID"))) {
                String[] fieldArray = sDebit.split(":");
                for (String field : fieldArray) {
                    if (MathUtil.getMapValue(map, field).compareTo(BigDecimal.ZERO) != 0) {
                        hasBusiness = true;
                    }
                }
            }
            // The same map is passed as source and target, so each row keeps its query keys and
            // gains print-template keys. Both lists hold ten names in matching order, for example
            // voucherCode to VouCode and iEndDir to dir.
            MapUtil.copy(map, sDebitToFill, map, toDebitToFill);
        }
        String noIni = dataBus.getString("noIni");
        String hasIni = dataBus.getString("hasIni");
        //首行余额是否不为零
        boolean hasEndAmt = !(queryResult.size() == 0 || MathUtil.getMapValue(queryResult.get(0), "iEndAMT").compareTo(MathUtil.zero) == 0);

        //如果有业务或者虽无业务但有期初等情况下才显示报表
        if (hasBusiness == true || ("true".equals(hasIni) && hasEndAmt) || "true".equals(noIni)) {
            //DETAIL里存放查询结果集
            resultMap.put("DETAIL", queryResult);
            // This branch is taken when any voucher row moved an amount, when hasIni is "true" and
            // the first row's ending balance is non-zero, or when noIni is "true". For example, no
            // vouchers, hasIni "true", a first-row iEndAMT of 0 and noIni not "true" fall through
            // to the empty map.
            return resultMap;
        } else {
            // The empty map has neither HEAD nor DETAIL, so the header built above is not
            // returned.
            return new HashMap<String, Object>();
        }
    }
}
