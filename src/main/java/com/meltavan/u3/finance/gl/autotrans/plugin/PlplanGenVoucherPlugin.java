/*
 * Builds a month-end sales-cost transfer voucher from the accounts and options on the form, then
 * either shows a summary grid or hands the voucher to a new voucher-entry tab. onFormCreate runs
 * doSubmitAction at once. doSubmitAction reads the options from the DataMsgBus, checks the user's
 * voucher rights on the profit and cost accounts, and walks each entry of the difference account's
 * leaf GUID array, getting a difference coefficient and period balances through AcctUtil. For each
 * account, or each auxiliary-item row, it calls genVouLine or genVouLineAssist; both append
 * balanced debit and credit lines to the shared voucher line list and add one grid row for each
 * set they build. forwardVoucher stores the voucher text in the session and opens the entry page,
 * while IsNull and Isnull turn bus and map values into text before comparison or BigDecimal
 * parsing.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成凭证
 * 
 */
public class PlplanGenVoucherPlugin extends SqlPlugin implements
        SubmitListener, FormCreateListener {

    public void setValue(String pk, String value) {
    }

    /**
     * Generation starts as soon as the form opens and uses whatever values the bus already
     * carries, so the voucher or grid appears without a separate submit.
     */
    @Override
    public void onFormCreate(AbstractForm form, DataMsgBus bus) {
        // 打开画面时直接生成凭证
        doSubmitAction(form, bus);
    }

    
    /**
     * Reads every option from the bus, passes them to PlplanSavePlugin, checks rights, builds the
     * lines, and then either shows the grid or forwards the voucher. Each early return (missing
     * rights, no lines) leaves forwardVoucher uncalled, so skipNextPlugin is not called on those
     * paths.
     */
    public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

        // The same service object is passed to the save call and to every AcctUtil lookup below
        // that takes a database argument.
        DbSvr db = DbSvr.getDbService(null);
        // Each option goes through IsNull, so a missing key or the text null becomes an empty
        // string and the later equals checks never meet a null. For example, an absent radio4
        // matches neither diffComp nor diffSepr.
        String vouchType = IsNull(bus.getString("vouchtype"));
        String storeAcct = IsNull(bus.getString("storeacct"));
        String profitAcct = IsNull(bus.getString("profitacct"));
        String costAcct = IsNull(bus.getString("costacct"));
        String diffAcct = IsNull(bus.getString("diffacct"));

        // radio1 is later compared with sale or plan, radio2 with monthTransfer, radio3 with
        // monthAdjust and radio4 with diffComp or diffSepr. Any other value makes the matching
        // branches build nothing.
        String radio1 = IsNull(bus.getString("radio1"));
        String radio2 = IsNull(bus.getString("radio2"));
        String radio3 = IsNull(bus.getString("radio3"));
        String radio4 = IsNull(bus.getString("radio4"));
        // In this class these six values are only handed to plplanSave and to the AcctUtil
        // coefficient methods; nothing here reads them directly.
        String plus1 = IsNull(bus.getString("plus1"));
        String plus2 = IsNull(bus.getString("plus2"));
        String diff1 = IsNull(bus.getString("diff1"));
        String diff2 = IsNull(bus.getString("diff2"));
        String store1 = IsNull(bus.getString("store1"));
        String store2 = IsNull(bus.getString("store2"));
        String check_plmonth = IsNull(bus.getString("check_plmonth"));
        // Boolean.valueOf gives true only for the text true, in any letter case. The empty string
        // that IsNull returns for a missing key gives false. The flag is passed to every balance
        // and coefficient query.
        boolean checked_plmonth = Boolean.valueOf(check_plmonth);

        // Unlike the other options this value is not passed through IsNull, so the split below
        // needs a non-null period string.
        String date = bus.getString("yearmonth");

        // The period is expected as yyyy.mm. With no dot the split gives one part and the
        // BusinessException is raised. With extra dots only the first two parts are used.
        String[] dateArr = date.split("\\.");
        if (dateArr == null || dateArr.length < 2) {
            throw new BusinessException("当前期间【" + date + "】不能为空！");
        }
        // Year and month stay as text and go unchanged into the rights check and every balance and
        // coefficient query.
        String year = dateArr[0];
        String month = dateArr[1];

        // This call runs before the rights checks and before any line is built, so the options are
        // handed over even when generation stops later.
        PlplanSavePlugin.plplanSave(db, vouchType, storeAcct, profitAcct,
                costAcct, diffAcct, radio1, radio2, radio3, radio4, diff1,
                diff2, store1, store2, plus1, plus2);

        // A single voucher collects the lines for every account and auxiliary row processed below.
        Voucher voucher = new Voucher();

        // The remark becomes the voucher header remark and the summary of every line. Here
        // monthAdjust in radio3 is checked before monthTransfer in radio2. If neither is set, or
        // radio1 is neither sale nor plan, the remark stays empty.
        String voucherRemark = "";
        if (radio1.equals("sale")) {
            if (radio3.equals("monthAdjust")) {// 月末调整
                voucherRemark = "销售价销售成本结转(月末调整)";
            } else if (radio2.equals("monthTransfer")) {// 月末结转
                voucherRemark = "销售价销售成本结转(月末结转)";
            }
        } else if (radio1.equals("plan")) {
            if (radio3.equals("monthAdjust")) {// 月末调整
                voucherRemark = "计划价销售成本结转(月末调整)";
            } else if (radio2.equals("monthTransfer")) {// 月末结转
                voucherRemark = "计划价销售成本结转(月末结转)";
            }
        }

        // Fixed header values: attachment count 0, an empty cashier, transfer type 106, no linked
        // business voucher. The voucher type is the one chosen on the form.
        voucher.getHeader().setAffix("0");
        voucher.getHeader().setCashier("");
        String cource_Id = SecurityService.getId();
        String cource_name = SecurityService.getName();
        // The entering user is stored as id and name joined by a caret; for example, id 7 and name
        // admin give 7^admin.
        String enter = cource_Id + "^" + cource_name;
        voucher.getHeader().setEnter(enter.trim());
        voucher.getHeader().setRemark(voucherRemark);
        voucher.getHeader().setType(vouchType);
        voucher.getHeader().setTrantype("106");
        voucher.getHeader().setGenTranfVoucher(""); // 不关联业务，没有关联业务凭证
        voucher.getConfig().setCurcheck("1");

        /**
         * 凭证分录
         */
        ArrayList<VoucherLine> voucherLine = voucher.getBody()
                .getVoucherLines();
        // This local stays 0. Each helper recomputes its start from voucherLine.size(), so line
        // ids run on across calls: after three lines exist, the next helper numbers its lines from
        // 4.
        int linenum = 0;// 行数

        // Each precision comes from a preference when it is set, otherwise 2. A preference that is
        // not an integer makes parseInt throw NumberFormatException. currDecLen rounds amounts,
        // qtyDecLen rounds quantities and priceDecLen sets the scale of unit prices produced by
        // division.
        int currDecLen = (Prefer.get("GL_Param_CurrDecLen") != null) ? Integer
                .parseInt(Prefer.get("GL_Param_CurrDecLen")) : 2;// 金额小数位数
        int qtyDecLen = (Prefer.get("GL_Param_QtyDecLen") != null) ? Integer
                .parseInt(Prefer.get("GL_Param_QtyDecLen")) : 2;// 数量小数位数
        int priceDecLen = (Prefer.get("GL_Param_PriceDecLen") != null) ? Integer
                .parseInt(Prefer.get("GL_Param_PriceDecLen")) : 2;// 单价小数位数
        // 登录日期
        java.util.Date logdate = SecurityService.getLoginDate();
        // The login date, not the current time, sets the document and business dates on every
        // auxiliary line.
        Timestamp logDate = new Timestamp(logdate.getTime());
        // Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.f, so the first ten characters leave
        // only the yyyy-mm-dd part.
        String doc_date = logDate.toString();
        if (doc_date.length() != 0)
            doc_date = doc_date.substring(0, 10);// 凭证日期

        // The full codes feed both the leaf GUID lookup and the getPlSaleAccount call that
        // supplies the code, name and unit shown in the grid.
        String cAcctCodeStore = AcctUtil.getFullCode(storeAcct);
        String cAcctCodeProfit = AcctUtil.getFullCode(profitAcct);
        String cAcctCodeCost = AcctUtil.getFullCode(costAcct);
        String cAcctCodeDiff = AcctUtil.getFullCode(diffAcct);

        // The loop below reads the store, cost and profit arrays at the same position as the
        // difference array. They must line up entry by entry and be at least as long, or
        // ArrayIndexOutOfBoundsException is raised.
        String[] storeAcctGuid = AcctUtil.getAcctGUIDLeafArray(db,
                cAcctCodeStore); // 获取末级科目的acctguid
        String[] profitAcctGuid = AcctUtil.getAcctGUIDLeafArray(db,
                cAcctCodeProfit);
        String[] costAcctGuid = AcctUtil.getAcctGUIDLeafArray(db, cAcctCodeCost);
        String[] diffAcctGuid = AcctUtil
                .getAcctGUIDLeafArray(db, cAcctCodeDiff);

        // A non-blank result names a voucher the user has no rights to. Only the profit and cost
        // leaves are checked, and both are checked in plan mode too, even though plan mode reads
        // no balances from the profit leaves.
        String voucherNameProfit = AcctUtil.checkAcctVoucherDataRight(db,
                SecurityService.getId(), profitAcctGuid, year, month);
        String voucherNameCost = AcctUtil.checkAcctVoucherDataRight(db,
                SecurityService.getId(), costAcctGuid, year, month);

        // When both checks fail their names go into one message. Either failure returns before any
        // line or grid row is built, so nothing is shown in the grid and nothing is forwarded.
        if (StringUtil.isNotBlank(voucherNameProfit)) {
            if (StringUtil.isNotBlank(voucherNameCost)) {
                AcctUtil.sendMessageByAction(bus, "您没有凭证" + voucherNameProfit
                        + "," + voucherNameCost + "的权限，不允许对应结转");
            } else {
                AcctUtil.sendMessageByAction(bus, "您没有凭证" + voucherNameProfit
                        + "的权限，不允许对应结转");
            }
            return;
        }
        if (StringUtil.isNotBlank(voucherNameCost)) {
            AcctUtil.sendMessageByAction(bus, "您没有凭证" + voucherNameCost
                    + "的权限，不允许对应结转");
            return;
        }

        // These maps are declared outside the loop, so a map read for one account stays set for
        // the next until it is reassigned. genVouLine reads only the map that matches radio1 and
        // ignores the other.
        Map<String, Object> planMap = null;// 计划价汇总map
        Map<String, Object> fuzhuAcctMap = null;// 查询科目的辅助账线Map
        Map<String, Object> saleMap = null;// 销售价汇总map
        String codefuzhu = "";
        // radio4 is the same for every account, so when it matches neither diffComp nor diffSepr
        // no branch ever assigns index. It then stays 0 and the helpers post no difference or
        // adjustment.
        BigDecimal index = new BigDecimal(0);// 差异系数
        // This holds the coefficient of one auxiliary combination in the diffSepr branches. It is
        // taken from the matched coefficient row, not from index.
        BigDecimal tempIndex = new BigDecimal(0);// 差异系数临时变量
        // 是否显示明细
        String plHz = IsNull(bus.getString("pldetail"));
        // The helpers add one row here for each set of lines they build. The rows are shown in the
        // grid only when pldetail is 1.
        ArrayList<Map> tmpDetailArray = new ArrayList();
        /*
         * 根据辅助账计算差异系数
         */
        Map<String, Map> AccAllNumAMT = AcctUtil.getPlSaleAccount(db,
                cAcctCodeStore, cAcctCodeProfit, cAcctCodeCost, cAcctCodeDiff); // 获取所有的账，包括库存商品、主营业务成本、主营业务收入、产品销售差异账
        // AccAllNumAMT must hold an entry for every cost and store GUID used, because the helpers
        // read ccode, cname and cUnitName from it without a null check; a missing entry throws
        // NullPointerException while a grid row is built. With no difference leaves the loop does
        // not run and the no-lines alert follows.
        if (diffAcctGuid != null && diffAcctGuid.length > 0) {
            for (int j = 0; j < diffAcctGuid.length; j++) {
                // 判断根据科目是否有辅助账
                fuzhuAcctMap = AcctUtil.getCodeNameFuzhu(db, diffAcctGuid[j]);
                // Only the flag n selects the plain branch; a null map or any other flag goes to
                // the auxiliary branch. codefuzhu is reassigned only when the map has entries, so
                // an empty map reuses the previous account's flag. The first account uses the
                // initial empty string, which also leads to the auxiliary branch.
                if (fuzhuAcctMap != null && !fuzhuAcctMap.isEmpty()) {
                    codefuzhu = IsNull(fuzhuAcctMap.get("fuzhu"));
                }
                // 无辅助科目
                if (fuzhuAcctMap != null && codefuzhu.equals("n")) {
                    // One coefficient covers the whole account. diffComp and diffSepr call
                    // different AcctUtil methods with the same arguments, pairing the difference
                    // leaf with the store leaf at the same position.
                    if (radio4.equals("diffComp")) {
                        index = AcctUtil.getDiffIndexComp(db,
                                diffAcctGuid[j],
                                storeAcctGuid[j],
                                diff1, plus1, diff2, store1, plus2, store2,
                                year, month, checked_plmonth);
                    } else if (radio4.equals("diffSepr")) {
                        index = AcctUtil.getDiffIndexSepr(db,
                                diffAcctGuid[j],
                                storeAcctGuid[j],
                                diff1, plus1, diff2, store1, plus2, store2,
                                year, month, checked_plmonth);
                    }
                    // In plan mode only monthAdjust builds lines; a plan transfer without it
                    // builds nothing for this account and reads no balance.
                    if (radio1.equals("plan")) {
                        if (radio3.equals("monthAdjust")) {
                            // getQm on the cost leaf supplies the tempAMT and tempQTY that
                            // genVouLine reads as the plan amount and quantity.
                            planMap = AcctUtil.getQm(db, costAcctGuid[j], year,
                                    month, checked_plmonth);
                            /*
                             * 凭证分录(月末调整)/汇总
                             */
                            genVouLine(tmpDetailArray, AccAllNumAMT,
                                    voucherLine, linenum, currDecLen,
                                    qtyDecLen, priceDecLen, costAcctGuid[j],
                                    storeAcctGuid[j], diffAcctGuid[j],
                                    planMap, saleMap, index, voucherRemark,
                                    radio1, radio2, radio3);
                        }
                    } else if (radio1.equals("sale")) {
                        // Sale mode accepts either option. genVouLine then prefers monthTransfer
                        // when both are set, which is the reverse of the order used for the
                        // remark.
                        if ((radio2.equals("monthTransfer"))
                                || (radio3.equals("monthAdjust"))) {
                            // getQm on the profit leaf supplies the sale amount and quantity as
                            // tempAMT and tempQTY.
                            saleMap = AcctUtil.getQm(db, profitAcctGuid[j],
                                    year, month, checked_plmonth);
                            /*
                             * 凭证分录(月末结转)/分录(月末调整)/汇总
                             */
                            genVouLine(tmpDetailArray, AccAllNumAMT,
                                    voucherLine, linenum, currDecLen,
                                    qtyDecLen, priceDecLen, costAcctGuid[j],
                                    storeAcctGuid[j], diffAcctGuid[j],
                                    planMap, saleMap, index, voucherRemark,
                                    radio1, radio2, radio3);
                        }
                    }
                }
                /*
                 * 有辅助科目
                 */
                else {
                    // Per-row amounts are overwritten before each helper call and reset after each
                    // list, so no value carries over from a previous account.
                    BigDecimal planMoneytemp = new BigDecimal(0);
                    BigDecimal planNumtemp = new BigDecimal(0);
                    // Under diffComp the single account coefficient is applied to every auxiliary
                    // row of that account.
                    if (radio4.equals("diffComp")) {
                        index = AcctUtil.getDiffIndexComp(db,
                                diffAcctGuid[j],
                                storeAcctGuid[j],
                                diff1, plus1, diff2, store1, plus2, store2,
                                year, month, checked_plmonth);
                        if (radio1.equals("sale")) {
                            // Each row carries QmAMT, QmNum and the auxiliary_* keys. The whole
                            // row is passed as assMap, so its auxiliary items are attached to
                            // every line built for it.
                            List<Map> saleMapList = AcctUtil
                                    .getQmNumAmtAssist(db,
                                            profitAcctGuid[j], year,
                                            month, checked_plmonth);// 销售价

                            if (saleMapList != null && saleMapList.size() > 0) {
                                for (Map temp_saleMap : saleMapList) {
                                    // Isnull turns a missing amount into 0, and in sale mode
                                    // genVouLineAssist then returns at once, building nothing for
                                    // that row.
                                    planMoneytemp = new BigDecimal(
                                            Isnull(temp_saleMap.get("QmAMT")));// 因为做差异系数用了流程，此处统一用
                                    // plan，其实是销售价。
                                    planNumtemp = new BigDecimal(
                                            Isnull(temp_saleMap.get("QmNum")));
                                    genVouLineAssist(tmpDetailArray, AccAllNumAMT,
                                            voucherLine, linenum, currDecLen,
                                            qtyDecLen, priceDecLen,
                                            costAcctGuid[j], storeAcctGuid[j],
                                            diffAcctGuid[j], planMoneytemp,
                                            planNumtemp, index, temp_saleMap,
                                            voucherRemark, doc_date, radio1,
                                            radio2, radio3);
                                }
                            }
                            // Resetting after the loop keeps this account's last row values from
                            // reaching the next account.
                            planMap = null;
                            planMoneytemp = new BigDecimal(0);
                            planNumtemp = new BigDecimal(0);
                        } else if (radio1.equals("plan")) {
                            // Plan rows are processed only under monthAdjust; a plan transfer with
                            // diffComp otherwise builds nothing for auxiliary accounts.
                            if (radio3.equals("monthAdjust")) {
                                List<Map> planMapList = AcctUtil
                                        .getQmNumAmtAssist(db,
                                                costAcctGuid[j], year,
                                                month, checked_plmonth);// 获取所有辅助核算项对应的差额map
                                if (planMapList != null && planMapList.size() > 0) {
                                    for (Map temp_planMap : planMapList) {
                                        planMoneytemp = new BigDecimal(
                                                Isnull(temp_planMap.get("QmAMT")));
                                        planNumtemp = new BigDecimal(
                                                Isnull(temp_planMap.get("QmNum")));
                                        genVouLineAssist(tmpDetailArray,
                                                AccAllNumAMT, voucherLine, linenum,
                                                currDecLen, qtyDecLen,
                                                priceDecLen, costAcctGuid[j],
                                                storeAcctGuid[j],
                                                diffAcctGuid[j],
                                                planMoneytemp, planNumtemp,
                                                index, temp_planMap,
                                                voucherRemark, doc_date, radio1,
                                                radio2, radio3);
                                    }
                                }
                                planMap = null;
                                planMoneytemp = new BigDecimal(0);
                                planNumtemp = new BigDecimal(0);
                            }
                        }
                    } else if (radio4.equals("diffSepr")) {
                        // getDiffIndexSeprAssist returns one row per auxiliary combination, each
                        // with its own index value and auxiliary_* keys. It is fetched once per
                        // account, before the sale or plan branch.
                        List<Map> tmp_List = AcctUtil
                                .getDiffIndexSeprAssist(db,
                                        diffAcctGuid[j],
                                        storeAcctGuid[j],
                                        diff1, plus1, diff2, store1, plus2,
                                        store2, year, month, checked_plmonth);
                        if (radio1.equals("sale")) {
                            List<Map> saleMapList = AcctUtil
                                    .getQmNumAmtAssist(db,
                                            profitAcctGuid[j], year,
                                            month, checked_plmonth);// 销售价

                            // Both lists must be non-empty; if either is empty, this account
                            // yields no lines.
                            if (saleMapList != null && saleMapList.size() > 0
                                    && tmp_List != null && tmp_List.size() > 0) {
                                for (Map temp_saleMap : saleMapList) {
                                    for (Map temp_planMap : tmp_List) {
                                        // A pair matches only when all 19 auxiliary_* keys agree
                                        // after IsNull, so null, a missing key and the text null
                                        // all count as equal. The coefficient row's values are
                                        // cast to String and must be text. Each matching pair
                                        // yields one set of lines. A balance row with no matching
                                        // coefficient row is dropped, and one that matches two
                                        // coefficient rows is posted twice.
                                        if (IsNull(
                                                temp_saleMap
                                                        .get("auxiliary_cCustGUID"))
                                                .equals(IsNull((String) temp_planMap
                                                        .get("auxiliary_cCustGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cDeptGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cDeptGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cEmpGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cEmpGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cSupGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cSupGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID1"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID1")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID2"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID2")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID3"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID3")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID4"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID4")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID5"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID5")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID6"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID6")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID7"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID7")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID8"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID8")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID9"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID9")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cAccItemGUID10"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cAccItemGUID10")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cMateGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cMateGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_cStorGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_cStorGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_CRevenueGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_CRevenueGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_CFuntionOutGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_CFuntionOutGUID")))
                                                && IsNull(
                                                        temp_saleMap
                                                                .get("auxiliary_CEcomomicOutGUID"))
                                                        .equals(IsNull((String) temp_planMap
                                                                .get("auxiliary_CEcomomicOutGUID")))) {
                                            // The amount and quantity come from the sale balance
                                            // row and the coefficient from the matched row. The
                                            // sale row is passed as assMap, so the lines carry its
                                            // auxiliary items.
                                            planMoneytemp = new BigDecimal(
                                                    Isnull(temp_saleMap
                                                            .get("QmAMT")));
                                            planNumtemp = new BigDecimal(
                                                    Isnull(temp_saleMap
                                                            .get("QmNum")));
                                            tempIndex = new BigDecimal(
                                                    Isnull(temp_planMap
                                                            .get("index")));
                                            /*
                                             * 凭证分录(月末结转)/分录(月末调整)/汇总
                                             */
                                            genVouLineAssist(tmpDetailArray,
                                                    AccAllNumAMT, voucherLine,
                                                    linenum, currDecLen,
                                                    qtyDecLen, priceDecLen,
                                                    costAcctGuid[j],
                                                    storeAcctGuid[j],
                                                    diffAcctGuid[j],
                                                    planMoneytemp,
                                                    planNumtemp, tempIndex,
                                                    temp_saleMap,
                                                    voucherRemark, doc_date,
                                                    radio1, radio2, radio3);
                                        }
                                    }
                                }
                            }
                            // Unlike the diffComp branch, index is also reset to 0 here. The
                            // diffSepr branches never read it, because each row brings its own
                            // coefficient.
                            planMap = null;
                            planMoneytemp = new BigDecimal(0);
                            planNumtemp = new BigDecimal(0);
                            index = new BigDecimal(0);
                        } else if (radio1.equals("plan")) {
                            // The plan balances are fetched before monthAdjust is checked, so
                            // without monthAdjust the query still runs but builds nothing.
                            List<Map> planMapList = AcctUtil
                                    .getQmNumAmtAssist(db,
                                            costAcctGuid[j], year,
                                            month, checked_plmonth);// 获取所有辅助核算项对应的差额map
                            if (radio3.equals("monthAdjust")) {
                                if (planMapList != null && planMapList.size() > 0
                                        && tmp_List != null
                                        && tmp_List.size() > 0) {
                                    // 差额根据差异系数在每个核算项上调整
                                    for (Map temp_planMap : planMapList) {
                                        for (Map tmp : tmp_List) {
                                            // This uses the same 19-key match as the sale branch,
                                            // with the roles swapped: the plan balance row
                                            // supplies the amounts and auxiliary items, and tmp
                                            // supplies the coefficient.
                                            if (IsNull(
                                                    temp_planMap
                                                            .get("auxiliary_cCustGUID"))
                                                    .equals(IsNull((String) tmp
                                                            .get("auxiliary_cCustGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cDeptGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cDeptGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cEmpGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cEmpGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cSupGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cSupGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID1"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID1")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID2"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID2")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID3"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID3")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID4"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID4")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID5"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID5")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID6"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID6")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID7"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID7")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID8"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID8")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID9"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID9")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cAccItemGUID10"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cAccItemGUID10")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cMateGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cMateGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_cStorGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_cStorGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_CRevenueGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_CRevenueGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_CFuntionOutGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_CFuntionOutGUID")))
                                                    && IsNull(
                                                            temp_planMap
                                                                    .get("auxiliary_CEcomomicOutGUID"))
                                                            .equals(IsNull((String) tmp
                                                                    .get("auxiliary_CEcomomicOutGUID")))) {
                                                // Each combination gets its own coefficient, so two
                                                // rows with equal balances can produce different
                                                // adjustments.
                                                tempIndex = new BigDecimal(
                                                        Isnull(tmp.get("index")));
                                                planMoneytemp = new BigDecimal(
                                                        Isnull(temp_planMap
                                                                .get("QmAMT")));
                                                planNumtemp = new BigDecimal(
                                                        Isnull(temp_planMap
                                                                .get("QmNum")));

                                                genVouLineAssist(
                                                        tmpDetailArray,
                                                        AccAllNumAMT,
                                                        voucherLine, linenum,
                                                        currDecLen, qtyDecLen,
                                                        priceDecLen,
                                                        costAcctGuid[j],
                                                        storeAcctGuid[j],
                                                        diffAcctGuid[j],
                                                        planMoneytemp,
                                                        planNumtemp, tempIndex,
                                                        temp_planMap,
                                                        voucherRemark,
                                                        doc_date, radio1,
                                                        radio2, radio3);
                                            }
                                        }
                                    }
                                }
                            }
                            // All per-account temporaries go back to zero before the next
                            // difference leaf.
                            planMap = null;
                            planMoneytemp = new BigDecimal(0);
                            planNumtemp = new BigDecimal(0);
                            index = new BigDecimal(0);
                        }
                    }
                }
            }
        }
        // 分录为空，则不生成凭证
        if (voucherLine.size() == 0) {
            // This also covers the case where balances existed but every coefficient was 0 in the
            // adjust paths, since those paths add no lines then.
            String alertCon = "alert('结转金额为0，不需要结转成本！')";
            // In detail mode the window closes after the alert, so the empty grid is not left
            // open.
            if (plHz.equals("1")) {
                alertCon += ";PT.closeWin();";
            }
            JsCommand command = new JsCommand();
            command.addCommandSentence(alertCon);
            form.sendCommand(command);
            
            return;
        }

        // In detail mode the grid is filled, and the voucher is forwarded only when pldetailGen is
        // also 1. Otherwise the built voucher is not forwarded and only the grid rows reach the
        // page.
        if (plHz.equals("1")) {
            String plackGen = IsNull(bus.getString("pldetailGen"));
            // The grid is updated before any forward, so both the grid and the new tab reflect the
            // same lines.
            form.updateWidgetValue("grid", tmpDetailArray, bus);
            if (plackGen.equals("1")) {
                // 转到凭证新增
                forwardVoucher(form, voucher);
            }

        }
        else {// 汇总，直接打开凭证新增页面
            // In summary mode no grid is filled and the voucher goes straight to entry.
            forwardVoucher(form, voucher);
        }
    }

    /**
     * Passes the finished voucher to the entry page through the session rather than through the
     * link, then stops the plugins that would run after this one.
     */
    private void forwardVoucher(AbstractForm form, Voucher voucher) {
        // The voucher text is wrapped between Constants.STR_HEAD and STR_TAIL and stored under
        // importPZXML before the tab command is sent, so the text is in the session when the tab
        // opens.
        SessUtil.setAttribute("importPZXML", Constants.STR_HEAD
                + voucher.toString() + Constants.STR_TAIL);

        JsCommand command = new JsCommand();
        // The link's act=importXML parameter asks the voucher page to import, and the tab is
        // titled as a transfer voucher.
        command.addCommandSentence("top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'转账凭证'})");
        form.sendCommand(command);

        this.skipNextPlugin();// 不执行默认保存等后续操作
    }

    /**
     * 生成凭证分录--辅助账
     * 
     * @param tmpDetailArray
     *            表体数据
     * @param codeMapAll
     *            「成本科目信息」字段
     * @param voucherLine
     *            凭证分录
     * @param linenum
     *            行号
     * @param currDecLen
     *            金额精度
     * @param qtyDecLen
     *            数量精度
     * @param priceDecLen
     *            单价精度
     * @param cAccGUIDCost
     *            主营业务成本科目GUID
     * @param cAccGUIDStore
     *            库存商品
     * @param cAccGUIDDiff
     *            产成品销售差异(差异科目)
     * @param planMoney
     *            核算项金额
     * @param planNum
     *            核算项数量
     * @param index
     *            差异系数
     * @param assMap
     *            辅助核算项
     * @param summary
     *            摘要
     * @param doc_date
     *            凭证日期
     * @param radio1
     *            销售成本的确定：计划价销售成本/销售价销售成本结转
     * @param radio2
     *            结转方式：月末结转
     * @param radio3
     *            结转方式：月末调整
     */
    public void genVouLineAssist(List<Map> tmpDetailArray,
            Map<String, Map> codeMapAll, ArrayList<VoucherLine> voucherLine,
            int linenum, int currDecLen, int qtyDecLen, int priceDecLen,
            String cAccGUIDCost, String cAccGUIDStore, String cAccGUIDDiff,
            BigDecimal planMoney, BigDecimal planNum, BigDecimal index,
            Map assMap, String summary, String doc_date, String radio1,
            String radio2, String radio3) {
        linenum = voucherLine.size();// 行号 goes on after the lines already made (the caller passes a copy)

        // Every figure starts at zero, so a step a branch skips still writes 0 rather than null
        // into a line or grid row.
        BigDecimal planPrice = new BigDecimal(0);// plan-price
        BigDecimal planAmt = new BigDecimal(0);// plan-amt
        BigDecimal prndiff = new BigDecimal(0);// 差异
        BigDecimal costPrice = new BigDecimal(0);// cost-price
        BigDecimal costAmt = new BigDecimal(0);// cost-amt
        BigDecimal sumPrice = new BigDecimal(0);// sum-price
        BigDecimal sumNum = new BigDecimal(0);// sum-num

        // Sale basis. With no monthTransfer and no monthAdjust with a non-zero coefficient, the
        // method returns without adding lines or a grid row.
        if (radio1.equals("sale")) {// 销售价销售成本结转
            // 凭证分录(月末结转)/分录(月末调整)/汇总
            if (planMoney.compareTo(BigDecimal.ZERO) != 0) {
                // For example, planMoney 1000 and index 0.05 with currDecLen 2 give prndiff 50.00.
                // ROUND_HALF_UP rounds halves away from zero, so -0.125 becomes -0.13.
                prndiff = planMoney.multiply(index).setScale(currDecLen,
                        BigDecimal.ROUND_HALF_UP);// 差异
                // The difference line uses the rounded quantity, while the cost and store lines
                // below use the unrounded planNum.
                sumNum = planNum.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP);// 数量合计
            } else {
                return;
            }

            sumPrice = new BigDecimal(0);
            // With a zero quantity the price stays 0 instead of dividing; for example, 50.00 /
            // 40.00 at priceDecLen 2 gives 1.25.
            if (sumNum.compareTo(BigDecimal.ZERO) != 0) {
                sumPrice = prndiff.divide(sumNum, priceDecLen,
                        BigDecimal.ROUND_HALF_UP);// 合计单价
            }

            // 月末结转
            if (radio2.equals("monthTransfer")) {
                // 借方：主营业务成本
                VoucherLine detail = new VoucherLine();
                // Debit cost gets planMoney minus the difference: 1000 - 50.00 = 950.00, priced
                // 950.00 / 40 = 23.75.
                linenum++;// 行号
                detail.setId(String.valueOf(linenum));
                detail.setAcct(cAccGUIDCost);
                detail.setSummary(summary);
                costAmt = planMoney.subtract(prndiff);// 成本金额
                costPrice = new BigDecimal(0);
                if (planNum.compareTo(BigDecimal.ZERO) != 0) {
                    costPrice = costAmt.divide(planNum, priceDecLen,
                            BigDecimal.ROUND_HALF_UP);// 成本单价
                }
                detail.setDebitQty(planNum + "");
                detail.setPrice(costPrice + "");
                detail.setDebitMon(costAmt + "");
                detail.addAccItems(assMap);
                detail.setDocument_date(doc_date);
                detail.setAcctcheck_ywrq(doc_date);
                voucherLine.add(detail);
                // 借方：产品销售差异
                if (index.compareTo(BigDecimal.ZERO) != 0) {
                    VoucherLine detail4 = new VoucherLine();
                    linenum++;// 行号
                    detail4.setId(String.valueOf(linenum));
                    detail4.setAcct(cAccGUIDDiff);
                    detail4.setSummary(summary);
                    detail4.setDebitQty(sumNum + "");
                    detail4.setPrice(sumPrice + "");
                    detail4.setDebitMon(prndiff + "");
                    detail4.addAccItems(assMap);
                    detail4.setDocument_date(doc_date);
                    detail4.setAcctcheck_ywrq(doc_date);
                    voucherLine.add(detail4);
                }
                // 贷方：库存商品
                VoucherLine detail1 = new VoucherLine();
                // Credit store takes the full amount, so the debits 950.00 + 50.00 equal the 1000
                // credit and the set balances.
                linenum++;// 行号
                detail1.setId(String.valueOf(linenum));
                detail1.setAcct(cAccGUIDStore);
                detail1.setSummary(summary);
                detail1.setCreditQty(planNum + "");
                detail1.setCreditMon(planMoney + "");
                // With a zero quantity the store line gets no price at all, unlike the cost line,
                // which gets price 0.
                if (planNum.compareTo(BigDecimal.ZERO) != 0) {
                    planPrice = planMoney.divide(planNum, priceDecLen,
                            BigDecimal.ROUND_HALF_UP);
                    detail1.setPrice(planPrice + "");
                }
                detail1.addAccItems(assMap);
                detail1.setDocument_date(doc_date);
                detail1.setAcctcheck_ywrq(doc_date);
                voucherLine.add(detail1);
                // Cost code and name come from the cost account and the unit from the store
                // account; cDiffRate shows the coefficient unrounded, such as 0.05. cDiffAmt is
                // stored as plain text, while the other amounts are BigDecimal values.
                Map<String, Object> rowFMap = new HashMap<String, Object>();
                // 「月末结转」
                // 「成本科目信息」字段
                rowFMap.put("cCostCode", codeMapAll.get(cAccGUIDCost).get("ccode"));
                // 「成本科目信息」字段
                rowFMap.put("cCostName", codeMapAll.get(cAccGUIDCost).get("cname"));
                // 「计量单位」字段
                rowFMap.put("cUnitName",
                        codeMapAll.get(cAccGUIDStore).get("cUnitName"));
                // 「销售数量」 字段 - 汇总
                rowFMap.put("cSaleNum", planNum.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP));
                // 「差异率」字段
                rowFMap.put("cDiffRate", index.toPlainString());
                // 「销售收入」字段 - 贷方
                rowFMap.put("cProfitAmt", planMoney.setScale(currDecLen, BigDecimal.ROUND_HALF_UP));
                
                // 产品销售差异
                rowFMap.put("cDiffAmt", prndiff.setScale(currDecLen, BigDecimal.ROUND_HALF_UP)
                        .toPlainString());
                // 「销售成本」字段 - 借方
                rowFMap.put("cCostAmt", costAmt.setScale(currDecLen, BigDecimal.ROUND_HALF_UP));
               
                tmpDetailArray.add(rowFMap);
            } else {
                // monthTransfer is checked first, so monthAdjust applies only when radio2 is not
                // monthTransfer. A zero coefficient builds nothing.
                if ((radio3.equals("monthAdjust"))
                        && (index.compareTo(BigDecimal.ZERO) != 0)) {
                    // 借方：主营业务成本
                    VoucherLine detail = new VoucherLine();
                    linenum++;// 行号
                    detail.setId(String.valueOf(linenum));
                    detail.setAcct(cAccGUIDCost);
                    detail.setSummary(summary);
                    // The adjustment is the amount times the coefficient: planMoney 1000 and index
                    // -0.02 give -20.00, priced -20.00 / 40.00 = -0.50.
                    costAmt = planMoney.multiply(index).setScale(currDecLen,
                            BigDecimal.ROUND_HALF_UP);
                    sumNum = planNum.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP);// 数量合计
                    costPrice = new BigDecimal(0);
                    if (sumNum.compareTo(BigDecimal.ZERO) != 0) {
                        costPrice = costAmt.divide(sumNum, priceDecLen,
                                BigDecimal.ROUND_HALF_UP);// 成本单价
                    }
                    detail.setDebitQty(sumNum + "");
                    detail.setPrice(costPrice + "");
                    detail.setDebitMon(costAmt + "");
                    detail.addAccItems(assMap);
                    detail.setDocument_date(doc_date);
                    detail.setAcctcheck_ywrq(doc_date);
                    voucherLine.add(detail);

                    // 贷方：产品销售差异
                    VoucherLine detail4 = new VoucherLine();
                    // Credit difference takes the same amount and price as the cost debit, so each
                    // adjustment set is two equal lines.
                    linenum++;// 行号
                    detail4.setId(String.valueOf(linenum));
                    detail4.setAcct(cAccGUIDDiff);
                    detail4.setSummary(summary);
                    detail4.setCreditQty(sumNum + "");
                    detail4.setPrice(costPrice + "");
                    detail4.setCreditMon(costAmt + "");
                    detail4.addAccItems(assMap);
                    detail4.setDocument_date(doc_date);
                    detail4.setAcctcheck_ywrq(doc_date);
                    voucherLine.add(detail4);

                    // In this row cDiffAmt and cCostAmt both show the adjustment amount, while
                    // cProfitAmt shows the row's full balance.
                    Map<String, Object> rowFMap = new HashMap<String, Object>();
                    // 「成本科目信息」字段
                    rowFMap.put("cCostCode", codeMapAll.get(cAccGUIDCost).get("ccode"));
                    // 「成本科目信息」字段
                    rowFMap.put("cCostName", codeMapAll.get(cAccGUIDCost).get("cname"));
                    // 「计量单位」字段
                    rowFMap.put("cUnitName",
                            codeMapAll.get(cAccGUIDStore).get("cUnitName"));
                    // 「销售数量」 字段 - 汇总
                    rowFMap.put("cSaleNum", planNum.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP));
                    // 「差异率」字段
                    rowFMap.put("cDiffRate", index.toPlainString());
                    // 「销售收入」字段 - 贷方
                    rowFMap.put("cProfitAmt", planMoney.setScale(currDecLen, BigDecimal.ROUND_HALF_UP));
                    // 产品销售差异
                    rowFMap.put("cDiffAmt", costAmt.setScale(currDecLen, BigDecimal.ROUND_HALF_UP)
                            .toPlainString());
                    // 「销售成本」字段 - 借方
                    rowFMap.put("cCostAmt", costAmt.setScale(currDecLen, BigDecimal.ROUND_HALF_UP));
                    tmpDetailArray.add(rowFMap);
                }
            }

        } else if (radio1.equals("plan")) {// 计划价销售成本结转
            // Plan basis needs monthAdjust, a non-zero amount and a non-zero coefficient;
            // otherwise nothing is added for the row.
            if ((radio3.equals("monthAdjust"))
                    && (planMoney.compareTo(BigDecimal.ZERO) != 0)
                    && (index.compareTo(BigDecimal.ZERO) != 0)) {
                // prndiff and costAmt are computed the same way, so the grid's difference column
                // equals the posted adjustment.
                prndiff = planMoney.multiply(index).setScale(currDecLen,
                        BigDecimal.ROUND_HALF_UP);// 差异

                // 借方：主营业务成本
                VoucherLine detail = new VoucherLine();
                // For example, planMoney 500, planNum 10 and index 0.03 give debit cost 15.00 at
                // price 1.50 and an equal credit to the difference account.
                linenum++;// 行号
                detail.setId(String.valueOf(linenum));
                detail.setAcct(cAccGUIDCost);
                detail.setSummary(summary);
                costAmt = planMoney.multiply(index).setScale(currDecLen,
                        BigDecimal.ROUND_HALF_UP);
                sumNum = planNum.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP);// 数量合计
                costPrice = new BigDecimal(0);
                if (sumNum.compareTo(BigDecimal.ZERO) != 0) {
                    costPrice = costAmt.divide(sumNum, priceDecLen,
                            BigDecimal.ROUND_HALF_UP);// 成本单价
                }
                detail.setDebitQty(sumNum + "");
                detail.setPrice(costPrice + "");
                detail.setDebitMon(costAmt + "");
                detail.addAccItems(assMap);
                detail.setDocument_date(doc_date);
                detail.setAcctcheck_ywrq(doc_date);
                voucherLine.add(detail);

                // 贷方：产品销售差异
                VoucherLine detail4 = new VoucherLine();
                linenum++;// 行号
                detail4.setId(String.valueOf(linenum));
                detail4.setAcct(cAccGUIDDiff);
                detail4.setSummary(summary);
                detail4.setCreditQty(sumNum + "");
                detail4.setPrice(costPrice + "");
                detail4.setCreditMon(costAmt + "");
                detail4.addAccItems(assMap);
                detail4.setDocument_date(doc_date);
                detail4.setAcctcheck_ywrq(doc_date);
                voucherLine.add(detail4);

                Map<String, Object> rowFMap = new HashMap<String, Object>();
                // 「成本科目信息」字段
                rowFMap.put("cCostCode", codeMapAll.get(cAccGUIDCost).get("ccode"));
                // 「成本科目信息」字段
                rowFMap.put("cCostName", codeMapAll.get(cAccGUIDCost).get("cname"));
                // 「计量单位」字段
                rowFMap.put("cUnitName",
                        codeMapAll.get(cAccGUIDStore).get("cUnitName"));
                // 「销售数量」 字段 - 汇总
                rowFMap.put("cSaleNum", planNum.setScale(qtyDecLen, BigDecimal.ROUND_HALF_UP));
                // 「差异率」字段
                rowFMap.put("cDiffRate", index.toPlainString());
                // 「销售收入」字段 - 贷方
                rowFMap.put("cProfitAmt", planMoney.setScale(currDecLen, BigDecimal.ROUND_HALF_UP));
                // 产品销售差异
                rowFMap.put("cDiffAmt", prndiff.setScale(currDecLen, BigDecimal.ROUND_HALF_UP)
                        .toPlainString());
                // 「销售成本」字段 - 借方
                rowFMap.put("cCostAmt", planMoney.setScale(currDecLen, BigDecimal.ROUND_HALF_UP));
                // Unlike the sale rows, cCostAmt here shows the full plan amount, 500.00 in the
                // example, not the 15.00 adjustment.
                tmpDetailArray.add(rowFMap);
            }
        }
    }

    /**
     * Counterpart of genVouLineAssist for accounts without auxiliary items. It reads tempAMT and
     * tempQTY from saleMap or planMap, depending on radio1, and its lines carry no auxiliary items
     * and no document or business dates.
     */
    public void genVouLine(List<Map> tmpDetailArray,
            Map<String, Map> codeMapAll, ArrayList<VoucherLine> voucherLine,
            int linenum, int currDecLen, int qtyDecLen, int priceDecLen,
            String cAccGUIDCost, String cAccGUIDStore, String cAccGUIDDiff,
            Map planMap, Map saleMap, BigDecimal index, String summary,
            String radio1, String radio2, String radio3) {
        linenum = voucherLine.size();// 行号 goes on after the lines already made (the caller passes a copy)

        BigDecimal planAmt = new BigDecimal(0);// plan-amt
        BigDecimal planNum1 = new BigDecimal(0);// plan-num
        BigDecimal prndiff = new BigDecimal(0);// 差异
        BigDecimal saleNum = new BigDecimal(0);// sale-num
        BigDecimal saleAmt = new BigDecimal(0);// sale-amt
        BigDecimal costPrice = new BigDecimal(0);// cost-price
        BigDecimal costAmt = new BigDecimal(0);// cost-amt
        BigDecimal sumPrice = new BigDecimal(0);// sum-price
        BigDecimal sumNum = new BigDecimal(0);// sum-num

        // In sale mode a null or empty saleMap leaves the amount at 0, so no lines are built.
        if (radio1.equals("sale")) {// 销售价销售成本结转
            // 凭证分录(月末结转)/分录(月末调整)/汇总
            if (saleMap != null && !saleMap.isEmpty()) {
                saleAmt = new BigDecimal(
                        Isnull(saleMap.get("tempAMT")));
                saleNum = new BigDecimal(
                        Isnull(saleMap.get("tempQTY")));
            }
            // A zero sale amount builds nothing in either transfer mode.
            if (saleAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 月末结转
                if (radio2.equals("monthTransfer")) {
                    // prndiff and sumPrice stay 0 when the coefficient is 0, which keeps the cost
                    // line at the full sale amount.
                    if (index.compareTo(BigDecimal.ZERO) != 0) {
                        // For example, saleAmt 2000, saleNum 80 and index 0.1 give prndiff 200.00
                        // and sumPrice 200.00 / 80 = 2.50.
                        prndiff = saleAmt.multiply(index).setScale(currDecLen,
                                BigDecimal.ROUND_HALF_UP);// 差异
                        // Unlike genVouLineAssist, the quantity here is not rounded to qtyDecLen
                        // before it goes on the difference line.
                        sumNum = saleNum;
                        if (sumNum.compareTo(BigDecimal.ZERO) != 0) {
                            sumPrice = prndiff.divide(sumNum, priceDecLen,
                                    BigDecimal.ROUND_HALF_UP);// 合计单价
                        }
                    }

                    // 借方：主营业务成本
                    VoucherLine detail = new VoucherLine();
                    linenum++;// 行号
                    detail.setId(String.valueOf(linenum));
                    detail.setAcct(cAccGUIDCost);
                    detail.setSummary(summary);
                    // Continuing the example, the cost is 2000 - 200.00 = 1800.00, priced 1800.00
                    // / 80 = 22.50.
                    costAmt = saleAmt.subtract(prndiff);// 成本金额
                    costPrice = new BigDecimal(0);
                    if (saleNum.compareTo(BigDecimal.ZERO) != 0) {
                        costPrice = costAmt.divide(saleNum, priceDecLen,
                                BigDecimal.ROUND_HALF_UP);// 成本单价
                    }
                    detail.setDebitQty(saleNum + "");
                    detail.setPrice(costPrice + "");
                    detail.setDebitMon(costAmt + "");
                    voucherLine.add(detail);
                    // 借方：产品销售差异
                    if (index.compareTo(BigDecimal.ZERO) != 0) {
                        VoucherLine detail4 = new VoucherLine();
                        linenum++;// 行号
                        detail4.setId(String.valueOf(linenum));
                        detail4.setAcct(cAccGUIDDiff);
                        detail4.setSummary(summary);
                        detail4.setDebitQty(sumNum + "");
                        detail4.setPrice(sumPrice + "");
                        detail4.setDebitMon(prndiff + "");
                        voucherLine.add(detail4);
                    }
                    // 贷方：库存商品
                    VoucherLine detail1 = new VoucherLine();
                    // Credit store takes the full sale amount, so 1800.00 + 200.00 balances
                    // against 2000, priced at 25.00.
                    linenum++;// 行号
                    detail1.setId(String.valueOf(linenum));
                    detail1.setAcct(cAccGUIDStore);
                    detail1.setSummary(summary);
                    detail1.setCreditQty(saleNum + "");
                    detail1.setCreditMon(saleAmt + "");
                    // A zero quantity leaves the store line without a price.
                    if (saleNum.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal tempPrice = saleAmt.divide(saleNum,
                                priceDecLen, BigDecimal.ROUND_HALF_UP);
                        detail1.setPrice(tempPrice + "");
                    }
                    voucherLine.add(detail1);
                    // Each amount is rebuilt from its string form and then rounded, which keeps
                    // its value and applies the configured scale.
                    Map<String, Object> rowFMap = new HashMap<String, Object>();
                    // 「月末结转」
                    // 「成本科目信息」字段
                    rowFMap.put("cCostCode", codeMapAll.get(cAccGUIDCost).get("ccode"));
                    // 「成本科目信息」字段
                    rowFMap.put("cCostName", codeMapAll.get(cAccGUIDCost).get("cname"));
                    // 「计量单位」字段
                    rowFMap.put("cUnitName",
                            codeMapAll.get(cAccGUIDStore).get("cUnitName"));
                    // 「销售数量」 字段 - 汇总
                    rowFMap.put("cSaleNum", new BigDecimal(saleNum + "").setScale(
                            qtyDecLen, BigDecimal.ROUND_HALF_UP));
                    // 「差异率」字段
                    rowFMap.put("cDiffRate", index.toPlainString());
                    // 「销售收入」字段
                    rowFMap.put("cProfitAmt", new BigDecimal(saleAmt + "").setScale(
                            currDecLen, BigDecimal.ROUND_HALF_UP));
                    // 产品销售差异
                    rowFMap.put("cDiffAmt", new BigDecimal(prndiff + "").setScale(
                            currDecLen, BigDecimal.ROUND_HALF_UP));
                    // 「销售成本」字段
                    rowFMap.put("cCostAmt", new BigDecimal(costAmt + "").setScale(
                            currDecLen, BigDecimal.ROUND_HALF_UP));
                    // One grid row is added for each monthTransfer set.
                    tmpDetailArray.add(rowFMap);
                }
                // 月末调整
                else if (radio3.equals("monthAdjust")) {
                    // A zero coefficient builds no adjustment lines and no grid row.
                    if (index.compareTo(BigDecimal.ZERO) != 0) {
                        // 借方：主营业务成本
                        VoucherLine detail = new VoucherLine();
                        linenum++;// 行号
                        detail.setId(String.valueOf(linenum));
                        detail.setAcct(cAccGUIDCost);
                        detail.setSummary(summary);
                        // The adjustment is the sale amount times the coefficient, for example
                        // 2000 × 0.1 = 200.00, posted as a debit to cost and an equal credit to
                        // the difference account.
                        costAmt = saleAmt.multiply(index).setScale(currDecLen,
                                BigDecimal.ROUND_HALF_UP);
                        // With a zero quantity the price of both lines stays 0.
                        sumNum = saleNum.setScale(qtyDecLen,
                                BigDecimal.ROUND_HALF_UP);// 数量合计
                        costPrice = new BigDecimal(0);
                        if (sumNum.compareTo(BigDecimal.ZERO) != 0) {
                            costPrice = costAmt.divide(sumNum, priceDecLen,
                                    BigDecimal.ROUND_HALF_UP);// 成本单价
                        }
                        detail.setDebitQty(sumNum + "");
                        detail.setPrice(costPrice + "");
                        detail.setDebitMon(costAmt + "");
                        voucherLine.add(detail);

                        // 贷方：产品销售差异
                        VoucherLine detail4 = new VoucherLine();
                        linenum++;// 行号
                        detail4.setId(String.valueOf(linenum));
                        detail4.setAcct(cAccGUIDDiff);
                        detail4.setSummary(summary);
                        detail4.setCreditQty(sumNum + "");
                        detail4.setPrice(costPrice + "");
                        detail4.setCreditMon(costAmt + "");
                        voucherLine.add(detail4);

                        // Both cDiffAmt and cCostAmt show the adjustment amount; cProfitAmt shows
                        // the sale amount.
                        Map<String, Object> rowFMap = new HashMap<String, Object>();
                        // 「成本科目信息」字段
                        rowFMap.put("cCostCode",
                                codeMapAll.get(cAccGUIDCost).get("ccode"));
                        // 「成本科目信息」字段
                        rowFMap.put("cCostName",
                                codeMapAll.get(cAccGUIDCost).get("cname"));
                        // 「计量单位」字段
                        rowFMap.put("cUnitName",
                                codeMapAll.get(cAccGUIDStore).get("cUnitName"));
                        // 「销售数量」 字段 - 汇总
                        rowFMap.put("cSaleNum", new BigDecimal(saleNum + "").setScale(
                                qtyDecLen, BigDecimal.ROUND_HALF_UP));
                        // 「差异率」字段
                        rowFMap.put("cDiffRate", index.toPlainString());
                        // 「销售收入」字段 - 贷方
                        rowFMap.put("cProfitAmt", new BigDecimal(saleAmt + "").setScale(
                                currDecLen, BigDecimal.ROUND_HALF_UP));
                        // 产品销售差异
                        rowFMap.put("cDiffAmt", new BigDecimal(costAmt + "").setScale(
                                currDecLen, BigDecimal.ROUND_HALF_UP));
                        // 「销售成本」字段 - 借方
                        rowFMap.put("cCostAmt", new BigDecimal(costAmt + "").setScale(
                                currDecLen, BigDecimal.ROUND_HALF_UP));
                        tmpDetailArray.add(rowFMap);
                    }
                }
            }
        } else if (radio1.equals("plan")) {// 计划价销售成本结转
            // In plan mode only monthAdjust builds lines.
            if (radio3.equals("monthAdjust")) {
                // A null or empty planMap leaves the amount at 0, and the check below then skips
                // the account.
                if (planMap != null && !planMap.isEmpty()) {
                    planAmt = new BigDecimal(Isnull(planMap.get("tempAMT")));
                    planNum1 = new BigDecimal(Isnull(planMap.get("tempQTY")));
                }
                // Both the amount and the coefficient must be non-zero.
                if ((planAmt.compareTo(BigDecimal.ZERO) != 0)
                        && (index.compareTo(BigDecimal.ZERO) != 0)) {
                    // 借方：主营业务成本
                    VoucherLine detail = new VoucherLine();
                    linenum++;// 行号
                    detail.setId(String.valueOf(linenum));
                    detail.setAcct(cAccGUIDCost);
                    detail.setSummary(summary);
                    // For example, planAmt 500, quantity 10 and index 0.03 give 15.00 at price
                    // 1.50 on both lines.
                    costAmt = planAmt.multiply(index).setScale(currDecLen,
                            BigDecimal.ROUND_HALF_UP);
                    sumNum = planNum1.setScale(qtyDecLen,
                            BigDecimal.ROUND_HALF_UP);// 数量合计
                    costPrice = new BigDecimal(0);
                    if (sumNum.compareTo(BigDecimal.ZERO) != 0) {
                        costPrice = costAmt.divide(sumNum, priceDecLen,
                                BigDecimal.ROUND_HALF_UP);// 成本单价
                    }
                    detail.setDebitQty(sumNum + "");
                    detail.setPrice(costPrice + "");
                    detail.setDebitMon(costAmt + "");
                    voucherLine.add(detail);

                    // 贷方：产品销售差异
                    VoucherLine detail4 = new VoucherLine();
                    linenum++;// 行号
                    detail4.setId(String.valueOf(linenum));
                    detail4.setAcct(cAccGUIDDiff);
                    detail4.setSummary(summary);
                    detail4.setCreditQty(sumNum + "");
                    detail4.setPrice(costPrice + "");
                    detail4.setCreditMon(costAmt + "");
                    voucherLine.add(detail4);

                    // As in the auxiliary plan row, cCostAmt shows the full plan amount and
                    // cDiffAmt shows the adjustment.
                    Map<String, Object> rowFMap = new HashMap<String, Object>();
                    // 「成本科目信息」字段
                    rowFMap.put("cCostCode", codeMapAll.get(cAccGUIDCost).get("ccode"));
                    // 「成本科目信息」字段
                    rowFMap.put("cCostName", codeMapAll.get(cAccGUIDCost).get("cname"));
                    // 「计量单位」字段
                    rowFMap.put("cUnitName",
                            codeMapAll.get(cAccGUIDStore).get("cUnitName"));
                    // 「销售数量」 字段 - 汇总
                    rowFMap.put("cSaleNum", new BigDecimal(planNum1 + "").setScale(
                            qtyDecLen, BigDecimal.ROUND_HALF_UP));
                    // 「差异率」字段
                    rowFMap.put("cDiffRate", index.toPlainString());
                    // 「销售收入」字段 - 贷方
                    rowFMap.put("cProfitAmt", new BigDecimal(planAmt + "").setScale(
                            currDecLen, BigDecimal.ROUND_HALF_UP));
                    // 产品销售差异
                    rowFMap.put("cDiffAmt", new BigDecimal(costAmt + "").setScale(
                            currDecLen, BigDecimal.ROUND_HALF_UP));
                    // 「销售成本」字段 - 借方
                    rowFMap.put("cCostAmt", new BigDecimal(planAmt + "").setScale(
                            currDecLen, BigDecimal.ROUND_HALF_UP));
                    tmpDetailArray.add(rowFMap);
                }
            }
        }
    }

    /**
     * 以空字符型返回
     * 
     * @param obj
     * @return
     */
    public static String IsNull(Object obj) {
        // Used for option values and auxiliary keys. null, and any text that trims to null in any
        // letter case, become an empty string; other values come back trimmed, so " x " and "x"
        // compare equal.
        if (obj == null) {
            return "";
        } else {
            // A value whose text is NULL or " null " counts as missing, the same as a Java null.
            if (obj.toString().trim().equalsIgnoreCase("null")) {
                return "";
            } else {
                return obj.toString().trim();
            }
        }
    }

    /**
     * 以数字字符型返回
     * 
     * @param obj
     * @return
     */
    public static String Isnull(Object obj) {
        // Used before new BigDecimal. null and the text null become "0", so a missing amount
        // parses as zero.
        if (obj == null) {
            return "0";
        } else {
            if (obj.toString().trim().equalsIgnoreCase("null")) {
                return "0";
            } else {
                // Other text is only trimmed, so " 12.50 " becomes "12.50". Callers still need
                // numeric text, since new BigDecimal throws NumberFormatException on anything
                // else.
                return obj.toString().trim();
            }
        }
    }
}
