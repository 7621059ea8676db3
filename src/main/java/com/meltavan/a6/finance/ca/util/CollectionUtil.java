/*
 * Static helpers over lists of row maps: sums of one key, filtering and extracting by key, string
 * conversion, swapping two keys' values, and grouping rows with chosen keys summed. The methods
 * share no state. Amounts go through ApUtil.getBigDecimal, or through new BigDecimal on toString()
 * in groupByKey.
 */
package com.meltavan.a6.finance.ca.util;

import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtil {
    /**
     * Null or empty maps in the list are skipped. A null or empty list gives
     * ApUtil.getBigDecimal(0).
     */
    public static BigDecimal getSum(List<Map> list, String key) {
        BigDecimal rtn = ApUtil.getBigDecimal(0);
        if(list == null || list.isEmpty()) {
            return rtn;
        }
        for(Map map : list) {
            if(map == null || map.isEmpty()) {
                continue;
            }
            rtn = rtn.add(ApUtil.getBigDecimal(map.get(key)));
        }
        return rtn;
    }

    
    
    /**
     * The two keys' values trade places in the map itself. If one key is absent, the other ends up
     * holding null.
     */
    public static void reverseMapKey( Map map ,Object keyA,Object keyB ){
        Object keyAValue = map.get( keyA );
        map.put(keyA ,map.get(keyB));
        map.put(keyB ,keyAValue);
    }


    /**
     * Like getSum but with each value made positive first. For example, 5 and -3 give 8 here,
     * while getSum gives 2.
     */
    public static BigDecimal getAbsSum(List<Map> list, String key) {
        BigDecimal rtn = ApUtil.getBigDecimal(0);
        if(list == null || list.isEmpty()) {
            return rtn;
        }
        for(Map map : list) {
            if(map == null || map.isEmpty()) {
                continue;
            }
            rtn = rtn.add(ApUtil.getBigDecimal(map.get(key)).abs());
        }
        return rtn;
    }
    /**
     * Both list and value must be non-null. Matching uses String.equals, so an Integer 1 in the
     * row does not match "1". The returned list holds the same map objects, in list order.
     */
    public static List<Map> filter(List<Map> list, String key, String value) {
        List<Map> rtn = new ArrayList<Map>();
        for(Map map : list) {
            if(value.equals(map.get(key))) {
                rtn.add(map);
            }
        }
        return rtn;
    }
  
    /**
     * Every row must hold a non-null value under key, because toString is called on it. The output
     * keeps the list order.
     */
    public static List<String> extract(List<Map> list ,String key){
        List<String> rtn = new ArrayList<String>();
        for(Map map : list){
            rtn.add(map.get(key).toString());
        }
        return rtn;
    }

    public static String[] toStringArray(List list) {
        String[] rtnArray = new String[list.size()];
        int i = 0;
        for(Object obj : list) {
            // A null element becomes an empty string, so the array length always equals
            // list.size().
            rtnArray[i++] = obj == null ? "" : obj.toString();
        }
        return rtnArray;
    }


    /**
     * Returns one copied map per distinct groupKey value, in order of first appearance. The
     * sumKeys are added across the group, and every other key keeps the first row's value. The
     * input maps are not changed.
     */
    public static List<Map> groupByKey(List<Map> list, String groupKey, String... sumKeys) {
        List<Map> rtn = new ArrayList<Map>();
        if(list == null) {
            return rtn;
        }
        if(list.size() ==0) {
            return rtn;
        }
        Map<String, Map> groups = new HashMap<String, Map>();
        Map head = new HashMap();
        head.putAll(list.get(0));
        // Every row needs a non-null groupKey value, because toString is called on it.
        groups.put(head.get(groupKey).toString(), head);
        rtn.add(head);
        if(list.size() > 1) {
            for(int i = 1; i < list.size(); i++) {
                Map nextRow = list.get(i);
                String nextcGuid = nextRow.get(groupKey).toString();
                head = groups.get(nextcGuid);
                if(head != null) {
                    String headValue;
                    String nextValue;
                    for(String str : sumKeys) {
                        // Values are parsed from toString, so numeric strings and numbers both
                        // work. After the first addition the head holds a BigDecimal.
                        headValue = head.get(str).toString();
                        nextValue = nextRow.get(str).toString();
                        // Example from main: rows "1" with debit 1 and 2 merge to debit 3, credit
                        // 4, and keep currency rr from the first row.
                        head.put(str, new BigDecimal(headValue).add(new BigDecimal(nextValue)));
                    }
                } else {
                    head = new HashMap();
                    head.putAll(nextRow);
                    groups.put(nextcGuid, head);
                    rtn.add(head);
                }
            }
        }
        return rtn;
    }
    

    /**
     * Prints group1 as 1;rr;3;4 and group2 as 2;rr;46;58, because keys 1 and 2 each merge two
     * rows.
     */
    public static void main(String[] args) throws Exception{
        List<Map> list = new ArrayList<Map>();

        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("cAccountGUID","1");
        map1.put("debit", "1");
        map1.put("credit", "1");
        map1.put("currency", "rr");
        list.add(map1);

        Map<String, String> map2 = new HashMap<String, String>();
        map2.put("cAccountGUID","2");
        map2.put("debit", "2");
        map2.put("credit", "3");
        map2.put("currency", "rr");
        list.add(map2);

        Map<String, String> map3 = new HashMap<String, String>();
        map3.put("cAccountGUID","1");
        map3.put("debit", "2");
        map3.put("credit", "3");
        map3.put("currency", "rmb");
        list.add(map3);

        Map<String, String> map4 = new HashMap<String, String>();
        map4.put("cAccountGUID","2");
        map4.put("debit", "44");
        map4.put("credit", "55");
        map4.put("currency", "rmb");
        list.add(map4);

        List<Map> rtnList = groupByKey(list, "cAccountGUID", "debit", "credit");

        for(Map map : rtnList){
            System.out.println("group" + (rtnList.indexOf(map)+1) + ":" );
            System.out.print(map.get("cAccountGUID"));
            System.out.print(";");
            System.out.print(map.get("currency"));
            System.out.print(";");
            System.out.print(map.get("debit"));
            System.out.print(";");
            System.out.println(map.get("credit"));
        }
    }

}
