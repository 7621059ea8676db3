/*
 * Builds a map from five general-ledger preference keys to one shared flag. The flag is true only
 * when CO_SysInit holds iInitState 1 for subsystem GL; a missing row or any other state gives
 * false for every key.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.db.DbSvr;

import java.util.HashMap;
import java.util.Map;

public class WidgetStatus {
	public static Map<String, Boolean> getWidgetControl(){
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		Number number = DbSvr.getDbService(null).getNumberResult("select iInitState from CO_SysInit where cSubSysCode = ?", new Object[]{Constants.STR_SYSCODE_GL});
		boolean isInitialized = number!=null && number.intValue() ==1;
		map.put("GL_Param_UseCussent", isInitialized);
		map.put("GL_Param_IsIniCheckDetail", isInitialized);
		map.put("GL_Param_CurrDecLen", isInitialized);
		map.put("GL_Param_PriceDecLen", isInitialized);
		map.put("GL_Param_QtyDecLen", isInitialized);
		return map;
	}
}
