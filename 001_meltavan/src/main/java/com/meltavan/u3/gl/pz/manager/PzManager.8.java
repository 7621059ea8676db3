package com.meltavan.u3.gl.pz.manager;

import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.u3.U3AccountDataSource;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteAccountList;
import com.meltavan.u3.gl.voucher.write.plugin.GlVoucherWriteUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;

public class PzManager extends AbstractTransactionPlugin {

    /**
     * 批量保存凭证附件信息(针对存在单张凭证付多个附件的抽象实现)
     *
     * @param affixmap 附件数据
     * @param id       目标账套id
     */
    private void batchSaveVouAffix(Map affixmap, String id) {
        // 缓存sql语句
        List sqlList = new ArrayList();

        List affixList = new ArrayList(); // 更新内容
        Map map = null;
        Object key = null;

        String cGUID = ""; // 基本附件信息表id
        String cVouGUID = ""; // 凭证id
        String cAffixType = ""; // 业务单据类型
        String cAffixName = ""; // 业务单据id

        try {
            DataSource ds = U3AccountDataSource.createDataSourceById(id);
            if (ds == null) {
                throw new CodeException("finance_gl_voucher.common.acctnotexist",
                        new String[]{"\u76ee\u6807"});
            }
            DbSvr db = DbSvr.getDbServiceWithDataSource(ds);

            for (Iterator it = affixmap.keySet().iterator(); it.hasNext(); ) {
                key = it.next();

                if (affixmap.get(key) == null) {
                    continue;
                }

                for (Iterator it2 = ((Collection) affixmap.get(key)).iterator(); it2.hasNext(); ) {
                    map = (Map) it2.next();
                    map.put("cVouGUID", key);
                }
                affixList.addAll((Collection) affixmap.get(key));
            }

            /* ========== 基本附件数据 ========== */
            for (Iterator it = affixList.iterator(); it.hasNext(); ) {
                map = (Map) it.next();
                // 单引号转义后拼入语句
                cGUID = String.valueOf(map.get("cGUID")).replace("'", "''"); // 附件信息表id
                cVouGUID = String.valueOf(map.get("cVouGUID")).replace("'", "''"); // 凭证id
                cAffixType = String.valueOf(map.get("cAffixType")).replace("'", "''"); // 业务单据类型
                cAffixName = String.valueOf(map.get("cAffixName")).replace("'", "''"); // 业务单据id

                // 更新凭证附件信息表
                String sql = "insert into gl_voucheraffix(cguid,cvouguid,caffixtype,caffixname) values('"
                        + cGUID + "','" + cVouGUID + "','" + cAffixType
                        + "','" + cAffixName + "')";

                Eso e2 = new Eso(sql, null);
                sqlList.add(e2);

                db.execute(e2);
            }

            if (sqlList.size() > 0) {

            }

        } catch (SQLException s) {
            s.printStackTrace();
        }

    }

