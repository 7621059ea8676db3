/*
 * Builds the trial-balance view for a closing period and runs the pre-close checks when the form
 * is submitted. doSubmitAction reads year and month from the bus and takes per-account balances
 * and debit/credit totals from Balance.getResultMap. It splits the account rows of a registered
 * query into a left and a right column, and rebuilds the leftLayout and rightLayout bands with a
 * name, a direction and an absolute amount for each account. It then pushes column totals, sends
 * alert-and-close-tab scripts for failed period checks, throws CodeException when detail,
 * auxiliary or balance checks fail, and finally sets isBalance to Y or N. getCurrentPeriod and
 * IsNull serve that flow.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Label;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Balance;
import com.meltavan.u3.finance.gl.acctclose.util.Check;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.acctclose.util.Formater;
import com.meltavan.u3.finance.gl.acctclose.util.MathUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 试算平衡插件
 */
public class QueryBalancePlugin extends com.meltavan.platform.core.SqlPlugin implements SubmitListener {

	/**
	 * Accepts configuration pairs but keeps none of them.
	 */
	public void setValue(String key, String value) {
	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		// Both values are parsed from bus strings; a missing or non-numeric value makes the
		// Integer constructor throw NumberFormatException before any widget is updated.
		Integer year = new Integer(bus.getString("year"));
		Integer month = new Integer(bus.getString("month"));

		// tmap carries the totals under "Debit" and "Credit" and each account's balance under its
		// code followed by "value"; the Debit/Credit pair is used only in the final trial-balance
		// comparison.
		Map tmap = Balance.getResultMap(year.intValue(), month.intValue());
		MathUtil util = MathUtil.getMathUtil();
		DecimalFormat currFormater = Formater.getCurrFormater();

		BigDecimal Debit = (BigDecimal) tmap.get("Debit");// 借方发生额合计

		BigDecimal Credit = (BigDecimal) tmap.get("Credit");// 贷方发生额合计
		
		// Running sums of the balances shown in each column; they feed the Debit and Credit
		// widgets, not the tmap totals.
		BigDecimal debitTotal = new BigDecimal(0);
		BigDecimal creditTotal = new BigDecimal(0);
		
		String sql = createSqlWithId("finance_gl_acctclose_search.15").getRawSql();
		
		// Each row needs cCode, cName and iRight; iRight equal to "1" sends the row to the right
		// column, any other value to the left.
		List list = getDbService().getListResult(sql,new Object[]{});
		List leftList = new ArrayList();
		List rightList = new ArrayList();
		for(Iterator it = list.iterator();it.hasNext();){
			Map map = (Map) it.next();
			if(map.get("iRight").toString().equals("1")){
				rightList.add(map);
			}else{
				leftList.add(map);
			}
		}
		// The query result is not needed once it has been split.
		list.clear();
		//拼左边的
		BandLayout lbl = new BandLayout();
		lbl.setName("leftLayout");
		
		for(Iterator it = leftList.iterator(); it.hasNext();) {
			Map curMap = (Map) it.next();
			
			String code = curMap.get("cCode").toString();
			BigDecimal balance;
			// An account with no entry in tmap is shown and summed as zero.
			if(tmap.get(code+"value")!=null){
				balance = (BigDecimal) tmap.get(code+"value");
			}else{
				balance = new BigDecimal(0);
			}
		
			// A zero-width label with Inline.single starts each account's line; the padding
			// further down reuses this same pattern.
			com.meltavan.platform.view.basicWidget.Label space = new com.meltavan.platform.view.basicWidget.Label();
			space.setName("");
			space.setWidth("0");
			space.setInline(Inline.single);
			lbl.addEntry(space);
			
			com.meltavan.platform.view.basicWidget.Label name = new com.meltavan.platform.view.basicWidget.Label();
			name.setCaption(curMap.get("cName")+"=");
			name.setLeftSpaceWidth("42px");
			name.setWidth("40px");
			name.setAlign("left");
			name.setColor("blue");
			name.setFontSize("12");
			name.setInline(Inline.middle);
			lbl.addEntry(name);
			
			com.meltavan.platform.view.basicWidget.Label dDir = new com.meltavan.platform.view.basicWidget.Label();
			// Widget names are the account code plus "dir" and "value", the same key pattern tmap
			// uses.
			dDir.setName(curMap.get("cCode")+"dir");
			dDir.setCaption("");
			dDir.setWidth("20");
			dDir.setAlign("left");
			dDir.setColor("blue");
			dDir.setFontSize("12");
			dDir.setInline(Inline.middle);
			// A positive balance shows 借 (debit), a negative one 贷 (credit) and zero 平 (balanced);
			// the comparison goes through MathUtil with the currency type constant, so that call
			// decides what counts as zero.
			if (util.compareBigDecimal(balance, BigDecimal.ZERO, Constants.INT_TYPE_CUR) > 0) {
				dDir.setCaption("借");	
			} else if (util.compareBigDecimal(balance, BigDecimal.ZERO, Constants.INT_TYPE_CUR) < 0) {			
				dDir.setCaption("贷");
			} else {
				dDir.setCaption("平");
			}
			lbl.addEntry(dDir);
			
			com.meltavan.platform.view.basicWidget.Label value = new com.meltavan.platform.view.basicWidget.Label();
			value.setName(curMap.get("cCode")+"value");
			value.setCaption("");
			value.setWidth("130");
			value.setAlign("left");
			value.setColor("blue");
			value.setFontSize("12");
			value.setInline(Inline.middle);
			// Only the magnitude is displayed; the sign survives only in the direction label.
			value.setCaption(currFormater
					.format(balance.abs()));
			lbl.addEntry(value);

			// Signed sum, so a credit balance in the left column lowers debitTotal.
			debitTotal = debitTotal.add(balance);
		}//End for(Iterator leftList);
		
//拼右边的
		BandLayout rbl = new BandLayout();
		rbl.setName("rightLayout");
		for(Iterator it = rightList.iterator(); it.hasNext();) {
			Map curMap = (Map) it.next();
			String code = curMap.get("cCode").toString();
			BigDecimal balance;
			
			if(tmap.get(code+"value")!=null){
				balance = (BigDecimal) tmap.get(code+"value");
			}else{
				balance = new BigDecimal(0);
			}
			com.meltavan.platform.view.basicWidget.Label space = new com.meltavan.platform.view.basicWidget.Label();
			space.setName("");
			space.setWidth("0");
			space.setInline(Inline.single);
			rbl.addEntry(space);
			
			com.meltavan.platform.view.basicWidget.Label name = new com.meltavan.platform.view.basicWidget.Label();
			name.setCaption(curMap.get("cName")+"=");
			// The right column uses a 24px left gap instead of 42px; otherwise its rows are built
			// the same way as on the left.
			name.setLeftSpaceWidth("24px");
			name.setWidth("40px");
			name.setAlign("left");
			name.setColor("blue");
			name.setFontSize("12");
			name.setInline(Inline.middle);
			rbl.addEntry(name);
			
			com.meltavan.platform.view.basicWidget.Label dDir = new com.meltavan.platform.view.basicWidget.Label();
			dDir.setName(curMap.get("cCode")+"dir");
			dDir.setCaption("");
			dDir.setWidth("20");
			dDir.setAlign("left");
			dDir.setColor("blue");
			dDir.setFontSize("12");
			dDir.setInline(Inline.middle);
			if (util.compareBigDecimal(balance, BigDecimal.ZERO, Constants.INT_TYPE_CUR) > 0) {
				dDir.setCaption("借");	
			} else if (util.compareBigDecimal(balance, BigDecimal.ZERO, Constants.INT_TYPE_CUR) < 0) {			
				dDir.setCaption("贷");
			} else {
				dDir.setCaption("平");
			}
			rbl.addEntry(dDir);
						
			com.meltavan.platform.view.basicWidget.Label value = new com.meltavan.platform.view.basicWidget.Label();
			value.setName(curMap.get("cCode")+"value");
			value.setCaption("");
			value.setWidth("130");
			value.setAlign("left");
			value.setColor("blue");
			value.setFontSize("12");
			value.setInline(Inline.middle);
			value.setCaption(currFormater.format(balance.abs()));

			rbl.addEntry(value);
			
			creditTotal = creditTotal.add(balance);
		}
		// Pads the shorter column with one pair of empty single-inline labels per missing row; for
		// example, 5 left rows and 3 right rows add 2 pairs to rightLayout and nothing to
		// leftLayout.
		if(leftList.size()<rightList.size()){
			for(int i=0;i<rightList.size()-leftList.size();i++){
				com.meltavan.platform.view.basicWidget.Label space = new com.meltavan.platform.view.basicWidget.Label();
				space.setName("");
				space.setWidth("0");
				space.setInline(Inline.single);
				lbl.addEntry(space);
				com.meltavan.platform.view.basicWidget.Label name = new com.meltavan.platform.view.basicWidget.Label();
				name.setName("");
				name.setWidth("0");
				name.setInline(Inline.single);
				
				lbl.addEntry(name);
			}

		}
		else if(rightList.size()<leftList.size()){
			for(int i=0;i<leftList.size()-rightList.size();i++){
				com.meltavan.platform.view.basicWidget.Label space = new com.meltavan.platform.view.basicWidget.Label();
				space.setName("");
				space.setWidth("0");
				space.setInline(Inline.single);
				rbl.addEntry(space);
				com.meltavan.platform.view.basicWidget.Label name = new com.meltavan.platform.view.basicWidget.Label();
				
				name.setName("");
				name.setWidth("0");
				name.setInline(Inline.single);
				rbl.addEntry(name);
			}

		
		}
		
		
		// The new layouts replace the form's bands with these ids, which match the names set on
		// lbl and rbl.
		form.updateLayout("leftLayout",lbl,bus);
		form.updateLayout("rightLayout",rbl,bus);


//		借方发生额合计
		form.updateWidgetValue("Debit", currFormater
				.format(debitTotal.abs()),bus);
		// The totals use plain compareTo rather than MathUtil, so any non-zero remainder shows as
		// 借 or 贷 rather than 平.
		if (debitTotal.compareTo(new BigDecimal(0)) == 0) {
			form.updateWidgetValue("DebitDir", "平",bus);
		} else if (debitTotal.compareTo(new BigDecimal(0)) > 0) {
			form.updateWidgetValue("DebitDir", "借",bus);
		} else {
			form.updateWidgetValue("DebitDir", "贷",bus);
		}

		//贷方发生额合计
		form.updateWidgetValue("Credit", currFormater
				.format(creditTotal.abs()),bus);
		
		// A positive creditTotal shows 借 and a negative one shows 贷, the same sign convention as
		// the debit total.
		if (creditTotal.compareTo(new BigDecimal(0)) == 0) {
			form.updateWidgetValue("CreditDir", "平",bus);
		} else if (creditTotal.compareTo(new BigDecimal(0)) < 0) {
			form.updateWidgetValue("CreditDir", "贷",bus);
		} else {
			form.updateWidgetValue("CreditDir", "借",bus);
		}

		/* 检查总账系统是否进行了初始化 */
		String cSubSysCode = "GL";
		// Sending a command does not end this method, so each later check still runs in the same
		// call after an alert is queued.
		if (!this.getDbService(null).isExist("finance_gl_acctclose.17",
				new Object[] { Constants.STR_SYSCODE_GL })) {
			String sentence = "alert('请先将总账系统初始化！');top.mainUI.closeTab(window.name);";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(sentence);
			form.sendCommand(cmd);
		}

		/* 检查当前期间是否当前期间 */
		Map current = getCurrentPeriod();
		// Year and month are compared as strings of the parsed Integers, so a stored "03" and a
		// submitted "3" both become 3 and match.
		Integer year2 = new Integer(current.get("year").toString());
		Integer month2 = new Integer(current.get("month").toString());
		if ((!year.toString().equals(year2.toString()))
				|| (!month.toString().equals(month2.toString()))) {
			String sentence = "alert('不是当前期间，不能结账！');top.mainUI.closeTab(window.name);";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(sentence);
			form.sendCommand(cmd);
		}

		/* 检查是否已经结账 */
		if (DbSvr.getDbService(null).isExist("finance_gl_acctclose.18",
				new Object[] { year, month, cSubSysCode })) {
			String sentence = "alert('当前前期间已经结账，不需再结账！');top.mainUI.closeTab(window.name);";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(sentence);
			form.sendCommand(cmd);
		}

		/* 检查是否有未记账凭证 */
		if (this.getDbService(null).isExist("finance_gl_acctclose.02",
				new Object[] { month, year })) {
			String sentence = "alert('当前期间存在未记账凭证，请先将未记账凭证记账再结账！');top.mainUI.closeTab(window.name);";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(sentence);
			form.sendCommand(cmd);
		}

//		辅助账与往来账平衡
		Map MapErr = Check.checkFuZhu(year.intValue(), month.intValue());

		String errorMessage_mingxi = Check
				.checkMingXi(year.intValue(), month.intValue());
		// Any non-empty detail-ledger message aborts with finance_gl_acctclose_05 before the
		// preference is read.
		if(!errorMessage_mingxi.equalsIgnoreCase("")){
			throw new CodeException("finance_gl_acctclose_05", new String[0]);			
		}
		String PerferName = "GL_IspermitCloseAccountBookComAssistBook";
		String Perfer = this.IsNull(Prefer.get(PerferName));
		// Only an explicit n or false, in any case, makes auxiliary or current-account errors
		// throw the same finance_gl_acctclose_05; an empty, missing or "null" preference lets them
		// pass.
		if(!Perfer.equals("")&&(Perfer.equalsIgnoreCase("n")||Perfer.equalsIgnoreCase("false"))){
		if(!((String)MapErr.get("errorMessage_fuzhu")).equals("")||!((String)MapErr.get("errorMessage_wanglai")).equals("")){
			throw new CodeException("finance_gl_acctclose_05", new String[0]);			

		}
		}
		
				
			/* 检查外币余额是否平衡 */
			/* 检查年余额是否平衡 */
			/* 检查期末余额是否平衡 */
			if ((Balance.fcBalance(year.intValue(), month.intValue())
					.equalsIgnoreCase(""))
					&& (Balance.formulaBalance(year.intValue(), month
							.intValue()).equalsIgnoreCase("="))
					&& (Balance.dcYearBalance(year.intValue(), month
							.intValue())
							.equals(Constants.STR_BALANCE_YEARDC_EQUAL))
					&& (Balance.dcMonthEndBalance(year.intValue(), month
							.intValue())
							.equals(Constants.STR_BALANCE_ENDDC_EQUAL))) {
				/*
				 * 借贷平衡且各项余额检查通过 ==> 试算平衡
				 */
				if ((util.compareNumber(Debit, Credit, Constants.INT_TYPE_CUR) == 0)
						&& (Balance.fcBalance(year.intValue(),
								month.intValue()).equalsIgnoreCase(""))
						&& (Balance.formulaBalance(year.intValue(),
								month.intValue()).equalsIgnoreCase("="))
						&& (Balance.dcYearBalance(year.intValue(), month
								.intValue())
								.equals(Constants.STR_BALANCE_YEARDC_EQUAL))
						&& (Balance.dcMonthEndBalance(year.intValue(),
								month.intValue())
								.equals(Constants.STR_BALANCE_ENDDC_EQUAL))) {
					// Reached only when the four Balance checks pass and the tmap Debit and Credit
					// totals compare equal through MathUtil; the inner condition evaluates the
					// four checks a second time.
					form.updateWidgetValue("isBalanceWord",
							"试算结果平衡",bus);
					form.updateWidgetValue("isBalance", "Y",bus);
				}
				/* 试算不平衡 */
				else {
					// The balance checks passed but the Debit and Credit totals differ, so the
					// trial balance is flagged N.
					form.updateWidgetValue("isBalanceWord",
							"试算结果不平衡",bus);
					form.updateWidgetValue("isBalance", "N",bus);
				}
			} 
			else 
			{
				// A failed foreign-currency, formula, yearly or month-end balance check aborts the
				// submit with finance_gl_acctclose_06, and isBalance is not updated.
				throw new CodeException("finance_gl_acctclose_06", new String[0]);
						}
	}
	/**
	 * Reads the GL current period as the first row of the registered query
	 * finance_gl_acctclose.16; the caller reads its "year" and "month" columns.
	 */
	private Map getCurrentPeriod() {		
		String sql = "finance_gl_acctclose.16";
		return this.getDbService(null).queryFirstRow(sql, new Object[] { Constants.STR_SYSCODE_GL });
	}
	
	/**
	 * Normalises a preference value: null, or text that trims to "null" in any case, gives "", and
	 * anything else gives its untrimmed toString.
	 */
	private String IsNull(Object object) {
		
		if(object==null)
		
			return "";
		
		else if(object.toString().trim().equalsIgnoreCase("null"))
		
			return "";
		
		else 
		
			return object.toString();

		}
}
