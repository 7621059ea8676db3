/*
 * Builds the account drop-down for the auxiliary detail ledger from account lines and their
 * auxiliary item types. getOptions runs getAssitAcctList, which rebuilds all instance state and
 * then calls, in order, getAcctItem (groups item types per full account code and lists those
 * accounts), getAccts (narrows each parent code's item set by intersection) and childAcctCount
 * (lists a parent only when every leaf below it kept a shared item). Each parent that passes has
 * its common item-type keys stored in the session map "acctItemMap". The instance fields carry
 * data between these steps, so they work only in that order.
 */
package com.meltavan.u3.finance.gl.acctbook.assistmxz;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 科目下拉列表取数器
 */
public class AssitAcctListGetter implements ValueInf, SelectOptionGetter {
    /** 无效的辅助科目列表 */
    private List<String> noExistAcctList;

    /** 科目与辅助项目集合的映射 <String, Set>(科目编码,辅助项目主键集合) */
    private Map<String, Set> rsMap;
    /** 科目与子科目个数的映射Map<String, Integer>(科目编码,子科目个数) */
    private Map<String, Integer> childAssitAcctNumMap;

    /** 科目下拉列表数据集 */
    private List<Map> acctRs;
    
    /**
     * No configuration is read; the getter takes its options from the bus alone.
     */
    @Override
    public void setValue(String name, String value) {
        //不做处理
    }

