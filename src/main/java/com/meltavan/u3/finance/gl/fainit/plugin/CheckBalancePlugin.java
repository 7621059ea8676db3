/*
 * Runs the trial-balance screen's submit actions for the GL system, or for TX when the control
 * section is "ftc_va_". The "fcBalance" action writes the direction-balance message and stops, and
 * "qc" stops after loading the period. Any other action fetches per-code balances from Balance and
 * splits the item rows into left and right panels by iRight. It then builds one row of labels per
 * item, pads the shorter panel, and writes signed totals, year-to-date amounts and the two balance
 * messages. The iYear and iMonth fields are refreshed at the start of every submit and passed to
 * each Balance call.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicHelp.Inline;
import com.meltavan.platform.view.basicWidget.Label;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Balance;
import com.meltavan.u3.finance.gl.fainit.util.Constants;
import com.meltavan.u3.finance.gl.fainit.util.MathUtil;
import com.meltavan.u3.finance.gl.fainit.util.OutputFormatPlugin;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 试算平衡插件
 *
 */
public class CheckBalancePlugin extends SqlPlugin implements SubmitListener {
	
	/**
	 * Overwritten from ParamUtil's time map on every submit before any Balance call uses them.
	 */
	private int iYear;
	private int iMonth;
	
	public void setValue(String key, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			DbSvr db = DbSvr.getDbService(null);
			MathUtil util = MathUtil.getMathUtil();
			String syscode = "GL";
			String modual = bus.getString("PT_CONTROL_SEC");
			// The match is case-insensitive, and a missing control section keeps syscode GL.
			if(modual!=null && modual.equalsIgnoreCase("ftc_va_")){
				syscode = "TX";
			}			
			
			Map initTimes = ParamUtil.getTimeMap(db, syscode);	
			
			iYear = Integer.parseInt(initTimes.get("iYear").toString());
			iMonth = Integer.parseInt(initTimes.get("iMonth").toString());
			
			// A missing "action" value throws here and is rethrown as a RuntimeException by the
			// catch block.
			String action = bus.getValue("action").toString();
			
			//期初余额按方向平衡检查
			if(action.equals("fcBalance")){		
				// Only the error message widget is refreshed for this action. No panels are built.
				form.updateWidgetValue("errorMessage", Balance.fcBalance(iYear, iMonth, db), bus);
				return;
			}else if(action.equals("qc")){
				// "qc" ends the submit with no widget changes beyond having loaded the period.
				return;
			}
			
			//获取返回的map值
			Map map = Balance.getResultMap(iYear, iMonth, db);
			
			// Running signed sums of the left-panel and right-panel balances, shown later as the
			// Debit and Credit totals.
			BigDecimal big1= new BigDecimal(0);
			BigDecimal big2= new BigDecimal(0);
					
			 String sql = this.createSqlWithId("finance_gl_fainit_search.34").getRawSql();
			List<Map> list = this.getDbService().getListResult(sql, new Object[]{});
			List<Map> left = new ArrayList<Map>();
			List<Map> right = new ArrayList<Map>();
			for(Map m : list){
				// A value of "1" sends the row to the right panel. Every other value, including
				// "0", goes to the left panel.
				if(m.get("iRight").toString().equals("1")){
					right.add(m);
				}else{
					left.add(m);
				}
			}
			// The rows now live only in left and right, so the source list is emptied.
			list.clear();
			
			//左面板
			BandLayout leftLayout = new BandLayout();
			leftLayout.setName("leftLayout");
			for(Map m : left){
				String code = m.get("cCode").toString();
				BigDecimal big;
				// Balances are keyed by item code plus "value". A code missing from the result map
				// shows as zero.
				if(map.get(code+"value")!=null){
					big = (BigDecimal) map.get(code+"value");
				}else{
					big = new BigDecimal(0);
				}
				
				// Each item row begins with a zero-width single-line label, which starts a new
				// line in the band layout before the three inline labels.
				Label label;	
				label = new Label();				
				label.setName("");
				label.setWidth("0");
				label.setInline(Inline.single);
				leftLayout.addEntry(label);
				
				label = new Label();					
				label.setCaption(m.get("cName")+"=");	
				label.setLeftSpaceWidth("42px");
				label.setWidth("40px");
				label.setAlign("left");
				label.setColor("blue");
				label.setFontSize("12");
				label.setInline(Inline.middle);
				leftLayout.addEntry(label);
				
				label = new Label();
				label.setName(m.get("cCode")+"dir");
				label.setCaption("");			
				label.setWidth("20");
				label.setAlign("left");
				label.setColor("blue");
				label.setFontSize("12");
				label.setInline(Inline.middle);
				// The sign chooses the caption: positive is 借, negative is 贷, and zero (as judged
				// by MathUtil for the INT_TYPE_CUR type) is 平.
				if(util.compareBigDecimal(big, BigDecimal.ZERO, Constants.INT_TYPE_CUR)>0){
					label.setCaption("借");
				}else if(util.compareBigDecimal(big, BigDecimal.ZERO, Constants.INT_TYPE_CUR)<0){
					label.setCaption("贷");
				}else{
					label.setCaption("平");
				}
				leftLayout.addEntry(label);
				
				label = new Label();
				label.setName(m.get("cCode")+"value");
				label.setCaption("");			
				label.setWidth("130");
				label.setAlign("left");
				label.setColor("blue");
				label.setFontSize("12");
				label.setInline(Inline.middle);
				// The amount is shown unsigned because the direction label already carries the
				// sign. For example, -150 shows 贷 and 150.
				label.setCaption(OutputFormatPlugin.doFormat(big.abs(), "curr"));
				leftLayout.addEntry(label);
				
				// The signed value is added, so opposing balances offset each other in the total.
				big1 = big1.add(big);
			}
			
			//右面板
			BandLayout rightLayout = new BandLayout();
			rightLayout.setName("rightLayout");			
			for(Map m : right){
				String code = m.get("cCode").toString();
				BigDecimal big;
				if(map.get(code+"value")!=null){
					big = (BigDecimal) map.get(code+"value");
				}else{
					big = new BigDecimal(0);
				}
				
				Label label;
				label = new Label();				
				label.setName("");
				label.setWidth("0");
				label.setInline(Inline.single);
				rightLayout.addEntry(label);
				
				label = new Label();					
				label.setCaption(m.get("cName")+"=");	
				// The same row structure as the left panel, except for a 24px left indent instead
				// of 42px.
				label.setLeftSpaceWidth("24px");
				label.setWidth("40px");
				label.setAlign("left");
				label.setColor("blue");
				label.setFontSize("12");
				label.setInline(Inline.middle);
				rightLayout.addEntry(label);
				
				label = new Label();
				label.setName(m.get("cCode")+"dir");
				label.setCaption("");			
				label.setWidth("20");
				label.setAlign("left");
				label.setColor("blue");
				label.setFontSize("12");
				label.setInline(Inline.middle);
				if(util.compareBigDecimal(big, BigDecimal.ZERO, Constants.INT_TYPE_CUR)>0){
					label.setCaption("借");
				}else if(util.compareBigDecimal(big, BigDecimal.ZERO, Constants.INT_TYPE_CUR)<0){
					label.setCaption("贷");
				}else{
					label.setCaption("平");
				}
				rightLayout.addEntry(label);
				
				label = new Label();
				label.setName(m.get("cCode")+"value");
				label.setCaption("");			
				label.setWidth("130");
				label.setAlign("left");
				label.setColor("blue");
				label.setFontSize("12");
				label.setInline(Inline.middle);
				label.setCaption(OutputFormatPlugin.doFormat(big.abs(), "curr"));
				rightLayout.addEntry(label);
				//右面板之和
				big2 = big2.add(big);
			}
			//补齐较短一侧面板的空行
			if(left.size()<right.size()){
				// Each missing row adds two zero-width single labels. For example, with 3 left
				// rows and 5 right rows, the loop runs twice and adds 4 labels to the left panel.
				for(int i=0; i<right.size()-left.size(); i++ ){
					Label label;
					label = new Label();				
					label.setName("");
					label.setWidth("0");
					label.setInline(Inline.single);
					leftLayout.addEntry(label);
					
					label = new Label();				
					label.setName("");
					label.setWidth("0");
					label.setInline(Inline.single);
					leftLayout.addEntry(label);					
				}
			}else if(right.size()<left.size()){
				for(int i=0; i<left.size()-right.size(); i++){
					Label label;
					label = new Label();				
					label.setName("");
					label.setWidth("0");
					label.setInline(Inline.single);
					rightLayout.addEntry(label);
					
					label = new Label();				
					label.setName("");
					label.setWidth("0");
					label.setInline(Inline.single);
					rightLayout.addEntry(label);
					
				}
			}
			
			// Both panels are replaced wholesale under the names they were built with.
			form.updateLayout("leftLayout", leftLayout, bus);
			form.updateLayout("rightLayout", rightLayout, bus);
			
			//借方合计
			form.updateWidgetValue("Debit", OutputFormatPlugin.doFormat(big1.abs(), "curr"), bus);
			// The total's direction uses BigDecimal.compareTo directly, so any nonzero total,
			// however small, is shown as 借 or 贷.
			if(big1.compareTo(new BigDecimal(0))==0){
				form.updateWidgetValue("DebitDir", "平", bus);
			}else if (big1.compareTo(new BigDecimal(0))>0){
				form.updateWidgetValue("DebitDir", "借", bus);
			}else{
				form.updateWidgetValue("DebitDir", "贷", bus);
			}
			//贷方合计
			form.updateWidgetValue("Credit", OutputFormatPlugin.doFormat(big2.abs(), "curr"), bus);
			if(big2.compareTo(new BigDecimal(0))==0){
				form.updateWidgetValue("CreditDir", "平", bus);
			}else if (big2.compareTo(new BigDecimal(0))>0){
				form.updateWidgetValue("CreditDir", "借", bus);
			}else{
				form.updateWidgetValue("CreditDir", "贷", bus);
			}
			//本年累计借方
			form.updateWidgetValue("iYearDebitAMT", OutputFormatPlugin.doFormat(map.get("iYearDebitAMT"), "curr"), bus);
			//本年累计贷方
			form.updateWidgetValue("iYearCreditAMT", OutputFormatPlugin.doFormat(map.get("iYearCreditAMT"), "curr"), bus);
			
			//期初及本年借贷平衡提示
			String s1 = Balance.dcMonthInitBalance(iYear, iMonth, db);
			String s2 = Balance.dcYearBalance(iYear, iMonth, db);
			
			//显示文字
			JsCommand js = new JsCommand();			
			// The result text turns red only when Balance's message differs from the "equal"
			// constant.
			if(!s1.equals(Constants.STR_BALANCE_INITDC_EQUAL)){
				js.addCommandSentence("PT.CVS.changeFontColor('result2','red')");
			}
			if(!s2.equals(Constants.STR_BALANCE_YEARDC_EQUAL)){
				js.addCommandSentence("PT.CVS.changeFontColor('result3','red')");
			}
	
			// The colour commands are sent before the two result texts are written.
			form.sendCommand(js);
			form.updateWidgetValue("result2", s1, bus);
			form.updateWidgetValue("result3", s2,bus);
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is passed on to the platform instead of being shown as a form message.
			throw new RuntimeException(e);
		}
	}

}
