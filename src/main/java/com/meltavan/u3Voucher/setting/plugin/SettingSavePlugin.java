/*
 * Saves the voucher-generation setting grid. On submit it reads the grid rows named by gridName
 * from the data bus and deletes the CO_TVType rows whose cFlag equals the bus value cSubSysCode.
 * It then inserts each grid row into subTable and logs the update. The delete runs before the
 * loop, so each submit rebuilds that subsystem's rows rather than updating them.
 */
package com.meltavan.u3Voucher.setting.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <B>类名</B>：SettingSavePlugin<BR>
 * <B>概要说明</B>：系统生成凭单设置
 */
public class SettingSavePlugin extends Plugin implements SubmitListener {
	
	private String mainTable = "";
	private String subTable = "";
	private String gridName = "";
	
	public void setValue(String key, String value) {
		if("mainTable".equals(key)) {
			mainTable = value;
		} else if("subTable".equals(key)) {
			subTable = value;
		} else if("gridName".equals(key)) {
			gridName = value;
		}
	}

	@SuppressWarnings("unchecked")
	public void doSubmitAction(AbstractForm form, DataMsgBus db) {
		
		List list = (List) db.getList(gridName);
		Crud crud = new Crud(subTable);
		//先删除生成凭单设置明细表的记录
		DbSvr svr = DbSvr.getDbService(null);
		DbSvr db2 = DbSvr.getDbService(null);
		db2.update("delete from CO_TVType where cFlag = ?", new Object[]{db.getString("cSubSysCode")});

		if(list!=null){
			for (Map map : (List<Map>) list) {
				// Grid bookkeeping keys are dropped so that they reach neither the insert values
				// nor the condition.
				map.remove("GRID_COLUMNNUM");
				map.remove("GRID_ROWID");

				//cGUID为空时生成新主键
				if("".equals(map.get("cGUID"))||map.get("cGUID")==null)	{
					map.put("cGUID", SimpleKey.getInstance().genKey());
				}
				
				// The condition is a copy, so removing the two type GUIDs leaves them in the
				// inserted values.
				Map extWhere = new HashMap(map);
				extWhere.remove("cVouTypeGUID");
				extWhere.remove("cTranTypeGUID");
				crud.defineCondition(extWhere);
				crud.defineValue(map);
				svr.execute(crud.getInsertEso());
			}
		}
		db.log("更新生成凭证设置");
	}
}
