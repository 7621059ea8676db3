/*
 * Checks, before a contact record is deleted, that the timestamp stored by query 35_2 for the
 * given cGUID matches the submitted cTimeStamp. A null result or a mismatch throws CodeException
 * "finance_gl_fainit_11"; a match returns true.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.bill.IBeforeAction;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;

public class BeforeDeleteContactPlugin extends SqlPlugin implements IBeforeAction {
	public void setValue(String id, String value) {

	}

	/* 
	 * @see com.meltavan.platform.bill.IBeforeAction#doBeforeAction(com.meltavan.platform.view.DataMsgBus)
	 */
	public boolean doBeforeAction(DataMsgBus msgBus) {
		// The cGUID is passed as the raw bus object, without converting it to a string.
		String cTimeStampTmp=this.getDbService().queryForString("finance_gl_fainit_search.35_2", new Object[]{msgBus.getValue("cGUID")});
		if(cTimeStampTmp == null || !cTimeStampTmp.equals(msgBus.getValue("cTimeStamp").toString()))
		{
			throw new CodeException("finance_gl_fainit_11");
		}
		return true;
	}

}
