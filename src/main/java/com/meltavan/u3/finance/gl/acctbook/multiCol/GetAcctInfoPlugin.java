/*
 * When a multi-column book's account is chosen, fills in the account code and currency, the list
 * of deeper account levels, and either the existing setting for that account and level or default
 * values. The first listed level is sent on the bus as iAccttoLevel. It is then used to find the
 * setting, which must have no assist item type, and to build the default name. The currency grid
 * starts with the first native-currency row marked chosen; when a setting exists, the setting's
 * non-native line currencies follow.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述：根据选择的多栏账科目的不同，显示相应名称和所有货币
 * 
 */
public class GetAcctInfoPlugin extends SqlPlugin implements SubmitListener {
	@Override
	public void setValue(String key, String value) {


	}
	
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String cAcctGUID = dataMsgBus.getString("cAcctGUID");
		// A blank account leaves the form unchanged.
		if (StringUtil.isBlank(cAcctGUID)) {
			return;
		}
		Map<String, Object> map = (Map<String, Object>) this.getDbService().getOneRecorder(
				"select a.cCode,a.cName,a.cFullCode,a.cCurGUID from gl_account a where a.cGUID like ?",
				new Object[] { cAcctGUID });
		String cAcctCode = map.get("cCode").toString();
		form.updateWidgetValue("cAcctCode", cAcctCode, dataMsgBus);		
		form.updateWidgetValue("cCurGUID", (String) map.get("cCurGUID"), dataMsgBus);

		// Lists levels of the account's active descendants, meaning codes that start with the
		// account code but are not equal to it. For example, code 6602 with children 660201 (level
		// 2) and 66020101 (level 3) yields levels 2 and 3.
		List<Map<String, Object>> accttoLevelList = this.getDbService()
				.getListResult(
						"select distinct iLevel code,cast(iLevel as varchar)+' 级' name from gl_account where iStatus=1 "
								+ "and cCode<>'" + cAcctCode + "' and cCode like '" + cAcctCode + "%' order by iLevel");
		form.updateWidgetLocalData("iAccttoLevel", accttoLevelList);
		// The lowest level becomes the default; with no child accounts the level is null, and that
		// null is what the setting lookup below binds.
		String iAccttoLevel = accttoLevelList.isEmpty() ? null : String.valueOf(accttoLevelList.get(0).get("code"));
		dataMsgBus.send("iAccttoLevel", iAccttoLevel);
		List<Map<String, Object>> list = this.getDbService().queryForList("finance_gl_acctbook_mulcolnew.getNativeCur");
		// The first row of the native-currency query is preselected.
		list.get(0).put("choose", "1");

		Map<String, Object> mulColSet = this.getDbService()
				.getOneRecorder("select cGUID,cCurGUID,iAnalyMethod,iAccttoLevel,cName from GL_MulColAcctBookSet where cAcctGUID=? and iAccttoLevel=? and cAcctItemTypeGUID is null",
						new Object[] { cAcctGUID, iAccttoLevel });
		if (mulColSet != null) {
			List<Map<String, Object>> curList = this.getDbService()
					.getListResult(
							"select distinct c.cGUID curguid,c.cCode curcode,c.cName curname from GL_MulColAcctBookSetLine t left join gl_currency c on t.cCurGUID=c.cGUID "
									+ "where cMulColAcctBookGUID=? and c.iNative<>1", new Object[] { mulColSet.get("cGUID") });
			for(Map<String, Object> cur:curList){
				// A line currency is marked chosen when its GUID appears anywhere in the setting's
				// stored cCurGUID text, which LoadAcctMulColPlugin splits as a comma-separated
				// list.
				if(mulColSet.get("cCurGUID").toString().contains(cur.get("curguid").toString())){
					cur.put("choose", "1");
				}
			}
			list.addAll(curList);
			form.updateWidgetValue("curgrid", list, dataMsgBus);

			List<Map<String, Object>> kmList = this.getDbService().queryForList("finance_gl_acctbook_mulcolnew.getLine",
					new Object[] { mulColSet.get("cGUID") });
			form.updateWidgetValue("kmgrid", kmList, dataMsgBus);
			form.updateWidgetValue("iAnalyMethod", mulColSet.get("iAnalyMethod"));
			form.updateWidgetValue("cName", mulColSet.get("cName"));
		} else {
			// The default name is the account name, then the level, then 级多栏账; for example, name X
			// at level 2 gives X2级多栏账.
			form.updateWidgetValue("cName", map.get("cName").toString() + dataMsgBus.getString("iAccttoLevel") + "级多栏账");
			form.updateWidgetValue("curgrid", new ArrayList<Map<String, Object>>(), dataMsgBus);
			form.updateWidgetValue("kmgrid", new ArrayList<Map<String, Object>>(), dataMsgBus);
		}

	}
	
}
