/*
 * Holds one column of a multi-level print header. A leaf carries code, name, width, align and
 * type, while a grouping column built by the three-argument constructor has only code, name and
 * rowspan and is linked from its children through parentCol. GridPrintHeader clones these from
 * templates and fills in the computed spans and indexes.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class GridPrintCol {
	//数据域
	String code;
	String name;
	String width;
	String align;
	String type;
	//计算的数据域
	int rowspan;
	int colspan;
	/**
	 * rIndex is the 1-based header row; it starts at 1, and GridPrintHeader adds the number of
	 * ancestors.
	 */
	int rIndex;
	int cIndex;
	boolean leaf;
	public GridPrintCol parentCol;
	private GridPrintCol(){}
	
	public GridPrintCol(String code, String name, String width, String align,String type, int rowspan) {
		this.code = code;
		this.name = name;
		this.width = width;
		this.align = align;
		this.type = type;
		this.rowspan = rowspan;
		
		colspan = 1;
		rIndex = 1;
		leaf = true;
	}

	public GridPrintCol(String code, String name, int rowspan) {
		this.code = code;
		this.name = name;
		this.rowspan = rowspan;
		
		colspan = 1;
		rIndex = 1;
		leaf = false;
	}

	public Map getPrintHeader(){
		Map map = new HashMap();
		map.put("value", name);
		map.put("colIndex", cIndex);
		map.put("colspan", colspan);
		map.put("rowIndex", rIndex);
		map.put("rowspan", rowspan);
		return map;
	}
	
	public String getPrintColName(){
		// Groups return an empty string, so joining every column's result yields a colon-separated
		// list of leaf values only, with one trailing colon to strip.
		if(leaf) return code+":";
		else return "";
	}
	
	public String getPrintColAlign(){
		if(leaf) return align+":";
		else return "";
	}
	
	public String getPrintColWidth(){
		if(leaf) return width+":";
		else return "";
	}
	
	public String getPrintColType(){
		if(leaf) return type+":";
		else return "";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(!(obj instanceof GridPrintCol)) return false;
		GridPrintCol col = (GridPrintCol) obj;
		// Columns are equal when their codes match, which lets GridPrintHeader merge separate
		// clones of the same parent.
		if(code.equals(col.code)) return true;
		else return false;
	}
	
	@Override
	public GridPrintCol clone(){
		GridPrintCol col = new GridPrintCol();
		Class sourceClazz = this.getClass();
		Field[] fields = sourceClazz.getDeclaredFields();
		for(Field field : fields){
			try {
				// The parent chain is cloned recursively, so spans computed on a clone never
				// change the template's parents.
				if(field.getName().equals("parentCol")){
					GridPrintCol parentCol = (GridPrintCol) field.get(this);
					if(parentCol != null) field.set(col, parentCol.clone());
				}else{
					field.set(col, field.get(this));
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException();
			} 
		}
		return col;
	}
	
	public static void main(String[] args) {
		GridPrintCol col = new GridPrintCol("icredit","贷方", 1);
		GridPrintCol col1 = new GridPrintCol("icreditamt","金额", "60", "left", "Number", 1);
		col1.parentCol = col;
		col1.clone();
		System.out.println();
	}
}
