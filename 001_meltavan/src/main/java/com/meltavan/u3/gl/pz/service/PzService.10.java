package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class PzService implements U3GeneralLedge {

    private PzManager PzManager;

    public Map modifyVoucherPre(Map params) {
        Map returnMap = new HashMap();

        String returnMsg = "";

        String cGUID = params.get("cGUID").toString();
        String userId = params.get("userId").toString();

        Map vou = PzManager.getVoucherByGUID(cGUID);

        //没找到(被删除了)
        if (vou == null) {
            returnMsg = "凭证已经被删除！";
            returnMap.put("msg", returnMsg);
            return returnMap;
        }

        String year = vou.get("iYear").toString();
        String month = vou.get("iMonth").toString();
        String iStatus = MapUtils.getString(vou, "iStatus", "1");

        //参数：是否只允许修改本人录入的凭证
        String altSelfCs = getCS("U3_GL_AltSelfVoucher");

        Map accClose = PzManager.getAccCloseState(year, month, "GL");
        List vouCaImportList = PzManager.getVouCaImport(cGUID);
        if (accClose != null && !"0".equals(iStatus)) {
            returnMsg = "本期已经结账,不能进行修改!";
        } else if (vou.get("cPosterGUID") != null && vou.get("cPosterGUID").toString().length() > 0) {
            returnMsg = "凭证已经记账，不能进行修改！";
        } else if (vou.get("cAuditorGUID") != null && vou.get("cAuditorGUID").toString().length() > 0) {
            returnMsg = "凭证已经审核，不能进行修改！";
        } else if (vou.get("cCashierGUID") != null && vou.get("cCashierGUID").toString().length() > 0) {
            returnMsg = "凭证已经复核，不能进行修改！";
        } else if ("2".equals(vou.get("iStatus").toString())) {
            returnMsg = "凭证已经禁用，不能进行修改！";
        } else if (vou.get("iReverse") != null && vou.get("iReverse").toString().equals("1")) {
            returnMsg = "冲销的凭证不能修改！";
        } else if ((altSelfCs.equals("y") || altSelfCs.equals("true")) && !vou.get("cCreatorGUID").equals(userId)) {
            returnMsg = "不能修改他人录入的总账凭证！";
        } else if (vouCaImportList != null && vouCaImportList.size() > 0) {
            returnMsg = "凭证被日记账引入，不能进行修改！";
        }

        returnMap.put("msg", returnMsg);
        return returnMap;
    }

    public Map getFzhsInit(Map params) {
        Map returnMap = new HashMap();
        List typeList = PzManager.getJsfsList();
        returnMap.put("jsfsList", typeList);

        //参数配置
        Map csConfig = new HashMap();
        csConfig.put("GL_IsAutoCheckCode", getCS("GL_IsAutoCheckCode"));
        csConfig.put("GL_IsCheckCodeNotNull", getCS("GL_IsCheckCodeNotNull"));
        csConfig.put("GL_IsSettleTypeNotNull", getCS("GL_IsSettleTypeNotNull"));
        csConfig.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));
        csConfig.put("GL_ShowVouMatSpec", getCS("GL_ShowVouMatSpec"));

        returnMap.put("CS", csConfig);

        String ywh = SimpleKey.getInstance().genKey();
        returnMap.put("ywh", ywh);

        String cGUID = params.get("cGUID").toString();
        Map km = PzManager.getKmByGUID_Map(cGUID);
        List fzhs = PzManager.getFzhsByKmGUID(cGUID);
        //记录是否为银行科目
        if (km.get("iBank") != null && "1".equals(km.get("iBank").toString())) {
            km.put("iBankR", 1);
        } else {
            km.put("iBankR", 0);
        }
        int iStaff = 0;
        for (Object obj : fzhs) {
            Map map = (Map) obj;
            if (map.get("cAcctItemTypeName") != null) {
                if ("职员".equals(map.get("cAcctItemTypeName"))) {
                    iStaff = 1;
                }
            }
        }
        if (iStaff == 1) {
            km.put("iBank", 1);
        }
        km.put("FZHS", fzhs);

        returnMap.put("KM", km);
        return returnMap;
    }

    public Map getFzhsInitCS(Map params) {
        Map returnMap = new HashMap();
        //参数配置
        Map csConfig = new HashMap();
        csConfig.put("GL_IsAutoCheckCode", getCS("GL_IsAutoCheckCode"));
        csConfig.put("GL_IsCheckCodeNotNull", getCS("GL_IsCheckCodeNotNull"));
        csConfig.put("GL_IsSettleTypeNotNull", getCS("GL_IsSettleTypeNotNull"));
        csConfig.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));
        csConfig.put("GL_ShowVouMatSpec", getCS("GL_ShowVouMatSpec"));
        returnMap.put("CS", csConfig);

        return returnMap;
    }

    public Map getCSInit(Map params) {
        Map returnMap = new HashMap();
        //参数配置
        Map csConfig = new HashMap();
        csConfig.put("GL_VoucherInputAssistDisp", getCS("GL_VoucherInputAssistDisp"));

        returnMap.put("CS", csConfig);

        return returnMap;
    }


    public Map getMatUnitById(Map params) {
        String cGUID = (String) params.get("cGUID");
        Map result = PzManager.getMatUnitById(cGUID);
        return result;
    }

    /**
     * 凭证号整理-界面
     */
    public Map getTidyInit(Map params) {
        Map result = new HashMap();
        Map map = PzManager.getAccState("GL");
        String year = map.get("iYear").toString();
        String month = map.get("iMonth").toString();
        result.put("iYear", year);
        result.put("iMonth", month);

        //只取经过记账的会计期间
        List period = PzManager.getPeriod_PassJZ(year);
        List pzlx = PzManager.getPzlx();
        result.put("period", period);
        result.put("pzlx", pzlx);
        return result;
    }

    /**
     * 整理凭证号
     */
    public Map tidyPzCode(Map param) throws SQLException {
        Map result = new HashMap();

        String year = param.get("iYear").toString();
        String month = param.get("iMonth").toString();
        String pzlx = param.get("pzlx") == null ? "" : param.get("pzlx").toString();
        int status = 0;
        //凭证类型不为空
        if (pzlx != null && !pzlx.equals("")) {
            boolean ifExistKey = ifVoucherTypeBreakIncludeKeyTable(year, month, pzlx);
            if (ifExistKey) {
                PzManager.tidyPzCode(year, month, pzlx);
            } else {
                result.put("msg", "系统不存在凭证断号！");
                return result;
            }
        } else//为空 循环取出所有凭证类型 整理
        {
            List types = PzManager.getPzlx();
            for (int i = 0; i < types.size(); i++) {
                Map type = (Map) types.get(i);
                String cGUID = type.get("cGUID").toString();
                boolean ifExistKey = ifVoucherTypeBreakIncludeKeyTable(year, month, cGUID);
                if (ifExistKey) {
                    PzManager.tidyPzCode(year, month, cGUID);
                    status = 1;
                }
            }
            if (status == 0) {
                result.put("msg", "系统不存在凭证断号！");
                return result;
            }
        }
        //日志：凭证管理 tidy 整理凭证号 年.月
        Util.log("凭证管理", "tidy", "整理凭证号" + year + "." + month);

        return result;
    }

    public Map getKmYe_old(Map param) {
        int qtyLen = Integer.parseInt(getCS("GL_Param_QtyDecLen"));
        //单价小数位数
        int priceLen = Integer.parseInt(getCS("GL_Param_PriceDecLen"));
        String cGUID = param.get("cGUID").toString();
        List fzhs = (List) param.get("fzhsList");
        String dVouDate = param.get("dVouDate").toString();
        String bhwjzpz = param.get("bhwjzpz").toString();
        String zpzGUID = param.get("pzGUID") == null ? null : param.get("pzGUID").toString();
        boolean bQryWjz = bhwjzpz.equals("true") ? true : false;
        Map result = this.getPeriod();
        String iYear = (String) result.get("iYear");
        String iMonth = (String) result.get("iMonth");
        Map km = PzManager.getKmByGUID_Map(cGUID);
        int balanceDir = 0;
        if (km != null) {
            balanceDir = Integer.parseInt(km.get("iBalanceDir").toString());
        }
        Map yeMap = new HashMap();
        //是否有辅助核算
        if (fzhs != null && fzhs.size() > 0) {
            yeMap = PzManager.getAssistYe_old(cGUID, fzhs, iYear, iMonth);
        } else {
            yeMap = PzManager.getKmYe_old(cGUID, iYear, iMonth);
        }
        BigDecimal iInitAMT = new BigDecimal("0.0");//期初外币折本位币
        BigDecimal iInitAMT_F = new BigDecimal("0.0");//期初外币
        BigDecimal iInitQTY = new BigDecimal("0.0");//期初数量
        BigDecimal iDebitAMT = new BigDecimal("0.0");//本期借方折本位币
        BigDecimal iDebitAMT_F = new BigDecimal("0.0");
        BigDecimal iDebitQTY = new BigDecimal("0.0");
        BigDecimal iCreditAMT = new BigDecimal("0.0");//本期贷方折本位币
        BigDecimal iCreditAMT_F = new BigDecimal("0.0");
        BigDecimal iCreditQTY = new BigDecimal("0.0");
        BigDecimal iYearDebitAMT = new BigDecimal("0.0");//借方累计折本位币
        BigDecimal iYearDebitAMT_F = new BigDecimal("0.0");
        BigDecimal iYearDebitQTY = new BigDecimal("0.0");
        BigDecimal iYearCreditAMT = new BigDecimal("0.0");//贷方累计折本位币
        BigDecimal iYearCreditAMT_F = new BigDecimal("0.0");
        BigDecimal iYearCreditQTY = new BigDecimal("0.0");
        BigDecimal balance = new BigDecimal("0.0");//余额折本位币
        BigDecimal balance_F = new BigDecimal("0.0");
        BigDecimal balanceQTY = new BigDecimal("0.0");
        String sInitDir = "平";//期初方向
        String sBalDir = "平"; //期末方向

        if (yeMap != null) {
            sInitDir = yeMap.get("initDir").toString();
            yeMap.get("balDir").toString();
            iInitAMT = iInitAMT.add(new BigDecimal(yeMap.get("iInitAMT").toString()));
            iInitAMT_F = iInitAMT_F.add(new BigDecimal(yeMap.get("iInitAMT_F").toString()));
            iInitQTY = iInitQTY.add(new BigDecimal(yeMap.get("iInitQTY").toString()));
            iDebitAMT = iDebitAMT.add(new BigDecimal(yeMap.get("iDebitAMT").toString()));
            iDebitAMT_F = iDebitAMT_F.add(new BigDecimal(yeMap.get("iDebitAMT_F").toString()));
            iDebitQTY = iDebitQTY.add(new BigDecimal(yeMap.get("iDebitQTY").toString()));
            iCreditAMT = iCreditAMT.add(new BigDecimal(yeMap.get("iCreditAMT").toString()));
            iCreditAMT_F = iCreditAMT_F.add(new BigDecimal(yeMap.get("iCreditAMT_F").toString()));
            iCreditQTY = iCreditQTY.add(new BigDecimal(yeMap.get("iCreditQTY").toString()));
            iYearDebitAMT = iYearDebitAMT.add(new BigDecimal(yeMap.get("iYearDebitAMT").toString()));
            iYearDebitAMT_F = iYearDebitAMT_F.add(new BigDecimal(yeMap.get("iYearDebitAMT_F").toString()));
            iYearDebitQTY = iYearDebitQTY.add(new BigDecimal(yeMap.get("iYearDebitQTY").toString()));
            iYearCreditAMT = iYearCreditAMT.add(new BigDecimal(yeMap.get("iYearCreditAMT").toString()));
            iYearCreditAMT_F = iYearCreditAMT_F.add(new BigDecimal(yeMap.get("iYearCreditAMT_F").toString()));
            iYearCreditQTY = iYearCreditQTY.add(new BigDecimal(yeMap.get("iYearCreditQTY").toString()));
            //余额为负时数量取反
            boolean balFlag = false;
            if (yeMap.get("balance") != null && yeMap.get("balance").toString().length() > 0) {
                balance = balance.add(new BigDecimal(yeMap.get("balance").toString()));
                if (balance.doubleValue() < 0) {
                    balFlag = true;
                } else {
                    balFlag = false;
                }
            } else {
                balance = null;
            }
            if (yeMap.get("balance_F") != null && yeMap.get("balance_F").toString().length() > 0) {
                balance_F = balance_F.add(new BigDecimal(yeMap.get("balance_F").toString()));
            } else {
                balance_F = null;
            }
            if (yeMap.get("balanceQTY") != null && yeMap.get("balanceQTY").toString().length() > 0) {
                balanceQTY = balanceQTY.add(new BigDecimal(yeMap.get("balanceQTY").toString()));
                if (balFlag) {
                    balanceQTY = new BigDecimal("0.0").subtract(balanceQTY);
                }
            } else {
                balanceQTY = null;
            }
        }

        if (bQryWjz) {//加上未记账凭证数据
            Map wjz = PzManager.getWjzJeBfVouDate_old(cGUID, fzhs, dVouDate, zpzGUID);
            BigDecimal iDebitAMT_2 = new BigDecimal("0.0");//借方连带未记账凭证折本位币
            BigDecimal iDebitAMT_F_2 = new BigDecimal("0.0");
            BigDecimal iDebitQTY_2 = new BigDecimal("0.0");
            BigDecimal iCreditAMT_2 = new BigDecimal("0.0");//贷方连带未记账凭证折本位币
            BigDecimal iCreditAMT_F_2 = new BigDecimal("0.0");
            BigDecimal iCreditQTY_2 = new BigDecimal("0.0");
            if (wjz != null) {
                if (wjz.get("iDebitAMT") != null) {
                    iDebitAMT_2 = new BigDecimal(wjz.get("iDebitAMT").toString());
                }
                if (wjz.get("iDebitAMT_F") != null) {
                    iDebitAMT_F_2 = new BigDecimal(wjz.get("iDebitAMT_F").toString());
                }
                if (wjz.get("iDebitQTY") != null) {
                    iDebitQTY_2 = new BigDecimal(wjz.get("iDebitQTY").toString());
                }
                if (wjz.get("iCreditAMT") != null) {
                    iCreditAMT_2 = new BigDecimal(wjz.get("iCreditAMT").toString());
                }
                if (wjz.get("iCreditAMT_F") != null) {
                    iCreditAMT_F_2 = new BigDecimal(wjz.get("iCreditAMT_F").toString());
                }
                if (wjz.get("iCreditQTY") != null) {
                    iCreditQTY_2 = new BigDecimal(wjz.get("iCreditQTY").toString());
                }
            }
            iDebitAMT = iDebitAMT.add(iDebitAMT_2);
            iDebitAMT_F = iDebitAMT_F.add(iDebitAMT_F_2);
            iDebitQTY = iDebitQTY.add(iDebitQTY_2);
            iCreditAMT = iCreditAMT.add(iCreditAMT_2);
            iCreditAMT_F = iCreditAMT_F.add(iCreditAMT_F_2);
            iCreditQTY = iCreditQTY.add(iCreditQTY_2);
            iYearDebitAMT = iYearDebitAMT.add(iDebitAMT_2);
            iYearDebitAMT_F = iYearDebitAMT_F.add(iDebitAMT_F_2);
            iYearDebitQTY = iYearDebitQTY.add(iDebitQTY_2);
            iYearCreditAMT = iYearCreditAMT.add(iCreditAMT_2);
            iYearCreditAMT_F = iYearCreditAMT_F.add(iCreditAMT_F_2);
            iYearCreditQTY = iYearCreditQTY.add(iCreditQTY_2);
            BigDecimal dir = new BigDecimal(balanceDir);
            balance = balance.add(dir.multiply(iDebitAMT_2.subtract(iCreditAMT_2)));
            balance_F = balance_F.add(dir.multiply(iDebitAMT_F_2.subtract(iCreditAMT_F_2)));
            balanceQTY = balanceQTY.add(dir.multiply(iDebitQTY_2.subtract(iCreditQTY_2)));
        }

        if (balance.doubleValue() * balanceDir > 0) {
            sBalDir = "借";
        } else if (balance.doubleValue() * balanceDir < 0) {
            sBalDir = "贷";
        }
        balance = balance.abs();
        balance_F = balance_F.abs();

        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>");
        xml.append("<row id=\"1\">");
        xml.append("<cell>期初余额</cell>");
        xml.append(Util.getXML("cell", sInitDir));
        xml.append(Util.getNumXML("cell", iInitAMT, 2));
        xml.append(Util.getNumXML("cell", iInitAMT_F, 2));
        xml.append(Util.getNumXML("cell", iInitQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"2\">");
        xml.append("<cell>本期借方发生</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iDebitAMT, 2));
        xml.append(Util.getNumXML("cell", iDebitAMT_F, 2));
        xml.append(Util.getNumXML("cell", iDebitQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"3\">");
        xml.append("<cell>本期贷方发生</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iCreditAMT, 2));
        xml.append(Util.getNumXML("cell", iCreditAMT_F, 2));
        xml.append(Util.getNumXML("cell", iCreditQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"4\">");
        xml.append("<cell>借方累计</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iYearDebitAMT, 2));
        xml.append(Util.getNumXML("cell", iYearDebitAMT_F, 2));
        xml.append(Util.getNumXML("cell", iYearDebitQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"5\">");
        xml.append("<cell>贷方累计</cell><cell></cell>");
        xml.append(Util.getNumXML("cell", iYearCreditAMT, 2));
        xml.append(Util.getNumXML("cell", iYearCreditAMT_F, 2));
        xml.append(Util.getNumXML("cell", iYearCreditQTY, qtyLen));
        xml.append("</row>");
        xml.append("<row id=\"6\">");
        xml.append("<cell>期末余额</cell>");
        xml.append(Util.getXML("cell", sBalDir));
        xml.append(Util.getNumXML("cell", balance, 2));
        xml.append(Util.getNumXML("cell", balance_F, 2));
        xml.append(Util.getNumXML("cell", balanceQTY, qtyLen));
        xml.append("</row>");
        xml.append("</rows>");

        Map returnMap = new HashMap();
        returnMap.put("xml", xml.toString());
        returnMap.put("iYear", iYear);
        returnMap.put("iMonth", iMonth);
        returnMap.put("balDir_old", sBalDir);
        returnMap.put("balance_old", Util.round(balance, 2));
        returnMap.put("balance_F_old", Util.round(balance_F, 2));
        returnMap.put("balanceQTY_old", Util.round(balanceQTY, qtyLen));
        BigDecimal nowPrice = new BigDecimal("0");
        if (balanceQTY.compareTo(BigDecimal.ZERO) != 0) {
            if (balance_F.compareTo(BigDecimal.ZERO) == 0) {
                nowPrice = balance.divide(balanceQTY, 15, 6);
            } else {
                nowPrice = balance_F.divide(balanceQTY, 15, 6);
            }
        }
        returnMap.put("balancePrice_old", Util.round(nowPrice, priceLen));
        return returnMap;
    }
}
