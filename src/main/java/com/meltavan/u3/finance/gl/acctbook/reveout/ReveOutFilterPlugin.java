/*
 * Handles the filter submit of an accounting-item balance report. It reads the filter choices from
 * the message bus and rebuilds the form title and grid. It builds three SQL statements from
 * templates, loads opening balances and voucher totals, and merges them. It then fills the grid
 * with detail rows, optional parent-account rows and subtotal rows. init must run first, because
 * updateForm, getSqls, addSumRows and the subtotal loop all read the fields it sets: hsxm, keys,
 * the by* flags, whichKey and cSummaryId. The colon-joined keys string drives the merge and the
 * parent-row placement, and the order by clause is built the same way, so dimensions whose group
 * flag is "true" come first in each.
 */
package com.meltavan.u3.finance.gl.acctbook.reveout;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.InitUtil;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;
import com.meltavan.u3.finance.gl.acctbook.util.AssistDynaSQL;
import com.meltavan.u3.finance.gl.acctbook.util.FormatUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;
import com.meltavan.u3.finance.gl.acctbook.util.XListGrid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 过滤方案
 *
 */
public class ReveOutFilterPlugin extends SqlPlugin implements SubmitListener{
    private Boolean isTx;
    private String action;
    /**
     * Set through setValue. Only "cust" and "sup" add the area/class/operator/department dimension
     * to keys and to the order by clause.
     */
    private String contact;					//客类型
    private Number sMonth;				//开始月


    private Number eMonth;				//结束月
    private Number sYear;
    private Number eYear;

    /**
     * When "1", getSqls limits both voucher queries to vouchers that have a cPosterGUID.
     */
    private String include;
    private String noShow1;
    private String noShow2;

    // 显示计量单位
    private String showAcctUnit;
    private String showMatUnit;

    private String showCurrency; 			//显示币种

    /**
     * One of by_area, by_class, by_operator or by_dept. It picks which bus field fills byWhich and
     * which column becomes whichKey; any other value leaves both null.
     */
    private String bywhichway;
    private String byWhich;

    private String byAcct;
    private String byAcctItem;
    private String bybaldir;
    private String iEndDir; //余额方向

    private String cCurGUID;
    /**
     * Each entry carries assisttype, cHsxmFName and cHsxmlx. Entries with assisttype "0" are
     * skipped when item columns or print text are built.
     */
    private List<Map> hsxm;			//核算项目

    private String itemsKey;			//核算项目Key
    private String itemInfoKey;

    private String whichKey;
    /**
     * Colon-separated field names that identify a row, with the dimensions whose group flag is
     * "true" listed first; set in init.
     */
    private String keys;

    /**
     * init overwrites this with "assistgrid", so after a submit a value given through setValue no
     * longer reaches createGrid.
     */
    private String gridName;			//列表名称

    private List<Map> initList;

    private List<Map> result;

    /**
     * SumRowPlugin writes each subtotal label into this column, and doSubmitAction tells label
     * rows apart by reading it.
     */
    private String cSummaryId;
    /**
     * These SQL texts are built by getSqls and run in doSubmitAction.
     */
    private String initZzSql;
    private String initVouSumSql;
    private String queryVouSumSql;
    private DbSvr dbSvr;
    private String itemCol;

    /**
     * Accepts only the keys gridName and contact; any other key is ignored.
     */
    public void setValue(String key,String value){
        if("gridName".equals(key)){
            this.gridName=value;
        }
        else if("contact".equals(key)){
            this.contact=value;       //客类别 = cust
        }

    }

