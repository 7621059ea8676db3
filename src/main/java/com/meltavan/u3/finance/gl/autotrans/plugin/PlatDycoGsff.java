/*
 * Builds the dropdown options for the bus value "fx", each option a map with "code" and "name".
 * "0" gives one option with code 0. "1" or "-1" give three options, listed as codes 1, 3, 2. Any
 * other value gives an empty list.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatDycoGsff implements ValueInf,SelectOptionGetter{

	/**
	 * Takes no configuration; every key and value is ignored.
	 */
	public void setValue(String key, String value) {
		
	}
	public List<Map> getOptions(DataMsgBus bus) {
		List<Map> list=new ArrayList<Map>();
		
		Map map1=new HashMap();
		Map map2=new HashMap();
		Map map3=new HashMap();
		Map map4=new HashMap();
		String zt="";
		
		String fx=bus.getString("fx");
		if(fx.equalsIgnoreCase("0")){
			map1.put("code", "0");
			map1.put("name", "无");
		}
		if(fx.equalsIgnoreCase("1")||fx.equalsIgnoreCase("-1")){
			map2.put("code", "1");
			map2.put("name", "按公式取数");
			map4.put("code", "2");
			map4.put("name", "按excel报表取数");
			map3.put("code", "3");
			map3.put("name", "按u3报表取数");
		}	
		// Only filled maps are added, in the order map1 to map4, so map3 (code 3) comes before
		// map4 (code 2).
		if(map1.isEmpty()||map1.size()<=0){}else{list.add(map1);}
		if(map2.isEmpty()||map2.size()<=0){}else{list.add(map2);}
		if(map3.isEmpty()||map3.size()<=0){}else{list.add(map3);}
		if(map4.isEmpty()||map4.size()<=0){}else{list.add(map4);}
		return list;
	}
}
