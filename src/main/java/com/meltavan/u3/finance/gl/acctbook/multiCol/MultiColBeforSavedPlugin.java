/*
 * Prepares the bus before a set is saved or deleted. It flags tax-account mode from sys and, on
 * delete, looks up the set's name by cGUID and puts it on the bus; it always returns true.
 */
package com.meltavan.u3.finance.gl.acctbook.multiCol;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.DataMsgBus;

public class MultiColBeforSavedPlugin extends SqlPlugin implements IBeforeAction{

	@Override
	public void setValue(String attr, String val) {
	}

	@Override
	public boolean doBeforeAction(DataMsgBus dataMsgBusDto) {
		String system=dataMsgBusDto.getString("sys");
		// "tx" in any letter case gives 1; null or any other value gives 0.
		if(system!=null && system.toLowerCase().equals("tx"))
		{
			dataMsgBusDto.send("iTaxAccount", 1);
		}else
		{
			dataMsgBusDto.send("iTaxAccount", 0);
		}
		if("delete".equals(dataMsgBusDto.getCurrentAction()))
		{
			dataMsgBusDto.send("cName", DbSvr.getDbService(null).getStringResult("select cName from GL_MulColAcctBookSet where cGUID=?",new Object[]{dataMsgBusDto.getString("cGUID")}));
		}
		return true;
	}

}
