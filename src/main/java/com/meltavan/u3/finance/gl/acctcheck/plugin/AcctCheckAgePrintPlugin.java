/*
 * Builds the rows for the account-age printout. orgData narrows the account range to one account,
 * checks whether the chosen currency is non-native and pushes auxiliary-item range filters onto
 * the bus. It then builds one grouped SQL that sums signed balances for each auxiliary-item
 * combination, plus one column per age bracket when the age-column preference is on. When opening
 * balances are not kept in detail, it merges opening amounts from the assist book into matching
 * rows or appends them as new rows. Finally it formats every amount and percentage for printing.
 * getAgeScope reads the bracket list that orgData stores in rsCheckAge, so that list must be
 * loaded first.
 */
package com.meltavan.u3.finance.gl.acctcheck.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 帐龄分析表打印
 */
public class AcctCheckAgePrintPlugin extends AbstractTablePrintPlugin {

	/**
	 * SQL templates built by setValue from property ids; orgData runs each one with the bus as its
	 * parameter source.
	 */
	private SqlInfo bzSqlinfo;
	private SqlInfo hsxmSqlinfo;
	private SqlInfo checkAgeSqlinfo;

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(String property, String value) {
		super.setValue(property, value);
		if ("bzSqlid".equals(property)) {
			this.bzSqlinfo = this.createSqlWithId(value);
		} else if ("hsxmSqlid".equals(property)) {
			this.hsxmSqlinfo = this.createSqlWithId(value);
		} else if ("checkAgeSqlid".equals(property)) {
			this.checkAgeSqlinfo = this.createSqlWithId(value);
		}
	}

	/**
	 * Age brackets in the order the query returns them; each row's iTotalDay is an upper bound in
	 * days, so bracket i covers (previous bound, iTotalDay]. orgData fills it and getAgeScope
	 * reads it.
	 */
	private List<Map> rsCheckAge;

