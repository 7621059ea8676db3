package com.meltavan.a6.ftctax.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.command.JsCommand;

/**
 * Checks of the tax accounting (subsystem TX, "ftc_va_") that stand beside the GL checks of
 * period close and of the P&L transfer.
 */
public class TaxtUtil {

	/**
	 * The tax accounting must be initialised (CO_SysInit row TX with iInitState 1); else the form
	 * is told and closed, as the GL check beside it does.
	 */
	public static void checkInit(DbSvr db, AbstractForm form) {
		if (!db.isHasResult("select cGUID from CO_SysInit where cSubSysCode = ? and iInitState = 1", "TX")) {
			JsCommand jsCommand = new JsCommand();
			jsCommand.addCommandSentence("alert('请先将税务系统初始化！');PT.closeWin();");
			form.sendCommand(jsCommand);
		}
	}

	/**
	 * The tax amounts of the period must all be in the books: a tax voucher (iTaxSign 1) of the
	 * period that is not posted stops the close.
	 */
	public static void checkShouldAcctAMT(DbSvr db, String year, String month) {
		if (db.isHasResult("select cGUID from GL_Voucher where iTaxSign = 1 and dPostDate is null and iYear = ? and iMonth = ?", year, month)) {
			throw new BusinessException("【" + year + "】年【" + month + "】期间存在未记账的税务凭证，请先记账再结账！");
		}
	}
}