    private void saveTempVoucher(Map vouM) {
        String date = Util.getDate();
        String sql = "delete from GL_Voucher_Temp where dAddDate<cast('" + date
                + "' as datetime)";
        getAccount().update(sql, new Object[0]);

        String timeStamp = String.valueOf(System.nanoTime());

        StringBuffer strBUf = new StringBuffer();
        strBUf.append("insert into GL_Voucher_Temp (cGUID,cVouTypeGUID,cCode,"
                + "dVouDate,iYear,iMonth,cRemark,iAffix,iDebitTotal,iCreditTotal,"
                + "cSysType,iTranType,dTranDate,cCreatorGUID,iStatus,"
                + "iReverse,iForeignCur,cOrignalVouGUID,cTimeStamp,dAddDate,cBills) "
                + "values (?,?,?,?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?)");

        if ("undefined".equals(vouM.get("cRemark"))) {
            vouM.put("cRemark", null);
        }

        Object[] data = new Object[]{vouM.get("cGUID"),
                vouM.get("cVouTypeGUID"), vouM.get("cCode"),
                Timestamp.valueOf(vouM.get("dVouDate").toString()),
                vouM.get("iYear"), vouM.get("iMonth"), vouM.get("cRemark"),
                vouM.get("iAffix"),
                new BigDecimal(vouM.get("iDebitTotal").toString()),
                new BigDecimal(vouM.get("iCreditTotal").toString()),
                vouM.get("cSysType"), vouM.get("iTranType"),
                Util.getSqlDate(vouM.get("dTranDate").toString()),
                vouM.get("cCreatorGUID"), vouM.get("iStatus"),
                vouM.get("iReverse"), vouM.get("iForeignCur"),
                vouM.get("cOrignalVouGUID"), timeStamp,
                Util.getSqlDate(), vouM.get("bills")};
        int[] types = new int[]{12, 12, 12,
                93, 5, 5, 12,
                5, 3, 3, 1,
                5, 91, 12, 5,
                5, 5, 12,
                12, 91, 12};
        getAccount().update(strBUf.toString(), data, types);

        List assistAcctList;
        assistAcctList = (List) vouM.get("voucherLine");
        for (Iterator it = assistAcctList.iterator(); it.hasNext(); ) {
            Map map = (Map) it.next();
            strBUf = new StringBuffer();
            strBUf.append("insert into GL_VoucherLine_Temp (cGUID,cVouGUID,iRows,"
                            + "cAcctGUID,cAcctDispName,cSummary,cSummDispName,cCurGUID,iCurRate,iDebitAMT_F,iDebitAMT,"
                            + "iCreditAMT_F,iCreditAMT,iCheckAMT,iCheckAMT_F,iCashFlowAMT,iDebitQTY,iCreditQTY,cUOMGUID,"
                            + "iUnitPrice,cSysType,cOppAcctGUID,cSettleTypeGUID,cSettleNo,cTranNo,dTranDate,dExpDate,"
                            + "iSingle,cDeptGUID,cCustGUID,cSupGUID,cEmpGUID,cAccItemGUID1,cAccItemGUID2,cAccItemGUID3,"
                            + "cAccItemGUID4,cAccItemGUID5,cAccItemGUID6,cAccItemGUID7,cAccItemGUID8,cAccItemGUID9,"
                            + "cAccItemGUID10,cMateGUID,cStorGUID,CRevenueGUID,CFuntionOutGUID,CEcomomicOutGUID,cCashItemGUID,"
                            + "cCashSubItemGUID,iStatus,cDefine1,iDefine2,iDefine3,CDefine4,CDefine5,"
                            + "cCashAcctOpp,cTimeStamp,iOppSign,cBillLines"
                            + ") values (?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?)"
            );
            data = new Object[]{map.get("cGUID"),
                    map.get("cVouGUID"), map.get("iRows"),
                    map.get("cAcctGUID"), map.get("cAcctDispName"),
                    map.get("cSummary"), map.get("cSummDispName"),
                    map.get("cCurGUID"),

                    new BigDecimal(map.get("iCurRate") == null
                            || map.get("iCurRate").toString().trim().length() == 0 ? "0"
                            : map.get("iCurRate").toString()),
                    new BigDecimal(map.get("iDebitAMT_F") == null
                            || map.get("iDebitAMT_F").toString().trim().length() == 0 ? "0"
                            : map.get("iDebitAMT_F").toString()),
                    new BigDecimal(map.get("iDebitAMT") == null
                            || map.get("iDebitAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iDebitAMT").toString()),

                    new BigDecimal(map.get("iCreditAMT_F") == null
                            || map.get("iCreditAMT_F").toString().trim().length() == 0 ? "0"
                            : map.get("iCreditAMT_F").toString()),
                    new BigDecimal(map.get("iCreditAMT") == null
                            || map.get("iCreditAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iCreditAMT").toString()),
                    new BigDecimal(map.get("iCheckAMT") == null
                            || map.get("iCheckAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iCheckAMT").toString()),

                    new BigDecimal(map.get("iCheckAMT_F") == null
                            || map.get("iCheckAMT_F").toString().trim().length() == 0 ? "0"
                            : map.get("iCheckAMT_F").toString()),
                    new BigDecimal(map.get("iCashFlowAMT") == null
                            || map.get("iCashFlowAMT").toString().trim().length() == 0 ? "0"
                            : map.get("iCashFlowAMT").toString()),
                    new BigDecimal(map.get("iDebitQTY") == null
                            || map.get("iDebitQTY").toString().trim().length() == 0 ? "0"
                            : map.get("iDebitQTY").toString()),

                    new BigDecimal(map.get("iCreditQTY") == null
                            || map.get("iCreditQTY").toString().trim().length() == 0 ? "0"
                            : map.get("iCreditQTY").toString()),
                    map.get("cUOMGUID") == null
                            || map.get("cUOMGUID").toString().length() == 0 ? null : map
                            .get("cUOMGUID").toString(),
                    new BigDecimal(map.get("iUnitPrice") == null
                            || map.get("iUnitPrice").toString().trim().length() == 0 ? "0"
                            : map.get("iUnitPrice").toString()),


                    map.get("cSysType"), map.get("cOppAcctGUID"),
                    map.get("cSettleTypeGUID"), map.get("cSettleNo"),
                    map.get("cTranNo"),
                    map.get("dTranDate") == null
                            || map.get("dTranDate").toString().length() == 0 ? null : Util
                            .getSqlDate(map.get("dTranDate").toString()),
                    map.get("dExpDate") == null
                            || map.get("dExpDate").toString().length() == 0 ? null : Util
                            .getSqlDate(map.get("dExpDate").toString()),


                    map.get("iSingle"), map.get("cDeptGUID"),
                    map.get("cCustGUID"), map.get("cSupGUID"),
                    map.get("cEmpGUID"), map.get("cAccItemGUID1"),
                    map.get("cAccItemGUID2"), map.get("cAccItemGUID3"),
                    map.get("cAccItemGUID4"), map.get("cAccItemGUID5"),
                    map.get("cAccItemGUID6"), map.get("cAccItemGUID7"),
                    map.get("cAccItemGUID8"), map.get("cAccItemGUID9"),
                    map.get("cAccItemGUID10"), map.get("cMateGUID"),
                    map.get("cStorGUID"), map.get("CRevenueGUID"),
                    map.get("CFuntionOutGUID"), map.get("CEcomomicOutGUID"),
                    map.get("cCashItemGUID"), map.get("cCashSubItemGUID"),
                    map.get("iStatus"), map.get("cDefine1"),
                    map.get("iDefine2"), map.get("iDefine3"),
                    map.get("cDefine4"), map.get("cDefine5"),
                    map.get("cCashAcctOpp"), timeStamp,
                    map.get("iOppSign"), map.get("bill_lines")
            };
            types = new int[]{12, 12, 5,
                    12, 12, 12, 12,
                    12, 3, 3, 3,
                    3, 3, 3, 3,
                    3, 3, 3, 12,
                    3, 12, 12, 12,
                    12, 12, 91, 91,
                    5, 12, 12, 12,
                    12, 12, 12, 12,
                    12, 12, 12, 12,
                    12, 12, 12, 12,
                    12, 12, 12, 12,
                    12, 12, 4, 12,
                    5, 5, 12, 12,
                    12, 12, 5, 12};
            getAccount().update(strBUf.toString(), data, types);

        }
    }