    /**
     * 初始化信息
     * @param bus
     */
    private void init(DataMsgBus bus){

        dbSvr= this.getDbService();

        gridName="assistgrid";
        action= bus.getCurrentAction();

        isTx=Util.isTx(bus);
        cCurGUID=Util.isNative(bus);        //cCurGUID

        hsxm = (List<Map>) bus.getValue("hsxm");  //得到核算项目
        // With no item list on the bus, the item types are read from the account lines of the one
        // account cAcctCode. That account's full code is then sent as both ends of the account
        // range.
        if(hsxm==null||hsxm.size()==0){
            String cAcctCode = bus.getString("cAcctCode");
            hsxm =dbSvr.getListResult("select  distinct '1' as assisttype, ait.cGUID as cHsxmlxGUID, ait.cIDFieldName as cHsxmFName, ait.cSQLTableName as cHsxmTName,ait.cCode as cHsxmlxCode," +
                    "ait.cName as cHsxmlx,ait.cSearchUIName as cHsxmUIName,ait.cRemark" +
                    " from GL_AccountLine al " +
                    "left join GL_Account a on a.cGUID = al.cAcctGUID " +
                    "left join GL_AcctItemType ait on ait.cGUID = al.cAcctItemTypeGUID " +
                    "where a.cCode=?", new Object[]{cAcctCode});
            // 通过科目代码取其全编码
            String s = dbSvr.queryForString("finance_gl_acctbook_account.getFullCode", new Object[]{cAcctCode});
            bus.send("minNum", s);
            bus.send("maxNum", s);
        }

        Util.getSubAccountRange(bus);

        // Short.parseShort throws NumberFormatException when a period field is missing or not a
        // number, which ends the submit before any query runs.
        this.sYear=Short.parseShort(bus.getString("sYear"));            //起始年
        this.eYear=Short.parseShort(bus.getString("eYear"));
        this.sMonth=Short.parseShort(bus.getString("sMonth"));
        this.eMonth=Short.parseShort(bus.getString("eMonth"));

        Map systemDate = Util.getSystemDate();
        bus.send("iInitYear", systemDate.get("iInitYear"));
        bus.send("iInitMonth", systemDate.get("iInitMonth"));
        bus.send("curYear", systemDate.get("iYear"));
        bus.send("curMonth", systemDate.get("iMonth"));

        this.include=bus.getString("include");
        this.noShow1=bus.getString("noShow1");
        this.noShow2=bus.getString("noShow2");

        this.showCurrency=bus.getString("showCurrency");  //显示币种

        this.bywhichway=bus.getString("bywhichway");

        // byWhich holds the flag of the chosen dimension, and whichKey holds its code column.
        if("by_area".equals(bywhichway)){
            this.byWhich=bus.getString("byArea");
            whichKey="cAreaCode";
        }else if("by_class".equals(bywhichway)){
            this.byWhich=bus.getString("byClass");
            whichKey="cClassCode";
        }else if("by_operator".equals(bywhichway)){
            this.byWhich=bus.getString("byOperator");
            whichKey="cOperatorCode";
        }else if("by_dept".equals(bywhichway)){
            this.byWhich=bus.getString("byDept");
            whichKey="cDeptCode";
        }

        this.showAcctUnit=bus.getString("showAcctUnit");         // 显示计量单位
        this.showMatUnit=bus.getString("showMatUnit");

        this.byAcct=bus.getString("byAcct");
        this.byAcctItem=bus.getString("byAcctItem");

        this.bybaldir=bus.getString("bybaldir");
        this.iEndDir=bus.getString("iEndDir");

        //end get bus params
        this.itemsKey= Key.getKeys(hsxm);         // 得到核算项目的key

        // s collects the dimensions chosen for grouping and s1 the rest, so grouped dimensions
        // lead the key. Each entry starts with a colon.
        String s="";
        String s1="";

        if ("true".equals(byAcct)) {
            s += ":cAcctCode";
        } else {
            s1 += ":cAcctCode";
        }

        // The area/class/operator/department dimension joins the key only for customer or supplier
        // reports.
        if ("cust".equals(contact)||"sup".equals(contact)) {         //客     供应商
            if("true".equals(byWhich)) {
                s += ":"+whichKey;
            }else{
                s1 += ":"+whichKey;
            }

        }

        if ("true".equals(byAcctItem)) {
            s += ":"+itemsKey;
        } else {
            s1 += ":"+itemsKey;
        }

        // Example: byAcct "true", contact "cust", byWhich "false", whichKey cAreaCode, byAcctItem
        // "true" and itemsKey K give s ":cAcctCode:K" and s1 ":cAreaCode". keys then becomes
        // "cAcctCode:K:cAreaCode" once the leading colon is removed.
        keys=(s+s1).replaceFirst(":", "");
        // Subtotal labels go into the account code column, so that column also marks the row type.
        cSummaryId="cAcctCode";

    }

