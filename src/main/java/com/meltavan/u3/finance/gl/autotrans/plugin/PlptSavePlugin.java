/*
 * Saves the period profit-and-loss transfer setup as one batch of statements. It looks up the
 * profit account for the submitted code with query 6, then rebuilds the type-80 transfer voucher
 * header and its single line from scratch. It then walks the grid rows, sorting each row id into a
 * flagged or an unflagged list. When the profit account is not a leaf, each row's target account
 * is also checked against its sub-codes and auxiliary-accounting type before a mapping row is
 * queued. Nothing is executed until every row has passed, so a BusinessException thrown while
 * checking writes nothing.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlptSavePlugin extends AutoTranSqlPlugin implements SubmitListener {
	private Map<String, String> consist = null;

	public void setValue(String name, String value) {
		super.setValue(name, value);
		// Attributes other than "consist" are handled only by the superclass.
		if ("consist".equalsIgnoreCase(name))
			this.consist = CsUtil.buildAttributeMap(value);
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr ds = (DbSvr) Context.getBean("dbsvr");
		String vType = bus.getString("vouchtype");
		String acctcode = AcctUtil.IsNull(bus.getString("code"));
		String acctCode = "";
		String fgsfzhs = "";
		int rowno = 1;
		String strcodestr = "";
		// The query is keyed by the submitted code; "acctcode" in the result is the profit account
		// code t, and "profacct" is stored as cAcctGUID on the voucher line.
		Map tMap = getDm().queryForMap(getSql(6), new String[] { acctcode });
		String t = (String) tMap.get("acctcode");
		if (tMap == null || tMap.isEmpty())
			throw new BusinessException("本年利润科目【" + t + "】不存在！");
		String profitacct = AcctUtil.IsNull((String) tMap.get("profacct"));
		// For a non-leaf profit account, strcodestr holds its sub-codes; row targets are later
		// matched against it, and it is what the form gets back.
		boolean blnLeaf = AcctUtil.IsLeafAcct(t);
		if (!blnLeaf)
			strcodestr = AcctUtil.getSubCode(t);
		List itemList = (List) bus.getValue("list");
		List esoList = new ArrayList();
		// Existing type-80 headers and lines are deleted first, so each save replaces the setup
		// instead of adding to it; the new header and line are linked through pguid.
		esoList.add(new Eso("delete from gl_transfervoucher where iTranfType=80", null));
		esoList.add(new Eso("delete from GL_TransferVoucherLine where iTranfType=80", null));
		String pguid = SimpleKey.getInstance().genKey();
		String cguid = SimpleKey.getInstance().genKey();
		String code = "80";
		String pzrq = "期间损益结转";
		String periodRange = "1-12";
		String rowNo = "8000";
		String summary = "期间损益结转";
		String iStatus = "1";
		StringBuffer sb = new StringBuffer();
		sb.append("insert into GL_TransferVoucher(cGUID,iTranfType,cRemark,cPeriodRange,iRowNo,cVouTypeGUID,iStatus) values (?,?,?,?,?,?,?)");
		esoList.add(new Eso(sb.toString(), new Object[] { pguid, code, pzrq, periodRange, rowNo, vType, iStatus }));

		sb.delete(0, sb.length());
		sb.append(
				"insert into GL_TransferVoucherLine(cGUID,cTranfVouGUID,iRowNo,iTranfType,cVouTypeGUID,cRemark,cAcctGUID,cSummary,iStatus ) values (?,?,?,?,?,?,?,?,?)");
		esoList.add(new Eso(sb.toString(), new Object[] { cguid, pguid, rowNo, code, vType, pzrq, profitacct,
				summary, iStatus }));

		if ((itemList != null) && (itemList.size() > 0)) {
			int intRow = 0;
			String id = "";
			String acctCode1 = "";
			String acctId = "";

			StringBuffer tsql = new StringBuffer();
			StringBuffer tmsg = new StringBuffer();
			List idStrs = new ArrayList();
			List Idstrs0 = new ArrayList();

			Map curMap = null;
			tsql.delete(0, tsql.length());
			// The whole mapping table is cleared whenever the grid has rows, so only the mappings
			// queued in this save remain.
			tsql.append("delete from GL_TranferVoucherExc");
			esoList.add(new Eso(tsql.toString(), null));
			String idsList = "";
			String checked = "";

			Iterator iter = itemList.iterator();
			String ctAcctCode;
			String ctAcctName;
			while (iter.hasNext()) {
				curMap = (Map) iter.next();
				id = AcctUtil.IsNull((String) curMap.get("id"));
				// Isull turns null or "null" into "0", so only an explicit "1" flags a row; any
				// other value puts the id in the list that is cleared.
				checked = Isull(curMap.get("checked"));

				// Rows with an empty id join neither update list.
				if (!id.equals(""))
					if (checked.equals("1")) {
						idStrs.add(id);
					} else {
						Idstrs0.add(id);
					}
				if (!blnLeaf) {
					// intRow counts every row reaching this branch, including rows skipped for an
					// empty target, so the row numbers in messages follow the grid order.
					intRow++;
					acctCode1 = AcctUtil.IsNull(curMap.get("profacctcode"));
					String lossAcctCode = AcctUtil.IsNull(curMap.get("code"));
					if (acctCode1.equals("")) {
						continue;
					}
					// Only a code without "*" is checked for being a leaf. The account part used
					// afterwards is the text before the "*", e.g. "310101*x" gives "310101", or the
					// whole code when it has no "*".
					if ((acctCode1.indexOf("*") == -1) && (!AcctUtil.IsLeafAcct(acctCode1))) {
						tmsg.delete(0, tmsg.length());
						tmsg.append("本年利润科目【").append(t).append("】是非明细科目，第").append(intRow)
								.append("行设置的科目【").append(acctCode1).append("】不是其明细子科目，请先刷新页面！");

						throw new BusinessException(tmsg.toString());
					}
					ctAcctCode = (acctCode1.indexOf("*") == -1) ? acctCode1
							: acctCode1.substring(0, acctCode1.indexOf("*"));
					// This is a substring test: the target passes when its code appears anywhere
					// inside strcodestr. It is skipped when t is empty.
					if ((!t.equals("")) && (strcodestr.indexOf(ctAcctCode) == -1)) {
						tmsg.delete(0, tmsg.length());
						tmsg.append("第").append(intRow).append("行设置的科目【").append(ctAcctCode)
								.append("】不是本年利润科目【").append(t).append("】的有效明细子科目！");
						throw new BusinessException(tmsg.toString());
					}

					// Only a target account with an auxiliary type is checked: the row's loss
					// account must then have exactly the same type. The message differs depending
					// on whether the loss account has a type at all.
					ctAcctName = AcctUtil.getFzhscode(ctAcctCode);
					if (!ctAcctName.equals("")) {
						fgsfzhs = AcctUtil.getFzhscode(lossAcctCode);
						if (!fgsfzhs.equals(ctAcctName)) {
							tmsg.delete(0, tmsg.length());
							if (!fgsfzhs.equals(""))
								tmsg.append("第").append(intRow).append("行本年利润科目【").append(ctAcctCode)
										.append("】的辅助核算类型【").append(ctAcctName).append("】\n与该行损益科目【")
										.append(lossAcctCode).append("】的辅助核算类型【").append(fgsfzhs)
										.append("】无法匹配结转！");
							else {
								tmsg.append("第").append(intRow).append("行本年利润科目【").append(ctAcctCode)
										.append("】带有辅助核算类型【").append(ctAcctName).append("】，\n该行损益科目【")
										.append(lossAcctCode).append("】不带辅助核算，无法匹配结转！");
							}

							throw new BusinessException(tmsg.toString());
						}
					}
					tsql.delete(0, tsql.length());
					tsql.append(
							"insert into GL_TranferVoucherExc(CGUID,cAcctGUID,cDefine1) values(?,?,?)");
					// Each mapping links the row id, as cAcctGUID, to the target code with any "*"
					// part removed.
					esoList.add(new Eso(tsql.toString(),
							new Object[] { SimpleKey.getInstance().genKey(), id, ctAcctCode }));
				}
			}

			if (!idStrs.isEmpty()) {
				// One bound parameter is made per id, e.g. three ids give "(?,?,?)", and the ids
				// are passed as the statement's values.
				idsList = inPlaceholders(idStrs.size());
				tsql.delete(0, tsql.length());
				tsql.append("update GL_Account set iProfitLoss=1 where cGUID in ").append(idsList);
				esoList.add(new Eso(tsql.toString(), idStrs.toArray()));
			}

			if (!Idstrs0.isEmpty()) {
				idsList = inPlaceholders(Idstrs0.size());
				tsql.delete(0, tsql.length());
				tsql.append("update GL_Account set iProfitLoss=null where cGUID in ").append(idsList);
				esoList.add(new Eso(tsql.toString(), Idstrs0.toArray()));
			}

			ctAcctCode = null;
			ctAcctName = null;

			ctAcctName = null;
		}
		// The batch runs whether or not the grid has rows, so the header and line inserts and
		// the deletes queued above are always executed.
		ds.executeAllEso(esoList);

		// A value is returned only when t is non-empty: the sub-code string for a non-leaf
		// account, otherwise "1".
		if (!t.equals("")) {
			if (!blnLeaf)
				form.setReturn(strcodestr);
			else
				form.setReturn("1");
		}
		form.sendMessage("保存成功！");
	}

	/**
	 * Callers pass only non-empty counts; a count of 0 would give "()".
	 */
	private String inPlaceholders(int count) {
		StringBuffer b = new StringBuffer("(");
		for (int i = 0; i < count; i++)
			b.append(i > 0 ? ",?" : "?");
		b.append(")");
		return b.toString();
	}

	/**
	 * Defaults to "0" for null or any case of "null"; other values are returned untrimmed.
	 */
	private String Isull(Object t) {
		String str = "0";
		if (t == null)
			return str;
		if (t.toString().trim().equalsIgnoreCase("null"))
			return str;
		str = t.toString();
		return str;
	}
}
