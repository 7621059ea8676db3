/*
 * Submit listener that removes every attribute from the current HTTP session, one name at a time
 * from its attribute-name enumeration. It then runs a browser alert on the form confirming the
 * session was cleared.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

public class ClearSessionPlugin implements SubmitListener {

	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		HttpSession sess = SessUtil.getSession();
		Enumeration e = sess.getAttributeNames();
		while(e.hasMoreElements()){
			sess.removeAttribute((String)e.nextElement());
		}
		form.executeJs("alert('Session已清空');");
	}

}
