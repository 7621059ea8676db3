/*
 * On submit, turns the chosen assist item into an 18-character item-type id, loads the accounts
 * for that id with the SQL configured as setAcctSqlId, and fills the "Account" dropdown. Built-in
 * item keys map to fixed ids. Any other choice is a numbered custom item: its values are loaded
 * into "cAccItemCode" and its id is computed from its number. When no account matches, the
 * dropdown gets a single placeholder and is disabled.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssistAccount extends SqlPlugin implements SubmitListener {
	/**
	 * SQL id taken from setValue under the name "setAcctSqlId"; all other names are ignored. It is
	 * used on every submit, so it must be configured beforehand.
	 */
	private String setAcctSqlId;
	@Override
	public void setValue(String name, String value) {
		if ("setAcctSqlId".equals(name)) {
			setAcctSqlId=value;
		}
	}

	@Override
	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus dataMsgBus) {
		String item=dataMsgBus.getString("item");
		String tempValue = new String();
		// 辅助项目
		if (item.equals("employee")) {
			// 职员
			tempValue = "000000000000000003";
		} else if (item.equals("dept")) {
			// 部门
			tempValue = "000000000000000002";
		} else if (item.equals("custom")) {
			// 客户
			tempValue = "000000000000000001";
		} else if (item.equals("supply")) {
			// 供应商
			tempValue = "000000000000000004";
		} else if (item.equals("material")) {
			//物料
			tempValue = "000000000000000015";
		}else if (item.equals("storehouse")) {
			//仓库
			tempValue = "000000000000000016";
		}else if (item.equals("reve")) {
			//收入
			tempValue = "000000000000000017";
		}else if (item.equals("OutFunc")) {
			//支出功能分类
			tempValue = "000000000000000018";
		}else if (item.equals("OutEcno")) {
			//支出经济分类
			tempValue = "000000000000000019";
		}else {
			// 自定义核算项目
			String acctItem = dataMsgBus.getString("acctItem");
			// The number is placed into a table name and later parsed, so anything but digits is
			// rejected with the same exception parseInt would raise.
			if (!acctItem.matches("\\d+")) {
				throw new NumberFormatException("For input string: \"" + acctItem + "\"");
			}
			// Pads one digit to two, so "3" becomes "03" and the query reads
			// GL_AcctIItemType00003.
			if(acctItem.length()==1){
				acctItem = "0"+acctItem;
			}
			String queryItemdata = "select t.ccode code,t.ccode+' '+t.cname name from GL_AcctIItemType000" + acctItem + " t where iLeaf=1 and iStatus=1 order by t.ccode";
			queryItemdata=RightConstructSqlPlugin.getInstance().getDataRightSqlBySql(queryItemdata);
			//查询自定义核算项目数据
			List listItemdata = getDbService().getListResult(queryItemdata, new Object[0]);
			// An empty result still gives the combo one blank-coded "----" row.
			if (listItemdata == null || listItemdata.isEmpty()) {
				listItemdata = new ArrayList();
				Map map = new HashMap();
				map.put("code", "");
				map.put("name", "----");
				listItemdata.add(map);
			}
			//赋值
			abstractForm.updateWidgetLocalData("cAccItemCode", listItemdata);
			// Example: "03" gives 3+4=7 and "000000000000000007", which is 18 characters; "12"
			// gives 16 and a 19-character string, whose first zero is dropped to keep 18.
			tempValue = "00000000000000000" + (Integer.parseInt(acctItem) + 4);
			if (tempValue.length() == 19) {
				tempValue = tempValue.replaceFirst("0", "");
			}
		}
		String val=RightConstructSqlPlugin.getInstance().getDataRightSqlBySqlid(setAcctSqlId);
		List <Map<String, String>> accountBySetAcctSql = getDbService().getListResult(val, new Object[] { tempValue });
		// With no accounts, the dropdown is emptied to a placeholder, cleared, disabled, and the
		// user is alerted.
		if (accountBySetAcctSql.isEmpty()) {
			Map map = new HashMap();
			map.put("code", "");
			map.put("name", "----");
			List list = new ArrayList();
			list.add(0, map);
			abstractForm.updateWidgetLocalData("Account", list);
			abstractForm.updateWidgetValue("Account", "", dataMsgBus);
			abstractForm.executeJs("PT.wid('Account').setDisabled(true);alert('不存在此核算项目的科目');");
		} else {
			// Otherwise the rows are kept on the bus as well as in the widget, the first account
			// is preselected and the dropdown is enabled.
			dataMsgBus.storeMyData("Account", accountBySetAcctSql);
			abstractForm.updateWidgetLocalData("Account", accountBySetAcctSql);
			abstractForm.updateWidgetValue("Account", accountBySetAcctSql.get(0).get("code"), dataMsgBus);
			abstractForm.executeJs("PT.wid('Account').setDisabled(false);");
		}
	}
}
