/*
 * Debug helpers that print the keys and values of a DataMsgBus, or of a list of maps, to standard
 * output, followed by a count line.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintUtil {

    public static void printBus(Object o, DataMsgBus bus) {
        System.out.println("************"+o.getClass().getName()+"**********");
        int i = 0;
        for(String key : (Set<String>) (Set) bus.keySet()){
            i++;
            // The key "queryResult", in any letter case, is printed with its name in brackets so
            // it stands out.
            if(key.equalsIgnoreCase("queryResult")){
                System.out.println("***Key:【"+key+"】,Value:"+ bus.getValue(key));
            }else{
                System.out.println("***Key:"+key+",Value:"+ bus.getValue(key));    
            }
        }
        // i holds the number of bus keys printed.
        System.out.println("*****************["+i+"]********");        
    }
    
    /**
     * Prints each map's entries on one line after "****[", then the number of maps.
     */
    public static void printListMap(List<Map> lst) {
        int i = 0;
        for (Map map : lst) {
            i++;
            System.out.print("****[");
            for(Object key : map.keySet()){
                System.out.print("{key:"+key+",value:"+ map.get(key)+"}");                
            }
            System.out.println();
        }
        System.out.println("*****************["+i+"]********");
    }
}
