/*
 * Static helpers for a general-ledger auto-transfer feature. They look up gl_account rows by code,
 * GUID or full code, run named queries through DbSvr for periods, balances and voucher totals, and
 * insert transfer voucher rows. The balance methods build a closing figure from the initial amount
 * or quantity plus or minus the period's debits and credits, with the sign set by a
 * balance-direction value of "1" or other; getCalculate, getCalculateDiffComp and
 * getCalculateAssist then pick one of five such figures by a rate code. The ratio methods divide
 * two combinations of those figures, and the auxiliary-accounting methods merge per-item rows
 * matched on nineteen auxiliary GUID columns. No state is shared between calls; IsNull and Isnull
 * turn raw column values into trimmed strings, giving "" or "0" for null, before any comparison or
 * BigDecimal parsing.
 */
package com.meltavan.u3.finance.gl.autotrans.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods and no fields. Methods that take a DbSvr use it when it is non-null
 * and otherwise fall back to DbSvr.getDbService(null) or to the "dbsvr" bean from Context. The
 * lookups with no DbSvr parameter, such as getFullCode, getName and getCode, use that bean, while
 * checkAcctItemDataRight uses getDbService(null). Every method that builds a full-code prefix
 * calls getFullCode, so it reads gl_account through the bean even when a DbSvr is passed in.
 */
public class AcctUtil {
    /**
     * 获取当前账套期间
     * @param dbSvr
     * 当前账套期间guid iyear  imonth 年 月
     * @return
     */
    public static Map getCurPeriod(DbSvr dbSvr){
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        Map map=new HashMap();
        // queryFirstRow's result replaces the empty map created just above, so the caller gets
        // exactly what the query returns; getBigCurPeriod treats both null and an empty map as no
        // current period.
        map=dbService.queryFirstRow("finance_gl_autotrans.current.period", new Object[]{});
        return map;
    }
    /**
     * 获取大期间
     * @param dbSvr
     * @return
     */
    public static List<Map> getBigCurPeriod(DbSvr dbSvr){
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // The original argument, possibly null, is passed on, so getCurPeriod makes its own
        // fallback choice; both paths resolve to DbSvr.getDbService(null) when dbSvr is null.
        Map map=getCurPeriod(dbSvr);
        List<Map> list;
        if(map != null && !map.isEmpty()){
            // Concatenating with "" turns a missing iYear or iMonth into the text "null", which
            // Integer.parseInt rejects with NumberFormatException, so the current-period row must
            // carry both as numbers.
            int year=Integer.parseInt(map.get("iYear")+"");
            int month=Integer.parseInt(map.get("iMonth")+"");
            list=new ArrayList<Map>();
            // The year and month of the current period are the only parameters of the big-period
            // query; the list created on the line before is replaced by the query result.
            list=dbService.queryForList("finance_gl_autotrans.current.bigPeriod",
                                            new Object[]{year,month});
            return list;
        }
        // Returns null rather than an empty list when there is no current period, so callers must
        // check for null.
        return null;
    }
        /*
    *获取大期间的结束期间
    */
    public static String getDendDate(DbSvr dbSvr,String dBegDate, String dEndDate) {

        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // The begin and end dates go to the named query in that order; a null result comes back as
        // "" through IsNull.
        return IsNull(dbService.queryForString("finance_gl_autotrans.bigEndDate", new Object[]{dBegDate, dEndDate}));
    }

    /**
     * 根据科目编码获取全编码
     *
     * @param cCode
     * @return
     */
    public static String getFullCode(String cCode) {
        // Only active accounts (istatus=1) match, and an unknown or inactive code yields "".
        // Callers append "%" to the result to form a LIKE prefix over cfullcode, so an empty
        // result becomes "%" and matches every full code.
        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String sql = "select cfullcode from  gl_account where ccode=? and istatus=1";
        return IsNull(dbsvr.getStringResult(sql, new Object[] {cCode}));

    }
    /**根据科目guid得到科目名称
     */
    public static String getName(String cguid){

        // Looks up the active account's name by GUID; no match, or a null column, gives "".
        DbSvr  dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String sql="select cName from  gl_account where cguid=? and istatus=1";
        return IsNull(dbsvr.getStringResult(sql, new Object[] {cguid}));
    }
    /**
     * 根据科目编码获取科目名称
     *
     * @param cCode
     * @return
     */
     public static String getNameBycode(String cCode) {

        // Same lookup as getName but keyed by ccode; getCodeNameItem and the plpt list builders
        // use it to fill the displayed account name.
        DbSvr  dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String sql="select cName from  gl_account where ccode=? and istatus=1";
        return IsNull(dbsvr.getStringResult(sql, new Object[] {cCode}));
    }
    /**
     * 是否在设置范围内
     *
     * @param ccodes
     * @param currentAcctCode
     */
    public static boolean isSubcode(String ccodes, String currentAcctCode) {
        // Compares each comma-separated entry with an exact, case-sensitive match and does not
        // trim entries. For ccodes "1001,1002", the code "1002" gives true while "100" gives
        // false, and "1001, 1002" does not match "1002" because of the space. A null or blank
        // ccodes gives false.
        if(!IsNull(ccodes).equals("")){
            String temp[] = ccodes.split(",");
            if(temp!=null && temp.length>0){
                for (int i = 0; i < temp.length; i++) {
                    if(temp[i].equals(currentAcctCode)){
                        return true;
                    }
                }
            }

        }else{
            return false;
        }
        return false;
    }

   /**
    * 得到科目的guid
    * @param cCode
    * @return
    */
   public static String getCguid(String cCode){
        // Returns the GUID of the active account with this code, or "" when there is none.
        DbSvr  dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
         String sql="select cguid  from  gl_account where cCode=? and istatus=1";
         return IsNull(dbsvr.getStringResult(sql, new Object[] {cCode}));

   }

    /**
     * Inverse of getCguid: returns the active account's code for a GUID, or "" if none.
     * getDiffIndexComp uses it to turn a cParentID into a code.
     */
    public static String getCode(String cguid){

        DbSvr  dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String sql="select cCode from  gl_account where cguid=? and istatus=1";
        return IsNull(dbsvr.getStringResult(sql, new Object[] {cguid}));
    }

