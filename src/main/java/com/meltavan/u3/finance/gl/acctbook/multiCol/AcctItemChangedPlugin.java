/*
 * When the assist item type chosen for an account changes, fills the form's assist fields from
 * that item type and reloads any multi-column book setting that already exists for the same
 * account and item type. setValue stores three SQL ids from configuration. doSubmitAction then
 * runs them in order: the item type lookup, the setting lookup and the setting's lines. The
 * setting's cGUID from the second step is shown on the form and also sent on the bus, so the line
 * query can bind it.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述：核算项目改变时,自动加载对应的核算项目字段和多栏账卡片是否存在校验
 *
 */
public class AcctItemChangedPlugin extends SqlPlugin implements SubmitListener {
	
	/**
	 * SQL id for the setting's lines; the query is bound from the data bus, so it can run only
	 * after cGUID has been sent there.
	 */
	private String getMulColSetLineSqlid;
	private String getMulColSetSqlid;
	private String getcHsxmUINameSqlid;

	@Override
	public void setValue(String key, String value) {
		if("getMulColSetLineSqlid".equals(key)) {
			this.getMulColSetLineSqlid = value;
		}
		if("getMulColSetSqlid".equals(key)) {
			this.getMulColSetSqlid = value;
		}
		if("getcHsxmUINameSqlid".equals(key)) {
			this.getcHsxmUINameSqlid = value;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		try {
			DbSvr dbSvr = this.getDbService();
			String cAcctGUID = dataMsgBus.getValue("cAcctGUID").toString();
			String cAcctItemTypeGUID = dataMsgBus.getValue("cAcctItemTypeGUID").toString();
			
			// The item type's row supplies the table name and remark under the same keys,
			// cHsxmTName and cRemark, that AutoFillPlugin reads from the bus.
			Map<String, Object> assist = dbSvr.queryFirstRow(getcHsxmUINameSqlid, new Object[] {cAcctItemTypeGUID});
			form.updateWidgetValue("cHsxmUIName", assist.get("cHsxmUIName"));
			form.updateWidgetValue("cHsxmTName", assist.get("cHsxmTName"));
			// A null remark becomes an empty string, so the widget never receives null.
			form.updateWidgetValue("cRemark", assist.get("cRemark") == null ? "" : assist.get("cRemark").toString());
			//查找同一科目、同一核算项目类型的多栏账设置
			Map<String, Object> mulcolSet = dbSvr.getOneRecorder(this.createSqlWithId(getMulColSetSqlid).getPureSql(), new Object[] {cAcctGUID, cAcctItemTypeGUID});
			List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
			String cGUID = "";
			// With no existing setting, cGUID stays empty, the assist grid gets an empty list and
			// the name keeps the value already on the bus.
			if(mulcolSet != null && mulcolSet.size() > 0) {
				cGUID = mulcolSet.get("cGUID").toString();
				dataMsgBus.send("cGUID", mulcolSet.get("cGUID"));
				list = dbSvr.queryForList(getMulColSetLineSqlid, dataMsgBus);
				form.updateWidgetValue("cName", mulcolSet.get("cName"));
			} else {
				form.updateWidgetValue("cName", dataMsgBus.getString("cName"));
			}
			form.updateWidgetValue("cGUID", cGUID);
			
			form.updateWidgetValue("assistgrid", list, dataMsgBus);
			
			//分析方式
			form.updateWidgetValue("iAnalyMethod", dbSvr.getStringResult("select iAnalyMethod from gl_mulcolacctbookset where cGUID=?", new Object[] {cGUID}));
			
			
		} catch(Exception e) {
			// Any exception from the lookups or widget updates is rethrown wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
		
	}

}
