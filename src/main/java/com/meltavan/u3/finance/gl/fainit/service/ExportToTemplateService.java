/*
 * Exports three period result lists into a multi-sheet Excel workbook: export reads the initial
 * year and month for "GL", queries each list for that period, and hands each list to
 * MutiSheetExcelExport with its print settings and a number format for amount and quantity
 * columns.
 */
package com.meltavan.u3.finance.gl.fainit.service;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.print.util.PrintFormat;
import com.meltavan.u3.finance.gl.acctbook.util.MutiSheetExcelExport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportToTemplateService {
	private String fileName = "";
	/**
	 * sheetNames.length sets how many sheets are written; printInfo and the collected lists need
	 * an entry at each of those indexes.
	 */
	private String[] sheetNames = null;
	@SuppressWarnings("rawtypes")
	private List<Map> printInfo = null;
	
	public ExportToTemplateService(String fileName,String[] sheetNames,List<Map> printInfo) {
		this.fileName = fileName;
		this.sheetNames = sheetNames;
		this.printInfo = printInfo;
	}
	
	@SuppressWarnings("rawtypes")
	public void export(DbSvr db) {
		
		Map<?,?> data = db.queryFirstRow("finance_gl_fainit_search.getInitTime", new Object[]{"GL"});
		List<?> kmData=db.queryForList("finance_gl_fainit_search.exportKmToTemplate", new Object[]{data.get("iInitYear"),data.get("iInitMonth")});
		List<?> fzData=db.queryForList("finance_gl_fainit_search.exportFzToTemplate", new Object[]{data.get("iInitYear"),data.get("iInitMonth")});
		List<?> wlData=db.queryForList("finance_gl_fainit_search.exportWlToTemplate", new Object[]{data.get("iInitYear"),data.get("iInitMonth")});
		
		// Null lists are skipped, so sheet i gets the i-th non-null list and a null result moves
		// later lists down one sheet.
		ArrayList<Object> sheetListData = new ArrayList<Object>();
		if(kmData!=null){
		sheetListData.add(kmData);
		}
		if(fzData!=null){
			sheetListData.add(fzData);
		}
		if(wlData!=null){
			sheetListData.add(wlData);
		}
		
		MutiSheetExcelExport me = new MutiSheetExcelExport(this.fileName);
		try{
			for(int i=0;i<this.sheetNames.length;i++){
				Map temInfo = printInfo.get(i);
				Object data_i = sheetListData.get(i);
				temInfo.put("pt_print", data_i);
				String cols = (String)temInfo.get("pt_control_printcolname");
				if(cols != null){
					Map<String, String> format = new HashMap<String, String>();
					Map<String, String> numberLength = new HashMap<String, String>();
					// The AMT_F test is needed because "iInitAMT_F" does not end with "AMT";
					// columns matching neither suffix get only the pattern.
					for(String col : cols.split(":")){
						if(col.endsWith("AMT") || col.endsWith("AMT_F")){
							numberLength.put(col, "GL_Param_CurrDecLen");
						}else if(col.endsWith("QTY")){
							numberLength.put(col, "GL_Param_QtyDecLen");
						}
						format.put(col, "#,##0.00");
					}
					temInfo.put("printstaticformat", PrintFormat.getStaticFormat(format, numberLength));
				}
				me.add(this.sheetNames[i], temInfo);
			}
			// The workbook is closed on success and on every failure.
			me.close();
		}catch(BusinessException e){
			me.close();
			throw e;
		}catch(Exception e){
			me.close();
			throw new RuntimeException(e);
		}
		
		
	}
	
	
}
