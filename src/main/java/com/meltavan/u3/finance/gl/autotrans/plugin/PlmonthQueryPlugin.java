/*
 * Prepares the month-end transfer query form from the cDefine and voucher-type columns of the
 * first row saved for transfer voucher "40". It sends the special-account map straight onto the
 * bus. It parses the definition into the stock-transfer check, the month-end flag and the radio
 * widgets, and falls back to defaults when nothing is saved. It then publishes the current period
 * and closes the tab if that period is already closed.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.util.Map;

public class PlmonthQueryPlugin implements FormCreateListener {

	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// 获取数据连接
        DbSvr dbService = DbSvr.getDbService(null);

		Map m = AcctUtil.getCodeBySpecFlag(dbService);
		// The map goes onto the bus as one unit, not through per-widget updates with IsNull.
		bus.sendout(m);

		String transferVoucherId = "40"; // 固定传入
		String cdefine = "";
		String vouchtype = "";
		Map transferVoucherMonth = null;

		//查询月结结转凭证(含vouchtypeguid，结转登帐)
		transferVoucherMonth = (Map)dbService.queryFirstRow("finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",new Object[]{transferVoucherId});
		if ( transferVoucherMonth != null ){
			// A missing row leaves both values empty, which sends the form to the defaults branch.
			cdefine = AcctUtil.IsNull(transferVoucherMonth.get("cDefine"));
			vouchtype = AcctUtil.IsNull(transferVoucherMonth.get("cVouTypeGUID"));
		}

		if (!cdefine.equals("")){
			String[] tempN = cdefine.split(",");  // 0 store -- 1 型别(1 = sale , 2=store)  ,2 月末，最后一个参数是 紧接着各参数
			
			form.updateWidgetValue("check_plss",tempN[0],bus);
			// check_plmonth is the first true/false after the radio values, "true" when there is none.
			String check_plmonth = "true";
			int k = 1;
			while (k < tempN.length && !tempN[k].matches("true|false")) {
				k++;
			}
			if(k < tempN.length){
				check_plmonth=tempN[k]+"";
			}
			form.updateWidgetValue("check_plmonth",check_plmonth,bus);
			// A one-field definition selects 'store' on radio2. An empty definition instead
			// selects 'sale' on radio1 and disables radio2.
			if (tempN.length > 1){
				if (tempN[1].equals("sale")){
					form.updateWidgetValue("radio1",tempN[1],bus);
				}else{
					form.updateWidgetValue("radio2",tempN[1],bus);
					JsCommand command = new JsCommand();
					String sScheme = "PT.wid('radio2').setDisabled(false);";
					command.addCommandSentence(sScheme);
					form.sendCommand(command);
				}
			}else{
				JsCommand command = new JsCommand();
				String sScheme = "PT.wid('radio2').set('store');";
				command.addCommandSentence(sScheme);
				form.sendCommand(command);
			}
			//如果没有选择库存商品结转，则禁用 radio2
			if (tempN[0].equals("false")){
				JsCommand command = new JsCommand();
				String sScheme = "PT.wid('radio2').setDisabled(true);";
				command.addCommandSentence(sScheme);
				form.sendCommand(command);
			}
			
		}else{
			JsCommand command = new JsCommand();
			String sScheme = "PT.wid('radio1').set('sale');";
			command.addCommandSentence(sScheme);
			form.sendCommand(command);
			JsCommand command2 = new JsCommand();
			String sScheme2 = "PT.wid('radio2').setDisabled(true);";
			command2.addCommandSentence(sScheme2);
			form.sendCommand(command2);
		}

		if (!vouchtype.equals("")) {
			form.updateWidgetValue("vouchtype", vouchtype, bus);
		}

		//当前年月
		String yearMonth = AcctUtil.IsNull(dbService.queryForString("finance_gl_autotrans.002",new Object[]{Constants.STR_SYSCODE_GL}));
		bus.send("yearmonth",yearMonth);

		String sysGL = "GL";
		JsCommand command ;
		String sScheme ;
		//判断当月是否已经结账，已结账则提示并关闭页面
		String temp[] = yearMonth.split("\\.");
		Integer iYear = Integer.valueOf(temp[0]);
		Integer iMonth = Integer.valueOf(temp[1]);
		if (dbService.isExist("finance_gl_autotrans_plmonth.querycolse", new Object[]{iYear,iMonth,sysGL})){
			sScheme = "alert('" + yearMonth + " 期间已经结账，不允许再结转！');top.mainUI.closeTab(window.name);";
			command = new JsCommand();
			command.addCommandSentence(sScheme);
			form.sendCommand(command);
			return;
		}

	}


}
