/*
 * Loads the multi-column book setting for the chosen account and level into the form, and does
 * nothing for a blank account. It reads the account's code and name and, when no level is chosen,
 * fills the level list and picks the lowest level. The currency grid starts with the first
 * native-currency row preselected. If a setting exists for the account and level, the form shows
 * its lines, its non-native line currencies (with stored ones marked chosen), its GUID, its name
 * and its analysis method. Otherwise the line grid is cleared, the GUID is set to null and a
 * default name is built.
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

/**
 * 描述：加载选定科目级数的多栏账
 * 
 */
public class LoadAcctMulColPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String cAcctGUID = dataMsgBus.getString("cAcctGUID");
		Util.isTx(dataMsgBus);
		if (StringUtil.isNotBlank(cAcctGUID)) {
			String acctToLevel = dataMsgBus.getString("iAccttoLevel");
			//取科目编码和名称
			Map<String, Object> map1 = (Map<String, Object>) this.getDbService().executeQuery(
							this.createSql("select cCode,cName from gl_account where cGUID={cAcctGUID}  and $equal(iTaxAccount,iTaxAccount) ").getEso(dataMsgBus)).get(0);
			String cAcctCode = map1.get("cCode").toString();
			String cAcctName = map1.get("cName").toString();

			// With no level on the bus, the lowest descendant level is chosen and sent back on the
			// bus so the setting query below, which binds {iAccttoLevel} from the bus, uses it.
			// For example, children at levels 2 and 3 make 2 the default; no children leaves the
			// level blank.
			if(StringUtil.isBlank(acctToLevel)){
				List<Map<String, Object>> list = this.getDbService().executeQuery(
						this.createSql("select distinct iLevel code,cast(iLevel as varchar)+' 级' name from gl_account where cCode<>'" 
								+ cAcctCode + "' and cCode like '" + cAcctCode + "%' order by iLevel").getEso(dataMsgBus));
				form.updateWidgetLocalData("iAccttoLevel", list);
				if(list != null && !list.isEmpty()){
					acctToLevel = list.get(0).get("code").toString();
					dataMsgBus.send("iAccttoLevel", acctToLevel);
				}
			}
			List<Map<String,Object>> curlist = this.getDbService().queryForList("finance_gl_acctbook_mulcolnew.getNativeCur");
			curlist.get(0).put("choose", "1");
			
			List<Map<String, Object>> list1 = this.getDbService()
					.executeQuery(
							this.createSql("select cGUID,cName,iAnalyMethod,cCurGUID from GL_MulColAcctBookSet where cAcctGUID={cAcctGUID}  and iAccttoLevel={iAccttoLevel} and $equal(iTaxAccount,iTaxAccount) ").getEso(dataMsgBus));
			// If several settings match, only the first row is used.
			if(list1 != null && !list1.isEmpty()){
				Map<String, Object> map = list1.get(0);

				List<Map<String, Object>> list2 = this.getDbService().queryForList("finance_gl_acctbook_mulcolnew.getLine",new Object[]{map.get("cGUID")});		

				// Lists only non-native currencies that occur on the setting's lines, since the
				// native one already heads curlist.
				List<Map<String, Object>> curList = this.getDbService().getListResult("select distinct c.cGUID curguid,c.cCode curcode,c.cName curname from GL_MulColAcctBookSetLine t " +
						"left join gl_currency c on t.cCurGUID=c.cGUID where t.cCurGUID is not null and c.iNative<>1 and t.cMulColAcctBookGUID=?",new Object[]{map.get("cGUID")});
				//为多栏账设置存好的币种打上标识
				String curGuids=(String)map.get("cCurGUID");
				// The stored cCurGUID is split on commas and matched exactly. For example, "g1,g2"
				// marks lines whose curguid is g1 or g2, while a blank value marks none.
				if(StringUtil.isNotBlank(curGuids)) {
					String[] guids=curGuids.split(",");
					List<String> list=new ArrayList<String>();
					for(String str: guids) {
						list.add(str);
					}
					for(Map<String,Object> cur:curList){
						if(list.contains(cur.get("curguid").toString())){
							cur.put("choose", "1");
						}
					}
				}
				curlist.addAll(curList);
				form.updateWidgetValue("kmgrid", list2, dataMsgBus);
				form.updateWidgetValue("curgrid", curlist, dataMsgBus);
				form.updateWidgetValue("cGUID", map.get("cGUID"), dataMsgBus);
				form.updateWidgetValue("cName", map.get("cName"), dataMsgBus);
				form.updateWidgetValue("iAnalyMethod", map.get("iAnalyMethod"), dataMsgBus);
			}else{
				form.updateWidgetValue("kmgrid", new ArrayList<Map<String,Object>>(), dataMsgBus);
				form.updateWidgetValue("curgrid", curlist, dataMsgBus);
				// The default name is the account name, then the level, then 多栏账; for example,
				// name X at level 2 gives X2多栏账. The cGUID widget is cleared.
				form.updateWidgetValue("cName", cAcctName + acctToLevel + "多栏账", dataMsgBus);
				form.updateWidgetValue("cGUID", null, dataMsgBus);
			}
		}
	}

}
