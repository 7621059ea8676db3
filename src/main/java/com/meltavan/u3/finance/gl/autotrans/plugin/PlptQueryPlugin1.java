/*
 * Loads the current-year profit account into the header widgets. It then fills the grid with every
 * active leaf profit-and-loss account, pairing each row with the profit account or a mapped
 * sub-account. Submitting reruns the same load, so the form and grid are refreshed from the
 * database each time.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;

import java.util.List;
import java.util.Map;

public class PlptQueryPlugin1 extends SqlPlugin implements SubmitListener {

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");
		StringBuilder sql = new StringBuilder(200);
		sql.append("SELECT a.cVouTypeGUID vouchtype,a.cAcctGUID profacct,a.cRemark remark,a.cSummary summary,");
		sql.append("b.cCode acctcode,b.cCode code,b.cName acctname,'' accttype ");
		sql.append("FROM GL_TransferVoucherLine a ");
		sql.append("JOIN GL_Account b ON a.cAcctGUID=b.cguid ");
		sql.append("WHERE a.iTranfType=80 and a.iStatus=1 and b.iStatus=1");
		// 本年利润科目
		Map<String, Object> profitAcct = dbSvr.load(new Eso(sql.toString(), null));
		String acctCode = "";
		String acctName = "";
		String acctTypename = "";
		// With no row, the header widgets are left untouched and acctCode stays empty. That later
		// marks every grid row as unchecked.
		if (null != profitAcct && profitAcct.size() > 0) {
			if (!AcctUtil.IsNull(profitAcct.get("profacct")).equals("")) {
				acctCode = AcctUtil.IsNull((String) profitAcct.get("acctcode"));
				acctName = AcctUtil.IsNull((String) profitAcct.get("acctname"));
				acctTypename = AcctUtil.IsNull(AcctUtil.getItemTypeName((String) profitAcct.get("profacct")));
				profitAcct.put("accttype", acctTypename);
			}
			bus.sendout(profitAcct);
			//leaf:页面用于控制本年利润科目代码选择类型
			//iLeaf:保存是否是末级科目
			if (!acctCode.equals("")) {
				if (!AcctUtil.IsLeafAcct(acctCode)) {
					String leaf = "0";
					form.updateWidgetValue("leaf", leaf, bus);
					// 判断是否是末级科目
					form.updateWidgetValue("iLeaf", "0", bus);
					// 获得子码规则
					form.updateWidgetValue("subcode", AcctUtil.getSubCode(acctCode), bus);
				} else {
					String leaf = "1";
					form.updateWidgetValue("iLeaf", "1", bus);
				}
			}
			form.updateWidgetValue("acctcode", acctCode, bus);
			form.updateWidgetValue("acctname", acctName, bus);
			form.updateWidgetValue("accttype", acctTypename, bus);
		}
		// The default query marks every row checked with a constant '1'. When the profit account
		// is a non-leaf account, the query is replaced so the checked flag comes from each
		// account's iProfitLoss instead.
		StringBuffer s=new StringBuffer();
		s.append("SELECT a.cGUID id,a.cCode code,a.cName name,b.cName type,'1' as checked FROM GL_Account a,GL_AccountType b ");
		s.append("where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and b.iProLo=1");
		s.append(" and  a.iLeaf=1");
		s.append("  order by a.cCode");
		if(!acctCode.equals("") && !AcctUtil.IsLeafAcct(acctCode)){
			 s.delete(0, s.length());
			 s.append("SELECT a.cGUID id,a.cCode code,a.cName name,b.cName type,a.iProfitLoss checked FROM GL_Account a,GL_AccountType b ");
			 s.append("where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and b.iProLo=1 and a.iLeaf=1 order by a.cCode");
		}
		List<Map<String, Object>> gridList = dbSvr.executeQuery(new Eso(s.toString(), null));
		String itemid="";
		if(gridList!=null&&gridList.size()>0){
			for(Map<String,Object>m:gridList){
				itemid=AcctUtil.IsNull((String)m.get("id"));
				// Replaces the joined account-type name with AcctUtil's item-type name for the
				// row's account id.
				m.put("type",AcctUtil.getItemTypeName(itemid));
				// With a leaf profit account the first query selected '1' for every row, so every
				// row is paired with the profit account's code, name and type.
				if(!AcctUtil.IsNull(m.get("checked")).equals("")&&AcctUtil.IsNull(m.get("checked")).equals("1")&&!acctCode.equals("")&&AcctUtil.IsLeafAcct(acctCode)){
					m.put("profacctcode",acctCode);
					m.put("profacctname",acctName);
					m.put("profaccttype",acctTypename);
				}
				if(!acctCode.equals("")){
					// A leaf profit account forces checked to "1" and skips the sub-account
					// lookup. Under a non-leaf account, the row's cDefine1 mapping, if present,
					// supplies the sub-account code, name and type; each getProactId call runs its
					// own query.
					if(AcctUtil.IsLeafAcct(acctCode)){
						m.put("checked", "1");
						continue;
					}
					else if(!getProactId(itemid).equals("")) {
						m.put("profacctcode",AcctUtil.getCodeNameItem(getProactId(itemid)));
						m.put("profacctname",AcctUtil.getNameBycode(getProactId(itemid)));
						m.put("profaccttype",AcctUtil.getItemTypeNameBycode(getProactId(itemid)));
					}
				}
				else{
					m.put("checked","0");
				}
			}
			// The grid widget is updated only when the query returned rows; an empty result leaves
			// the grid unchanged.
			form.updateWidgetValue("list", gridList, bus);
		}
		
	}
	
	private String getProactId(String cAcctGUID)
	{
		DbSvr dm = (DbSvr) Context.getBean("dbsvr");
		return AcctUtil.IsNull(dm.getStringResult(
				"select cDefine1 from  GL_TranferVoucherExc where cAcctGUID=? ",
				new Object[]{cAcctGUID}));
		
	}

	@Override
	public void setValue(String key, String value) {
	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// Resubmitting simply repeats the whole create-time load to refresh header and grid.
		this.onFormCreate(form, bus);
	}
}
