/*
 * Static helpers for the general-ledger voucher write path; most of them reach the database
 * through DbSvr, either a caller's service or the default one from DbSvr.getDbService(null). Small
 * lookups read one value by account code, GUID or preference key and pass it through IsNull, so a
 * missing value comes back as an empty string. The poster updates write dPostDate and cPosterGUID
 * on GL_Voucher for one voucher or, through toPlaceholders, for a list of GUIDs. exeCheck,
 * exeExpned and exeExpnedCancel walk a voucher's lines or its cheque settlement rows, then either
 * call the auto-check procedure or adjust CA_ChequeMgt write-off amounts, and turn failures into
 * CodeException codes. getAccountBookMap, getAssistBookMap and getAssistStr build the same
 * concatenated GUID keys, so a key from getAssistStr can be looked up in a book map.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and no fields, so nothing is carried between calls. Methods that
 * accept a DbSvr fall back to the default service when given null, except getKemu,
 * getAccountBookMap and getAssistBookMap, which use the passed service as it is.
 */
public final class GlVoucherWriteUtils {

	/**
	 * 判断账套是否已初始化
	 * 
	 * @return 已初始化时返回true
	 */
	public static boolean isInit() {
		// The named query inite_state is run with the module key GL, and its numeric result is
		// read back as text.
		DbSvr db = DbSvr.getDbService(null);
		Object obj = db.queryForNumber("gl_voucher_write_sql.inite_state",
				new Object[] { "GL" });
		String state = "0";
		boolean flag = false;
		// Only a result whose toString is exactly "1" counts as initialised; any other value,
		// including a decimal printed with a fractional part, returns false.
		state = obj.toString();
		if (state.equals("1"))
			flag = true;
		return flag;
	}

	/**
	 * 判断账套是否已初始化，db为空时使用默认数据服务
	 * 
	 * @return 已初始化时返回true
	 */
	public static boolean isInit(DbSvr db) {
		// The default service is fetched on every call but used only when the caller passes null,
		// so isInit(null) behaves like isInit().
		DbSvr dbtmp = DbSvr.getDbService(null);
		if (db == null)
			db = dbtmp;
		Object obj = db.queryForNumber("gl_voucher_write_sql.inite_state",
				new Object[] { "GL" });
		String state = "0";
		boolean flag = false;
		state = obj.toString();
		if (state.equals("1"))
			flag = true;
		return flag;
	}

	/**
	 * The key is the only bound parameter of the isvoucher query; unlike isInit, the text is
	 * trimmed before it is compared with "1".
	 */
	public static boolean isVoucher(String key) {
		DbSvr db = DbSvr.getDbService(null);
		Object obj = db.queryForNumber("gl_voucher_write_sql.isvoucher",
				new Object[] { key });
		String state = "1";
		boolean flag = false;
		state = obj.toString().trim();
		if (state.equals("1"))
			flag = true;
		return flag;
	}

	/**
	 * True when isExist reports a row for this pair of voucher GUID and account book GUID in the
	 * gl_isVoucherWrite query.
	 */
	public static boolean isVoucherWrite(String cVouGUID, String cAcctBookGUID) {
		DbSvr dbs = DbSvr.getDbService(null);
		boolean flag = dbs.isExist("gl_voucher_write_sql.gl_isVoucherWrite",
				new Object[] { cVouGUID, cAcctBookGUID });
		return flag;
	}

	/**
	 * 获取本位币
	 * @return
	 */
	public static String getCurrency() {
		DbSvr dbs = DbSvr.getDbService(null);
		String currencyhb = dbs.queryForString(
				"gl_voucher_write_sql.currency", new Object[] {});
		// IsNull turns a null result, an empty string or the text null into "" and trims anything
		// else, so callers test for "" rather than null; getCunit, getCurrencyId, getCguidBycode
		// and getUnitId end the same way.
		currencyhb = IsNull(currencyhb);
		return currencyhb;
	}
	
	/***
	 * 获取会计科目对应的计量单位
	 * @param cunitcode
	 * @return
	 */
	public static String getCunit(String cunitcode){
		DbSvr dbs = DbSvr.getDbService(null);
		String cunitname=dbs.queryForString("gl_voucher_write_sql.gl_getCunitname",new Object[]{cunitcode});
		cunitname=IsNull(cunitname);
		return cunitname;
		
	}
	
	
	
	public static String getCurrencyId(String currencyname) {
		DbSvr dbs = DbSvr.getDbService(null);
		String currencyid = dbs.queryForString(
				"gl_voucher_write_sql.getcurrencyId", new Object[] { currencyname });
		currencyid = IsNull(currencyid);
		return currencyid;
		
	}
	
	/**
	 * 根据科目编码获取cguid(只取istatus=1的科目)
	 * @param code
	 * @return
	 */
	public static String getCguidBycode(String code){
		DbSvr dbs=DbSvr.getDbService(null);
		// Only active accounts (istatus=1) match, so an unknown or inactive code yields "".
		String cguid=dbs.getStringResult("select cguid  from  gl_account where cCode=? and istatus=1", new Object[]{code});
		cguid=IsNull(cguid);
		return cguid;
		
	}
	
	public static String getUnitId(String cunitename) {
		DbSvr dbs = DbSvr.getDbService(null);
		String unitid = dbs.queryForString("gl_voucher_write_sql.getunitId",
				new Object[] { cunitename });
		unitid = IsNull(unitid);
		return unitid;
		
	}

	/**
	 * 清除凭证的记账日期和记账人
	 * 
	 * @param cVouGUID
	 */
	public static void modifyVoucherPoster(String cVouGUID) {
		// Crud builds an UPDATE on GL_Voucher from the defined columns and the cGUID condition;
		// both columns are set to null, which clears the posting date and the poster.
		DbSvr dbs = DbSvr.getDbService(null);
		Crud conn = new Crud("GL_Voucher");
		conn.define("dPostDate,cPosterGUID", new Object[] { null, null });
		conn.defineCondition("cGUID", new Object[] { cVouGUID });
		dbs.execute(conn.getUpdateEso());
	}

	/**
	 * Same update as the clearing overload, but the caller supplies both values; passing two nulls
	 * has the same effect as that overload.
	 */
	public static void modifyVoucherPoster(String cVouGUID, String cPoster,
			Timestamp dTime) {
		DbSvr dbs = DbSvr.getDbService(null);
		Crud conn = new Crud("GL_Voucher");
		conn.define("dPostDate,cPosterGUID", new Object[] { dTime,
				cPoster });
		conn.defineCondition("cGUID", new Object[] { cVouGUID });
		dbs.execute(conn.getUpdateEso());
	}

	public static void modifyVoucherPoster(String cVouGUID, String cPoster) {
		DbSvr dbs = DbSvr.getDbService(null);
		// The posting time is the current wall-clock time at the moment of the call.
		Timestamp dTime = new Timestamp(System.currentTimeMillis());
		Crud conn = new Crud("GL_Voucher");
		conn.define("dPostDate,cPosterGUID", new Object[] { dTime, cPoster });
		conn.defineCondition("cGUID", new Object[] { cVouGUID });
		dbs.execute(conn.getUpdateEso());
	}

	/**
	 * Changes only cPosterGUID and leaves dPostDate as it is.
	 */
	public static void updateVoucherPoster(String cVouGUID, String cPoster) {
		DbSvr dbs = DbSvr.getDbService(null);
		Crud conn = new Crud("GL_Voucher");
		conn.define("cPosterGUID", new Object[] { cPoster });
		conn.defineCondition("cGUID", new Object[] { cVouGUID });
		dbs.execute(conn.getUpdateEso());
	}

	public static void modifyVoucherPosterList(List ls, String cPoster,
			Timestamp dTime) {
		DbSvr dbs = DbSvr.getDbService(null);
		// The nanoTime value is stored as text in cTimeStamp; it comes from a relative counter,
		// not the wall clock, so it changes between calls but holds no date.
		long lTime = System.nanoTime();
		// The parameter order must match the placeholders in the statement: dPostDate, cTimeStamp,
		// cPosterGUID, then one GUID per list element.
		List params = new ArrayList();
		params.add(dTime);
		params.add(String.valueOf(lTime));
		params.add(cPoster);
		StringBuffer bs = new StringBuffer();
		int size = ls.size();
		if (ls != null && size > 0) {
			for (int i = 0; i < size; i++) {
				// Each element is cast to String, so the list must hold GUID strings; any other
				// element type throws ClassCastException here.
				params.add((String) ls.get(i));
			}
		}
		// toPlaceholders(size) emits one ? per GUID; for two GUIDs the text ends with where cGUID
		// in (?,?) and the bound array is [dTime, stamp, cPoster, g1, g2].
		bs.append("update GL_Voucher set dPostDate=?")
				.append(",cTimeStamp=?")
				.append(",cPosterGUID=?").append(
						" where cGUID in (").append(
						toPlaceholders(size))
				.append(")");
		dbs.execute(new Eso(bs.toString(), params.toArray()));

	}

