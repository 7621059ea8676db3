/*
 * Saves a new multi-column set from the form by first inserting the header row and then inserting
 * one line for each row of the kmgrid grid. The header step sends the new cGUID onto the bus and
 * the line inserts read it back, so this order must be kept.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.List;
import java.util.Map;

public class SaveProjPlugin extends SqlPlugin implements SubmitListener {
	@Override
	public void setValue(String attr, String val) {
	}
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus dataMsgBus) {
		updateMulColAcctBookSet(dataMsgBus);
		String dataStr =new  String();
		List<Map<String, Object>> leftdata = (List<Map<String, Object>>) dataMsgBus.getValue("kmgrid");
		for (Map<String, Object> map : leftdata) {
			// Each row needs non-null dir, acctCode and itemName; a row missing one throws after
			// the earlier rows are already inserted.
			String dir = map.get("dir").toString();
			String dataStr1 = map.get("acctCode").toString();
			String dataStr3 = map.get("itemName").toString();
			String insertAcctItemType="insert into GL_MulColAcctBookSetLine (cGUID,cMulColAcctBookGUID,iDCDir,cColCode,cColName) values (?,?,?,?,?)";
			getDbService().execute(insertAcctItemType, new Object[]{SimpleKey.getInstance().genKey(), dataMsgBus.getString("cGUID"), dir, dataStr1, dataStr3});
		}
	}
	public void updateMulColAcctBookSet(DataMsgBus dataMsgBus) {
		// Account and mulcolName must be present in the request parameters; a missing one makes
		// toString throw before anything is written.
		String Account = dataMsgBus.getParamValues().get("Account").toString();
		String AcctGUID = (String) getDbService().queryForString("finance_gl_acctbook_mulcolnew.getAcctGUID",new Object[]{Account});
		String mulcolname = dataMsgBus.getParamValues().get("mulcolName").toString();
		// Each header gets a fresh key, account type "0" and status 1; the values are sent to the
		// bus so the template placeholders can bind them.
		String cAcctypeGUID="0";
		String insertequip="insert into GL_MulColAcctBookSet (cGUID,cAcctGUID,cName,cAcctypeGUID,iStatus) values (";
		String equipGuid= SimpleKey.getInstance().genKey();
		dataMsgBus.send("cGUID", equipGuid);
		dataMsgBus.send("cAcctGUID", AcctGUID);
		dataMsgBus.send("cName", mulcolname);
		dataMsgBus.send("cAcctypeGUID", cAcctypeGUID);
		String equipExpression=insertequip+"{cGUID},{cAcctGUID},{cName},{cAcctypeGUID},1)";
		Eso eso5 = this.createSql(equipExpression).getEso(dataMsgBus);
		getDbService().execute(eso5);
	}

}