    /*
     *提交过滤条件，查询符合条件的数据
     * @see com.meltavan.platform.view.listener.SubmitListener#doSubmitAction(com.meltavan.platform.view.AbstractForm, com.meltavan.platform.view.DataMsgBus)
     */
    public void doSubmitAction(AbstractForm f, DataMsgBus bus) {
        //初始化一些值
        this.init(bus);
        //更新界面
        this.updateForm(f, bus);
        //创建sqls
        this.getSqls(bus);
        //查询期初数据
        List<Map> initList=InitUtil.getAssistInitListByPeriod(createSql(initZzSql),createSql(initVouSumSql),keys,bus);
        //查询凭证汇总
        List<Map> voustoreList=dbSvr.executeQuery(createSql(this.queryVouSumSql).getEso(bus));

        //合并期初数据和凭证汇总数据
        List<Map> result= Util.addInitAndVouSum(initList,voustoreList,keys,noShow1,noShow2,bybaldir,iEndDir);

        /*
         *增加选项可以显示上级科目信息
         */
        boolean showSubAcctInfo = "true".equals(bus.getString("showSubAcctInfo"));
        // Parent-account rows are added before addSumRows, so they are already in the list the
        // plugin chain receives.
        if(showSubAcctInfo){
            result = addSubAcctInfos(result);
        }

        // The plugin chain sums only the debit and credit columns, so the loop below fills each
        // label row's opening and ending balances from its own running totals.
        List<Map> list = addSumRows(result);

        // Running totals, one per subtotal level. Each is copied into its label row and then
        // replaced by a new map, so a subtotal covers only the rows since the previous label of
        // the same level.
        Map acctSumMap = new HashMap();
        Map itemSumMap = new HashMap();
        Map whichSumMap = new HashMap();
        Map tempSumMap = new HashMap();

        // Latest detail row seen. The item and account subtotal branches read its iLeaf, so a
        // label row of those kinds must follow at least one detail row.
        Map lastSubject=null;
        for(Map line : list){                                    // 循环 result
            String rowKey=(String) line.get(cSummaryId);

            // The four area, class, operator and department labels are handled alike, all through
            // whichSumMap.
            if("地区小计".equals(rowKey)){
                MapUtil.copyTo(whichSumMap,line,"{iInit}:{iEnd}","*","*");
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                whichSumMap=new HashMap();
            }else if("类别小计".equals(rowKey) ){
                MapUtil.copyTo(whichSumMap,line,"{iInit}:{iEnd}","*","*");
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                whichSumMap=new HashMap();
            }else if("操作员小计".equals(rowKey) ){
                MapUtil.copyTo(whichSumMap,line,"{iInit}:{iEnd}","*","*");
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                whichSumMap=new HashMap();
            }else if("分管部门小计".equals(rowKey) ){
                MapUtil.copyTo(whichSumMap,line,"{iInit}:{iEnd}","*","*");
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                whichSumMap=new HashMap();
            }else if("项目小计".equals(rowKey) ){
                // When the preceding detail row has iLeaf "0", the period and yearly debit and
                // credit are copied from the running map as well. Otherwise only the opening and
                // ending balances are copied.
                if("0".equals((String)lastSubject.get("iLeaf"))){
                    MapUtil.copyTo(itemSumMap,line,"{iInit}:{iEnd}:{iDebit}:{iCredit}:{iYearDebit}:{iYearCredit}","*","*");
                }else{
                    MapUtil.copyTo(itemSumMap,line,"{iInit}:{iEnd}","*","*");
                }
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                itemSumMap=new HashMap();
            }else if("科目小计".equals(rowKey)){
                if("0".equals((String)lastSubject.get("iLeaf"))){
                    MapUtil.copyTo(acctSumMap,line,"{iInit}:{iEnd}:{iDebit}:{iCredit}:{iYearDebit}:{iYearCredit}","*","*");
                }else{
                    MapUtil.copyTo(acctSumMap,line,"{iInit}:{iEnd}","*","*");
                }
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                acctSumMap=new HashMap();
            }else if("累计".equals(rowKey) ){
                MapUtil.copyTo(tempSumMap,line,"{iInit}:{iEnd}","*","*");
                MathUtil.addDirByEnd(line, "iInit:iEnd", "1");
                tempSumMap=new HashMap();
            }else{ //非小计行
                // Every detail row must carry iBalanceDir, since toString is called on it
                // directly.
                String balanceDir = line.get("iBalanceDir").toString();			//余额方向
                String copyKey="{iInit}:{iEnd}";								//期初 期末

                //金额 数量 外币
                String allKey="{iDebit}:{iCredit}:{iYearDebit}:{iYearCredit}";
                String leaf=(String) line.get("iLeaf");                         //判断科目是否最末级     1是

                String tempCurGUID=(String) line.get("cCurGUID");
                String tempUomGUID =(String) line.get("cUomGUID");

                // Example: an iLeaf "0" row with iInitAMT 0 gets 平 whatever its direction. With
                // iInitAMT 150 and iBalanceDir "1" it gets 借, and any other direction gives 贷.
                if("0".equals(leaf)){
                    if(MathUtil.getMapValue(line, "iInitAMT").compareTo(MathUtil.zero)==0){
                        line.put("iInitDir", "平");
                    }else if("1".equals(balanceDir)){
                        line.put("iInitDir", "借");
                    }else{
                        line.put("iInitDir", "贷");
                    }
                }

                // A row enters the dimension total when it is not marked iLeaf "0", or when
                // accounts are grouped too. Only rows marked "0" also add their debit and credit
                // columns.
                if("true".equals(byWhich)&&(!"0".equals(leaf)||"true".equals(byAcct))){
                    MathUtil.addTo(line, copyKey, whichSumMap, copyKey,tempCurGUID,tempUomGUID,balanceDir);
                    if("0".equals(leaf)){
                        MathUtil.addTo(line, whichSumMap,allKey,tempCurGUID,tempUomGUID);
                    }
                }
                if("true".equals(byAcctItem)&&(!"0".equals(leaf)||"true".equals(byAcct))){
                    MathUtil.addTo(line, itemSumMap, copyKey,balanceDir);
                    if("0".equals(leaf)){
                        MathUtil.addTo(line, itemSumMap,allKey,tempCurGUID,tempUomGUID);
                    }
                }
                if("true".equals(byAcct)){
                    MathUtil.addTo(line, acctSumMap, copyKey,balanceDir);
                    if("0".equals(leaf)){
                        MathUtil.addTo(line, acctSumMap,allKey,tempCurGUID,tempUomGUID);
                    }
                }
                // Rows marked iLeaf "0" are kept out of the grand total. These include the parent
                // rows from addSubAcctInfos, which already hold their children's sums.
                if(!"0".equals(leaf)){
                    MathUtil.addTo(line, tempSumMap, copyKey,balanceDir);
                }

                // Sets the detail row's direction from its own balance direction, then remembers
                // the row for the next label row.
                MathUtil.addDirByEnd(line, balanceDir);
                lastSubject=line;

            }
        }
        // The same list object is sent on the bus, formatted and shown in the grid.
        bus.send("queryResult", list);
        FormatUtil.outputFormat(list);
        f.updateWidgetValue(gridName, list);

    }

