/*
 * Runs before saving a transfer mapping and checks the submitted profit account against the rows
 * ticked on the page. doSubmitAction looks up the account by the "code" field and throws if
 * nothing is found. It then reads its profacct value and passes that to checkAcctItemMatching with
 * the "list" rows. That method requires each ticked row's auxiliary items to equal the profit
 * account's. checkAcctItemNum sends a browser confirm that resubmits with again=true and skips the
 * next plugin.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.InfoUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class PlptBeforeSavePlugin extends AutoTranSqlPlugin implements
		SubmitListener {

	@Override
	public void doSubmitAction(AbstractForm abstractForm, DataMsgBus msgBus) {
		String again = msgBus.getString("again"); // 用于标记是否已经执行了一次保存操作
		String alarmMsg = ""; // 提示信息内容
		String acctCode = msgBus.getString("code");
		Map acctMap = getDm().queryForMap(getSql(3), new String[] { acctCode }); // 检查科目编码对应的科目是否存在
		String acctCodeCheck = acctMap == null ? null : (String) acctMap.get("acctcode");
		// A null map and an empty map are both treated as a missing account, so the else branch
		// can rely on acctMap having entries.
		if (acctMap == null || acctMap.isEmpty())
			throw new BusinessException("本年利润科目【" + acctCode + "】不存在！");
		else {
			// 检查科目的往来性质
			String profAcct = IsNull((String) acctMap.get("profacct")); // 本年利润科目编号
			boolean isContact = Boolean.valueOf(getDm().checkIsOrNot(getSql(4),
					new String[] { acctCodeCheck }));
			if (!isContact) {
			}
			@SuppressWarnings("unchecked")
			List<Map> checkedList = (List<Map>) msgBus.getValue("list");
			checkAcctItemMatching(profAcct, checkedList); // 检查辅助核算项目是否匹配
			if (!"true".equals(again)) {

			}
		}
	}

	/**
	 * 检查是否是末级科目
	 * 
	 * @param acctCode
	 *            源科目编码
	 */
	private void checkLeafAcct(String acctCode) {
		String isLeaf = getDm().queryForString(getSql(0), new Object[] { acctCode });
		if (!isLeaf.equals("1")) // 非末级科目
			throw new CodeException("finance_gl_autotrans_plpt_01");
	}

	/**
	 * 检查本年利润科目的辅助核算项目是否和页面中勾选的科目一致
	 * 
	 * @param profAcct
	 *            本年利润科目
	 * @param checkedList
	 *            页面中本次已勾选的项目
	 */
	private void checkAcctItemMatching(String profAcct, List<Map> checkedList) {
		String itemSql = getSql(2);
		String checkSql = getSql(5);
		DbSvr dm = DbSvr.getDbService(null);
		// The item comparison happens only when query 5 returns a row for profAcct; otherwise
		// every ticked row is accepted without checks.
		if (dm.isHasResult(checkSql, new Object[] { profAcct })) {
			List<String> profitItemList = getDm().queryForList(itemSql, new Object[] { profAcct }, String.class); // 本年利润科目需要校验的辅助核算项目
			// A profit account that passed query 5 but has no items under query 2 is rejected
			// outright.
			if (profitItemList.isEmpty())
				throw new CodeException("finance_gl_autotrans_002");

			List<String> sameItemList;
			String itemId;
			for (Map m : checkedList) {
				// Only rows whose "checked" value is the string "1" are compared.
				if (m.get("checked").equals("1")) {
					itemId = (String) m.get("id");
					sameItemList = getDm().queryForList(itemSql,
							new Object[] { itemId }, String.class);
					// List.equals compares order as well as content, so ["A","B"] against
					// ["B","A"] is a mismatch.
					if (!profitItemList.equals(sameItemList))
						throw new BusinessException(
								"借贷方科目辅助核算项目不匹配，不允许对应结转！");
				}
			}
		}
	}

	/**
	 * 弹出确认框，确认后带 again=true 再次提交
	 * 
	 * @param abstractForm
	 */
	@SuppressWarnings("unused")
	private void checkAcctItemNum(AbstractForm abstractForm) {

		String info = InfoUtil.getInfo("finance_gl_autotrans_plet_03");
		// The message text is inserted between single quotes in the script; the resubmit runs only
		// when the user confirms.
		String confirm = "var a=window.confirm('" + info + "');";
		String yes = "if(a==true)PT.submit('finance_gl_autotrans_plet','config',null,'again=true');";
		JsCommand comm = new JsCommand();
		comm.addCommandSentence(confirm + yes);
		abstractForm.sendCommand(comm);
		// Skipping the next plugin stops the chain at this point, until the resubmitted request
		// comes back with again=true.
		skipNextPlugin();
	}

	/**
	 * 将空或是字符串"null"转换成空串
	 */
	public static String IsNull(String str) {
		// Unlike PlplanSavePlugin.IsNull, no trimming is done, so " null " is returned unchanged.
		if (str == null || str.equalsIgnoreCase("null") || str.equals(""))
			return "";
		else
			return str;
	}
}
