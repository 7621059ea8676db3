/*
 * Gives opening-balance book forms their shared setup and book upkeep. init must run first: it
 * loads the database service and the start-time record for cSubSysCode, and isInited, setInitState
 * and getYearAndMonth all read that record. getYearAndMonth must run before addBookForNewAccts,
 * which stamps new books with iYear and iMonth. Subclasses supply the submit handling and property
 * setting.
 */
package com.meltavan.u3.finance.gl.fainit.Base;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.grid.GridCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * 科目期初账簿插件基类：子系统的启用期间、本位币、账簿表格命令，及新科目账簿的补齐
 */
public abstract class AbstractGetAccountBookPlugin extends SqlPlugin implements FormCreateListener, SubmitListener {
	/**
	 * Read only by init, so a subclass must change it before init runs for the time record to
	 * follow.
	 */
	protected String cSubSysCode = "GL";
	protected DbSvr db;
	/** 本位币（cGUID, cName） */
	protected SqlInfo currencySql;
	/** 期初年月（启用年月）及当前年度 */
	protected int iYear;
	protected int iMonth;
	protected int iCurrtYear;
	/** 期初表格 zzgrid 的命令 */
	protected GridCommand comm;
	/** 子系统的启用记录：iInitYear, iInitMonth, iYear, iMonth, iInitState */
	protected Map time;

	public abstract void doSubmitAction(AbstractForm form, DataMsgBus bus);

	public abstract void setValue(String property, String value);

	protected void init() {
		db = getDbService();
		currencySql = createSqlWithId("finance_gl_fainit_search.16");
		comm = new GridCommand("zzgrid");
		time = ParamUtil.getTimeMap(db, cSubSysCode);
	}

	/**
	 * 删除已不存在的科目的期初账簿
	 */
	protected void deleteUnUsedData() {
		db.execute("finance_gl_fainit_delete.1", new Object[0]);
	}

	/**
	 * 已结束初始化时页面只能查看
	 */
	protected void setInitState(AbstractForm form) {
		if (isInited()) {
			form.setStateToShow("terminated");
		} else {
			form.setStateToShow("edit");
		}
	}

	protected boolean isInited() {
		// Only an iInitState of 1 counts as initialised. A missing key throws
		// NullPointerException.
		return Integer.parseInt(time.get("iInitState").toString()) == 1;
	}

	protected void getYearAndMonth() {
		iYear = Integer.parseInt(time.get("iInitYear").toString());
		iMonth = Integer.parseInt(time.get("iInitMonth").toString());
		// The current year comes from iYear, while the field iYear holds iInitYear, so the two can
		// differ.
		iCurrtYear = Integer.parseInt(time.get("iYear").toString());
	}

	/**
	 * 科目数多于期初账簿数时，为没有账簿的科目生成期初年月的空账簿
	 */
	protected void addBookForNewAccts(int count) {
		// Stops when query 27 reports at least count books. With 120 accounts and 118 books, query
		// 28 supplies rows to insert.
		if (db.queryForNumber("finance_gl_fainit_search.27", new Object[0]).intValue() >= count) {
			return;
		}
		String sql = createSqlWithId("finance_gl_fainit_insert.3").getRawSql();
		// SQL types in parameter order: key, account, currency, year, month, unit, then the
		// nanoTime text.
		int[] types = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR };
		List<Map> accts = db.queryForList("finance_gl_fainit_search.28", new Object[0]);
		for (Map acct : accts) {
			// Each row gets a fresh SimpleKey key and the current nanoTime as text.
			db.execute(new Eso(sql, new Object[] { SimpleKey.getInstance().genKey(), acct.get("cGUID"), acct.get("cCurGUID"), iYear,
					iMonth, acct.get("cUomGUID"), System.nanoTime() + "" }, types));
		}
	}
}
