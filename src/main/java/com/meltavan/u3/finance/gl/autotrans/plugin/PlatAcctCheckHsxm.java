/*
 * On submit, reloads grid "hxgrid" from the configured query when the bus carries a cCode. It then
 * splits the bus value "hsxm" into three maps keyed by item type, holding name, full name and
 * guid. For each grid row it looks up the row's cHsxmlx in those maps and writes the three values
 * into the row's cells through one script. The script is built in jsBuff by appendJs and sent to
 * the form. setValue must have stored the query under key "getHsxmlx" before a submit that has a
 * cCode.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatAcctCheckHsxm extends SqlPlugin implements SubmitListener{
	
	private String getHsxmlx;
	
	Map hsmap=new HashMap();
	Map hsmap1=new HashMap();
	Map hsmap2=new HashMap();
	
	StringBuffer jsBuff = new StringBuffer();
	String grid="hxgrid";
	String hmlx="";
	String hmmc="";
	String hmmc1="";
	String hmmc2="";
	
	@SuppressWarnings("unchecked")
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		
		List<Map> list=new ArrayList<Map>();
		
		if(bus.getValue("cCode")!=null){
		list=(List<Map>)getDbService().queryForList(getHsxmlx,bus);
		
		
		form.updateWidgetValue(grid, list, bus);
		
		}
		
		String hsxm=Isull(bus.getString("hsxm"));
		

		// Returns early unless hsxm is non-empty and longer than 30 characters, and has a
		// full-width colon, "[" and "]" each after position 0; for example "a：b" returns here.
		if(hsxm.equals("")||hsxm.indexOf("：")<=0||hsxm.length()<=30||hsxm.indexOf("[")<=0||hsxm.indexOf("]")<=0){
			return;	
		}

		// entries separated by "~", each "type：name,fullName,guid"
		String[] hsxms=hsxm.split("~");
		if(hsxms.length==0){
			hsxms[0]=hsxm;
		}
		if(hsxms.length>0){
			
			for(int i=0;i<hsxms.length;i++){
				// The key is the text before the first "："; for "A：n,f,g" hsmap gets A→n, hsmap1
				// gets A→f (between first and last comma) and hsmap2 gets A→g (after last comma);
				// a repeated type keeps the last entry.
				hsmap.put(hsxms[i].substring(0,hsxms[i].indexOf("：")),hsxms[i].substring(hsxms[i].indexOf("：")+1,hsxms[i].indexOf(",")));
				hsmap1.put(hsxms[i].substring(0,hsxms[i].indexOf("：")),hsxms[i].substring(hsxms[i].indexOf(",")+1,hsxms[i].lastIndexOf(",")));
				hsmap2.put(hsxms[i].substring(0,hsxms[i].indexOf("：")),hsxms[i].substring(hsxms[i].lastIndexOf(",")+1));
			}
		}
		
		if(hsmap!=null&&hsmap.size()>0){
			// Rows are reread from the bus under the grid name, so the loop walks the rows as
			// submitted, not the query result above.
			list=(List<Map>)bus.getList(grid);
			if(list!=null&&list.size()>0){
				// setCellValue rows are numbered from 1 in list order.
				int i=1;
				for(Map map:list){
					 hmlx=(String)map.get("cHsxmlx");
					 
					 // A type missing from the maps gives null, which Isull turns into "", so that
					 // row's three cells are set empty.
					 hmmc=Isull(((String)hsmap.get(hmlx)));
					 
					 hmmc1=Isull(((String)hsmap1.get(hmlx)));
					
					 hmmc2=Isull(((String)hsmap2.get(hmlx)));
					 
					 System.out.println("hmmc="+hmmc+"|"+"hmmc1="+hmmc1+"|"+"hmmc2="+hmmc2);
					 
					 appendJs(i+"","cHsxmName",hmmc);
					 appendJs(i+"","cHsxmFName",hmmc1);
					 appendJs(i+"","cHsxmCguid",hmmc2);
					 i++;
				}
				// The whole buffer goes to the form as one command after the loop.
				JsCommand jsCommand = new JsCommand();
				jsCommand.addCommandSentence(jsBuff.toString());
				form.sendCommand(jsCommand);
			}
		}
	
	}

	public void setValue(String key, String value) {
		if("getHsxmlx".equals(key)){
			this.getHsxmlx=value;
		}
		
	}
	
	
	/**
	 * Adds one setCellValue call; the value goes between single quotes, escaped for a script string.
	 */
	private void appendJs(String rowIndex, String cellName, String cellValue) {
		jsBuff.append(" $('");
		jsBuff.append(grid);
		jsBuff.append("').setCellValue(");
		jsBuff.append(rowIndex); //行号
		jsBuff.append(",");
		jsBuff.append("'");
		jsBuff.append(cellName); //列名
		jsBuff.append("'");
		jsBuff.append(",");
		jsBuff.append("'");
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example a'b becomes a\'b.
		jsBuff.append(cellValue.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n")); //单元格值
		jsBuff.append("'");
		jsBuff.append(");");
	}
	
	/**
	 * Null, or any text that trims to "null" in any letter case, becomes ""; other values come
	 * back via toString without trimming.
	 */
	private String Isull(Object value){
		if (value == null){
			return "";
		}
		if (value.toString().trim().equalsIgnoreCase("null")){
			return "";
		}
		return value.toString();
	}

}
