/*
 * Fills the current row's "zzzy" cell with a summary looked up by statement
 * "finance_gl_autotrans_plat.13" using the trimmed bus "code". When the lookup yields nothing, the
 * trimmed code itself is written instead.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.GridReferGetter;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;

public class getPzzyRefer implements ValueInf,GridReferGetter{
	
	public void setValue(String name,String value){
		
	}

	public String getAcSql(DataMsgBus bus) {
		return null;
	}

	public Object getReferContent(GridCommand command, DataMsgBus bus) {
		String curRowId = bus.getString("GRID_ROWID");
		String desc = IsNull(bus.getString("code"));

		desc = getZy(desc);
		// getZy gives "" for a null, "null" or blank result, so each of these falls back to the
		// code.
		if (!desc.equals(""))
			command.setCellValue(curRowId, "zzzy", desc);
		else{
			desc = IsNull(bus.getString("code"));

			command.setCellValue(curRowId, "zzzy", desc);
		}
		return command.getScriptContent();
	}
	

	
	private String getZy(String gzjs){
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		return IsNull(dbsvr.queryForString("finance_gl_autotrans_plat.13", new Object[]{
				IsNull(gzjs)
		}));
	}

	
	/**
	 * Null or any case of "null" becomes ""; other text is trimmed, so whitespace alone also
	 * becomes "".
	 */
	private String IsNull(Object t){
		String tt = "";
		if (t == null)
			return tt;
		else if(t.toString().trim().equalsIgnoreCase("null"))
			return tt;
		else{
			tt = t.toString().trim();
			return tt;
		}
	}

}
