/*
 * Before-action and submit check that blocks voucher creation when a bill, or the payment it was
 * passed on from, already has a cash or bank statement line tied to a voucher. doBeforeAction
 * reads the GUID from the configured bus key and swaps in iPreDevolveGUID from AP_Payment when one
 * is set. It then checks the cash table and then the bank table. On a hit, the matching message
 * goes into msg and action reports it in the configured mode. The message texts and msg are
 * instance fields shared by all calls on one instance.
 */
package com.meltavan.u3Voucher.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3Common.busutil.MsgException;

import java.util.List;
import java.util.Map;

/**
 * 银行日记账或现金日记账不能重复
 * 
 */
public class StatementValidPlugin extends Plugin implements IBeforeAction,
		SubmitListener {

	/**
	 * These are held per instance and rewritten on every check, so the wording follows the
	 * latest call on this instance.
	 */
	private String EXISTCORPSTATEMENT = "该单据已生成了银行日记账并生成凭证,不能生成凭证!";
	private String EXISTCASHSTATEMENT = "该单据已生成了现金日记账并生成凭证,不能生成凭证!";

	/**
	 * Bus key that holds the bill GUID; it can be changed with setValue("cGUID", ...).
	 */
	private String cGUID = "cGUID";
	/**
	 * Reporting mode: sendMsg, alert or throw. Any other value still blocks but reports nothing.
	 */
	private String action = "sendMsg";

	private String msg = "";

	public void setValue(String key, String value) {
		if ("cGUID".equals(key))
			this.cGUID = value;
		else if ("action".equals(key))
			this.action = value;
	}

	public boolean doBeforeAction(DataMsgBus in) {
		String matchGuid = in.getString(cGUID);
		String preDevolveGUID = getTurnPreGUID(matchGuid);
		// Without a source payment, the wording is reset to refer to this bill, replacing the
		// source-bill wording that an earlier call may have left.
		if (null != preDevolveGUID) {
			matchGuid = preDevolveGUID;
		} else {
			EXISTCORPSTATEMENT = "该单据已生成了银行日记账并生成凭证,不能生成凭证!";
			EXISTCASHSTATEMENT = "该单据已生成了现金日记账并生成凭证,不能生成凭证!";
		}
		// isExistCashStatement returns true when no linked statement exists, so a false result
		// here means the bill is blocked. A cash hit returns before the bank table is queried.
		if (!isExistCashStatement(matchGuid))
			return action(in);
		if (!isExistCorpStatement(matchGuid))
			return action(in);
		return true;
	}

	public String getTurnPreGUID(String orderGUID) {
		String preGUID = null;
		String sql = "select iPreDevolveGUID from AP_Payment where cGUID = ?";
		List listResult = DbSvr.getDbService(null).getListResult(sql,
				new Object[] { orderGUID });
		// Only the first row is read. A null or empty iPreDevolveGUID leaves the result null and
		// the wording unchanged.
		if (listResult != null && listResult.size() > 0) {
			Object preDevolveGUID = ((Map) listResult.get(0))
					.get("iPreDevolveGUID");
			if (null != preDevolveGUID
					&& !"".equals(preDevolveGUID.toString())) {
				preGUID = preDevolveGUID.toString();
				EXISTCORPSTATEMENT = "源单据已生成了银行日记账并生成凭证,不能生成凭证!";
				EXISTCASHSTATEMENT = "源单据已生成了现金日记账并生成凭证,不能生成凭证!";
			}
		}
		return preGUID;
	}

	public void doSubmitAction(AbstractForm view, DataMsgBus in) {
		// In throw mode the exception propagates instead of reaching setReturn.
		boolean flag = doBeforeAction(in);
		if (flag) {
			view.setReturn(true);
		} else {
			view.setReturn(false);
		}
	}

	private boolean action(DataMsgBus in) {
		// 发送状态栏消息
		if ("sendMsg".equals(action)) {
			// sendMsg mode writes the message to the bus key msg, which RecordVoucherPlugin.valid
			// collects.
			in.send("msg", this.msg);
			return false;
		} else if ("alert".equals(action)) {
			in.getForm().sendMessage(msg);
			return false;
		} else if ("throw".equalsIgnoreCase(action)) {
			throw new MsgException(msg);
		}
		return false;
	}

	/**
	 * 判断本次核销是否存在银行对账明细
	 * 
	 * @param cGUID
	 * @return
	 */
	public boolean isExistCorpStatement(String cGUID) {
		if (!isExists("CA_CorpStatement", "cVouGuid", cGUID)) {
			return true;
		} else {
			msg = EXISTCORPSTATEMENT;
			return false;
		}
	}

	/**
	 * 判断本次是否存在现金对账明细
	 * 
	 * @param cGUID
	 * @return boolean
	 */
	public boolean isExistCashStatement(String cGUID) {
		if (!isExists("CA_CashStatement", "cVouGuid", cGUID)) {
			return true;
		} else {
			msg = EXISTCASHSTATEMENT;
			return false;
		}
	}
	public boolean isExists(String tableName, String column, String key) {
		if (tableName == null)
			return false;
		if (column == null)
			return false;

		DbSvr ctxt = (DbSvr) Context.getBean("dbsvr");
		String dataQuerySql = "";
		String sourceTable = "";
		// The join always targets the other statement table; for example, CA_CorpStatement rows
		// are joined to CA_CashStatement.
		if(tableName.equals("CA_CorpStatement")){
			sourceTable="CA_CashStatement";
		}else{		
			sourceTable="CA_CorpStatement";
		}
		// A row whose own cToAccountRelation is set yields a null cGUID.
		dataQuerySql = "select CASE WHEN sta.cToAccountRelation IS NULL THEN sta.cGUID ELSE NULL END AS cGUID from " +
				tableName +" sta " +"left join "+sourceTable +" sta2 on sta2.cToAccountRelation = sta.cGUID "+
				"where sta." + column + " = ?";
		List relationVouData = ctxt.getListResult(dataQuerySql, new Object[] { key });
		if (relationVouData == null || relationVouData.isEmpty())
			return false;
		// Only the first row's cGUID is passed to the named query, and any returned row counts as
		// existing.
		Object cGuid = ((Map) relationVouData.get(0)).get("cGUID");
		List list = ctxt.queryForList("u3_voucher.relationMain", new Object[] { cGuid });
		if(list == null || list.isEmpty()){
			return false;
		} else {
			return true;
		}
	}
}
