/*
 * Lists selectable accounts for the close screen. On submit it queries enabled leaf accounts that
 * are not bank, cash or cash-flow accounts and whose type has a null iProLo. It adds optional code
 * and name filters and writes the rows to widget "s".
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.ArrayList;
import java.util.List;

public class AcctTreeFetcherCloseFilter extends SqlPlugin implements SubmitListener {

	public void setValue(String name, String value) {

	}

	public AcctTreeFetcherCloseFilter() {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		String code=IsNull(dataMsgBus.getString("code"));
		String name=IsNull(dataMsgBus.getString("name"));
		StringBuffer sql=new StringBuffer();
		List params = new ArrayList();
		// iAcctItem is shown as 否 when it is '0' and as 是 for any other value.
		sql.append("SELECT a.cGUID,a.ccode code,a.cname name,(CASE WHEN a.iAcctItem = '0' THEN '否' ELSE '是' END) as iAcctItem,b.iProLo FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID and a.iStatus=1 and  b.iProLo is null ");
		sql.append(" and  a.ileaf=1 and a.iBank=0 and a.iCash=0 and a.iCashFlow=0 ");
		if(!code.equals("")){
			sql.append(" and a.ccode like ?");
			params.add(code + "%");
		}
		if(!name.equals("")){
			// The name must start or end with the input: "cash" matches "petty cash" and "cash
			// box" but not "a cash box".
			sql.append(" and (a.cname like ?  or a.cname like  ? )");
			params.add("%" + name);
			params.add(name + "%");
		}
		sql.append(" order by a.ccode asc");
		// With no filters, null is passed instead of an empty parameter array.
		Eso eso=new Eso(sql.toString(), params.isEmpty() ? null : params.toArray());
		DbSvr dbSvr = getDbService();
		List list = dbSvr.executeQuery(eso);
		
		form.updateWidgetValue("s", list, dataMsgBus);
		eso=null;
		
	}
	
	/**
	 * Null and the literal text "null" in any case both become "", so an unset field adds no
	 * filter.
	 */
	private String IsNull(Object value){
		if(value==null) return "";
		if(value.toString().trim().equalsIgnoreCase("null")) return "";
		return value.toString().trim();
	}

}
