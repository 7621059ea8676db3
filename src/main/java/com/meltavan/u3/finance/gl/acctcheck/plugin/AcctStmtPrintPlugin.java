/*
 * Builds the rows of a printed account detail ledger: an opening-balance row, the detail entries
 * with a running balance and a direction, and subtotal, period-total, year-to-date or grand-total
 * rows. setValue must have stored the five configured queries before orgData runs, because orgData
 * reads their raw SQL and binds it against criteria held on the message bus. orgData writes year
 * and month bounds and filter values onto the bus between queries, so each query sees the bus as
 * the steps before it left it. The detail rows go through platform sum-row plugins, and the
 * combined list is then patched and formatted into display values before it is returned.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.query.SumRowPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcctStmtPrintPlugin extends AbstractTablePrintPlugin {
	/**
	 * Detail-entry query. Extra columns are spliced in before its " from", and filter conditions
	 * starting with " and" plus an ORDER BY are appended, so its raw SQL is expected to end inside
	 * a WHERE clause.
	 */
	private SqlInfo siStmt;// 明细账打印
	/**
	 * Query whose first row supplies iBalanceDir, read as a Short. That value is the sign that
	 * turns debit minus credit into a balance.
	 */
	private SqlInfo siKm;
	/**
	 * Opening-balance query, used when range is not "noCheck"; its first row becomes the
	 * opening-balance row.
	 */
	private SqlInfo siInitBal;
	/**
	 * Unchecked-items query run with only the auxiliary-item conditions; its rows are merged with
	 * those of siuncheck to form the opening balance.
	 */
	private SqlInfo siuncheck_init;
	/**
	 * Unchecked-items query run with an extra iInitBalance=0 condition.
	 */
	private SqlInfo siuncheck;

	/**
	 * Stores each configured query under the field of the same name; any other name is only passed
	 * to the superclass. A repeated name replaces the earlier query.
	 */
	public void setValue(String name, String value) {
		super.setValue(name, value);
		if ("siStmt".equals(name))
			this.siStmt = createSqlWithId(value);
		else if ("siKm".equals(name))
			this.siKm = createSqlWithId(value);
		else if ("siInitBal".equals(name))
			this.siInitBal = createSqlWithId(value);
		else if ("siuncheck_init".equals(name))
			this.siuncheck_init = createSqlWithId(value);
		else if ("siuncheck".equals(name))
			this.siuncheck = createSqlWithId(value);
	}

	/**
	 * Reads acctYear, acctPer, acctYearTo and acctPerTo as integers, and noTransfer, range and
	 * gatherByTranNo as strings, so all of them must be on the bus; a missing one fails with an
	 * exception.
	 */
	public List<Map> orgData(AbstractForm form, DataMsgBus MsgBus) {
		DbSvr service = getDbService();
		// Precision spec passed to doFormat for the foreign-currency (_F) columns; local amounts
		// use "curr" instead.
		String decimals = Prefer.get("GL_Param_CurrDecLen");
		Map params = new HashMap();
		// SQL conditions built from the auxiliary items, appended to the text of every later
		// query.
		String _fieldsCon_notparam = "";
		// 表头参数描述
		String paramDesc = "";
		String accY = "";
		String accY_to = "";
		String period = "";
		String period_to = "";
		if ((MsgBus.getValue("acctYear") != null)
				&& (MsgBus.getValue("acctPer") != null))
			accY = (String) MsgBus.getValue("acctYear") + "年第"
					+ (String) MsgBus.getValue("acctPer") + "期";
		if ((MsgBus.getValue("acctYearTo") != null)
				&& (MsgBus.getValue("acctPerTo") != null))
			accY_to = (String) MsgBus.getValue("acctYearTo") + "年第"
					+ (String) MsgBus.getValue("acctPerTo") + "期";
		if (accY.equals("") && accY_to.equals(""))
			paramDesc = paramDesc + "全部";
		else
			paramDesc = paramDesc + accY + "至" + accY_to;
		if (MsgBus.getValue("dTranDate") != null)
			paramDesc = period + (String) MsgBus.getValue("dTranDate");
		if (MsgBus.getValue("dTranDateTo") != null)
			paramDesc = period_to + (String) MsgBus.getValue("dTranDateTo");
		// hsxm holds one map per auxiliary-item filter, giving its field name, table name, type
		// and code range.
		if (MsgBus.getValue("hsxm") != null) {
			List<Map> tempList = (List) MsgBus.getValue("hsxm");

			for (Map tempMap : tempList) {
				// Voucher column name: the item's field name with "GUID" replaced by "Code". It
				// also serves as the bus key stem for the range bounds and the bound value.
				String cHsxmVoucherFldName = ((String) tempMap
						.get("cHsxmFName")).replace("GUID", "Code");
				// Items without a type are skipped and add no condition.
				if (tempMap.get("cHsxmlx") == null
						|| ((String) tempMap.get("cHsxmlx")).trim().length() == 0)
					continue;
				// The field and table names are pasted into SQL text, so an entry is skipped if
				// either contains a character other than a letter, digit, underscore or dot.
				if (!cHsxmVoucherFldName.matches("[\\w.]+")
						|| !String.valueOf(tempMap.get("cHsxmTName")).matches("[\\w.]+"))
					continue;
				// Looks up the lowest-coded leaf record of the item table inside the requested
				// code range. The From and To placeholders are bound from the bus values sent just
				// below.
				SqlInfo sql = new SqlInfo(
						"select top 1 cCode as code,cName as name from "
								+ tempMap.get("cHsxmTName") + " where cCode>={"
								+ cHsxmVoucherFldName + "From:cCode} and cCode<={"
								+ cHsxmVoucherFldName + "To:cCode}"
								+ " and iLeaf=1 order by code");

				// The range bounds must be on the bus before getEso binds the query, or the
				// placeholders would not see this item's range.
				MsgBus.send(cHsxmVoucherFldName + "From",
						tempMap.get("cHsxmCode"));
				MsgBus.send(cHsxmVoucherFldName + "To",
						tempMap.get("cHsxmCodeTo"));

				List<Map> valueList = service.executeQuery(sql.getEso(MsgBus));

				// An equality condition on the item column is added only when the range holds at
				// least one leaf, so an empty range puts no filter on this item.
				if ((valueList != null) && (!valueList.isEmpty()))
					_fieldsCon_notparam = _fieldsCon_notparam + " and "
							+ cHsxmVoucherFldName + " = {"
							+ cHsxmVoucherFldName + "}";
				// Every item that passed the checks gets an entry here, even when the lookup
				// returned null or no rows.
				params.put(cHsxmVoucherFldName, valueList);
			}

			// Binds each item placeholder to the first (lowest) leaf code unless the caller
			// already set that key. For example, with leaves A03 and A05 in the range, {field}
			// becomes A03.
			for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
				String key = (String) entry.getKey();
				List<Map> value = (List) entry.getValue();
				if ((MsgBus.getValue(key) == null)
						&& (value != null) && (!value.isEmpty())
						&& (value.get(0).get("code") != null))
					MsgBus.send(key, value.get(0).get("code"));
			}
		}
		// Quantity flag: the quantity columns, quantity totals and unit prices are handled only
		// when it is nonzero.
		int flagISQTY = 0;
		// Balance sign taken from the account query; it stays 0 if that query returns no row.
		short iBalDir = 0;

		List<Map> tempList = service.executeQuery(this.siKm.getEso(MsgBus));
		if ((tempList != null) && (!tempList.isEmpty())) {
			iBalDir = ((Short) tempList.get(0).get("iBalanceDir"))
					.shortValue();
		}
		// noTransfer "false" binds iPost to 1; any other value binds null. The string "true" also
		// extends the opening balance further down.
		String iPostString = (String) MsgBus.getValue("noTransfer");
		if (iPostString.equals("false"))
			MsgBus.send("iPost", Integer.valueOf(1));
		else {
			MsgBus.send("iPost", null);
		}

		// range "noCheck" selects unchecked mode: iCheck is bound to 0, and the amounts come from
		// the iCheck* columns instead of debit and credit.
		String iCheckString = (String) MsgBus.getValue("range");
		if (iCheckString.equals("noCheck"))
			MsgBus.send("iCheck", Integer.valueOf(0));
		else {
			MsgBus.send("iCheck", null);
		}

		int isNoVoucherShow = 0;
		String order = "";
		// Any gatherByTranNo value other than "false" selects voucher mode. In that mode rows are
		// ordered by voucher number, there is no opening-balance row, the running balance restarts
		// for each voucher, and subtotals per voucher plus a grand total are printed.
		if (((String) MsgBus.getValue("gatherByTranNo")).equals("false"))
			order = " order by iYear,iMonth,dTranDate,cTranNo";
		else {
			order = " order by cTranNo,dTranDate";
			isNoVoucherShow = 1;
		}

		// Totals over all detail rows; in voucher mode they feed the grand-total row.
		BigDecimal totalDebitQty = new BigDecimal(0);
		BigDecimal iDebitUNPR = new BigDecimal(0);
		BigDecimal totalDebitAmt_F = new BigDecimal(0);
		BigDecimal totalDebitAmt = new BigDecimal(0);

		BigDecimal totalCreditQty = new BigDecimal(0);
		BigDecimal iCreditUNPR = new BigDecimal(0);
		BigDecimal totalCreditAmt_F = new BigDecimal(0);
		BigDecimal totalCreditAmt = new BigDecimal(0);

		// Running balance state. In ledger mode it is seeded from the opening balance, so the
		// first detail row continues from it.
		BigDecimal totalBalanceQty = new BigDecimal(0);
		BigDecimal iBalUNPR = new BigDecimal(0);
		BigDecimal balAmt_F = new BigDecimal(0);
		BigDecimal balAmt = new BigDecimal(0);
		String balDirName = "";

		// Element 0 is the opening-balance row in ledger mode. Its iYear* fields carry the year's
		// amounts that fall before the start period.
		List list = new ArrayList();

		// parseInt throws if any period bound is missing or not numeric.
		int paramYear = Integer.parseInt(MsgBus.getString("acctYear"));
		int paramMonth = Integer.parseInt(MsgBus.getString("acctPer"));
		int paramYearTo = Integer.parseInt(MsgBus.getString("acctYearTo"));
		int paramMonthTo = Integer.parseInt(MsgBus.getString("acctPerTo"));

		if (isNoVoucherShow == 0) {
			if (iCheckString.equals("noCheck")) {
				// The unchecked queries are bounded by the start period.
				MsgBus.send("myYearTo", Integer.valueOf(paramYear));
				MsgBus.send("myMonthTo", Integer.valueOf(paramMonth));

				String unHead = this.siuncheck.getRawSql();
				SqlInfo unhead_sql = createSql(unHead + _fieldsCon_notparam
						+ " and iInitBalance=0 ");
				List unheadListl_0 = service.executeQuery(unhead_sql
						.getEso(MsgBus));

				String unHead_initBal = this.siuncheck_init.getRawSql();
				SqlInfo unhead_init_sql = createSql(unHead_initBal
						+ _fieldsCon_notparam);
				List unhead_list_1 = service.executeQuery(unhead_init_sql
						.getEso(MsgBus));
				// Appends the init rows to the first result, creating the list if that query
				// returned null.
				if ((unhead_list_1 != null) && (unhead_list_1.size() > 0)) {
					if (unheadListl_0 == null) {
						unheadListl_0 = new ArrayList();
					}
					for (int k = 0; k < unhead_list_1.size(); k++) {
						unheadListl_0.add(unhead_list_1.get(k));
					}
				}

				// Folds all unchecked rows into one opening row: each |iCheckAMT| is signed by
				// iCheckAMTDir and summed, and the same is done for the _F amounts. Example: 50
				// with direction 1 and 20 with direction -1 give 30. Every row needs non-null
				// iCheckAMT, iCheckAMT_F and iCheckAMTDir.
				if ((unheadListl_0 != null) && (unheadListl_0.size() > 0)) {
					Map uncheck = new HashMap();
					for (Map temp : (List<Map>) unheadListl_0)
					{
						if (uncheck.get("iBalanceAMT") != null)
							uncheck.put(
									"iBalanceAMT",
									((BigDecimal) uncheck.get("iBalanceAMT")).add(((BigDecimal) temp
											.get("iCheckAMT")).abs().multiply(
											new BigDecimal(temp
													.get("iCheckAMTDir")
													.toString()))));
						else {
							uncheck.put(
									"iBalanceAMT",
									((BigDecimal) temp.get("iCheckAMT")).abs()
											.multiply(
													new BigDecimal(temp.get(
															"iCheckAMTDir")
															.toString())));
						}
						if (uncheck.get("iBalanceAMT_F") != null)
							uncheck.put(
									"iBalanceAMT_F",
									((BigDecimal) uncheck.get("iBalanceAMT_F"))
											.add(((BigDecimal) temp
													.get("iCheckAMT_F")).abs()
													.multiply(
															new BigDecimal(temp
																	.get("iCheckAMTDir")
																	.toString()))));
						else {
							uncheck.put(
									"iBalanceAMT_F",
									((BigDecimal) temp.get("iCheckAMT_F")).abs()
											.multiply(
													new BigDecimal(temp.get(
															"iCheckAMTDir")
															.toString())));
						}

						if (flagISQTY != 0) {
							if (uncheck.get("iBalanceQTY") != null)
								uncheck.put(
										"iBalanceQTY",
										((BigDecimal) uncheck.get("iBalanceQTY"))
												.add(((BigDecimal) temp
														.get("iDebitQTY"))
														.subtract((BigDecimal) temp
																.get("iCreditQTY"))
														.abs()
														.multiply(
																new BigDecimal(
																		iBalDir))));
							else
								uncheck.put(
										"iBalanceQTY",
										((BigDecimal) temp.get("iDebitQTY"))
												.subtract((BigDecimal) temp
														.get("iCreditQTY"))
												.abs()
												.multiply(
														new BigDecimal(iBalDir)));
						}
					}
					list.add(uncheck);
				}
				// The later detail query excludes initial-balance rows, since they are already in
				// the opening row.
				_fieldsCon_notparam = _fieldsCon_notparam
						+ " and iInitBalance=0 ";
			} else {
				// Current period from a named query; the row must carry iYear and iMonth.
				Map postAcc = service.queryFirstRow(
						"finance.gl.acctcheck.acctStmt_getCurMonth",
						new Object[0]);
				int currYear = 0;
				int currMonth = 0;
				currYear = Integer.parseInt(postAcc.get("iYear").toString());
				currMonth = Integer.parseInt(postAcc.get("iMonth").toString());
				// The opening balance is read at the start period, but never later than the
				// current period. Example: current month 5 and start month 8 of the same year bind
				// myMonth 5.
				if ((paramYear < currYear)
						|| ((paramYear == currYear) && (paramMonth <= currMonth))) {
					MsgBus.send("myYear", Integer.valueOf(paramYear));
					MsgBus.send("myMonth", Integer.valueOf(paramMonth));
				} else {
					MsgBus.send("myYear", Integer.valueOf(currYear));
					MsgBus.send("myMonth", Integer.valueOf(currMonth));
				}

				String initString = this.siInitBal.getRawSql();
				SqlInfo stInit = createSql(initString + _fieldsCon_notparam);
				// list is replaced by the opening-balance query result.
				list = service.executeQuery(stInit.getEso(MsgBus));
				_fieldsCon_notparam = _fieldsCon_notparam
						+ " and iInitBalance=0 ";

				// When noTransfer is "true" and the start period lies beyond the current period,
				// the entries from the current period up to the month before the start are added
				// to the opening balance. Example: current month 5 and start month 8 take months 5
				// to 7.
				if ((iPostString.equals("true"))
						&& ((paramYear > currYear) || ((paramYear == currYear) && (paramMonth > currMonth)))) {
					MsgBus.send("myYear", Integer.valueOf(currYear));
					MsgBus.send("myMonth", Integer.valueOf(currMonth));
					MsgBus.send("myYearTo", Integer.valueOf(paramYear));
					MsgBus.send("myMonthTo", Integer.valueOf(paramMonth - 1));

					String fieldName = "";
					String strStmt = this.siStmt.getRawSql();
					if (flagISQTY != 0)
						fieldName = ", iDebitQTY, iCreditQTY, iUnitPrice";
					// The head is cut at the first "from" and the tail taken from the first "
					// from", so the SQL needs a lowercase " from" with no earlier "from" in it.
					strStmt = strStmt.substring(0, strStmt.indexOf("from"))
							+ fieldName
							+ strStmt.substring(strStmt.indexOf(" from"));

					List defaultlist = service.executeQuery(createSql(
							strStmt + _fieldsCon_notparam + order).getEso(MsgBus));
					// Entries are folded into the existing opening row, or into a new map if the
					// opening query returned nothing.
					if ((defaultlist != null) && (defaultlist.size() > 0)) {
						Map total = null;
						if ((list != null) && (list.size() > 0))
							total = (Map) list.get(0);
						else {
							total = new HashMap();
						}

						// Each entry moves the balance by (debit - credit) * iBalDir and adds its
						// debit and credit to the year-to-date fields. Example: iBalDir -1 and
						// balance 200, with debit 30 and credit 80, give 250.
						for (Map temp : (List<Map>) defaultlist) {
							if (total.get("iBalanceAMT") != null)
								total.put(
										"iBalanceAMT",
										((BigDecimal) total.get("iBalanceAMT"))
												.add(((BigDecimal) temp
														.get("iDebitAMT"))
														.subtract((BigDecimal) temp
																.get("iCreditAMT"))
														.multiply(new BigDecimal(
																iBalDir))));
							else {
								total.put(
										"iBalanceAMT",
										((BigDecimal) temp.get("iDebitAMT"))
												.subtract((BigDecimal) temp
														.get("iCreditAMT"))
												.multiply(
														new BigDecimal(iBalDir)));
							}
							if (total.get("iBalanceAMT_F") != null)
								total.put(
										"iBalanceAMT_F",
										((BigDecimal) total.get("iBalanceAMT_F"))
												.add(((BigDecimal) temp
														.get("iDebitAMT_F"))
														.subtract((BigDecimal) temp
																.get("iCreditAMT_F"))
														.multiply(
																new BigDecimal(
																		iBalDir))));
							else {
								total.put(
										"iBalanceAMT_F",
										((BigDecimal) temp.get("iDebitAMT_F"))
												.subtract((BigDecimal) temp
														.get("iCreditAMT_F"))
												.multiply(
														new BigDecimal(iBalDir)));
							}

							if (total.get("iYearDebitAMT") != null)
								total.put(
										"iYearDebitAMT",
										((BigDecimal) total
												.get("iYearDebitAMT"))
												.add((BigDecimal) temp
														.get("iDebitAMT")));
							else {
								total.put("iYearDebitAMT",
										(BigDecimal) temp.get("iDebitAMT"));
							}
							if (total.get("iYearDebitAMT_F") != null)
								total.put(
										"iYearDebitAMT_F",
										((BigDecimal) total
												.get("iYearDebitAMT_F"))
												.add((BigDecimal) temp
														.get("iDebitAMT_F")));
							else {
								total.put("iYearDebitAMT_F",
										(BigDecimal) temp.get("iDebitAMT_F"));
							}
							if (total.get("iYearCreditAMT") != null)
								total.put(
										"iYearCreditAMT",
										((BigDecimal) total
												.get("iYearCreditAMT"))
												.add((BigDecimal) temp
														.get("iCreditAMT")));
							else {
								total.put("iYearCreditAMT",
										(BigDecimal) temp.get("iCreditAMT"));
							}
							if (total.get("iYearCreditAMT_F") != null)
								total.put(
										"iYearCreditAMT_F",
										((BigDecimal) total
												.get("iYearCreditAMT_F"))
												.add((BigDecimal) temp
														.get("iCreditAMT_F")));
							else {
								total.put("iYearCreditAMT_F",
										(BigDecimal) temp.get("iCreditAMT_F"));
							}

							if (flagISQTY != 0) {
								if (total.get("iBalanceQTY") != null)
									total.put(
											"iBalanceQTY",
											((BigDecimal) total
													.get("iBalanceQTY"))
													.add(((BigDecimal) temp
															.get("iDebitQTY"))
															.subtract((BigDecimal) temp
																	.get("iCreditQTY"))
															.multiply(
																	new BigDecimal(
																			iBalDir))));
								else
									total.put(
											"iBalanceQTY",
											((BigDecimal) temp
													.get("iDebitQTY"))
													.subtract((BigDecimal) temp
															.get("iCreditQTY"))
													.multiply(
															new BigDecimal(
																	iBalDir)));
								if (total.get("iYearDebitQTY") != null)
									total.put(
											"iYearDebitQTY",
											((BigDecimal) total
													.get("iYearDebitQTY"))
													.add((BigDecimal) temp
															.get("iDebitQTY")));
								else {
									total.put("iYearDebitQTY",
											(BigDecimal) temp.get("iDebitQTY"));
								}
								if (total.get("iYearCreditQTY") != null)
									total.put(
											"iYearCreditQTY",
											((BigDecimal) total
													.get("iYearCreditQTY"))
													.add((BigDecimal) temp
															.get("iCreditQTY")));
								else {
									total.put(
											"iYearCreditQTY",
											(BigDecimal) temp.get("iCreditQTY"));
								}
							}

						}

						// Writes the folded row back as element 0.
						if (list == null)
							list = new ArrayList();
						if (list.isEmpty())
							list.add(total);
						else
							list.set(0, total);
					}
				}
			}

			// Turns the opening row into display form. balAmt and balAmt_F keep the signed values
			// so that the running balance continues from them, while the row itself stores
			// absolute values.
			if ((list != null) && (!list.isEmpty())) {
				Map head = (Map) list.get(0);
				balAmt_F = (BigDecimal) head.get("iBalanceAMT_F");
				balAmt = (BigDecimal) head.get("iBalanceAMT");
				// The direction comes from the sign of balance times iBalDir, which is the sign of
				// debit minus credit: positive is 借 (debit), negative is 贷 (credit), zero is 平
				// (balanced). Example: iBalDir -1, debit 100, credit 30 give a balance of -70; -70
				// * -1 = 70 > 0, so 借. iBalanceAMT_F must be non-null here.
				if (balAmt_F.multiply(new BigDecimal(iBalDir)).compareTo(
						new BigDecimal(0)) > 0) {
					balDirName = "借";
				} else if (balAmt_F.multiply(new BigDecimal(iBalDir))
						.compareTo(new BigDecimal(0)) < 0) {
					balDirName = "贷";
				} else {
					balDirName = "平";
				}
				// 期初余额 labels the row as the opening balance.
				head.put("cSummary", "期初余额");
				head.put("iBalanceAMT_F", balAmt_F.abs());
				head.put("iBalanceAMT", balAmt.abs());
				if (flagISQTY != 0) {
					if (totalBalanceQty.compareTo(new BigDecimal(0)) != 0) {
						iBalUNPR = balAmt_F.divide(totalBalanceQty, BigDecimal.ROUND_HALF_UP);
					}
					head.put("iBalanceQTY", totalBalanceQty.abs());
					head.put("iBalUNPR", iBalUNPR.abs());
				}
				head.put("iBalanceDir", balDirName);
				// The row's period is set to the start period, whatever the query returned.
				head.put("iYear", Integer.valueOf(paramYear));
				head.put("iMonth", Integer.valueOf(paramMonth));
			} else {
				// With no opening data, a zero balanced row is made so that list element 0 always
				// exists in ledger mode.
				Map head = new HashMap();
				head.put("iYear", MsgBus.getValue("acctYear"));
				head.put("iMonth", MsgBus.getValue("acctPer"));
				head.put("iBalanceAMT_F", new BigDecimal(0));
				head.put("iBalanceAMT", new BigDecimal(0));
				head.put("cSummary", "期初余额");
				head.put("iBalanceDir", "平");
				head.put("iDebitAMT_F", new BigDecimal(0));
				head.put("iDebitAMT", new BigDecimal(0));
				head.put("iCreditAMT_F", new BigDecimal(0));
				head.put("iCreditAMT", new BigDecimal(0));
				if (flagISQTY != 0) {
					head.put("iCreditQTY", new BigDecimal(0));
					head.put("iDebitQTY", new BigDecimal(0));
					head.put("iBalanceQTY", new BigDecimal(0));
					head.put("iBalUNPR", new BigDecimal(0));
				}
				list.add(head);
			}
		}

		// The detail query covers the whole requested range.
		MsgBus.send("myYear", Integer.valueOf(paramYear));
		MsgBus.send("myMonth", Integer.valueOf(paramMonth));
		MsgBus.send("myYearTo", Integer.valueOf(paramYearTo));
		MsgBus.send("myMonthTo", Integer.valueOf(paramMonthTo));
		String fieldName = "";
		String fieldSum = "";
		String strStmt = this.siStmt.getRawSql();
		if (flagISQTY != 0) {
			fieldName = ", iDebitQTY, iCreditQTY, iUnitPrice";
			fieldSum = "iDebitQTY;iCreditQTY;";
		}

		// Splices in the optional columns, then appends the accumulated filter conditions and the
		// mode's ORDER BY.
		strStmt = strStmt
				.substring(0, strStmt.indexOf("from"))
				+ fieldName
				+ strStmt.substring(strStmt.indexOf(" from"))
				+ _fieldsCon_notparam + order;
		System.out.println(strStmt);
		List defaultlist = service.executeQuery(createSql(strStmt).getEso(MsgBus));

		List returnlist = new ArrayList();
		Map temp = null;

		// Voucher number of the previous row, used to detect a voucher change.
		Object cTranNoName = null;
		if ((defaultlist != null) && (!defaultlist.isEmpty())) {
			for (int i = 0; i < defaultlist.size(); i++) {
				temp = (Map) defaultlist.get(i);
				if (isNoVoucherShow != 0) {
					// A change from null to a value, from a value to null, or between two
					// different values resets the running balance to zero, so each voucher's
					// balance stands alone. The first row never resets.
					if (i > 0)
						if (((temp.get("cTranNo") == null) && (cTranNoName != null))
								|| ((temp.get("cTranNo") != null) && (cTranNoName == null))
								|| ((temp.get("cTranNo") != null)
										&& (cTranNoName != null) && (!temp
										.get("cTranNo").equals(cTranNoName)))) {
							balAmt_F = new BigDecimal(0);
							balAmt = new BigDecimal(0);
							if (flagISQTY != 0) {
								totalBalanceQty = new BigDecimal(0);
								iBalUNPR = new BigDecimal(0);
							}
						}
					cTranNoName = temp.get("cTranNo");
				}
				// In unchecked mode the checked amount goes to the debit side when the row's
				// iBalDir reads "1", and to the credit side otherwise; the other side is set to
				// zero. Every row must carry iBalDir.
				if (iCheckString.equals("noCheck"))
					if (((temp.get("iBalDir").toString()).equals("1"))) {
						temp.put("iDebitAMT_F", temp.get("iCheckAMT_F"));
						temp.put("iDebitAMT", temp.get("iCheckAMT"));
						temp.put("iCreditAMT_F", new BigDecimal(0));
						temp.put("iCreditAMT", new BigDecimal(0));
					} else {
						temp.put("iCreditAMT_F", temp.get("iCheckAMT_F"));
						temp.put("iCreditAMT", temp.get("iCheckAMT"));
						temp.put("iDebitAMT_F", new BigDecimal(0));
						temp.put("iDebitAMT", new BigDecimal(0));
					}
				// The debit and credit columns must be non-null BigDecimals, or the sums throw.
				totalDebitAmt_F = totalDebitAmt_F.add((BigDecimal) temp
						.get("iDebitAMT_F"));
				totalDebitAmt = totalDebitAmt.add((BigDecimal) temp
						.get("iDebitAMT"));
				totalCreditAmt_F = totalCreditAmt_F
						.add((BigDecimal) temp.get("iCreditAMT_F"));
				totalCreditAmt = totalCreditAmt
						.add((BigDecimal) temp.get("iCreditAMT"));

				// Example: an opening balance of 100 with iBalDir 1 and a row with debit 20 and
				// credit 50 give 70, direction 借.
				balAmt = balAmt.add(((BigDecimal) temp.get("iDebitAMT"))
						.subtract(((BigDecimal) temp.get("iCreditAMT")))
						.multiply(new BigDecimal(iBalDir)));

				balAmt_F = balAmt_F.add(((BigDecimal) temp.get("iDebitAMT_F"))
						.subtract(((BigDecimal) temp.get("iCreditAMT_F")))
						.multiply(new BigDecimal(iBalDir)));

				if (balAmt_F.multiply(new BigDecimal(iBalDir)).compareTo(
						new BigDecimal(0)) > 0) {
					balDirName = "借";
				} else if (balAmt_F.multiply(new BigDecimal(iBalDir))
						.compareTo(new BigDecimal(0)) < 0) {
					balDirName = "贷";
				} else {
					balDirName = "平";
				}
				if (flagISQTY != 0) {
					totalDebitQty = totalDebitQty.add((BigDecimal) temp
							.get("iDebitQTY"));
					totalCreditQty = totalCreditQty.add((BigDecimal) temp
							.get("iCreditQTY"));
					totalBalanceQty = totalBalanceQty.add(((BigDecimal) temp
							.get("iDebitQTY")).subtract(
							(BigDecimal) temp.get("iCreditQTY")).multiply(
							new BigDecimal(iBalDir)));
					// A side's unit price is updated only when that side has an amount; otherwise
					// the last value is kept.
					if (((BigDecimal) temp.get("iDebitAMT_F")).compareTo(new BigDecimal(
							0)) != 0) {
						iDebitUNPR = (BigDecimal) temp.get("iUnitPrice");
					}
					if (((BigDecimal) temp.get("iCreditAMT_F"))
							.compareTo(new BigDecimal(0)) != 0) {
						iCreditUNPR = (BigDecimal) temp.get("iUnitPrice");
					}
					// Balance unit price = balance amount / balance quantity, rounded half-up at
					// the scale of balAmt_F. It is left unchanged while the quantity is zero.
					if (totalBalanceQty.compareTo(new BigDecimal(0)) != 0) {
						iBalUNPR = balAmt_F.divide(totalBalanceQty, BigDecimal.ROUND_HALF_UP);
					}
					temp.put("iDebitUNPR", iDebitUNPR);
					temp.put("iCreditUNPR", iCreditUNPR);
					temp.put("iBalanceQTY", totalBalanceQty.abs());
					temp.put("iBalUNPR", iBalUNPR.abs());
				}

				temp.put("dTranDate", OutputFormatPlugin.doFormat(temp.get("dTranDate"), "date"));
				temp.put("dVouDate", OutputFormatPlugin.doFormat(temp.get("dVouDate"), "date"));
				// The row stores the absolute balance; the sign is shown only through the
				// direction.
				temp.put("iBalanceDir", balDirName);
				temp.put("iBalanceAMT_F", balAmt_F.abs());
				temp.put("iBalanceAMT", balAmt.abs());
			}
		}

		// Voucher mode subtotals each cTranNo under 小计 (subtotal). Ledger mode groups by iMonth
		// with a 本年累计 (year-to-date) row and a mounted 本期合计 (period total) row.
		SumRowPlugin sumPlugin = new SumRowPlugin();
		SumRowPlugin sumAllPlugin = new SumRowPlugin();
		if (isNoVoucherShow != 0) {
			sumPlugin.setGroupKey("cTranNo");
			sumPlugin.setValue("sum", fieldSum
					+ "iDebitAMT_F;iDebitAMT;iCreditAMT_F;iCreditAMT");
			sumPlugin.setValue("cSummary", "小计");
		} else {
			sumPlugin.setGroupKey("iMonth");
			sumPlugin.setValue("sum", fieldSum
					+ "iDebitAMT_F;iDebitAMT;iCreditAMT_F;iCreditAMT");
			sumPlugin.setValue("cSummary", "本年累计");
			sumPlugin.setRound(false);

			sumAllPlugin.setGroupKey("iMonth");
			sumAllPlugin.setValue("sum", fieldSum
					+ "iDebitAMT_F;iDebitAMT;iCreditAMT_F;iCreditAMT");
			sumAllPlugin.setValue("cSummary", "本期合计");

			sumPlugin.mountPlugin(sumAllPlugin);
		}
		// The loop below tells summary rows from detail rows by these cSummary labels.
		List sumRowList = sumPlugin.doResult(MsgBus, null, defaultlist);
		if (isNoVoucherShow != 0) {
			// The grand-total balance is worked out from the overall totals, not from the running
			// balance, which restarted at every voucher.
			balAmt_F = totalDebitAmt_F.subtract(totalCreditAmt_F).multiply(
					new BigDecimal(iBalDir));
			balAmt = totalDebitAmt.subtract(totalCreditAmt).multiply(
					new BigDecimal(iBalDir));
			totalBalanceQty = totalDebitQty.subtract(totalCreditQty).multiply(
					new BigDecimal(iBalDir));
			if (totalBalanceQty.compareTo(new BigDecimal(0)) != 0) {
				iBalUNPR = balAmt_F.abs().divide(totalBalanceQty, BigDecimal.ROUND_HALF_UP);
			}
			if (balAmt_F.multiply(new BigDecimal(iBalDir)).compareTo(
					new BigDecimal(0)) > 0) {
				balDirName = "借";
			} else if (balAmt_F.multiply(new BigDecimal(iBalDir)).compareTo(
					new BigDecimal(0)) < 0) {
				balDirName = "贷";
			} else {
				balDirName = "平";
			}

			// 总计 (grand total) row, built from already-formatted values; the loop below stops when
			// it reaches it.
			Map totalMap = new HashMap();
			totalMap.put("cSummary", "总计");
			totalMap
					.put("iDebitQTY", OutputFormatPlugin.doFormat(totalDebitQty, "qty"));
			totalMap.put("iDebitUNPR", OutputFormatPlugin.doFormat(iDebitUNPR, "price"));
			totalMap.put("iDebitAMT_F", OutputFormatPlugin.doFormat(totalDebitAmt_F, decimals));
			totalMap.put("iDebitAMT", OutputFormatPlugin.doFormat(totalDebitAmt, "curr"));
			totalMap.put("iCreditQTY", OutputFormatPlugin.doFormat(totalCreditQty, "qty"));
			totalMap.put("iCreditUNPR", OutputFormatPlugin.doFormat(iCreditUNPR, "price"));
			totalMap.put("iCreditAMT_F", OutputFormatPlugin.doFormat(totalCreditAmt_F, decimals));
			totalMap.put("iCreditAMT", OutputFormatPlugin.doFormat(totalCreditAmt, "curr"));
			totalMap
					.put("iBalanceQTY", OutputFormatPlugin.doFormat(totalBalanceQty, "qty"));
			totalMap.put("iBalUNPR", OutputFormatPlugin.doFormat(iBalUNPR, "price"));
			totalMap.put("iBalanceDir", balDirName);
			totalMap.put("iBalanceAMT_F", OutputFormatPlugin.doFormat(balAmt_F.abs(), decimals));
			totalMap.put("iBalanceAMT", OutputFormatPlugin.doFormat(balAmt.abs(), "curr"));
			sumRowList.add(totalMap);
		}

		// values of the last detail row, carried into the following summary rows
		Object yearPre = null;
		Object monthPre = null;
		Object cTranNoPre = null;
		// iYearNext is the year of the latest year-to-date row and iYearLast the year before it.
		// totalSum is the latest year-to-date row, and toalYearSum is the last one of the previous
		// year.
		int iYearLast = 0;
		int iYearNext = 0;
		Map totalSum = new HashMap();
		Map toalYearSum = new HashMap();
		Map sum = null;
		for (int j = 0; j < sumRowList.size(); j++) {
			temp = (Map) sumRowList.get(j);

			// The grand-total row is last and already formatted, so processing ends there.
			if ((temp.get("cSummary") != null)
					&& (((String) temp.get("cSummary")).equals("总计"))) {
				break;
			}if ((temp.get("cSummary") != null)
					&& (((String) temp.get("cSummary")).length() > 0)
					&& ("本期合计".equals(temp.get("cSummary")) || "本年累计".equals(temp.get("cSummary")) || "小计".equals(temp.get("cSummary")))) {
				// Summary rows take their key from the detail row before them: the voucher number,
				// or the year (plus the month for 本期合计).
				if (isNoVoucherShow != 0) {
					temp.put("cTranNo", cTranNoPre);
				} else {
					temp.put("iYear", yearPre);
					if (((String) temp.get("cSummary")).equals("本期合计"))
						temp.put("iMonth", monthPre);
				}
				if ("本年累计".equals((String) temp.get("cSummary"))) {
					// Example trace: at the first year-to-date row of year Y, iYearNext goes from
					// 0 to Y and nothing is subtracted because iYearLast is 0. At the first row of
					// Y+1, toalYearSum becomes the last row of Y, iYearLast becomes Y, and that
					// row's amounts are subtracted.
					if (Integer.parseInt((temp.get("iYear")) + "") != iYearNext) {
						if (iYearNext != 0) {
							toalYearSum = totalSum;
						}
						iYearLast = iYearNext;
						iYearNext = Integer.parseInt((temp.get("iYear")) + "");
					}
					// the year-to-date row accumulates across years; take off the previous years' totals
					if (Integer.parseInt((temp.get("iYear")) + "") != iYearLast) {
						if (iYearLast != 0) {
							// toalYearSum was formatted during its own iteration, so its values
							// are read as text and have commas removed before parsing.
							if ((temp.get("iDebitAMT") != null)
									&& (toalYearSum.get("iDebitAMT") != null))
								temp.put(
										"iDebitAMT",
										((BigDecimal) temp.get("iDebitAMT"))
												.subtract(new BigDecimal(
														toalYearSum
																.get("iDebitAMT")
																.toString()
																.replace(",", ""))));
							if ((temp.get("iDebitAMT_F") != null)
									&& (toalYearSum.get("iDebitAMT_F") != null))
								temp.put(
										"iDebitAMT_F",
										((BigDecimal) temp.get("iDebitAMT_F"))
												.subtract(new BigDecimal(
														toalYearSum
																.get("iDebitAMT_F")
																.toString()
																.replace(",", ""))));
							if ((temp.get("iDebitQTY") != null)
									&& (toalYearSum.get("iDebitQTY") != null))
								temp.put(
										"iDebitQTY",
										((BigDecimal) temp.get("iDebitQTY"))
												.subtract(new BigDecimal(
														toalYearSum
																.get("iDebitQTY")
																.toString()
																.replace(",", ""))));
							if ((temp.get("iCreditAMT") != null)
									&& (toalYearSum.get("iCreditAMT") != null))
								temp.put(
										"iCreditAMT",
										((BigDecimal) temp.get("iCreditAMT"))
												.subtract(new BigDecimal(
														toalYearSum
																.get("iCreditAMT")
																.toString()
																.replace(",", ""))));
							if ((temp.get("iCreditAMT_F") != null)
									&& (toalYearSum.get("iCreditAMT_F") != null))
								temp.put(
										"iCreditAMT_F",
										((BigDecimal) temp.get("iCreditAMT_F"))
												.subtract(new BigDecimal(
														toalYearSum
																.get("iCreditAMT_F")
																.toString()
																.replace(",", ""))));
							if ((temp.get("iCreditQTY") != null)
									&& (toalYearSum.get("iCreditQTY") != null)) {
								temp.put(
										"iCreditQTY",
										((BigDecimal) temp.get("iCreditQTY"))
												.subtract(new BigDecimal(
														toalYearSum
																.get("iCreditQTY")
																.toString()
																.replace(",", ""))));
							}
						}
						iYearNext = Integer
								.parseInt((temp.get("iYear")) + "");
					}
					// totalSum shares its map with this row, so the additions and the formatting
					// below also show up in it.
					totalSum = temp;

					// Adds the year's amounts before the start period, taken from the opening
					// row's iYear* fields, so the year-to-date figures include them.
					sum = (Map) list.get(0);
					if (sum.get("iYearDebitAMT") != null) {
						temp.put(
								"iDebitAMT",
								((BigDecimal) temp.get("iDebitAMT"))
										.add(((BigDecimal) sum
												.get("iYearDebitAMT"))));
					}

					if (sum.get("iYearDebitAMT_F") != null) {
						temp.put(
								"iDebitAMT_F",
								((BigDecimal) temp.get("iDebitAMT_F"))
										.add(((BigDecimal) sum
												.get("iYearDebitAMT_F"))));
					}

					if (sum.get("iYearCreditAMT") != null) {
						temp.put(
								"iCreditAMT",
								((BigDecimal) temp.get("iCreditAMT"))
										.add(((BigDecimal) sum
												.get("iYearCreditAMT"))));
					}

					if (sum.get("iYearCreditAMT_F") != null) {
						temp.put(
								"iCreditAMT_F",
								((BigDecimal) temp.get("iCreditAMT_F"))
										.add(((BigDecimal) sum
												.get("iYearCreditAMT_F"))));
					}

					if (flagISQTY != 0) {
						if (sum.get("iYearDebitQTY") != null) {
							temp.put(
									"iDebitQTY",
									((BigDecimal) temp.get("iDebitQTY"))
											.add(((BigDecimal) sum
													.get("iYearDebitQTY"))));
						}

						if (sum.get("iYearCreditQTY") != null) {
							temp.put(
									"iCreditQTY",
									((BigDecimal) temp.get("iCreditQTY"))
											.add(((BigDecimal) sum
													.get("iYearCreditQTY"))));
						}

					}
				}

				// A summary row at the head of the list has no detail row before it, so its
				// balance comes from its own debit and credit.
				if (j == 0) {
					balAmt = ((BigDecimal) temp.get("iDebitAMT")).subtract(
							(BigDecimal) temp.get("iCreditAMT")).multiply(
							new BigDecimal(iBalDir));

					balAmt_F = ((BigDecimal) temp.get("iDebitAMT_F"))
							.subtract((BigDecimal) temp.get("iCreditAMT_F"))
							.multiply(new BigDecimal(iBalDir));

					if (balAmt_F.multiply(new BigDecimal(iBalDir))
							.compareTo(new BigDecimal(0)) > 0) {
						balDirName = "借";
					} else if (balAmt_F.multiply(new BigDecimal(iBalDir))
							.compareTo(new BigDecimal(0)) < 0) {
						balDirName = "贷";
					} else {
						balDirName = "平";
					}
					if (flagISQTY != 0) {
						totalBalanceQty = ((BigDecimal) temp.get("iDebitQTY"))
								.subtract((BigDecimal) temp.get("iCreditQTY"))
								.multiply(new BigDecimal(iBalDir));
						if (totalBalanceQty.compareTo(new BigDecimal(0)) != 0) {
							iBalUNPR = balAmt_F.abs().divide(totalBalanceQty,
									BigDecimal.ROUND_HALF_UP);
						}
					}

				}

				// Any other summary row repeats the balance of the last detail row.
				temp.put("iBalanceDir", balDirName);
				temp.put("iBalanceAMT_F", balAmt_F.abs());
				temp.put("iBalanceAMT", balAmt.abs());
				if (flagISQTY != 0) {
					temp.put("iBalanceQTY", totalBalanceQty.abs());
					temp.put("iBalUNPR", iBalUNPR.abs());
				}
			} else {
				yearPre = temp.get("iYear");
				monthPre = temp.get("iMonth");
				cTranNoPre = temp.get("cTranNo");
				// These are the absolute values stored on the row earlier, not signed ones.
				balAmt = ((BigDecimal) temp.get("iBalanceAMT"));
				balAmt_F = ((BigDecimal) temp.get("iBalanceAMT_F"));
				balDirName = (String) temp.get("iBalanceDir");
				if (flagISQTY != 0) {
					totalBalanceQty = ((BigDecimal) temp.get("iBalanceQTY"));
					iBalUNPR = ((BigDecimal) temp.get("iBalUNPR"));
				}
			}

			// Every row before the grand total is formatted: _F amounts with the preference
			// precision, local amounts with "curr".
			temp.put("iDebitAMT_F", OutputFormatPlugin.doFormat(temp.get("iDebitAMT_F"),
					decimals));
			temp.put("iDebitAMT", OutputFormatPlugin.doFormat(temp.get("iDebitAMT"),
					"curr"));
			temp.put("iCreditAMT_F", OutputFormatPlugin.doFormat(temp.get("iCreditAMT_F"),
					decimals));
			temp.put("iCreditAMT", OutputFormatPlugin.doFormat(temp.get("iCreditAMT"),
					"curr"));
			temp.put("iBalanceAMT_F", OutputFormatPlugin.doFormat(temp
					.get("iBalanceAMT_F"), decimals));
			temp.put("iBalanceAMT", OutputFormatPlugin.doFormat(temp.get("iBalanceAMT"),
					"curr"));
			if (flagISQTY != 0) {
				temp.put("iDebitQTY", OutputFormatPlugin.doFormat(temp.get("iDebitQTY"),
						"qty"));
				// Both unit-price columns are formatted from the row's single iUnitPrice.
				temp.put("iDebitUNPR", OutputFormatPlugin.doFormat(temp.get("iUnitPrice"),
						"price"));
				temp.put("iCreditQTY", OutputFormatPlugin.doFormat(temp.get("iCreditQTY"),
						"qty"));
				temp.put("iCreditUNPR", OutputFormatPlugin.doFormat(temp.get("iUnitPrice"),
						"price"));
				temp.put("iBalanceQTY", OutputFormatPlugin.doFormat(temp.get("iBalanceQTY"),
						"qty"));
				temp.put("iBalUNPR", OutputFormatPlugin.doFormat(temp.get("iBalUNPR"),
						"price"));
			}
		}

		// Ledger mode: the opening row shows its formatted balance, with its year-to-date amounts
		// in the debit and credit columns, or null where there are none.
		if (isNoVoucherShow == 0) {
			temp = (Map) list.get(0);

			temp
					.put("iBalanceAMT_F", OutputFormatPlugin.doFormat(temp.get("iBalanceAMT_F"),
							decimals));
			temp
					.put("iBalanceAMT", OutputFormatPlugin.doFormat(temp.get("iBalanceAMT"),
							"curr"));
			if (temp.get("iYearDebitAMT") != null)
				temp.put("iDebitAMT", OutputFormatPlugin.doFormat(temp.get("iYearDebitAMT"),
						"curr"));
			else
				temp.put("iDebitAMT", null);
			if (temp.get("iYearDebitAMT_F") != null)
				temp.put("iDebitAMT_F", OutputFormatPlugin.doFormat(temp.get("iYearDebitAMT_F"),
						decimals));
			else
				temp.put("iDebitAMT_F", null);
			if (temp.get("iYearCreditAMT") != null)
				temp.put("iCreditAMT", OutputFormatPlugin.doFormat(temp.get("iYearCreditAMT"),
						"curr"));
			else
				temp.put("iCreditAMT", null);
			if (temp.get("iYearCreditAMT_F") != null)
				temp.put("iCreditAMT_F", OutputFormatPlugin.doFormat(temp.get("iYearCreditAMT_F"),
						decimals));
			else
				temp.put("iCreditAMT_F", null);
			if (flagISQTY != 0) {
				temp
						.put("iBalanceQTY", OutputFormatPlugin.doFormat(temp.get("iBalanceQTY"),
								"qty"));
				if (temp.get("iYearDebitQTY") != null)
					temp.put("iDebitQTY", OutputFormatPlugin.doFormat(temp.get("iYearDebitQTY"),
							"qty"));
				else
					temp.put("iDebitQTY", null);
				if (temp.get("iYearCreditQTY") != null)
					temp.put("iCreditQTY", OutputFormatPlugin.doFormat(temp.get("iYearCreditQTY"),
							"qty"));
				else {
					temp.put("iCreditQTY", null);
				}
			}
			// Put at index 0 so it is printed before every detail and summary row.
			sumRowList.add(0, list.get(0));
		}
		return sumRowList;
	}
}