    /**
     * 科目下拉列表取数方法
     * 
     * @param form 窗体对象
     * @param bus 数据
     */
    public void getAssitAcctList(AbstractForm form, DataMsgBus bus) {
        // Every call starts from fresh collections, so accounts, counts and rejected codes from an
        // earlier request cannot carry into this one.
        noExistAcctList = new ArrayList<String>();
        rsMap = new HashMap<String, Set>();
        childAssitAcctNumMap = new HashMap<String, Integer>();
        //是否显示禁用科目
        if("true".equals(bus.getString("xsjykm"))){
            // Used as the upper bound on iStatus in both queries while the lower bound stays 1, so
            // "2" also admits status-2 accounts, which the xsjykm flag ties to showing disabled
            // ones.
            showForbidden = "2";
        } else {
            showForbidden = "1";
        }
        acctRs = new ArrayList<Map>();
        // The query yields one row per account line, so an account with three item types returns
        // three rows that share one cFullCode.
        String sql = "select at.cCode,at.cName,at.cFullCode,al.cAcctItemTypeGUID from gl_accountline al left join gl_account at"
        		+" on al.cAcctGUID=at.cGUID where at.iStatus>=" + "1" + " and at.iStatus<=" + showForbidden + " order by at.cCode";
        DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
        // getAcctItem fills acctRs with the accounts found directly, getAccts reduces their parent
        // codes, and childAcctCount appends the parents that pass.
        Map<String, Set> map = getAcctItem(dbSvr.getListResult(sql, new Object[0]));
        getAccts(map);
        //查当前科目的下级科目及辅助科目个数
        childAcctCount(bus, dbSvr);
        // Parents are appended after the leaves, so this sort restores code order; it compares
        // strings, so "112201" sorts before "1123".
        Collections.sort(acctRs, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return ((Map) obj1).get("code").toString().compareTo(((Map) obj2).get("code").toString());
            }
        });
    }

    /**
     * Set by getAssitAcctList and read by childAcctCount's count query, so childAcctCount must not
     * run first.
     */
    private String showForbidden;

    /**
     * 查询当前科目的下级科目及辅助科目个数
     * 
     * @param bus
     * @param dbSvr
     */
    @SuppressWarnings("unchecked")
    public void childAcctCount(DataMsgBus bus, DbSvr dbSvr) {
        Map<String, Object> row = null;
        Map<String, Object> map = null;
        Map<String, Object> map1 = null;
        // rsMap holds only parent codes that survived getAccts, and childAssitAcctNumMap always
        // has a count for each of them.
        for (String acctCode : rsMap.keySet()) {
            // The two ? marks are replaced in order by quoted literals, the first with 'code%' and
            // the second with 'code'; num counts leaf accounts in the same status range whose
            // cCode starts with the parent code.
            row = dbSvr
                    .getOneRecorder(("select cCode,cName,(select count(*) from gl_account where cCode like ? and iLeaf =1 and iStatus<="
                    		+ showForbidden + " and iStatus>="+"1"+") num"
                            + " from gl_account  where cCode=?").replaceFirst("[?]", "'" + acctCode + "%'").replaceFirst(
                                    "[?]", "'" + acctCode + "'"), new Object[0]);
            //当三级科目包含的辅助科目数量（childAssitAcctNumMap=当前科目下所有辅助项目均有效即为一个有效科目）
            //和当前科目的子科目个数（num）相同时
            System.out.println(((Number) row.get("num")).intValue() + " ? " + childAssitAcctNumMap.get(acctCode));
            // Example: parent "1122" has two leaves in the database, and both leaves reached it in
            // getAccts with item sets {A,B} and {B,C}; the count is 2, which equals num, so "1122"
            // is listed with {B}.
            if (((Number) row.get("num")).intValue() == childAssitAcctNumMap.get(acctCode)) {
                map = new HashMap<String, Object>();
                map.put("name", "[" + row.get("cCode") + "]" + row.get("cName"));
                map.put("code", row.get("cCode"));
                acctRs.add(map);
                //将科目的有用的辅助项目主键Set读入会话
                map1 = (Map<String, Object>) SessUtil.getAttribute("acctItemMap");
                if (map1 == null) {
                    map1 = new HashMap<String, Object>();
                    map1.put(acctCode, rsMap.get(acctCode));
                    SessUtil.setAttribute("acctItemMap", map1);
                } else {
                    map1.put(acctCode, rsMap.get(acctCode));
                }
            }
        }
    }

    /**
     * 判断当前辅助科目是否已经存在，若存在则取值加一，不存在则取值存为1
     * 
     * @param acctCode 辅助科目编码
     */
    public void add(String acctCode) {
        // Counts how many full codes reached a parent with a non-empty shared item set.
        Integer count = childAssitAcctNumMap.get(acctCode);
        if (count == null) {
            childAssitAcctNumMap.put(acctCode, 1);
        } else {
            childAssitAcctNumMap.put(acctCode, count + 1);
        }
    }

    /**
     * 科目过滤主方法
     * 
     * @param map 科目辅助项目映射
     */
    public void getAccts(Map<String, Set> map) {
        Set set = null;
        Set old = null;
        String currentAcct = null;
        String key = null;
        String[] res = null;
        int len = 0;
        // For each full code, only its parent levels are processed: the last segment is never
        // appended.
        for (Object obj : map.keySet()) {
            key = (String) obj;//循环处理每个科目
            set = map.get(key);//获取每个科目对应的辅助项目主键集合
            // Example: "1122.01.003" splits into three parts, and the inner loop builds "1122" and
            // then "112201", joined without dots as cCode in childAcctCount expects.
            res = key.split("[.]");//取每个科目代码的各级科目
            if (key.startsWith("6301")) {
                System.out.println("");
            }
            len = res.length;
            currentAcct = "";
            old = null;
            for (int i = 1; i < len; i++) {
                currentAcct += res[i - 1];
                // A parent rejected once stays rejected for the rest of the call, even if later
                // leaves share items with it.
                if (noExistAcctList.contains(currentAcct))
                    continue;
                old = rsMap.get(currentAcct);
                // The first leaf to reach a parent sets its item set as is; later leaves only
                // shrink it.
                if (old == null) {
                    old = new HashSet<String>();
                    rsMap.put(currentAcct, set);//<当前科目代码，辅助项目主键集合>
                    add(currentAcct);
                } else {
                    // Example: the parent holds {A,B} and this leaf has {B,C}, so newSet is {B};
                    // if this leaf had {C} alone, newSet would be empty.
                    Set newSet = new HashSet<String>();
                    for (String sTable : (Set<String>) set) {
                        //set<当前辅助项目主键>;old-set(<父科目验证过认为有用的辅助项目主键>)
                        if (old.contains(sTable)) {//父科目是否包含当前科目辅助项目
                            newSet.add(sTable);//若包含当前科目辅助项目则存入newSet中
                        }
                    }
                    // With no common item type, the parent is marked invalid and both of its map
                    // entries are dropped, so childAcctCount never lists it.
                    if (newSet.size() == 0) {//该末级科目的辅助项目与当前科目的辅助项目无交集
                        noExistAcctList.add(currentAcct);//将不包含当前科目辅助项目的科目存入无效的辅助科目列表中
                        childAssitAcctNumMap.remove(currentAcct);//清除<当前科目代码，子科目下辅助项目有效个数>
                        rsMap.remove(currentAcct);//清除<当前科目代码，子科目下有效辅助项目主键集合>
                        System.out.println(currentAcct + "\u4e0b\u7ea7\u79d1\u76ee\u6ca1\u6709\u76f8\u540c\u7684\u8f85\u52a9\u9879\u76ee");
                        continue;
                    } else {
                        rsMap.put(currentAcct, newSet);
                        add(currentAcct);
                    }
                }
            }
        }
    }

    /**
     * 获取科目辅助项目映射,并处理科目参照下拉列表
     * 
     * @param list 科目与辅助项目映射数据集
     * @return 辅助映射对象
     */
    public Map<String, Set> getAcctItem(List<Map> list) {
        Map<String, Set> map = new HashMap<String, Set>();
        Set childSet = null;
        Map<String, Object> childMap = null;
        //循环处理每个科目
        for (Map row : list) {
            // Rows are grouped by full code, and each group collects the item-type keys from all
            // of its account lines.
            String fullCode = (String) row.get("cFullCode");//获取完整的科目代码
            Set set = map.get(fullCode);//每个科目下所有辅助项目主键的映射
            childSet = null;
            // Only the first row of a full code adds an option, so an account with several lines
            // is listed once.
            if (set == null) {//该科目首次出现时初始化
                set = new HashSet();
                childMap = new HashMap<String, Object>();
                //装载科目到下拉列表
                childMap.put("name", "[" + row.get("cCode") + "]" + row.get("cName"));
                childMap.put("code", row.get("cCode"));
                acctRs.add(childMap);//生成acctRS
            }
            set.add((String) row.get("cAcctItemTypeGUID"));
            map.put(fullCode, set);
        }
        return map;
    }

    /**
     * 取科目下拉列表
     */
    @Override
    public List<Map> getOptions(DataMsgBus bus) {
        // The form is not needed to build options, so null is passed and acctRs is returned after
        // it has been rebuilt and sorted.
        getAssitAcctList(null, bus);
        return this.acctRs;
    }
    
}