    /**
     * 增加选项可以显示上级科目信息
     * */
    public List<Map> addSubAcctInfos(List<Map> result) {
        // Orders colon-separated keys segment by segment with String.compareTo. A blank key sorts
        // after any non-blank one, and a key whose segments are a prefix of another's sorts first.
        // Example: "1122:A" comes before "112201:A", because "1122" is a prefix of "112201" and
        // compares lower.
        Comparator keyComparator=new Comparator<String>(){
            //用于判断两个字段的大小 相等返回0 大于返回正数 小于返回负数
            public int compare(String o1, String o2) {
                if(StringUtil.isBlank(o1)&&StringUtil.isBlank(o2)){
                    return 0;
                }else if(StringUtil.isBlank(o1)){
                    return 1;
                }else if(StringUtil.isBlank(o2)){
                    return -1;
                }
                String[] s1=o1.split(":");
                String[] s2=o2.split(":");
                int i = 0;
                for(;i<s1.length;i++){
                    if(i==s2.length){
                        return 1;
                    }
                    if(!(StringUtil.isBlank(o1)&&StringUtil.isBlank(o2))){
                        if(StringUtil.isBlank(o1)){
                            return 1;
                        }else if(StringUtil.isBlank(o2)){
                            return -1;
                        }
                        int c= s1[i].compareTo(s2[i]);
                        if(c!=0){
                            return c;
                        }
                    }
                }
                if(i<s2.length){
                    return -1;
                }
                return 0;
            }
        };
        // Parent rows are keyed by their composite key; the TreeMap's ordering lets them be merged
        // in key order below.
        Map subs = new TreeMap(keyComparator);
        // 在结果集中取出核算项目名称
        List<String> itemCodes = new ArrayList();
        // Item column names come from cHsxmFName with GUID turned into Code. The matching Name
        // columns are copied later as well.
        for (Map map : hsxm) {
            if (map.get("assisttype").toString().equals("0")) {
                continue;
            }
            String s = (String) map.get("cHsxmFName");
            itemCodes.add(s.replace("GUID", "Code"));
        }
        //在结果集中加入地区、类别、操作员和部门
        if("by_area".equals(bywhichway)){             //若按地区分类
            itemCodes.add("cAreaCode");
            itemCodes.add("cAreaName");
        }else if("by_class".equals(bywhichway)){
            itemCodes.add("cClassCode");
            itemCodes.add("cClassName");
        }else if("by_operator".equals(bywhichway)){
            itemCodes.add("cOperatorCode");
            itemCodes.add("cOperatorName");
        }else if("by_dept".equals(bywhichway)){
            itemCodes.add("cDeptCode");
            itemCodes.add("cDeptName");
        }
        // Each row whose full code has more than one dot-separated segment gets one parent row per
        // ancestor level. The ancestor code joins the segments without dots: full code
        // "1122.01.003" yields "1122" and then "112201".
        for (Map subacctline : result) {
            String[] fullcode = subacctline.get("cFullCode").toString().split("[.]");
            if (fullcode.length > 1) {
                String itemskey = com.meltavan.u3.finance.gl.acctbook.util.Key.getKey(subacctline, itemsKey);
                com.meltavan.u3.finance.gl.acctbook.util.Key.getKey(subacctline, keys);
                String fullcode2 = "";
                for (int i = 0; i < fullcode.length - 1; i++) {
                    fullcode2 += fullcode[i];
                    Map tmp = new HashMap();
                    tmp.put("cAcctCode", fullcode2);
                    // The parent key is built from the row's key fields with tmp holding the
                    // parent code as cAcctCode. The TreeMap lookup reuses an existing parent row
                    // for the same key.
                    String key = com.meltavan.u3.finance.gl.acctbook.util.Key.getKey(subacctline, keys, tmp);
                    Map sub = (Map) subs.get(key);
                    if (sub == null) {
                        // A new parent row is loaded from gl_account, marked iLeaf "0" and
                        // OmitRow, and given this row's item and dimension codes and names. The
                        // select returns no amount columns, so its figures come only from
                        // addMxzToSub.
                        sub = dbSvr.getOneRecorder("select cCode cAcctCode,cName cAcctName,cFullCode,cCurGUID,cUomGUID,iBalanceDir from gl_account where cCode=?", new Object[]{fullcode2});
                        sub.put("iLeaf", "0");
                        sub.put("OmitRow", true);
                        for (String itemCode : itemCodes) {
                            sub.put(itemCode, subacctline.get(itemCode));
                            String itemName = itemCode.replace("Code", "Name");
                            sub.put(itemName, subacctline.get(itemName));
                        }
                        sub.put("itemskey", itemskey);
                        subs.put(key, sub);
                    }
                    addMxzToSub(subacctline, sub);
                }
            }
        }

        // Merges the parent rows into result, which is taken to be in the same key order. Before
        // each detail row, every pending parent whose key compares lower is emitted. The input
        // list is emptied as its rows move to result2.
        if (subs.size() > 0) {
            List<Map> result2 = new ArrayList();
            Iterator<String> ite = subs.keySet().iterator();
            String key1 = null;
            // next is safe here because subs is not empty.
            key1 = ite.next();
            while (!result.isEmpty()) {
                Map map = result.get(0);
                String key2 = Key.getKey(map, keys);

                if (key1 != null&& keyComparator.compare(key2, key1) > 0) {
                    result2.add((Map) subs.get(key1));
                    key1 = ite.hasNext() ? ite.next() : null;
                } else {
                    result2.add(map);
                    result.remove(0);
                }
            }
            result = result2;
        }
        return result;
    }

