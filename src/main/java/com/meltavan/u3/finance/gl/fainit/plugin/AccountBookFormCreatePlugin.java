/*
 * Prepares the general-ledger opening-balance entry form and fills its account grid.
 * doSubmitAction runs one fixed sequence: run the inherited setup, read the base currency and
 * account count, warn through browser alerts when the base setup or exchange rates are missing,
 * and put the year and month on the message bus. It then loads the account rows and uses fillGrid
 * to set row colours, read-only cells and parent and root links. Finally it optionally hides the
 * start and yearly columns, sends the inherited command, and pushes the rows into the grid. The
 * accountList field carries the loaded rows from doSubmitAction to fillGrid.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.u3.finance.gl.fainit.Base.AbstractGetAccountBookPlugin;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountBookFormCreatePlugin extends AbstractGetAccountBookPlugin {

	/**
	 * Rows from the account query; fillGrid edits them in place before they are sent to "zzgrid".
	 */
	private List<Map> accountList;

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			// Set first so that later steps in this method, including ParamUtil.isInitInMiddle,
			// work on the general-ledger subsystem.
			cSubSysCode = "GL";
			Long t1 = System.currentTimeMillis();
			init();

			deleteUnUsedData();
			// 获取本位币
			Map baseCurrency = db
					.getOneRecorder(currencySql.getRawSql());

			Number subjectCount = db.queryForNumber("finance_gl_fainit_search.29", bus);
			// 检查本位币科目和期间早已初始化
			checkBase(form, baseCurrency, subjectCount);

			// 检查是否设置外币汇率
			checkRate(form);

			setInitState(form);

			// 获得年月和当前年份
			getYearAndMonth();
			// These values go on the bus before the account-list query below, which takes the bus
			// as its parameter source.
			bus.send("iYear", iYear);
			bus.send("iMonth", iMonth);
			bus.send("iCurrtYear", iCurrtYear);

			// 为新科目生成辅助帐
			addBookForNewAccts( subjectCount.intValue());

			form.updateWidgetValue("iYear", iYear, bus);
			form.updateWidgetValue("iMonth", iMonth, bus);
			form.updateWidgetValue("accid", SecurityService.getAccount(), bus);
			form.updateWidgetValue("cNativeCurGUID", baseCurrency.get("cGUID"), bus);
			form.updateWidgetValue("cCurName", baseCurrency.get("cName"), bus);

			// The iStatus of 3 is added only when "jinyong" is the text "true", and it must be on
			// the bus before the account list is queried.
			if (bus.getValue("jinyong") != null&& bus.getValue("jinyong").toString().equals("true")) {
				bus.send("iStatus", 3);
			}

			accountList = db.queryForList("finance_gl_fainit_search.1", bus);

			// An empty or null result stops the method with a message, so fillGrid, the column
			// formatting and the grid update are skipped.
			if (accountList == null || accountList.isEmpty()) {
				form.sendMessage("没有符合查询条件的结果");
				return;
			}

			fillGrid();

			// A result of zero or less from isInitInMiddle hides the start and yearly columns
			// through setGridFormat.
			if (ParamUtil.isInitInMiddle(db, cSubSysCode) <= 0) {
				setGridFormat();
			}

			if (iYear == iCurrtYear)
			{
				form.hideWidget("btn_showCurrtStart");
			}
			// The inherited command is sent before the grid data, so any column hiding added by
			// setGridFormat is part of it.
			form.sendCommand(comm);
			System.out.println("aftersendCommand耗时："+(System.currentTimeMillis()-t1)+"ms");
			form.updateWidgetValue("zzgrid", accountList, bus);
			System.out.println("afterupdateWidgetValue耗时："+(System.currentTimeMillis()-t1)+"ms");

		} catch (Exception e) {
			e.printStackTrace();
// On any exception the stack trace is printed, but the alert and tab close are sent only when the
// inherited time value is null or empty.
if(time==null||time.isEmpty())
{
			JsCommand command = new JsCommand();
			command
					.addCommandSentence("alert('请确认先设置启用年月及科目!！');top.mainUI.closeTab(window.name);");
			form.sendCommand(command);
}
		}
	}

	@Override
	public void setValue(String id, String value) {

	}

	/**
	 * The form opens by running the same sequence as a submit.
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus msgBus) {
		this.doSubmitAction(form, msgBus);
	}

	/**
	 * @category 检查本位币、科目、期间是否初始
	 *
	 */
	private void checkBase(AbstractForm form, Map baseCurrency, Number subjectCount) {
		// Messages pile up in one string, so the user gets a single alert naming every missing
		// setup step.
		String error = "";
		Number timeCount = db.queryForNumber(
				"finance_gl_fainit_search.30");
		if (baseCurrency == null || baseCurrency.size() == 0) {
			error = error + "请先初始化本位币。";
		}
		if (subjectCount == null || subjectCount.equals(0)) {
			// The doubled backslash puts the two characters \n into the generated script, so the
			// browser alert breaks the line there.
			error = error + "\\n请先初始化科目。";
		}
		if (timeCount == null || timeCount.equals(0)) {
			error = error + "\\n请先初始化建账期间。";
		}
		// The alert closes the tab in the browser, but this method itself returns normally and the
		// caller goes on.
		if (error.length() > 0) {
			JsCommand command = new JsCommand();
			command
					.addCommandSentence("alert('"+error+"');top.mainUI.closeTab(window.name);");
			form.sendCommand(command);
		}
	}
	/**
	 * 检查汇率是否已设置
	 * @return
	 */
	private boolean isRateSeted()
	{
		Number rateCount = db.queryForNumber("finance_gl_fainit_search.36");
		Number currencyCount = db.queryForNumber("finance_gl_fainit_search.37");
		// Rates count as set only when the rate-count query equals the currency-count query
		// exactly.
		if(rateCount.intValue()==currencyCount.intValue())
		{
		
			return true;
		}
		return false;
	}
	/**
	 * @category 检查汇率是否已设置
	 */
	private void checkRate(AbstractForm form) {
		// The rate warning needs all three conditions: the book is not yet initialised, at least
		// one account has a currency, and the two counts differ.
		if (!isInited() && hasForeignAccout() && !isRateSeted()) {
			JsCommand command = new JsCommand();
			command
					.addCommandSentence("alert('请先为所有币种设置当前期间的汇率！');top.mainUI.closeTab(window.name);");
			form.sendCommand(command);
			
		}
	}

	/**
	 * Two passes are needed because a parent row can come after its child. The first pass maps
	 * every GUID to a row number, and the second rewrites the parent and root links using those
	 * numbers.
	 */
	private void fillGrid() {
		// 把ID转为行号，及设置颜色、数据项可否输入等
		Map dicID = new HashMap();	
		Map dicRoot=new HashMap();
		try {
			for (int i = 0; i < accountList.size(); i++) {

				// Only rows with iStatus "1" and iLeaf "1" can keep editable cells. Rows with
				// iAcctItem "1" turn pink and get all nine cells set to "nro", while other rows
				// lose only the quantity cells when there is no unit and the foreign-amount cells
				// when there is no currency.
				Map row = accountList.get(i);
				// 不启用科目、非末级科目置灰
				if (row.get("iStatus").toString().equals("1")	&& row.get("iLeaf").toString().equals("1")) {
					// 非数量核算置灰数量数据,非外币核算置灰外币数据
					if (row.get("iAcctItem").toString().equals("1")) {
						row.put("RowColor", "#FFE6E6");
						row.put("iYearDebitQTYCellType", "nro");
						row.put("iYearCreditQTYCellType", "nro");
						row.put("iInitQTYCellType", "nro");

						row.put("iYearDebitAMT_FCellType", "nro");
						row.put("iYearCreditAMT_FCellType", "nro");
						row.put("iInitAMT_FCellType", "nro");

						row.put("iYearDebitAMTCellType", "nro");
						row.put("iYearCreditAMTCellType", "nro");
						row.put("iInitAMTCellType", "nro");
					} else {
						if (row.get("cUomGUID") == null || row.get("cUomGUID").toString().length() == 0) {
							row.put("iYearDebitQTYCellType", "nro");
							row.put("iYearCreditQTYCellType", "nro");
							row.put("iInitQTYCellType", "nro");
						} 
						if (row.get("cur") == null || row.get("cur").toString().length() == 0) {
							row.put("iYearDebitAMT_FCellType", "nro");
							row.put("iYearCreditAMT_FCellType", "nro");
							row.put("iInitAMT_FCellType", "nro");
						} 
					}
				} else {
					row.put("RowColor", "#F1F2F4");
					row.put("iYearDebitQTYCellType", "nro");
					row.put("iYearCreditQTYCellType", "nro");
					row.put("iInitQTYCellType", "nro");

					row.put("iYearDebitAMT_FCellType", "nro");
					row.put("iYearCreditAMT_FCellType", "nro");
					row.put("iInitAMT_FCellType", "nro");

					row.put("iYearDebitAMTCellType", "nro");
					row.put("iYearCreditAMTCellType", "nro");
					row.put("iInitAMTCellType", "nro");
				}

				// Row numbers start at 1, so the account at index 0 maps to 1.
				dicID.put(row.get("cAcctGUID"), i + 1);
				// Top-level rows, those whose parent is "000000", are indexed by cCode. For
				// example, a row at index 0 with code "1001" gives dicRoot{"1001":1}.
				if(row.get("cParentID").toString().equals("000000"))
				{
					dicRoot.put(row.get("cCode"), dicID.get(row.get("cAcctGUID")));
				}
				// A base-currency row with no rate gets rate 1 and operator "*".
				if(row.get("iCurRate")==null&&row.get("iNative").toString().equals("1"))
				{
					row.put("iCurRate",1);
					row.put("cOperator","*");
				}

			}
			for (int i = 0; i < accountList.size(); i++) {
				Map row = accountList.get(i);
				Object pid=row.get("cParentID");
				  // A child whose rootCode is "1001" gets cRootID 1 from the example above.
				  row.put("cRootID",dicRoot.get(row.get("rootCode")));
				  // The parent GUID becomes the parent's row number; a top-level row's "000000"
				  // has no entry, so its cParentID becomes null.
				  row.put("cParentID", dicID.get(pid));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @category 设置隐藏不必要的列
	 */
	private void setGridFormat() {
		String[] adjustColumns = { "iStartQTY", "iStartAMT_F", "iStartAMT",
				"iYearDebitQTY", "iYearDebitAMT_F", "iYearDebitAMT",
				"iYearCreditQTY", "iYearCreditAMT_F", "iYearCreditAMT" };
		for (String column : adjustColumns) {
			// Each column is both set to width 0 and marked hidden.
			comm.setColumnWidth(column, "0");
			comm.setColumnHidden(column, true);
		}
	}

	/* *
	 * @category 查询是否有外币核算的科目
	 */
	private boolean hasForeignAccout() {
		// True when at least one GL_Account row has a non-null cCurGUID.
		if(db.getNumberResult("select count(*) from GL_Account where cCurGUID is not null").intValue()>0)
		{
			return true;
		}
		return false;
	}

}
