/*
 * Answers a submit on the period-closing screen. It reads the current ledger period from query
 * finance_gl_acctclose_search.2 and then branches on the bus value action. For fcBalance it shows
 * the Balance.fcBalance text in errorMessage. For balance it lays out a two-column trial balance
 * of the accounts from finance_gl_acctclose_search.15, fills the debit and credit totals and the
 * year amounts, and shows the month-end and year check texts in result2 and result3. Any other
 * action changes nothing on the form, and any exception is printed and rethrown as a
 * RuntimeException.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Label;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Balance;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.acctclose.util.Formater;
import com.meltavan.u3.finance.gl.acctclose.util.MathUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckBalancePlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		String result = "";
		try{
			MathUtil mathUtil = MathUtil.getMathUtil();
			// A missing period row or missing iYear or iMonth value fails here and ends in the
			// catch below.
			Map map = getDbService().getOneRecorder(createSqlWithId("finance_gl_acctclose_search.2").getRawSql(),new Object[]{Constants.STR_SYSCODE_GL});	//当前期间
			int year = Integer.parseInt(map.get("iYear").toString());
			int month = Integer.parseInt(map.get("iMonth").toString());
			
			// A missing action value throws here; an unknown one matches neither branch.
			String action = bus.getValue("action").toString();
			if(action.equals("fcBalance")){
				form.updateWidgetValue("errorMessage", Balance.fcBalance(year, month), bus);
			}else if(action.equals("balance")){
				// The result map holds each account's balance under its code plus value, and the
				// year totals under iYearDebitAMT and iYearCreditAMT.
				Map resultMap = Balance.getResultMap(year, month);

				DecimalFormat currFormater = Formater.getCurrFormater(); 	//总账试算余额处显示格式
				BigDecimal debitTotal = new BigDecimal(0);	//总账借方合计
				BigDecimal creditTotal = new BigDecimal(0);	//总账贷方合计
				
				//查询会计科目表
				String sql = createSqlWithId("finance_gl_acctclose_search.15").getRawSql();
				List<Map> list = getDbService().getListResult(sql, new Object[]{});
				
				List<Map> leftList = new ArrayList<Map>();
				List<Map> rightList = new ArrayList<Map>();
				for(Map curMap : list){
					// Only an iRight of 1 puts an account in the right column; every other value
					// goes left.
					if(curMap.get("iRight").toString().equals("1")){
						rightList.add(curMap);
					}else{
						leftList.add(curMap);
					}
				}
				// Clearing the query list does not affect the two split lists, which hold their
				// own references to the rows.
				list.clear();
				
				//显示左侧试算内容
				BandLayout leftLayout = new BandLayout();
				leftLayout.setName("leftLayout");
				for(Map curMap : leftList){
					BigDecimal balance = null;
					String acctCode = curMap.get("cCode").toString();	//会计科目编码
					// An account absent from the result map is shown with a zero balance and the
					// mark 平.
					if(resultMap.get(acctCode+"value") != null){
						balance = (BigDecimal)(resultMap.get(acctCode+"value"));
					}else{
						balance = new BigDecimal(0);
					}
					
					// 换行占位
					Label space = new Label();
					space.setName("");
					space.setWidth("0");
					space.setInline(Inline.single);
					leftLayout.addEntry(space);
					
					// 科目
					Label acctCaption = new Label();
					acctCaption.setCaption(curMap.get("cName") + "=");
					acctCaption.setLeftSpaceWidth("42px");
					acctCaption.setWidth("40px");
					acctCaption.setAlign("left");
					acctCaption.setColor("blue");
					acctCaption.setFontSize("12");
					acctCaption.setInline(Inline.middle);
					leftLayout.addEntry(acctCaption);
					
					// 借方，贷方
					Label dir = new Label();
					dir.setName(curMap.get("cCode") + "dir");
					dir.setCaption("");
					dir.setWidth("20");
					dir.setAlign("left");
					dir.setColor("blue");
					dir.setFontSize("12");
					dir.setInline(Inline.middle);
					// The sign is compared through compareBigDecimal at the currency precision
					// type: above zero shows 借, below zero shows 贷, otherwise 平.
					if(mathUtil.compareBigDecimal(balance,BigDecimal.ZERO,Constants.INT_TYPE_CUR) > 0){
						dir.setCaption("借");
					}else if(mathUtil.compareBigDecimal(balance,BigDecimal.ZERO,Constants.INT_TYPE_CUR) < 0){
						dir.setCaption("贷");
					}else{
						dir.setCaption("平");
					}
					leftLayout.addEntry(dir);
					
					
					// 试算余额
					Label value = new Label();
					value.setName(curMap.get("cCode") + "value");
					value.setCaption("");
					value.setWidth("130");
					value.setAlign("left");
					value.setColor("blue");
					value.setFontSize("12");
					value.setInline(Inline.middle);
					// Only the magnitude is shown; the dir label carries the direction.
					value.setCaption(currFormater.format(balance.abs()));
					leftLayout.addEntry(value);
					
					// Signed balances are summed, so opposite signs net out. Example: 500 and -200
					// give 300, shown as 借 300.
					debitTotal = debitTotal.add(balance);
				}
				
				//显示右侧试算内容
				BandLayout rightLayout = new BandLayout();
				rightLayout.setName("rightLayout");
				for(Map curMap : rightList){
					BigDecimal balance = null;
					String acctCode = curMap.get("cCode").toString();	//会计科目编码
					if(resultMap.get(acctCode+"value") != null){
						balance = (BigDecimal)(resultMap.get(acctCode+"value"));
					}else{
						balance = new BigDecimal(0);
					}

					// 换行占位
					Label space = new Label();
					space.setName("");
					space.setWidth("0");
					space.setInline(Inline.single);
					rightLayout.addEntry(space);
					
					// 科目
					Label acctCaption = new Label();
					acctCaption.setCaption(curMap.get("cName") + "=");
					acctCaption.setLeftSpaceWidth("24px");
					acctCaption.setWidth("40px");
					acctCaption.setAlign("left");
					acctCaption.setColor("blue");
					acctCaption.setFontSize("12");
					acctCaption.setInline(Inline.middle);
					rightLayout.addEntry(acctCaption);
					
					// 借方，贷方
					Label dir = new Label();
					dir.setName(curMap.get("cCode") + "dir");
					dir.setCaption("");
					dir.setWidth("20");
					dir.setAlign("left");
					dir.setColor("blue");
					dir.setFontSize("12");
					dir.setInline(Inline.middle);
					if(mathUtil.compareBigDecimal(balance,BigDecimal.ZERO,Constants.INT_TYPE_CUR) > 0){
						dir.setCaption("借");
					}else if(mathUtil.compareBigDecimal(balance,BigDecimal.ZERO,Constants.INT_TYPE_CUR) < 0){
						dir.setCaption("贷");
					}else{
						dir.setCaption("平");
					}
					rightLayout.addEntry(dir);
					
					// 试算余额
					Label value = new Label();
					value.setName(curMap.get("cCode") + "value");
					value.setCaption("");
					value.setWidth("130");
					value.setAlign("left");
					value.setColor("blue");
					value.setFontSize("12");
					value.setInline(Inline.middle);
					value.setCaption(currFormater.format(balance.abs()));
					rightLayout.addEntry(value);
					
					// The right-column total is likewise a signed sum.
					creditTotal = creditTotal.add(balance);
				}
				
				//根据左右侧类型对应个数的不同，在较少的一侧填充空白内容，以达到左右侧显示长度一致
				if(leftList.size() < rightList.size()){
					for(int i=0;i<rightList.size()-leftList.size();i++){
						Label band1 = new Label();
						band1.setName("");
						band1.setWidth("0");
						band1.setInline(Inline.single);
						leftLayout.addEntry(band1);
						Label band2 = new Label();
						band2.setName("");
						band2.setWidth("0");
						band2.setInline(Inline.single);
						leftLayout.addEntry(band2);
					}
				}else if(rightList.size() < leftList.size()){
					for(int i=0;i<leftList.size()-rightList.size();i++){
						Label band1 = new Label();
						band1.setName("");
						band1.setWidth("0");
						band1.setInline(Inline.single);
						rightLayout.addEntry(band1);
						Label band2 = new Label();
						band2.setName("");
						band2.setWidth("0");
						band2.setInline(Inline.single);
						rightLayout.addEntry(band2);
					}
				}
				
				//最后显示左右两侧
				form.updateLayout("leftLayout", leftLayout, bus);
				form.updateLayout("rightLayout", rightLayout,bus);
				
				//总账借方、贷方合计金额
				form.updateWidgetValue("Debit", currFormater.format(debitTotal.abs()),bus);
				// The totals are compared exactly with compareTo, not at currency precision as the
				// rows are, so a total of 0.001 shows 借.
				if(debitTotal.compareTo(new BigDecimal(0)) == 0){
					form.updateWidgetValue("DebitDir","平",bus);
				}else if(debitTotal.compareTo(new BigDecimal(0)) >0 ){
					form.updateWidgetValue("DebitDir","借",bus);
				}else{
					form.updateWidgetValue("DebitDir","贷",bus);
				}
				
				form.updateWidgetValue("Credit", currFormater.format(creditTotal.abs()),bus);
				if(creditTotal.compareTo(new BigDecimal(0)) == 0){
					form.updateWidgetValue("CreditDir","平", bus);
				}else if(creditTotal.compareTo(new BigDecimal(0)) < 0){
					form.updateWidgetValue("CreditDir","贷", bus);
				}else{
					form.updateWidgetValue("CreditDir","借", bus);
				}
				
				// A missing year amount would make the formatter throw, which ends in the catch.
				form.updateWidgetValue("iYearDebitAMT", currFormater.format(resultMap.get("iYearDebitAMT")),bus);
				form.updateWidgetValue("iYearCreditAMT", currFormater.format(resultMap.get("iYearCreditAMT")),bus);
				
				String result2 = Balance.dcMonthEndBalance(year, month);
				// The listing of unbalanced vouchers is added only when the month-end check does
				// not return the equal-balance text.
				if(!Constants.STR_BALANCE_ENDDC_EQUAL.equals(result2))
					result2 += Balance.getUnBalanceVoucher(year, month);
				String result3 = Balance.dcYearBalance(year, month);
				form.updateWidgetValue("result2", result2, bus);
				form.updateWidgetValue("result3", result3, bus);
			}
		}catch(Exception e){
			// The stack trace is printed, then the exception is rethrown wrapped, so the caller
			// still sees the original cause.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
