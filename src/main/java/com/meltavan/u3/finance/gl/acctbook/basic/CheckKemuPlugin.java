/*
 * Rejects a submit when the configured account query finds no accounts in the chosen range. It
 * prepares the bus through Util.isTx and Util.getSubAccountRange, and resolves the SQL named by
 * sqlid against the bus. When control is 'true' it wraps that SQL with data-right limits. It then
 * replaces the acctItemTypeCondi token with an item-type filter before counting.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.a6.common.dataRight.impl.RightConstructSqlPlugin;
import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

/**
 * 检查所选范围内是否有科目
 *
 */
public class CheckKemuPlugin extends SqlPlugin implements SubmitListener {

	/**
	 * Set through setValue under the key sqlid, and passed to createSqlWithId on each submit.
	 */
	private String sqlid;

	public void setValue(String key, String value) {
		if ("sqlid".equals(key)) {
			this.sqlid = value;
		}
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		Util.isTx(bus);
		Util.getSubAccountRange(bus);
		Eso eso = createSqlWithId(sqlid).getEso(bus);
		if ("true".equals(bus.getString("control")))
			eso = RightConstructSqlPlugin.getInstance()
					.getDataRightSqlByEso(eso);

		String acctItemType = bus.getString("acctItemType");

		String acctItemTypeCondi = getAcctItemTypeCondition(acctItemType);
		// The token is replaced in the final SQL text, after any rights are applied; with no item
		// types it becomes an empty string.
		String sql = eso.getSql().replace("acctItemTypeCondi",acctItemTypeCondi);
		if (getDbService().getNumberResult(sql, eso.getParams()).intValue() == 0) {
			throw new BusinessException("所选范围内无科目!");
		}
	}
	
	/**
	 * Uses the same all-types match as AcctTreeFetcher.getAcctItemTypes, but emits it as ' and
	 * t.cGUID in (...)', so the query must alias its account table t. For 'A' it yields and
	 * t.cGUID in (select a.cAcctGUID from (select cAcctGUID from gl_accountline where
	 * cAcctItemTypeGUID='A') a group by a.cAcctGUID having count(*)=1).
	 */
	public String getAcctItemTypeCondition(String acctItemType){
		String acctItemTypeCondi="";
		if(StringUtil.isNotBlank(acctItemType)){
			StringBuilder sb=new StringBuilder(" and t.cGUID in (select a.cAcctGUID from (select cAcctGUID from gl_accountline where ");
			String[] acctItemTypesArray=acctItemType.split(",");
			for(String str:acctItemTypesArray){
				sb=sb.append(" or cAcctItemTypeGUID='").append(str.replace("'", "''")).append("'");
			}
			sb=sb.append(") a group by a.cAcctGUID having count(*)=").append(acctItemTypesArray.length).append(") ");
			
			acctItemTypeCondi=sb.toString().replaceFirst("or","");
		}
		return acctItemTypeCondi;
	}

}