    // 把科目的总账汇总到科目的父级上
    public void addMxzToSub(Map sourMap, Map desMap) {

        // Zero with scale 8 fills the foreign-currency or quantity columns when the parent account
        // has no currency or unit.
        BigDecimal zero = BigDecimal.ZERO.setScale(8);

        String desBanlanceDir = desMap.get("iBalanceDir").toString();
        String desCurGuid = (String) desMap.get("cCurGUID");
        String desUomGuid = (String) desMap.get("cUomGUID");

        // Period and yearly debit and credit always add up, whatever the balance direction.
        desMap.put("iDebitAMT", MathUtil.add(desMap, sourMap, "iDebitAMT"));
        desMap.put("iCreditAMT", MathUtil.add(desMap, sourMap, "iCreditAMT"));
        desMap.put("iYearDebitAMT", MathUtil.add(desMap, sourMap, "iYearDebitAMT"));
        desMap.put("iYearCreditAMT", MathUtil.add(desMap, sourMap, "iYearCreditAMT"));

        if (StringUtil.isNotBlank(desCurGuid)) {
            desMap.put("iDebitAMT_F", MathUtil.add(desMap, sourMap, "iDebitAMT_F"));
            desMap.put("iCreditAMT_F", MathUtil.add(desMap, sourMap, "iCreditAMT_F"));
            desMap.put("iYearDebitAMT_F", MathUtil.add(desMap, sourMap, "iYearDebitAMT_F"));
            desMap.put("iYearCreditAMT_F", MathUtil.add(desMap, sourMap, "iYearCreditAMT_F"));
        } else {
            desMap.put("iDebitAMT_F", zero);
            desMap.put("iCreditAMT_F", zero);
            desMap.put("iYearDebitAMT_F", zero);
            desMap.put("iYearCreditAMT_F", zero);
        }

        if (StringUtil.isNotBlank(desUomGuid)) {
            desMap.put("iDebitQTY", MathUtil.add(desMap, sourMap, "iDebitQTY"));
            desMap.put("iCreditQTY", MathUtil.add(desMap, sourMap, "iCreditQTY"));
            desMap.put("iYearDebitQTY", MathUtil.add(desMap, sourMap, "iYearDebitQTY"));
            desMap.put("iYearCreditQTY", MathUtil.add(desMap, sourMap, "iYearCreditQTY"));
        } else {
            desMap.put("iDebitQTY", zero);
            desMap.put("iCreditQTY", zero);
            desMap.put("iYearDebitQTY", zero);
            desMap.put("iYearCreditQTY", zero);
        }


        // Balances add when parent and child share a balance direction and subtract otherwise.
        // Example: a parent with iBalanceDir "1" and iEndAMT 500 that receives a child of another
        // direction with iEndAMT 200 ends at 300.
        if (desBanlanceDir.equals(sourMap.get("iBalanceDir").toString())) {
            desMap.put("iInitAMT", MathUtil.add(desMap, sourMap, "iInitAMT"));
            desMap.put("iEndAMT", MathUtil.add(desMap, sourMap, "iEndAMT"));

            if (StringUtil.isNotBlank(desCurGuid)) {
                desMap.put("iInitAMT_F", MathUtil.add(desMap, sourMap, "iInitAMT_F"));
                desMap.put("iEndAMT_F", MathUtil.add(desMap, sourMap, "iEndAMT_F"));
            } else {
                desMap.put("iInitAMT_F", zero);
                desMap.put("iEndAMT_F", zero);
            }


            if (StringUtil.isNotBlank(desUomGuid)) {
                desMap.put("iInitQTY", MathUtil.add(desMap, sourMap, "iInitQTY"));
                desMap.put("iEndQTY", MathUtil.add(desMap, sourMap, "iEndQTY"));
            } else {
                desMap.put("iInitQTY", zero);
                desMap.put("iEndQTY", zero);
            }

        } else {

            desMap.put("iInitAMT", MathUtil.subtract(desMap, sourMap, "iInitAMT"));
            desMap.put("iEndAMT", MathUtil.subtract(desMap, sourMap, "iEndAMT"));

            if (StringUtil.isNotBlank(desCurGuid)) {
                desMap.put("iInitAMT_F", MathUtil.subtract(desMap, sourMap, "iInitAMT_F"));
                desMap.put("iEndAMT_F", MathUtil.subtract(desMap, sourMap, "iEndAMT_F"));
            } else {
                desMap.put("iInitAMT_F", zero);
                desMap.put("iEndAMT_F", zero);
            }


            if (StringUtil.isNotBlank(desUomGuid)) {
                desMap.put("iInitQTY", MathUtil.subtract(desMap, sourMap, "iInitQTY"));
                desMap.put("iEndQTY", MathUtil.subtract(desMap, sourMap, "iEndQTY"));
            } else {
                desMap.put("iInitQTY", zero);
                desMap.put("iEndQTY", zero);
            }

        }



    }