	public static void modifyVoucherPosterList(List ls, String cPoster) {
		DbSvr dbs = DbSvr.getDbService(null);
		// Same statement as the overload above, with the posting time taken from the current
		// clock.
		Timestamp dTime = new Timestamp(System.currentTimeMillis());
		long lTime = System.nanoTime();
		List params = new ArrayList();
		params.add(dTime);
		params.add(String.valueOf(lTime));
		params.add(cPoster);
		StringBuffer bs = new StringBuffer();
		int size = ls.size();
		if (ls != null && size > 0) {
			for (int i = 0; i < size; i++) {
				params.add((String) ls.get(i));
			}
		}
		bs.append("update GL_Voucher set dPostDate=?")
				.append(",cTimeStamp=?")
				.append(",cPosterGUID=?").append(
						" where cGUID in (").append(
						toPlaceholders(size))
				.append(")");
		dbs.execute(new Eso(bs.toString(), params.toArray()));

	}

	public static void modifyVoucherPosterList(List ls, DbSvr db,
			String cPoster) {
		// The caller's service replaces the default one whenever it is not null.
		DbSvr dbs = DbSvr.getDbService(null);
		if (db != null)
			dbs = db;
		Timestamp dTime = new Timestamp(System.currentTimeMillis());
		List params = new ArrayList();
		params.add(dTime);
		// This variant binds only dPostDate and cPosterGUID before the GUIDs and leaves cTimeStamp
		// untouched, so its parameter array is one value shorter than in the other list overloads.
		params.add(cPoster);
		StringBuffer bs = new StringBuffer();
		int size = ls.size();
		if (ls != null && size > 0) {
			for (int i = 0; i < size; i++) {
				params.add((String) ls.get(i));
			}
		}
		bs.append("update GL_Voucher set dPostDate=?").append(
				",cPosterGUID=?").append(" where cGUID in (")
				.append(toPlaceholders(size))
				.append(")");
		dbs.execute(new Eso(bs.toString(), params.toArray()));

	}

	/**
	 * 获取对应支票号的金额信息
	 * 
	 * @param cChequeNo
	 * @return
	 */
	public static Map getAmount(String cChequeNo) {
		DbSvr dbs = DbSvr.getDbService(null);
		// Returns the first row of the cheque query. The write-off methods read iwriteoffamount,
		// iamount and iChequeStatus from it and skip the cheque when the map is null or empty.
		Map m = dbs.queryFirstRow("gl_voucher_write_sql.ca_getCheckMount",
				new Object[] { cChequeNo });
		return m;
	}

	public static Map getYearMonth(String cACCBookGuid) {
		DbSvr dbs = DbSvr.getDbService(null);
		// The period query is bound to the module key GL.
		Map m = dbs.queryFirstRow("gl_voucher_write_sql.period",
				new Object[] { "GL" });
		return m;
	}

	/**
	 * 执行自动对账
	 * 
	 * @param id
	 */
	public static void exeCheck(String id) {
		// Runs the auto-check procedure for each qualifying line of one voucher. A voucher with no
		// lines raises ex023, and a failure while preparing or calling the procedure raises ex008
		// naming the line's transaction number.
		String lineguid = "";
		String clineno = null;
		BigDecimal zero = new BigDecimal(0);
		String cEntryGUID = "";
		String cTranNo = "";
		String iBusiType = null;
		String cDocType = null;
		String cCurGUID = "";
		String handler = null;
		String cItemClass = null;
		String cAcctGUID = "";
		String cAcctCode = "";
		String strWhere = "";
		String strFieldName = "";
		String cname = null;
		String iRedFlagDC = "";
		DbSvr dbs = DbSvr.getDbService(null);
		// The preference is read once per call; lines are checked only when it is "y", or "true"
		// in any letter case.
		String timecheck = Prefer.get("GL_IsTimeCheck");
		List detal = dbs.queryForList(
				"gl_voucher_write_sql.kemuAndCurrenyguid",
				new Object[] { id });
		if (detal != null && detal.size() != 0) {
			if (detal != null && detal.size() > 0) {
				for (Iterator itls = detal.iterator(); itls.hasNext();) {
					Map mdetal = (Map) itls.next();
					lineguid = (String) mdetal.get("voucherLineId");
					cTranNo = IsNull((String) mdetal.get("cTranNo"));
					// The balance direction arrives as some Number type and is converted through
					// its text form to BigDecimal so that it can multiply the amounts.
					BigDecimal iBalanceDir = new BigDecimal(((Number) mdetal
							.get("iBalanceDir")).toString());
					cCurGUID = (String) mdetal.get("currencyId");
					cAcctGUID = (String) mdetal.get("kemuId");
					cAcctCode = (String) mdetal.get("kemuCode");
					String gl_account_status = ""
							+ mdetal.get("istatus");
					String iContact = ""
							+ mdetal.get("iContact");
					// A missing debit or credit amount counts as zero.
					BigDecimal idebitamt = (BigDecimal) mdetal
							.get("iDebitAMT") != null ? (BigDecimal) mdetal
							.get("iDebitAMT") : zero;
					BigDecimal icreditamt = (BigDecimal) mdetal
							.get("iCreditAMT") != null ? (BigDecimal) mdetal
							.get("iCreditAMT") : zero;
					if (iContact.equals("1") && gl_account_status.trim().equals("1")
							&& (timecheck.equals("y") || timecheck.equalsIgnoreCase("true"))) {
						BigDecimal zero1 = new BigDecimal(0);
						// The signed net is direction times (debit minus credit), and the
						// procedure runs only when it is negative: with direction 1, debit 0 and
						// credit 500 the net is -500 and the line is checked, while debit 500 and
						// credit 0 gives 500 and the line is skipped.
						BigDecimal tmp = iBalanceDir.multiply(idebitamt
								.subtract(icreditamt));
						if (tmp.compareTo(zero1) < 0) {
							try {
								// Unlike GL_IsTimeCheck, this preference is compared
								// case-sensitively with "y" and "true".
								String chechTranNo = Prefer.get("GL_IsCheckCodeEqu");
								if ((chechTranNo.equals("y") || chechTranNo.equals("true"))
										&& !cTranNo.equals("")) {
									// Busi type 31 filters by transaction number when the
									// preference is on and the line has one; otherwise type 33
									// filters by the line's own GUID. Single quotes are doubled
									// because the filter travels as SQL text, so the value stays
									// inside its quoted literal.
									iBusiType = "31";
									strWhere = " and cTranNo='" + cTranNo.replace("'", "''") + "'";
								} else {
									iBusiType = "33";
									strWhere = " and cEntryGUID='" + lineguid.replace("'", "''") + "'";
								}

								StringBuffer str_ca_checkGuid = new StringBuffer();
								// Each assist field name configured for the account is appended
								// with a trailing comma.
								List assit = dbs.queryForList(
										"gl_voucher_write_sql.assist",
										new Object[] { cAcctGUID });
								for (Iterator it2 = assit.iterator(); it2.hasNext();) {
									Map assitmap = (Map) it2.next();
									str_ca_checkGuid.append((String) assitmap.get("cIDFieldName")
											+ ",");
								}

								strFieldName = str_ca_checkGuid.toString().trim();

								handler = "system";
								StringBuffer str_ca_checkNo = new StringBuffer();
								// The last comma is dropped, and later every GUID in the names
								// becomes Code: cDeptGUID,cEmpGUID, turns into cDeptGUID,cEmpGUID
								// and then into cDeptCode,cEmpCode. An account without assist
								// fields passes "".
								str_ca_checkNo.append(strFieldName.length() > 0 ? strFieldName.substring(0,
										strFieldName.length() - 1) : "");
								java.util.Date today = new java.util.Date();
								java.sql.Timestamp acctTime = new java.sql.Timestamp(today
										.getTime());
								StringBuffer execute = new StringBuffer();
								// The statement has five placeholders, then the text of cname,
								// then two more, which matches the seven bound values in order:
								// busi type, account code, currency GUID, filter, field list,
								// handler and the current time as text.
								execute
										.append("exec p_GL_AcctCheck_AutoCheck ?,?,?,?,?,")
										.append(cname).append(",?,?");
								dbs.execute(new Eso(execute.toString(), new Object[] {
										iBusiType,
										cAcctCode,
										cCurGUID,
										strWhere,
										str_ca_checkNo.toString().trim().replaceAll(
												"GUID", "Code"), handler,
										acctTime.toString() }));
								execute = null;
							} catch (Exception ex) {
								ex.printStackTrace();
								throw new CodeException("ex008", new String[] { cTranNo });
							}
						}
					}

				}
			}
		} else {
			throw new CodeException("ex023", new String[] {});
		}
	}

