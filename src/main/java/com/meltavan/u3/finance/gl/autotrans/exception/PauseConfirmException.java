/*
 * Carries a prompt and two script fragments that pauseConfim turns into one browser confirm dialog
 * and sends to a form.
 */
package com.meltavan.u3.finance.gl.autotrans.exception;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.command.JsCommand;

public class PauseConfirmException extends RuntimeException {
	private static final long serialVersionUID = -2584660698180031505L;
	/**
	 * 弹出确认窗口的提示文字
	 */
	private String confirm;
	
	/**
	 * 点击确定后执行的js脚本
	 */
	private String yesJs;

	/**
	 * 点击取消后执行的js脚本
	 */
	private String noJs;
	
	public PauseConfirmException(String confirm, String yesJs) {
		this(confirm, yesJs, "");
	}
	
	public PauseConfirmException(String confirm, String yesJs, String noJs) {
		this.confirm = confirm;
		// Null scripts become empty, so each branch of the generated script stays empty rather
		// than holding null.
		this.yesJs = yesJs==null? "":yesJs;
		this.noJs = noJs==null? "":noJs;
	}
	
	/**
	 * Builds if(confirm('text')){yesJs}else{noJs}: prompt Save? with yesJs a() and no noJs gives
	 * if(confirm('Save?')){a()}else{}.
	 */
	public void pauseConfim(AbstractForm form) {

		StringBuffer jsFull = new StringBuffer("if(confirm('");
		jsFull.append(confirm).append("')){");
		jsFull.append(yesJs).append("}");
		jsFull.append("else{").append(noJs).append("}");
		
		JsCommand cmd = new JsCommand();
		cmd.addCommandSentence(jsFull.toString());
		form.sendCommand(cmd);
	}
}
