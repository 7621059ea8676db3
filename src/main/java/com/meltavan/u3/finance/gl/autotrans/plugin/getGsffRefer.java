/*
 * Splits a formula text taken from the bus "code" value into cells of the current grid row. Text
 * with none of the three formula labels clears all four cells. Otherwise the full text goes to
 * "gsff", and the parts after "：" go to the local-currency, foreign-currency or quantity cells.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

public class getGsffRefer implements ValueInf,GridReferGetter{
	
	public void setValue(String name,String value){
		
	}

	public String getAcSql(DataMsgBus bus) {
		return null;
	}

	public String getReferContent(GridCommand command, DataMsgBus bus) {
		String curRowId = bus.getString("GRID_ROWID");
		String tnhzgs = IsNull(bus.getString("code"));

		if(tnhzgs.equals("")
				|| (tnhzgs.indexOf("本币公式：") <0
				&& tnhzgs.indexOf("外币公式：") <0
				&& tnhzgs.indexOf("数量公式：") <0 )){
			command.setCellValue(curRowId, "gsff", "");
			command.setCellValue(curRowId, "gsff_bb", "");
			command.setCellValue(curRowId, "gsff_yb", "");
			command.setCellValue(curRowId, "gsff_sl", "");
			return command.getScriptContent();
		}

		command.setCellValue(curRowId, "gsff", tnhzgs);
		// With a ";" after the first character, the part after it becomes the quantity formula and
		// the part before it the local or foreign one. For example, "本币公式：A+B;数量公式：C" sets gsff_bb
		// to "A+B" and gsff_sl to "C".
		if(tnhzgs.indexOf(";") > 0){
			command.setCellValue(curRowId, "gsff_sl", tnhzgs.substring(tnhzgs.indexOf(";")+1).substring(tnhzgs.substring(tnhzgs.indexOf(";")+1).indexOf("：")+1));
			if(tnhzgs.indexOf("本币") >= 0){
				command.setCellValue(curRowId, "gsff_bb", tnhzgs.substring(0,tnhzgs.indexOf(";")).substring(tnhzgs.substring(0,tnhzgs.indexOf(";")).indexOf("：")+1));
			}else{
				command.setCellValue(curRowId, "gsff_yb", tnhzgs.substring(0,tnhzgs.indexOf(";")).substring(tnhzgs.substring(0,tnhzgs.indexOf(";")).indexOf("：")+1));
			}				
		}else{
			// Without a usable ";", everything after the first "：" goes into one cell: the local
			// cell when "本币" appears anywhere, otherwise the foreign cell; gsff_sl is left as it
			// was.
			if(tnhzgs.indexOf("本币") >= 0){
				command.setCellValue(curRowId, "gsff_bb", tnhzgs.substring(tnhzgs.indexOf("：")+1));
			}else{
				command.setCellValue(curRowId, "gsff_yb", tnhzgs.substring(tnhzgs.indexOf("：")+1));
			}
		}
		return command.getScriptContent();
	}
	
	/**
	 * Null or any case of "null" becomes ""; other text is kept untrimmed.
	 */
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