	public static void exeCheck(List vouGUIDsList) {
		DbSvr dbs = DbSvr.getDbService(null);
		String lineguid = "";
		String clineno = null;
		BigDecimal zero = new BigDecimal(0);
		String cEntryGUID = "";
		String cTranNo = "";
		String iBusiType = null;
		String cDocType = null;
		String cCurGUID = "";
		String handler = null;
		String cItemClass = null;
		String cAcctGUID = "";
		String cAcctCode = "";
		String strWhere = "";
		String strFieldName = "";
		String cname = null;
		String iRedFlagDC = "";
		// Same per-line rule as the single-voucher form, applied to each voucher in list order;
		// the time-check preference is read once for the whole list.
		String timecheck = Prefer.get("GL_IsTimeCheck");
		int size = vouGUIDsList.size();
		if (vouGUIDsList != null && size > 0) {
			for (int x = 0; x < size; x++) {
				// Each element is cast to String, so the list must hold voucher GUID strings.
				String VouId = (String) vouGUIDsList.get(x);

				List detal = dbs.queryForList(
						"gl_voucher_write_sql.kemuAndCurrenyguid",
						new Object[] { VouId });
				// A voucher with no lines throws ex023 after the earlier vouchers in the list have
				// already been checked.
				if (detal != null && detal.size() != 0) {
					for (Iterator itls = detal.iterator(); itls.hasNext();) {
						Map mdetal = (Map) itls.next();
						lineguid = (String) mdetal.get("voucherLineId");
						cTranNo = IsNull((String) mdetal.get("cTranNo"));
						BigDecimal iBalanceDir = new BigDecimal(((Number) mdetal
								.get("iBalanceDir")).toString());
						cCurGUID = (String) mdetal.get("currencyId");
						cAcctGUID = (String) mdetal.get("kemuId");
						cAcctCode = (String) mdetal.get("kemuCode");
						String gl_account_status = ""
								+ mdetal.get("istatus");
						String iContact = ""
								+ mdetal.get("iContact");
						BigDecimal idebitamt = (BigDecimal) mdetal
								.get("iDebitAMT") != null ? (BigDecimal) mdetal
								.get("iDebitAMT") : zero;
						BigDecimal icreditamt = (BigDecimal) mdetal
								.get("iCreditAMT") != null ? (BigDecimal) mdetal
								.get("iCreditAMT") : zero;

						if (iContact.equals("1") && gl_account_status.trim().equals("1")
								&& (timecheck.equals("y") || timecheck.equalsIgnoreCase("true"))) {
							BigDecimal zero1 = new BigDecimal(0);
							BigDecimal tmp = iBalanceDir.multiply(idebitamt
									.subtract(icreditamt));
							// As in the single form, only a negative direction-times-net value
							// leads to the procedure call.
							if (tmp.compareTo(zero1) < 0) {
								try {
									String chechTranNo = Prefer.get("GL_IsCheckCodeEqu");
									if ((chechTranNo.equals("y") || chechTranNo.equals("true"))
											&& !cTranNo.equals("")) {
										iBusiType = "31";
										strWhere = " and cTranNo='" + cTranNo.replace("'", "''") + "'";
									} else {
										iBusiType = "33";
										strWhere = " and cEntryGUID='" + lineguid.replace("'", "''") + "'";
									}

									StringBuffer str_ca_checkGuid = new StringBuffer();
									List assit = dbs.queryForList(
											"gl_voucher_write_sql.assist",
											new Object[] { cAcctGUID });
									for (Iterator it2 = assit.iterator(); it2.hasNext();) {
										Map assitmap = (Map) it2.next();
										str_ca_checkGuid.append((String) assitmap.get("cIDFieldName")
												+ ",");
									}

									strFieldName = str_ca_checkGuid.toString().trim();

									handler = "system";
									StringBuffer str_ca_checkNo = new StringBuffer();
									str_ca_checkNo.append(strFieldName.length() > 0 ? strFieldName.substring(0,
											strFieldName.length() - 1) : "");
									java.util.Date today = new java.util.Date();
									java.sql.Timestamp acctTime = new java.sql.Timestamp(today
											.getTime());
									StringBuffer execute = new StringBuffer();
									execute
											.append("exec p_GL_AcctCheck_AutoCheck ?,?,?,?,?,")
											.append(cname).append(",?,?");
									dbs.execute(new Eso(execute.toString(), new Object[] {
											iBusiType,
											cAcctCode,
											cCurGUID,
											strWhere,
											str_ca_checkNo.toString().trim().replaceAll(
													"GUID", "Code"), handler,
											acctTime.toString() }));
									execute = null;
								} catch (Exception ex) {
									ex.printStackTrace();
									throw new CodeException("ex008", new String[] { cTranNo });
								}
							}
						}
					}
				} else {
					throw new CodeException("ex023", new String[] {});
				}
			}
		}
	}

