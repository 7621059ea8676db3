/*
 * Supplies hard-coded sample rows for trying the grouping plugins. Each entry is a comma-separated
 * list of name:value pairs that parse turns into a HashMap. main runs the parsed voucher rows
 * through a year-level SumRowPlugin that has a month-level one mounted on it, then prints the
 * returned row count.
 */
package com.meltavan.u3.finance.gl.acctbook.test;

import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 测试数据仓库
 *
 */

public class DataStore {
	private static List<Map> result;
	private static List<Map> initList;
	/**
	 * Nothing in this class adds to init, so getInitList returns an empty list and getInitMap
	 * returns an empty map.
	 */
	private static List<String> init=new ArrayList<String>();
	private static List<String> vou=new ArrayList<String>();
	static{
		vou.add("iYear:2011,iMonth:1,iDeditAMT:100");
		vou.add("iYear:2012,iMonth:1,iDeditAMT:100");
		vou.add("iYear:2012,iMonth:2,iDeditAMT:100");
	}
	public static void main(String[] args) {
	 List result = getResult();
	 SumRowPlugin s = new SumRowPlugin();
	 s.setGroupKey("iYear");
		 s.setValue("sum", "iDeditAMT");
		 s.setValue("cSummary", "年统计行");
	 SumRowPlugin sMonth=new SumRowPlugin();
	 sMonth.setGroupKey("iMonth");
	 sMonth.setValue("sum", "iDeditAMT");
	 sMonth.setValue("cSummary", "月统计行");
	 
	 s.mountPlugin(sMonth);
	 List rawList = s.doResult(null, null, result);
	 System.out.println(rawList.size());
	}

	public static Map<String,Map> getInitMap(String keyName){
		Map<String,Map> initMap= new HashMap();
		for (Map map : getInitList()) {
			// When two rows produce the same key, only the last one is kept, because HashMap.put
			// replaces the earlier value.
			initMap.put(Key.getKey(map, keyName), map);
		}
		return initMap;
	}

	public static List<Map> getInitList() {
		return parse(init);
	}

	public static List<Map> getResult() {
		return parse(vou);
	}

	public static List<Map> parse(List<String> iniList) {
		List result = new ArrayList();
		for (String line : iniList) {
			result.add(parse(line));
		}
		return result;
	}

	private static Map parse(String line) {
		Map iniMap = new HashMap();
		String[] array = line.split(",");
		Map voucher = null;
		for (String s : array) {
			String[] f = s.split(":");// 每一个字段
			// Pairs without exactly one colon, or with a blank side, are dropped. For
			// "iDeditAMT:100" the AMT suffix stores BigDecimal 100, while "iYear:2011" stays the
			// String "2011".
			if (f.length == 2 && StringUtil.isNotBlank(f[0]) && StringUtil.isNotBlank(f[1])) {
				if(f[0].endsWith("AMT")||f[0].endsWith("AMT_F")||f[0].endsWith("QTY")||f[0].endsWith("UP")){
					iniMap.put(f[0], new BigDecimal(f[1]));	
				}else{
					iniMap.put(f[0], f[1]);	
				}
				
			}
		}
		return iniMap;
	}
}