    private void saveVoucherTpl(DataMsgBus data) {

        Map tplM = (Map) data.getValue("vouM");
        String cName = tplM.get("tpl_name").toString(); // 模板名称
        Map tplChoice = (Map) tplM.get("tpl_choice"); // 模板可选内容
        boolean summary = (Boolean) tplChoice.get("summary"); // 引入摘要
        boolean acctitem = (Boolean) tplChoice.get("acctitem"); // 辅助项
        boolean currate = (Boolean) tplChoice.get("currate"); // 汇率
        boolean bwbje = (Boolean) tplChoice.get("bwbje"); // 本位币金额
        boolean wbje = (Boolean) tplChoice.get("wbje"); // 外币金额
        boolean voutype = (Boolean) tplChoice.get("voutype"); // 凭证类型
        boolean affix = (Boolean) tplChoice.get("affix"); // 附件数
        boolean jsh = (Boolean) tplChoice.get("jsh"); // 结算号
        boolean qty = (Boolean) tplChoice.get("qty"); // 数量
        boolean jsfs = (Boolean) tplChoice.get("jsfs"); // 结算方式

        StringBuffer strBuf = new StringBuffer();
        strBuf.append("insert into GL_VoucherTpl (cGUID,cName,cVouTypeGUID" +
                ",cVoucherTplTypeGUID,iAffix,iStatus) values (?,?,?,'1',?,?)");
        Object[] o = new Object[]{tplM.get("cGUID"), cName,
                voutype ? tplM.get("cVouTypeGUID") : null,
                affix ? tplM.get("iAffix") : null, tplM.get("iStatus")};
        int[] types = new int[]{12, 12, 12,
                5, 5};
        getAccount().update(strBuf.toString(), o, types);


        List assistAcctList;
        assistAcctList = (List) tplM.get("voucherLine");
        for (Iterator it = assistAcctList.iterator(); it.hasNext(); ) {
            Map map = (Map) it.next();
            strBuf = new StringBuffer();
            strBuf.append("insert into GL_VoucherTplLine (cGUID,cFVoucherTplGUID,iRowNumber,"
                            + "cAcctGUID,cSummary,cCurGUID,iCurRate,iDebitAMT_F,iDebitAMT,"
                            + "iCreditAMT_F,iCreditAMT,iDebitQTY,iCreditQTY,cUOMGUID,"
                            + "iUnitPrice,cSysType,cSettleTypeGUID,cSettleNo,cTranNo,dTranDate,dExpDate," +
                            "cDeptGUID,cCustGUID,cSupGUID,cEmpGUID,cAccItemGUID1,cAccItemGUID2,cAccItemGUID3,"
                            + "cAccItemGUID4,cAccItemGUID5,cAccItemGUID6,cAccItemGUID7,cAccItemGUID8,cAccItemGUID9,"
                            + "cAccItemGUID10,cMateGUID,cStorGUID,cCashItemGUID,cCashSubItemGUID,iStatus," +
                            "cDefine1,iDefine2,iDefine3,CDefine4,CDefine5) values (?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?)"
            );
            o = new Object[]{map.get("cGUID"),
                    tplM.get("cGUID"), map.get("iRows"),
                    map.get("cAcctGUID"),
                    summary ? map.get("cSummary") : null,
                    map.get("cCurGUID"),

                    currate ? map.get("iCurRate") == null ? null : new BigDecimal(
                            map.get("iCurRate").toString()) : null,
                    wbje ? map.get("iDebitAMT_F") == null ? null : new BigDecimal(
                            map.get("iDebitAMT_F").toString()) : null,
                    bwbje ? map.get("iDebitAMT") == null ? null : new BigDecimal(
                            map.get("iDebitAMT").toString()) : null,
                    wbje ? map.get("iCreditAMT_F") == null ? null : new BigDecimal(
                            map.get("iCreditAMT_F").toString()) : null,
                    bwbje ? map.get("iCreditAMT") == null ? null : new BigDecimal(
                            map.get("iCreditAMT").toString()) : null,
                    qty ? map.get("iDebitQTY") == null ? null : new BigDecimal(
                            map.get("iDebitQTY").toString()) : null,

                    qty ? map.get("iCreditQTY") == null ? null : new BigDecimal(
                            map.get("iCreditQTY").toString()) : null,
                    map.get("cUOMGUID"),
                    map.get("iUnitPrice") == null ? null : new BigDecimal(map.get("iUnitPrice")
                            .toString()),

                    map.get("cSysType"),
                    jsfs ? map.get("cSettleTypeGUID") : null,
                    jsh ? map.get("cSettleNo") : null,
                    map.get("cTranNo"),
                    map.get("dTranDate") == null || map.get("dTranDate").equals("") ? null
                            : Util.getSqlDate(map.get("dTranDate").toString()),
                    map.get("dExpDate") == null || map.get("dExpDate").equals("") ? null
                            : Util.getSqlDate(map.get("dExpDate").toString()),

                    acctitem ? map.get("cDeptGUID") : null,
                    acctitem ? map.get("cCustGUID") : null,
                    acctitem ? map.get("cSupGUID") : null,
                    acctitem ? map.get("cEmpGUID") : null,
                    acctitem ? map.get("cAccItemGUID1") : null,
                    acctitem ? map.get("cAccItemGUID2") : null,
                    acctitem ? map.get("cAccItemGUID3") : null,
                    acctitem ? map.get("cAccItemGUID4") : null,
                    acctitem ? map.get("cAccItemGUID5") : null,
                    acctitem ? map.get("cAccItemGUID6") : null,
                    acctitem ? map.get("cAccItemGUID7") : null,
                    acctitem ? map.get("cAccItemGUID8") : null,
                    acctitem ? map.get("cAccItemGUID9") : null,
                    acctitem ? map.get("cAccItemGUID10") : null,
                    acctitem ? map.get("cMateGUID") : null,
                    acctitem ? map.get("cStorGUID") : null,

                    map.get("cCashItemGUID"), map.get("cCashSubItemGUID"),
                    map.get("iStatus"), map.get("cDefine1"),
                    map.get("iDefine2"), map.get("iDefine3"),
                    map.get("cDefine4"), map.get("cDefine5")
            };
            types = new int[]{
                    12, 12, 5,
                    12, 12,
                    12,
                    3, 3, 3,
                    3, 3, 3,
                    3,
                    12,
                    3,

                    12, 12,
                    12, 12,
                    91, 91,
                    12, 12,
                    12, 12,

                    12, 12,
                    12, 12,
                    12, 12,
                    12, 12,
                    12, 12,
                    12, 12,
                    12, 12,

                    4, 12,
                    5, 5,
                    12, 12};
            getAccount().update(strBuf.toString(), o, types);
        }
    }

