/*
 * Builds the opening-balance grid for one account's assist ledger and fills it with rows.
 * onFormCreate reads the account, year, month, unit, currency and filter choices from the data
 * bus. It turns the filter rows into a where/order-by fragment, adds one group of grid columns per
 * assist item, and adds quantity, foreign-currency and amount columns. It then loads the rows
 * through getAssistBook and pushes the grid, its data and the built SQL fragments back to the
 * form. setValue can supply the title before creation, and doSubmitAction reruns the whole build,
 * overwriting the fields items, assistItemList and assistList each time.
 */
package com.meltavan.u3.finance.gl.fainit.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.basicWidget.Hidden;
import com.meltavan.platform.view.basicWidget.grid.Column;
import com.meltavan.platform.view.basicWidget.grid.Event;
import com.meltavan.platform.view.basicWidget.grid.Grid;
import com.meltavan.platform.view.basicWidget.grid.Header;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.layout.BandLayout;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.fainit.util.Constants;
import com.meltavan.u3.finance.gl.fainit.util.ParamUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as both a form-create and a submit listener, so the same build runs when the form
 * opens and again on every submit.
 */
public class GetAssistBookPlugin extends SqlPlugin implements
		FormCreateListener, SubmitListener {
	/**
	 * Rows from query "finance_gl_fainit_search.3". The loop reads cIDFieldName, itemTypeGUID,
	 * cSearchUIName, cSQLTableName and cRemark from each row, and they drive both the grid columns
	 * and the select list.
	 */
	private List<Map> assistItemList;

	/**
	 * Rows returned by getAssistBook, sent to the form as the value of assist_grid.
	 */
	private List<Map> assistList;

	/**
	 * Reset to empty at the start of each build, so repeated submits do not keep appending; with
	 * two items whose ID fields are X and Y it ends as "X+Y".
	 */
	private String items; // 辅助核算项目字段列表，以+分隔

	/**
	 * Set only through setValue; while it is null the form keeps its own title.
	 */
	private String formTitle;

	public void onFormCreate(AbstractForm form, DataMsgBus bus) {

		String itemNames = ""; // 存放用于显示的辅助核算项目名
		// Collects " and col>= '...'" bounds followed by an " order by" list, or stays empty;
		// getAssistBook pastes it in place of the cWhereSQL placeholder, so the stored query must
		// accept text of that shape there.
		String strWhereSQL="";
		String strOrderBySQL = "";

		DbSvr dbService = this.getDbService();

		try {
			// The report class is "GL" unless the PT_CONTROL_SEC bus value equals "ftc_va_"
			// ignoring case, which switches it to "TX"; ParamUtil reads the init flags for that
			// class.
			String cReportClass = "GL";
			String cSecurity = bus.getString("PT_CONTROL_SEC");
			if (cSecurity != null && cSecurity.equalsIgnoreCase("ftc_va_")) {
				cReportClass = "TX";
			}

			if (formTitle != null)
				form.setFormTitle(formTitle);

			// One format string serves quantities, foreign amounts and amounts alike.
			String cQtyFormat = "0,000.00";

			items = "";

			// 辅助核算项目字段名与名称的对应关系
			Map assistItem;
			Map<String, String> hmItemNames = new HashMap<String, String>();

            // Maps each item's ID field name to its display name, for column labels and itemNames;
            // if an ID field repeats, the later row's name wins.
            List<Map> listResult = dbService.queryForList("finance_gl_fainit_search.24", bus);
            for (Map aItem : listResult) {
                assistItem = aItem;
                hmItemNames.put(assistItem.get("cIDFieldName").toString(),
                        assistItem.get("cName").toString());
            }

			// Where iInitInMiddle is zero or less, the start and year-to-date columns get zero
			// width and btn_showStart is disabled; an iInitState of 1 makes the grid view-only
			// further down.
			int iInitInMiddle = ParamUtil.isInitInMiddle(dbService,
					cReportClass);
			int iInitState = ParamUtil.getInitState(dbService, cReportClass);

			String cUomGUID = "";
			String cCurGUID = "";
			String iContact_choice = "";
			String cNativeCurGUID = "";

			// Each of these four values falls back to "" when absent, so later length and equals
			// calls never see null; when both currency GUIDs are absent they compare equal and the
			// grid is treated as native currency.
			if (bus.getValue("cUomGUID") != null) {
				cUomGUID = bus.getString("cUomGUID");
			}
			if (bus.getValue("cCurGUID") != null) {
				cCurGUID = bus.getString("cCurGUID");
			}

			if (bus.getValue("iContact") != null) {
				iContact_choice = bus.getString("iContact");
			}
			if (bus.getValue("cNativeCurGUID") != null) {
				cNativeCurGUID = bus.getString("cNativeCurGUID");
			}
			form.updateWidgetValue("cUomGUID", cUomGUID, bus);
			form.updateWidgetValue("cCurGUID", cCurGUID, bus);

			// The filter path: each row's cHsxmFName has "GUID" replaced by "Code" to name the
			// code column. For example, cDeptGUID with bounds 01 and 05 gives " and cDeptCode>=
			// '01' and cDeptCode<= '05'" and " order by cDeptCode".
			if (bus.getValue("hsxm") != null) {
				List list = (List) bus.getValue("hsxm");
				String strHsxmCode;
				boolean isfirstwhere = true;
				for (Object o : list) {
					Map map = (Map) o;
					strHsxmCode = ((String) map.get("cHsxmFName")).replace(
							"GUID", "Code");
					// Rows with a blank item type are skipped, and so are column names that are
					// not plain identifiers, so only identifier-shaped names reach the SQL text.
					if (map.get("cHsxmlx") == null
							|| ((String) map.get("cHsxmlx")).trim().length() == 0)
						continue;
					if (!strHsxmCode.matches("[A-Za-z_][A-Za-z0-9_]*"))
						continue;

					if (map.get("cHsxmCode") != null
							&& ((String) map.get("cHsxmCode")).trim().length() > 0) {
						// Single quotes in the bound are doubled so the value stays inside its
						// quoted literal.
						strWhereSQL += " and " + strHsxmCode + ">= '"
								+ ((String) map.get("cHsxmCode")).replace("'", "''") + "'";
					}
					if (map.get("cHsxmCodeTo") != null
							&& ((String) map.get("cHsxmCodeTo")).trim().length() > 0) {
						strWhereSQL += " and " + strHsxmCode + "<= '"
								+ ((String) map.get("cHsxmCodeTo")).replace("'", "''") + "'";
					}
					// This tests the whole accumulated fragment, not this row's bounds, so once
					// any earlier row added a bound, every later valid row also joins the order by
					// list.
					if (!"".equals(strWhereSQL)) {
						if (isfirstwhere) {
							strOrderBySQL += " order by " + strHsxmCode;
							isfirstwhere = false;
						} else {
							strOrderBySQL += "," + strHsxmCode;
						}
					}
				}

				// The order by text goes after all the and-clauses so the fragment keeps SQL
				// clause order.
				strWhereSQL += strOrderBySQL;
			} else {
				// Without filter rows, every item type from getItemType with a non-blank cHsxmlx
				// only contributes to the order by; no where bounds are added and no identifier
				// check is made.
				List list = this.getDbService().queryForList("finance_gl_fainit_search.getItemType", bus);
				boolean isfirstwhere = true;
				String strHsxmCode = "";
				for (Object o : list) {
					Map map = (Map) o;
					strHsxmCode = ((String) map.get("cHsxmFName")).replace(
							"GUID", "Code");
					if (map.get("cHsxmlx") == null
							|| ((String) map.get("cHsxmlx")).trim().length() == 0)
						continue;

					if (isfirstwhere) {
						strOrderBySQL += " order by " + strHsxmCode;
						isfirstwhere = false;
					} else {
						strOrderBySQL += "," + strHsxmCode;
					}
				}
				strWhereSQL += strOrderBySQL;
			}
			Grid assistBookGrid = new Grid();
			// The name assist_grid is what the JavaScript command and the updateBasicWidget and
			// updateWidgetValue calls below address.
			assistBookGrid.setName("assist_grid");
			assistBookGrid.setFormid("finance_gl_fainit_fassist");
			assistBookGrid.setWidth("100%");
			assistBookGrid.setHeight("420px");
			assistBookGrid.setLayout("grid");
			assistBookGrid.setState("edit,save");
			assistBookGrid.setSubmitall("false");
			assistBookGrid.setBlankCount(1);

			Header assistBookHeader = new Header();

			// Hidden row key, always the first column.
			Column acell = new Column("cGUID", "");
			acell.setWidth("0");
			acell.setHidden("true");
			assistBookHeader.addColumn(acell);

            assistItemList = dbService.queryForList("finance_gl_fainit_search.3", bus);

			StringBuilder sbItemSelect = new StringBuilder("");

			// Each item adds three columns: a visible reference column on the Name field, a hidden
			// ID column and a hidden ID_old column.
			if (assistItemList == null || assistItemList.size() <= 0) // 如果没有定义辅助核算项目
																		// 则是一个普通的总账
			{
				;// 不显示辅助核算项目列
			} else // 如果设置辅助核算
			{
				String selectSQL = "";

				BandLayout itemType = new BandLayout();
				itemType.setName("itemType");

				for (Object aItem4 : assistItemList) {
                    Map map = (Map) aItem4;
                    // Rows without an ID field name add neither columns nor select text.
                    if (map.get("cIDFieldName") == null)
                        continue;
                    String cIDFieldName = map.get("cIDFieldName").toString();
					// Every occurrence of "GUID" is replaced, so the Name, Code and ID names all
					// derive from this one field.
					String cNameFieldName = cIDFieldName.replace("GUID", "Name");

					// A leading comma is added each time and stripped off when itemNames is sent
					// to the form.
					itemNames += (",")
							+ hmItemNames.get(cIDFieldName);

					String itemTypeGUID = map.get("itemTypeGUID").toString();
					// The item type GUID rides in a hidden entry of the itemType band, named after
					// the item's Name field.
					Hidden hidden = new Hidden();
					hidden.setName(cNameFieldName);
					hidden.setDefaultValue(itemTypeGUID);
					itemType.addEntry(hidden);

					if (items.length() > 0) {
						items += ("+");
					}
					items += (cIDFieldName);

					if (sbItemSelect.length() > 0) {
						sbItemSelect.append(",");
					}

					// The material item gets a subquery that shows "[code]name(spec)", or
					// "[code]name" when spec is null. Other items get "[code]name" built from
					// their Code and Name columns, using the + string concatenation of SQL
					// Server's dialect.
					if ("cMateName".equals(cNameFieldName)) {
						sbItemSelect
								.append("(select CASE WHEN cSpec is null  THEN '['+cCode+']'+cName ELSE '['+cCode+']'+cName+'('+cSpec+')' END cMateName ")
								.append("from CM_Material cmm where cmm.cGUID = a.cMateGUID ) ");
					} else {
						sbItemSelect
								.append("'['+")
								.append(cNameFieldName
										.replace("Name", "Code"))
								.append("+']'+").append(cNameFieldName)
								.append(" ");
					}
					// For an item X this yields "<expr> cXName,cXGUID,cXGUID cXGUID_old", so the
					// loaded ID is returned twice, once for the hidden ID column and once for the
					// hidden _old column.
					sbItemSelect.append(cNameFieldName).append(",");
					sbItemSelect.append(cIDFieldName).append(",")
							.append(cIDFieldName).append(" ")
							.append(cIDFieldName).append("_old");

					Column cel = new Column(cNameFieldName,
							hmItemNames.get(cIDFieldName));
					cel.setType("refer");

					String cUIName = map.get("cSearchUIName").toString();
					String cSearchTypeClass = map.get("cSQLTableName")
							.toString();
					cel.setAttr("referId:" + cUIName);
					selectSQL = "select top 10 cCode, cName from "
							+ cSearchTypeClass
							+ " where iStatus=1 and iLeaf=1 and (cCode like '{code}%' or cName like '{code}%' or cName like '%{code}' or cHotCode like '%{code}%')";
					if (map.get("cRemark") != null
							&& map.get("cRemark").toString().length() > 0) {
						selectSQL += " and " + map.get("cRemark");
					}
					cel.setViid(cNameFieldName);
					cel.setWidth("120");
					// The reference cell is required and shows the item-cannot-be-empty message
					// otherwise.
					cel.setValidator("require:true;msg:" + "辅助核算项目不能为空");

					assistBookHeader.addColumn(cel);

					Column cel2 = new Column(cIDFieldName, "");
					cel2.setWidth("0");
					cel2.setHidden("true");
					assistBookHeader.addColumn(cel2);

					Column cel3 = new Column(cIDFieldName + "_old", "");
					cel3.setWidth("0");
					cel3.setHidden("true");
					assistBookHeader.addColumn(cel3);

				}

				// The band of hidden item types replaces the form's itemType layout once, after
				// all items are added.
				form.updateLayout("itemType", itemType, bus);

			}

			// Hidden balance direction, defaulted from the bus, which the start-balance formulas
			// use as a multiplier.
			Column rCell = new Column("iBalanceDir", "");
			rCell.setHidden("true");
			rCell.setDefaultValue(bus.getString("iBalanceDir"));
			assistBookHeader.addColumn(rCell);

			// The direction selector uses type "coro" unless contact accounting is on and the
			// IsIniCheckDetail preference is y or true in any case, which makes it "cor".
			Column sCell = new Column("iBalanceDirSel", "方向");
			sCell.setType("coro");
			if ((iContact_choice.equals("1") || iContact_choice.equals("是"))
					&& (Prefer
							.get(Constants.STR_PARAM_IsIniCheckDetail)
							.equalsIgnoreCase("y") || Prefer
							.get(Constants.STR_PARAM_IsIniCheckDetail)
							.equalsIgnoreCase("true")))
				sCell.setType("cor");
			sCell.setViid("iBalanceDirSel");
			sCell.setDefaultValue(bus.getString("iBalanceDir"));
			assistBookHeader.addColumn(sCell);

			String cYearDebitQty; // 本年数量借方
			String cYearCreditQty; // 本年数量贷方
			String cInitQty; // 期初数量
			String cStartQty; // 年初数量
			String cYearDebitFc; // 本年外币借方
			String cYearCreditFc; // 本年外币贷方
			String cInitFc; // 期初外币
			String cStartFc; // 年初外币
			String cYearDebitAmt; // 本年金额借方
			String cYearCreditAmt; // 本年金额贷方
			String cInitAmt; // 期初金额
			String cStartAmt; // 年初金额

			// Labels are two-level headers separated by a comma, and "#cspan" continues the group
			// header to the left. A unit of measure wins over currency, so it gives quantity,
			// foreign and amount groups. A non-native currency gives foreign and amount groups,
			// and otherwise only single-level amount labels remain.
			if (cUomGUID.length() > 0) { // 如果有数量
				cYearDebitQty = "本年累计借方,数量";
				cYearCreditQty = "本年累计贷方,数量";
				cInitQty = "期初,数量";
				cStartQty = "年初,数量";
				cYearDebitFc = "#cspan,外币";
				cYearCreditFc = "#cspan,外币";
				cInitFc = "#cspan,外币";
				cStartFc = "#cspan,外币";
				cYearDebitAmt = "#cspan,金额";
				cYearCreditAmt = "#cspan,金额";
				cInitAmt = "#cspan,金额";
				cStartAmt = "#cspan,金额";
			} else if (!cCurGUID.equals(cNativeCurGUID)) { // 如果币种不是本位币
				cYearDebitQty = "";
				cYearCreditQty = "";
				cInitQty = "";
				cStartQty = "";
				cYearDebitFc = "本年累计借方,外币";
				cYearCreditFc = "本年累计贷方,外币";
				cInitFc = "期初,外币";
				cStartFc = "年初,外币";
				cYearDebitAmt = "#cspan,金额";
				cYearCreditAmt = "#cspan,金额";
				cInitAmt = "#cspan,金额";
				cStartAmt = "#cspan,金额";
			} else {
				cYearDebitQty = "";
				cYearCreditQty = "";
				cInitQty = "";
				cStartQty = "";
				cYearDebitFc = "";
				cYearCreditFc = "";
				cInitFc = "";
				cStartFc = "";
				cYearDebitAmt = "本年累计借方金额";
				cYearCreditAmt = "本年累计贷方金额";
				cInitAmt = "期初金额";
				cStartAmt = "年初金额";
			}

			Column cStartQTYCell = new Column("iStartQTY", cStartQty);
			// Start quantity = init − dir×yearDebit + dir×yearCredit; with dir 1, init 100, debit
			// 30 and credit 10 it shows 80. Unlike the amount formulas, this one has no
			// iBalanceDirSel factor.
			cStartQTYCell.setType("ed[=(iInitQTY)-(iBalanceDir)*(iYearDebitQTY)+(iBalanceDir)*(iYearCreditQTY)]");
			cStartQTYCell.setHidden("true");

			if (iInitInMiddle <= 0) {
				cStartQTYCell.setWidth("0");

			} else {
				cStartQTYCell.setWidth("100");
				if (cUomGUID.length() == 0) {
					cStartQTYCell.setHidden("true");
				}
			}
			
			cStartQTYCell.setAlign("right");
			
			cStartQTYCell.setFormat(cQtyFormat);
			cStartQTYCell
					.setAttr("accuracy:GL_Param_QtyDecLen;num:true");
			assistBookHeader.addColumn(cStartQTYCell);
			
			Column cStartAMT_FCell = new Column("iStartAMT_F", cStartFc);
			// Start foreign amount = dir×sel×init − dir×debit + dir×credit; with dir and sel both
			// 1, init 500, debit 200 and credit 50 it gives 350, and with both −1 it gives
			// 500+200−50 = 650.
			cStartAMT_FCell.setType("ed[=(iBalanceDir)*(iBalanceDirSel)*(iInitAMT_F)-(iBalanceDir)*(iYearDebitAMT_F)+(iBalanceDir)*(iYearCreditAMT_F)]");
			cStartAMT_FCell.setHidden("true");
			cStartAMT_FCell.setAlign("right");
			if (iInitInMiddle <= 0) {
				cStartAMT_FCell.setWidth("0");
			} else {
				cStartAMT_FCell.setWidth("100");
				if (cCurGUID.equals(cNativeCurGUID)) {
					cStartAMT_FCell.setHidden("true");
				}
			}
			cStartAMT_FCell.setFormat(cQtyFormat);
			cStartAMT_FCell.setAttr("num:true");
			assistBookHeader.addColumn(cStartAMT_FCell);
			
			Column cStartAMTCell = new Column("iStartAMT", cStartAmt);
			cStartAMTCell.setType("ed[=(iBalanceDir)*(iBalanceDirSel)*(iInitAMT)-(iBalanceDir)*(iYearDebitAMT)+(iBalanceDir)*(iYearCreditAMT)]");
			cStartAMTCell.setHidden("true");
			// With no unit and native currency, the start quantity and foreign columns drop to
			// zero width with empty labels, and the start amount widens to 150.
			if (iInitInMiddle <= 0) {
				cStartAMTCell.setWidth("0");
			} else if (cUomGUID.length() == 0
					&& cCurGUID.equals(cNativeCurGUID)) {
				cStartQTYCell.setWidth("0");
				cStartQTYCell.setLabel("");
				cStartAMT_FCell.setWidth("0");
				cStartAMT_FCell.setLabel("");
				cStartAMTCell.setWidth("150");
			} else {
				cStartAMTCell.setWidth("100");
			}
			cStartAMTCell.setAlign("right");
			
			cStartAMTCell.setFormat(cQtyFormat);
			cStartAMTCell.setAttr("num:true");
			assistBookHeader.addColumn(cStartAMTCell);
			
			// This column reuses the start-amount label and takes its default from the bus
			// direction.
			Column cStartBalanceDirCell = new Column("iStartBalanceDir", cStartAmt);
			cStartBalanceDirCell.setHidden("true");
			if (iInitInMiddle <= 0) {
				cStartBalanceDirCell.setWidth("0");
			} else {
				cStartBalanceDirCell.setWidth("100");
			}
			cStartBalanceDirCell
					.setAlign("center");
			cStartBalanceDirCell.setDefaultValue(bus.getString("iBalanceDir"));
			assistBookHeader.addColumn(cStartBalanceDirCell);
			

			Column cYearDebitQTYCell = new Column("iYearDebitQTY",
					cYearDebitQty);
			cYearDebitQTYCell.setType("edn");
			if (iInitInMiddle <= 0) {
				cYearDebitQTYCell.setWidth("0");
				cYearDebitQTYCell.setHidden("true");

			} else {
				cYearDebitQTYCell.setWidth("100");
				if (cUomGUID.length() == 0) {
					cYearDebitQTYCell.setHidden("true");
				}
			}
			cYearDebitQTYCell.setAlign("right");
			
			cYearDebitQTYCell.setFormat(cQtyFormat);
			cYearDebitQTYCell.setAttr("accuracy:GL_Param_QtyDecLen");
			// The range check allows absolute values up to 99999999999.995, matching the message
			// limit of 100000000000 after rounding to two places.
			cYearDebitQTYCell.setValidator("dataType:Range;msg:输入数量的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cYearDebitQTYCell);

			Column cYearDebitAMTFCell = new Column("iYearDebitAMT_F",
					cYearDebitFc);
			cYearDebitAMTFCell.setType("edn");
			cYearDebitAMTFCell.setAlign("right");
			if (iInitInMiddle <= 0) {
				cYearDebitAMTFCell.setWidth("0");
				cYearDebitAMTFCell.setHidden("true");
			} else {
				cYearDebitAMTFCell.setWidth("100");
				if (cCurGUID.equals(cNativeCurGUID)) {
					cYearDebitAMTFCell.setHidden("true");
				}
			}
			cYearDebitAMTFCell.setFormat(cQtyFormat);
	
			cYearDebitAMTFCell.setValidator("dataType:Range;msg:输入金额的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cYearDebitAMTFCell);

			Column cYearDebitAMTCell = new Column("iYearDebitAMT",
					cYearDebitAmt);
			cYearDebitAMTCell.setType("edn");
			// Same collapse as for the start columns: debit quantity and foreign columns shrink to
			// zero when only native amounts apply.
			if (iInitInMiddle <= 0) {
				cYearDebitAMTCell.setWidth("0");
				cYearDebitAMTCell.setHidden("true");
			} else if (cUomGUID.length() == 0
					&& cCurGUID.equals(cNativeCurGUID)) {
				cYearDebitQTYCell.setWidth("0");
				cYearDebitQTYCell.setLabel("");
				cYearDebitAMTFCell.setWidth("0");
				cYearDebitAMTFCell.setLabel("");
				cYearDebitAMTCell.setWidth("150");
			} else {
				cYearDebitAMTCell.setWidth("100");
			}
			cYearDebitAMTCell.setAlign("right");
			cYearDebitAMTCell.setFormat(cQtyFormat);
			cYearDebitAMTCell.setValidator("dataType:Range;msg:输入金额的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cYearDebitAMTCell);

			Column cYearCreditQTYCell = new Column("iYearCreditQTY",
					cYearCreditQty);
			cYearCreditQTYCell.setType("edn");
			if (iInitInMiddle <= 0) {
				cYearCreditQTYCell.setWidth("0");
				cYearCreditQTYCell.setHidden("true");
			} else {
				cYearCreditQTYCell.setWidth("100");
				if (cUomGUID.length() == 0) {
					cYearCreditQTYCell.setHidden("true");
				}
			}
			cYearCreditQTYCell.setAlign("right");
			cYearCreditQTYCell.setFormat(cQtyFormat);
			cYearCreditQTYCell.setAttr("accuracy:GL_Param_QtyDecLen");
			cYearCreditQTYCell.setValidator("dataType:Range;msg:输入数量的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cYearCreditQTYCell);

			Column cYearCreditAMTFCell = new Column("iYearCreditAMT_F",
					cYearCreditFc);
			cYearCreditAMTFCell.setType("edn");
			if (iInitInMiddle <= 0) {
				cYearCreditAMTFCell.setWidth("0");
				cYearCreditAMTFCell.setHidden("true");
			} else {
				cYearCreditAMTFCell.setWidth("100");
				if (cCurGUID.equals(cNativeCurGUID)) {
					cYearCreditAMTFCell.setHidden("true");
				}
			}
			cYearCreditAMTFCell.setAlign("right");
			cYearCreditAMTFCell.setFormat(cQtyFormat);
			cYearCreditAMTFCell.setValidator("dataType:Range;msg:输入金额的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cYearCreditAMTFCell);

			Column cYearCreditAMTCell = new Column("iYearCreditAMT",
					cYearCreditAmt);
			cYearCreditAMTCell.setType("edn");
			// The credit columns follow the same width and hiding rules as the debit ones.
			if (iInitInMiddle <= 0) {
				cYearCreditAMTCell.setWidth("0");
				cYearCreditAMTCell.setHidden("true");
			} else if (cUomGUID.length() == 0
					&& cCurGUID.equals(cNativeCurGUID)) {
				cYearCreditQTYCell.setWidth("0");
				cYearCreditQTYCell.setLabel("");
				cYearCreditAMTFCell.setWidth("0");
				cYearCreditAMTFCell.setLabel("");
				cYearCreditAMTCell.setWidth("150");
			} else {
				cYearCreditAMTCell.setWidth("100");
			}
			cYearCreditAMTCell.setAlign("right");
			cYearCreditAMTCell.setFormat(cQtyFormat);
			cYearCreditAMTCell.setValidator("dataType:Range;msg:输入金额的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cYearCreditAMTCell);

			// The init columns stay 100 wide whatever iInitInMiddle is. Quantity is hidden without
			// a unit, and foreign is hidden and zero-width for native currency.
			Column cInitQTYCell = new Column("iInitQTY", cInitQty);
			cInitQTYCell.setType("edn");
			cInitQTYCell.setWidth("100");
			cInitQTYCell.setAlign("right");
			cInitQTYCell.setFormat(cQtyFormat);
			cInitQTYCell.setAttr("accuracy:GL_Param_QtyDecLen");
			if (cUomGUID.length() == 0) {
				cInitQTYCell.setHidden("true");
			}
			cInitQTYCell.setValidator("dataType:Range;msg:输入数量的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cInitQTYCell);

			Column cInitAMTFCell = new Column("iInitAMT_F", cInitFc);
			cInitAMTFCell.setType("edn");
			cInitAMTFCell.setWidth("100");
			cInitAMTFCell.setAlign("right");
			if (cCurGUID.equals(cNativeCurGUID)) {
				cInitAMTFCell.setHidden("true");
				cInitAMTFCell.setWidth("0");
			}
			cInitAMTFCell.setFormat(cQtyFormat);
			cInitAMTFCell.setValidator("dataType:Range;msg:输入金额的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cInitAMTFCell);

			Column cInitAMTCell = new Column("iInitAMT", cInitAmt);
			cInitAMTCell.setType("edn");
			cInitAMTCell.setWidth("100");
			cInitAMTCell.setAlign("right");
			cInitAMTCell.setFormat(cQtyFormat);
			cInitAMTCell.setValidator("dataType:Range;msg:输入金额的绝对值必须小于100000000000;min:-99999999999.995;max:99999999999.995");
			assistBookHeader.addColumn(cInitAMTCell);

			// Both "1" and "是" count as contact accounting, and the widget is normalized to 是 or
			// 否.
			if (!iContact_choice.equals("1") && !iContact_choice.equals("是")) {
				form.updateWidgetValue("iContact", "否", bus);

			} else {
				form.updateWidgetValue("iContact", "是", bus);

				// When detail checking is on, the init columns become read-only "nro" and editable
				// is set to no; if the preference value were null, this call would throw and end
				// the build in the catch block.
				if (Prefer.get(Constants.STR_PARAM_IsIniCheckDetail).equalsIgnoreCase("y") || Prefer.get(Constants.STR_PARAM_IsIniCheckDetail).equalsIgnoreCase("true")) {
					form.updateWidgetValue("editable", "no", bus);
					cInitQTYCell.setType("nro"); // 期初数量
					cInitAMTFCell.setType("nro"); // 期初外币
					cInitAMTCell.setType("nro"); // 期初金额
				} else {
					// Otherwise each row gets a transaction date and a transaction number column.
					String cYear = bus.getValue("iYear").toString();
					String cMonth = bus.getValue("iMonth").toString();
					// Looks up the begin date of the given period, excluding rows whose cParentId
					// is '000000'.
					String strSQL = "select dBeginDate from GL_Period where iYear=?"
							+ " and iMonth=?"
							+ " and cParentId!='000000'";
					String cPeriodBeginDate = getDbService()
							.getStringResult(strSQL, new Object[] { cYear, cMonth });

					// 业务日期，默认为本期开始日期的前一天
					Column cTranDateCell = new Column("dTranDate", "业务日期");
					// After clear() all time fields are zero. Without a period row, the first day
					// of iYear and iMonth is used, with 1 subtracted because Calendar months start
					// at 0. Subtracting one day then gives the last day before the period.
					Calendar calendar = Calendar.getInstance();
					calendar.clear();
					if (cPeriodBeginDate != null)
						calendar.setTime(new SimpleDateFormat("yyyy-MM-dd")
								.parse(cPeriodBeginDate));
					else
						calendar.set(Integer.parseInt(cYear), Integer
								.parseInt(cMonth) - 1, 1);
					calendar.add(Calendar.DATE, -1);
					// The computed day becomes the default for new rows.
					cTranDateCell.setBlank(new SimpleDateFormat("yyyy-MM-dd")
							.format(calendar.getTime()));
					cTranDateCell.setType("ed");
					cTranDateCell.setWidth("100");
					// The date is required and must match the pattern, which, per its message,
					// accepts yyyy-mm-dd or yyyy-m-d.
					cTranDateCell
							.setValidator("require:true;dataType:Custom;regexp:^((\\d{2}(([02468][048])|([13579][26]))[-]((((0?[13578])|(1[02]))[-]((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]?((0?[1-9])|([1-2][0-9])))))|(\\d{2}(([02468][1235679])|([13579][01345789]))[-]((((0?[13578])|(1[02]))[-]?((0?[1-9])|([1-2][0-9])|(3[01])))|(((0?[469])|(11))[-]((0?[1-9])|([1-2][0-9])|(30)))|(0?2[-]((0?[1-9])|(1[0-9])|(2[0-8]))))))$;msg:业务日期格式错误或未输入(日期格式应为yyyy-mm-dd或yyyy-m-d)");
					assistBookHeader.addColumn(cTranDateCell);

					// 往来业务号
					Column cTranNoCell = new Column("cTranNo", "往来业务号");
					cTranNoCell.setType("ed");
					cTranNoCell.setWidth("100");
					assistBookHeader.addColumn(cTranNoCell);
				}
			}

			// Hidden account and timestamp columns always close the header.
			Column cAcctGuide = new Column("cAcctGUID", "");
			cAcctGuide.setWidth("0");
			cAcctGuide.setHidden("true");
			assistBookHeader.addColumn(cAcctGuide);

			Column cTimeStampGuide = new Column("cTimeStamp", "");
			cTimeStampGuide.setWidth("0");
			cTimeStampGuide.setHidden("true");
			assistBookHeader.addColumn(cTimeStampGuide);

			assistBookGrid.setHeader(assistBookHeader);

			Event assistBookEvent = new Event();
			// Handler scripts are read as raw text from the SQL store by id, and adding a row
			// switches the page to edit state.
			assistBookEvent.setEnableBuffering(15);
			assistBookEvent.setOnEditCellHandler(createSqlWithId("js.assist_grid_onEditCellHandler").getRawSql());

			assistBookEvent.setOnRowDblClickedHandler(createSqlWithId("js.assist_grid_onRowDblClickedHandler").getRawSql());

			assistBookEvent
					.setOnRowAddedHandler("PT.setState('edit');");

			assistBookGrid.setEvent(assistBookEvent);

			// 加载数据到辅助账表

			String cAcct_GUID = bus.getValue("cAcctGUID").toString(); // 科目GUID
			String cYear = bus.getValue("iYear").toString();
			String cMonth = bus.getValue("iMonth").toString();

			assistList = getAssistBook(dbService, cAcct_GUID, cYear, cMonth,
					sbItemSelect.toString(), strWhereSQL);

			// The grid is locked when initialization is finished or iStatus is not "1"; a missing
			// iStatus throws and skips the rest.
			if (iInitState == 1 || !bus.getString("iStatus").equals("1")) { // 已初始化完成或状态不为1时只能查看
				form.setStateToShow("terminated");
				JsCommand js = new JsCommand();
				js.addCommandSentence("PT.wid('assist_grid').setDisabled(true);");
				form.sendCommand(js);
			}
			if (iInitInMiddle <= 0) { // 如果期初不在中间
				form.disableWidget("btn_showStart", true);
			}

			// The grid structure is sent before its data so the rows land in the new columns.
			form.updateBasicWidget("assist_grid", assistBookGrid, bus);
			form.updateWidgetValue("assist_grid", assistList, bus);
			form.updateWidgetValue("items", items, bus);
			// Drops the leading comma; for two items it yields "A,B".
			form.updateWidgetValue("itemNames", itemNames.length() > 0 ? itemNames.substring(1) : "", bus);
			form.updateWidgetValue("cWhereSQL", strWhereSQL, bus);
			form.updateWidgetValue("item_select", sbItemSelect.toString(), bus);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills the stored query "finance_gl_fainit_search.4" by pasting item_select over every
	 * "item_select" token and whereSQL over "cWhereSQL". It then binds account, year and month, in
	 * that order, to the query's parameters. replaceAll treats $ and backslash in the select text
	 * as special, while the later replace is literal, and a null whereSQL becomes empty.
	 */
	public List<Map> getAssistBook(DbSvr dbService, String cAcctGUID, String cYear,
			String cMonth, String item_select, String whereSQL) {
		String sql = createSqlWithId("finance_gl_fainit_search.4")
				.getPureSql().replaceAll("item_select", item_select.toString());
		if (whereSQL == null)
			whereSQL = "";
		String execSQL = sql.replace("cWhereSQL", whereSQL);
		return dbService.getListResult(execSQL, new Object[] { cAcctGUID,
				cYear, cMonth });
	}

	/**
	 * Only the "formTitle" key is kept; other keys are ignored, and a null key throws.
	 */
	public void setValue(String key, String value) {
		if (key.equals("formTitle")) {
			this.formTitle = value;
		}
	}

	/**
	 * A submit rebuilds the whole grid and reloads its rows from the current bus values.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		this.onFormCreate(form, bus);
	}
}
