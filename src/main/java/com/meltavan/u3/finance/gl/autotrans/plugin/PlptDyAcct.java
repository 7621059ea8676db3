/*
 * Supplies the drop-down options for the sub-account column: leaf, active accounts whose full code
 * starts with the profit account code posted as "code". Each option's code value is rewritten as
 * code*name,item-types.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.ValueInf;
import com.meltavan.platform.view.basicWidget.fetcher.SelectOptionGetter;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlptDyAcct implements ValueInf,SelectOptionGetter{

	public void setValue(String field, String value) {
		
	}

	public List<Map> getOptions(DataMsgBus bus) {
		DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
		List options = new ArrayList();
		String profacctcode = bus.getString("code");//本年利润科目
		profacctcode = AcctUtil.IsNull(profacctcode);
		//有本年利润科目
		StringBuilder valueb = new StringBuilder();
		String value="";
		// With no profit account code no query runs, and the empty list is returned.
		if (!profacctcode.equals("")) {
			options =dbsvr.getListResult("select ccode as code, (ccode+'-'+cname) as name from gl_account where cfullcode like ? and ileaf=1 and istatus=1 order by ccode", new Object[]{profacctcode+"%"});
		}
		if(options!=null && options.size()>0){//构建select下拉
			for(Object o:options){
				Map tmplist =(Map)o;
				String code=AcctUtil.IsNull(tmplist.get("code"));
				// The builder is reused across rows, so it is cleared before each one; code 4103
				// becomes "4103*" plus the name, a comma and the item types.
				valueb.delete(0, valueb.length());
				valueb.append(code).append( "*")
				.append(AcctUtil.getNameBycode(code)).append(",")
				.append(AcctUtil.getItemTypeNameBycode(code));
				tmplist.put("code", valueb.toString());
			}
		}
		return options;
	}

}
