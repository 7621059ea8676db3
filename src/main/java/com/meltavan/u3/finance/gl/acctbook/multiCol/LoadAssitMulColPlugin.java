/*
 * Fills the multi-column book setup form after the account or assistant item type changes, picking
 * one of three paths from the two GUIDs on the bus. With no account it clears every field and
 * empties the type drop-down. With an account but no type it loads that account's type options and
 * blanks the type-dependent fields. With both, it reads the item type and looks for a stored set
 * for that pair: a stored set fills the form with its header and column lines, and otherwise a
 * default name is proposed and the grid is emptied.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadAssitMulColPlugin extends SqlPlugin implements SubmitListener{

	@Override
	public void setValue(String key, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String accountGuid=(String)dataMsgBus.getString("cAcctGUID");
		if(StringUtil.isNotBlank(accountGuid)){//加载当前科目
			// The account row is read here, but its name, currency and balance direction are only
			// used once a type is also chosen.
			Map map=getDbService().getOneRecorder("select cName,cCurGUID,iBalanceDir from gl_account where cGUID=?",new Object[]{accountGuid});
			String assitTypeGUID = (String)dataMsgBus.getString("cAcctItemTypeGUID");
			if(StringUtil.isBlank(assitTypeGUID)){
				String sql2 = "select acctItemType code,assistAcctName name from v_GL_AB_AssistAcctInfo where cGUID=?";
				List<Map<String, Object>> assistTypeList=(List<Map<String, Object>>)getDbService().getListResult(sql2,new Object[]{accountGuid});
				// Only the drop-down's option list is replaced; the fields below depend on a type,
				// and none is selected yet.
				form.updateWidgetLocalData("cAcctItemTypeGUID", assistTypeList);
				form.updateWidgetValue("cName","");
				form.updateWidgetValue("cHsxmUIName","");
				form.updateWidgetValue("cHsxmTName","");
				form.updateWidgetValue("cRemark","");
				form.updateWidgetValue("assistgrid",new ArrayList());
			}else{
				String sql2 = "select cSearchUIName,cSQLTableName,cRemark,cName from GL_AcctItemType where cGUID=?";
				Map assitTypeMap=getDbService().getOneRecorder(sql2,new Object[]{assitTypeGUID});
				// This runs before cSearchUIName is read below, so whatever the helper does to
				// that entry is what both branches put into the form.
				Util.setDataRightReferId(assitTypeMap, "cSearchUIName");
				Map equipRecord = getDbService().getOneRecorder("select cGUID,cName,iAnalyMethod,cCurGUID from GL_MulColAcctBookSet where cAcctGUID=? and cAcctItemTypeGUID=?",new Object[]{accountGuid,assitTypeGUID});
				if(equipRecord!=null&&!equipRecord.isEmpty()){
					String equipGuid = equipRecord.get("cGUID").toString();
					// Column lines come back in iNumber order, with ties broken by column code,
					// and the grid shows them in that order.
					List<Map<String, Object>> gridData = (List<Map<String, Object>>) getDbService().getListResult("select cAcctItemGUID,cColCode,cColName,iDCDir from GL_MulColAcctBookSetLine where cMulColAcctBookGUID=? order by iNumber,cColCode",new Object[]{equipGuid});
					form.updateWidgetValue("cGUID",equipGuid);
					form.updateWidgetValue("cName",equipRecord.get("cName").toString());
					form.updateWidgetValue("cHsxmUIName",assitTypeMap.get("cSearchUIName"));
					form.updateWidgetValue("cHsxmTName",assitTypeMap.get("cSQLTableName"));
					form.updateWidgetValue("cRemark",assitTypeMap.get("cRemark"));
					form.updateWidgetValue("iAnalyMethod",equipRecord.get("iAnalyMethod").toString());
					form.updateWidgetValue("cCurGUID",map.get("cCurGUID"));
					form.updateWidgetValue("iBalanceDir",map.get("iBalanceDir"));
					form.updateWidgetValue("assistgrid",gridData);
				}else{
					// For example, account name A and type name B give "AB多栏帐"; both names must be
					// non-null, or toString throws.
					String name=map.get("cName").toString()+assitTypeMap.get("cName").toString()+"多栏帐";
					// cGUID and iAnalyMethod are blanked so that no values from a previously
					// loaded set remain on the form.
					form.updateWidgetValue("cGUID","");
					form.updateWidgetValue("iAnalyMethod","");
					form.updateWidgetValue("cName",name);
					form.updateWidgetValue("cCurGUID",map.get("cCurGUID"));
					form.updateWidgetValue("cHsxmUIName",assitTypeMap.get("cSearchUIName"));
					form.updateWidgetValue("cHsxmTName",assitTypeMap.get("cSQLTableName"));
					form.updateWidgetValue("iBalanceDir",map.get("iBalanceDir"));
					form.updateWidgetValue("cRemark",assitTypeMap.get("cRemark"));
					form.updateWidgetValue("assistgrid",new ArrayList());
				}
			}
		}else{
			form.updateWidgetValue("cName","");
			form.updateWidgetValue("iBalanceDir","");
			form.updateWidgetValue("cCurGUID","");
			form.updateWidgetValue("cHsxmUIName","");
			form.updateWidgetValue("cHsxmTName","");
			form.updateWidgetValue("cRemark","");
			form.updateWidgetValue("assistgrid",new ArrayList());
			form.updateWidgetLocalData("cAcctItemTypeGUID", new ArrayList());
		}
	}

}
