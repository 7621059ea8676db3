/*
 * Guards a form when it opens. It closes the window with an alert unless accounts, initial
 * accounts and a native currency exist, and again unless the init-state query returns 1. Otherwise
 * it shows the 'initialize' state and applies an optional title from the bus. On submit, only the
 * init-state check is repeated.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Map;

/**
 * 检查是否已经设置期初
 *
 */
public class CheckInitPlugin extends SqlPlugin implements FormCreateListener,SubmitListener{
    
	@Override
	public void setValue(String key, String value) {

	}

	public void onFormCreate(AbstractForm form, DataMsgBus bus){
		if(!isInit()){
			JsCommand jsCommand = new JsCommand();
			jsCommand.addCommandSentence("alert('请先初始化账套和初始化科目！');PT.closeWin();return;");
			form.sendCommand(jsCommand);
			return;
		}
		// Reached only after isInit passes; the return after each alert keeps the form from being
		// switched to its shown state.
		if(!(getDbService().queryForNumber("finance_gl_acctbook_basic.getInitState", new Object[]{}).intValue()==1)){
			form.executeJs("alert('请先结束初始化！');PT.closeWin();return;");
			return;

		}
		form.setStateToShow("initialize");
		String formTitle = bus.getString("formTitle");
		if(StringUtil.isNotBlank(formTitle)){
			form.setFormTitle(formTitle);
		}
	}
	
	public boolean isInit(){
		DbSvr dbsvr=getDbService();
		//科目数量
		Number accCount=dbsvr.queryForNumber("finance_gl_acctbook_basic.getAcctCount", new Object[]{});
		//初始科目数量
		Number iniAcctCount=dbsvr.queryForNumber("finance_gl_acctbook_basic.getInitCount", new Object[]{});
		//币种
		Map curMap=dbsvr.getOneRecorder(this.createSqlWithId("finance_gl_acctbook_basic.getNativeCur").getRawSql(), new Object[]{});
		
		// A null or empty currency row, or a count that is null or equals(0), counts as not
		// initialised.
		if(curMap==null||curMap.size()==0||accCount==null||accCount.equals(0)||iniAcctCount==null||iniAcctCount.equals(0)){
			return false;
		}
		else{
			return true;
		}
	}


	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		if(!(getDbService().queryForNumber("finance_gl_acctbook_basic.getInitState", new Object[]{}).intValue()==1)){
			// Unlike onFormCreate, nothing here stops the submit after the script is sent.
			form.executeJs("alert('请先结束初始化！');PT.closeWin();");

		}
	}
}
