/*
 * On submit, runs a statement that was stored in the session under "singleprint_back_eso", if
 * there is one. The key is removed before the statement runs, so a stored statement runs at most
 * once. setValue does nothing.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

public class PrintMulColSetPlugin extends SqlPlugin implements SubmitListener {

	public void setValue(String control, String values) {

	}

	public void doSubmitAction(AbstractForm form, DataMsgBus msg) {
		
		Eso upeso = (Eso) SessUtil.getAttribute("singleprint_back_eso");
		
		if(upeso != null){
			SessUtil.removeAttribute("singleprint_back_eso");
			
			this.getDbService().execute(upeso);
		}
		
		return;
	}

}