    private void auditVoucher(DataMsgBus data) {
        String timeStamp = String.valueOf(System.nanoTime());
        String cAuditMemo = data.getString("cAuditMemo");
        int auditPass = Integer.parseInt(data.getString("auditPass") == null ? "0"
                : data.getString("auditPass"));
        String auditDate = data.getString("date");
        String userId = data.getString("userId");
        String cVouGUID = data.getString("cGUID");
        String isTimeCheck = data.getString("GL_IsTimeCheck");
        String autoPost = data.getString("GL_IsVoucherAutoPost");
        String autoPos_prg = getCS("GL_IsAutoPos"); //联动审核过账
        int tranType = Integer.parseInt(data.getString("iTranType") == null ? "10"
                : data.getString("iTranType"));

        // 执行审核并更新凭证审核状态。
        String sql = "update gl_voucher set"
                + " cAuditorGUID=?,dAuditDate=?,cAuditMemo=?,iAuditStatus=?,cTimeStamp=?"
                + " where cGUID=?";
        Object[] param = new Object[]{userId, Util.getSqlDate(auditDate),
                cAuditMemo, auditPass, timeStamp, cVouGUID};
        param[0] = auditPass == 1 ? userId : null;
        int[] types = {12, 91, 12,
                5, 12, 12};
        getAccount().update(sql, param, types);

        sql = "update gl_voucherline set cTimeStamp=?"
                + " where cVouGUID=?"; // 对明细表加瞬时标记
        getAccount().update(sql, new Object[]{timeStamp, cVouGUID}, new int[]{12, 12});


        if (auditPass == 1) {
            if ((isTimeCheck.equals("y") || isTimeCheck.equals("true"))) {
                // 执行自动勾对
                List vouLinelist = (List) getVoucherLineByGUID(cVouGUID, false);

                for (Iterator it1 = vouLinelist.iterator(); it1.hasNext(); ) {
                    Map map2 = (Map) it1.next();
                    int f = Integer.parseInt(map2.get("iContact").toString());
                    int b = Integer
                            .parseInt(map2.get("iBalanceDir").toString());
                    Double dd = Double.parseDouble(map2.get("iDebitAMT")
                            .toString());
                    Double dc = Double.parseDouble(map2.get("iCreditAMT")
                            .toString());
                    String cGUID = map2.get("cGUID").toString();


                    String cAcctCode = map2.get("cAcctCode").toString();
                    String cCurGUID = map2.get("cCurGUID").toString();
                    String dTranDate1 = new Timestamp(
                            System.currentTimeMillis()).toString();
                    String cTranNo = null;
                    if (map2.get("cTranNo") != null)
                        cTranNo = (String) map2.get("cTranNo");


                    if (f == 1 && b * (dd - dc) < 0) {
                        String isCheckCodeEqu = Prefer
                                .get("GL_IsCheckCodeEqu");// 是否单据编号相等进行自动勾对

                        /*
                         * -- 勾对记账凭证不同业务日期：(同一业务单据号) 勾对处理参数类型gathertype iType=31；
                         *
                         */
                        List fzhsList = getFzhsByKmGUID(map2.get("cAcctGUID")
                                .toString());
                        boolean flag = true;
                        String cfzhs = "";
                        for (int i = 0; i < fzhsList.size(); i++) {
                            Map fsmap = (Map) fzhsList.get(i);

                            if (flag) {
                                cfzhs += fsmap.get("cIDFieldName");
                                flag = false;
                            } else {
                                cfzhs += "," + fsmap.get("cIDFieldName");
                            }
                        }
                        cfzhs = cfzhs.replaceAll("GUID", "Code");

                        String type;
                        String str;

                        if ((isCheckCodeEqu.equals("y") || isCheckCodeEqu
                                .equals("true"))
                                && cTranNo != null && !cTranNo.equals("")) {
                            type = "31";
                            str = " and cTranNo='" + cTranNo.replace("'", "''") + "'";
                        } else {
                            type = "33";
                            str = " and cEntryGUID='" + cGUID.replace("'", "''") + "'";
                        }

                        try {
                            StringBuffer sb = new StringBuffer();
                            sb.append("exec p_GL_AcctCheck_AutoCheck ?,?,?,?,?,null,?,?");
                            Object[] procParams = new Object[]{type, cAcctCode,
                                    cCurGUID, str, cfzhs, "system", dTranDate1};
                            System.out.println("\u5ba1\u6838\u8c03\u7528\u6838\u9500:" + sb.toString());
                            getAccount().update(sb.toString(), procParams);

                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new CodeException("ex008",
                                    new String[]{cTranNo});
                        }
                    }
                }
            }

            // 执行过账并更新凭证过账状态
            if ("y".equalsIgnoreCase(autoPost)
                    || "true".equalsIgnoreCase(autoPost)
                    || ("y".equalsIgnoreCase(autoPos_prg) || "true"
                    .equalsIgnoreCase(autoPos_prg))
                    && (tranType == 101 || tranType == 102 || tranType == 103
                    || tranType == 105 || tranType == 106)) {
                GlVoucherWriteAccountList accountList = new GlVoucherWriteAccountList();
                List usecodes = new ArrayList();
                usecodes.add(cVouGUID);

                accountList.addGlAccountAndAssitBook(usecodes, "system");
                GlVoucherWriteUtils.exeCheck(usecodes);

                GlVoucherWriteUtils.exeExpned(usecodes);
            }
        }
    }

}
