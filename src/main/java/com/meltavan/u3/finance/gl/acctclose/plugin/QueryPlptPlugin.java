/*
 * Lists the profit-and-loss accounts that still carry a balance in the submitted period.
 * doSubmitAction queries active leaf accounts of profit-and-loss types together with their book
 * amounts for that year and month. It computes each closing balance according to the account's
 * balance direction and splits the names with non-zero balances across three page widgets.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.acctclose.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 查询当期月结的损益类科目。
 */
public class QueryPlptPlugin extends CommonSqlPlugin implements SubmitListener {
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		MathUtil util = MathUtil.getMathUtil();
		// 放置需要结转期末损益的科目名称
		List gropu1 = new ArrayList();

		// 放置需要结转期末损益的科目名称(第二页)
		List gropu2 = new ArrayList();

		// 放置需要结转期末损益的科目名称(第三页)
		List gropu3 = new ArrayList();

		Integer year = new Integer(bus.getString("year"));
		Integer month = new Integer(bus.getString("month"));
		// Year and month are Integers parsed from the bus, so only digits reach the concatenated
		// SQL.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT a.cGUID id,a.cCode code,a.cName name,a.iBalanceDir dir,a.iProfitLoss checked,c.iInitAMT,c.iDebitAMT,c.iCreditAMT");
		sql.append(" FROM GL_Account a,GL_AccountType b,GL_AccountBook c where a.cAcctTypeGUID=b.cGUID and a.cGUID=c.cAcctGUID and c.iYear=");
		sql.append(year.toString());
		sql.append(" and c.iMonth=");
		sql.append(month);
		sql
				.append(" and b.iProLo=1 and a.iLeaf=1 and a.iStatus=1");
		
		List list = this.getDm()
				.queryForList(sql.toString(), new Object[]{});

		int count = 0;
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map map = (Map) it.next();

			BigDecimal init = (BigDecimal) map.get("iInitAMT");
			BigDecimal debit = (BigDecimal) map.get("iDebitAMT");
			BigDecimal credit = (BigDecimal) map.get("iCreditAMT");

			BigDecimal sum = new BigDecimal(0);

			// An account with no balance direction aborts the whole submit.
			if(map.get("dir")==null){
				throw new CodeException("finance_gl_autotrans_001",new String[]{"科目余额方向"});
			}
			//余额方向为借
			if ("1".equals(map.get("dir").toString())) {
				sum = init.add(debit).subtract(credit);
			} else {
				sum = init.add(credit).subtract(debit);
			}

			// The zero test goes through MathUtil with the currency type constant, so only
			// balances that it treats as non-zero are counted.
			if (!util.isZero(sum, Constants.INT_TYPE_CUR)) {
				count++;
				// 第一页
				if (count < 8) {
					gropu1.add(map.get("name"));
				}
				// 第二页
				if (count >= 8 && count < 16) {
					gropu2.add(map.get("name"));
				}
				// 第三页
				if (count >= 16) {
					gropu3.add(map.get("name"));
				}
			}
		}

		// gropu1 is empty only when no account had a non-zero balance; then placct shows 无 (none),
		// hasNotTranPlAcct is N, and placct1 and placct2 are left untouched.
		if (gropu1.size() == 0) {

			form.updateWidgetValue("placct","无");
			form.updateWidgetValue("hasNotTranPlAcct","N");
		} else {			
			form.updateWidgetValue("placct",gropu1);
			form.updateWidgetValue("placct1",gropu2);
			form.updateWidgetValue("placct2",gropu3);
			form.updateWidgetValue("hasNotTranPlAcct","Y");
		}
	}
}
