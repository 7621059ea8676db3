/*
 * Clears the balances of one account and of every account whose full code starts with its code,
 * and takes the account's own values off its ancestors. doSubmitAction only reacts to the
 * "clearone" action. getUpdateList reads the account's GL_AccountBook row, deletes the matching
 * GL_AssistBook and GL_AcctCheckInit rows, subtracts from the ancestor rows and then zeroes the
 * account and its descendants. After that, COAfterDeleteLinePlugin.setParam runs with the same
 * database service.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClearAccountBookByAcctPlugin extends SqlPlugin implements
		SubmitListener {

	public void setValue(String property, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if (bus.isAction("clearone")) {
			DbSvr db = this.getDbService();
			getUpdateList(bus.getParamValues(), db);

			new COAfterDeleteLinePlugin().setParam(db);
		}

	}

	private List<Map> getUpdateList(Map m, DbSvr db) {

		List<Map> list = new ArrayList();
		List<Map> list1 = null;
		List<Map> list2 = null;
		// list1 上级科目
		// list2 本级及明细科目
		String is = "iYearDebitQTY;iYearDebitAMT_F;iYearDebitAMT;iYearCreditQTY;iYearCreditAMT_F;iYearCreditAMT;iInitQTY;iInitAMT_F;iInitAMT";
		String acctguid = m.get("cAcctId") + "";

		//本级科目
		Map parentSet = db
				.getOneRecorder(
						"select cGUID,iYearDebitQTY,iYearDebitAMT_F,iYearDebitAMT,iYearCreditQTY,iYearCreditAMT_F,iYearCreditAMT,iInitQTY,iInitAMT_F,iInitAMT from GL_AccountBook where cAcctGUID=?",
						new Object[] { acctguid });
		//科目code
		String code = m.get("cFullCode")+"";
		
		//所有父级科目的code
		String[] parentCode = code.split("\\.");
		String codestr = "";
		StringBuffer str= new StringBuffer();
		List<Object> codeParams = new ArrayList<Object>();
		// Ancestor codes are built by joining segments without separators. For cFullCode
		// "1001.01.02" the parameters are "1001" and "100101", and str becomes "?,?". A code
		// without a dot leaves str empty and list1 null, so no ancestor row is changed.
		for(int i=0;i<parentCode.length-1;i++){
			codestr = codestr+parentCode[i];
			str.append("?");
			codeParams.add(codestr);
			if(i!=(parentCode.length-2)){
				str.append(",");
			}
		}
		
		StringBuffer sb = new StringBuffer();
		sb
		.append(
		"select cGUID,iYearDebitQTY,iYearDebitAMT_F,iYearDebitAMT,iYearCreditQTY,iYearCreditAMT_F,iYearCreditAMT,iInitQTY,iInitAMT_F,iInitAMT")
		.append(" from GL_AccountBook where cAcctGUID in(")
		.append("select cGUID from GL_Account where cCode in(").append(str).append("))");
		
		if(!"".equals(str.toString())){
		 list1 = db.getListResult(sb.toString(), codeParams.toArray());
		}
		
		// The pattern code + "%" matches the account itself and every account below it, e.g.
		// "1001.01" matches "1001.01.02".
		list2 = db.getListResult("select cGUID,cAcctGUID from Gl_AccountBook where cAcctGUID in(select cGUID from GL_Account where cFullCode like ?)", new Object[] { code + "%" });
		
		// Auxiliary and check-init rows are removed for all accounts in list2 before any balance
		// is changed.
		delFZinit(list2,db);
		String[] i = is.split(";");
		//修改 父级科目 值
		if (list1 != null) {
		for (Map m1 : list1) {
			Object[] arr = new Object[is.split(";").length];
			for (int a = 0; a < i.length; a++) {
				// Each ancestor column loses the cleared account's value: an ancestor iInitAMT of
				// 500 and an account iInitAMT of 120 give 380. The map is updated too, so the
				// returned list holds the new values.
				arr[a] = new BigDecimal(m1.get(i[a]) + "")
						.subtract(new BigDecimal(parentSet.get(i[a]) + ""));
			
				
				m1.put(i[a], arr[a]);
				}
			Crud crud = new Crud("GL_AccountBook");
			crud.define(is, arr);
			crud.defineCondition("cGUID", new Object[] { m1.get("cGUID") });
			db.execute(crud.getUpdateEso());
		}
		}
		//本级及明细科目清零
		for (Map m3:list2) {
			Crud crud = new Crud("GL_AccountBook");
				
			// Nine zeros, one for each column in is, in the same order.
			crud.define(is, new Object[] { Double.valueOf(0), Double.valueOf(0),
					Double.valueOf(0), Double.valueOf(0), Double.valueOf(0), Double.valueOf(0), Double.valueOf(0), Double
					.valueOf(0), Double.valueOf(0) });
			
			crud.defineCondition("cGUID", new Object[] { m3.get("cGUID") });
			db.execute(crud.getUpdateEso());
			
			String i1[]=is.split(";");
			
			for (String cs:i1) {
				// The in-memory rows mirror the zeroed columns as the text "0.00".
				m3.put(cs, "0.00");
			}
		}

		if(list1 != null){
			list.addAll(list1);
		}
		if(list2 != null){
			list.addAll(list2);
		}
	
		
		return list;
	
	}
	
	private void delFZinit(List<Map> mList,DbSvr db){
		
		// A null or empty list deletes nothing. Otherwise the account GUIDs are quoted into one IN
		// list, e.g. ('g1','g2').
		if(mList!=null && !mList.isEmpty()){
			
			StringBuffer sb = new StringBuffer();
			
			for(int i=0;i<mList.size();i++){
				if(i==0){
					sb.append("(");
				}
			
				if(i!=(mList.size()-1)){
					sb.append("'").append(mList.get(i).get("cAcctGUID")).append("',");
				}else{
					sb.append("'").append(mList.get(i).get("cAcctGUID")).append("')");
				}
			}
			
			String sql_del = "delete from GL_AssistBook where cAcctGUID in"+sb;
			String sql_cfin = "delete from GL_AcctCheckInit where cAcctGUID in"+sb;
			
			db.update(sql_del, new Object[0]);
			db.update(sql_cfin, new Object[0]);
		}
	}
}
