/*
 * Resolves general-ledger account GUIDs for payable and receivable vouchers, trying a per-object
 * setting first and falling back to the single basic setting row. Native-currency getters go
 * through getAcctGUID(type, cGUID, field), which accepts only accounts with no currency.
 * Foreign-currency getters go through the overload with a method flag, which accepts only accounts
 * whose currency equals curGUID and probes numbered column variants. Supplier, customer and item
 * settings follow an ordered chain picked by a preference, and area settings climb the area-class
 * parent chain. Public getters return "" rather than null when nothing is found, though some
 * private steps return null.
 */
package com.meltavan.u3.business.ap.voucher.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AcctUtil {
    private static Log log = LogFactory.getLog(AcctUtil.class);
    /**
     * 获取其它辅助的方式
     */
    private static int METHOD_OF_ELSE = 0;
    /**
     * 获取基本科目设置
     */
    private static int METHOD_OF_BASIC = 1;

    /**
     * 应付科目设置顺序
     */
    private static final String[][] AP_ACCOUNT_SEQ = {
        {"供应商"},
        {"供应商类别"},
        {"供应商", "供应商类别"},
        {"地区"}
    };

    /**
     * 应收科目设置顺序
     */
    private static final String[][] AR_ACCOUNT_SEQ = {
        {"客户"},
        {"客户类别"},
        {"客户", "客户类别"},
        {"地区"}
    };

    /**
     * 应付科目设置顺序（物品）
     */
    private static final String[][] AP_ACCOUNT_M_SEQ = {
        {"物品"},
        {"物品类别"},
        {"物品", "物品类别"}
    };

    /**
     * 应收科目设置顺序（物品）
     */
    private static final String[][] AR_ACCOUNT_M_SEQ = {
        {"物品"},
        {"物品类别"},
        {"物品", "物品类别"}
    };

    /**
     * 科目设置其它辅助的方式
     * @param type
     * @param cGUID
     * @param field
     * @param curGUID
     * @return
     */
    private static String getElseAcctGUID(String type, String cGUID, String field, String curGUID) {
        // A null type, cGUID or field returns "" at once. A null curGUID becomes the native
        // currency, so the validity checks further down always have a currency to compare against.
        String ret = "";
        if (type == null || cGUID == null || field == null)
            return ret;
        if (curGUID == null)
            curGUID = ApUtil.getNative();
        DbSvr bean = (DbSvr) Context.getBean("dbsvr");
        // Supplier, customer and item settings are layered and resolved by getLinerAcctGUID, which
        // can return null. Any other type, such as "结算方式" or "费用", reads the field from the first
        // row of the acctSetType query keyed by type and cGUID.
        if ("供应商".equals(type) || "客户".equals(type) || "物品".equals(type)) {
            ret = getLinerAcctGUID(type, cGUID, field, curGUID);
        } else {
            List list = bean.queryForList("u3_arap_voucher.acctSetType", new Object[] { type, cGUID });
            // A missing row or a null column is only logged and leaves ret as "". Extra rows
            // beyond the first are ignored.
            if (list == null || list.isEmpty() || ((Map)list.get(0)).get(field) == null){
                log.debug("未找到该科目设置：<AcctSetTypeName:" + type + ",cGUID:" + cGUID + ",field:" + field + ">");
            }
            else
                ret = ((Map)list.get(0)).get(field).toString();
        }
        return ret;
    }

    /**
     * 科目设置线性的方式
     * @param type
     * @param cGUID
     * @param field
     * @param curGUID
     * @return
     */
    private static String getLinerAcctGUID(String type, String cGUID, String field, String curGUID) {
        // seq starts empty and is replaced by the sequence-table row that the preference selects.
        // The preference is parsed and used directly as the row index, so it must be 0–3 for
        // suppliers and customers and 0–2 for items.
        String[] seq = new String[0];
        String tableName = null;
        String guid = null;
        if ("供应商".equals(type)){
            // Example: a preference of "2" selects {"供应商", "供应商类别"}, so a setting on the supplier
            // itself is tried before one on its category.
            seq = AP_ACCOUNT_SEQ[Integer.valueOf(Prefer.get("U3_AP_AccountSet"))];
            tableName = "u3_arap_voucher.APLinarAcct";
        }
        else if ("客户".equals(type)){
            seq = AR_ACCOUNT_SEQ[Integer.valueOf(Prefer.get("U3_AR_AccountSet"))];
            tableName = "u3_arap_voucher.ARLinarAcct";
        }
        else if ("物品".equals(type)){
            // For items, the field name picks the side: "Pur" selects the payable sequence and
            // "Sal" the receivable one, and "Sal" wins if both appear. Both sides read the same
            // LinarAcct_M query.
            if (field.contains("Pur"))
                seq = AP_ACCOUNT_M_SEQ[Integer.valueOf(Prefer.get("U3_AP_AccountSetM"))];
            if (field.contains("Sal"))
                seq = AR_ACCOUNT_M_SEQ[Integer.valueOf(Prefer.get("U3_AR_AccountSetM"))];
            tableName = "u3_arap_voucher.LinarAcct_M";
        }
        String acctGUIDFromList;
        DbSvr dbService = DbSvr.getDbService(null);
        // A sequence whose first entry is "地区" skips the per-object rows. It maps cGUID to its
        // area class and searches the area settings from there.
        if ("地区".equals(seq[0])){
            guid = getAreaAcctGUID(dbService.queryForString("u3_arap_voucher.AreaClass", new Object[]{cGUID}), field, curGUID);
        }else{
            // All setting rows for cGUID are fetched once and then filtered by set name. The first
            // candidate that is non-null, is not the text "null" and is valid for curGUID wins, so
            // an account in the wrong currency falls through to the next name.
            List list = dbService.queryForList(tableName, new Object[]{cGUID});
            for (String name : seq) {
                acctGUIDFromList = getAcctGUIDFromList(list, name, field);
                if (acctGUIDFromList != null && !"null".equalsIgnoreCase(acctGUIDFromList) && isValid(acctGUIDFromList, curGUID))
                    return acctGUIDFromList;
            }
        }
        // guid is null when no linear candidate was valid; after an area search it holds that
        // search's result, which may also be null.
        return guid;
    }

    /**
     * 从地区科目设置中获取科目
     * @param areaClassGUID
     * @param field
     * @param curGUID
     * @return
     */
    private static String getAreaAcctGUID(String areaClassGUID, String field, String curGUID){
        String guid;
        if (areaClassGUID == null)
            return null;
        DbSvr dbService = DbSvr.getDbService(null);
        // field is placed into the SQL as a column name of AP_AcctSetLine, so it must be a column
        // such as cAPAcctGUID.
        guid = dbService.getStringResult("select " + field + " from AP_AcctSetLine where cCurrentGUID = ?", new Object[]{areaClassGUID});
        // When this level has no usable account, the search recurses with the parent from
        // CM_AreaClass. Example: if area class A has no valid account and its parent is B, B is
        // tried next, and so on until an account is valid or the parent is null.
        if (guid == null || "null".equalsIgnoreCase(guid) || !isValid(guid, curGUID))
            guid = getAreaAcctGUID(dbService.getStringResult("select cParentID from CM_AreaClass where cGUID = ?", new Object[]{areaClassGUID}), field, curGUID);
        else
            return guid;
        return guid;
    }

    /**
     * 从list中获取科目
     * @param list
     * @param setName
     * @param field
     * @return
     */
    private static String getAcctGUIDFromList(List<Map> list, String setName, String field){
        Object value = null;
        // Several rows may share a setName. The loop stops at the first matching row with a
        // non-null field, and returns null when no row matches or every match holds null.
        for (Map row : list){
            if (!setName.equals(row.get("setName")))
                continue;
            value = row.get(field);
            if (value != null)
                break;
        }
        return value != null ? value.toString() : null;
    }

    /**
     * 获取基本科目设置
     * @param field
     * @return
     */
    public static String getBasicAcctGUID(String field) {
        if (field == null || "".equals(field))
            return "";
        DbSvr bean = (DbSvr) Context.getBean("dbsvr");
        // The basic settings are the first row of the acctSetTypeBasic query for "基本设置". The value
        // is returned without any currency check; callers such as getAcctGUID check it afterwards.
        List list = bean.queryForList("u3_arap_voucher.acctSetTypeBasic", new Object[] { "基本设置"});
        if (list == null || list.isEmpty() || ((Map)list.get(0)).get(field) == null) {
            log.debug("未找到该基本科目设置：<field:" + field + ">");
            return "";
        } else
            return ((Map)list.get(0)).get(field).toString();
    }

    /**
     * 获取本位币科目设置，其它辅助方式下未找到时取基本科目设置
     * @param type
     * @param cGUID
     * @param field
     * @return
     */
    public static String getAcctGUID(String type, String cGUID, String field) {
        String guid;
        guid = getElseAcctGUID(type, cGUID, field, ApUtil.getNative());
        // isNative rejects null, "", unknown GUIDs and any account with a currency. An
        // object-level foreign-currency account therefore falls back to the basic setting of the
        // same field.
        if (!isNative(guid)) {
            guid = getBasicAcctGUID(field);
        }
        // The basic value passes the same test. If the basic account has a currency, the result is
        // "" rather than that account.
        if (!isNative(guid)) {
            guid = "";
        }
        return guid;
    }

    /**
     * 获取外币基本科目设置（依次判断field、field1、field2、field3）
     * @param field
     * @param curGUID
     * @return
     */
    private static String getFBasicAcctGUID(String field, String curGUID){
        // Probes field, then field+"1", "2" and "3", keeping the first account whose currency fits
        // curGUID. For example, "cAPAcctGUID_F" tries cAPAcctGUID_F through cAPAcctGUID_F3 and
        // gives "" if none fits.
        String guid = getBasicAcctGUID(field);
        if (!isValid(guid, curGUID))
            guid = getBasicAcctGUID(field + "1");
        if (!isValid(guid, curGUID))
            guid = getBasicAcctGUID(field + "2");
        if (!isValid(guid, curGUID))
            guid = getBasicAcctGUID(field + "3");
        if (!isValid(guid, curGUID))
            guid = "";
        return guid;
    }

    /**
     * 获取外币其它辅助方式下的科目设置（依次判断field1、field2、field3）
     * @param type
     * @param cGUID
     * @param field
     * @return
     */
    private static String getFElseAcctGUID(String type, String cGUID, String field, String curGUID) {
        // Unlike getFBasicAcctGUID, the unsuffixed field is not tried; only field+"1" to field+"3"
        // of the per-object setting are probed.
        String guid = getElseAcctGUID(type, cGUID, field + "1", curGUID);
        if (!isValid(guid, curGUID))
            guid = getElseAcctGUID(type, cGUID, field + "2", curGUID);
        if (!isValid(guid, curGUID))
            guid = getElseAcctGUID(type, cGUID, field + "3", curGUID);
        if (!isValid(guid, curGUID))
            guid = "";
        return guid;
    }

    /**
     * 判断指定科目是否可用
     * @param acctGUID
     * @param curGUID
     * @return
     */
    public static boolean isValid(String acctGUID, String curGUID){
        if (acctGUID == null || "".equals(acctGUID) || curGUID == null || "".equals(curGUID))
            return false;
        Map account = ApUtil.loadMain("GL_Account", "cGUID", acctGUID);
        if (account == null || account.isEmpty())
            return false;
        // An account with no cCurGUID counts as native, so it is valid only when curGUID is the
        // native currency. Otherwise its cCurGUID must equal curGUID. Example: an account with
        // cCurGUID X is valid for X and invalid for the native currency.
        if (account.get("cCurGUID") == null && curGUID.equals(ApUtil.getNative()))
            return true;
        else
            return curGUID.equals(account.get("cCurGUID"));
    }

    /**
     * 判断指定科目是否本位币科目
     * @param acctGUID
     * @return
     */
    public static boolean isNative(String acctGUID) {
        if (acctGUID == null || "".equals(acctGUID))
            return false;
        Map account = ApUtil.loadMain("GL_Account", "cGUID", acctGUID);
        if (account == null || account.isEmpty())
            return false;
        return account.get("cCurGUID") == null;
    }

    /**
     * 按指定方式获取外币科目
     * @param method
     * @param type
     * @param cGUID
     * @param field
     * @param curGUID
     * @return
     */
    public static String getAcctGUID(int method, String type, String cGUID, String field, String curGUID) {
        String guid;
        // METHOD_OF_BASIC (1) tries the exact per-object field first, then the basic field and its
        // numbered variants. METHOD_OF_ELSE (0) tries the numbered per-object variants first, then
        // only the plain basic field. Any other value returns "".
        if (method == METHOD_OF_BASIC){
            guid = getElseAcctGUID(type, cGUID, field, curGUID);
            if (!isValid(guid, curGUID)){
                guid = getFBasicAcctGUID(field, curGUID);
            }
        }else if (method == METHOD_OF_ELSE){
            guid = getFElseAcctGUID(type, cGUID, field, curGUID);
            if (!isValid(guid, curGUID))
                guid = getBasicAcctGUID(field);
            if (!isValid(guid, curGUID))
                guid = "";
        }else{
            return "";
        }
        return guid;
    }

    /**
     * 兑换科目
     * @return
     */
    public static String getExcAcct() {
        // Exchange and discount accounts come straight from the basic setting with no currency
        // check.
        return getBasicAcctGUID("cExcAcctGUID");
    }

    /**
     * 折扣科目
     * @return
     */
    public static String getDiscAcct() {
        return getBasicAcctGUID("cDiscAcctGUID");
    }

    /**
     * 采购物品 （应付模块）
     * @param cGUID
     * @return
     */
    public static String getPurAcct(String cGUID) {
        // Item accounts take the native-currency path. The "Pur" or "Sal" in the column name
        // decides which item sequence is consulted.
        return getAcctGUID("物品", cGUID, "cPurAcctGUID");
    }

    /**
     * 进项税额 （应付模块）
     * @param cGUID
     * @return
     */
    public static String getPurTaxAcct(String cGUID) {
        return getAcctGUID("物品", cGUID, "cPurTaxAcctGUID");
    }

    /**
     * 销售收入 （应收模块）
     * @param cGUID
     * @return
     */
    public static String getSalAcct(String cGUID) {
        return getAcctGUID("物品", cGUID, "cSalAcctGUID");
    }

    /**
     * 销项税额 （应收模块）
     * @param cGUID
     * @return
     */
    public static String getSalTaxAcct(String cGUID) {
        return getAcctGUID("物品", cGUID, "cSalTaxAcctGUID");
    }

    /**
     * 应付账款本币科目
     * @param cGUID
     * @return
     */
    private static String getNApAcct(String cGUID) {
        return getAcctGUID("供应商", cGUID, "cAPAcctGUID");
    }

    /**
     * 应付账款外币科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    private static String getFApAcct(String cGUID, String curGUID) {
        // Foreign supplier accounts read the "_F" column: first along the supplier chain, then on
        // the basic setting with suffixes 1 to 3.
        return getAcctGUID(METHOD_OF_BASIC, "供应商", cGUID, "cAPAcctGUID_F", curGUID);
    }

    /**
     * 应付账款科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getApAcct(String cGUID, String curGUID) {
        if (curGUID == null)
            return "";
        // A null currency returns "" before the comparison. The native currency uses the plain
        // column; any other currency uses the foreign path.
        return curGUID.equals(ApUtil.getNative()) ? getNApAcct(cGUID) : getFApAcct(cGUID, curGUID);
    }

    /**
     * 预付账款本币科目
     * @param cGUID
     * @return
     */
    private static String getNAdvApAcct(String cGUID) {
        return getAcctGUID("供应商", cGUID, "cAPAdvAcctGUID");
    }

    /**
     * 预付账款外币科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    private static String getFAdvApAcct(String cGUID, String curGUID) {
        return getAcctGUID(METHOD_OF_BASIC, "供应商", cGUID, "cAPAdvAcctGUID_F", curGUID);
    }

    /**
     * 预付账款科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getAdvApAcct(String cGUID, String curGUID) {
        if (curGUID == null)
            return "";
        return curGUID.equals(ApUtil.getNative()) ? getNAdvApAcct(cGUID) : getFAdvApAcct(cGUID, curGUID);
    }

    /**
     * 应收账款本币科目
     * @param cGUID
     * @return
     */
    private static String getNArAcct(String cGUID) {
        return getAcctGUID("客户", cGUID, "cARAcctGUID");
    }

    /**
     * 应收账款外币科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    private static String getFArAcct(String cGUID, String curGUID) {
        return getAcctGUID(METHOD_OF_BASIC, "客户", cGUID, "cARAcctGUID_F", curGUID);
    }

    /**
     * 应收账款科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getArAcct(String cGUID, String curGUID) {
        if (curGUID == null)
            return "";
        return curGUID.equals(ApUtil.getNative()) ? getNArAcct(cGUID) : getFArAcct(cGUID, curGUID);
    }

    /**
     * 预收账款本币科目
     * @param cGUID
     * @return
     */
    private static String getNAdvArAcct(String cGUID) {
        return getAcctGUID("客户", cGUID, "cARAdvAcctGUID");
    }

    /**
     * 预收账款外币科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    private static String getFAdvArAcct(String cGUID, String curGUID) {
        return getAcctGUID(METHOD_OF_BASIC, "客户", cGUID, "cARAdvAcctGUID_F", curGUID);
    }

    /**
     * 预收账款科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getAdvArAcct(String cGUID, String curGUID) {
        if (curGUID == null)
            return "";
        return curGUID.equals(ApUtil.getNative()) ? getNAdvArAcct(cGUID) : getFAdvArAcct(cGUID, curGUID);
    }

    /**
     * 结算科目本币科目
     * @param cGUID
     * @return
     */
    private static String getNSettleAcct(String cGUID) {
        return getAcctGUID("结算方式", cGUID, "cSettleAcctGUID");
    }

    /**
     * 结算科目外币科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    private static String getFSettleAcct(String cGUID, String curGUID) {
        // Foreign settlement accounts probe cSettleAcctGUID1 to cSettleAcctGUID3 on the settlement
        // type, then the plain basic cSettleAcctGUID.
        return getAcctGUID(METHOD_OF_ELSE, "结算方式", cGUID, "cSettleAcctGUID", curGUID);
    }

    /**
     * 结算科目
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getSettleAcct(String cGUID, String curGUID) {
        if (curGUID == null)
            return "";
        return curGUID.equals(ApUtil.getNative()) ? getNSettleAcct(cGUID) : getFSettleAcct(cGUID, curGUID);
    }

    /**
     * 费用：采购费用(应付模块)
     * @param cGUID
     * @return
     */
    public static String getCarriagePurAcct(String cGUID) {
        return getAcctGUID("费用", cGUID, "cPurAcctGUID");
    }

    /**
     * 费用：应扣增值税额(应付模块)
     * @param cGUID
     * @return
     */
    public static String getCarriagePurTaxAcct(String cGUID) {
        return getAcctGUID("费用", cGUID, "cPurTaxAcctGUID");
    }

    /**
     * 费用：销售费用(应收模块)
     * @param cGUID
     * @return
     */
    public static String getCarriageSalAcct(String cGUID) {
        String guid;
        // Same steps as getAcctGUID(type, cGUID, field), except that the basic fallback reads
        // cReimbCarriageGUID instead of cSalAcctGUID.
        guid = getElseAcctGUID("费用", cGUID, "cSalAcctGUID", ApUtil.getNative());
        if (!isNative(guid)) {
            guid = getBasicAcctGUID("cReimbCarriageGUID");
        }
        if (!isNative(guid)) {
            guid = "";
        }
        return guid;
    }

    /**
     * 费用：应收增值税额(应收模块)
     * @param cGUID
     * @return
     */
    public static String getCarriageSalTaxAcct(String cGUID) {
        return getAcctGUID("费用", cGUID, "cSalTaxAcctGUID");
    }

    /**
     * 获取结算前科目
     * @param pre
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getApAcctByPre(String pre, String cGUID, String curGUID){
        // Only the exact string "1" selects the advance account. null or any other value gives the
        // ordinary account; getArAcctByPre follows the same rule.
        if ("1".equals(pre)){
            return getAdvApAcct(cGUID, curGUID);
        }else{
            return getApAcct(cGUID, curGUID);
        }
    }

    /**
     * 获取结算前科目
     * @param pre
     * @param cGUID
     * @param curGUID
     * @return
     */
    public static String getArAcctByPre(String pre, String cGUID, String curGUID){
        if ("1".equals(pre)){
            return getAdvArAcct(cGUID, curGUID);
        }else{
            return getArAcct(cGUID, curGUID);
        }
    }

}
