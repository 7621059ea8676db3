/*
 * Answers a submit on the account query grid by building one SQL over gl_account, with currency
 * and unit names joined in and code, name, type, leaf and status placeholders in braces handed to
 * createSql, then running it by page. Each row flagged as carrying accounting items is then given
 * the dot-joined names of its item types, and the list is pushed into widget "s". When the bus
 * names item types, the account rows are inner-joined to the derived table that
 * AcctTreeFetcher.getAcctItemTypes builds, so only accounts carrying every listed type remain.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 科目查询grid数据获取类
 *
 */
public class AcctGridFetcher extends SqlPlugin implements SubmitListener{

	@SuppressWarnings("unchecked")
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String acctItemTypes=AcctTreeFetcher.getAcctItemTypes(bus.getString("acctItemType"));
		String controlCondi=bus.getString("condition");
		if(StringUtil.isNotBlank(controlCondi)){
			// The caller's condition is appended as an extra AND clause, with each '::' turned
			// into '=', so 'a.x::1' becomes ' and a.x=1'; a blank condition adds nothing.
			controlCondi=" and "+controlCondi.replace("::", "=");
		}
		else{
			controlCondi="";
		}
		
		String sql="select top 999999999 acct.cFullCode,acct.ccode,acct.cname,acct.ccode code,acct.cname name," +
				"acct.cGUID,(CASE WHEN acct.iAcctItem = '0'  and acct.iContact='0' THEN '0' ELSE '1' END) as iAcctItem ," +
				"isNull(cur.cName,'人民币') as curName,uom.cName as uomName " +
				" from gl_account acct left join gl_currency cur on cur.cGUID=acct.cCurGUID " +
				"left join CM_Unit uom on uom.cGUID=acct.cUomGUID  where acct.ccode like '{code:}%'" +
				" and acct.cname like '%{name:}%' and acct.cAcctTypeGUID like '%{type}%' "+controlCondi+
				" and acct.iLeaf>={leafAcct:0} and acct.iStatus>=1 and acct.iStatus<={showForBidden:1} ";
		
		//控制权限
		if(form.getId().endsWith("_s")){
			// Forms whose id ends in "_s" are limited to the account GUIDs listed under cGUIDs.
			sql+=" and $in(acct.cGUID,cGUIDs) ";
		}
		sql+=" order by acct.ccode asc";
		
		
		if(StringUtil.isNotBlank(acctItemTypes)){
			// String.replace swaps every ' where ', and the statement holds only one, so the
			// derived table aliased al is joined ahead of the filters.
			sql=sql.replace(" where ", new StringBuilder(" join ").append(acctItemTypes).append(" on acct.cGUID=al.cAcctGUID where "));
		}
		
		List result=getDbService().getListResultByPage(bus, createSql(sql));
	
		for(Iterator iterator=result.iterator();iterator.hasNext();){
			Map<String,Object> item=(Map<String,Object>)iterator.next();
			// Rows given '1' by the CASE, meaning iAcctItem or iContact is not '0', each cost one
			// extra query for their item type names.
			if("1".equals(item.get("iAcctItem"))){
				List acctItemTypeList=getDbService().getListResult("select t.cName from gl_accountline l left join gl_acctItemType t on l.cAcctItemTypeGUID =t.cGUID where cAcctGUID=?", new Object[]{item.get("cGUID")});
				String keys=null;
				for(Iterator ite=acctItemTypeList.iterator();ite.hasNext();){
					Map<String,Object> map=(Map<String,Object>)ite.next();
					// The first name starts the string and later ones are prefixed with '.',
					// giving for example 'Dept.Staff'; an account with no lines keeps null.
					if(keys==null){
						keys=(String)map.get("cName");
					}
					else{
						keys+="."+map.get("cName");
					}
				}
				item.put("acctItemNames", keys);
			}
		
		}
		
		form.updateWidgetValue("s",result, bus);
	}


	@Override
	public void setValue(String key, String value) {
		
	}

}