    /**
     * Builds a chain of SumRowPlugin instances and runs it on result: item subtotal, then
     * dimension subtotal, then account subtotal, then grand total. Each plugin sums the twelve
     * debit and credit columns listed in s and writes its label into cSummaryId. Each plugin
     * mounts the one created before it, and doResult is called on the last, the 累计 plugin. That
     * plugin is always created, so p is never null there.
     */
    private List<Map> addSumRows(List<Map> result) {
        String s = "iDebitAMT;iCreditAMT;iDebitAMT_F;iCreditAMT_F;iDebitQTY;iCreditQTY;iYearDebitAMT;iYearDebitAMT_F;iYearDebitQTY;iYearCreditAMT;iYearCreditAMT_F;iYearCreditQTY";
        List<SumRowPlugin> pulginlist=new ArrayList<SumRowPlugin>();
        SumRowPlugin temp = null;
        if("true".equals(this.byAcctItem)){
            temp = new SumRowPlugin();
            // Groups on the literal name "itemsKey", not on the value of this class's itemsKey
            // field.
            temp.setGroupKey("itemsKey");
            temp.setValue("sum", s);
            temp.setValue(cSummaryId, "项目小计");
            pulginlist.add(temp);
        }
        if("true".equals(byWhich)){
            if("by_area".equals(bywhichway)){
                temp = new SumRowPlugin();
                temp.setGroupKey("cAreaCode");
                temp.setValue("sum", s);
                temp.setValue(cSummaryId, "地区小计");
                pulginlist.add(temp);
            }else if("by_class".equals(bywhichway)){
                temp = new SumRowPlugin();
                temp.setGroupKey("cClassCode");
                temp.setValue("sum", s);
                temp.setValue(cSummaryId, "类别小计");
                pulginlist.add(temp);
            }else if("by_operator".equals(bywhichway)){
                temp = new SumRowPlugin();
                temp.setGroupKey("cOperatorCode");
                temp.setValue("sum", s);
                temp.setValue(cSummaryId, "操作员小计");
                pulginlist.add(temp);
            }else if("by_dept".equals(bywhichway)){
                temp = new SumRowPlugin();
                temp.setGroupKey("cDeptCode");
                temp.setValue("sum", s);
                temp.setValue(cSummaryId, "分管部门小计");
                pulginlist.add(temp);
            }
        }

        if("true".equals(byAcct)){
            temp = new SumRowPlugin();
            temp.setGroupKey("cAcctCode");
            temp.setValue("sum", s);
            temp.setValue(cSummaryId, "科目小计");
            pulginlist.add(temp);
        }

        temp = new SumRowPlugin();
        temp.setGroupKey("");
        temp.setValue("sum", s);
        temp.setValue(cSummaryId, "累计");
        pulginlist.add(temp);

        SumRowPlugin p= null;
        for(SumRowPlugin sp:pulginlist){
            if(p!=null){
                sp.mountPlugin(p);
            }
            p=sp;
        }
        return p.doResult(null, null, result);        //调累加方法进行返回
    }

