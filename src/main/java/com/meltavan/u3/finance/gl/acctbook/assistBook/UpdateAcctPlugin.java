/*
 * Refreshes the auxiliary item list and the currency choices when an account is picked. For a
 * parent account found in the session map noMxzAcctItemType, which AssistAcctListGetter fills, the
 * item types are the ones its children share. Otherwise the configured SQL id supplies them, and a
 * blank account empties both widgets.
 */
package com.meltavan.u3.finance.gl.acctbook.assistBook;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>类名： UpdateAcctPlugin</p>
 */
public class UpdateAcctPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Both SQL ids come from plugin configuration through setValue; other keys are ignored.
	 */
	private String getBzSqlid;
	private String getHsxmlxSqlid;
	
	@Override
	public void setValue(String key, String value) {
		if ("getBzSqlid".equals(key)){
			getBzSqlid = value;
		}else if ("getHsxmlxSqlid".equals(key)){
			getHsxmlxSqlid = value;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String cAcctCode = bus.getString("cAcctCode");
		if (StringUtil.isNotBlank(cAcctCode)){
		List hsxmList = bus.getList("hsxm");
		// An item list already on the bus is used as is; the lookups run only when none was sent.
		if (hsxmList==null){
			
			Map<String,Set> map=(Map<String, Set>) SessUtil.getAttribute("noMxzAcctItemType");
			
			if(map!=null&&map.size()>0 &&
					map.containsKey(cAcctCode) ){
				
				Set acctItemTypeSet=map.get(cAcctCode);
				// Each type GUID adds " or cGUID=…". The first "or" in the text is the one after
				// where, so replaceFirst removes it: types a and b give where cGUID='a' or
				// cGUID='b'.
				String sql="select cGUID as cHsxmlxGUID,cCode as cHsxmlxCode,"
						+ " cIDFieldName as cHsxmFName,"
						+ " cSQLTableName as cHsxmTName,"
						+ "cSearchUIName as cHsxmUIName,"
						+ " cName as cHsxmlx from GL_AcctItemType where ";
				for (Iterator iterator = acctItemTypeSet.iterator(); iterator
						.hasNext();) {
					String acctItemTypeGUID =(String) iterator.next();
					sql+=" or cGUID='"+acctItemTypeGUID+"'";
				}				
			    hsxmList = this.getDbService().getListResult(sql.replaceFirst("or", ""),new Object[0]);
			}
			else{
				hsxmList = this.getDbService().queryForList(getHsxmlxSqlid, bus);
			}
		}
	
		Util.addDataSetToHxsm(hsxmList);//增加数据集处理
		form.updateWidgetValue("hsxm", hsxmList, bus);
		List cCurGUIDList = this.getDbService().queryForList(getBzSqlid, bus);
		
		form.updateWidgetLocalData("cCurGUID", cCurGUIDList);
		// Keeps the currency chosen before; with none, the first row of the currency query is
		// used.
		String cCurGUID = bus.getString("cCurGUID_");
		if (StringUtil.isBlank(cCurGUID)){
			cCurGUID = (String) ((Map)cCurGUIDList.get(0)).get("code");
		}
		form.updateWidgetValue("cCurGUID", cCurGUID);
		form.updateWidgetValue("cCurGUID_", cCurGUID);
		
		}
		else
		{
			// A blank account empties both the currency choices and the item list.
			form.updateWidgetLocalData("cCurGUID", new ArrayList());
			form.updateWidgetValue("hsxm", new ArrayList(), bus);
		}
		
	}

}
