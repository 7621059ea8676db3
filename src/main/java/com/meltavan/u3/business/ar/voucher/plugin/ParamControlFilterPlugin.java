/*
 * Filters a query result list in place using a preference. When the AR or AP voucher-control
 * preference is "n", rows whose gridRowName column equals rowData are removed; otherwise the list
 * comes back unchanged. setValue fills gridRowName and rowData by key.
 */
package com.meltavan.u3.business.ar.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.query.IDoResult;
import com.meltavan.platform.view.DataMsgBus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParamControlFilterPlugin extends Plugin implements IDoResult {
	
	private String paramCode;
	
	private String gridRowName;
	
	private String rowData;
	
	public List<Map> doResult(DataMsgBus bus, SqlInfo sqlInfo, List<Map> resultList) {
		
		String AR_AP = "";
		if(bus.getString("cSubSysCode") == null)
			AR_AP = "";
		else
			AR_AP = bus.getString("cSubSysCode").toString();
		
		String ParamCode = "";
		
		// Only the exact code "AR" selects the AR preference; a null or any other cSubSysCode
		// falls back to the AP one.
		if(AR_AP.equals("AR")){
			ParamCode = "U3_AR_VoucherControl";
		}else{
			ParamCode = "U3_AP_VoucherControl";
		}
			
		String value = Prefer.get(ParamCode);
		
		for(Iterator<Map> it = resultList.iterator();it.hasNext();) {
			Map o = it.next();
			// A row whose gridRowName column is null never matches.
			if(this.rowData != null && this.rowData.equals(o.get(this.gridRowName))) {
				// Rows are removed through the iterator, so the list can change while it is being
				// walked. With any preference value other than "n", every row stays.
				if("n".equals(value))	
					it.remove();
			}
		}
		
		return resultList;
	}

	public void setValue(String key, String value) {
		if("paramCode".equals(key)) {
			this.paramCode = value;
		} else if("gridRowName".equals(key)) {
			this.gridRowName = value;
		} else if("rowData".equals(key)) {
			this.rowData = value;
		}
	}

}
