/*
 * Runs one step of the three-step ledger consistency check per submit. Step 1 compares the general
 * ledger with auxiliary ledgers, step 2 with current accounts, and step 3 auxiliary with current
 * accounts. The accumulated message text travels through the bus "errorMessage" value between
 * steps and is written back to that widget after each step. Step 3 also sets the overall result
 * from whether anything has accumulated.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Check;
import com.meltavan.u3.finance.gl.fainit.util.Constants;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.util.Map;

/**
 * 核对并返回文字
 *
 */
public class CheckConsistentPlugin extends SqlPlugin implements SubmitListener {
	/**
	 * Rebuilt from the bus on every submit, so it holds no state between calls beyond what the
	 * form sends back.
	 */
	private String errorMessage;
	
	public void setValue(String key, String value) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			DbSvr db = DbSvr.getDbService(null);
			String syscode = "GL";
			String modual = bus.getString("PT_CONTROL_SEC");
			if(modual!=null && modual.equalsIgnoreCase("ftc_va_")){
				syscode = "TX";
			}
			
			Map initTimes = ParamUtil.getTimeMap(db, syscode);			
			int iYear = Integer.parseInt(initTimes.get("iYear").toString());
			int iMonth = Integer.parseInt(initTimes.get("iMonth").toString());
			
			// Carries the messages already produced by earlier steps. An absent value starts from
			// an empty string.
			if(bus.getValue("errorMessage")!=null){
				errorMessage = bus.getValue("errorMessage").toString();
			}else{
				errorMessage = "";
			}

			// Any value other than "1", "2" or "3" runs no check and only writes the carried
			// message back.
			String sunber = bus.getValue("step").toString();
			
			//账账核对
			if(sunber.equals("1")){				
				String s1 = Check.checkZZAndFZ(iYear, iMonth, db);
				if(errorMessage.length()>0){
					// A separator is added only when earlier text exists. An empty check result
					// still appends the separator when text was already present.
					errorMessage += "<br>";
				}
				errorMessage += s1;
				form.setReturn(s1);
			}else if(sunber.equals("2")){
				String s2 = Check.checkZZAndWL(iYear, iMonth, db);
				if(errorMessage.length()>0){
					errorMessage += "<br><br>";
				}
				errorMessage += s2;
				form.setReturn(s2);
			}else if(sunber.equals("3")){
				String s3 = Check.checkFZAndWL(iYear, iMonth, db);
				if(errorMessage.length()>0){
					errorMessage += "<br><br>";
				}
				errorMessage += s3;				
				// The result reflects all three steps. For example, empty results from every step
				// leave the text empty and show STR_CHECK_EQUAL.
				if(errorMessage.length()>0){
					form.updateWidgetValue("result", Constants.STR_CHECK_UNEQUAL, bus);
				}else{
					form.updateWidgetValue("result", Constants.STR_CHECK_EQUAL, bus);
				}
				
				form.setReturn(s3);
			}
			
			// The widget receives the full accumulated text, while setReturn above carries only
			// this step's result.
			form.updateWidgetValue("errorMessage", errorMessage, bus);			
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, the exception text becomes the return value and the message widget is
			// left unchanged.
			form.setReturn(e.toString());
		}
		
	}

}