	@SuppressWarnings("unchecked")
	@Override
	public List<Map> orgData(AbstractForm form, DataMsgBus bus) {
		
		// Decimal-length preference, used as the format for foreign-currency amounts; native
		// amounts use the "curr" format.
		String decLen = Prefer.get("GL_Param_CurrDecLen");
		Map<String, Object> mapHsxm = new HashMap<String, Object>();
		String orderFields = "";
		String cFields = "";
		String cFiledFromTo = "";
		String groupFields = "";
		String cHsxmFCode = "";
		String strSumDetail = "";
		String strWhere = "";
		boolean isCurrent = false;
		String detail_iCheckAge = "";
		DbSvr db = this.getDbService();

		// Swaps the ends so that cAccount is never lexically greater than cAccountTo.
		if (((String) bus.getValue("cAccount")).compareTo((String) bus
				.getValue("cAccountTo")) > 0) {
			// 科目前后对掉
			String tmp = (String) bus.getValue("cAccount");
			bus.send("cAccount", bus.getValue("cAccountTo"));
			bus.send("cAccountTo", tmp);
		}
		// After this block cAccount, cAccountTo and cAccount_m all hold the same single account,
		// and cAccount_m takes priority when it is present.
		if (bus.getValue("cAccount_m") == null) {// 手机
			bus.send("cAccountTo", bus.getValue("cAccount"));
			bus.send("cAccount_m", bus.getValue("cAccount"));
		} else {
			bus.send("cAccount", bus.getValue("cAccount_m"));
			bus.send("cAccountTo", bus.getValue("cAccount_m"));
		}

		// 查询原币表包含的币别

		List<Map> rs = db.executeQuery(this.bzSqlinfo.getEso(bus));
		List<Map> rows = null;
		String cCurGUID = "";
		// cCurGUID_m, when set, takes priority over cCurGUID.
		if (bus.getValue("cCurGUID_m") == null) {
			cCurGUID = bus.getValue("cCurGUID").toString();
		} else {
			cCurGUID = bus.getValue("cCurGUID_m").toString();
		}
		boolean hasByCur = false;
		// hasByCur becomes true only when the chosen currency is listed with iNative 0; it decides
		// whether every foreign-currency (_F) column is built, summed and formatted below.
		if ((rs != null) && (!rs.isEmpty())) {
			for (Map row : rs) {
				if (row.get("code").toString().equals(cCurGUID)
						&& ((Short) row.get("iNative")).shortValue() == 0) {
					hasByCur = true;
					break;
				}
			}
		} else {
			rs.add(new HashMap());
		}

		// For each selected item with a type, the GUID field name becomes a Code key, for example
		// "xGUID" gives "xCodeFrom" and "xCodeTo". Bounds are sent if either end is non-blank, an
		// exact key is added when both ends match, and bounds left from an earlier run are removed
		// otherwise.
		if (bus.getValue("hsxm") != null) {
			// 重新设置查询的条件，有可能直接调用打印
			List<Map> selectedAuxs = (List<Map>) bus.getValue("hsxm");
			for (Map m : selectedAuxs) {
				if (m.get("cHsxmlx") == null || ((String) m.get("cHsxmlx")).trim().length() == 0) {
					continue;
				}

				String cField = ((String) m.get("cHsxmFName")).replace("GUID","Code");
				if (m.get("cHsxmCode") != null&& ((String) m.get("cHsxmCode")).trim().length() != 0
						|| m.get("cHsxmCodeTo") != null&& ((String) m.get("cHsxmCodeTo")).trim().length() != 0) {
					bus.send(cField+ "From", m.get("cHsxmCode"));
					bus.send(cField + "To", m.get("cHsxmCodeTo"));

					if (m.get("cHsxmCodeTo") != null&& m.get("cHsxmCode") != null && m.get("cHsxmCodeTo").toString().equals(m.get("cHsxmCode").toString())){
						bus.send(cField, m.get("cHsxmCode"));
					}
				} else {
					bus.remove(cField + "From");
					bus.remove(cField + "To");
				}
			}
		}
		
		// Each auxiliary item with a non-blank type adds its GUID, Code and Name columns to the
		// select list, the group-by clause and the range filters built below.
		List<Map> listAuxeItem = (List<Map>) db.executeQuery(this.hsxmSqlinfo.getEso(bus));

		for (Map t : listAuxeItem) {
			if (t.get("cHsxmlx") == null
					|| ((String) t.get("cHsxmlx")).trim().length() == 0) {// 过滤hsxm
				continue;
			}
			String fieldName = (String) t.get("cHsxmFName");
			String name = fieldName.replace("GUID", "Name");
			String fieldCode = fieldName.replace("GUID", "Code");
			cFields += fieldName + ",";
			// The select entry adds a display column, "'['+xCode+'] '+xName as xName", so the
			// print shows "[code] name".
			orderFields += fieldName + "," + fieldCode
					+ ",'['+" + fieldCode + "+'] '+ " + name + " as " + name
					+ ",";
			// The range condition binds to the xCodeFrom and xCodeTo bus keys prepared in the loop
			// above.
			cFiledFromTo += " and (" + fieldCode + ">= {" + fieldCode
					+ "From:v." + fieldCode + "} and " + fieldCode
					+ " <= {" + fieldCode + "To:v." + fieldCode + "})";
			if (strWhere.equals("")) {
				strWhere += " vvl." + fieldName + "=vab." + fieldName;
			} else {
				strWhere += " and vvl." + fieldName + "=vab." + fieldName;
			}

			groupFields += fieldName + "," + fieldCode + "," + name + ",";
			cHsxmFCode += fieldCode + ",";
		}
		// Drops the trailing commas. At least one typed auxiliary item is needed here, because an
		// empty string has no trailing character to remove.
		cFields = cFields.substring(0, cFields.length() - 1);
		groupFields = groupFields.substring(0, groupFields.length() - 1);
		cHsxmFCode = cHsxmFCode.substring(0, cHsxmFCode.length() - 1);
		// 当没核算项目或者辅助帐是打开，或者有从明细进入的查询就要添加这么几个查询条件
		for (Map.Entry<String, Object> hsxm : mapHsxm.entrySet()) {
			String key = hsxm.getKey();
			if (bus.getString(key) != null
					&& !bus.getString(key).equalsIgnoreCase("null")) {
				// 如果查询条件里只有部分核算项目，则只把该核算项目传到明细问题
				if (bus.getString("doRefresh") != null
						&& bus.getString("doRefresh").equals("1")) {
					bus.send(key + "From", bus.getValue(key));
					bus.send(key + "To", bus.getValue(key));
				}
			}
		}

		String strSql = "";
		int iCheckAgeCount = 0;
		rsCheckAge = db.executeQuery(this.checkAgeSqlinfo.getEso(bus));
		if ((rsCheckAge != null) && (!rsCheckAge.isEmpty())) {
			iCheckAgeCount = rsCheckAge.size();
			String beginAge = "0";
			String endAge = "1";
			// iBalAMT is the signed balance (iCheckAMT*iBalDir) of entries before the end date,
			// excluding transaction types 101, 102 and 103.
			strSumDetail += ",sum(case when dTranDate<{dEndDate} and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 and "
					+ "((cGenTranfVoucher<>'102' and iInitBalance=0 and iCheckAMT<>0) or iCheckAMT_F<>0)"
					+ " then iCheckAMT*iBalDir else 0 end) as iBalAMT, ";
			if (hasByCur == true) {
				strSumDetail += "sum(case when dTranDate<{dEndDate} and iTranType <> 101 and iTranType <> 102 and iTranType <> 103"
						+ " then iCheckAMT_F*iBalDir else 0 end) as iBalAMT_F, ";
			}
			// With the preference set to "y", amounts are split into per-bracket columns.
			// Otherwise a single iCheckAge column holds the fewest days old of the qualifying
			// positive entries, and the whole balance is later placed in one bracket.
			String GL_Param_UseCussent = Prefer
					.get("GL_Param_UseCussent");
			if ((GL_Param_UseCussent != null)
					&& (GL_Param_UseCussent.equals("y"))) {
				isCurrent = true;
			} else {
				detail_iCheckAge += "iCheckAge,";
				strSumDetail += "min(case when iCheckAMTDir>0 and iAMT>0 and iInitBalance=0"
						+ " and DATEDIFF(dd,dTranDate,{dEndDate})>0"
						+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103"
						+ " then DATEDIFF(dd,dTranDate,{dEndDate}) else null end) as iCheckAge,";
			}

			// Runs count+1 times. Indices below the count are bounded brackets, and the last index
			// is open-ended. With bounds 30 and 60, iAMT0 covers 1 to 30 days, iAMT1 covers 31 to
			// 60 and iAMT2 covers more than 60.
			for (int i = 0; i <= iCheckAgeCount; i++) {
				if (isCurrent == true) {
					detail_iCheckAge += "iAMT" + i + ",";
					if (hasByCur == true) {
						detail_iCheckAge += "iAMT_F" + i + ",";
					}
				}
				if (i != iCheckAgeCount) {
					Map row = rsCheckAge.get(i);
					if (isCurrent == true) {
						endAge = Short.toString(((Short) row.get("iTotalDay"))
								.shortValue());
						strSumDetail += "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
								+ beginAge
								+ " and DATEDIFF(dd,dTranDate,{dEndDate})<="
								+ endAge
								+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 and "
								+ "((cGenTranfVoucher<>'102' and iInitBalance=0 and iCheckAMT<>0) or iCheckAMT_F<>0)"
								+ " then iCheckAMT*iBalDir else 0 end) as iAMT"
								+ i + ",";
						if (hasByCur == true) {
							strSumDetail += "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
									+ beginAge
									+ " and DATEDIFF(dd,dTranDate,{dEndDate})<="
									+ endAge
									+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103"
									+ " then iCheckAMT_F*iBalDir else 0 end) as iAMT_F"
									+ i + ",";
						}
					}
				} else if (isCurrent == true) {
					strSumDetail += "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
							+ beginAge
							+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103 and "
							+ "((cGenTranfVoucher<>'102' and iInitBalance=0 and iCheckAMT<>0) or iCheckAMT_F<>0)"
							+ " then iCheckAMT*iBalDir else 0 end) as iAMT"
							+ i + ",";
					if (hasByCur == true) {
						strSumDetail += "sum(case when DATEDIFF(dd,dTranDate,{dEndDate})>"
								+ beginAge
								+ " and iTranType <> 101 and iTranType <> 102 and iTranType <> 103"
								+ " then iCheckAMT_F*iBalDir else 0 end) as iAMT_F"
								+ i + ",";
					}
				}
				beginAge = endAge;
			}

			// Removes the trailing comma. The fragment begins with a comma, so it can follow the
			// group columns directly.
			strSumDetail = strSumDetail.substring(0,
					strSumDetail.length() - 1);
		}

		String strSql2 = "";
		String strOrder = "";

		strSql = "";
		// strSumDetail is empty when no brackets exist, which leaves a plain grouped listing of
		// the auxiliary columns.
		strSql = "select "
				+ orderFields.substring(0, orderFields.length() - 1)
				+ strSumDetail
				+ " from "
				+ "v_GL_AC_AcctCheckInit_u_Voucher v"
				+ " where cAcctCode = {cAccount} and iPost = {iPost:v.iPost}"
				+ " and dTranDate < {dEndDate}" + cFiledFromTo + " group by "
				+ groupFields;
		// 不传递的情况下，传递的是false，选择了传递的话，字符串为空
		if (((String) bus.getValue("noTransfer")).equals("false")) {
			// Sent after the SQL text is built but before it runs, so the {iPost} placeholder
			// binds this value.
			bus.send("iPost", Integer.valueOf(1));
		} else {
			bus.send("iPost", null);
		}
		

		rows = db.executeQuery(this.createSql(strSql).getEso(bus));
		Map<String, Map> listIniAge = null;

		// Opening amounts default to the open-ended bracket, whose index equals the bracket count.
		int initAge = rsCheckAge.size();
		// Unless the preference is "y", opening amounts come from the assist book for the GL
		// system's initial year and month.
		if (!Prefer.get("GL_Param_IsIniCheckDetail").equalsIgnoreCase("y")) {
			Map<String, Object> ini = (Map<String, Object>) db.getOneRecorder(
					"select top 1 iInitYear,iInitMonth from CO_SysInit where cSubSysCode='GL'",
					new Object[0]);
			strSql2 += "select iInitAMT, iInitAMT_F,"
					+ orderFields
					+ cFields
					+ " from v_gl_ac_assistbook v"
					+ " where v.cAcctCode = {cAccount} and v.iYear="
					+ ini.get("iInitYear") + " and v.iMonth="
					+ ini.get("iInitMonth") + cFiledFromTo;
			List rsTemp = db.executeQuery(this.createSql(strSql2).getEso(bus));
			if ((rsTemp != null) && (rsTemp.size() > 0)) {
				listIniAge = new HashMap<String, Map>();
				for (Map r : (List<Map>) rsTemp) {
					String code = "";
					// The key concatenates the GUID values in cFields order, for example "a" and
					// "b" give "ab". Rows are keyed the same way below so the two sets can be
					// matched.
					for (String s : cFields.split(",")) {
						code += r.get(s);
					}
					listIniAge.put(code, r);
				}

				// The age of opening amounts is the number of days from the first day of the
				// initial month to the end date. Rounding absorbs daylight-saving hour shifts. If
				// the end date cannot be parsed, cal1 keeps the current time.
				SimpleDateFormat myT = new SimpleDateFormat("yyyy-MM-dd");
				Calendar cal1 = new GregorianCalendar();
				try {
					cal1.setTime(myT.parse(bus.getString("dEndDate")));
				} catch (Exception e) {
					e.printStackTrace();
				}

				Calendar cal2 = new GregorianCalendar();
				cal2.clear();
				cal2.set(Calendar.YEAR, Integer.parseInt(ini.get("iInitYear").toString()));
				cal2.set(Calendar.MONTH,
						Integer.parseInt(ini.get("iInitMonth").toString()) - 1);
				cal2.set(Calendar.DAY_OF_MONTH, 1);
				int days = (int) Math.round((cal1.getTimeInMillis() - cal2
						.getTimeInMillis()) / 86400000.0);

				// With bounds 30 and 60, an age of 45 days gives index 1, so the opening amounts
				// are added to iAMT1.
				initAge = getAgeScope(days);
			}
			
		}

		if (((rows != null) && (!rows.isEmpty()))
				|| ((listIniAge != null) && (!listIniAge.isEmpty()))) {
			BigDecimal iBalAMT = new BigDecimal(0);
			BigDecimal iBalAMT_F = new BigDecimal(0);
			Map ageRow;
			// A matching opening amount is added to the row balance only when it is non-zero;
			// iBalAMT here is a zero constant used for the comparison. Each matched key is
			// removed, so only unmatched openings remain afterwards.
			for (Map row : rows) {
				if (listIniAge != null) {
					String code = "";
					for (String s : cFields.split(",")) {
						code += row.get(s);
					}
					if (listIniAge.containsKey(code)) {
						ageRow = listIniAge.get(code);

						if (((BigDecimal) ageRow.get("iInitAMT"))
								.compareTo(iBalAMT) != 0) {
							row.put(
									"iBalAMT",
									((BigDecimal) row.get("iBalAMT"))
											.add((BigDecimal) ageRow
													.get("iInitAMT")));
							if (isCurrent == true) {
								row.put(
										"iAMT" + initAge,
										((BigDecimal) row.get("iAMT" + initAge))
												.add((BigDecimal) ageRow
														.get("iInitAMT")));
							}
						}
						if (hasByCur == true
								&& ((BigDecimal) ageRow.get("iInitAMT_F"))
										.compareTo(iBalAMT_F) != 0) {
							row.put(
									"iBalAMT_F",
									((BigDecimal) row.get("iBalAMT_F"))
											.add((BigDecimal) ageRow
													.get("iInitAMT_F")));
							if (isCurrent == true) {
								row.put(
										"iAMT_F" + initAge,
										((BigDecimal) row.get("iAMT_F"
												+ initAge))
												.add((BigDecimal) ageRow
														.get("iInitAMT_F")));
							}
						}

						listIniAge.remove(code);
					}
				}

			}
			// Each unmatched opening becomes its own row, with its balance and bracket amount both
			// equal to the opening amount.
			if ((listIniAge != null) && (listIniAge.size() > 0)) {
				for (String key : listIniAge.keySet()) {
					ageRow = listIniAge.get(key);
					ageRow.put("iBalAMT", ageRow.get("iInitAMT"));
					ageRow.put("iAMT" + initAge, ageRow.get("iInitAMT"));
					if (hasByCur == true) {
						ageRow.put("iBalAMT_F", ageRow.get("iInitAMT_F"));
						ageRow.put("iAMT_F" + initAge, ageRow.get("iInitAMT_F"));
					}
					rows.add(ageRow);
				}
			}

			for (Map row : rows) {
				boolean existAMT = true;
				boolean existAMTF = true;
				if ((row.get("iBalAMT") == null)
						|| (((BigDecimal) row.get("iBalAMT"))
								.compareTo(new BigDecimal(0)) == 0)) {
					existAMT = false;
				}
				if (hasByCur == true) {
					if ((row.get("iBalAMT_F") == null)
							|| (((BigDecimal) row.get("iBalAMT_F"))
									.compareTo(new BigDecimal(0)) == 0)) {
						existAMTF = false;
					}
				}
				// In bracket mode the share is amount / balance to 4 places, rounded half-up,
				// times 100; for example 250 of 1000 gives 25.0000. When hasByCur is set, only the
				// foreign shares are computed.
				for (int ii = 0; ii <= iCheckAgeCount; ii++) {
					if (isCurrent == true) {
						if (hasByCur == true) {
							if ((existAMTF == false)
									|| (row.get("iAMT_F" + ii) == null)) {
								row.put("cRate_F" + ii, null);
							} else {
								BigDecimal beginD1 = ((BigDecimal) row
										.get("iAMT_F" + ii)).divide(
										(BigDecimal) row.get("iBalAMT_F"), 4, BigDecimal.ROUND_HALF_UP)
										.multiply(new BigDecimal(100));
								row.put("cRate_F" + ii,
										OutputFormatPlugin.doFormat(beginD1,
												"curr"));
							}
							row.put("iAMT_F" + ii,
									OutputFormatPlugin.doFormat(
											(BigDecimal) row.get("iAMT_F" + ii),
											decLen));
						} else {
							if ((existAMT == false)
									|| (row.get("iAMT" + ii) == null)) {
								row.put("cRate" + ii, null);
							} else {
								BigDecimal beginD1 = ((BigDecimal) row
										.get("iAMT" + ii)).divide(
										(BigDecimal) row.get("iBalAMT"), 4, BigDecimal.ROUND_HALF_UP)
										.multiply(new BigDecimal(100));
								row.put("cRate" + ii,
										OutputFormatPlugin.doFormat(beginD1,
												"curr"));
							}

						}
						row.put("iAMT" + ii,
								OutputFormatPlugin.doFormat(
										(BigDecimal) row.get("iAMT" + ii),
										"curr"));
					} else {
						// In single-age mode the whole balance goes to the first bracket whose
						// bound is at least iCheckAge, or to the last bracket, with a share of
						// "100". For example, age 45 with bounds 30 and 60 fills index 1. A row
						// whose iCheckAge is null fills no bracket.
						if ((row.get("iCheckAge") != null)
								&& ((ii == iCheckAgeCount)
								|| (((Short) rsCheckAge.get(ii)
										.get("iTotalDay")).shortValue() >= ((Integer) row
										.get("iCheckAge")).intValue()))) {
							row.put("iAMT" + ii, OutputFormatPlugin.doFormat(
									(BigDecimal) row.get("iBalAMT"), decLen));
							row.put("cRate" + ii, "100");

							if (hasByCur == true) {
								row.put(
										"iAMT_F" + ii,
										OutputFormatPlugin.doFormat(
												(BigDecimal) row
														.get("iBalAMT_F"),
												decLen));
								row.put("cRate_F" + ii, "100");
							}
							break;
						}
					}
				}

				// The totals are formatted last, because the share calculations above still need
				// them as BigDecimal values.
				row.put("iBalAMT", OutputFormatPlugin.doFormat((BigDecimal) row
						.get("iBalAMT"), "curr"));
				row.put("iInitAMT",
						OutputFormatPlugin.doFormat(
								(BigDecimal) row.get("iInitAMT"), "curr"));
				if (hasByCur == true) {
					row.put("iBalAMT_F", OutputFormatPlugin.doFormat(
							(BigDecimal) row.get("iBalAMT_F"), decLen));
					row.put("iInitAMT_F", OutputFormatPlugin.doFormat(
							(BigDecimal) row.get("iInitAMT_F"), decLen));
				}
			}
		} else {
			// With no result at all, a single empty row is returned for the printout.
			rows.add(new HashMap());
		}

		return rows;
	}
	/**
	 * Returns the first bracket whose bound is at least the given days. It returns the bracket
	 * count when every bound is smaller, and -1 when there are no brackets. With bounds 30 and 60,
	 * 30 gives 0, 31 gives 1 and 90 gives 2.
	 */
	private int getAgeScope(int days){
		if ((this.rsCheckAge != null) && (this.rsCheckAge.size() != 0)){
			for (int i = 0; i < this.rsCheckAge.size(); i++) {
				int iTotalDays = Integer.parseInt(this.rsCheckAge.get(i).get("iTotalDay").toString());
				if (days <= iTotalDays) {
					return i;
				}	
			}
			return this.rsCheckAge.size();
		}else
			return -1;
	}
}
