/*
 * Turns a comma-separated list of column codes into multi-level header data. Each code's template
 * from initColMap is cloned and placed together with its ancestors. The columns are then flattened
 * into a list of header cell maps and four colon-separated strings. A subclass fills initColMap in
 * init, and parse can be repeated because it resets all results first.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 基本类, 处理多级表头
 * 模板继承于该类
 */
public abstract class GridPrintHeader {
	//处理后的表头信息
	private List<Map> pt_control_printheader;
	
	private String pt_control_printcolalign;
	private String pt_control_printcolname;
	private String pt_control_printcoltype;
	private String pt_control_printcolwidth;
	
	//处理的中间信息
	private List<GridPrintCol> allCols;
	private int cIndex;
	
	protected Map<String, GridPrintCol> initColMap;
	
	public GridPrintHeader(){
		// init runs before subclass field initializers, so it must not rely on them.
		init();
	};
	
	public abstract void init();
	
	public void reSet(){
		pt_control_printheader = new ArrayList<Map>();
		
		pt_control_printcolalign = "";
		pt_control_printcolname = "";
		pt_control_printcoltype = "";
		pt_control_printcolwidth = "";
		
		cIndex = 0;
	}
	
	public void parse(String colKeys){
		parse(colKeys, null);
	}
	
	public void parse(String colKeys,Map map){
		reSet();
		allCols = new ArrayList<GridPrintCol>();
		String[] colCodes = colKeys.split(",");
		GridPrintCol col = null;
		for(String colCode : colCodes){
			// Every code must exist in initColMap; an unknown code gives null and fails on clone.
			col = initColMap.get(colCode);
			dealCol(col.clone(), 0);
			cIndex++;
		}
		makeStr();
		if(map != null) putPrintHeaderToMap(map);
	}
	
	private void makeStr(){
		for(GridPrintCol col : allCols){
			pt_control_printheader.add(col.getPrintHeader());
			pt_control_printcolalign += col.getPrintColAlign();
			pt_control_printcolname += col.getPrintColName();
			pt_control_printcoltype += col.getPrintColType();
			pt_control_printcolwidth += col.getPrintColWidth();
		}
		
		pt_control_printcolalign = pt_control_printcolalign.replaceAll(":$", "");
		pt_control_printcolname = pt_control_printcolname.replaceAll(":$", "");
		pt_control_printcoltype = pt_control_printcoltype.replaceAll(":$", "");
		pt_control_printcolwidth = pt_control_printcolwidth.replaceAll(":$", "");
	}
	
	/**
	 * Ancestors are placed first, so they come before their leaves in allCols. The return value is
	 * the depth counted from the top, and a leaf's rIndex becomes 1 plus its ancestor count.
	 * Example: two leaves under one parent give the parent row 1, column 0 and colspan 2, and give
	 * the leaves row 2 in columns 0 and 1.
	 */
	private int dealCol(GridPrintCol col,int rIndex){
		int _rIndex = 0;
		if(col.parentCol != null) _rIndex += dealCol(getParentCol(col.parentCol), rIndex);
		
		if(col.leaf) col.cIndex = cIndex;
		if(!allCols.contains(col)) col.rIndex += _rIndex;
		if(!allCols.contains(col)) allCols.add(col);
		
		return _rIndex+1;
	}
	
	private GridPrintCol getParentCol(GridPrintCol col) {
		for(GridPrintCol existCol : allCols){
			if(existCol.equals(col)){
				existCol.colspan++;//已有父列,跨列数加1
				return existCol;
			}
		}
		// A new parent starts at the column of the leaf that first needs it.
		col.cIndex = cIndex;
		return col;
	}
	
	public void putPrintHeaderToMap(Map map){
		map.put("pt_control_printheader", pt_control_printheader);
		map.put("pt_control_printcolname", pt_control_printcolname);
		map.put("pt_control_printcolwidth", pt_control_printcolwidth);
		map.put("pt_control_printcolalign", pt_control_printcolalign);
		map.put("pt_control_printcoltype", pt_control_printcoltype);
	}
}
