/*
 * Builds the posting preview for general-ledger vouchers of one year and month. doSubmitAction
 * reads the filter values from the message bus and validates the selected vouchers (numbering per
 * voucher type, plus optional audit and cashier signatures). It then sums their lines per account,
 * currency and unit, converts foreign amounts, merges rows by account code and writes the sorted
 * grid and header fields back to the form. Every voucher query appends the WHERE clause from
 * getTempSql for unposted status-1 vouchers, so all of them see the same voucher set; getTempSql2
 * builds the same clause for status 2. onFormCreate runs last and stops with ex016 when no
 * status-1 voucher matches.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 凭证过账
 */
public final class GlVoucherReportPlugin extends Plugin implements
		SubmitListener {
	/**
	 * 提交
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = DbSvr.getDbService(null);// 获取主页数据源
		// 获取当前账套
		String accId = SecurityService.getAccount();
		// 获取当前用户
		String accountVoucherName = SecurityService.getName();
		String writedate = (String) bus.getValue("ymparam");
		form.updateWidgetValue("writedate", writedate, bus);
		String rangparam = IsNull((String) bus.getValue("rangparam"));
		String dateparam = IsNull((String) bus.getValue("dateparam"));
		String cardparam = IsNull((String) bus.getValue("cardparam"));
		// The text before the first '.' of the period becomes year and the rest becomes month,
		// kept as strings for the utility calls; a period without a dot makes substring throw.
		String year = writedate.substring(0, writedate.indexOf('.'));
		String month = writedate.substring(writedate.indexOf('.') + 1);
		// catagoryparam is read without IsNull, so it must be present; wherever it is used its
		// last three characters are cut off first.
		String card = (String) bus.getValue("catagoryparam");

		// 出纳签字检验
		String checkCasher = "";

		// Each preference flag counts as on only when it is exactly "y" or "true" in any case; any
		// other value leaves its check off.
		String isHaveCheck = Prefer.get("GL_IsFVAuditPrePost").trim();
		String must = "";

		must = checkCasher = Prefer.get("GL_IsCasherSign").trim();

			// 获取当前账套名称
			String accname = DbSvr.getDbService("xtdbsvr").getStringResult(
					"select accname from accinfo where accid=?",new Object[]{accId});
			// 待过账凭证的cGUID列表
			StringBuffer buf =new StringBuffer();
			// Collects the cGUID of every voucher matching the shared filter, joined with a
			// trailing comma (ids A and B give "A,B,"), and later sent to the form as cguidList.
			StringBuffer buffer1 = new StringBuffer(
					"select cGUID as voucherid,cCode from GL_Voucher ")
					.append(getTempSql(bus));
			List voucherIdList = db.executeQuery(new Eso(buffer1.toString(),
					null));
			if (voucherIdList != null && voucherIdList.size() > 0) {
				for (Iterator iterator2 = voucherIdList.iterator(); iterator2
						.hasNext();) {
					Map voucheridmap = (Map) iterator2.next();
					buf.append(voucheridmap.get("voucherid")).append(",");

				}

			}
			String cguidList = buf.toString();
			
			// 判断凭证字号是否断号
			StringTokenizer st = new StringTokenizer(card.substring(0, card
					.length() - 3).replace("'", ""), ",");
			// card loses its last three characters and its quotes, and the rest is split on
			// commas, e.g. "A','B','" gives tokens A and B; each voucher type is passed to
			// GlVoucherWriteUtils.isBreakVouType for the period, and its return value is not used.
			while (st != null && st.hasMoreTokens()) {
				GlVoucherWriteUtils.isBreakVouType(db, year, month, st
						.nextToken());
			}
			// The per-voucher query runs only if audit or cashier checking is on; the first
			// voucher that fails either check aborts the whole submit with a CodeException.
			if (isHaveCheck.equals("y")
					|| isHaveCheck.equalsIgnoreCase("true")
					|| must.equals("y")
					|| must.equalsIgnoreCase("true")) {

				StringBuffer buffer2 = new StringBuffer(
						"select cGUID,cAuditorGUID,cCashierGUID from GL_Voucher ").append(getTempSql(bus));
				List cguidlist = db.executeQuery(new Eso(buffer2.toString(), null));
				int cguidlist_len = cguidlist.size();

				if (cguidlist != null && cguidlist_len > 0) {
					for (Iterator iterator = cguidlist.iterator(); iterator
							.hasNext();) {
						Map cguid = (Map) iterator.next();
						String iscashier = GlVoucherWriteUtils.IsNull((String) cguid
								.get("cCashierGUID"));
						String isaudit = GlVoucherWriteUtils.IsNull((String) cguid.get("cAuditorGUID"));
					
						// *********以下是对比总账系统参数设置中，是否有些选项******** //
					
						if (isHaveCheck.equals("y")
								|| isHaveCheck.equalsIgnoreCase("true")) { // 审核
							// isaudit is the auditor id after GlVoucherWriteUtils.IsNull; an empty
							// result means the voucher is treated as unaudited.
							if (isaudit.equals("")) {
								throw new CodeException("ex006",new String[]{}); // 有凭证未审核
							}
						}

						if (must.equals("y")
								|| must.equalsIgnoreCase("true")) {
							// Loads the cash and bank flags of each account used by this voucher's
							// lines; a cashier signature is demanded only if at least one line
							// posts to an account whose icash or ibank reads "1".
							StringBuffer buffer3 = new StringBuffer(
									"select b.ibank as ibank ,b.icash as icash  from gl_voucherline a,gl_account b where a.cAcctGUID=b.cguid and a.cvouguid='")
									.append((String) cguid.get("cGUID")).append(
											"'");
							List issign = db.executeQuery(new Eso(buffer3
									.toString(), null));
							if (issign != null && issign.size() > 0) {
								for (Iterator iterator3 = issign.iterator(); iterator3
										.hasNext();) {
									Map bankandcash = (Map) iterator3.next();
									// Concatenating with "" turns a null flag into the text
									// "null", which never matches "1".
									String cash = bankandcash.get("icash") + "";
									String bank = bankandcash.get("ibank") + "";
									if (cash.trim().equals("1")
											|| bank.trim().equals("1")) {
										// ===================出纳
										if (iscashier.equals(""))
											throw new CodeException("ex007",
													new String[] {});// 有凭证未出纳
									}

								}
							}
							
						}
					}
				}
			}
			// 取出所有符合条件的凭证信息
			StringBuffer sql = new StringBuffer(
					" select m.cCode as cCode,m.cName as cName,m.cfullcode,m.currency as currency,m.cunitId as cuintId,m.debt as debt,m.credit as credit,m.debtf as debtf,m.creditf as creditf,n.cname as cunit  from (select d.cCode as cCode,d.cname as cName,d.cfullcode cfullcode, c.cName as currency ,b.cUOMGUID as cunitId,sum(b.iDebitAMT) as debt,sum(b.iCreditAMT) as credit,sum(b.iDebitAMT_F) as debtf,sum(b.iCreditAMT_F) as creditf "
							+ " from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where b.cAcctGUID=d.cguid and a"
							+ ".cguid=b.cVouGUID and b.cCurGUID=c.cguid " +
							" and a.cguid in ");
 

			// The inner query sums local and foreign debit and credit over all lines of the
			// filtered vouchers per account code, name, full code, currency name and unit; the
			// left join adds the unit name as cunit, left null when the unit id has no cm_unit
			// row.
			sql.append("( select cGUID from GL_Voucher ").append(
					getTempSql(bus)).append(
					" ) group by  d.cCode,d.cname,d.cfullcode,c.cName,b.cUOMGUID) m left join cm_unit n " +
									" on m.cunitId=n.cguid ");
			List vouLists = db.executeQuery(new Eso(sql.toString(), null));
			// 金额比较用的零值
			BigDecimal zero = new BigDecimal(0.0);
			// 外币折算保留的小数位数
			int cHasQuantity = 2;

			// Each summed row is added as is, followed by one extra row per code that
			// getCodestrBycode returns for it; both kinds are merged by code afterwards.
			List reportResultList = new ArrayList();
			if (vouLists != null && vouLists.size() > 0) {
				for (Iterator iterator = vouLists.iterator(); iterator.hasNext();) {
					Map vouLiMap = (Map) iterator.next();
					reportResultList.add(vouLiMap);
					String vouLicode = IsNull(vouLiMap.get("cCode"));//科目代码
					String fcode=IsNull(vouLiMap.get("cfullcode"));//科目代码全路径
					BigDecimal vouLidebtMap = (BigDecimal) vouLiMap.get("debt"); //借方金额
					BigDecimal vouLicreditMap = (BigDecimal) vouLiMap.get("credit");//贷方金额
					BigDecimal vouLidebtfMap = (BigDecimal) vouLiMap.get("debtf");//借方外币
					BigDecimal vouLicreditfMap = (BigDecimal) vouLiMap.get("creditf");//贷方外币
					// Conversion below overwrites vouLidebtfMap and vouLicreditfMap, so these
					// copies let each derived code start again from the queried foreign amounts.
					BigDecimal vouLidebtfMap2 =   (BigDecimal)vouLiMap.get("debtf");//等待修改的借方外币
					BigDecimal vouLicreditfMap2 = (BigDecimal)vouLiMap.get("creditf");//等待修改的贷方外币
					String bizCurrency = IsNull(vouLiMap.get("currency"));
			
					//拿科目字符串去获取数组的键值对
					String codestrBycode = GlVoucherWriteUtils.getCodestrBycode(
							db, vouLicode, fcode);
						// getCodestrBycode yields a comma-separated list of account codes; an
						// empty result adds no extra rows, otherwise each code gets its own map
						// with name, currency and unit from getCurUnitByCode.
						if (!codestrBycode.equals("")) {
							String[] cutarr = codestrBycode.split(",");
							if (cutarr != null && cutarr.length > 0) {
								for (int j = 0; j < cutarr.length; j++) {
									//创建一张表map
									Map linepMap = new HashMap();
									//根据科目找到当前币种
									Map curUnitByCode = GlVoucherWriteUtils.getCurUnitByCode(db,
											cutarr[j]);
										linepMap.put("cCode", cutarr[j]);

										linepMap.put("cName", IsNull(curUnitByCode.get("cName")));
										String currencyName = IsNull(curUnitByCode
												.get("currencyName"));//币种name
										
										String unitname=IsNull(curUnitByCode.get("unitname"));//计量单位
										String cCurGUID = IsNull(curUnitByCode
										.get("cCurGUID"));//币种code
										linepMap.put("currency", currencyName);
										linepMap.put("cuintId", IsNull(curUnitByCode.get("cUOMGUID")));
										// An account without a currency id takes its foreign
										// amounts straight from the local amounts.
										if(cCurGUID.equals("")){
											vouLidebtfMap = vouLidebtMap;//就应该现在的借方外币
											 vouLicreditfMap = vouLicreditMap;
										}else{
											boolean flag = false;
											// When the row's currency name equals the account's
											// currency name no conversion runs and the foreign
											// amounts stay as queried.
											if (bizCurrency.equals(currencyName)) {
												flag = true;
											}
											if (flag == false) {//不相等的时候,现求牌价，然后进行兑换
												// 判断是否有启动外币折算月初模式
												String fixCurRate = GlVoucherWriteUtils
														.getFix(db, cCurGUID);
		
												// The rate lookup gets the period, the latest
												// transaction date from getVouDate and the
												// fixed-rate setting from getFix; an empty result
												// stops the submit.
												Map curMap = GlVoucherWriteUtils
														.getCurMap(db, cCurGUID,
																year, month,
																getVouDate(db, bus),
																fixCurRate);
												if (curMap == null || curMap.isEmpty())
													throw new BusinessException("外币科目【"+cutarr[j]+"】没有找到对应的汇率，请检查！");
												String doWJChange = (String) curMap
														.get("cOperator");
		
												BigDecimal iCurRate = (BigDecimal) curMap.get("iCurRate");
												// cOperator sets the direction: with "*" foreign is
												// local divided by the rate, with "/" it is local
												// times the rate, both rounded half up to 2 places.
												// A debit of 100 at rate 6.5 with "*" gives 15.38;
												// at rate 0.15 with "/" it gives 15.00. Zero
												// amounts, a zero rate under "*", or another
												// operator keep the queried foreign amounts.
												if (doWJChange.equals("*")) {
													if (vouLidebtMap.compareTo(zero) != 0 && iCurRate.compareTo(zero) != 0) {
														vouLidebtfMap = vouLidebtMap.divide(iCurRate, cHasQuantity, BigDecimal.ROUND_HALF_UP);
													}
													if (vouLicreditMap.compareTo(zero) != 0 && iCurRate.compareTo(zero) != 0) {
														vouLicreditfMap = vouLicreditMap.divide(iCurRate, cHasQuantity, BigDecimal.ROUND_HALF_UP);
													}
													
												} else if (doWJChange.equals("/")) {
													//本位币改外币用乘法
													if (vouLidebtMap.compareTo(zero) != 0) {
														vouLidebtfMap = vouLidebtMap.multiply(iCurRate).setScale(cHasQuantity, BigDecimal.ROUND_HALF_UP);
													}
													if (vouLicreditMap.compareTo(zero) != 0) {
														vouLicreditfMap = vouLicreditMap.multiply(iCurRate).setScale(cHasQuantity, BigDecimal.ROUND_HALF_UP);
													}
												}
											}
										}
									// Local amounts are copied unchanged from the summed row; only
									// the foreign amounts can differ per derived code.
									linepMap.put("debt", vouLidebtMap);
									linepMap.put("credit", vouLicreditMap);
									linepMap.put("debtf", vouLidebtfMap);
									linepMap.put("creditf", vouLicreditfMap);
									linepMap.put("cunit",unitname);	
									reportResultList.add(linepMap);
									//还原为查询出的外币金额
									vouLidebtfMap=vouLidebtfMap2;
									vouLicreditfMap=vouLicreditfMap2;
								}
							
								}
						}
				}
			}

			// 按科目代码合并金额
			Map reportResultMap = new HashMap();
			// Rows are merged by cCode: the presence test turns any stored map into non-empty
			// text, and a repeated code adds the four amounts of the stored map and the current
			// map into the current map, which replaces the stored one. Isull turns missing amounts
			// into "0" so BigDecimal parsing works, e.g. debt 100 followed by null sums to 100.
			if (reportResultList != null && reportResultList.size() > 0) {
				for (Iterator iterator = reportResultList.iterator(); iterator.hasNext();) {
					Map lineMap = (Map) iterator.next();
					String lineCode = IsNull(lineMap.get("cCode"));
					if (!IsNull(reportResultMap.get(lineCode)).equals("")) {
						BigDecimal sumDebt = new BigDecimal(Isull(((Map) reportResultMap.get(lineCode)).get("debt")))
								.add(new BigDecimal(Isull(lineMap.get("debt"))));
						BigDecimal sumCredit = new BigDecimal(Isull(((Map) reportResultMap.get(lineCode)).get("credit")))
								.add(new BigDecimal(Isull(lineMap.get("credit"))));
						BigDecimal sumDebtF = new BigDecimal(Isull(((Map) reportResultMap.get(lineCode)).get("debtf")))
								.add(new BigDecimal(Isull(lineMap.get("debtf"))));
						BigDecimal sumCreditF = new BigDecimal(Isull(((Map) reportResultMap.get(lineCode)).get("creditf")))
								.add(new BigDecimal(Isull(lineMap.get("creditf"))));
						lineMap.put("debt", sumDebt);
						lineMap.put("credit", sumCredit);
						lineMap.put("debtf", sumDebtF);
						lineMap.put("creditf", sumCreditF);
						reportResultMap.put(lineCode, lineMap);
						continue;
					}
					reportResultMap.put(lineCode, lineMap);
				}
			}
			
			// Keys sort in natural String order, character by character, so "1002" comes before
			// "101".
			Object[] keyTemp = reportResultMap.keySet().toArray();
			Arrays.sort(keyTemp);

			List reportList = new ArrayList();
			for (int i = 0; i < keyTemp.length; i++)
				reportList.add((Map) reportResultMap.get(keyTemp[i]));
			
			// Besides the grid, the user name, the account set name and every filter value are
			// written back to their widgets.
			form.updateWidgetValue("reportGrid", reportList, bus);
			form.updateWidgetValue("author", accountVoucherName, bus);
			form.updateWidgetValue("company", accname, bus);
			form.updateWidgetValue("ymparam", writedate, bus);
			form.updateWidgetValue("rangparam", rangparam, bus);
			form.updateWidgetValue("dateparam", dateparam, bus);
			form.updateWidgetValue("cardparam", cardparam, bus);
			form.updateWidgetValue("catagoryparam", card, bus);
			form.updateWidgetValue("cguidList",cguidList, bus);
			
			// onFormCreate runs after the widgets are filled and recounts the status-1 vouchers,
			// so a submit that finds none ends with ex016.
			onFormCreate(form, bus);			
	}	
	
	/**
	 * 初始化方法
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		DbSvr db = DbSvr.getDbService(null);// 获取主页数据源
		// Both counts use the same period, type and range filters and differ only in status:
		// getTempSql selects istatus=1, getTempSql2 istatus=2.
		StringBuffer sql = new StringBuffer(
				"select count(cGUID) as vouchercount from GL_Voucher ").append(
				getTempSql(bus));

		StringBuffer sql_ = new StringBuffer(
				"select count(cGUID) as vouchercount from GL_Voucher ").append(
				getTempSql2(bus));

		Eso eso = new Eso(sql.toString(), null);
		Eso eso_ = new Eso(sql_.toString(), null);

		int validVouCount = 0; // 符合条件的凭证（状态为1）
		int realVouCount = 0; // 状态为2的凭证
		

		validVouCount = db.exeEsoForNumber(eso).intValue();
		realVouCount = db.exeEsoForNumber(eso_).intValue();
		
		// A zero status-1 count throws ex016 before vouchercount is set.
		if(validVouCount==0){
			throw new CodeException("ex016",new String[] {});
		}

		form.updateWidgetValue("vouchercount", validVouCount, bus);
	
	}
	
	/**
	 * 获取制表日期
	 * 
	 * @param db,bus
	 * @return
	 */
	public String getVouDate(DbSvr db, DataMsgBus bus) {
		// Returns the latest dTranDate among the filtered vouchers as text, or "" when nothing
		// matches or the result reads "null"; doSubmitAction passes it to getCurMap as the rate
		// date.
		StringBuffer sql = new StringBuffer();
		sql.append("select Max(dTranDate)  dTranDate from GL_Voucher ")
				.append(this.getTempSql(bus));

		return IsNull(db.getStringResult(sql.toString(), new Object[] {}));
	}

	

	/**
	 * 过账方法获取条件
	 */
	public String getTempSql(DataMsgBus bus) {
		String writedate = (String) bus.getValue("ymparam");
		String rangparam = IsNull((String) bus.getValue("rangparam"));
		String dateparam = IsNull((String) bus.getValue("dateparam"));
		String cardparam = IsNull((String) bus.getValue("cardparam"));
		String card = IsNull((String) bus.getValue("catagoryparam"));
		// Year and month are parsed as integers, so numbers rather than raw text are appended,
		// e.g. month "07" is written as 7; non-numeric text throws NumberFormatException.
		String year = String.valueOf(Integer.parseInt(writedate.substring(0,
				writedate.indexOf('.')).trim()));
		int month = Integer.parseInt(writedate
				.substring(writedate.indexOf('.') + 1));
		StringBuffer MainBuffer = null;
		MainBuffer = new StringBuffer();

		String card1 = "";
		String card2 = "";

		// An empty rangparam means "1", adding nothing beyond period, type and status; "2" adds
		// dVouDate before dateparam; "3" filters by voucher code.
		if (rangparam.equals("")) {
			rangparam = "1";
		}

		if (rangparam.equals("2")) { // 加一个时间限制
			MainBuffer.append(" " + "and dVouDate<'" + quoteText(dateparam) + "'" + "");
		} else if (rangparam.equals("3")) { // 加入凭证限制
			// 针对指定的多个凭证进行限制
			String cardParam = cardparam;
			// Full-width commas become ASCII first. A comma after the first character builds an IN
			// list: each code is escaped and followed by "','", then the last two characters are
			// cut, so "1,3" gives ('1','3'). Input with neither comma nor dash is an exact match.
			cardParam = cardParam.replaceAll("，", ",");
			if (cardParam.indexOf(",") > 0) {
				StringBuilder sb = new StringBuilder();
				String[] cards = cardParam.split(",");
				if (cards != null && cards.length > 0) {
					for (int i = 0; i < cards.length; i++) {
						sb.append(quoteText(cards[i])).append("','");
					}
					MainBuffer.append(" and cCode in ('").append(
							sb.substring(0, sb.length() - 2)).append(") ");
				} else
					throw new BusinessException("凭证号不符合要求，请重新输入！");
			} else if (cardParam.indexOf("-") < 0 && cardParam.indexOf("—") < 0)
				MainBuffer.append(" and cCode='").append(quoteText(cardParam)).append("'");
			else {
				// A range may use ASCII '-' or the em dash; if both occur, the em-dash split runs
				// last and wins. Both ends pass through toNumberText, so they are written unquoted
				// and compared as numbers, and non-numeric ends throw NumberFormatException.
				if (cardParam.indexOf("-") >= 0) {
					card1 = cardParam.substring(0, cardParam.indexOf("-"));
					card2 = cardParam.substring(cardParam.indexOf("-") + 1);
				}

				if (cardParam.indexOf("—") >= 0) {
					card1 = cardParam.substring(0, cardParam.indexOf("—"));
					card2 = cardParam.substring(cardParam.indexOf("—") + 1);
				}

				MainBuffer.append(" " + "and cCode>=").append(toNumberText(card1)).append(
						" and cCode<=").append(toNumberText(card2));
			}
		}
		StringBuffer sql = new StringBuffer();
		// The clause begins with "where" and holds period, voucher types, dPostDate is null and
		// istatus=1, then the range condition; callers put their select in front. card loses its
		// last three characters before quoteList, so "A','B','" ends up as ('A','B').
		sql.append("where iYear=").append(year).append(" and iMonth=").append(
				month).append(" and cVouTypeGUID in ('").append(
				quoteList(card.substring(0, card.length() - 3))).append(
				"') and dPostDate  is  null and istatus=1 ").append(
				MainBuffer.toString());

		return sql.toString();
	}

	/*
	 * 与getTempSql相同的过滤条件，但取状态为2的未过账凭证
	 */
	public String getTempSql2(DataMsgBus bus) {
		// Unlike getTempSql, the period passes through IsNull here, so a missing period becomes ""
		// and then fails on substring.
		String writedate = IsNull((String) bus.getValue("ymparam"));
		String rangparam = IsNull((String) bus.getValue("rangparam"));
		String dateparam = IsNull((String) bus.getValue("dateparam"));
		String cardparam = IsNull((String) bus.getValue("cardparam"));
		String card = IsNull((String) bus.getValue("catagoryparam"));
		String year = String.valueOf(Integer.parseInt(writedate.substring(0,
				writedate.indexOf('.')).trim()));
		int month = Integer.parseInt(writedate
				.substring(writedate.indexOf('.') + 1));
		StringBuffer MainBuffer = null;
		MainBuffer = new StringBuffer();

		String card1 = "";
		String card2 = "";

		if (rangparam.equals("")) {
			rangparam = "1";
		}

		if (rangparam.equals("2")) { // 加一个时间限制
			MainBuffer.append(" " + "and dVouDate<'" + quoteText(dateparam) + "'"
					+ "");
		} else if (rangparam.equals("3")) { // 加入凭证限制
			// 针对指定的多个凭证进行限制
			String cardParam = cardparam.replaceAll("，", ",");
			if (cardParam.indexOf(",") > 0) {
				StringBuilder sb = new StringBuilder();
				String[] cards = cardParam.split(",");
				if (cards != null && cards.length > 0) {
					for (int i = 0; i < cards.length; i++) {
						sb.append(quoteText(cards[i])).append("','");
					}
					MainBuffer.append(" and cCode in ('").append(
							sb.substring(0, sb.length() - 2)).append(") ");
				} else
					throw new BusinessException("凭证号不符合要求，请重新输入！");
			} else if (cardParam.indexOf("-") < 0 && cardParam.indexOf("—") < 0)
				MainBuffer.append(" and cCode='").append(quoteText(cardParam)).append("'");
			else {
				if (cardParam.indexOf("-") >= 0) {
					card1 = cardParam.substring(0, cardParam.indexOf("-"));
					card2 = cardParam.substring(cardParam.indexOf("-") + 1);
				}

				if (cardParam.indexOf("—") >= 0) {
					card1 = cardParam.substring(0, cardParam.indexOf("—"));
					card2 = cardParam.substring(cardParam.indexOf("—") + 1);
				}
				MainBuffer.append(" " + "and cCode>=").append(toNumberText(card1)).append(
						" and cCode<=").append(toNumberText(card2));
			}
		}

		StringBuffer sql = new StringBuffer();
		sql.append("where iYear=").append(year).append(" and iMonth=").append(
				month).append(" and cVouTypeGUID in ('").append(
				quoteList(card.substring(0, card.length() - 3))).append(
				"') and dPostDate is   null and istatus=2").append(
				MainBuffer.toString());

		return sql.toString();
	}

	public void setValue(String key, String value) {
	}

	/**
	 * 字符串常量中的单引号转义
	 */
	private String quoteText(String s) {
		// Doubles each single quote so the value stays one SQL string literal, e.g. O'K becomes
		// O''K.
		return s.replace("'", "''");
	}

	/**
	 * 以','分隔的凭证类别列表，逐项转义
	 */
	private String quoteList(String list) {
		// Splits on the "','" separator keeping empty items (limit -1), escapes each item and
		// rejoins with the same separator, so A','B'C becomes A','B''C.
		String[] items = list.split("','", -1);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				b.append("','");
			b.append(quoteText(items[i]));
		}
		return b.toString();
	}

	/**
	 * 凭证号范围按数值比较
	 */
	private String toNumberText(String s) {
		// Parses the trimmed text as a BigDecimal and prints it without exponent, so " 007 "
		// becomes 7; non-numeric text throws NumberFormatException.
		return new BigDecimal(s.trim()).toPlainString();
	}

	/**
	 * 空值保护
	 * 
	 * @param o
	 * @return
	 */
	private String IsNull(Object o) {
		// Returns "" for null or for text that trims to "null" in any case; any other value keeps
		// its untrimmed toString.
		if (o == null)
			return "";
		else if (o.toString().trim().equalsIgnoreCase("null"))
			return "";
		else
			return o.toString();
	}

	/**
	 * 空值返回"0"，否则返回去掉首尾空格的字符串
	 * 
	 * @param o
	 * @return
	 */
	private String Isull(Object o){
		// Handles null the same way as IsNull but yields "0" and trims, so the result can go
		// straight into new BigDecimal in the merge step.
		if(o==null){
			return "0";
		 }else if(o.toString().trim().equalsIgnoreCase("null"))
			return "0";
		else
			return o.toString().trim();
	}


}
