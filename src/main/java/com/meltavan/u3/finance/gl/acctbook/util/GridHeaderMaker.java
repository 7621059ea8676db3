/*
 * Works on column maps for a grid header; parse walks a column list and, recursively, each
 * column's children list.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridHeaderMaker {
	
	public Map<String,String> getGridHeaderInfo(List<Map> printCols){
		List<String> keys = new ArrayList<String>();
		Map map = new HashMap();
		//序号列
		map.put("value", "序号");
		map.put("rowIndex","");
		
		return null;
	}
	
	public void parse(List<Map> printCols){
		for(Map map : printCols){
			// Each layout key is set to an empty string in every map, at every depth of the tree.
			map.put("value", "");
			map.put("rowIndex","");
			map.put("colIndex","");
			map.put("colspan","");
			map.put("rowIndex","");
			map.put("rowspan","");
			if(map.get("children") != null) parse((List<Map>)map.get("children"));
		}
	}
}
