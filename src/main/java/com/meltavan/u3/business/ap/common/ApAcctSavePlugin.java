/*
 * Saves the rows of a configured grid into AP_AcctSetLine, one row per cCurrentGUID, through
 * NameMappingUtil. Each row is looked up by that value and then either inserted with a generated
 * cGUID or updated in place. After all rows are written, the form switches to view state and
 * reports success.
 */
package com.meltavan.u3.business.ap.common;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.business.ap.common.util.NameMappingUtil;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
* @ClassName: ApAcctSavePlugin
* @Description: 按币别保存往来科目设置，已存在则更新，否则新增
 */
public class ApAcctSavePlugin extends Plugin implements SubmitListener {
	private String tableName = "AP_AcctSetLine";
	/**
	 * Set from the "gridName" setting; it names the list read from the message bus.
	 */
	private String gridName =  "";
	
	public void setValue(String name, String value) {
		if ("gridName".equals(name)) {
			this.gridName = value;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {

		List detailList = dataMsgBus.getList(gridName);
		if(detailList!=null&&!detailList.isEmpty()){
			Map singleDetail = null;
			for (Iterator iterator = detailList.iterator(); iterator.hasNext();) {
				singleDetail = (Map) iterator.next();
				// A null lookup result for the row's cCurrentGUID means there is no stored row
				// yet, so the row is created; otherwise the existing row is updated.
				if(ApUtil.loadMain(
						tableName, "cCurrentGUID", singleDetail.get("cCurrentGUID")) == null){
					create(singleDetail,form,dataMsgBus);
				}else{
					update(singleDetail,form,dataMsgBus);
				}
			}
		}
		else{
			// With no rows, nothing is saved and the form keeps its state with no message.
			return;
		}
		form.setStateToShow("view");
		form.sendMessage("保存成功！");
	}
	private void create(Map<String, Object> dataMap,AbstractForm form, DataMsgBus dataMsgBus) {
		NameMappingUtil mapping = new NameMappingUtil();
		// Every listed key must be present in the row map or the insert throws; blank values are
		// then dropped, and the new cGUID is generated inside NameMappingUtil.
		String[] keys = new String[]{
				"cHeadGUID","cCurrentType","cCurrentGUID","cARAcctGUID","cARAcctGUID_F","cAPAcctGUID",
				"cAPAcctGUID_F","cARAdvAcctGUID","cARAdvAcctGUID_F","cAPAdvAcctGUID",
				"cAPAdvAcctGUID_F","cExcAcctGUID","cDiscAcctGUID","cPurAcctGUID",
				"cPurTaxAcctGUID","cSalAcctGUID","cSalTaxAcctGUID","cSettleAcctGUID",
				"cSettleAcctGUID1","cSettleAcctGUID2","cSettleAcctGUID3"
				};
		mapping.insert("cGUID",tableName, keys, dataMap);
	}
	private void update(Map<String, Object> dataMap,AbstractForm form, DataMsgBus dataMsgBus) {
		NameMappingUtil mapping = new NameMappingUtil();
		String[] values = new String[]{
			 "cARAcctGUID",
			 "cARAcctGUID_F",
			 "cAPAcctGUID",
			 "cAPAcctGUID_F",
			 "cARAdvAcctGUID",
			 "cARAdvAcctGUID_F",
			 "cAPAdvAcctGUID",
			 "cAPAdvAcctGUID_F",
			 "cExcAcctGUID",
			 "cDiscAcctGUID",
			 "cPurAcctGUID",
			 "cPurTaxAcctGUID",
			 "cSalAcctGUID",
			 "cSalTaxAcctGUID",
			 "cSettleAcctGUID",
			 "cSettleAcctGUID1",
			 "cSettleAcctGUID2",
			 "cSettleAcctGUID3"
		};
		// cCurrentGUID only matches the row and is kept out of the set clause; every column in
		// values must also be present in the row map.
		String key[] = new String[]{
				"cCurrentGUID"
		};
		mapping.update(tableName,key,values, dataMap);
	}

}
