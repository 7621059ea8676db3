/*
 * Prints a DataMsgBus or a list of maps to standard output for inspection, with a header naming
 * the caller's class and a footer giving the number of entries or rows printed.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.view.DataMsgBus;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintUtil {
	public static void printBus(Object obj, DataMsgBus bus) {
		System.out.println("************" + obj.getClass().getName()
				+ "**********");
		int index = 0;
		// The raw double cast treats every bus key as a String, so a non-String key throws
		// ClassCastException here. The queryResult key, matched ignoring case, is printed in
		// brackets.
		for (String key : (Set<String>) (Set) bus.keySet()) {
			index++;

			if (key.equalsIgnoreCase("queryResult")) {
				System.out
						.println("***Key:【" + key + "】,Value:" + bus.getValue(key));
			} else {
				System.out.println("***Key:" + key + ",Value:" + bus.getValue(key));
			}
		}
		System.out.println("*****************[" + index + "]********");

	}

	public static void printListMap(List<Map> resultMapList) {
		int index = 0;
		for (Map eachMap : resultMapList) {
			index++;
			System.out.print("****[");
			for (Object key : eachMap.keySet()) {
				System.out.print("{key:" + key + ",value:" + eachMap.get(key)
						+ "}");
			}
			System.out.println();
		}
		System.out.println("*****************[" + index + "]********");
	}
}
