/*
 * Loads the account grid and the currency grid when the page starts. It looks up the account code,
 * runs the auto2 query for the accounts, and then builds the currency list from the native
 * currency plus each distinct currency found on those accounts.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单页面 单栏帐主页面加载事件
 */
public class MulColAutoPlugin extends SqlPlugin implements SubmitListener{

	@Override
	public void setValue(String key, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBusDto) {

		dataMsgBusDto.send("cAcctCode", getDbService().exeEsoForString(createSql("select cCode,cName from gl_account where cGUID={cAcctGUID}  and $equal(iTaxAccount,iTaxAccount) ").getEso(dataMsgBusDto)));
		List<Map<String, Object>> list = (List<Map<String, Object>>) getDbService().queryForList("finance_gl_acctbook_mulcolnew.auto2",dataMsgBusDto);
		List<Map<String, Object>> gridlist2 = (List<Map<String, Object>>) getDbService().queryForList("finance_gl_acctbook_mulcolnew.getNativeCur",new Object[]{});
		// The native currency query must return at least one row; its first row is pre-selected by
		// setting choose to 1.
		gridlist2.get(0).put("choose","1");
		// 将科目中出现的币种去重后追加到币种列表
		List<String> list1 = new ArrayList<>();
		// Example: accounts with currencies X, blank, Y, X add rows X then Y; blanks and repeats
		// are skipped, and the order of first appearance is kept.
		for(Map<String, Object> map:list){
			String curGUID = (String) map.get("cCurGUID");
			if(StringUtil.isNotBlank(curGUID)&&!list1.contains(curGUID)){
				Map<String, Object> gridlistmap = new HashMap<>();
				MapUtil.copy(map, "cCurGUID:cCurCode:cCurName", gridlistmap, "curguid:curcode:curname");
				list1.add(curGUID);
				gridlist2.add(gridlistmap);
			}
		}
		form.updateWidgetValue("kmgrid", list,dataMsgBusDto);
		form.updateWidgetValue("curgrid", gridlist2,dataMsgBusDto);
	}

}
