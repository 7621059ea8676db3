/*
 * Blocks a form from opening until the account books are set up and initialization has ended.
 * onFormCreate first calls isInit, which needs account books, an initialization count and a native
 * currency record. If that fails it alerts and closes the tab. It then needs the init state query
 * to return 1, or it alerts and closes the window. Only then is the form shown in "initialize"
 * state, with any formTitle from the bus applied.
 */
package com.meltavan.u3.gl.pz.basic;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;

import java.util.Map;

/**
 * <p>检查账套是否初始化</p>
 */
public class CheckInitPlugin_kmhz extends SqlPlugin implements FormCreateListener {

	/**
	 * Takes no configuration; every key is ignored.
	 */
	public void setValue(String key, String value) {

	}
	
	public void onFormCreate(AbstractForm af, DataMsgBus aPara) {
		/**
		 * 检查是否有账套，有账套余额初始化
		 * 
		 */
		if(!this.isInit()){
			JsCommand js = new JsCommand();
			js.addCommandSentence("alert('请先初始化账套和初始化科目！');top.mainUI.closeTab(window.name);");
			af.sendCommand(js);
			return;
		}
		int initState=getDbService().queryForNumber("finance_gl_acctbook_basic.getInitState").intValue();
		if(initState!=1){
			StringBuilder sb=new StringBuilder();
			sb.append("alert('请先结束初始化！');");
			sb.append("PT.closeWin();");
			af.executeJs(sb.toString());
			return;
		}
		
		af.setStateToShow("initialize");
		/*
		 * 判断是否带了 formTitle
		 */
		String formTitle = aPara.getString("formTitle");		
		if (StringUtil.isNotBlank(formTitle)) {			
			af.setFormTitle(formTitle);
			
		}
		
	}

	public boolean isInit() {
		DbSvr dbService=this.getDbService();
		Number acctCount=dbService.queryForNumber("finance_gl_acctbook_basic.getAcctCount");
		Number initCount=dbService.queryForNumber("finance_gl_acctbook_basic.getInitCount");
		Map res=dbService.getOneRecorder(createSqlWithId("finance_gl_acctbook_basic.getNativeCur").getRawSql());
		// True only when the native currency row is non-null and non-empty and both counts are
		// non-null and not equal to 0; any null result gives false.
		if(null!=res&&res.size()!=0&&null!=acctCount&&!acctCount.equals(0)&&null!=initCount&&!initCount.equals(0)){
			return true;
		}
		return false;
	}
}