	/**
	 * 结算时，转出金额的更新
	 * 
	 * @param id
	 */
	public static void exeExpned(String id) {
		// Adjusts cheque write-off amounts in CA_ChequeMgt for one voucher: first for its
		// settlement rows while the voucher has iReverse=0, then while it has iReverse=1. Nothing
		// happens unless preference GL_ChaqueControl is y or true, ignoring case.
		DbSvr dbs = DbSvr.getDbService(null);
		String chequeno = "";
		String sql = "";
		BigDecimal balanceMount = new BigDecimal(0);
		BigDecimal balanceMount1 = new BigDecimal(0);
		String amounttmp = null;
		String bankflag = null;
		BigDecimal tmpamount = new BigDecimal(0);
		String amounttmps = null;
		StringBuffer execute = new StringBuffer();
		java.util.Date today = new java.util.Date();
		// One write-off date and one nanoTime stamp are taken at the start and reused for every
		// cheque updated in this call.
		java.sql.Timestamp acctTime = new java.sql.Timestamp(today.getTime());
		long lTime = System.nanoTime();
		String chequetype = Prefer.get("GL_ChaqueControl");
		if (chequetype.equalsIgnoreCase("y")
				|| (chequetype.equalsIgnoreCase("true"))) {
			StringBuffer str_ca_banksql = new StringBuffer();
			// Joins voucher, lines, active accounts and cheques where the line's settlement number
			// equals a cheque number, and sums debits and credits per cheque and account; this
			// pass reads only non-reversed vouchers.
			str_ca_banksql
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid=?")
					.append(
							" and d.cchequeno=b.csettleno and a.iReverse=0 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");

			List ca_bank = dbs.executeQuery(new Eso(str_ca_banksql.toString(),
					new Object[] { id }));
			if (ca_bank != null && ca_bank.size() > 0) {
				for (Iterator it_ca_bank = ca_bank.iterator(); it_ca_bank
						.hasNext();) {
					Map map_ca_bank = (Map) it_ca_bank.next();
					chequeno = IsNull((String) map_ca_bank.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank.get("iBank");

					BigDecimal t1 = (BigDecimal) map_ca_bank.get("debt") != null ? (BigDecimal) map_ca_bank
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank.get("credit") != null ? (BigDecimal) map_ca_bank
							.get("credit")
							: balanceMount;
					// For a bank account row (iBank 1) with a cheque number, the debit sum is used
					// if it is non-zero, otherwise the credit sum. tmpamount is reassigned only
					// here, and its value persists across rows and into the second pass.
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							// iamount holds the amount already written off, zero when null; the
							// map's iamount key is the cheque's face amount and is read without a
							// null default.
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;
							BigDecimal sub1 = iamount.subtract((BigDecimal) m
									.get("iamount"));
							// Only cheques whose write-off does not yet exceed the face amount are
							// updated.
							if (sub1.compareTo(balanceMount) <= 0) {
								// Worked trace: face 1000, written off 300 and amount 900 give
								// sub2 = 200, so the amount is capped at 700 and the cheque
								// reaches exactly 1000. With amount -500, sub2 is negative, but
								// -500+300 = -200, so the amount becomes -300 and the write-off
								// drops to 0.
								BigDecimal sub2 = tmpamount.add(iamount)
										.subtract((BigDecimal) m.get("iamount"));
								if (sub2.compareTo(balanceMount) >= 0)
									tmpamount = ((BigDecimal) m.get("iamount"))
											.subtract(iamount);
								if (tmpamount.add(iamount).compareTo(
										balanceMount) <= 0)
									tmpamount = iamount.negate();
								// The amount is written into the SQL text with BigDecimal.toString
								// while the other values are bound; iChequeStatus becomes 1, the
								// write-off date is the call's start time, and a null
								// iWriteOffAmount counts as 0.
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=((case when iWriteOffAmount is NULL then 0 else iWriteOffAmount end)+(")
										.append(tmpamount.toString()).append(
												")),iChequeStatus=1,")
										.append("dWriteOffDate=?,").append(
												"ctimestamp=?")
										.append(" where cChequeNo=?");
								dbs.execute(new Eso(execute.toString(), new Object[] {
										acctTime, String.valueOf(lTime), chequeno }));
							}
						}
					} catch (Exception ex) {
						// Any exception in this block, including a missing face amount, is
						// reported as ex024 with the cheque number.
						ex.printStackTrace();
						throw new CodeException("ex024",
								new String[] { chequeno });
					}
					// The buffer is shared by all rows, so it is emptied after each one; without
					// this, the next update would be appended to the previous statement text.
					execute.delete(0, execute.length());
				}
			}
			str_ca_banksql.delete(0, str_ca_banksql.length());
			str_ca_banksql = null;

			StringBuffer str_ca_banksql1 = new StringBuffer();
			// Second pass: the same query restricted to reversed vouchers (iReverse=1).
			str_ca_banksql1
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid=?")
					.append(
							" and d.cchequeno=b.csettleno and a.iReverse=1 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");
			List ca_bank1 = dbs.executeQuery(new Eso(str_ca_banksql1.toString(),
					new Object[] { id }));

			if (ca_bank1 != null && ca_bank1.size() > 0) {
				for (Iterator it_ca_bank1 = ca_bank1.iterator(); it_ca_bank1
						.hasNext();) {
					Map map_ca_bank1 = (Map) it_ca_bank1.next();
					chequeno = IsNull((String) map_ca_bank1.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank1.get("iBank");
					BigDecimal t1 = (BigDecimal) map_ca_bank1.get("debt") != null ? (BigDecimal) map_ca_bank1
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank1.get("credit") != null ? (BigDecimal) map_ca_bank1
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					// In this pass the amount is taken as a positive value and subtracted.
					tmpamount = tmpamount.abs();
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;
							BigDecimal amount = (BigDecimal) m.get("iamount") != null ? (BigDecimal) m
									.get("iamount")
									: balanceMount;
							// If the amount covers the whole write-off, all of it is removed and
							// the cheque goes back to status 0 with no write-off date: written off
							// 300 and amount 500 give sub1 = -200, so 300 is subtracted.
							BigDecimal sub1 = iamount.subtract(tmpamount.abs());
							if (sub1.compareTo(balanceMount) <= 0) {
								tmpamount = iamount;
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
										.append(tmpamount.toString()).append(
												"),iChequeStatus=0,").append(
												"dWriteOffDate=null,").append(
												"ctimestamp=?")
										.append(" where cChequeNo=?");
							} else {
								// Otherwise the amount is subtracted, but a write-off above the
								// face amount is brought down only to the face amount: written off
								// 1200, face 1000 and amount 100 give sub = 1100, so 200 is
								// subtracted, leaving 1000; written off 800 and amount 300 simply
								// leave 500.
								BigDecimal sub = iamount.subtract(tmpamount);
								if (sub.compareTo(amount) >= 0) {
									tmpamount = iamount.subtract(amount);
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								} else {
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								}
							}
							// These statements bind only the stamp and the cheque number, because
							// no write-off date parameter appears in them.
							dbs.execute(new Eso(execute.toString(), new Object[] {
									String.valueOf(lTime), chequeno }));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex024",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
		}
	}

	public static void exeExpned(List vouGUIDsList) {
		// Same two passes as the single-voucher form, but over all listed vouchers at once through
		// an IN list of placeholders.
		DbSvr dbs = DbSvr.getDbService(null);
		String chequeno = "";
		String sql = "";
		BigDecimal balanceMount = new BigDecimal(0);
		BigDecimal balanceMount1 = new BigDecimal(0);
		String amounttmp = null;
		String bankflag = null;
		BigDecimal tmpamount = new BigDecimal(0);
		String amounttmps = null;
		StringBuffer execute = new StringBuffer();
		java.util.Date today = new java.util.Date();
		java.sql.Timestamp acctTime = new java.sql.Timestamp(today.getTime());
		long lTime = System.nanoTime();
		List vouGUIDs = new ArrayList();
		int size = vouGUIDsList.size();
		if (vouGUIDsList != null && size > 0) {
			for (int i = 0; i < size; i++) {
				// Elements are copied as Strings into a new list, giving one bound value per
				// placeholder in both queries.
				vouGUIDs.add((String) vouGUIDsList.get(i));
			}
		}
		String chequetype = Prefer.get("GL_ChaqueControl");
		if (chequetype.equalsIgnoreCase("y")
				|| (chequetype.equalsIgnoreCase("true"))) {
			StringBuffer str_ca_banksql = new StringBuffer();
			str_ca_banksql
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid in (")
					.append(
							toPlaceholders(size))
					.append(
							") and d.cchequeno=b.csettleno and a.iReverse=0 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");

			List ca_bank = dbs.executeQuery(new Eso(str_ca_banksql.toString(),
					vouGUIDs.toArray()));
			if (ca_bank != null && ca_bank.size() > 0) {
				for (Iterator it_ca_bank = ca_bank.iterator(); it_ca_bank
						.hasNext();) {
					Map map_ca_bank = (Map) it_ca_bank.next();
					chequeno = IsNull((String) map_ca_bank.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank.get("iBank");

					BigDecimal t1 = (BigDecimal) map_ca_bank.get("debt") != null ? (BigDecimal) map_ca_bank
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank.get("credit") != null ? (BigDecimal) map_ca_bank
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;
							BigDecimal sub1 = iamount.subtract((BigDecimal) m
									.get("iamount"));
							if (sub1.compareTo(balanceMount) <= 0) {
								// Unlike the single-voucher form, the cap test uses the absolute
								// amount. Face 1000, written off 300 and amount -900 give
								// 900+300-1000 = 200, so the amount becomes +700; the single form
								// would end at -300.
								BigDecimal sub2 = tmpamount.abs().add(iamount)
										.subtract((BigDecimal) m.get("iamount"));
								if (sub2.compareTo(balanceMount) >= 0)
									tmpamount = ((BigDecimal) m.get("iamount"))
											.subtract(iamount);
								if (tmpamount.add(iamount).compareTo(
										balanceMount) <= 0)
									tmpamount = iamount.negate();
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=((case when iWriteOffAmount is NULL then 0 else iWriteOffAmount end)+(")
										.append(tmpamount.toString()).append(
												")),iChequeStatus=1,")
										.append("dWriteOffDate=?,").append(
												"ctimestamp=?")
										.append(" where cChequeNo=?");
								dbs.execute(new Eso(execute.toString(), new Object[] {
										acctTime, String.valueOf(lTime), chequeno }));
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex024",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
			str_ca_banksql.delete(0, str_ca_banksql.length());
			str_ca_banksql = null;

			StringBuffer str_ca_banksql1 = new StringBuffer();
			str_ca_banksql1
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid in (")
					.append(
							toPlaceholders(size))
					.append(
							") and d.cchequeno=b.csettleno and a.iReverse=1 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");

			List ca_bank1 = dbs.executeQuery(new Eso(str_ca_banksql1.toString(),
					vouGUIDs.toArray()));
			if (ca_bank1 != null && ca_bank1.size() > 0) {
				for (Iterator it_ca_bank1 = ca_bank1.iterator(); it_ca_bank1
						.hasNext();) {
					Map map_ca_bank1 = (Map) it_ca_bank1.next();
					chequeno = IsNull((String) map_ca_bank1.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank1.get("iBank");
					BigDecimal t1 = (BigDecimal) map_ca_bank1.get("debt") != null ? (BigDecimal) map_ca_bank1
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank1.get("credit") != null ? (BigDecimal) map_ca_bank1
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					tmpamount = tmpamount.abs();
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;
							BigDecimal amount = (BigDecimal) m.get("iamount") != null ? (BigDecimal) m
									.get("iamount")
									: balanceMount;
							// As in the single form, an amount that covers the whole write-off
							// removes all of it and resets status and date.
							BigDecimal sub1 = iamount.subtract(tmpamount.abs());
							if (sub1.compareTo(balanceMount) <= 0) {
								tmpamount = iamount;
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
										.append(tmpamount.toString()).append(
												"),iChequeStatus=0,").append(
												"dWriteOffDate=null,").append(
												"ctimestamp=?")
										.append(" where cChequeNo=?");
							} else {
								BigDecimal sub = iamount.subtract(tmpamount);
								// The subtraction stops at the face amount when the remaining
								// write-off would still be at or above it.
								if (sub.compareTo(amount) >= 0) {
									tmpamount = iamount.subtract(amount);
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								} else {
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								}
							}
							dbs.execute(new Eso(execute.toString(), new Object[] {
									String.valueOf(lTime), chequeno }));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex024",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
		}
	}

	/**
	 * 反结算时，转出金额的更新
	 * 
	 * @param id
	 */
	public static void exeExpnedCancel(String id) {
		// Reverses cheque write-offs for one voucher when its settlement is cancelled:
		// non-reversed vouchers subtract from the write-off and reversed ones add back, and
		// failures raise ex025. It is gated by GL_ChaqueControl like exeExpned.
		DbSvr dbs = DbSvr.getDbService(null);
		String chequeno = "";
		String sql = "";
		BigDecimal balanceMount = new BigDecimal(0);
		BigDecimal balanceMount1 = new BigDecimal(0);
		String amounttmp = null;
		String bankflag = null;
		BigDecimal tmpamount = new BigDecimal(0);
		String amounttmps = null;
		StringBuffer execute = new StringBuffer();
		long lTime = System.nanoTime();
		String chequetype = Prefer.get("GL_ChaqueControl");
		if (chequetype.equalsIgnoreCase("y")
				|| (chequetype.equalsIgnoreCase("true"))) {
			StringBuffer str_ca_banksql = new StringBuffer();
			str_ca_banksql
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid=?")
					.append(
							" and d.cchequeno=b.csettleno and a.iReverse=0 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");
			List ca_bank = dbs.executeQuery(new Eso(str_ca_banksql.toString(),
					new Object[] { id }));
			if (ca_bank != null && ca_bank.size() > 0) {
				for (Iterator it_ca_bank = ca_bank.iterator(); it_ca_bank
						.hasNext();) {
					Map map_ca_bank = (Map) it_ca_bank.next();
					chequeno = IsNull((String) map_ca_bank.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank.get("iBank");
					BigDecimal t1 = (BigDecimal) map_ca_bank.get("debt") != null ? (BigDecimal) map_ca_bank
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank.get("credit") != null ? (BigDecimal) map_ca_bank
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;
							BigDecimal amount = (BigDecimal) m.get("iamount") != null ? (BigDecimal) m
									.get("iamount")
									: balanceMount;
							// Here the amount is not made absolute before the test: written off
							// 300 and amount 500 give -200, so the whole 300 is removed and status
							// and date are reset.
							BigDecimal sub2 = iamount.subtract(tmpamount);
							if (sub2.compareTo(balanceMount) <= 0) {
								tmpamount = iamount;
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
										.append(tmpamount.toString()).append(
												"),iChequeStatus=0,").append(
												"dWriteOffDate=null,").append(
												"ctimestamp=?")
										.append(" where cChequeNo=?");
							}

							else {

								// Otherwise the subtraction keeps the write-off from falling below
								// the face amount: written off 1500, face 1000 and amount 200 give
								// sub2 = 1300, so 500 is subtracted.
								if (sub2.compareTo(amount) >= 0) {
									tmpamount = iamount.subtract(amount);
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								} else {
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								}

							}
							dbs.execute(new Eso(execute.toString(), new Object[] {
									String.valueOf(lTime), chequeno }));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex025",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
			str_ca_banksql.delete(0, str_ca_banksql.length());
			str_ca_banksql = null;

			StringBuffer str_ca_banksql1 = new StringBuffer();
			str_ca_banksql1
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid=?")
					.append(
							" and d.cchequeno=b.csettleno and a.iReverse=1 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");
			List ca_bank1 = dbs.executeQuery(new Eso(str_ca_banksql1.toString(),
					new Object[] { id }));

			if (ca_bank1 != null && ca_bank1.size() > 0) {
				for (Iterator it_ca_bank1 = ca_bank1.iterator(); it_ca_bank1
						.hasNext();) {
					Map map_ca_bank1 = (Map) it_ca_bank1.next();
					chequeno = IsNull((String) map_ca_bank1.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank1.get("iBank");
					BigDecimal t1 = (BigDecimal) map_ca_bank1.get("debt") != null ? (BigDecimal) map_ca_bank1
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank1.get("credit") != null ? (BigDecimal) map_ca_bank1
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					// The reversed-voucher pass adds the positive amount back to the write-off.
					tmpamount = tmpamount.abs();
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;

							BigDecimal sub1 = iamount.subtract((BigDecimal) m
									.get("iamount"));
							if (sub1.compareTo(balanceMount) <= 0) {
								// Same cap as in exeExpned's first pass, using the absolute
								// amount: face 1000, written off 400 and amount 700 give
								// 700+400-1000 = 100, so the amount becomes 600 and the write-off
								// reaches 1000.
								BigDecimal sub2 = tmpamount.abs().add(iamount)
										.subtract((BigDecimal) m.get("iamount"));
								if (sub2.compareTo(balanceMount) >= 0)
									tmpamount = ((BigDecimal) m.get("iamount"))
											.subtract(iamount);
								if (tmpamount.add(iamount).compareTo(
										balanceMount) <= 0)
									tmpamount = iamount.negate();
								// The current status is kept, except that 0 becomes 1; a missing
								// status concatenates to the text null, which IsNull turns into ""
								// before it is bound. This pass sets no write-off date.
								String iChequeStatus = IsNull(m
										.get("iChequeStatus")
										+ "");
								if (iChequeStatus.equals("0"))
									iChequeStatus = "1";
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=((case when iWriteOffAmount is NULL then 0 else iWriteOffAmount end)+(")
										.append(tmpamount.toString()).append(
												")),ctimestamp=?")
										.append(",iChequeStatus=?")
										.append(" where cChequeNo=?");
								dbs.execute(new Eso(execute.toString(), new Object[] {
										String.valueOf(lTime), iChequeStatus, chequeno }));
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex025",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
		}
	}

	public static void exeExpnedCancel(List vouGUIDsList) {
		// List form of exeExpnedCancel, with both passes reading all listed vouchers through an IN
		// list.
		DbSvr dbs = DbSvr.getDbService(null);
		String chequeno = "";
		String sql = "";
		BigDecimal balanceMount = new BigDecimal(0);
		BigDecimal balanceMount1 = new BigDecimal(0);
		String amounttmp = null;
		String bankflag = null;
		BigDecimal tmpamount = new BigDecimal(0);
		String amounttmps = null;
		StringBuffer execute = new StringBuffer();
		long lTime = System.nanoTime();
		List vouGUIDs = new ArrayList();
		int size = vouGUIDsList.size();
		if (vouGUIDsList != null && size > 0) {
			for (int i = 0; i < size; i++) {
				vouGUIDs.add((String) vouGUIDsList.get(i));
			}
		}

		String chequetype = Prefer.get("GL_ChaqueControl");
		if (chequetype.equalsIgnoreCase("y")
				|| (chequetype.equalsIgnoreCase("true"))) {
			StringBuffer str_ca_banksql = new StringBuffer();
			str_ca_banksql
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid in (")
					.append(
							toPlaceholders(size))
					.append(
							") and d.cchequeno=b.csettleno and a.iReverse=0 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");
			List ca_bank = dbs.executeQuery(new Eso(str_ca_banksql.toString(),
					vouGUIDs.toArray()));
			if (ca_bank != null && ca_bank.size() > 0) {
				for (Iterator it_ca_bank = ca_bank.iterator(); it_ca_bank
						.hasNext();) {
					Map map_ca_bank = (Map) it_ca_bank.next();
					chequeno = IsNull((String) map_ca_bank.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank.get("iBank");
					BigDecimal t1 = (BigDecimal) map_ca_bank.get("debt") != null ? (BigDecimal) map_ca_bank
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank.get("credit") != null ? (BigDecimal) map_ca_bank
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;
							BigDecimal amount = (BigDecimal) m.get("iamount") != null ? (BigDecimal) m
									.get("iamount")
									: balanceMount;
							// In this form the first test uses the absolute amount.
							BigDecimal sub2 = iamount.subtract(tmpamount.abs());
							if (sub2.compareTo(balanceMount) <= 0) {
								tmpamount = iamount;
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
										.append(tmpamount.toString()).append(
												"),iChequeStatus=0,").append(
												"dWriteOffDate=null,").append(
												"ctimestamp=?")
										.append(" where cChequeNo=?");
							}

							else {

								// This comparison uses the signed amount, while the test before it
								// used the absolute value.
								if (iamount.subtract(tmpamount).compareTo(amount) >= 0) {
									tmpamount = iamount.subtract(amount);
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								} else {
									execute
											.append(
													"update CA_ChequeMgt set iWriteOffAmount=iWriteOffAmount-(")
											.append(tmpamount.toString())
											.append("),").append("ctimestamp=?")
											.append(" where cChequeNo=?");
								}

							}
							dbs.execute(new Eso(execute.toString(), new Object[] {
									String.valueOf(lTime), chequeno }));
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex025",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
			str_ca_banksql.delete(0, str_ca_banksql.length());
			str_ca_banksql = null;

			StringBuffer str_ca_banksql1 = new StringBuffer();
			str_ca_banksql1
					.append(
							"select d.cchequeno as cchequeno ,c.cguid as kemuId,c.iBalanceDir as iBalanceDir,c.iBank as iBank,a.iReverse as iReverse, sum(b.idebitamt) as debt,sum(b.icreditamt) as credit  from gl_voucher a,gl_voucherline b,gl_account c,ca_chequemgt d where a.cguid=b.cvouguid and b.cacctguid=c.cguid and c.cguid=d.caccountguid and c.iStatus=1 and  a.cguid in (")
					.append(
							toPlaceholders(size))
					.append(
							") and d.cchequeno=b.csettleno and a.iReverse=1 and b.csettleno is not null  group by d.cchequeno,c.cguid,c.iBalanceDir,c.iBank,a.iReverse");
			List ca_bank1 = dbs.executeQuery(new Eso(str_ca_banksql1.toString(),
					vouGUIDs.toArray()));

			if (ca_bank1 != null && ca_bank1.size() > 0) {
				for (Iterator it_ca_bank1 = ca_bank1.iterator(); it_ca_bank1
						.hasNext();) {
					Map map_ca_bank1 = (Map) it_ca_bank1.next();
					chequeno = IsNull((String) map_ca_bank1.get("cchequeno"));
					bankflag = ""
							+ map_ca_bank1.get("iBank");
					BigDecimal t1 = (BigDecimal) map_ca_bank1.get("debt") != null ? (BigDecimal) map_ca_bank1
							.get("debt")
							: balanceMount;
					BigDecimal t2 = (BigDecimal) map_ca_bank1.get("credit") != null ? (BigDecimal) map_ca_bank1
							.get("credit")
							: balanceMount;
					if (bankflag.equals("1") && !chequeno.equals("")) {
						if (t1.compareTo(balanceMount) != 0)
							tmpamount = t1;
						else
							tmpamount = t2;
					}
					tmpamount = tmpamount.abs();
					try {
						Map m = GlVoucherWriteUtils.getAmount(chequeno);

						if (m != null && m.size() > 0) {
							BigDecimal iamount = (BigDecimal) m
									.get("iwriteoffamount") != null ? (BigDecimal) m
									.get("iwriteoffamount")
									: balanceMount;

							BigDecimal sub1 = iamount.subtract((BigDecimal) m
									.get("iamount"));
							if (sub1.compareTo(balanceMount) <= 0) {
								// Same cap as the single-voucher reversed pass, with the absolute
								// amount.
								BigDecimal sub2 = tmpamount.abs().add(iamount)
										.subtract((BigDecimal) m.get("iamount"));
								if (sub2.compareTo(balanceMount) >= 0)
									tmpamount = ((BigDecimal) m.get("iamount"))
											.subtract(iamount);
								if (tmpamount.add(iamount).compareTo(
										balanceMount) <= 0)
									tmpamount = iamount.negate();
								// A status of 0 is bound as 1; other statuses are kept, and a
								// missing one becomes "".
								String iChequeStatus = IsNull(m
										.get("iChequeStatus")
										+ "");
								if (iChequeStatus.equals("0"))
									iChequeStatus = "1";
								execute
										.append(
												"update CA_ChequeMgt set iWriteOffAmount=((case when iWriteOffAmount is NULL then 0 else iWriteOffAmount end)+(")
										.append(tmpamount.toString()).append(
												")),ctimestamp=?")
										.append(",iChequeStatus=?")
										.append(" where cChequeNo=?");
								dbs.execute(new Eso(execute.toString(), new Object[] {
										String.valueOf(lTime), iChequeStatus, chequeno }));
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						throw new CodeException("ex025",
								new String[] { chequeno });
					}
					execute.delete(0, execute.length());
				}
			}
		}
	}

	public static boolean checkVlAcctItem(String cVouGUID) {
		// Returns false when any line of the voucher leaves empty an assist field that its account
		// requires. Every line is checked, even after the first failure, and a voucher with no
		// lines returns true.
		DbSvr dbs = DbSvr.getDbService(null);
		boolean flag = true;
		StringBuffer bs = new StringBuffer();
		StringBuffer bsLine = new StringBuffer();
		List lsVl = DbSvr.getDbService(null).getListResult(
				"select * from gl_voucherline where cVouGUID=?",
				new Object[] { cVouGUID });
		for (Iterator it = lsVl.iterator(); it.hasNext();) {
			Map mVl = (Map) it.next();
			// Assist item types come from the account's active account-line rows; each one gives
			// the column name that the voucher line must fill.
			bs
					.append(
							"select ait.cName,ait.cIdFieldName from gl_accountline al left outer join gl_acctitemtype ait on al.cacctitemtypeguid=ait.cguid where al.cacctguid=?")
					.append(" and al.istatus=1");
			List ls = dbs.getListResult(bs.toString(),
					new Object[] { mVl.get("cAcctGUID").toString() });
			if (ls != null && ls.size() > 0) {
				// Example: required fields cDeptGUID and cEmpGUID produce select * from
				// gl_voucherline where cGUID=? and (cDeptGUID is null  or cEmpGUID is null ); the
				// column names come from the database and are spliced into the SQL text.
				bsLine = new StringBuffer(
						"select * from gl_voucherline where cGUID=?");
				bsLine.append(" and (");
				for (int i = 0; i < ls.size(); i++) {
					Map mAa = (Map) ls.get(i);
					if (i != 0)
						bsLine.append(" or ");
					bsLine.append(mAa.get("cIdFieldName")).append(
							" is null ");
				}
				bsLine.append(")");
				List lsAa = DbSvr.getDbService(null).getListResult(
						bsLine.toString(), new Object[] { mVl.get("cGUID") });
				if (lsAa != null && lsAa.size() > 0) {
					flag = false;
				}
			}
			// Both buffers are cleared so that the next line starts a fresh query; otherwise bs
			// would carry the previous line's query text forward.
			bsLine.delete(0, bsLine.length());
			bs.delete(0, bs.length());
		}
		return flag;
	}

	public static boolean checkVlAcctLeaf(String cVouGUID) {
		DbSvr dbs = DbSvr.getDbService(null);
		boolean flag = true;
		// Any line whose account has iLeaf other than 1 makes the result false. Because the test
		// sits in the WHERE clause, a line with no matching account gets a null iLeaf, fails the
		// comparison and is not counted.
		List lsVl = dbs
				.getListResult(
						"select a.cName from gl_voucherline vl left outer join gl_account a on vl.cAcctGUID=a.cGUID where a.iLeaf!=1 and cvouguid=?",
						new Object[] { cVouGUID });
		if (lsVl != null && lsVl.size() > 0) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 根据科目编码获取科目全编码
	 * @param db
	 * @param code
	 * @return
	 */
	public static String getFullCode(DbSvr db,String code){
		//防止db为空
		if(db==null){
			db = DbSvr.getDbService(null);
		}
		// Only active accounts match; an unknown code gives "".
		String name=db.getStringResult("select cfullcode from  gl_account where ccode=? and istatus=1", new Object[]{code});
		name=IsNull(name);
		return name;
		
	}
	
	/**
	 * 根据code获取name
	 * @param db
	 * @param code
	 * @return
	 */
	
	public static String getNameBycode(DbSvr db,String code){
		if(db==null)
			db = DbSvr.getDbService(null);
		// Same active-account filter as getFullCode, returning the account name.
		String name=db.getStringResult("select cName from  gl_account where ccode=? and istatus=1", new Object[]{code});
		name=IsNull(name);
		return name;	
	}
	
	/**
	 * 根据code判定是否为末级
	 * @param code
	 * @return
	 */
	public static boolean IsLeafAcct(String code) {
		DbSvr dbcrud = DbSvr.getDbService(null);
		// There is no status filter here, so inactive accounts are checked too; an unknown code
		// gives "" and therefore false.
		String sql =" SELECT a.iLeaf FROM GL_Account a where a.cCode=?";
		String leaf = GlVoucherWriteUtils.IsNull(dbcrud
				.getStringResult(sql, new Object[] { code }));
		boolean flag = true;
		if (!leaf.equals("1"))
			flag = false;
		return flag;
	}
	
	/**
	 * 在code的一级科目下查找非末级科目，返回codeFull中包含的科目编码（逗号分隔）
	 * 
	 * @param db
	 * @param codeFull
	 * @param code
	 * @return
	 */
	public static String getCodestrBycode(DbSvr db,String codeFull,String code){
		if(db==null)
			db=DbSvr.getDbService(null);
		String result="";
		StringBuffer tmp=new StringBuffer();
		StringBuilder strb=new StringBuilder();
		// hdcode is the segment before the first dot plus the dot, so 1001.01 gives 1001.; a code
		// with no dot, or one that starts with a dot, leaves it empty, and the LIKE pattern % then
		// matches every active non-leaf account.
		int n=code.indexOf(".");
		String hdcode="";
		if(n>0)
		hdcode=code.substring(0, code.indexOf("."))+".";
		strb.delete(0, strb.length());
		strb.append("select cguid,ccode,cfullcode from gl_account where cfullcode like ?").append(" and ileaf!=1 and istatus=1 ");
		List list=db.executeQuery(new Eso(strb.toString(),new Object[]{hdcode+"%"}));
		if(list!=null&&list.size()>0){
			for(Iterator it=list.iterator();it.hasNext();){
				Map map=(Map)it.next();
				String tmpcode=IsNull((String)map.get("ccode"));
				// Matching is by substring: with codeFull 1001.01.02, the non-leaf code 1001.01 is
				// kept, and the result is 1001.01, with its trailing comma, because IsNull trims
				// only spaces.
				if(codeFull.indexOf(tmpcode)>=0)
					tmp.append(tmpcode).append(",");
				
			}
		}
		result=IsNull(tmp+"");
		return result;
	}
	
	
	/**
	 * 根据科目编码获取币种名称
	 * @param db
	 * @param code
	 * @return
	 */
	public static String getCurrencynamBycode(DbSvr db,String code){
		if(db==null)
			db=DbSvr.getDbService(null);
		String currencyid="";
		// Starts from a fixed default currency name, which is returned when the account has no
		// currency GUID; if a GUID is set but no currency row matches, the result is "" instead.
		// Accounts are matched by code with no status filter.
		String currencyname="人民币";
		currencyid=IsNull(db.getStringResult("select cCurGUID from gl_account where ccode=?", new Object[]{code}));
		if(!currencyid.equals("")){
			currencyname=IsNull(db.getStringResult("select cname from gl_currency where cguid=?", new Object[]{currencyid}));
		}
		currencyname=IsNull(currencyname);
		return currencyname;
		
	}
	
	public static String getCurrencyIdBycode(String code){
		DbSvr db=DbSvr.getDbService(null);
		String currencyid="";
		// Unlike getCguidBycode, inactive accounts with the code also match here.
		currencyid=IsNull(db.getStringResult("select cCurGUID from gl_account where ccode=?", new Object[]{code}));
		return currencyid;		
	}
	
	public static String getUnitnameBycode(String code){
		DbSvr db=DbSvr.getDbService(null);
		String unitName="";
		// The unit name is looked up only when the account has a unit GUID; otherwise the result
		// is "".
		String unitId=IsNull(db.getStringResult("select cUOMGUID from gl_account where ccode=?", new Object[]{code}));
		if(!unitId.equals(""))
			unitName=IsNull(db.getStringResult("select cname from cm_unit where cguid=?", new Object[]{unitId}));
		return unitName;
	}
	
	public static String getUnitIdBycode(String code){
		return IsNull(DbSvr.getDbService(null).getStringResult("select cUOMGUID from gl_account where ccode=?", new Object[]{code}));
	}
	/**
	 * 返回科目的币种和计量单位信息
	 * @param db
	 * @param code
	 * @return
	 */
	public static Map getCurUnitByCode(DbSvr db,String code){
		//防止db为空
		if(db==null){
			db = DbSvr.getDbService(null);
		}
		StringBuffer stb=new StringBuffer();
		// Left joins keep the account row when it has no currency or unit: currencyName then falls
		// back to the fixed default text and unitname is null.
		stb.append("select a.cUOMGUID,a.cCurGUID,a.cName ,(case when b.cname is null then '人民币' else b.cname end) as currencyName,c.cname unitname from  gl_account a left join GL_Currency b  on  a.cCurGUID = b.cGUID left join  cm_unit c  on a.cUOMGUID=c.cGUID where a.ccode=?");
		return db.load(new Eso(stb.toString(),new Object[]{code}));
		
	}
	
	/**
     * 将map的值按key排序后以list返回
     */
    public static List<Map> sort(Map <String, Map>map) {
    	// Keys are sorted in natural order by Arrays.sort, so they must be mutually comparable;
    	// the values are returned in key order and the map itself is not changed.
    	List list=new ArrayList();
        Object[] arr = map.keySet().toArray();
        Arrays.sort(arr);
    	for (int i = 0; i < arr.length; i++) {
    		list.add(map.get(arr[i]));
            
        }
    
        return list;
    }
    /**
     * 将map按照key进行排序
     * @param map
     * @return
     */
    public static Map<String,Map>sortMap(Map<String,Map>map){
    	// Bubble sort on the keys with String.compareTo, ascending, so every key must be a String;
    	// keys b, a, c end up as a, b, c.
    	Object[] obj = map.keySet().toArray();
        int n = obj.length;
        String temp = null;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n - i - 1; j++) {
                //从上至下比较数组中的key的大小 采用compareTo方法
                if ((((String) obj[j + 1]).compareTo(((String) obj[j])) < 0)) {
                    temp = (String) obj[j + 1];
                    obj[j + 1] = obj[j];
                    obj[j] = temp;
                }
            }
        }
        //将排序完成的数据按顺序放入Map集合中
        Map resultMap = new LinkedHashMap();
        // The LinkedHashMap created above keeps insertion order, so iterating the result follows
        // the sorted keys; a plain HashMap would not keep that order.
        for (int i = 0; i < n; i++) {
        	resultMap.put((String) obj[i], map.get(obj[i]));
        }
    	return resultMap;
    	
    }
    
    /**
	 * 获取偏好
	 * 
	 * @return
	 */
	public static String getPrefer(DbSvr db,String value) {
		if (db == null) {
			db = DbSvr.getDbService(null);
		}
		// The parameter is reused for the result: the preference code goes in and its realvalue
		// comes out, or "" when the code is missing.
		value = IsNull(db.getStringResult(
				"select realvalue from PT_csgl where code=?", new Object[] { value }));
		return value;
	}
	
	/*
	 * 获得汇率的模式
	 */
	public static String getFix(DbSvr db,String currencycode) {
	DbSvr dbcrud=db;
	if (db == null)
		dbcrud = DbSvr.getDbService(null);
	// Returns "" when the currency has no mode.
	String currencyFix=dbcrud.queryForString("gl_voucher_write_sql.currencyFix", new Object[]{currencycode});
	currencyFix=IsNull(currencyFix);
	return currencyFix;

  }

	public static Map getCurMap(DbSvr db,String curguid,String year,String month,String keydate,String CurFix){
		if (db == null) {
			db = DbSvr.getDbService(null);
		}
		Map res=new HashMap();
		StringBuffer stbf = new StringBuffer();
		List params = new ArrayList();
		params.add(curguid);
		// year and month are spliced into the SQL as text, so they must be plain numbers. The
		// period is compared as year*12+month so that order holds across years: December of year Y
		// is Y*12+12, just below January of Y+1 at Y*12+13.
		stbf.append("select b.cOperator,a.iCurRate from GL_ExchangRate a,gl_currency b  where a.ccurguid=?").append(" and (a.iYear*12+a.iMonth)<=").append(year).append("*12+").append(month);
		// CurFix "0" keeps floating currencies whose rate date is on or before keydate, bound as
		// the second parameter; "1" keeps fixed currencies; any other value adds no iFix filter.
		if(CurFix.equals("0")){
			stbf.append(" and b.iFix=0 and a.dCurDate <=?");
			params.add(keydate);
		}
		if(CurFix.equals("1")){
			stbf.append(" and b.iFix =1");
		}
		// Newest period first, then newest rate date within it, so the latest applicable rate
		// leads the result.
		stbf.append(" order by iYear*12+iMonth desc,dCurDate desc");
		res=db.getOneRecorder(stbf.toString(), params.toArray());
		return res;
	
	}
	
	/***
	 * 凭证字不允许断号时，检查此凭证类型本期凭证数是否和最大号相等，
	 * 不相等时抛出异常。
	 */	
	public static void isBreakVouType (DbSvr db,String VouYear,String VouMonth,String VouTypeCode){
		// The check runs only when the break-number preference, trimmed, is n or false; the
		// preference is read twice.
		if(Prefer.get("GL_IsFVoucherBreakNumber").toString().trim().equals("n")||Prefer.get("GL_IsFVoucherBreakNumber").toString().trim().equals("false")){
			DbSvr dbcrud=db;
			if (db == null)
				dbcrud = DbSvr.getDbService(null);
			Map res=new HashMap();
			// Counts this period's vouchers of the type with iStatus 1 or 2 and takes their
			// largest code as an integer, so cCode must be castable. VouTypeCode is compared with
			// cVouTypeGUID, so it must be the type's GUID.
			StringBuffer sb=new StringBuffer("select count(a.cGUID) as voucount,max(cast(a.cCode as integer)) as maxcode,b.cName as typename from gl_voucher a,GL_VoucherType b  where   a.cVouTypeGUID=b.cGUID and (a.iStatus=1 or a.iStatus=2) and a.iYear=?").append(" and a.iMonth=?").append(" and a.cVouTypeGUID=? ");
			sb.append("  group by b.cName");
			res = dbcrud.getOneRecorder(sb.toString(),new Object[]{VouYear, VouMonth, VouTypeCode});
			if(res!=null&&!res.isEmpty()){
				String voucher = IsNull(res.get("voucount"));
				// Count and maximum are compared as trimmed strings: codes 1, 2 and 4 give count 3
				// and maximum 4, so ex009 is thrown with year.month and the type name; codes 1, 2
				// and 3 pass. A period with no such vouchers yields no group row and passes.
				if(!voucher.equals("")&&!voucher.equals(IsNull(res.get("maxcode")))){
					String typename = (String) res.get("typename");
					String year_month = VouYear + "." + VouMonth;
					throw new CodeException("ex009",new String[] { year_month, typename });
				}		
			}
		}
	}
	
	
	/**
	 * 
	 * @param key 关键字
	 * @return 
	 */
	public static Map getKemu(DbSvr db,String key){
		// db is used directly with no fallback to the default service.
		return db.queryFirstRow("gl_voucher_write_sql.kemu", new Object[]{key});
	}
	
    /**
     * 取得账套科目的map
     * @param db
     * @param cGUID
     * @return
     */
	public static Map getAccountBookMap(DbSvr db, String cGUID, String year) {
		Map res = new HashMap();
		List rs = new ArrayList();
		// Each row becomes a key built from account, currency and unit GUIDs with empty parts left
		// out, mapped to "1", so the map acts as a set of combinations present in the book for the
		// year; account A, no currency and unit U give key AU.
		rs = db.queryForList("gl_voucher_write_sql.selectAccountBook",
				new Object[] { cGUID, year });
		if (rs != null && rs.size() > 0) {
			String cAccCode = "";
			String cAccName = "";
			String key = "";
			StringBuffer accBuffer = new StringBuffer();
			for (Iterator it = rs.iterator(); it.hasNext();) {
				Map rsMap = (Map) it.next();
				// Despite their names, cAccName holds cCurGUID and key holds cUOMGUID.
				cAccCode = IsNull(rsMap.get("cAcctGUID"));
				cAccName = IsNull(rsMap.get("cCurGUID"));
				key = IsNull(rsMap.get("cUOMGUID"));
				accBuffer.delete(0, accBuffer.length());
				accBuffer.append(cAccCode);
				if (!cAccName.equals(""))
					accBuffer.append(cAccName);
				if (!key.equals(""))
					accBuffer.append(key);
            	// 将账套包含的科目组合成键值对存入map中
            	res.put(accBuffer.toString(), "1");	
			}
		}
		return res;
	}
	
	/**
     * 取得账套科目辅助信息的map
     * @param db
     * @param cAccBookGUID
     * @return
     */
	public static Map getAssistBookMap(DbSvr db, String cAccBookGUID, String year) {
		Map res = new HashMap();
		List rs = new ArrayList();
		// Keys are built from 22 columns in a fixed order: cAcctGUID, cCurGUID, cUOMGUID,
		// cCustGUID, cDeptGUID, cEmpGUID, cSupGUID, cAccItemGUID1 to 10, cMateGUID, cStorGUID,
		// CRevenueGUID, CFuntionOutGUID, CEcomomicOutGUID, skipping empty ones. getAssistStr must
		// use the same order for lookups to match.
		rs = db.queryForList("gl_voucher_write_sql.selectAssistBook",
				new Object[] { cAccBookGUID, year });
		if (rs != null && rs.size() > 0) {
			String cAccCode = "";
			String cAccName = "";
			String key = "";
			String cCust = "";
			String cDept = "";
			String cEmp = "";
			String cSup = "";
			String key1 = "";
			String key2 = "";
			String key3 = "";
			String key4 = "";
			String key5 = "";
			String key6 = "";
			String key7 = "";
			String key8 = "";
			String key9 = "";
			String key10 = "";
			String cMate = "";
			String cStor = "";
			String cRevenueGUID= "";
			String cFuntionOutGUID="";
			String cEcomomicOutGUID="";
			StringBuffer accBuffer = new StringBuffer();
			for (Iterator it = rs.iterator(); it.hasNext();) {
				Map rsMap = (Map) it.next();
				cAccCode = IsNull(rsMap.get("cAcctGUID"));
				cAccName = IsNull(rsMap.get("cCurGUID"));
				key = IsNull(rsMap.get("cUOMGUID"));
				cCust = IsNull(rsMap.get("cCustGUID"));
				cDept = IsNull(rsMap.get("cDeptGUID"));
				cEmp = IsNull(rsMap.get("cEmpGUID"));
				cSup = IsNull(rsMap.get("cSupGUID"));
				key1 = IsNull(rsMap.get("cAccItemGUID1"));
				key2 = IsNull(rsMap.get("cAccItemGUID2"));
				key3 = IsNull(rsMap.get("cAccItemGUID3"));
				key4 = IsNull(rsMap.get("cAccItemGUID4"));
				key5 = IsNull(rsMap.get("cAccItemGUID5"));
				key6 = IsNull(rsMap.get("cAccItemGUID6"));
				key7 = IsNull(rsMap.get("cAccItemGUID7"));
				key8 = IsNull(rsMap.get("cAccItemGUID8"));
				key9 = IsNull(rsMap.get("cAccItemGUID9"));
				key10 = IsNull(rsMap.get("cAccItemGUID10"));
				cMate = IsNull(rsMap.get("cMateGUID"));
				cStor = IsNull(rsMap.get("cStorGUID"));
				// The last three columns are read with a capital C, so the row map must return
				// them under exactly that spelling.
				cRevenueGUID= IsNull(rsMap.get("CRevenueGUID"));
				cFuntionOutGUID=IsNull(rsMap.get("CFuntionOutGUID"));
				cEcomomicOutGUID=IsNull(rsMap.get("CEcomomicOutGUID"));
				accBuffer.delete(0, accBuffer.length());
				accBuffer.append(cAccCode);
				if (!cAccName.equals(""))
					accBuffer.append(cAccName);
				if (!key.equals(""))
					accBuffer.append(key);
				if (!cCust.equals(""))
					accBuffer.append(cCust);
				if (!cDept.equals(""))
					accBuffer.append(cDept);
				if (!cEmp.equals(""))
					accBuffer.append(cEmp);
				if (!cSup.equals(""))
					accBuffer.append(cSup);
				if (!key1.equals(""))
					accBuffer.append(key1);
				if (!key2.equals(""))
					accBuffer.append(key2);
				if (!key3.equals(""))
					accBuffer.append(key3);
				if (!key4.equals(""))
					accBuffer.append(key4);
				if (!key5.equals(""))
					accBuffer.append(key5);
				if (!key6.equals(""))
					accBuffer.append(key6);
				if (!key7.equals(""))
					accBuffer.append(key7);
				if (!key8.equals(""))
					accBuffer.append(key8);
				if (!key9.equals(""))
					accBuffer.append(key9);
				if (!key10.equals(""))
					accBuffer.append(key10);
				if (!cMate.equals(""))
					accBuffer.append(cMate);
				if (!cStor.equals(""))
					accBuffer.append(cStor);
				if (!cRevenueGUID.equals(""))
					accBuffer.append(cRevenueGUID);
				if (!cFuntionOutGUID.equals(""))
					accBuffer.append(cFuntionOutGUID);
				if (!cEcomomicOutGUID.equals(""))
					accBuffer.append(cEcomomicOutGUID);		
				// 将账套包含的科目辅助信息组合成键值对存入map中
				res.put(accBuffer.toString(), "1");	
			}
		}
		return res;
	}
	
	/**
     * 取得科目辅助信息字符串
     * @param rsMap
     * @return
     */
	public static String getAssistStr(Map rsMap) {
		StringBuffer accBuffer = new StringBuffer();
		String cAccCode = "";
		String cAccName = "";
		String key = "";
		String cCust = "";
		String cDept = "";
		String cEmp = "";
		String cSup = "";
		String key1 = "";
		String key2 = "";
		String key3 = "";
		String key4 = "";
		String key5 = "";
		String key6 = "";
		String key7 = "";
		String key8 = "";
		String key9 = "";
		String key10 = "";
		String cMate = "";
		String cStor = "";
		String cRevenueGUID= "";
		String cFuntionOutGUID="";
		String cEcomomicOutGUID="";
		// A null or empty map returns ""; otherwise the string equals getAssistBookMap's key for
		// the same row, so it can be tested with containsKey against that map.
		if (rsMap != null && !rsMap.isEmpty()) {			
			cAccCode = IsNull(rsMap.get("cAcctGUID"));
			cAccName = IsNull(rsMap.get("cCurGUID"));
			key = IsNull(rsMap.get("cUOMGUID"));
			cCust = IsNull(rsMap.get("cCustGUID"));
			cDept = IsNull(rsMap.get("cDeptGUID"));
			cEmp = IsNull(rsMap.get("cEmpGUID"));
			cSup = IsNull(rsMap.get("cSupGUID"));
			key1 = IsNull(rsMap.get("cAccItemGUID1"));
			key2 = IsNull(rsMap.get("cAccItemGUID2"));
			key3 = IsNull(rsMap.get("cAccItemGUID3"));
			key4 = IsNull(rsMap.get("cAccItemGUID4"));
			key5 = IsNull(rsMap.get("cAccItemGUID5"));
			key6 = IsNull(rsMap.get("cAccItemGUID6"));
			key7 = IsNull(rsMap.get("cAccItemGUID7"));
			key8 = IsNull(rsMap.get("cAccItemGUID8"));
			key9 = IsNull(rsMap.get("cAccItemGUID9"));
			key10 = IsNull(rsMap.get("cAccItemGUID10"));
			cMate = IsNull(rsMap.get("cMateGUID"));
			cStor = IsNull(rsMap.get("cStorGUID"));
			cRevenueGUID= IsNull(rsMap.get("CRevenueGUID"));
			cFuntionOutGUID=IsNull(rsMap.get("CFuntionOutGUID"));
			cEcomomicOutGUID=IsNull(rsMap.get("CEcomomicOutGUID"));
			accBuffer.delete(0, accBuffer.length());
			accBuffer.append(cAccCode);
			if (!cAccName.equals(""))
				accBuffer.append(cAccName);
			if (!key.equals(""))
				accBuffer.append(key);
			if (!cCust.equals(""))
				accBuffer.append(cCust);
			if (!cDept.equals(""))
				accBuffer.append(cDept);
			if (!cEmp.equals(""))
				accBuffer.append(cEmp);
			if (!cSup.equals(""))
				accBuffer.append(cSup);
			if (!key1.equals(""))
				accBuffer.append(key1);
			if (!key2.equals(""))
				accBuffer.append(key2);
			if (!key3.equals(""))
				accBuffer.append(key3);
			if (!key4.equals(""))
				accBuffer.append(key4);
			if (!key5.equals(""))
				accBuffer.append(key5);
			if (!key6.equals(""))
				accBuffer.append(key6);
			if (!key7.equals(""))
				accBuffer.append(key7);
			if (!key8.equals(""))
				accBuffer.append(key8);
			if (!key9.equals(""))
				accBuffer.append(key9);
			if (!key10.equals(""))
				accBuffer.append(key10);
			if (!cMate.equals(""))
				accBuffer.append(cMate);
			if (!cStor.equals(""))
				accBuffer.append(cStor);
			if (!cRevenueGUID.equals(""))
				accBuffer.append(cRevenueGUID);
			if (!cFuntionOutGUID.equals(""))
				accBuffer.append(cFuntionOutGUID);
			if (!cEcomomicOutGUID.equals(""))
				accBuffer.append(cEcomomicOutGUID);		
		}
		return accBuffer.toString();
	}
	
	public static String IsNull(String string) {
		// Input of spaces only is trimmed to "", but " null " does not match before trimming and
		// comes back as "null"; the Object overload trims first and returns "" for it.
		if (string == null || string.equalsIgnoreCase("null")
				|| string.equals("")) {
			return "";
		} else {
			return string.trim();
		}
	}

	private static String toPlaceholders(int count) {
		// A count of 3 gives ?,?,?; 0 or a negative count gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			if (i > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Private overload chosen when the argument's static type is Object, such as a raw map value;
	 * a call with a String argument binds to the public overload. Non-string values go through
	 * toString, so the number 1 becomes "1".
	 */
	private static String IsNull(Object string) {
		if (string == null) {
			return "";
		} else {
			if (string.toString().trim().equalsIgnoreCase("null"))
				return "";
			return string.toString().trim();
		}
	}
	
	
}