    /**
     * Fills initZzSql, initVouSumSql and queryVouSumSql by replacing placeholders in three named
     * SQL templates with fragments from AssistDynaSQL, then wraps each with the data-right filter.
     * It needs hsxm, contact and the by* flags set by init.
     */
    public void getSqls(DataMsgBus bus){      //建立sql  initZzSql initVouSumSql queryVouSumSql
        AssistDynaSQL asd =AssistDynaSQL.getAssistDynaSQL(hsxm,contact,bus);
        String selectItems=asd.getSelectItems();
        String joinItems=asd.getJoinItems();
        String conditionIems=asd.getConditionIems();
        String orderItems=asd.getOrderItems();
        String groupItems=asd.getGroupItems();
        String orderWhichway=asd.getOrderWhichway();	// 地区或类别等


        // Built like keys in init but with SQL columns: grouped dimensions first, then the rest,
        // with the leading comma removed. Example: byAcct "true", byAcctItem "false" and no
        // customer or supplier contact give " order by acct.cCode" followed by the item order
        // columns.
        String s="";
        String s1="";

        if ("true".equals(byAcct)) {
            s += ",acct.cCode";
        } else {
            s1 += ",acct.cCode";
        }
        if ("cust".equals(contact)||"sup".equals(contact)) {   //cust客     sup供应商
            if("true".equals(byWhich)) {
                s += orderWhichway;
            }else{
                s1 += orderWhichway;
            }
        }

        if ("true".equals(byAcctItem)) {
            s += orderItems;
        } else {
            s1 += orderItems;
        }

        String order_items=" order by "+(s+s1).replaceFirst(",", "");

        String tempsql="";
        // The posted-voucher condition is added to the two voucher queries only; the
        // opening-balance query from initZzSql is not filtered.
        if("1".equals(include)){
            tempsql=" and v.cPosterGUID is not null ";
        }

        // The join fragment's ALIAS marker becomes ab for the opening-balance template and vl for
        // both voucher templates. group_items goes through replaceFirst, so only its first
        // occurrence is replaced.
        initZzSql=DbSvr.getSQL("finance_gl_acctbook_basic.getAssitInit_byPeriod").replace("select_items",selectItems)
                .replace("join_items",joinItems.replaceAll("ALIAS", "ab"))
                .replace("condition_items",conditionIems)
                .replaceFirst("group_items",groupItems)
                .replace("order_items",order_items);

        initVouSumSql=DbSvr.getSQL("finance_gl_acctbook_basic.getAssistVouSum_byPeriod").replace("select_items",selectItems)
                .replace("join_items",joinItems.replaceAll("ALIAS", "vl"))
                .replace("condition_items",conditionIems+tempsql)
                .replaceFirst("group_items",groupItems)
                .replace("order_items",order_items);

        queryVouSumSql=DbSvr.getSQL("finance_gl_acctbook_reveout_zz.getAssistVouSumList").replace("select_items",selectItems)
                .replace("join_items",joinItems.replaceAll("ALIAS", "vl"))
                .replace("condition_items",conditionIems+tempsql)
                .replaceFirst("group_items",groupItems)
                .replace("order_items",order_items);

        RightConstructSqlPlugin rcsp = RightConstructSqlPlugin.getInstance();

        // Data-right wrapping runs before the full-name swap, so the swap must still find the text
        // acct.cName cAcctName in the wrapped SQL.
        initZzSql = rcsp.getDataRightSqlBySql(initZzSql);
        initVouSumSql = rcsp.getDataRightSqlBySql(initVouSumSql);
        queryVouSumSql =  rcsp.getDataRightSqlBySql(queryVouSumSql);

        boolean flag = "true".equals(bus.getString("showAcctFullName"));// 科目全称
        if(flag){
            initZzSql = initZzSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
            initVouSumSql = initVouSumSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
            queryVouSumSql = queryVouSumSql.replace("acct.cName cAcctName", "acct.cFullName cAcctName");
        }

    }

