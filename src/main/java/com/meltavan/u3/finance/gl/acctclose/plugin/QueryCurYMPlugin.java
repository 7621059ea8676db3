/*
 * On form creation, checks that CO_SysInit has an initialised row for the GL subsystem; if not, it
 * alerts, closes the window and stops. Otherwise it reads the current year and period through the
 * registered query finance_gl_acctclose_search.2 and writes them into the yearmonth widget.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;

import java.util.Map;

public class QueryCurYMPlugin extends SqlPlugin implements FormCreateListener {

	public void setValue(String key, String value) {
	}
	
	public void onFormCreate(AbstractForm form,DataMsgBus bus) {
		StringBuffer strbuf=new StringBuffer(" SELECT cGUID FROM CO_SysInit WHERE iInitState=1 and cSubSysCode='"+ "GL"+"'");
   		if(!this.getDbService(null).isHasResult(strbuf.toString(), new Object[]{}))
   		{
   			String sentence = "alert('请先将总账系统初始化！');PT.closeWin();";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(sentence);
			form.sendCommand(cmd);
   		
   		// Returning here skips the period lookup, so yearmonth is not set.
   		return ;
   		}
		try{
		Map params=  this.getDbService().getOneRecorder(
						this.createSqlWithId("finance_gl_acctclose_search.2").getRawSql(),
						new Object[]{Constants.STR_SYSCODE_GL});
				int iYear=Integer.parseInt(params.get("iYear").toString());
				int iMonth=Integer.parseInt(params.get("iMonth").toString());
				
				form.updateWidgetValue("yearmonth", "当前期间：" + iYear + "年" + iMonth	+ "期",bus);
	
			}catch(Exception e){
				// A null row or a missing or non-numeric iYear/iMonth is only printed, and
				// yearmonth is not updated.
				e.printStackTrace();
			}
		}	
}
