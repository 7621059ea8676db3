/*
 * Copies the bus "code" text into the row's "hsxm" cell and derives "hsxm_hs" from it. Texts that
 * are empty, 30 characters or shorter, or lack "：", "[" or "]" after the first position leave
 * hsxm_hs empty. Otherwise the text is split on "~", and from each piece the part before its first
 * comma is kept, joined with spaces.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

public class getHsxmRefer implements ValueInf,GridReferGetter{
	
	public void setValue(String name,String value){
		
	}

	public String getAcSql(DataMsgBus bus) {
		return null;
	}

	public String getReferContent(GridCommand command, DataMsgBus bus) {
		String curRowId = bus.getString("GRID_ROWID");

		// 核算项目简码
		String tcode = IsNull(bus.getString("code"));
	
		StringBuffer s = new StringBuffer();
		if( tcode.equals("") || (tcode.indexOf("：") <= 0) || (tcode.length() <= 30) || (tcode.indexOf("]") <= 0) || (tcode.indexOf("[") <= 0)  ){
			command.setCellValue(curRowId,"hsxm", tcode);
			command.setCellValue(curRowId,"hsxm_hs", s.toString());
			return command.getScriptContent();
		}else{
			String str[] =tcode.split("~");
			
			if(str.length == 0){
				str[0]=tcode;
			}
			if(str.length > 0){
				for(int i=0;i<str.length;i++){
					// entries without a comma or ending in a bare comma are skipped
					if( str[i].indexOf(",") < 0 || str[i].substring(str[i].lastIndexOf(",")).equalsIgnoreCase(",")){
						
					}else{
						// For example, pieces "A01,x" and "B02,y" give "A01 B02 ", with a trailing
						// space.
						s.append(str[i].substring(0,str[i].indexOf(","))).append(" ");
					}
				}
			}
		}

		command.setCellValue(curRowId,"hsxm", tcode);
		command.setCellValue(curRowId,"hsxm_hs", s.toString());
		return command.getScriptContent();
	}
	

	private String IsNull(Object t){
		String tt = "";
		if (t == null)
			return tt;
		else if(t.toString().trim().equalsIgnoreCase("null"))
			return tt;
		else{
			tt = t.toString();
			return tt;
		}
	}

}
