/*
 * Static queries for the general-ledger initialization state, plus the U3ModualInitialization
 * methods that report module GL. getInitState and isFinished run the same named query,
 * finance_gl_fainit_search.20. getInitState throws a BusinessException when the query yields null,
 * while isFinished treats null or zero as not finished.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.u3.U3ModualInitialization;

import java.util.Map;

public class ParamUtil extends SqlPlugin implements U3ModualInitialization {
	public static Map getTimeMap(DbSvr dbSvr, String strSub) {
		// A null subsystem code defaults to GL before the named query runs.
		if (strSub == null) {
			strSub = "GL";
		}
		Map result = dbSvr.queryFirstRow(
				"finance_gl_fainit_search.13",
				new Object[] { strSub });
		return result;
	}

	/**
	 * 查询结束初始化状态
	 * 
	 * @param dbSvr
	 * @param moduleId
	 * @return
	 */
	public static int getInitState(DbSvr dbSvr, String moduleId) {
		Number number = dbSvr.queryForNumber(
				"finance_gl_fainit_search.20",
				new Object[] { moduleId });
		if (number == null) {
			throw new BusinessException(
					"未启用总账管理，请先启用总账管理。");
		}
		return number.intValue();
	}

	/**
	 * 查询是否正在初始化中
	 * 
	 * @param dbSvr
	 * @param moduleId
	 * @return
	 */
	public static int isInitInMiddle(DbSvr dbSvr, String moduleId) {
		Number number = dbSvr.queryForNumber(
				"finance_gl_fainit_search.23",
				new Object[] { moduleId });
		// A null result raises the same "not enabled" BusinessException as getInitState, but this
		// check uses its own query.
		if (number == null) {
			throw new BusinessException(
					"未启用总账管理，请先启用总账管理。");
		}
		return number.intValue();
	}

	public boolean initialized() {
		// 初始完成标志
		return isFinished();
	}

	public String getModual() {
		// 总帐管理系统
		return "GL";
	}

	public boolean isFinished() {
		Number number = getDbService().queryForNumber(
				"finance_gl_fainit_search.20",
				new Object[] { Constants.STR_SYSCODE_GL });

		if (number != null && number.intValue() != 0) {
			return true;
		}

		return false;
	}

	public void setValue(String name, String value) {
	}
}
