/*
 * Builds ledger rows per account and period. getAcctZzList may return the stored balance rows from
 * abview directly. Otherwise it rolls rows forward period by period, from the balance period
 * (curYear/curMonth) or from the start period. The roll-forward adds voucher sums that
 * getVoucherSum groups by account, year and month. Rows before the balance period are kept as
 * stored, and the generated rows are merged in and sorted.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.ListUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 自制功能的一些工具方法
 */
public class ZzUtil {

    /**
     * 获取自制账簿科目
     * @param dataBus
     * @return
     */
    public static List<Map> getAcctZzList(DataMsgBus dataBus) {

        // 期间
        String eYear = dataBus.getString("eYear");
        String eMonth = dataBus.getString("eMonth");

        // 起始期间
        String sYear = dataBus.getString("sYear");
        String sMonth = dataBus.getString("sMonth");
        // 账面余额期间
        String curYear = dataBus.getString("curYear");
        String curMonth = dataBus.getString("curMonth");
        List<Map> list = null;
        Map<String, Map> vouMap = null;

        String include = dataBus.getString("include");

        // A start after the balance period is only served when include is "0"; otherwise null is
        // returned.
        if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0
                && !"0".equals(include)) {
            return null;
        }

        List<Map> abInitList = null;
        List<Map> amInitList = null;
        // 取得余额
        if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) <= 0) {
            List<Map> abOriginList = DbSvr.getDbService(null).queryForList(
                    "finance_gl_acctbook_zz.abview", dataBus);

            // 期间不在账面余额年月之后时直接返回余额
            if (DateUtil.periodCompare(eYear, eMonth, curYear, curMonth) < 0
                    || DateUtil.periodCompare(eYear, eMonth, curYear, curMonth) == 0
                    && !"0".equals(include)) {
                // An end before the balance period, or equal to it when include is not "0", needs
                // no roll-forward.
                return abOriginList;
            }
            abInitList = new ArrayList<Map>();
            amInitList = new ArrayList<Map>();
            // Rows before the balance period are kept as stored; rows from it onward seed the
            // roll-forward.
            for (Map map : abOriginList) {
                if (DateUtil.periodCompare(map.get("iYear"),
                        map.get("iMonth"), curYear, curMonth) < 0) {
                    abInitList.add(map);
                } else {
                    amInitList.add(map);
                }
            }
        } else {
            // When the start is after the balance period, no stored rows are kept, and the seeds
            // come from InitUtil by period.
            abInitList = new ArrayList<Map>();
            amInitList = InitUtil.getAcctInitListByPeriod(
                    "finance_gl_acctbook_basic.getAcctInit_byPeriod",
                    "finance_gl_acctbook_basic.getAllVouSum_byPeriod",
                    "cAcctCode", dataBus);
            for (Map map : amInitList) {
                MapUtil.copyTo(map, "{iInit}:iInitDir", "{iEnd}:iEndDir");
            }
        }

        // 获取凭证合计
        if (DateUtil.periodCompare(eYear, eMonth, curYear, curMonth) >= 0
                && "0".equals(include)) {
            // iPosterStatus is on the bus only for this query and is removed afterwards. vouMap
            // stays null unless the end reaches the balance period and include is "0".
            dataBus.send("iPosterStatus", "0");
            vouMap = ZzUtil
                    .getVoucherSum("finance_gl_acctbook_zz.abvoucher",
                            "cAcctCode:iYear:iMonth", dataBus);
            dataBus.remove("iPosterStatus");
        }

        Iterator iterator = null;
        Map data = null;
        Map period = null;
        boolean isSkipInit = false;

        list = new ArrayList<Map>();
        for (Map abInit : amInitList) {

            data = null;

            // 起始日期在账面余额左侧
            if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) <= 0) {
                iterator = DateUtil.createPeriodIterator(curYear,
                        curMonth, eYear, eMonth);
                isSkipInit = true;
                // 起始日期在账面余额年月后
            } else {
                iterator = DateUtil.createPeriodIterator(sYear, sMonth,
                        eYear, eMonth);
            }

            // 余额方向
            String balanceDir = abInit.get("iBalanceDir").toString();
            String cCurGUID = (String) abInit.get("cCurGUID");
            String cUomGUID = (String) abInit.get("cUomGUID");
            while (iterator.hasNext()) {
                period = (Map) iterator.next();
                MapUtil.copy(period, abInit, "iYear:iMonth");

                // Uses the same cAcctCode:iYear:iMonth key as getVoucherSum's grouping, so each
                // period finds its own voucher sum.
                String key = Key.getKey(abInit, "cAcctCode:iYear:iMonth");
                Map am = vouMap == null ? null : vouMap.get(key);

                // For the first period of a roll from the balance period, voucher amounts are
                // added onto the stored debit and credit; every later period replaces them.
                if (isSkipInit) {
                    MathUtil.addTo(am, abInit, "{iDebit}:{iCredit}", cCurGUID,
                            cUomGUID);
                    isSkipInit = false;
                } else {
                    MapUtil.copyTo(am, abInit, "{iDebit}:{iCredit}", cCurGUID,
                            cUomGUID);
                }
                // Year-to-date totals restart in month 1 of a year after curYear and accumulate
                // otherwise; with curYear 2023, period 2024/1 restarts them. Years are compared as
                // strings.
                if ("1".equals(abInit.get("iMonth").toString())
                        && curYear.compareTo(abInit.get("iYear").toString()) < 0) {
                    MapUtil.copyTo(am, "{iDebit}:{iCredit}", abInit,
                            "{iYearDebit}:{iYearCredit}", cCurGUID, cUomGUID);
                } else {
                    MathUtil.addTo(am, "{iDebit}:{iCredit}", abInit,
                            "{iYearDebit}:{iYearCredit}", cCurGUID, cUomGUID);
                }
                MathUtil.calculate(abInit, "iEnd", am, abInit, "iEnd",
                        balanceDir);
                MathUtil.addDirByInit(abInit, "iEnd", balanceDir);

                // abInit is mutated across periods, so each period is stored as a copy.
                data = new HashMap();
                data.putAll(abInit);
                list.add(data);

            }
        }
        // 添加实账，保持顺序
        if (!list.isEmpty()) {
            // Sorts by account then period, so stored and generated rows interleave.
            abInitList.addAll(list);
            ListUtil.sort(abInitList, "cAcctCode:iYear:iMonth");
        }
        return abInitList;
    }

    /**
     * 获取凭证明细科目期间的本期发生额并根据科目所在的辅助账的值合计
     * @param strSqlKey 查询语句的键
     * @param groupKey 合计分组的字段
     * @param dataBus
     * @return
     */
    public static Map<String, Map> getVoucherSum(String strSqlKey,
            String groupKey, DataMsgBus dataBus) {
        // Runs before the statement and parameters are resolved from the bus.
        Util.getSubAccountRange(dataBus);
        Eso group = DbSvr.getSqlAndParam(strSqlKey, dataBus);
        String control = dataBus.getString("control");
        // Data-right filtering is applied only when control is exactly "true".
        if ("true".equals(control)) {
            group = RightConstructSqlPlugin.getInstance()
                    .getDataRightSqlByEso(group);
        }
        List<Map> list = DbSvr.getDbService(null).executeQuery(group);
        // Rows are rolled up by Util.addMxzAcctToSupAcct over the debit and credit fields, keyed
        // by groupKey.
        return Util.addMxzAcctToSupAcct(list, "{iDebit}:{iCredit}", groupKey);
    }

    private static Map<String, Map> getVoucherSum(DataMsgBus dataBus) {
        return null;
    }
}
