/*
 * Fills the zzgrid grid on submit with account rows from query finance_gl_fainit_search.1 for the
 * GL subsystem. doSubmitAction calls init, deleteUnUsedData, setInitState, getYearAndMonth and
 * addBookForNewAccts in this order. It then publishes year, month and native currency to the bus
 * and form, trims minNum and maxNum, and queries the rows. fillGrid sets each row's colour,
 * read-only cells and parent row numbers. setGridFormat may hide columns through comm, and that
 * command is sent before the rows.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.fainit.Base.AbstractGetAccountBookPlugin;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账薄初始插件 基本功能是获取每一个科目初始账薄的信息，并且显示给在界面
 * 
 */
public class GetAccountBookPlugin extends AbstractGetAccountBookPlugin {
	private Map tempMap;
	/**
	 * Rows from query 1, annotated in place by fillGrid and then sent as the grid value.
	 */
	private List<Map> accountList;

	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		try {
			cSubSysCode = "GL";
			this.init();
			deleteUnUsedData();
			setInitState(form);
			Map currMap = this.db.getOneRecorder(this.currencySql.getRawSql(), new Object[0]);
			Number count = this.db.queryForNumber(
					"finance_gl_fainit_search.29", bus);

			getYearAndMonth();
			bus.send("iYear", iYear);
			bus.send("iMonth", iMonth);
			bus.send("iCurrtYear", iCurrtYear);

			// The count from query 29 is passed on only after getYearAndMonth has run.
			addBookForNewAccts(count.intValue());

			form.updateWidgetValue("iYear", iYear, bus);
			form.updateWidgetValue("iMonth", iMonth, bus);
			form.updateWidgetValue("cNativeCurGUID", currMap.get("cGUID"), bus);
			form.updateWidgetValue("cCurName", currMap.get("cName"), bus);
			if (bus.getValue("jinyong") != null
					&& bus.getValue("jinyong").toString().equals("true")) {
				// iStatus 3 goes on the bus before the account query, which receives the same bus.
				bus.send("iStatus", 3);
			}

			// 去掉后面多余的零
			if (bus.getValue("minNum") != null) {
				String minNum = bus.getString("minNum");
				// Keeps the text up to and including the first dot, so "1001.5" becomes "1001.";
				// with no dot, indexOf gives -1 and the result is empty.
				String minStr = minNum.substring(0, (minNum.indexOf(".")) + 1);
				bus.send("minNum", minStr);
			}
			if (bus.getValue("maxNum") != null) {
				String maxNum = bus.getString("maxNum");
				String endStr = maxNum.substring(0, (maxNum.indexOf(".")) + 1);
				// The upper bound gets ten nines after the dot, e.g. "1002.3" becomes
				// "1002.9999999999".
				endStr += "9999999999";
				bus.send("maxNum", endStr);
			}

			accountList = this.db.queryForList(
					"finance_gl_fainit_search.1", bus);
			if (accountList == null || accountList.isEmpty()) {
				form.sendMessage("没有符合查询条件的结果");
			} else {
				fillGrid();
				this.setGridFormat(bus);
				form.sendCommand(comm);
				Long old = System.currentTimeMillis();
				form.updateWidgetValue("zzgrid", accountList, bus);
				System.out.println("updateWidgetValue耗时："
						+ (System.currentTimeMillis() - old) + "ms");
			}

			form.setReturn(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充taggrid中的tag
	 */
	private void fillGrid() {
		Map fatherMap = new HashMap();
		Map rootMap = new HashMap();
		try {
			for (int i = 0; i < accountList.size(); i++) {
				tempMap = accountList.get(i);
				// Non-leaf rows, disabled leaves and iAcctItem leaves each get their own colour
				// and all nine value cells set to nro. Other leaves lose only the quantity cells
				// when cUomGUID is empty and the foreign-amount cells when cur is empty.
				if (!tempMap.get("iLeaf").toString().equals("1")) {// 1标识末级科目
					tempMap.put("RowColor", "#F1F2F4");
					tempMap.put("iYearDebitQTYCellType", "nro");
					tempMap.put("iYearCreditQTYCellType", "nro");
					tempMap.put("iInitQTYCellType", "nro");

					tempMap.put("iYearDebitAMT_FCellType", "nro");
					tempMap.put("iYearCreditAMT_FCellType", "nro");
					tempMap.put("iInitAMT_FCellType", "nro");

					tempMap.put("iYearDebitAMTCellType", "nro");
					tempMap.put("iYearCreditAMTCellType", "nro");
					tempMap.put("iInitAMTCellType", "nro");
				} else {
					if (!tempMap.get("iStatus").toString().equals("1")) {// 1标识启用科目
						tempMap.put("RowColor", "#DDDDDD");
						tempMap.put("iYearDebitQTYCellType", "nro");
						tempMap.put("iYearCreditQTYCellType", "nro");
						tempMap.put("iInitQTYCellType", "nro");

						tempMap.put("iYearDebitAMT_FCellType", "nro");
						tempMap.put("iYearCreditAMT_FCellType", "nro");
						tempMap.put("iInitAMT_FCellType", "nro");

						tempMap.put("iYearDebitAMTCellType", "nro");
						tempMap.put("iYearCreditAMTCellType", "nro");
						tempMap.put("iInitAMTCellType", "nro");
					} else if (tempMap.get("iAcctItem").toString().equals("1")) {
						tempMap.put("RowColor", "#FFE6E6");
						tempMap.put("iYearDebitQTYCellType", "nro");
						tempMap.put("iYearCreditQTYCellType", "nro");
						tempMap.put("iInitQTYCellType", "nro");

						tempMap.put("iYearDebitAMT_FCellType", "nro");
						tempMap.put("iYearCreditAMT_FCellType", "nro");
						tempMap.put("iInitAMT_FCellType", "nro");

						tempMap.put("iYearDebitAMTCellType", "nro");
						tempMap.put("iYearCreditAMTCellType", "nro");
						tempMap.put("iInitAMTCellType", "nro");
					} else {
						if ((tempMap.get("cUomGUID") == null)
								|| (tempMap.get("cUomGUID").toString().length() == 0)) {
							tempMap.put("iYearDebitQTYCellType", "nro");
							tempMap.put("iYearCreditQTYCellType", "nro");
							tempMap.put("iInitQTYCellType", "nro");
						}
						if ((tempMap.get("cur") == null)
								|| (tempMap.get("cur").toString().length() == 0)) {
							tempMap.put("iYearDebitAMT_FCellType", "nro");
							tempMap.put("iYearCreditAMT_FCellType", "nro");
							tempMap.put("iInitAMT_FCellType", "nro");
						}
					}
				}
				// Maps each account GUID, and each top-level cCode (cParentID "000000"), to its
				// one-based row number, so the first row maps to 1.
				fatherMap.put(tempMap.get("cAcctGUID"), i + 1);
				//记录一级科目位置
				if(tempMap.get("cParentID").toString().equals("000000")){
					rootMap.put(tempMap.get("cCode"), i + 1);
				}
				if ((tempMap.get("iCurRate") == null)
						&& (tempMap.get("iNative").toString().equals("1"))) {// iNative为1标识本位币，默认汇率设为1
					tempMap.put("iCurRate", 1);
					tempMap.put("cOperator", "*");
				}
			}
			// 修改上级科目的编号
			for (int i = 0; i < accountList.size(); i++) {
				tempMap = accountList.get(i);
				Object parentGuid = tempMap.get("cParentID");
				Object rootGuid = tempMap.get("rootCode");
				tempMap.put("cRootID", rootMap.get(rootGuid));
				tempMap.put("cParentID", fatherMap.get(parentGuid));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * 根据系统参数中的启用时间来控制期初编辑控件是否显示具体的类别
	 * 
	 * @param bus
	 */
	private void setGridFormat(DataMsgBus bus) {
		String columnKind[] = { "iStartQTY", "iStartAMT_F", "iStartAMT",
				"iYearDebitQTY", "iYearDebitAMT_F", "iYearDebitAMT",
				"iYearCreditQTY", "iYearCreditAMT_F", "iYearCreditAMT" };
		// A state of zero or less hides the nine start and year debit/credit columns through comm;
		// a positive state leaves them visible.
		int initState = ParamUtil.isInitInMiddle(this.db, cSubSysCode);
		if (initState <= 0) {
			for (String col : columnKind)
				comm.setColumnHidden(col, true);
		}
	}


	 @Override
	 public void setValue(String property, String value)
	  {
	  }
}
