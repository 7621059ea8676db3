/*
 * Runs the ledger reconciliation checks that the user ticked when the form is submitted. It first
 * confirms that the GL subsystem is initialized, and if not it alerts and closes the window.
 * Otherwise it reads the three check flags and the current period, then runs the detail check and
 * the auxiliary check. It joins their non-empty messages with blank lines and reports either equal
 * or unequal.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Check;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;

import java.util.Map;

public class CheckConsistentPlugin extends SqlPlugin implements SubmitListener {

	@Override
	public void setValue(String key, String value) {

	}

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		StringBuffer sql = new StringBuffer();
		String s = "";
		sql.append(" SELECT cGUID FROM CO_SysInit WHERE iInitState=1 and cSubSysCode='")
				.append("GL").append("'");
		// Existence of any initialized GL row is all that matters here.
		boolean bo = getDbService(null).isHasResult(sql.toString(), new Object[]{});
		if(!bo){
			s = "alert('请先将总账系统初始化！');";
			s += "PT.closeWin();";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(s);
			form.sendCommand(cmd);
		}else{	//已初始化，可以判断
			String result = "";
			try{
				// A missing flag makes the later equals call throw NullPointerException, which
				// ends up as the check-error message.
				String action1=(String)bus.getValue("check1");
				String action2=(String)bus.getValue("check2");
				String action3=(String)bus.getValue("check3");
				
				Map map = getDbService().getOneRecorder(createSqlWithId("finance_gl_acctclose_search.2").getRawSql(),new Object[]{Constants.STR_SYSCODE_GL});	//当前期间
				int year = Integer.parseInt(map.get("iYear").toString());
				int month = Integer.parseInt(map.get("iMonth").toString());
	
				if(action1.equals("true")){	//检查明细账和总账合计
					result = result + Check.checkMingXi(year, month);
				}
	
				if(action3.equals("true") || action2.equals("true")){	//检查辅助账
					// One call serves both the auxiliary and the counterparty flag, and both
					// message keys must hold strings.
					Map fuzhuMap = Check.checkFuZhu(year, month);
					if(action3.equals("true")){	//检查辅助账和明细账
						if(((String)fuzhuMap.get("errorMessage_fuzhu")).length()>0){
							// Separates sections only once earlier text exists, so no leading
							// break appears.
							if(result.length() > 0){
								result += "<br/><br/>";
							}
							result += (String)fuzhuMap.get("errorMessage_fuzhu");
						}
					}
					if(action2.equals("true")){	//检查往来账
						if(((String)fuzhuMap.get("errorMessage_wanglai")).length()>0){
							if(result.length() > 0){
								result += "<br/><br/>";
							}
							result += (String)fuzhuMap.get("errorMessage_wanglai");
						}
					}
				}
				// An empty result, including the case where no flag was ticked, reports equal.
				if(result.length() > 0){
					form.sendMessage(Constants.STR_CHECK_UNEQUAL);
					form.updateWidgetValue("errorMessage", result, bus);
				}else{
					form.sendMessage(Constants.STR_CHECK_EQUAL);
					form.updateWidgetValue("errorMessage", Constants.STR_CHECK_EQUAL, bus);
				}
			
			}catch(Exception e){
				e.printStackTrace();
				form.sendMessage("对账检查出错：" + e);
			}
		}
	}

}