    /**
     * Refreshes the form only when the current action is filter: the period text, either the print
     * memo or the item layout, the itemsKey and period widgets, and the grid columns. Other
     * actions change nothing. It needs init first, for the period fields, action and hsxm.
     */
    public void updateForm(AbstractForm f,DataMsgBus bus){
        // Example: start period 1 and end period 3 of year Y give "Y年1期 至 Y年3期".
        String s=sYear+"年"+sMonth+"期 至 "+eYear+"年"+eMonth+"期";
        if("filter".equals(action)){
            //标题区间更新
            Set<String> printPatterns = new HashSet<String>();
            printPatterns.add("finance_gl_acctbook_assistBalance");
            printPatterns.add("finance_gl_acctbook_customer_balance");
            printPatterns.add("finance_gl_acctbook_supply_balance");

            // The item layout is built in both branches but used only when the form is not one of
            // the print forms.
            BandLayout layout2 = Util.getHsxmLayout(hsxm,"items",f.getId(),true,false,bus);
            // Print forms get a memo listing the period and, for each item type with a selection,
            // either the single item or a range. For a list of two or more, only its first and
            // last entries appear, as "[A1]Name1-[A9]Name9".
            if(printPatterns.contains(f.getId())){
                String str = "期间:" + s + ";";
                for (Map map : hsxm) {
                    if ("0".equals((String) map.get("assisttype"))) {
                        continue;
                    }
                    // The selection list is read from the bus under cHsxmFName with GUID replaced
                    // by ItemList. Item types with no list are left out of the memo.
                    List list = bus.getList(map.get("cHsxmFName").toString().replace("GUID", "ItemList"));
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    Map item = (Map) list.get(0);
                    str += map.get("cHsxmlx");
                    if (list.size() == 1) {
                        str += ":[" + item.get("code") + "]" + item.get("name") + ";";
                    } else {
                        Map item2 = (Map) list.get(list.size() - 1);
                        str += ":" + "[" + item.get("code") + "]" + item.get("name") + "-" + "[" + item2.get("code") + "]" + item2.get("name") + ";";
                    }
                }
                f.updateWidgetValue("printmemo", str, bus);
            }else{
                f.updateLayout("items",layout2,bus);
            }

            f.updateWidgetValue("itemsKey", itemsKey);
            f.updateWidgetValue("period", s ,bus);

            this.createGrid(f, bus);

        }

    }

    /**
     * Defines the result grid columns: hidden group key and full code, account code and name, and
     * the optional unit and currency columns. Item columns from hsxm follow, then the opening,
     * period, yearly and ending amount groups. flush is called last, after every column is added.
     */
    public void createGrid(AbstractForm f,DataMsgBus bus){
        XListGrid xlg=new XListGrid(gridName,f,bus);
        xlg.addHiddenCol("groupkey");
        xlg.addHiddenCol("cFullCode");
        xlg.addColumn("cAcctCode", "科目代码", "70");
        xlg.addColumn("cAcctName","科目名称", "85");
        if ("true".equals(this.showAcctUnit)) {
            xlg.addColumn("cUomName", "科目单位", "55");
        }
        if ("true".equals(this.showCurrency)) {
            xlg.addColumn("cCurName", "科目币种", "55");
        }
        xlg.addHsxmCols(hsxm, showMatUnit, bywhichway);
        xlg.addInitEndComponent("iInit", "期初", true, false);
        xlg.addBasicComponent("iDebit", "本期借方发生", false);
        xlg.addBasicComponent("iCredit", "本期贷方发生", false);
        xlg.addBasicComponent("iYearDebit", "借方累计", false);
        xlg.addBasicComponent("iYearCredit", "贷方累计", false);
        xlg.addInitEndComponent("iEnd", "余额", true, false);

        xlg.flush();
    }


}
