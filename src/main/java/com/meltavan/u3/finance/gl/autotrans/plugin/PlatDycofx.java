/*
 * Builds the dropdown options for the bus value "fx" as maps with "code" and "name". "0" gives
 * four options, codes 1 to 4. "1" or "-1" give a single option with code 6. Any other value gives
 * an empty list.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatDycofx implements ValueInf,SelectOptionGetter{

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
			map1.put("code", "1");
			map1.put("name", "转入");
			map2.put("code", "2");
			map2.put("name", "按比例转出余额");
			map3.put("code", "3");
			map3.put("name", "按比例转出借方发生额");
			map4.put("code", "4");
			map4.put("name", "按比例转出贷方发生额");
		}
		if(fx.equalsIgnoreCase("1")||fx.equalsIgnoreCase("-1")){
			// Code 6 is put in map2, so for "1" or "-1" it is the only filled map and the only
			// option.
			map2.put("code", "6");
			map2.put("name", "按公式转入");
		}	
		// Unfilled maps are skipped, so the list keeps the map1 to map4 order of whatever was
		// filled.
		if(map1.isEmpty()||map1.size()<=0){}else{list.add(map1);}
		if(map2.isEmpty()||map2.size()<=0){}else{list.add(map2);}
		if(map3.isEmpty()||map3.size()<=0){}else{list.add(map3);}
		if(map4.isEmpty()||map4.size()<=0){}else{list.add(map4);}
		return list;
	}

}
