/*
 * Checks, before an auxiliary record is deleted, that the timestamp stored for its cGUID equals
 * the timestamp submitted on the bus. A null stored value or a mismatch throws CodeException
 * "finance_gl_fainit_11", which stops the delete; otherwise it returns true.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;

public class BeforeDeleteAssistPlugin extends SqlPlugin implements IBeforeAction {
	public void setValue(String id, String value) {

	}

	/**	
	 * @inheritDoc
	 * @see com.meltavan.platform.bill.IBeforeAction#doBeforeAction(com.meltavan.platform.view.DataMsgBus)
	 */
	public boolean doBeforeAction(DataMsgBus msgBus) {
		// A missing cGUID on the bus throws here, because toString is called on it directly.
		String cGuid=msgBus.getValue("cGUID").toString();
		String cTimeStampTmp=this.getDbService().queryForString("finance_gl_fainit_search.35_1", new Object[]{cGuid});
		if(cTimeStampTmp == null || !cTimeStampTmp.equals(msgBus.getValue("cTimeStamp").toString()))
		{
			throw new CodeException("finance_gl_fainit_11");
		}
		return true;
	}

}