    /**
     * 根据科目编码获取它的末级编码
     *
     * @param cCode
     * @return
     */
    public static String getSubCode(String cCode) {
        // Collects the codes of active leaf accounts (ileaf=1) whose full code starts with the
        // given account's full code, joined by commas in query order. Example: if 1002 has leaf
        // children 100201 and 100202, the result is "100201,100202". A leaf account matches its
        // own prefix, so it yields its own code.
        StringBuffer sb = new StringBuffer();
        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String sql = "select cguid,ccode,cfullcode from gl_account where cfullcode like ? and ileaf=1 and istatus=1 ";
        List list = dbsvr.getListResult(sql, new Object[] { getFullCode(cCode) + "%" });
        String strs = "";
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map baseSetting = (Map) iterator.next();
                String accountCode = IsNull(baseSetting.get("ccode"));
                sb.append(accountCode).append(",");
            }
        }
        // The trailing comma is cut only when the buffer is longer than one character; with no
        // rows strs stays "" and "" is returned.
        if (sb.length() > 1) {
            strs = sb.substring(0, sb.length() - 1);
        }
        return IsNull(strs);
    }
     /**
     * 根据科目编码获取它的末级科目guid
     *
     * @param cCode
     * @return
     */
    public static Set<String> getSubCode(DbSvr dbSvr, String cCode) {
        // Same search as the String overload, but it returns the GUIDs of the leaf accounts as a
        // set, so order is lost and duplicates collapse.
        DbSvr dbsvr;
        if(dbSvr == null){
            dbsvr =  (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        }else{
            dbsvr = dbSvr;
        }
        Set<String> set = new HashSet<String>();
        String sql = "select cguid,ccode,cfullcode from gl_account where cfullcode like ? and ileaf=1 and istatus=1 ";
        List list = dbsvr.getListResult(sql, new Object[] { getFullCode(cCode) + "%" });
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map baseSetting = (Map) iterator.next();
                String accountCode = IsNull(baseSetting.get("cguid"));
                set.add(accountCode);
            }
        }
        return set;
    }
    /**
     * Runs named query finance_gl_autotrans.19 with the key and joins each row's cname with
     * commas; no rows give "". When the only row has an empty name, the buffer is just "," (length
     * 1), so the else branch returns ",".
     */
    public static String getFzhscguid(String key) {

        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        StringBuffer sb = new StringBuffer();
        List list = dbsvr.queryForList("finance_gl_autotrans.19",new Object[] { key });
        String strs = "";
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                String name = IsNull(map.get("cname"));
                sb.append(name).append(",");
            }
        }else{
            sb.append("");
        }
        if (sb.length() > 1) {
            strs = sb.substring(0, sb.length() - 1);
            return IsNull(strs);
        } else {
            return IsNull(sb.toString().trim());
        }
    }
    /**
     * Identical to the one-argument form except that a supplied DbSvr is used instead of the
     * "dbsvr" bean.
     */
    public static String getFzhscguid(DbSvr dbSvr,String key) {

        DbSvr dbsvr;
        if(dbSvr == null){
            dbsvr =  (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        }else{
            dbsvr = dbSvr;
        }
        StringBuffer sb = new StringBuffer();
        List list=new ArrayList();
        list = dbsvr.queryForList("finance_gl_autotrans.19",new Object[] { key });
        String strs = "";
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                String name = IsNull(map.get("cname"));
                sb.append(name).append(",");
            }
        }else{
            sb.append("");
        }
        if (sb.length() > 1) {
            strs = sb.substring(0, sb.length() - 1);
            return IsNull(strs);
        } else {
            return IsNull(sb.toString().trim());
        }
    }

    /**
     * Same joining logic as getFzhscguid but over named query finance_gl_autotrans.18;
     * getAcctLeafFuzhu calls the one-argument form once per leaf account.
     */
    public static String getFzhscode(String key) {

        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        StringBuffer sb = new StringBuffer();
        List list = dbsvr.queryForList("finance_gl_autotrans.18",new Object[] { key });
        String strs = "";
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                String name = IsNull(map.get("cname"));
                sb.append(name).append(",");
            }
        }else{
            sb.append("");
        }
        if (sb.length() > 1) {
            strs = sb.substring(0, sb.length() - 1);
            return IsNull(strs);
        } else {
            return IsNull(sb.toString().trim());
        }
    }
    /**
     * DbSvr-aware variant of getFzhscode; a null dbSvr falls back to the "dbsvr" bean.
     */
    public static String getFzhscode(DbSvr dbSvr,String key) {

        DbSvr dbsvr;
        if(dbSvr == null){
            dbsvr =  (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        }else{
            dbsvr = dbSvr;
        }

        StringBuffer sb = new StringBuffer();
        List list = dbsvr.queryForList("finance_gl_autotrans.18",new Object[] { key });
        String strs = "";
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                String name = IsNull(map.get("cname"));
                sb.append(name).append(",");
            }
        }else{
            sb.append("");
        }
        if (sb.length() > 1) {
            strs = sb.substring(0, sb.length() - 1);
            return IsNull(strs);
        } else {
            return IsNull(sb.toString().trim());
        }
    }

    /**
     * 根据科目编码判断是否末级科目
     *
     * @param cCode
     * @return
     */
    public static boolean IsLeafAcct(String cCode) {

        // Unlike the other lookups, this query has no istatus filter, so inactive accounts are
        // checked too. It returns true only when iLeaf reads exactly "1", and a missing account
        // gives false.
        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String strSQL = " SELECT a.iLeaf FROM GL_Account a where a.cCode=?";
        String iLeaf = IsNull(dbsvr.getStringResult(strSQL,new Object[] { cCode }));
        if (iLeaf.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据guid获取辅助核算类型(如：部门，客户。。。)
     *
     * @param cAcctGUID
     * @return
     */
    public static String getItemTypeName(String cAcctGUID) {
        // Joins with underscores the names of the active auxiliary item types linked to the
        // account GUID, then drops the final underscore. Two types A and B give "A_B"; none gives
        // "".
        StringBuffer sb = new StringBuffer();
        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        StringBuffer strSQL = new StringBuffer();
        strSQL.append("SELECT b.cName name FROM GL_AccountLine a,GL_AcctItemType b where a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and a.cAcctGUID=?");
        List list = dbsvr.getListResult(strSQL.toString(), new Object[] { cAcctGUID });
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                String name = IsNull(map.get("name"));
                sb.append(name).append("_");
            }
        }
        int index = sb.length();
        if (index > 0) {
            sb.deleteCharAt(index - 1);
        }
        return IsNull(sb);
    }

    /**
     * 根据cacctcode获取辅助核算类型(如：部门，客户。。。)
     *
     * @param cCode
     * @return
     */
    public static String getItemTypeNameBycode(String cCode) {

        // Gives the same result as getItemTypeName(String) but reaches GL_AccountLine through
        // GL_Account by code; the account row itself is not filtered by status here.
        StringBuffer sb = new StringBuffer();
        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String strSQL = "SELECT b.cName name FROM GL_AccountLine a,GL_AcctItemType b ,GL_Account c where a.cAcctGUID=c.cguid and a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and c.ccode=?";
        List list = dbsvr.getListResult(strSQL, new Object[] { cCode });
        if (list != null && list.size() > 0) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                String name = IsNull(map.get("name"));
                sb.append(name).append("_");
            }
        }
        int index = sb.length();
        if (index > 0) {
            sb.deleteCharAt(index - 1);
        }
        return IsNull(sb);
    }

    /**
     * 根据accountguid获数据表中的projectid
     */
    public static String getProactId(String cAcctGUID){
        // Reads cDefine1 from GL_TranferVoucherExc for the account GUID. The plpt list builders
        // treat a non-empty value as an account code to display and "" as not set.
        DbSvr dbsvr = (com.meltavan.platform.db.DbSvr) Context.getBean("dbsvr");
        String sql="select cDefine1 from  GL_TranferVoucherExc where cAcctGUID=? ";
        return IsNull(dbsvr.getStringResult(sql, new Object[] {cAcctGUID}));
    }

    /**
     * 根据accountcode得到辅助项项目的三部分内容
     * @return
     */
    public static String getCodeNameItem(String cCode){
        // Formats the result as code*name,types. Example: code 6601 named N with item types A and
        // B gives "6601*N,A_B"; an unknown code gives "6601*," because both lookups return "".
        StringBuilder sb=new StringBuilder();
        sb.append(cCode).append("*").append(AcctUtil.getNameBycode(cCode)).append(",").append(AcctUtil.getItemTypeNameBycode(cCode));
        return IsNull(sb.toString());
    }

    /**
     * 获取科目余额方向
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String getBalance(DbSvr dbSvr, String cCode) {
        // Returns the account's balance-direction value as the named query reports it;
        // getQmDiffComp compares it with "1".
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        return IsNull(dbService.queryForString("finance_gl_autotrans_plmonth.queryAcctBalance",new Object[]{cCode}));
    }

    /**
     * 作为父科目是否包含子科目，主要应用一本余额表
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String getAcctStructure(DbSvr dbSvr, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Builds a count string: first the number of rows under the account's full-code prefix
        // followed by "*", then, for each of those rows, the number of rows under that row's own
        // full code followed by "*". Example: three rows, each matching one row under itself, give
        // "3*1*1*1*"; no rows give "".
        StringBuffer structureBuffer = new StringBuffer();
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctSub", new Object[]{getFullCode(cCode)+"%"});
        if(list != null && list.size() > 0){
            structureBuffer.append(list.size()).append("*");
            String fullCode = "";
            String temp = null;
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map map = (Map) iterator.next();
                fullCode = IsNull(map.get("cfullcode"));
                List list1 = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctSub", new Object[]{fullCode+"%"});
                if(list1 != null && list1.size() > 0){
                    structureBuffer.append(list1.size()).append("*");
                }
            }
        }

        return IsNull(structureBuffer.toString());
    }

    /**
     * 获取计量单位
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String getAcctLeafUnit(DbSvr dbSvr, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Scans the rows under the account's full-code prefix and returns codename from the first
        // row whose cUOMGUID is empty; "" when no row qualifies.
        String cUnitName = "";
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContact", new Object[]{getFullCode(cCode)+"%"});
        if(list != null && list.size() > 0){
            Map map = null;
            String cCode2 = "";
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                map = (Map) iterator.next();
                cCode2 = IsNull(map.get("cUOMGUID"));
                if(cCode2.equals("")){
                    cUnitName = IsNull(map.get("codename"));
                    break;
                }
            }
        }
        return cUnitName;
    }

    /**
     * 获取往来单位
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String getAcctLeafContact(DbSvr dbSvr, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Returns codename of the first row under the prefix whose iContact is "1"; "" when there
        // is none.
        String cContactName = "";
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContact", new Object[]{getFullCode(cCode)+"%"});
        if(list != null && list.size() > 0){
            Map map = null;
            String cCode2 = "";
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                map = (Map) iterator.next();
                cCode2 = IsNull(map.get("iContact"));
                if(cCode2.equals("1")){
                    cContactName = IsNull(map.get("codename"));
                    break;
                }
            }
        }
        return cContactName;
    }

    /**
     * 获取币别
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String getAcctLeafCur(DbSvr dbSvr, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Returns codename of the first row under the prefix that has a non-empty cCurGUID; ""
        // when there is none.
        String cCurName = "";
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContact", new Object[]{getFullCode(cCode)+"%"});
        if(list != null && list.size() > 0){
            Map map = null;
            String cCode2 = "";
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                map = (Map) iterator.next();
                cCode2 = IsNull(map.get("cCurGUID"));
                if(!cCode2.equals("")){
                    cCurName = IsNull(map.get("codename"));
                    break;
                }
            }
        }
        return cCurName;
    }

    /**
     * 获取所有科目guid，做出纳日记账的首张报表
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String[] getAcctGUIDLeafArray(DbSvr dbSvr, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Unlike its neighbours, this method matches cCode + "%" directly rather than the full
        // code. It returns null, not an empty array, when there are no rows; otherwise the array
        // holds each row's cguid in query order.
        String[] strings = null;
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContact", new Object[]{cCode + "%"});
        if (list != null && list.size() > 0) {
            Map map = null;
            String cCode2 = "";
            int i = 0;
            strings = new String[list.size()];
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                map = (Map) iterator.next();
                cCode2 = IsNull(map.get("cguid"));
                strings[i++] = cCode2;
            }
        }
        return strings;
    }

    /**
     * 获取损益类科目的专项设置
     * @param dbSvr
     * @param cProfitAcctCode
     * @param cLossAcctCode
     * @param cTransferAcctCode
     * @return
     */
    public static Map getPlMonthAccount(DbSvr dbSvr, String cProfitAcctCode, String cLossAcctCode, String cTransferAcctCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Merges the rows found under the three code prefixes into one map keyed by the cguid
        // text. A row found under a later prefix replaces an earlier one with the same GUID, and a
        // row with a null cguid lands under the key "null".
        Map map = new HashMap();
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{cProfitAcctCode+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{cLossAcctCode+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{cTransferAcctCode+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        return map;
    }

    /**
     * 获取销售类科目专项设置
     * @param dbSvr
     * @param salecf
     * @param saleszsr
     * @param salelrzk
     * @param jcblwl
     * @return
     */
    public static Map getPlSaleAccount(DbSvr dbSvr, String salecf, String saleszsr, String salelrzk, String jcblwl) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Same merge as getPlMonthAccount over four code prefixes in argument order, so rows found
        // under jcblwl win on duplicate GUIDs.
        Map map = new HashMap();
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{salecf+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{saleszsr+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{salelrzk+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContactName", new Object[]{jcblwl+"%"});
        if(list != null && list.size() > 0){
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                map.put(row.get("cguid")+"", row);
            }
        }

        return map;
    }

    /**
     * 根据末级科目，获取指定科目辅助核算名称
     * @param dbSvr
     * @param cCode
     * @return
     */
    public static String getAcctLeafFuzhu(DbSvr dbSvr, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // For each row under the account's full-code prefix, looks up names with getFzhscode on
        // that row's ccode and appends each non-empty result followed by a comma; the last comma
        // is kept in the result.
        StringBuffer cFuzhuNameBuffer = new StringBuffer();
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctLeafUnitAndContact", new Object[]{getFullCode(cCode)+"%"});
        if(list != null && list.size() > 0){
            Map map = null;
            String cCode2 = "";
            String cFuzhuName = "";
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                map = (Map) iterator.next();
                cCode2 = IsNull(map.get("ccode"));
                cFuzhuName = getFzhscode(cCode2);
                if(!cFuzhuName.equals(""))
                    cFuzhuNameBuffer.append(cFuzhuName).append(",");
            }
        }
        return IsNull(cFuzhuNameBuffer.toString());
    }

    /**
     * 根据编码更新科目表，判断科目是否为科目专项设置对应某种类型科目
     * @param dbSvr
     * @param ijz
     * @param cCode
     * @return
     */
    public static int updateAcct(DbSvr dbSvr, String ijz, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Binds ijz first and cCode second to the pure SQL of the named update and returns the
        // affected row count.
        return dbService.update(DbSvr.getPureSQL("finance_gl_autotrans_plmonth.updateAcctSpecFlag"), new Object[]{ijz, cCode});
    }

    /**
     * 向表GL_TransferVoucher中插入数据
     * @param dbSvr
     * @param cGUID
     * @param iTranfType
     * @param cRemark
     * @param cPeriodRange
     * @param iRowNo
     * @param cVouTypeGUID
     * @return
     */
    public static int insertTranferVoucher(DbSvr dbSvr, String cGUID, String iTranfType, String cRemark, String cPeriodRange, String iRowNo, String cVouTypeGUID) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Binds the six values in the order shown to the named insert; the return value is the row
        // count from DbSvr.update.
        return dbService.update(DbSvr.getPureSQL("finance_gl_autotrans_plmonth.insertTransferVoucher"),
                                    new Object[]{cGUID, iTranfType, cRemark, cPeriodRange, iRowNo, cVouTypeGUID});
    }

    /**
     * 向表GL_TransferVoucherLine中插入数据
     * @param dbSvr
     * @param cGUID
     * @param cTransferGuid
     * @param iRowNo
     * @param iTranfType
     * @param cVouTypeGUID
     * @param cRemark
     * @param cAcctGUID
     * @param cSummary
     * @param cDefine1
     * @return
     */
    public static int insertTranferVoucherLine(DbSvr dbSvr, String cGUID, String cTransferGuid, String iRowNo, String iTranfType, String cVouTypeGUID, String cRemark, String cAcctGUID, String cSummary, String cDefine1) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Passes nine positional values, cGUID first and cDefine1 last; the order must follow the
        // placeholders of insertTransferVoucherLine.
        return dbService.update(DbSvr.getPureSQL("finance_gl_autotrans_plmonth.insertTransferVoucherLine"),
                new Object[]{cGUID, cTransferGuid, iRowNo, iTranfType, cVouTypeGUID, cRemark, cAcctGUID, cSummary, cDefine1});
    }

    /**
     * 获取专项设置科目
     * @param dbSvr
     * @return
     */
    public static Map<String, Object> getCodeBySpecFlag(DbSvr dbSvr) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Maps iSpecFlag "2" to storeacct, "3" to profitacct, "4" to costacct and "5" to diffacct,
        // storing each row's cCode. Other flags are ignored, and when several rows share a flag
        // the last one wins. No rows give an empty map.
        Map<String, Object> map = new HashMap<String, Object>();
        List list = dbService.queryForList("finance_gl_autotrans_plmonth.queryAcctBySpecFlag", new Object[]{});
        if (list != null && list.size() > 0) {
            Map<String, Object> map2 = null;
            String acctGUID = "";
            String iSpecflag = "";
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                map2 = (Map) iterator.next();
                iSpecflag = IsNull(map2.get("iSpecFlag"));
                acctGUID = IsNull(map2.get("cCode"));
                if (iSpecflag.equals("2"))
                    map.put("storeacct", acctGUID);
                if (iSpecflag.equals("3"))
                    map.put("profitacct", acctGUID);
                if (iSpecflag.equals("4"))
                    map.put("costacct", acctGUID);
                if (iSpecflag.equals("5"))
                    map.put("diffacct", acctGUID);
            }
        }
        return map;
    }

    /**
     * 获取月末结账前需要结转成本的科目：套配件、库存商品的科目编码
     * @param dbSvr
     * @return
     */
    public static String getTransferSetMonCost(DbSvr dbSvr) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        // Returns the single string produced by the named month-cost query, or "" when it yields
        // null.
        return IsNull(dbService.queryForString("finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost", new Object[]{}));
    }

    /**
     * 获取初始余额
     * @param dbSvr
     * @param f_cfullcode
     * @param iYear
     * @param iMonth
     * @return
     */
    public static Map getInit(DbSvr dbSvr, String f_cfullcode, String iYear, String iMonth) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        Map map = new HashMap();
        // Parameters go to the named query as year, month, full code. The empty map built above is
        // replaced by the query result, which may be null; getQm and getQmNumCredit check for both
        // null and empty.
        map = dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctInit", new Object[]{iYear, iMonth, f_cfullcode});
        return map;
    }

    /**
     * 获取汇兑损益初始余额
     * @param dbSvr
     * @param f_cfullcode
     * @param iYear
     * @param iMonth
     * @return
     */
    public static Map getInitDiffComp(DbSvr dbSvr, String f_cfullcode, String iYear, String iMonth, String cCode) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        Map map = new HashMap();
        // The diffComp variant adds the account code after the full-code pattern; getQmDiffComp
        // passes a pattern ending in "%" here and the plain code as cCode.
        map = dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctInit.diffComp", new Object[]{iYear, iMonth, f_cfullcode, cCode});
        return map;
    }

    /**
     * 获取账套凭证信息
     * @param dbSvr
     * @param f_CFULLCODE
     * @param iYear
     * @param iMonth
     * @return
     */
    public static Map getAcctBookByVoucher(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        Map map = new HashMap();
        // isTR chooses between the True and False variants of the voucher query; both take year,
        // month and full code.
        if(isTR)
            map = dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctBookByVoucherTrue", new Object[]{iYear, iMonth, f_CFULLCODE});
        else
            map = dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctBookByVoucherFalse", new Object[]{iYear, iMonth, f_CFULLCODE});

        return map;
    }

    /**
     * Wraps the single account GUID in an array and delegates to the array overload.
     */
    public static String checkAcctVoucherDataRight(DbSvr dbSvr, String userGuid, String acctGuid, String iYear, String iMonth) {
        return checkAcctVoucherDataRight(dbSvr, userGuid, new String[]{acctGuid}, iYear, iMonth);
    }

    /**
     * Returns the vouchers of the given year and month that post to any of the accounts and whose
     * GUID appears in the user's voucher list from PzManager. They are formatted as
     * typeCode-vouCode and joined by commas, or "" when none match. dbSvr is used directly with no
     * fallback. acctGuidArray needs at least one element, because the placeholder list is
     * shortened by one character afterwards.
     */
    public static String checkAcctVoucherDataRight(DbSvr dbSvr, String userGuid, String[] acctGuidArray, String iYear, String iMonth) {

        // PzManager supplies an SQL text, which runs here with no parameters; extractListMap then
        // reduces its rows to their cguid values, in order.
        String sqlPzAll = new PzManager().getAllPzGUIDSbyUserGUID(userGuid, iYear, iMonth);
        List listPzGuids = dbSvr.getListResult(sqlPzAll, new Object[]{});
        listPzGuids = extractListMap(listPzGuids,"cguid");

        StringBuffer yequeedPz = new StringBuffer();
        StringBuffer acctGuids = new StringBuffer();
        // 查询参数：年、月，之后为各科目guid
        List<Object> voucherParams = new ArrayList<Object>();
        voucherParams.add(iYear);
        voucherParams.add(iMonth);

        // Appends one "?" per account and adds the matching GUID to the parameters after year and
        // month. Example: two GUIDs give "?,?," trimmed to "?,?" and parameters [iYear, iMonth,
        // g1, g2].
        for (String s:acctGuidArray){
            acctGuids.append("?").append(",");
            voucherParams.add(s);
        }
        acctGuids.deleteCharAt(acctGuids.length()-1);

        // Only placeholders are concatenated into the SQL; the account GUIDs and the period are
        // passed as bound parameters.
        List<Map> accountingVoucherCodes = dbSvr.getListResult("select vou.cGUID, vouType.cCode vouTypeCode, vou.cCode vouCode from GL_Voucher vou join GL_VoucherType vouType on vou.cVouTypeGUID=vouType.cGUID where vou.iYear=? and vou.iMonth=? and vou.cGUID in (select distinct vouLine.cVouGUID from GL_VoucherLine vouLine where vouLine.cAcctGUID in (" + acctGuids.toString() + "))"
                , voucherParams.toArray());
        for (Map m : accountingVoucherCodes) {
            // cGUID is compared by its toString form against the extracted values, so the user's
            // list must hold equal String values for a match.
            if (listPzGuids != null && listPzGuids.contains(m.get("cGUID").toString())) {
                yequeedPz.append(m.get("vouTypeCode")).append("-").append(m.get("vouCode")).append(",");
            }
        }

        // When nothing was appended, returning early avoids deleteCharAt(-1); otherwise the
        // trailing comma is removed. Example: two matches give "A-1,B-7".
        if (yequeedPz.length()==0){
            return "";
        }
        return yequeedPz.deleteCharAt(yequeedPz.length() - 1).toString();

    }


    /**
     * Makes the same choice between True and False query variants as getAcctBookByVoucher, using
     * the diffComp statements; getQmDiffComp passes a full-code pattern ending in "%".
     */
    public static Map getAcctBookByVoucherDiffComp(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        Map map = new HashMap();
        if(isTR)
            map = dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctBookByVoucherTrue.diffComp", new Object[]{iYear, iMonth, f_CFULLCODE});
        else
            map = dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctBookByVoucherFalse.diffComp", new Object[]{iYear, iMonth, f_CFULLCODE});

        return map;
    }

    /**
     * Computes one account's closing quantity and amount and reports them as creditNum and
     * creditAMT, together with cUOMGUID and cAcctCode. The initial row supplies the quantity,
     * amount, unit, code and a first balance direction. The voucher row, when present, overrides
     * the direction and adds the period's movements.
     */
    public static Map getQmNumCredit(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        Map map = new HashMap();
        //期末数量、金额
        BigDecimal bigqmNum = new BigDecimal(0);
        BigDecimal bigacctbookQm_qty_credits = new BigDecimal(0);
        BigDecimal initlocalOri = new BigDecimal(0);
        // bigacctbookQm_qty stays zero and serves as the point that closing quantities are
        // compared with to detect a negative balance.
        BigDecimal bigacctbookQm_qty = new BigDecimal(0);
        BigDecimal initlocal = bigacctbookQm_qty;
        BigDecimal initorignal = new BigDecimal(0);
        BigDecimal tempbign = new BigDecimal(0);
        BigDecimal temps = new BigDecimal(0);
        String cUOMGUID = "";
        String cAcctCode = "";
        String iBalanceDir = "";

        Map map_qm_init = getInit(dbService, f_CFULLCODE, iYear, iMonth);
        if (map_qm_init != null && !map_qm_init.isEmpty()) {
            // Isnull maps a null column to "0", so the BigDecimal constructor gets a number when
            // the column is missing; a non-numeric value would still throw NumberFormatException.
            bigacctbookQm_qty_credits = new BigDecimal(Isnull(map_qm_init.get("iInitQty")));
            cUOMGUID = IsNull(map_qm_init.get("cUOMGUID"));
            cAcctCode = IsNull(map_qm_init.get("cAcctCode"));
            iBalanceDir = IsNull(map_qm_init.get("iBalanceDir"));
            initorignal = new BigDecimal(Isnull(map_qm_init.get("iInitAMT")));
        }

        // The voucher row is fetched whether or not an initial row exists, so an account with only
        // movements still gets a closing figure that starts from zero.
        Map map_book_qm = getAcctBookByVoucher(dbService, f_CFULLCODE, iYear, iMonth, isTR);
        if (map_book_qm != null && !map_book_qm.isEmpty()) {
            BigDecimal iDebitQTY = new BigDecimal(Isnull(map_book_qm.get("iDebitQTY")));
            BigDecimal iCreditQTY = new BigDecimal(Isnull(map_book_qm.get("iCreditQTY")));
            // The direction from the voucher row replaces the one read from the initial row.
            iBalanceDir = IsNull(map_book_qm.get("iBalanceDir"));
            BigDecimal iDebitAMT = new BigDecimal(Isnull(map_book_qm.get("iDebitAMT")));
            BigDecimal iCreditAMT = new BigDecimal(Isnull(map_book_qm.get("iCreditAMT")));
            // For direction "1", quantity = initial + debit − credit, and the amount is computed
            // the same way. A negative quantity is reported as its magnitude and the amount is
            // negated with it. Example: initial 5, debit 2, credit 10 gives −3, so creditNum is 3
            // and creditAMT is the negated amount. A quantity of 4 leaves creditNum at 0 while
            // creditAMT keeps the computed amount.
            if (iBalanceDir.equals("1")){
                BigDecimal qmNum = bigacctbookQm_qty_credits.add(iDebitQTY).subtract(iCreditQTY);
                tempbign = initorignal.add(iDebitAMT).subtract(iCreditAMT);
                if(qmNum.compareTo(bigacctbookQm_qty) < 0){
                    bigqmNum = qmNum.negate();
                    tempbign = tempbign.negate();
                }

            }
            else{
                // Any other direction adds credits and subtracts debits, and both results are
                // reported as computed, whether negative or not.
                bigqmNum = bigacctbookQm_qty_credits.add(iCreditQTY).subtract(iDebitQTY);
                tempbign = initorignal.add(iCreditAMT).subtract(iDebitAMT);
            }

        } else if (map_qm_init != null && !map_qm_init.isEmpty()) {
            if (iBalanceDir.equals("1")){
                BigDecimal qmNum = bigacctbookQm_qty_credits;
                tempbign = initorignal;
                if(qmNum.compareTo(bigacctbookQm_qty) < 0){
                    bigqmNum = qmNum.negate();
                    tempbign = tempbign.negate();
                }
            }
            else{
                bigqmNum = bigacctbookQm_qty_credits;
                tempbign = initorignal;
            }
        }
        map.put("cUOMGUID", cUOMGUID);
        map.put("cAcctCode", cAcctCode);
        map.put("creditNum", bigqmNum);
        map.put("creditAMT", tempbign);
        map_qm_init = null;
        map_book_qm = null;
        return map;
    }

    /***
     * 获取期末/本期累计借、贷、净额
     * @param dbSvr
     * @param f_CFULLCODE
     * @param iYear
     * @param iMonth
     * @param isTR
     * @return
     */
    public static Map getQm(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {

        // Returns, for one full code, the closing amount (tempAMT) and quantity (tempQTY), the
        // initial amount, the period's debit and credit amounts and their net (netAMT), plus
        // cAcctCode and cUOMGUID from the initial row. getCalculate reads this map and picks one
        // figure by rate code.
        Map map = new HashMap();
        //期末数量、金额
        BigDecimal bigNum = new BigDecimal(0);
        // All figures start as the same zero BigDecimal; since BigDecimal is immutable, each later
        // assignment replaces it rather than altering it.
        BigDecimal bigi = bigNum;
        BigDecimal bigs = bigNum;
        BigDecimal bigq = bigNum;
        BigDecimal bigqs = bigNum;
        BigDecimal bigacctBookDebitAMT = bigNum;
        BigDecimal bigacctBookCreditAMT = bigNum;
        BigDecimal net = bigNum;
        // cUOMGUID and cAcctCode stay null, not "", when there is no initial row.
        String cUOMGUID = null;
        String cAcctCode = null;

        // The initial row supplies the initial amount and quantity plus the unit and code; missing
        // numbers read as 0.
        Map map_qm_init = getInit(dbSvr, f_CFULLCODE, iYear, iMonth);
        if (map_qm_init != null && !map_qm_init.isEmpty()) {
            bigq = new BigDecimal(Isnull(map_qm_init.get("iInitAMT")));
            bigqs = new BigDecimal(Isnull(map_qm_init.get("iInitQty")));
            cUOMGUID = IsNull(map_qm_init.get("cUOMGUID"));
            cAcctCode = IsNull(map_qm_init.get("cAcctCode"));
        }

        // isTR selects the voucher-query variant and is passed straight through to
        // getAcctBookByVoucher.
        Map map_book_qm = getAcctBookByVoucher(dbSvr, f_CFULLCODE, iYear, iMonth,isTR);
        if (map_book_qm != null && !map_book_qm.isEmpty()) {
            bigacctBookDebitAMT = new BigDecimal(Isnull(map_book_qm.get("iDebitAMT")));
            bigacctBookCreditAMT = new BigDecimal(Isnull(map_book_qm.get("iCreditAMT")));
            BigDecimal iDebitQTY = new BigDecimal(Isnull(map_book_qm.get("iDebitQTY")));
            BigDecimal iCreditQTY = new BigDecimal(Isnull(map_book_qm.get("iCreditQTY")));
            String iBalanceDir = IsNull(map_book_qm.get("iBalanceDir"));
            // Only the voucher row sets the direction here. Example for "1": initial 100, debit
            // 30, credit 10 give tempAMT 120 and netAMT 20. For any other direction the same
            // inputs give 100 + 10 − 30 = 80 and a net of −20.
            if (iBalanceDir.equals("1")){
                bigi = bigq.add(bigacctBookDebitAMT).subtract(bigacctBookCreditAMT);
                bigs = bigqs.add(iDebitQTY).subtract(iCreditQTY);
                net = bigacctBookDebitAMT.subtract(bigacctBookCreditAMT);
            }else{
                bigi = bigq.add(bigacctBookCreditAMT).subtract(bigacctBookDebitAMT);
                bigs = bigqs.add(iCreditQTY).subtract(iDebitQTY);
                net=bigacctBookCreditAMT.subtract(bigacctBookDebitAMT);
            }
        } else if (map_qm_init != null && !map_qm_init.isEmpty()) {
            bigi = bigq;
            bigs = bigqs;
        }
        map.put("tempAMT", bigi);
        map.put("tempQTY", bigs);
        map.put("cAcctCode", cAcctCode);
        map.put("cUOMGUID", cUOMGUID);
        map.put("iInitAMT", bigq);
        map.put("debitAMT", bigacctBookDebitAMT);
        map.put("creditAMT", bigacctBookCreditAMT);
        map.put("netAMT",net);
        return map;
    }

    /**
     * Works like getQm, but f_CFULLCODE arrives as an account code. The balance direction is read
     * for that code, then the code becomes its full code plus "%", so the diffComp queries cover
     * the account and everything under it. Unlike getQm, the direction comes from the account
     * rather than the voucher row, and no unit or code is returned.
     */
    public static Map getQmDiffComp(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {
        Map map = new HashMap();
        //期末数量、金额
        BigDecimal bigNum = new BigDecimal(0);
        BigDecimal bigi = bigNum;
        BigDecimal bigs = bigNum;
        BigDecimal bigq = bigNum;
        BigDecimal bigqs = bigNum;
        BigDecimal bigacctBookDebitAMT = bigNum;
        BigDecimal bigacctBookCreditAMT = bigNum;
        BigDecimal net=bigNum;
        // Must run before f_CFULLCODE is reassigned, since getBalance expects the plain code.
        String iBalanceDir = getBalance(dbSvr,f_CFULLCODE);

        // cCode keeps the plain code for getInitDiffComp, which takes both the pattern and the
        // code. Example: code 1122 with full code F becomes the pattern "F%".
        String cCode=f_CFULLCODE;
        f_CFULLCODE = getFullCode(f_CFULLCODE);
        f_CFULLCODE +="%";
        // Initial figures come from the pattern plus the plain code; a missing row leaves both at
        // zero.
        Map map_qm_init = getInitDiffComp(dbSvr, f_CFULLCODE, iYear, iMonth, cCode);
        if (map_qm_init != null && !map_qm_init.isEmpty()) {
            bigq = new BigDecimal(Isnull(map_qm_init.get("iInitAMT")));
            bigqs = new BigDecimal(Isnull(map_qm_init.get("iInitQty")));
        }

        Map map_book_qm = getAcctBookByVoucherDiffComp(dbSvr, f_CFULLCODE, iYear, iMonth,isTR);
        if (map_book_qm != null && !map_book_qm.isEmpty()) {
            bigacctBookDebitAMT = new BigDecimal(Isnull(map_book_qm.get("iDebitAMT")));
            bigacctBookCreditAMT = new BigDecimal(Isnull(map_book_qm.get("iCreditAMT")));
            BigDecimal iDebitQTY = new BigDecimal(Isnull(map_book_qm.get("iDebitQTY")));
            BigDecimal iCreditQTY = new BigDecimal(Isnull(map_book_qm.get("iCreditQTY")));
            // Uses the same formulas as getQm. When the account has no balance direction, IsNull
            // gives "" and the credit-side formulas apply.
            if (iBalanceDir.equals("1")){
                bigi = bigq.add(bigacctBookDebitAMT).subtract(bigacctBookCreditAMT);
                bigs = bigqs.add(iDebitQTY).subtract(iCreditQTY);
                net = bigacctBookDebitAMT.subtract(bigacctBookCreditAMT);
            }
            else{
                bigi = bigq.add(bigacctBookCreditAMT).subtract(bigacctBookDebitAMT);
                bigs = bigqs.add(iCreditQTY).subtract(iDebitQTY);
                net=bigacctBookCreditAMT.subtract(bigacctBookDebitAMT);
            }
        } else if (map_qm_init != null && !map_qm_init.isEmpty()) {
            bigi = bigq;
            bigs = bigqs;
        }
        map.put("tempAMT", bigi);
        map.put("tempQTY", bigs);
        map.put("iInitAMT", bigq);
        map.put("debitAMT", bigacctBookDebitAMT);
        map.put("creditAMT", bigacctBookCreditAMT);
        map.put("netAMT",net);
        return map;
    }

    /**
     * Returns one row per auxiliary combination of the full code, each enriched with creditNum,
     * QmNum, QmAMT, iInitAMT, debitAMT, creditAMT and netAMT. When isTR is true, rows from a
     * second query are merged in by matching all nineteen auxiliary GUID columns; otherwise only
     * the base query is used. The returned list holds the queries' own row maps, changed in place.
     */
    public static List<Map> getQmNumAmtAssist(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {
        //判断f_cfullcode是否包含辅助核算
        List<Map> list = new ArrayList<Map>();
        List<Map> assistList = new ArrayList<Map>();
        BigDecimal temps = new BigDecimal(0);
        //1。基础的辅助
        list=dbSvr.queryForList("finance_gl_autotrans_plmonth.queryAcctAssist", new Object[]{iYear, iMonth, f_CFULLCODE});
        if(isTR){
            BigDecimal bg_iDebitAMT1=temps;
            BigDecimal bg_iCreditAMT1 = temps;
            BigDecimal bg_iDebitQTY1 = temps;
            BigDecimal bg_iCreditQTY1=temps;
            BigDecimal bg_iInitAMT1 = temps;
            BigDecimal bg_iInitQty1 = temps;
            BigDecimal bg_iDebitAMT = temps;
            BigDecimal bg_iCreditAMT = temps;
            BigDecimal bg_iDebitQTY = temps;
            BigDecimal bg_iCreditQTY=temps;
            BigDecimal bg_iInitAMT = temps;
            BigDecimal bg_iInitQty = temps;
            //2。查多辅助的核算
            List<Map> quchuList=dbSvr.queryForList("finance_gl_autotrans_plmonth.queryAcctAssistVoucherNotIn", new Object[]{iYear,iMonth, f_CFULLCODE});
            // assistSet records the second-query rows already merged. HashSet compares maps by
            // content, so two second-query rows with identical contents count as one.
            Set<Map> assistSet = new HashSet<Map>();
            if(list!=null&&list.size()>0&&quchuList!=null&&quchuList.size()>0){
                for (Map assistMap:list){
                    for(Map dutiMap:quchuList){
                        // Two rows match only when every auxiliary GUID agrees after IsNull, so a
                        // null and an empty value count as equal. The (String) casts require the
                        // second query to return these columns as strings.
                        if(IsNull(assistMap.get("auxiliary_cCustGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cCustGUID")))
                                &&IsNull(assistMap.get("auxiliary_cDeptGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cDeptGUID")))
                                &&IsNull(assistMap.get("auxiliary_cEmpGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cEmpGUID")))
                                &&IsNull(assistMap.get("auxiliary_cSupGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cSupGUID")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID1")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID2")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID3")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID4")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID5")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID6")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID7")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID8")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID9")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID10")))
                                &&IsNull(assistMap.get("auxiliary_cMateGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cMateGUID")))
                                &&IsNull(assistMap.get("auxiliary_cStorGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cStorGUID")))
                                &&IsNull(assistMap.get("auxiliary_CRevenueGUID")).equals(IsNull((String)dutiMap.get("auxiliary_CRevenueGUID")))
                                &&IsNull(assistMap.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String)dutiMap.get("auxiliary_CFuntionOutGUID")))
                                &&IsNull(assistMap.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String)dutiMap.get("auxiliary_CEcomomicOutGUID")))){
                            // On a match, the second row's debit and credit amounts and quantities
                            // are added into the base row; the initial amount and quantity are not
                            // touched. Example: base debit 100 plus matching debit 40 gives
                            // iDebitAMT 140. A base row that matches several second rows
                            // accumulates each in turn.
                            BigDecimal bg_iDebitAMT2=new BigDecimal(Isnull(assistMap.get("iDebitAMT")));
                            BigDecimal bg_iCreditAMT2=new BigDecimal(Isnull(assistMap.get("iCreditAMT")));
                            BigDecimal bg_iDebitQTY2=new BigDecimal(Isnull(assistMap.get("iDebitQTY")));
                            BigDecimal bg_iCreditQTY2=new BigDecimal(Isnull(assistMap.get("iCreditQTY")));
                            BigDecimal bg_iDebitAMT3=new BigDecimal(Isnull(dutiMap.get("iDebitAMT")));
                            BigDecimal bg_iCreditAMT3 = new BigDecimal(Isnull(dutiMap.get("iCreditAMT")));
                            BigDecimal bg_iDebitQTY3 = new BigDecimal(Isnull(dutiMap.get("iDebitQTY")));
                            BigDecimal bg_iCreditQTY3 = new BigDecimal(Isnull(dutiMap.get("iCreditQTY")));
                            BigDecimal bg_iDebitAMT4=bg_iDebitAMT2.add(bg_iDebitAMT3);
                            BigDecimal bg_iCreditAMT4=bg_iCreditAMT2.add(bg_iCreditAMT3);
                            BigDecimal bg_iDebitQTY4=bg_iDebitQTY2.add(bg_iDebitQTY3);
                            BigDecimal bg_iCreditQTY4=bg_iCreditQTY2.add(bg_iCreditQTY3);
                            assistMap.put("iDebitAMT", bg_iDebitAMT4);
                            assistMap.put("iCreditAMT",bg_iCreditAMT4);
                            assistMap.put("iDebitQTY", bg_iDebitQTY4);
                            assistMap.put("iCreditQTY",bg_iCreditQTY4);
                            // Marking the merged row keeps it out of the append pass below. The
                            // set holds the second-query map, whose contents are never changed, so
                            // its hash stays valid.
                            assistSet.add(dutiMap);
                        }
                    }
                    // Every base row is kept, merged or not, in its original order.
                    assistList.add(assistMap);
                }
                // Second-query rows with no base match are appended after all base rows; add
                // returns false for rows already marked.
                for(Map dutiMap:quchuList){
                    if(assistSet.add(dutiMap))
                        assistList.add(dutiMap);
                }
            }else{
                // When either list is empty, the other is used as is. If both are empty, the
                // second assignment leaves the base list; if the base query gave null and the
                // other list is empty, that null is returned.
                if(list==null||list.size()==0)
                    assistList=quchuList;
                if(quchuList==null||quchuList.size()==0)
                    assistList=list;
            }


        }else {
            // Without isTR, the base rows are used directly, including a null list.
            assistList=list;
        }
        if (assistList != null&&assistList.size()>0) {
            BigDecimal biginitAMT = temps;
            BigDecimal bigdebitAMT = temps;
            BigDecimal bigCreditAMT = temps;
            BigDecimal bignetAMT = temps;
            BigDecimal bigQmAmt = temps;
            BigDecimal bigInitQty = temps;
            BigDecimal bigdebitQty = temps;
            BigDecimal bigCreditQty = temps;
            BigDecimal bigQmNum = temps;
            BigDecimal bigCreditNum = temps;
            BigDecimal bigNet = temps;
            String f_cBalanceDir = "";
            // Each row's closing quantity and amount use that row's own iBalanceDir, with nulls
            // read as "0" by Isnull.
            for (Map map_Assist:assistList) {
                bigInitQty = new BigDecimal(Isnull(map_Assist.get("iInitQty")));
                bigdebitQty = new BigDecimal(Isnull(map_Assist.get("iDebitQTY")));
                bigCreditQty = new BigDecimal(Isnull(map_Assist.get("iCreditQTY")));
                biginitAMT = new BigDecimal(Isnull(map_Assist.get("iInitAMT")));
                f_cBalanceDir = IsNull(map_Assist.get("iBalanceDir"));
                bigdebitAMT = new BigDecimal(Isnull(map_Assist.get("iDebitAMT")));
                bigCreditAMT = new BigDecimal(Isnull(map_Assist.get("iCreditAMT")));
                // For direction "1", QmNum = initial + debit − credit, and creditNum becomes its
                // magnitude only when it is negative; otherwise creditNum keeps the zero reset at
                // the end of the previous pass. Example: initial 10, debit 3, credit 20 give QmNum
                // −7 and creditNum 7.
                if (f_cBalanceDir.equals("1")) {
                    bigQmNum = bigInitQty.add(bigdebitQty).subtract(bigCreditQty);
                    if(bigQmNum.compareTo(temps) < 0)
                        bigCreditNum = bigQmNum.negate();
                    bigQmAmt = biginitAMT.add(bigdebitAMT).subtract(bigCreditAMT);
                    bigNet = bigdebitAMT.subtract(bigCreditAMT);
                } else {
                    // For other directions, QmNum = initial + credit − debit and creditNum equals
                    // it whatever its sign; the amount and net follow the same credit-minus-debit
                    // order.
                    bigQmNum = bigInitQty.add(bigCreditQty).subtract(bigdebitQty);
                    bigCreditNum = bigQmNum;
                    bigQmAmt = biginitAMT.add(bigCreditAMT).subtract(bigdebitAMT);
                    bigNet = bigCreditAMT.subtract(bigdebitAMT);
                }
                // Results are written back into the row maps that make up the returned list.
                // getDiffIndexSeprAssist reads iInitAMT, QmAMT, debitAMT, creditAMT and netAMT
                // from them.
                map_Assist.put("creditNum", bigCreditNum);
                map_Assist.put("QmNum", bigQmNum);
                map_Assist.put("QmAMT", bigQmAmt);
                map_Assist.put("iInitAMT", biginitAMT);
                map_Assist.put("debitAMT", bigdebitAMT);
                map_Assist.put("creditAMT", bigCreditAMT);
                map_Assist.put("netAMT", bigNet);

                // Resetting to zero matters for creditNum, which the direction "1" branch sets
                // only for negative quantities; otherwise a row would inherit the previous row's
                // value.
                biginitAMT = temps;
                bigdebitAMT = temps;
                bigCreditAMT = temps;
                bignetAMT = temps;
                bigQmAmt = temps;
                bigInitQty = temps;
                bigdebitQty = temps;
                bigCreditQty = temps;
                bigQmNum = temps;
                bigCreditNum = temps;
                bigNet = temps;
            }
        }
        return assistList;
    }

    /**
     * 获取损益类科目详细信息（科目名称，科目类型，辅助项）
     * @param dbSvr
     * @return
     */
    public static Map getCodeNameFuzhu(DbSvr dbSvr, String cCode){
        // Returns queryFirstRow's result for the named queryAcctFuzhu query unchanged.
        // getDiffIndexComp and getDiffIndexSepr read its fuzhu and cParentID values.
        DbSvr dbService;
        if(dbSvr == null){
            dbService=DbSvr.getDbService(null);
        }else{
            dbService=dbSvr;
        }
        return dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryAcctFuzhu", new Object[]{cCode});
    }

    /**
     * 获取分项比率
     * @param dbSvr
     * @return
     */
    public static BigDecimal getDiffIndexComp(DbSvr dbSvr,
                                              String cCode, String cAccountCode, String cRate1, String cOper1, String cRate2, String cRate3, String cOper2, String cRate4, String iYear, String iMonth, boolean isTR ) {
        // Computes (v2 op1 v3) / (v1 op2 v4). v2 and v3 are figures of cCode chosen by cRate1 and
        // cRate2; v1 and v4 are figures of cAccountCode chosen by cRate3 and cRate4. Operator "1"
        // adds and "2" subtracts, and any other value leaves that side at zero. A zero denominator
        // yields 0.
        BigDecimal bigNum = new BigDecimal(0);
        BigDecimal bigMid = bigNum;
        BigDecimal bigPre = bigNum;
        BigDecimal bigIndex = bigNum;
        BigDecimal big1 = bigNum;
        BigDecimal big2 = bigNum;
        BigDecimal big3 = bigNum;
        BigDecimal big4 = bigNum;
        // The quotient's scale is the larger of the quantity and price decimal preferences plus
        // two, each defaulting to "2" when unset: the defaults give scale 4, while 3 and 5 give 7.
        // A non-numeric preference throws NumberFormatException.
        String config = Prefer.get("GL_Param_QtyDecLen") != null ? Prefer.get("GL_Param_QtyDecLen") : "2";
        int qut = Integer.parseInt(config);
        config = Prefer.get("GL_Param_PriceDecLen") != null ? Prefer.get("GL_Param_PriceDecLen") : "2";
        int price = Integer.parseInt(config);
        int oushu;
        if(qut > price)
            oushu = qut+2;
        else
            oushu = price+2;
        DbSvr dbService;
        if (dbSvr == null) {
            dbService = DbSvr.getDbService(null);
        } else {
            dbService = dbSvr;
        }
        // Only cCode's fuzhu and cParentID choose the branch; cAccountCode is looked up
        // separately, and only on the parent path.
        Map map_code = AcctUtil.getCodeNameFuzhu(dbService, cCode);
        String fuzhu = IsNull(map_code.get("fuzhu"));
        String f_cParentID = IsNull(map_code.get("cParentID"));
        // When the code's parent id is "000000" or fuzhu is "y", both accounts are evaluated
        // themselves through getQm.
        if(f_cParentID.equals("000000") || fuzhu.equals("y")){
            big2 = AcctUtil.getCalculate(dbService, cCode, iYear, iMonth, isTR, cRate1);
            big3 = AcctUtil.getCalculate(dbService, cCode, iYear, iMonth, isTR, cRate2);
            big1 = AcctUtil.getCalculate(dbService, cAccountCode, iYear, iMonth, isTR, cRate3);
            big4 = AcctUtil.getCalculate(dbService, cAccountCode, iYear, iMonth, isTR, cRate4);
        }
        else if(fuzhu.equals("n")){//父科目
            // Otherwise, when fuzhu is "n", both accounts are replaced by their parents. cParentID
            // is turned into a code with getCode, and the figures come from getCalculateDiffComp,
            // which covers the parent and everything under its full code. Any other fuzhu value
            // leaves all four figures at zero.
            if(!f_cParentID.equals("000000")){
                String f_cacctcode = getCode(f_cParentID);
                big2 = AcctUtil.getCalculateDiffComp(dbService, f_cacctcode, iYear, iMonth, isTR, cRate1);
                big3 = AcctUtil.getCalculateDiffComp(dbService, f_cacctcode, iYear, iMonth, isTR, cRate2);
                // The denominator uses cAccountCode's own parent, found the same way.
                Map map_code_purch = AcctUtil.getCodeNameFuzhu(dbService, cAccountCode);
                String f_ccode_purch = IsNull(map_code_purch.get("cParentID"));
                f_ccode_purch = getCode(f_ccode_purch);
                big1 = AcctUtil.getCalculateDiffComp(dbService, f_ccode_purch, iYear, iMonth, isTR, cRate3);
                big4 = AcctUtil.getCalculateDiffComp(dbService, f_ccode_purch, iYear, iMonth, isTR, cRate4);
            }
        }
        if(cOper1.equals("1")){
            bigPre = big2.add(big3);
        }else if(cOper1.equals("2")){
            bigPre = big2.subtract(big3) ;
        }
        if(cOper2.equals("1")){
            bigMid = big1.add(big4);
        }else if(cOper2.equals("2")){
            bigMid = big1.subtract(big4) ;
        }
        // Rounding is HALF_UP at the computed scale. Example: v2 100 and v3 20 with op1 "2" give
        // 80; v1 50 and v4 10 with op2 "1" give 60; at scale 4 the index is 1.3333.
        if(bigMid.compareTo(bigNum)!=0)
            bigIndex = bigPre.divide(bigMid,oushu,BigDecimal.ROUND_HALF_UP);

        return bigIndex;
    }


    /**
     * 获取分类比率
     * @param dbSvr
     * @return
     */
    public static BigDecimal getDiffIndexSepr(DbSvr dbSvr,
                                              String cCode, String cAccountCode, String cRate1, String cOper1, String cRate2, String cRate3, String cOper2, String cRate4, String iYear, String iMonth, boolean isTR ) {
        // Computes the same ratio as getDiffIndexComp, but takes the four figures from the two
        // accounts themselves, and only when fuzhu for cCode is "n". For any other value all
        // figures stay zero, the denominator is zero and 0 is returned.
        BigDecimal bigNum = new BigDecimal(0);
        BigDecimal bigMid = bigNum;
        BigDecimal bigPre = bigNum;
        BigDecimal bigIndex = bigNum;
        BigDecimal big1 = bigNum;
        BigDecimal big2 = bigNum;
        BigDecimal big3 = bigNum;
        BigDecimal big4 = bigNum;

        DbSvr dbService;
        if (dbSvr == null) {
            dbService = DbSvr.getDbService(null);
        } else {
            dbService = dbSvr;
        }
        Map map_code = AcctUtil.getCodeNameFuzhu(dbService, cCode);
        String fuzhu = IsNull(map_code.get("fuzhu"));

        if(fuzhu.equals("n")){
            big2 = AcctUtil.getCalculate(dbService, cCode, iYear, iMonth, isTR, cRate1);
            big3 = AcctUtil.getCalculate(dbService, cCode, iYear, iMonth, isTR, cRate2);
            big1 = AcctUtil.getCalculate(dbService, cAccountCode, iYear, iMonth, isTR, cRate3);
            big4 = AcctUtil.getCalculate(dbService, cAccountCode, iYear, iMonth, isTR, cRate4);
        }

        if(cOper1.equals("1")){
            bigPre = big2.add(big3);
        }else if(cOper1.equals("2")){
            bigPre = big2.subtract(big3) ;
        }
        if(cOper2.equals("1")){
            bigMid = big1.add(big4);
        }else if(cOper2.equals("2")){
            bigMid = big1.subtract(big4) ;
        }
        String config = Prefer.get("GL_Param_QtyDecLen") != null ? Prefer.get("GL_Param_QtyDecLen") : "2";
        int qut = Integer.parseInt(config);
        config = Prefer.get("GL_Param_PriceDecLen") != null ? Prefer.get("GL_Param_PriceDecLen") : "2";
        int price = Integer.parseInt(config);
        int oushu;
        if(qut > price)
            oushu = qut+2;
        else
            oushu = price+2;
        // Scale and rounding follow getDiffIndexComp: max(quantity decimals, price decimals) + 2,
        // HALF_UP, with 0 for a zero denominator.
        if(bigMid.compareTo(bigNum)!=0)
            bigIndex = bigPre.divide(bigMid,oushu,BigDecimal.ROUND_HALF_UP);
        return bigIndex;
    }
    /**
     * 获取辅助核算的分类比率
     * @param dbSvr
     * @return
     */
    public static List<Map> getDiffIndexSeprAssist(DbSvr dbSvr,
                                              String cCode, String cAccountCode, String cRate1, String cOper1, String cRate2, String cRate3, String cOper2, String cRate4, String iYear, String iMonth, boolean isTR ) {
        // Computes the ratio per auxiliary combination: cCode's rows supply the numerator figures
        // and cAccountCode's rows the denominator figures. Each cCode row whose auxiliary GUIDs
        // all match a cAccountCode row gets the quotient under "index". The returned list is
        // cCode's list, and rows without a match carry no "index" key.
        List<Map> list = getQmNumAmtAssist(dbSvr, cCode, iYear, iMonth, isTR);
        List<Map> list2 = getQmNumAmtAssist(dbSvr, cAccountCode, iYear, iMonth, isTR);
        BigDecimal bigNum = new BigDecimal(0);
        BigDecimal bigMid = bigNum;
        BigDecimal bigPre = bigNum;
        BigDecimal bigIndex = bigNum;
        BigDecimal big1 = bigNum;
        BigDecimal big2 = bigNum;
        BigDecimal big3 = bigNum;
        BigDecimal big4 = bigNum;
        BigDecimal big5 = bigNum;
        BigDecimal big6 = bigNum;
        BigDecimal big7 = bigNum;
        BigDecimal big8 = bigNum;
        BigDecimal big9 = bigNum;
        BigDecimal big10 = bigNum;

        String config = Prefer.get("GL_Param_QtyDecLen") != null ? Prefer.get("GL_Param_QtyDecLen") : "2";
        int qut = Integer.parseInt(config);
        config = Prefer.get("GL_Param_PriceDecLen") != null ? Prefer.get("GL_Param_PriceDecLen") : "2";
        int price = Integer.parseInt(config);
        int oushu;
        if(qut > price)
            oushu = qut+2;
        else
            oushu = price+2;
        // If either list is empty or null, all matching is skipped and the first list is returned
        // as is.
        if(list != null&&list.size()>0&&list2!=null&&list2.size()>0){
            for(Map map_code:list){
                for (Map map_code2:list2){
                    if(IsNull(map_code.get("auxiliary_cCustGUID")).equals(IsNull((String)map_code2.get("auxiliary_cCustGUID")))
                            &&IsNull(map_code.get("auxiliary_cDeptGUID")).equals(IsNull((String)map_code2.get("auxiliary_cDeptGUID")))
                            &&IsNull(map_code.get("auxiliary_cEmpGUID")).equals(IsNull((String)map_code2.get("auxiliary_cEmpGUID")))
                            &&IsNull(map_code.get("auxiliary_cSupGUID")).equals(IsNull((String)map_code2.get("auxiliary_cSupGUID")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID1")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID2")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID3")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID4")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID5")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID6")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID7")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID8")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID9")))
                            &&IsNull(map_code.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)map_code2.get("auxiliary_cAccItemGUID10")))
                            &&IsNull(map_code.get("auxiliary_cMateGUID")).equals(IsNull((String)map_code2.get("auxiliary_cMateGUID")))
                            &&IsNull(map_code.get("auxiliary_cStorGUID")).equals(IsNull((String)map_code2.get("auxiliary_cStorGUID")))
                            &&IsNull(map_code.get("auxiliary_CRevenueGUID")).equals(IsNull((String)map_code2.get("auxiliary_CRevenueGUID")))
                            &&IsNull(map_code.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String)map_code2.get("auxiliary_CFuntionOutGUID")))
                            &&IsNull(map_code.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String)map_code2.get("auxiliary_CEcomomicOutGUID")))){
                        // Values come from the keys written by getQmNumAmtAssist. IsNull rather
                        // than Isnull is used, so those keys must be present with numeric values
                        // for the BigDecimal constructor.
                        big2 = new BigDecimal(IsNull(map_code.get("iInitAMT")));
                        big3 = new BigDecimal(IsNull(map_code.get("QmAMT")));
                        big4 = new BigDecimal(IsNull(map_code.get("debitAMT")));
                        big5 = new BigDecimal(IsNull(map_code.get("creditAMT")));
                        big6 = new BigDecimal(IsNull(map_code.get("netAMT")));

                        big7 = new BigDecimal(IsNull(map_code2.get("iInitAMT")));
                        big8 = new BigDecimal(IsNull(map_code2.get("QmAMT")));
                        big9 = new BigDecimal(IsNull(map_code2.get("debitAMT")));
                        big1 = new BigDecimal(IsNull(map_code2.get("creditAMT")));
                        big10 = new BigDecimal(IsNull(map_code2.get("netAMT")));

                        // getCalculateAssist takes the closing amount first and the initial amount
                        // second, which matches big3/big2 and big8/big7 here.
                        BigDecimal calc1 = getCalculateAssist(big3, big2, big4, big5, big6, cRate1);
                        BigDecimal calc2 = getCalculateAssist(big3, big2, big4, big5, big6, cRate2);
                        BigDecimal calc3 = getCalculateAssist(big8, big7, big9, big1, big10, cRate3);
                        BigDecimal calc4 = getCalculateAssist(big8, big7, big9, big1, big10, cRate4);
                        if(cOper1.equals("1")){
                            bigPre = calc1.add(calc2);
                        }else if(cOper1.equals("2")){
                            bigPre = calc1.subtract(calc2) ;
                        }
                        if(cOper2.equals("1")){
                            bigMid = calc3.add(calc4);
                        }else if(cOper2.equals("2")){
                            bigMid = calc3.subtract(calc4) ;
                        }

                        // When a row matches several denominator rows, each match overwrites
                        // "index", so the last match wins. Example: a numerator of 80 and a
                        // denominator of 60 store 1.3333 at the default scale.
                        if(bigMid.compareTo(bigNum)!=0)
                            bigIndex = bigPre.divide(bigMid,oushu,BigDecimal.ROUND_HALF_UP);
                        else
                            bigIndex = bigNum;
                        map_code.put("index", bigIndex);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Runs getQm for one full code and returns one figure by rate code: "1" initial amount, "2"
     * closing amount, "3" debit, "4" credit, "5" net. Any other code returns 0.
     */
    public static BigDecimal getCalculate(DbSvr dbSvr, String param, String iYear, String iMonth, boolean isTR,  String rate){
        BigDecimal rate_b = new BigDecimal(0);
        BigDecimal bigInit = rate_b;
        BigDecimal bigTemp = rate_b;
        BigDecimal bigDebit = rate_b;
        BigDecimal bigCredit = rate_b;
        BigDecimal netAMT = rate_b;
        BigDecimal rate_bu = rate_b;
        DbSvr dbService;
        if (dbSvr == null) {
            dbService = DbSvr.getDbService(null);
        } else {
            dbService = dbSvr;
        }
        // getQm receives param as a full code; IsNull turns each BigDecimal into its string form,
        // which is parsed again here.
        Map map = getQm(dbService, param, iYear, iMonth, isTR);
        bigTemp = new BigDecimal(IsNull(map.get("tempAMT")));
        bigInit = new BigDecimal(IsNull(map.get("iInitAMT")));
        bigDebit = new BigDecimal(IsNull(map.get("debitAMT")));
        bigCredit = new BigDecimal(IsNull(map.get("creditAMT")));
        netAMT = new BigDecimal(IsNull(map.get("netAMT")));
        if(rate.equals("1"))
            rate_bu = bigInit;
        else if(rate.equals("2"))
            rate_bu = bigTemp;
        else if(rate.equals("3"))
            rate_bu = bigDebit;
        else if(rate.equals("4"))
            rate_bu = bigCredit;
        else if(rate.equals("5"))
            rate_bu = netAMT;
        return rate_bu;
    }
    /**
     * Uses the same rate selection as getCalculate, but over getQmDiffComp, so param is an account
     * code whose full-code subtree is totalled.
     */
    public static BigDecimal getCalculateDiffComp(DbSvr dbSvr, String param, String iYear, String iMonth, boolean isTR,  String rate){
        DbSvr dbService;
        if (dbSvr == null) {
            dbService = DbSvr.getDbService(null);
        } else {
            dbService = dbSvr;
        }
        BigDecimal rate_b = new BigDecimal(0);
        BigDecimal bigInit = rate_b;
        BigDecimal bigTemp = rate_b;
        BigDecimal bigDebit = rate_b;
        BigDecimal bigCredit = rate_b;
        BigDecimal netAMT = rate_b;
        BigDecimal rate_bu = rate_b;
        Map map = getQmDiffComp(dbService, param, iYear, iMonth, isTR);
        bigTemp = new BigDecimal(IsNull(map.get("tempAMT")));
        bigInit = new BigDecimal(IsNull(map.get("iInitAMT")));
        bigDebit = new BigDecimal(IsNull(map.get("debitAMT")));
        bigCredit = new BigDecimal(IsNull(map.get("creditAMT")));
        netAMT = new BigDecimal(IsNull(map.get("netAMT")));
        if(rate.equals("1"))
            rate_bu = bigInit;
        else if(rate.equals("2"))
            rate_bu = bigTemp;
        else if(rate.equals("3"))
            rate_bu = bigDebit;
        else if(rate.equals("4"))
            rate_bu = bigCredit;
        else if(rate.equals("5"))
            rate_bu = netAMT;
        return rate_bu;
    }

    /**
     * Selects a value without running a query: "1" bigInit, "2" bigTemp, "3" bigDebit, "4"
     * bigCredit, "5" net, anything else 0. The closing amount comes first in the parameter list.
     */
    public static BigDecimal getCalculateAssist(BigDecimal bigTemp, BigDecimal bigInit, BigDecimal bigDebit, BigDecimal bigCredit, BigDecimal net, String rate){
        BigDecimal rate_b = new BigDecimal(0);
        if(rate.equals("1"))
            rate_b = bigInit;
        else if(rate.equals("2"))
            rate_b = bigTemp;
        else if(rate.equals("3"))
            rate_b = bigDebit;
        else if(rate.equals("4"))
            rate_b = bigCredit;
        else if(rate.equals("5"))
            rate_b =net;
        return rate_b;
    }

    /***
     *
     * @param dbSvr
     * @param isLast
     * @param acctCode
     * @param acctName
     * @param acctTypename
     * @param sql 为空时使用预置的损益科目查询
     * @return
     */
    public static List<Map> getPlptQeryList(DbSvr dbSvr, boolean isLast, String acctCode, String acctName,String acctTypename,String sql){
        // Builds the list shown for profit-and-loss transfer rows. Rows are merged by id, then
        // each row's profacct fields are filled from the caller's account or from the account
        // stored in cDefine1. acctCode must be non-null, since equals is called on it.
        List<Map> list = new ArrayList<Map>();
        List<Map> listAll;
        // With no SQL, the leaf preset query is used. When acctCode is set and isLast is false,
        // the non-leaf preset replaces it and the leaf result is discarded.
        if (IsNull(sql).equals("")) {
            listAll = dbSvr.queryForList("finance_gl_autotrans_plpt.sunyi_leaf", new Object[]{});
            if(!acctCode.equals("")&&!isLast){
                listAll = dbSvr.queryForList("finance_gl_autotrans_plpt.sunyi_notleaf", new Object[]{});
            }

        } else {
            listAll = dbSvr.getListResult(sql, new Object[]{});
        }


        // LinkedHashMap keeps the order in which ids first appear, so the output follows the query
        // order of first occurrences.
        Map map_query = new LinkedHashMap();
        if (listAll != null && listAll.size() > 0) {
            Map map_all = null;
            Map mapContainsKey = new HashMap();
            StringBuffer stringBuffer = new StringBuffer();
            String id = "";
            String f_cType = "";
            for (Iterator iterator = listAll.iterator(); iterator.hasNext(); ) {
                map_all = (Map) iterator.next();
                id = IsNull(map_all.get("id"));
                f_cType = IsNull(map_all.get("type"));
                mapContainsKey = (Map) map_query.get(id);
                if (mapContainsKey == null || mapContainsKey.isEmpty())
                    map_query.put(id, map_all);
                else {
                    // A repeated id keeps its first row and prepends the new type: rows id A type
                    // X and then id A type Y give one row of type "Y_X".
                    String existType = IsNull(mapContainsKey.get("type"));
                    stringBuffer.delete(0, stringBuffer.length());
                    stringBuffer.append(f_cType).append("_").append(existType);
                    mapContainsKey.put("type", stringBuffer.toString());
                    map_query.put(id, mapContainsKey);
                }
            }
        }

        if(map_query != null && !map_query.isEmpty()){
            Map innerMap = new LinkedHashMap();
            String code = "";
            String effect = "";
            String checked = "";
            for(Iterator ite = map_query.keySet().iterator();ite.hasNext();){
                code = ite.next()+"";
                // The row id is looked up as GL_TranferVoucherExc.cAcctGUID; a non-empty result is
                // used below as an account code.
                effect = AcctUtil.getProactId(code);
                innerMap = (Map) map_query.get(code);
                checked = IsNull(innerMap.get("checked"));
                //当前选中且未设置
                if(checked.equals("1")&&!acctCode.equals("")&&isLast){
                    // A checked row gets the caller's account only at the last level (isLast) with
                    // acctCode set.
                    innerMap.put("profacctcode", acctCode);
                    innerMap.put("profacctname", acctName);
                    innerMap.put("profaccttype", acctTypename);
                }
                // At non-last levels a stored cDefine1 account overrides, shown as code*name,types
                // with its own name and types. With no acctCode, every row is reset to unchecked.
                if(!acctCode.equals("")){
                    if(!isLast&&!effect.equals("")){
                        innerMap.put("profacctcode", getCodeNameItem(effect));
                        innerMap.put("profacctname", getNameBycode(effect));
                        innerMap.put("profaccttype", getItemTypeNameBycode(effect));
                    }
                }else{
                    innerMap.put("checked", "0");
                }
                list.add(innerMap);
            }
        }

        return list;
    }


    /*
    * 每日结账：查询出所有科目
    * 初始化按钮：查询科目+科目指定专项的科目
    *
    * */
    public static List<Map> getPlptFreshList(DbSvr dbSvr, boolean isMonth, String acctCode, String acctName,String acctTypename,String sql,String flag,String accountfullstrs){
        // Uses the same merge-by-id and fill logic as getPlptQeryList, but the SQL must be
        // supplied, and the daily (non-isMonth) path applies extra rules driven by flag and
        // accountfullstrs.
        List<Map> list = new ArrayList<Map>();
        List<Map> listAll;

        // sql runs with no parameters; the builder reads the id, type and checked columns of each
        // row.
        listAll = dbSvr.getListResult(sql, new Object[]{});


        Map map_query = new LinkedHashMap();
        if (listAll != null && listAll.size() > 0) {
            Map map_all = null;
            Map mapContainsKey = new HashMap();
            StringBuffer stringBuffer = new StringBuffer();
            String id = "";
            String f_cType = "";
            for (Iterator iterator = listAll.iterator(); iterator.hasNext(); ) {
                map_all = (Map) iterator.next();
                id = IsNull(map_all.get("id"));
                f_cType = IsNull(map_all.get("type"));
                mapContainsKey = (Map) map_query.get(id);
                if (mapContainsKey == null || mapContainsKey.isEmpty())
                    map_query.put(id, map_all);
                else {
                    String existType = IsNull(mapContainsKey.get("type"));
                    stringBuffer.delete(0, stringBuffer.length());
                    stringBuffer.append(f_cType).append("_").append(existType);
                    mapContainsKey.put("type", stringBuffer.toString());
                    map_query.put(id, mapContainsKey);
                }
            }
        }

        if(map_query != null && !map_query.isEmpty()){
            Map innerMap = new LinkedHashMap();
            String code = "";
            String effect = "";
            String checked = "";
            for(Iterator ite = map_query.keySet().iterator();ite.hasNext();){
                code = ite.next()+"";
                effect = AcctUtil.getProactId(code);
                innerMap = (Map) map_query.get(code);
                checked = IsNull(innerMap.get("checked"));


                //当前选中且专项设置了汇兑损益
                if(checked.equals("1")&&!acctCode.equals("")&&isMonth){
                    // For month processing, a checked row takes the caller's account when acctCode
                    // is set.
                    innerMap.put("profacctcode", acctCode);
                    innerMap.put("profacctname", acctName);
                    innerMap.put("profaccttype", acctTypename);
                }
                if(!acctCode.equals("")){
                    if(!isMonth){
                        //每日结账的默认选中
                        if(flag.equals("1")){
                            // With flag "1", every row on the daily path is unchecked; otherwise
                            // the row's checked value is kept.
                            innerMap.put("checked", "0");
                        }
                        if(!effect.equals("")){
                            //勾选了币别科目的科目必须出现在页面
                            if(accountfullstrs.indexOf(effect)>=0){
                                // A row's stored account is shown only when its code occurs in
                                // accountfullstrs. indexOf is a substring test, so code 1001 also
                                // matches inside 10011.
                                innerMap.put("profacctcode", getCodeNameItem(effect));
                                innerMap.put("profacctname", getNameBycode(effect));
                                innerMap.put("profaccttype", getItemTypeNameBycode(effect));
                                //设置了币别
                                if(!IsNull(innerMap.get("checked")).equals("1")){
                                    innerMap.put("checked", "0");
                                }
                            }else{
                                // A stored account not found in accountfullstrs blanks all three
                                // display fields.
                                innerMap.put("profacctcode", "");
                                innerMap.put("profacctname", "");
                                innerMap.put("profaccttype", "");
                            }
                        }
                    }
                }
                list.add(innerMap);
            }
        }

        return list;
    }
    /**
     * 弹出对话框
     * @param form
     */
    public static void formReturn(AbstractForm form, String msg) {
        // Sends a JavaScript command that hides the layout named 'pbar' and then shows msg in an
        // alert; msg is placed inside single quotes as is.
        StringBuffer buffer = new StringBuffer();
        buffer.append("PT.hideLayout('pbar');").append("alert('").append(msg).append("')");
        JsCommand command = new JsCommand();
        command.addCommandSentence(buffer.toString());
        form.sendCommand(command);

    }

    /**
     * Detail counterpart of getQmNumAmtAssist that uses the Detail queries. The merging is the
     * same, but the creditNum rule differs for the credit-side direction. getFuzhuDetail consumes
     * its rows, including the code and name columns of each auxiliary item.
     */
    public static List<Map> getAcctQmNumAmtAssistDetail(DbSvr dbSvr, String f_CFULLCODE, String iYear, String iMonth, boolean isTR) {
        //判断f_cfullcode是否包含辅助核算
        List<Map> list = new ArrayList<Map>();
        List<Map> assistList = new ArrayList<Map>();
        BigDecimal bigNum = new BigDecimal(0);
        //1。基础的辅助
        list=dbSvr.queryForList("finance_gl_autotrans_plmonth.queryAcctAssistDetail", new Object[]{iYear, iMonth, f_CFULLCODE});
        if(isTR){
            BigDecimal bg_iDebitAMT1=bigNum;
            BigDecimal bg_iCreditAMT1 = bigNum;
            BigDecimal bg_iDebitQTY1 = bigNum;
            BigDecimal bg_iCreditQTY1=bigNum;
            BigDecimal bg_iInitAMT1 = bigNum;
            BigDecimal bg_iInitQty1 = bigNum;
            BigDecimal bg_iDebitAMT = bigNum;
            BigDecimal bg_iCreditAMT = bigNum;
            BigDecimal bg_iDebitQTY = bigNum;
            BigDecimal bg_iCreditQTY=bigNum;
            BigDecimal bg_iInitAMT = bigNum;
            BigDecimal bg_iInitQty = bigNum;
            //2。查多辅助的核算
            List<Map> quchuList=dbSvr.queryForList("finance_gl_autotrans_plmonth.queryAcctAssistVoucherNotInDetail", new Object[]{iYear,iMonth, f_CFULLCODE});
            Set<Map> assistSet = new HashSet<Map>();
            // Rows are merged exactly as in getQmNumAmtAssist: all nineteen auxiliary GUIDs must
            // agree, amounts and quantities are summed into the base row, and unmatched
            // second-query rows are appended at the end.
            if(list!=null&&list.size()>0&&quchuList!=null&&quchuList.size()>0){
                for (Map assistMap:list){
                    for(Map dutiMap:quchuList){
                        if(IsNull(assistMap.get("auxiliary_cCustGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cCustGUID")))
                                &&IsNull(assistMap.get("auxiliary_cDeptGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cDeptGUID")))
                                &&IsNull(assistMap.get("auxiliary_cEmpGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cEmpGUID")))
                                &&IsNull(assistMap.get("auxiliary_cSupGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cSupGUID")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID1")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID2")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID3")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID4")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID5")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID6")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID7")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID8")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID9")))
                                &&IsNull(assistMap.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)dutiMap.get("auxiliary_cAccItemGUID10")))
                                &&IsNull(assistMap.get("auxiliary_cMateGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cMateGUID")))
                                &&IsNull(assistMap.get("auxiliary_cStorGUID")).equals(IsNull((String)dutiMap.get("auxiliary_cStorGUID")))
                                &&IsNull(assistMap.get("auxiliary_CRevenueGUID")).equals(IsNull((String)dutiMap.get("auxiliary_CRevenueGUID")))
                                &&IsNull(assistMap.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String)dutiMap.get("auxiliary_CFuntionOutGUID")))
                                &&IsNull(assistMap.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String)dutiMap.get("auxiliary_CEcomomicOutGUID")))){
                            BigDecimal bg_iDebitAMT2=new BigDecimal(Isnull(assistMap.get("iDebitAMT")));
                            BigDecimal bg_iCreditAMT2=new BigDecimal(Isnull(assistMap.get("iCreditAMT")));
                            BigDecimal bg_iDebitQTY2=new BigDecimal(Isnull(assistMap.get("iDebitQTY")));
                            BigDecimal bg_iCreditQTY2=new BigDecimal(Isnull(assistMap.get("iCreditQTY")));
                            BigDecimal bg_iDebitAMT3=new BigDecimal(Isnull(dutiMap.get("iDebitAMT")));
                            BigDecimal bg_iCreditAMT3 = new BigDecimal(Isnull(dutiMap.get("iCreditAMT")));
                            BigDecimal bg_iDebitQTY3 = new BigDecimal(Isnull(dutiMap.get("iDebitQTY")));
                            BigDecimal bg_iCreditQTY3 = new BigDecimal(Isnull(dutiMap.get("iCreditQTY")));
                            BigDecimal bg_iDebitAMT4=bg_iDebitAMT2.add(bg_iDebitAMT3);
                            BigDecimal bg_iCreditAMT4=bg_iCreditAMT2.add(bg_iCreditAMT3);
                            BigDecimal bg_iDebitQTY4=bg_iDebitQTY2.add(bg_iDebitQTY3);
                            BigDecimal bg_iCreditQTY4=bg_iCreditQTY2.add(bg_iCreditQTY3);
                            assistMap.put("iDebitAMT", bg_iDebitAMT4);
                            assistMap.put("iCreditAMT",bg_iCreditAMT4);
                            assistMap.put("iDebitQTY", bg_iDebitQTY4);
                            assistMap.put("iCreditQTY",bg_iCreditQTY4);
                            assistSet.add(dutiMap);
                        }
                    }
                    assistList.add(assistMap);
                }
                for(Map dutiMap:quchuList){
                    if(assistSet.add(dutiMap))
                        assistList.add(dutiMap);
                }
            }else{
                if(list==null||list.size()==0)
                    assistList=quchuList;
                if(quchuList==null||quchuList.size()==0)
                    assistList=list;
            }


        }else {
            assistList=list;
        }
        // For each row, the quantity and amount closings use the row's iBalanceDir, with missing
        // values read as "0".
        if (assistList != null&&assistList.size()>0) {
            BigDecimal bigqs = bigNum;
            BigDecimal bigs = bigNum;
            BigDecimal bigQmAmt = bigNum;
            BigDecimal bigQmNum = bigNum;
            BigDecimal bigq = bigNum;
            BigDecimal bigacctbookQm_qty = bigNum;
            BigDecimal bigacctbookQm_qty_credits = bigNum;
            BigDecimal bigcreditnum =bigNum;
            BigDecimal bignetAMT=bigNum;
            BigDecimal bigi =bigNum;
            BigDecimal bigacctbookQm_amt=bigNum;
            BigDecimal bigacctBookDebitAMT=bigNum;
            BigDecimal bigacctBookCreditAMT = bigNum;
            String f_cBalanceDir = "";
            for (Map map_Assist:assistList) {
                bigqs = new BigDecimal(Isnull(map_Assist.get("iInitQty")));
                bigacctbookQm_qty = new BigDecimal(
                        Isnull(map_Assist.get("iDebitQTY")));
                bigacctbookQm_qty_credits = new BigDecimal(
                        Isnull(map_Assist.get("iCreditQTY")));
                bigq = new BigDecimal(Isnull(map_Assist.get("iInitAMT")));
                f_cBalanceDir = IsNull(map_Assist
                        .get("iBalanceDir"));
                bigacctBookDebitAMT = new BigDecimal(
                        Isnull(map_Assist.get("iDebitAMT")));
                bigacctBookCreditAMT = new BigDecimal(
                        Isnull(map_Assist.get("iCreditAMT")));
                // Direction "1" reports creditNum only for a negative closing quantity, as its
                // magnitude: initial 2, debit 1, credit 5 give QmNum −2 and creditNum 2.
                if (f_cBalanceDir.equals("1")) {
                    bigQmNum = bigqs.add(bigacctbookQm_qty).subtract(
                            bigacctbookQm_qty_credits);
                    if(bigQmNum.compareTo(bigNum)<0)
                        bigcreditnum = bigQmNum.negate();
                    bigQmAmt = bigq.add(bigacctBookDebitAMT).subtract(
                            bigacctBookCreditAMT);
                    bignetAMT=bigacctBookDebitAMT.subtract(bigacctBookCreditAMT);

                } else {
                    bigQmNum = bigqs.add(bigacctbookQm_qty_credits).subtract(
                            bigacctbookQm_qty);
                    // For other directions, creditNum is set only for a positive closing quantity,
                    // whereas getQmNumAmtAssist copies it whatever its sign; a zero or negative
                    // quantity leaves creditNum at 0.
                    if(bigQmNum.compareTo(bigNum)>0)
                        bigcreditnum = bigQmNum;
                    bigQmAmt = bigq.add(bigacctBookCreditAMT).subtract(
                            bigacctBookDebitAMT);
                    bignetAMT=bigacctBookCreditAMT.subtract(bigacctBookDebitAMT);
                }
                map_Assist.put("creditNum", bigcreditnum);
                map_Assist.put("QmNum", bigQmNum);
                map_Assist.put("QmAMT", bigQmAmt);
                map_Assist.put("iInitAMT", bigq);
                map_Assist.put("debitAMT", bigacctBookDebitAMT);
                map_Assist.put("creditAMT", bigacctBookCreditAMT);
                map_Assist.put("netAMT", bignetAMT);
                // Resets every accumulator, most importantly creditNum, which each branch sets
                // only conditionally.
                bigi =bigNum;
                bigacctbookQm_amt=bigNum;
                bigacctBookDebitAMT=bigNum;
                bigacctBookCreditAMT = bigNum;
                bigq=bigNum;
                bigacctbookQm_qty=bigNum;
                bignetAMT=bigNum;
                bigacctbookQm_qty_credits = bigNum;
                bigQmAmt = bigNum;
                bigqs = bigNum;
                bigs = bigNum;
                bigQmNum = bigNum;
                bigcreditnum = bigNum;
                f_cBalanceDir = "";
            }

        }
        return assistList;
    }


    /***
     * 获得对账表中辅助核算类型，参数是 auxiliary_cCustGUID 这样的字段名
     * @param dbSvr
     * @param f
     * @return
     */
    public static String getItemTypeName(DbSvr dbSvr, String f){

        // Maps an auxiliary column name to a display label by substring tests in order. Dept,
        // customer, employee and supplier give fixed labels; the other kinds read the active
        // GL_AcctItemType name through getFzName. "auxiliary_cAccItemGUID10" also contains
        // "cAccItemGUID1", so the first item branch requires no "0" in the name, and that name
        // falls through to the GUID10 branch. The last three kinds are matched case-insensitively,
        // and an unknown name gives "".
        if(f.indexOf("cDept")>=0)
            return "部门";
        else if(f.indexOf("cCust")>=0)
            return "客户";
        else if(f.indexOf("cEmp")>=0)
            return "职员";
        else if(f.indexOf("cSup")>=0)
            return "供应商";
        else if(f.indexOf("cCust")>=0)
            return "客户";
        else if(f.indexOf("cAccItemGUID1")>=0&&f.indexOf("0")==-1)
            return getFzName(dbSvr,"cAccItemGUID1");
        else if(f.indexOf("cAccItemGUID2")>=0)
            return getFzName(dbSvr,"cAccItemGUID2");
        else if(f.indexOf("cAccItemGUID3")>=0)
            return getFzName(dbSvr,"cAccItemGUID3");
        else if(f.indexOf("cAccItemGUID4")>=0)
            return getFzName(dbSvr,"cAccItemGUID4");
        else if(f.indexOf("cAccItemGUID5")>=0)
            return getFzName(dbSvr,"cAccItemGUID5");
        else if(f.indexOf("cAccItemGUID6")>=0)
            return getFzName(dbSvr,"cAccItemGUID6");
        else if(f.indexOf("cAccItemGUID7")>=0)
            return getFzName(dbSvr,"cAccItemGUID7");
        else if(f.indexOf("cAccItemGUID8")>=0)
            return getFzName(dbSvr,"cAccItemGUID8");
        else if(f.indexOf("cAccItemGUID9")>=0)
            return getFzName(dbSvr,"cAccItemGUID9");
        else if(f.indexOf("cAccItemGUID10")>=0&&f.indexOf("0")>=0)
            return getFzName(dbSvr,"cAccItemGUID10");
        else if(f.indexOf("cMateGUID")>=0)
            return getFzName(dbSvr,"cMateGUID");
        else if(f.indexOf("cStorGUID")>=0)
            return getFzName(dbSvr,"cStorGUID");
        else if(f.toLowerCase().indexOf("cRevenueGUID".toLowerCase())>=0)
            return getFzName(dbSvr,"cRevenueGUID");
        else if(f.toLowerCase().indexOf("cFuntionOutGUID".toLowerCase())>=0)
            return getFzName(dbSvr,"cFuntionOutGUID");
        else if(f.toLowerCase().indexOf("cEcomomicOutGUID".toLowerCase())>=0)
            return getFzName(dbSvr,"cEcomomicOutGUID");
        else return "";
    }
    public static String getFzName(DbSvr dbSvr,String idFieldName){

        // Returns the active item type's name for the id field in upper case, or "" when there is
        // none.
        return IsNull(dbSvr.getStringResult("select cName from GL_AcctItemType where iStatus=1 and cIDFieldName=?",new Object[]{idFieldName})).toUpperCase();
    }



    /***
     * 获取对应的明细对象
     * @param dbSvr
     * @param cAccountCode
     * @param iYear
     * @param iMonth
     * @param isTR
     * @return
     */
    public static Map<String,Map> getFuzhuDetail(DbSvr dbSvr, String cAccountCode,String iYear, String iMonth, boolean isTR){
        // Returns a map from a key built of the account code plus its non-empty auxiliary GUIDs to
        // that combination's detail row. Each row is enriched with cFuzhu (type labels),
        // cFuzhuCode and cFuzhuName. cAccountCode is a comma-separated list; null or empty gives
        // an empty map.
        Map<String,Map> finalMap = new HashMap();
        if (cAccountCode !=null &&cAccountCode.length()>0){
            // Codes are processed in turn; the buffers and auxiliary strings are declared once and
            // cleared for every row.
            String[] accounts = cAccountCode.split(",");
            List<Map> map_ASSIST = new ArrayList<Map>();
                StringBuffer sb = new StringBuffer();
                StringBuffer s1 = new StringBuffer();
                StringBuffer s2 = new StringBuffer();
                StringBuffer s_cFuzhu = new StringBuffer();
                String auxiliary_cCustGUID = "";
                String auxiliary_cDeptGUID = "";
                String auxiliary_cEmpGUID = "";
                String auxiliary_cSupGUID = "";
                String auxiliary_cAccItemGUID1 = "";
                String auxiliary_cAccItemGUID2 = "";
                String auxiliary_cAccItemGUID3 = "";
                String auxiliary_cAccItemGUID4 = "";
                String auxiliary_cAccItemGUID5 = "";
                String auxiliary_cAccItemGUID6 = "";
                String auxiliary_cAccItemGUID7 = "";
                String auxiliary_cAccItemGUID8 = "";
                String auxiliary_cAccItemGUID9 = "";
                String auxiliary_cAccItemGUID10 = "";
                String auxiliary_cMateGUID = "";
                String auxiliary_cStorGUID = "";
                String auxiliary_CRevenueGUID = "";
                String auxiliary_CFuntionOutGUID = "";
                String auxiliary_CEcomomicOutGUID = "";
                for (String code:accounts){
                    // Rows come from getAcctQmNumAmtAssistDetail, so each already carries the
                    // closing figures; this loop only adds labels and keys.
                    map_ASSIST = getAcctQmNumAmtAssistDetail(dbSvr, code, iYear, iMonth, isTR);
                    if(map_ASSIST != null && map_ASSIST.size() > 0){
                        for (Map map_code:map_ASSIST){
                            // Clearing the four shared buffers first keeps one row's parts out of
                            // the next.
                            sb.delete(0, sb.length());
                            s_cFuzhu.delete(0, s_cFuzhu.length());
                            s1.delete(0, s1.length());
                            s2.delete(0, s2.length());
                            auxiliary_cCustGUID = IsNull(map_code
                                    .get("auxiliary_cCustGUID"));
                            auxiliary_cDeptGUID = IsNull(map_code
                                    .get("auxiliary_cDeptGUID"));
                            auxiliary_cEmpGUID = IsNull(map_code
                                    .get("auxiliary_cEmpGUID"));
                            auxiliary_cSupGUID = IsNull(map_code
                                    .get("auxiliary_cSupGUID"));
                            auxiliary_cAccItemGUID1 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID1"));
                            auxiliary_cAccItemGUID2 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID2"));
                            auxiliary_cAccItemGUID3 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID3"));
                            auxiliary_cAccItemGUID4 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID4"));
                            auxiliary_cAccItemGUID5 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID5"));
                            auxiliary_cAccItemGUID6 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID6"));
                            auxiliary_cAccItemGUID7 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID7"));
                            auxiliary_cAccItemGUID8 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID8"));
                            auxiliary_cAccItemGUID9 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID9"));
                            auxiliary_cAccItemGUID10 = IsNull(map_code
                                    .get("auxiliary_cAccItemGUID10"));
                            auxiliary_cMateGUID = IsNull(map_code
                                    .get("auxiliary_cMateGUID"));
                            auxiliary_cStorGUID = IsNull(map_code
                                    .get("auxiliary_cStorGUID"));
                            auxiliary_CRevenueGUID = IsNull(map_code
                                    .get("auxiliary_CRevenueGUID"));
                            auxiliary_CFuntionOutGUID = IsNull(map_code
                                    .get("auxiliary_CFuntionOutGUID"));
                            auxiliary_CEcomomicOutGUID = IsNull(map_code
                                    .get("auxiliary_CEcomomicOutGUID"));
                            // The key is the code followed by the non-empty GUIDs in a fixed order
                            // with no separator. Example: code 6601 with dept GUID d1 and employee
                            // GUID e1 gives "6601d1e1", with labels from getItemTypeName and
                            // matching comma lists of item codes and names. When two rows produce
                            // the same key, only the later one stays in the result.
                            sb.append(code);
                            if(!auxiliary_cCustGUID.equals("")){
                                sb.append(
                                        auxiliary_cCustGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cCustGUID")).append(",");
                                s1.append(IsNull(map_code.get("cCustCode"))).append(",");
                                s2.append(IsNull(map_code.get("cCustName"))).append(",");
                            }
                            if(!auxiliary_cDeptGUID.equals("")){
                                sb.append(auxiliary_cDeptGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cDeptGUID")).append(",");
                                s1.append(IsNull(map_code.get("cDeptCode"))).append(",");
                                s2.append(IsNull(map_code.get("cDeptName"))).append(",");
                            }
                            if(!auxiliary_cEmpGUID.equals("")){
                                sb.append(auxiliary_cEmpGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cEmpGUID")).append(",");
                                s1.append(IsNull(map_code.get("cEmpCode"))).append(",");
                                s2.append(IsNull(map_code.get("cEmpName"))).append(",");
                            }
                            if(!auxiliary_cSupGUID.equals("")){
                                sb.append(auxiliary_cSupGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cSupGUID")).append(",");
                                s1.append(IsNull(map_code.get("cSupCode"))).append(",");
                                s2.append(IsNull(map_code.get("cSupName"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID1.equals("")){
                                sb.append(auxiliary_cAccItemGUID1);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID1")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode1"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName1"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID2.equals("")){
                                sb.append(auxiliary_cAccItemGUID2);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID2")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode2"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName2"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID3.equals("")){
                                sb.append(auxiliary_cAccItemGUID3);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID3")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode3"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName3"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID4.equals("")){
                                sb.append(auxiliary_cAccItemGUID4);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID4")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode4"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName4"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID5.equals("")){
                                sb.append(auxiliary_cAccItemGUID5);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID5")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode5"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName5"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID6.equals("")){
                                sb.append(auxiliary_cAccItemGUID6);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID6")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode6"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName6"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID7.equals("")){
                                sb.append(auxiliary_cAccItemGUID7);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID7")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode7"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName7"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID8.equals("")){
                                sb.append(auxiliary_cAccItemGUID8);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID8")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode8"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName8"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID9.equals("")){
                                sb.append(auxiliary_cAccItemGUID9);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID9")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode9"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName9"))).append(",");
                            }
                            if(!auxiliary_cAccItemGUID10.equals("")){
                                sb.append(auxiliary_cAccItemGUID10);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cAccItemGUID10")).append(",");
                                s1.append(IsNull(map_code.get("cAccItemCode10"))).append(",");
                                s2.append(IsNull(map_code.get("cAccItemName10"))).append(",");
                            }
                            if(!auxiliary_cMateGUID.equals("")){
                                sb.append(auxiliary_cMateGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cMateGUID")).append(",");
                                s1.append(IsNull(map_code.get("cMateCode"))).append(",");
                                s2.append(IsNull(map_code.get("cMateName"))).append(",");
                            }
                            if(!auxiliary_cStorGUID.equals("")){
                                sb.append(auxiliary_cStorGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_cStorGUID")).append(",");
                                s1.append(IsNull(map_code.get("cStorCode"))).append(",");
                                s2.append(IsNull(map_code.get("cStorName"))).append(",");
                            }
                            if(!auxiliary_CRevenueGUID.equals("")){
                                sb.append(auxiliary_CRevenueGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_CRevenueGUID")).append(",");
                                s1.append(IsNull(map_code.get("CRevenueCode"))).append(",");
                                s2.append(IsNull(map_code.get("CRevenueName"))).append(",");
                            }
                            if(!auxiliary_CFuntionOutGUID.equals("")){
                                sb.append(auxiliary_CFuntionOutGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_CFuntionOutGUID")).append(",");
                                s1.append(IsNull(map_code.get("CFuntionOutCode"))).append(",");
                                s2.append(IsNull(map_code.get("CFuntionOutName"))).append(",");
                            }
                            if(!auxiliary_CEcomomicOutGUID.equals("")){
                                sb.append(auxiliary_CEcomomicOutGUID);
                                s_cFuzhu.append(
                                        getItemTypeName(dbSvr,"auxiliary_CEcomomicOutGUID")).append(",");
                                s1.append(IsNull(map_code.get("CEcomomicOutCode"))).append(",");
                                s2.append(IsNull(map_code.get("CEcomomicOutName"))).append(",");
                            }
                            // Each list drops its trailing comma with substring(0, length − 1), so
                            // every row must carry at least one non-empty auxiliary GUID; an empty
                            // buffer makes substring throw StringIndexOutOfBoundsException.
                            map_code.put("cFuzhu", s_cFuzhu.toString().substring(0,s_cFuzhu.length()-1));
                            map_code.put("cFuzhuCode", s1.toString().substring(0,s1.length()-1));
                            map_code.put("cFuzhuName", s2.toString().substring(0,s2.length()-1));
                            finalMap.put(sb.toString(),map_code);
                        }
                    }
                }
            }
        return finalMap;
    }


    /**
     * Returns a trimmed string, mapping null and the text "null" in any case to "": " NULL " and
     * null give "", while " 12 " gives "12". It is used for comparisons and for string columns.
     */
    public static String IsNull(Object o) {
        if (o == null) {
            return "";
        }
        if (o.toString().trim().equalsIgnoreCase("null")) {
            return "";
        } else {
            return o.toString().trim();
        }
    }

    /**
     * Same normalisation as IsNull, but null and "null" become "0", so the result can go straight
     * into new BigDecimal for missing numeric columns.
     */
    public static String Isnull(Object o) {
        if (o == null) {
            return "0";
        }
        if (o.toString().trim().equalsIgnoreCase("null")) {
            return "0";
        } else {
            return o.toString().trim();
        }
    }

    /**
     * When the bus value pldetail is "1", shows the alert and then asks the top window's mainUI to
     * close the tab named by window.name. Otherwise it falls back to formReturn, which hides the
     * 'pbar' layout before the alert.
     */
    public static void sendMessageByAction(DataMsgBus dataMsgBus,String textMessage){

        if(IsNull(dataMsgBus
                .getString("pldetail")).equals("1")){
            // The message is placed between single quotes in the script as is, the same way
            // formReturn builds its alert.
            JsCommand command = new JsCommand();
            StringBuffer buffer = new StringBuffer();
            buffer.append("alert('").append(textMessage).append("');top.mainUI.closeTab(window.name);");
            command.addCommandSentence(buffer.toString());
            dataMsgBus.getForm().sendCommand(command);
        }else{
            formReturn(dataMsgBus.getForm(), textMessage);
        }
    }
    /**
     * For each field-to-value pair, loads the user's allowed value list for that item field from
     * pl_data_set once and reports values outside it. The result maps the item type name to the
     * rejected value, and a field with no data-set record imposes no limit. cGUID is bound as
     * cUser.
     */
    public static Map checkAcctItemDataRight(String cGUID, Map paramsAndCompareValue){
        DbSvr dbSvr = DbSvr.getDbService(null);
        Map<String,String> data_set = new HashMap<String, String>();
        Map<String,String> paramsAndCheckValue = new HashMap<String, String>();
        for (Iterator iter2 = paramsAndCompareValue.entrySet().iterator(); iter2.hasNext();) {
            Map.Entry entry = (Map.Entry) iter2.next();
            String field = (String) entry.getKey();//idFeildName
            // data_set caches results per field: "" means no record was found and the field is
            // skipped, and null means not yet loaded. The item type name is cached under field +
            // "_name".
            if("".equals(data_set.get(field))){
                continue;
            }else if(data_set.get(field)==null){
                //idFieldName非空，获取数据明细
                Map dataset_right = dbSvr.getOneRecorder("select dataSet.cDataValues, ait.cName from pl_data_set dataSet join GL_AcctItemType ait on ait.cIDFieldName=dataSet.cDataItem where cDataItem=? and cUser=?", new Object[]{field, cGUID});
                // With no record, "" is cached so later pairs for the same field skip the query.
                if(dataset_right==null){
                    //对应的明细为空
                    data_set.put(field,"");
                    continue;
                }
                // cDataValues and cName must be non-null here, since toString is called on both.
                String values=dataset_right.get("cDataValues").toString();
                String name=dataset_right.get("cName").toString();
                data_set.put(field,values);
                data_set.put(field+"_name",name);
            }
            // The value must equal one entry of the stored list of quoted values ('a','b').
            if(!isSubcode(data_set.get(field).toString().replace("'", ""), (String) entry.getValue())){
                //有明细，但不存在<idFeildName,idFeildCode>
                paramsAndCheckValue.put(data_set.get(field+"_name"),(String) entry.getValue());
            }
        }
        // Example: a stored list "'d1','d2'" with value "d3" gives {name: "d3"}, while the value
        // "d2" adds nothing.
        return paramsAndCheckValue;
    }

    /**
     * 从map的list中提取出需要的值
     * @param resultList
     * @param filed
     * @return
     */
    public static List extractListMap(List<Map> resultList,String filed){
        // Returns the value of one key from each map, in order, keeping nulls for maps that lack
        // it; resultList must not be null.
        List extractedList = new ArrayList();
        for(Map extractedMap : resultList){
            extractedList.add(extractedMap.get(filed));
        }
        return extractedList;
    }

}
