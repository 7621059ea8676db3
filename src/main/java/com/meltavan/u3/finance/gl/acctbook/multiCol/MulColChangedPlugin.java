/*
 * Refreshes the multi-column general ledger query header after the set changes. It runs the
 * configured query for the selected set, copies the first row's type, remark, currency, unit and
 * analysis method onto the form, and enables or disables the option checkboxes from those values.
 * Any exception is printed and swallowed, so fields set before the failure stay updated.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.basic.Util;

import java.util.List;
import java.util.Map;

/**
 * 多栏账总账部分点击立即查询刷新按钮触发的事件
 */
public class MulColChangedPlugin extends SqlPlugin implements SubmitListener{
	/**
	 * This SQL id arrives through setValue and must be set before a submit, because the query runs
	 * with it directly.
	 */
	private String getAcctItemsBySetupSqlid;
	
	public void setValue(String attr, String val) {
		if("getAcctItemsBySetupSqlid".equals(attr))
		{
			getAcctItemsBySetupSqlid=val;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBusDto) {
		try
		{
			List<Map<String,Object>> data=getDbService().queryForList(getAcctItemsBySetupSqlid,dataMsgBusDto);
			Util.addDataSetToHxsm(data);
			if(data.isEmpty()==false)
			{
				Map<String,Object> equipRecord=data.get(0);
				form.updateWidgetValue("cAcctItemTypeGUID", equipRecord.get("cGUID"));
				form.updateWidgetValue("cAcctItemTypeName", equipRecord.get("cName"));
				form.updateWidgetValue("cHsxmUIName", equipRecord.get("cHsxmUIName"));
				form.updateWidgetValue("cHsxmTName", equipRecord.get("cHsxmTName"));
				// 只保留等号后面的部分
				String args=equipRecord.get("cRemark")==null?"":equipRecord.get("cRemark").toString();
				if(args.length()>0){
					args=args.substring(args.indexOf("=")+1);
				}
				form.updateWidgetValue("cRemark", args);
				form.updateWidgetValue("cCurGUID", equipRecord.get("cCurGUID"));
				form.updateWidgetValue("cUomGUID", equipRecord.get("cUomGUID"));
				form.updateWidgetValue("iAnalyMethod", equipRecord.get("iAnalyMethod"));
				if(equipRecord.get("cCurGUID")!=null){
					form.executeJs("PT.wid('showFC').setDisabled(false);");
				}else{
					form.executeJs("PT.wid('showFC').setDisabled(true);");
					form.updateWidgetValue("showFC", "false");
				}
				// The cast expects the query to return a Short. Only the value 1 enables the two
				// display options; any other value or null resets them to false and disables them.
				Short iAnalyMethod=(Short) (equipRecord.get("iAnalyMethod"));
				if(iAnalyMethod!=null && iAnalyMethod==1)
				{
					form.executeJs("PT.wid('xsjdfs').setDisabled(false);PT.wid('noShow2').setDisabled(false);");
				}else{
					form.updateWidgetValue("xsjdfs", "false");
					form.updateWidgetValue("noShow2", "false");
					form.executeJs("PT.wid('xsjdfs').setDisabled(true);PT.wid('noShow2').setDisabled(true);");
				}
				if(equipRecord.get("cUomGUID")!=null){
					form.executeJs("PT.wid('showQTY').setDisabled(false);");
				}else{
					form.executeJs("PT.wid('showQTY').setDisabled(true);");
					form.updateWidgetValue("showQTY", "false");
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
