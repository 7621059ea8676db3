/*
 * Builds the month-end cost-transfer voucher that moves stock balances into the cost account.
 * Opening or submitting the form runs doSubmitAction, which checks that the general ledger is set
 * up. It then takes the accounts and mode either from the saved transfer definition (pldetail=1)
 * or from the form fields, saves those settings, checks the user's voucher rights and walks every
 * store-account leaf. For each leaf, genVouLine (plain accounts) or genVouLineAssist (auxiliary
 * accounts) appends debit-cost and credit-store line pairs to the shared voucherLines list,
 * advances the shared num counter, and adds one summary row per transfer to list. A run can stop
 * early with a browser confirm that resubmits with con=1 or noask=1. Otherwise forwardVoucher puts
 * the voucher in the session and opens it, and in detail mode the rows also fill the grid.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.core.SqlPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 期末结转月成本，生成转账凭证
 */
public class PlmonthGenVoucherPlugin extends SqlPlugin implements
		SubmitListener, FormCreateListener {

	/**
	 * Left empty; every input of this plugin is read from the DataMsgBus inside doSubmitAction.
	 */
	@Override
	public void setValue(String field, String value) {

	}

	@Override
	public void onFormCreate(AbstractForm form, DataMsgBus bus) {
		// Opening the form runs the whole generation at once, so a form opened with pldetail=1
		// fills its grid with no separate submit.
		this.doSubmitAction(form, bus);
	}

	/**
	 * Each stop (missing setup, denied rights, a pending confirm, nothing to transfer) sends a JS
	 * command and returns before forwardVoucher, so no voucher is opened on those paths. The
	 * checks run in a fixed order: ledger set-up, voucher words, rights, quantity prompts, then
	 * line building.
	 */
	@Override
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		// 检查总账系统是否初始化
		DbSvr db = DbSvr.getDbService(null);
		// The ledger must be initialised for the GL system code. If not, the user is alerted and
		// the tab is closed, and nothing else runs.
		String key = "finance_gl_autotrans.14";
		if (!db.isExist(key, new Object[] { Constants.STR_SYSCODE_GL })) {
			String msg = "alert('请先将总账系统初始化！');top.mainUI.closeTab(window.name);";
			JsCommand jsCommand = new JsCommand();
			jsCommand.addCommandSentence(msg);
			form.sendCommand(jsCommand);
			return;
		}
		// 检查凭证字是否设置
		if (!db.isExist("finance_gl_autotrans.00", new Object[0])) {
			// Same stop as above when no voucher word is configured; the query takes no
			// parameters.
			String msg = "alert('凭证字不能为空，请先设置基础数据中的凭证字！');top.mainUI.closeTab(window.name);";
			JsCommand jsCommand = new JsCommand();
			jsCommand.addCommandSentence(msg);
			form.sendCommand(jsCommand);
			return;
		}

		// 获取系统参数信息
		String StrCurrDecLen = Prefer.get("GL_Param_CurrDecLen");
		// Quantity and price scales are read the same way as the amount scale. Each falls back to
		// "2" when the preference is absent, and a non-numeric value makes Integer.parseInt throw.
		String StrQtyDecLen = Prefer.get("GL_Param_QtyDecLen");
		String StrPriceDecLen = Prefer.get("GL_Param_PriceDecLen");

		// NumCurrDecLen, NumQtyDecLen and NumPriceDecLen become the money, qty and price scales in
		// genVouLine and genVouLineAssist. All rounding there is HALF_UP to these scales.
		StrCurrDecLen = (StrCurrDecLen != null) ? StrCurrDecLen : "2";
		int NumCurrDecLen = Integer.parseInt(StrCurrDecLen); // 系统参数-小数位数,金额位数

		StrQtyDecLen = (StrQtyDecLen != null) ? StrQtyDecLen : "2";
		int NumQtyDecLen = Integer.parseInt(StrQtyDecLen); // 系统参数-小数位数.数量

		StrPriceDecLen = (StrPriceDecLen != null) ? StrPriceDecLen : "2";
		int NumPriceDecLen = Integer.parseInt(StrPriceDecLen); // 系统参数-小数位数,单价

		String StrVouType = "";
		String StrStoreAcct = "";
		String StrProfitAcct = "";
		String StrCostAcct = "";
		String StrPlss = "";
		String StrRadio1 = "";
		String StrRadio2 = "";
		String StrPlst = "";
		// False unless a saved definition or the check_plmonth field turns it on. It is passed to
		// every balance query and to plmonthSave.
		boolean plmonth = false;
		String StrYearMonth = "";

		// Provisional only: both branches below replace this value before it is split.
		StrYearMonth = bus.getString("yearmonth");

		// 由“明细设置”进入
		String pldetail = IsNull(bus.getString("pldetail"));
		
		// Sole parameter of the saved month-cost definition lookup; strItem is null when no row
		// matches.
		String strJzlx="40";
		String voucherInfo = "";
		Map strItem = db.queryFirstRow(
				"finance_gl_autotrans_plmonth.queryTransferVoucherMonthCost",
				new Object[] { strJzlx });

		// Detail mode needs both pldetail=1 and a saved row. With pldetail=1 and no row, the
		// form-field branch runs instead, while later pldetail checks still treat the run as
		// detail. In detail mode the three accounts come from AcctUtil.getCodeBySpecFlag, not from
		// the saved row.
		if (pldetail.equals("1") && strItem != null) {
			Map map = AcctUtil.getCodeBySpecFlag(db);
			StrStoreAcct = IsNull(map.get("storeacct"));
			StrProfitAcct = IsNull(map.get("profitacct"));
			StrCostAcct = IsNull(map.get("costacct"));

			if (strItem != null) {
				voucherInfo = AcctUtil.IsNull(strItem.get("cDefine"));
				// The voucher type comes from the saved row. If cDefine is empty, both radios stay
				// "" and no line is built, which ends in the zero-amount alert.
				StrVouType = AcctUtil.IsNull(strItem.get("cVouTypeGUID"));
			}

			if (!voucherInfo.equals("")) {
				// cDefine is comma separated. If the second element is "sale" it selects sale
				// mode; any other second element becomes radio2. A single element means sale mode.
				// The first true/false after the radios sets plmonth, true when absent. For example
				// "a,store,false" gives radio2 "store" and plmonth false; the first element is not
				// read.
				String[] voucherInfoArry = voucherInfo.split(",");
				if (voucherInfoArry.length > 1) {

					if (voucherInfoArry[1].equals("sale")) {
						StrRadio1 = voucherInfoArry[1];
						StrRadio2 = "";
					} else {
						StrRadio1 = "";
						StrRadio2 = voucherInfoArry[1];
					}

				} else {
					StrRadio1 = "sale";
					StrRadio2 = "";
				}
				String bln = "true";
				// The scan begins at index 1, the radio element itself. So "a,false" sets radio2
				// to "false" and also sets plmonth false.
				int k = 1;
				while (k < voucherInfoArry.length && !voucherInfoArry[k].matches("true|false"))
					k++;
				if (k < voucherInfoArry.length)
					bln = voucherInfoArry[k] + "";
				// Boolean.valueOf is true only for "true" in any letter case, so "false" turns
				// plmonth off.
				plmonth = Boolean.valueOf(bln);
			}

			// In detail mode the period is queried for the GL system code, not taken from the bus.
			// An empty result fails the split check below.
			StrYearMonth = AcctUtil.IsNull(db.queryForString(
					"finance_gl_autotrans.002", new Object[] { Constants.STR_SYSCODE_GL }));
		} else {
			// Form mode reads everything from the bus. check_plss and check_plst are set only
			// here, so in detail mode they stay "" when saved and when passed on.
			StrVouType = IsNull(bus.getString("vouchtype"));
			StrStoreAcct = IsNull(bus.getString("storeacct"));
			StrProfitAcct = IsNull(bus.getString("profitacct"));
			StrCostAcct = IsNull(bus.getString("costacct"));
			StrPlss = IsNull(bus.getString("check_plss"));
			StrRadio1 = IsNull(bus.getString("radio1"));
			StrRadio2 = IsNull(bus.getString("radio2"));
			StrPlst = IsNull(bus.getString("check_plst"));
			// Only "true" in any letter case turns the flag on; an absent or blank field gives
			// false.
			plmonth = Boolean.valueOf(IsNull(bus.getString("check_plmonth")));
			StrYearMonth = bus.getString("yearmonth");
		}

		String StrSpace = "";

		String VouYear = "";
		String VouPeriod = "";
		// The period text is split on a literal dot into year and period. A value such as
		// year.period gives two parts, and anything after a second dot is ignored.
		String negperiod[] = StrYearMonth.split("\\.");

		// With no dot, split returns a single element and the run stops with a BusinessException
		// that shows the period text.
		if (negperiod != null && negperiod.length > 1) {
			VouYear = negperiod[0];
			VouPeriod = negperiod[1];

		} else {
			throw new BusinessException("当前期间【" + StrYearMonth + "】不能为空！");
		}

		// The settings are saved before any line is built, so they persist even when the run later
		// stops for rights, a confirm prompt or a zero amount. plmonth is passed as the text
		// "true" or "false".
		new PlmonthSavePlugin().plmonthSave(db, StrVouType, StrStoreAcct, StrProfitAcct,
				StrCostAcct, StrPlss, StrRadio1, StrRadio2, StrPlst, plmonth+"");

		Voucher voucher = new Voucher();
		String strRemark = Constants.STR_TRANDFER_VOUCHER_MONTH;

		voucher.getHeader().setAffix("0"); // 凭证附单据数
		voucher.getHeader().setCashier(StrSpace); // 出纳
		// The maker is stored as id^name of the logged-in user, trimmed.
		voucher.getHeader().setEnter((SecurityService.getId() + "^"
				+ SecurityService.getName()).trim()); // 制单
		voucher.getHeader().setRemark(strRemark);// 摘要
		voucher.getHeader().setType(StrVouType); // 类别guid
		voucher.getHeader().setTrantype("105"); // 业务类型
		voucher.getHeader().setGenTranfVoucher(""); // 转账标志

		voucher.getConfig().setCurcheck("1");

		// The helpers append lines to this list. The voucher is not given lines any other way
		// before forwardVoucher serialises it.
		ArrayList<VoucherLine> voucherLines = voucher.getBody()
				.getVoucherLines();
		// Running line id shared by all leaves. Each helper call returns it raised by two for
		// every pair it adds, so ids run 1, 2, 3... across the whole voucher.
		int num = 0;
		// Timestamp.toString yields yyyy-mm-dd hh:mm:ss.f. The first 10 characters keep only the
		// date, which genVouLineAssist writes as the document and business date of its lines.
		String StrOperDate = new Timestamp(SecurityService
				.getLoginDate().getTime()).toString();
		if (StrOperDate.length() != 0) {
			StrOperDate = StrOperDate.substring(0, 10);
		}

		String StrStore = AcctUtil.getFullCode(StrStoreAcct);
		String StrSale = AcctUtil.getFullCode(StrProfitAcct);
		String StrCost = AcctUtil.getFullCode(StrCostAcct);

		// Each array lists the leaf accounts under a configured account. The loops below take the
		// sale and cost entries at the same index as the store entry, so the three arrays are
		// paired by position, and the sale and cost arrays must be at least as long as the store
		// array.
		String[] strStoreKey = AcctUtil.getAcctGUIDLeafArray(db,
				StrStore);// 总账设置的科目
		String[] strSaleKey = AcctUtil.getAcctGUIDLeafArray(db,
				StrSale);// 总账设置的科目
		String[] strCostKey = AcctUtil.getAcctGUIDLeafArray(db,
				StrCost);// 总账设置的科目

		// Data rights are checked for the store and sale leaves only; the cost leaves are not
		// checked. A non-blank result names the leaves the user cannot use in this year and
		// period.
		String msgStore = AcctUtil.checkAcctVoucherDataRight(db,
				SecurityService.getId(), strStoreKey, VouYear, VouPeriod);
		String msgSale = AcctUtil.checkAcctVoucherDataRight(db,
				SecurityService.getId(), strSaleKey, VouYear, VouPeriod);
		// When both checks fail, one combined message names both sets. Either failure alone ends
		// the run with no voucher.
		if (StringUtil.isNotBlank(msgStore)) {
			if (StringUtil.isNotBlank(msgSale)) {
				AcctUtil.sendMessageByAction(bus, "您没有凭证" + msgStore + ","
						+ msgSale + "的权限，不允许对应结转");
			} else {
				AcctUtil.sendMessageByAction(bus, "您没有凭证" + msgStore
						+ "的权限，不允许对应结转");
			}
			return;
		} else {
			if (StringUtil.isNotBlank(msgSale)) {
				AcctUtil.sendMessageByAction(bus, "您没有凭证" + msgSale
						+ "的权限，不允许对应结转");
				return;
			}
		}

		ArrayList<Map> list = new ArrayList<Map>();

		Map map;
		Map map1;

		// Code, name and unit for every leaf, looked up by the same leaf keys passed to the
		// helpers as cAcc and cStoreAcct. The map also carries the noask marker key, which only
		// its presence signals.
		Map<String, Map> account = AcctUtil.getPlMonthAccount(db,
				StrStore, StrSale, StrCost);

		// Sale mode costs only the quantity sold, at the stock average price. Store mode, below,
		// transfers the whole stock balance. Any other radio value builds no line.
		if (StrRadio1.equals("sale")) {
			int anum = strStoreKey.length;
			String temp = null;
			String tempCode = null;
			String tempfuzhu = null;

			if (strStoreKey != null && anum > 0) {
				int i = 0;

				for (i = 0; i < anum; i++) {
					// Per store leaf, codename and the fuzhu flag decide the path. "n" takes the
					// plain path; anything else, or an empty lookup, takes the auxiliary path.
					map = AcctUtil.getCodeNameFuzhu(db, strStoreKey[i]);
					if (map != null && !map.isEmpty()) {
						tempCode = IsNull(map.get("codename"));
						tempfuzhu = IsNull(map.get("fuzhu"));
					}
					if (map != null && "n".equals(tempfuzhu)) { // 非辅助核算
						// 获得销售和库存的数据
						map1 = AcctUtil.getQmNumCredit(db, strSaleKey[i],
								VouYear, VouPeriod, plmonth);
						map = AcctUtil.getQm(db, strStoreKey[i], VouYear,
								VouPeriod, plmonth);

						BigDecimal bQMNumber = new BigDecimal(0);
						BigDecimal bCreditNum = new BigDecimal(0);

						// Isnull turns missing values into "0" so the BigDecimal constructor gets
						// a number.
						bCreditNum = new BigDecimal(AcctUtil.Isnull(map1
								.get("creditNum")));
						bQMNumber = new BigDecimal(AcctUtil.Isnull(map
								.get("tempQTY")));

						String cSaleStr = AcctUtil.IsNull(map1.get("cAcctCode"));
						String cStoreStr = AcctUtil.IsNull(map.get("cAcctCode"));

						StringBuffer sb = new StringBuffer();
						sb.delete(0, sb.toString().length());
						sb.append("【").append(cSaleStr).append("】").append(
								"商品销售数量大于库存商品").append("【").append(cStoreStr)
								.append("】").append("数量，您要继续吗？");

						// Form mode only: if the quantity sold exceeds the stock quantity and con
						// is not yet 1, the user is asked to confirm. Confirming resubmits with
						// con=1, which passes this check on the next run. Because of the return,
						// only the first offending leaf is reported. For example, 15 sold against
						// 12 in stock asks, while 12 against 12 does not.
						if (!pldetail.equals("1")) {
							if ((bCreditNum.compareTo(bQMNumber) > 0)
									&& !(AcctUtil.IsNull(bus.getString("con"))
											.equals("1"))) {
								String msg = "if(confirm('"
										+ sb.toString()
										+ "')){PT.submit('finance_gl_autotrans_plmonth','genVou',null,'con=1');}; ";
								JsCommand jsCommand = new JsCommand();
								jsCommand.addCommandSentence(msg);
								form.sendCommand(jsCommand);
								return;
							}
						}
						try {
							// A noask field on the bus puts the marker into account. This stops
							// the zero-quantity exception in the helpers' store mode and lets the
							// rerun continue past leaves the user already accepted.
							if (bus.getString("noask") != null) {
								account.put("noask", null);
							}

							num = genVouLine(list, account, voucherLines, num,
									NumCurrDecLen, NumQtyDecLen,
									NumPriceDecLen, strCostKey[i], strStoreKey[i],
									map1, map, temp, tempCode,
									strRemark, StrRadio1, StrPlst);
						} catch (BusinessException e) {
							// The "exception:" prefix is 10 characters, so substring(10) leaves
							// the store account code. The confirm text reports that this account
							// has a zero period-end quantity balance, and confirming reruns with
							// every current setting plus noask=1.
							if (e.getMessage().startsWith("exception:")) {
								StringBuffer stringbuffer = new StringBuffer();

								String message = e.getMessage().substring(10,
										e.getMessage().length());
								stringbuffer.append("if (confirm('").append(
										escapeJs(message)).append("科目期末数量余额为0，是否继续？')){");
								// Detail mode reopens the detail form in a tab with the
								// parameters. Form mode resubmits this form with them. Each value
								// goes through escapeJs because it sits inside a single-quoted JS
								// string; plmonth is a boolean and is appended as is.
								if (pldetail.equals("1")) {
									stringbuffer
											.append("var param = '")
											.append("storeacct=").append(
													escapeJs(StrStoreAcct)).append("&")
											.append("profitacct=").append(
													escapeJs(StrProfitAcct)).append("&")
											.append("costacct=").append(
													escapeJs(StrCostAcct)).append("&")
											.append("radio1=").append(escapeJs(StrRadio1))
											.append("&").append("radio2=")
											.append(escapeJs(StrRadio2)).append("&")
											.append("vouchtype=").append(
													escapeJs(StrVouType)).append("&")
											.append("yearmonth=").append(
													escapeJs(StrYearMonth)).append("&")
											.append("check_plmonth=").append(
													plmonth).append("&")
											.append("check_plss=").append(
													escapeJs(StrPlss)).append("&")
											.append("pldetail=").append(
													escapeJs(pldetail)).append("&").append(
													"noask=1").append("';");
									stringbuffer
											.append(
													"PT.showTabForm('finance_gl_autotrans_plmonth_detail',param,null,'genVou');")
											.append("}");
								} else {
									stringbuffer
											.append("var param = '")
											.append("storeacct=").append(
													escapeJs(StrStoreAcct)).append("&")
											.append("profitacct=").append(
													escapeJs(StrProfitAcct)).append("&")
											.append("costacct=").append(
													escapeJs(StrCostAcct)).append("&")
											.append("radio1=").append(escapeJs(StrRadio1))
											.append("&").append("radio2=")
											.append(escapeJs(StrRadio2)).append("&")
											.append("vouchtype=").append(
													escapeJs(StrVouType)).append("&")
											.append("yearmonth=").append(
													escapeJs(StrYearMonth)).append("&")
											.append("check_plmonth=").append(
													plmonth).append("&")
											.append("check_plss=").append(
													escapeJs(StrPlss)).append("&")
											.append("pldetail=").append(
													escapeJs(pldetail)).append("&").append(
													"noask=1").append("';");
									stringbuffer
											.append(
													"PT.submit('finance_gl_autotrans_plmonth','genVou',null,param);")
											.append("}");
								}

								form.executeJs(stringbuffer.toString());
								return;
							} else {
								// Any other BusinessException is passed on to the caller
								// unchanged.
								throw e;
							}
						}

					} else {// 辅助核算

						// 获得销售和库存的辅助核算数据
						List msales = AcctUtil.getQmNumAmtAssist(db, strSaleKey[i],
								VouYear, VouPeriod, plmonth);
						List mstores = AcctUtil.getQmNumAmtAssist(db, strStoreKey[i],
								VouYear, VouPeriod, plmonth);
						//
						BigDecimal bTempAMT1 = new BigDecimal(0);
						BigDecimal bTempAMTCount = new BigDecimal(0);

						// 判断辅助是否一致
						if (msales != null && msales.size() > 0
								&& mstores != null && mstores.size() > 0) {

							Map m = null; // for循环用
							Map n = null; // for循环用
							String cSaleStr = "";
							String cStoreStr = "";
							int issuccess = 0;
							StringBuffer sb = new StringBuffer();

							// Every sale row is compared with every store row. A pair matches only
							// when all 19 auxiliary GUID fields are equal, with missing and "null"
							// values both read as "".
							for (Object o1 : msales) {
								m = (Map) o1;
								for (Object o2 : mstores) {
									n = (Map) o2;

									String auxiliary_cCustGUID = IsNull(m
											.get("auxiliary_cCustGUID"));

									String yauxiliary_cCustGUID = IsNull((String) n
											.get("auxiliary_cCustGUID"));
									String auxiliary_cDeptGUID = IsNull(m
											.get("auxiliary_cDeptGUID"));
									String yauxiliary_cDeptGUID = IsNull((String) n
											.get("auxiliary_cDeptGUID"));
									String auxiliary_cEmpGUID = IsNull(m
											.get("auxiliary_cEmpGUID"));
									String yauxiliary_cEmpGUID = IsNull((String) n
											.get("auxiliary_cEmpGUID"));
									String auxiliary_cSupGUID = IsNull(m
											.get("auxiliary_cSupGUID"));
									String yauxiliary_cSupGUID = IsNull((String) n
											.get("auxiliary_cSupGUID"));
									String auxiliary_cAccItemGUID1 = IsNull(m
											.get("auxiliary_cAccItemGUID1"));
									String yauxiliary_cAccItemGUID1 = IsNull((String) n
											.get("auxiliary_cAccItemGUID1"));
									String auxiliary_cAccItemGUID2 = IsNull(m
											.get("auxiliary_cAccItemGUID2"));
									String yauxiliary_cAccItemGUID2 = IsNull((String) n
											.get("auxiliary_cAccItemGUID2"));
									String auxiliary_cAccItemGUID3 = IsNull(m
											.get("auxiliary_cAccItemGUID3"));
									String yauxiliary_cAccItemGUID3 = IsNull((String) n
											.get("auxiliary_cAccItemGUID3"));
									String auxiliary_cAccItemGUID4 = IsNull(m
											.get("auxiliary_cAccItemGUID4"));
									String yauxiliary_cAccItemGUID4 = IsNull((String) n
											.get("auxiliary_cAccItemGUID4"));
									String auxiliary_cAccItemGUID5 = IsNull(m
											.get("auxiliary_cAccItemGUID5"));
									String yauxiliary_cAccItemGUID5 = IsNull((String) n
											.get("auxiliary_cAccItemGUID5"));
									String auxiliary_cAccItemGUID6 = IsNull(m
											.get("auxiliary_cAccItemGUID6"));
									String yauxiliary_cAccItemGUID6 = IsNull((String) n
											.get("auxiliary_cAccItemGUID6"));
									String auxiliary_cAccItemGUID7 = IsNull(m
											.get("auxiliary_cAccItemGUID7"));
									String yauxiliary_cAccItemGUID7 = IsNull((String) n
											.get("auxiliary_cAccItemGUID7"));
									String auxiliary_cAccItemGUID8 = IsNull(m
											.get("auxiliary_cAccItemGUID8"));
									String yauxiliary_cAccItemGUID8 = IsNull((String) n
											.get("auxiliary_cAccItemGUID8"));
									String auxiliary_cAccItemGUID9 = IsNull(m
											.get("auxiliary_cAccItemGUID9"));
									String yauxiliary_cAccItemGUID9 = IsNull((String) n
											.get("auxiliary_cAccItemGUID9"));
									String auxiliary_cAccItemGUID10 = IsNull(m
											.get("auxiliary_cAccItemGUID10"));
									String yauxiliary_cAccItemGUID10 = IsNull((String) n
											.get("auxiliary_cAccItemGUID10"));
									String auxiliary_cMateGUID = IsNull(m
											.get("auxiliary_cMateGUID"));
									String yauxiliary_cMateGUID = IsNull((String) n
											.get("auxiliary_cMateGUID"));
									String auxiliary_cStorGUID = IsNull(m
											.get("auxiliary_cStorGUID"));
									String yauxiliary_cStorGUID = IsNull((String) n
											.get("auxiliary_cStorGUID"));
									String auxiliary_CRevenueGUID = IsNull(m
											.get("auxiliary_CRevenueGUID"));
									String yauxiliary_CRevenueGUID = IsNull((String) n
											.get("auxiliary_CRevenueGUID"));
									String auxiliary_CFuntionOutGUID = IsNull(m
											.get("auxiliary_CFuntionOutGUID"));
									String yauxiliary_CFuntionOutGUID = IsNull((String) n
											.get("auxiliary_CFuntionOutGUID"));
									String auxiliary_CEcomomicOutGUID = IsNull(m
											.get("auxiliary_CEcomomicOutGUID"));
									String yauxiliary_CEcomomicOutGUID = IsNull((String) n
											.get("auxiliary_CEcomomicOutGUID"));

									if (auxiliary_cCustGUID
											.equals(yauxiliary_cCustGUID)
											&& auxiliary_cDeptGUID
													.equals(yauxiliary_cDeptGUID)
											&& auxiliary_cEmpGUID
													.equals(yauxiliary_cEmpGUID)
											&& auxiliary_cSupGUID
													.equals(yauxiliary_cSupGUID)
											&& auxiliary_cAccItemGUID1
													.equals(yauxiliary_cAccItemGUID1)
											&& auxiliary_cAccItemGUID2
													.equals(yauxiliary_cAccItemGUID2)
											&& auxiliary_cAccItemGUID3
													.equals(yauxiliary_cAccItemGUID3)
											&& auxiliary_cAccItemGUID4
													.equals(yauxiliary_cAccItemGUID4)
											&& auxiliary_cAccItemGUID5
													.equals(yauxiliary_cAccItemGUID5)
											&& auxiliary_cAccItemGUID6
													.equals(yauxiliary_cAccItemGUID6)
											&& auxiliary_cAccItemGUID7
													.equals(yauxiliary_cAccItemGUID7)
											&& auxiliary_cAccItemGUID8
													.equals(yauxiliary_cAccItemGUID8)
											&& auxiliary_cAccItemGUID9
													.equals(yauxiliary_cAccItemGUID9)
											&& auxiliary_cAccItemGUID10
													.equals(yauxiliary_cAccItemGUID10)
											&& auxiliary_cMateGUID
													.equals(yauxiliary_cMateGUID)
											&& auxiliary_cStorGUID
													.equals(yauxiliary_cStorGUID)
											&& auxiliary_CRevenueGUID
													.equals(yauxiliary_CRevenueGUID)
											&& auxiliary_CFuntionOutGUID
													.equals(yauxiliary_CFuntionOutGUID)
											&& auxiliary_CEcomomicOutGUID
													.equals(yauxiliary_CEcomomicOutGUID)) {

										BigDecimal sMQmNumber = new BigDecimal(
												Isnull(m.get("creditNum")));
										BigDecimal yMQmNumber = new BigDecimal(
												Isnull(n.get("QmNum")));

										cSaleStr = AcctUtil.IsNull(m
												.get("cAcctCode"));
										cStoreStr = AcctUtil.IsNull(n
												.get("cAcctCode"));

										// The first matching pair whose sold quantity exceeds the
										// store quantity sets issuccess. The break leaves the
										// inner loop, and the check after it leaves the outer
										// loop.
										if (sMQmNumber.compareTo(yMQmNumber) > 0) {
											issuccess = 1;
											break;
										}

									}

								}
								if (issuccess == 1) {
									break;
								}
							}

							// The same confirm-and-resubmit with con=1 as on the plain path, shown
							// only in form mode.
							if (!pldetail.equals("1")) {
								if (issuccess == 1
										&& !(AcctUtil.IsNull(bus
												.getString("con")).equals("1"))) {
									sb.delete(0, sb.toString().length());
									sb.append("【").append(cSaleStr).append("】")
											.append("商品销售数量大于库存商品").append(
													"【").append(cStoreStr)
											.append("】").append("数量，您要继续吗？");
									String msg = "if(confirm('"
											+ sb.toString()
											+ "')){PT.submit('finance_gl_autotrans_plmonth','genVou',null,'con=1');}; ";
									JsCommand jsCommand = new JsCommand();
									jsCommand.addCommandSentence(msg);
									form.sendCommand(jsCommand);
									return;
								}
							}

						}
						// No handler is needed here, because genVouLineAssist throws its
						// zero-quantity exception only when it is given store.
						num = genVouLineAssist(list, account, voucherLines, num, NumCurrDecLen,
								NumQtyDecLen, NumPriceDecLen, strCostKey[i],
								strStoreKey[i], strRemark, StrOperDate,
								msales, mstores, StrRadio1, StrPlst);
					}

					// Clearing the flags stops the next leaf from inheriting this leaf's fuzhu
					// value when its own lookup comes back empty.
					temp = null;
					tempCode = null;
					tempfuzhu = null;

				}
			}
		} else if (StrRadio2.equals("store")) {
			// Store mode never compares sales with stock before building lines. Its only prompt is
			// the zero-quantity one raised inside the helpers.
			int inum = strStoreKey.length;
			String tempCode = null;
			String tempfuzhu = null;

			if (strStoreKey != null && inum > 0) {
				int i = 0;

				for (i = 0; i < inum; i++) {
					map1 = AcctUtil.getCodeNameFuzhu(db, strStoreKey[i]);
					if (map1 != null && !map1.isEmpty()) {
						tempCode = IsNull(map1.get("codename"));
						tempfuzhu = IsNull(map1.get("fuzhu"));
					}
					// As in sale mode, only fuzhu "n" takes the plain path; a null flag falls to
					// the auxiliary branch.
					if ("n".equals(tempfuzhu)) {// 非辅助核算

						// 获得销售和库存的数据
						map = AcctUtil.getQmNumCredit(db, strSaleKey[i], VouYear,
								VouPeriod, plmonth);

						// saleCode is the sale leaf's codename, passed on as cCode.
						String saleCode = IsNull(AcctUtil.getCodeNameFuzhu(db,
								strSaleKey[i]).get("codename"));
						// map1 is reused for the store balance. The call below passes the sale map
						// first and the store map second, matching genVouLine's map1/map order
						// even though the local names are the reverse of the sale branch.
						map1 = AcctUtil.getQm(db, strStoreKey[i], VouYear,
								VouPeriod, plmonth);
						try {
							if (bus.getString("noask") != null) {
								account.put("noask", null);
							}

							// Passing StrRadio2 ("store") makes genVouLine transfer the full store
							// balance. It may also throw the "exception:" code handled below.
							num = genVouLine(list, account, voucherLines, num,
									NumCurrDecLen, NumQtyDecLen,
									NumPriceDecLen, strCostKey[i], strStoreKey[i],
									map, map1, saleCode, tempCode,
									strRemark, StrRadio2, StrPlst);
						} catch (BusinessException e) {
							// The same zero-quantity confirm as in sale mode; confirming reruns
							// with noask=1.
							if (e.getMessage().startsWith("exception:")) {
								StringBuffer stringbuffer = new StringBuffer();

								String message = e.getMessage().substring(10,
										e.getMessage().length());
								stringbuffer.append("if (confirm('").append(
										escapeJs(message)).append("科目期末数量余额为0，是否继续？')){");
								if (pldetail.equals("1")) {
									stringbuffer
											.append("var param = '")
											.append("storeacct=").append(
													escapeJs(StrStoreAcct)).append("&")
											.append("profitacct=").append(
													escapeJs(StrProfitAcct)).append("&")
											.append("costacct=").append(
													escapeJs(StrCostAcct)).append("&")
											.append("radio1=").append(escapeJs(StrRadio1))
											.append("&").append("radio2=")
											.append(escapeJs(StrRadio2)).append("&")
											.append("vouchtype=").append(
													escapeJs(StrVouType)).append("&")
											.append("yearmonth=").append(
													escapeJs(StrYearMonth)).append("&")
											.append("check_plmonth=").append(
													plmonth).append("&")
											.append("check_plss=").append(
													escapeJs(StrPlss)).append("&")
											.append("pldetail=").append(
													escapeJs(pldetail)).append("&").append(
													"noask=1").append("';");
									stringbuffer
											.append(
													"PT.showTabForm('finance_gl_autotrans_plmonth_detail',param,null,'genVou');")
											.append("}");
								} else {
									stringbuffer
											.append("var param = '")
											.append("storeacct=").append(
													escapeJs(StrStoreAcct)).append("&")
											.append("profitacct=").append(
													escapeJs(StrProfitAcct)).append("&")
											.append("costacct=").append(
													escapeJs(StrCostAcct)).append("&")
											.append("radio1=").append(escapeJs(StrRadio1))
											.append("&").append("radio2=")
											.append(escapeJs(StrRadio2)).append("&")
											.append("vouchtype=").append(
													escapeJs(StrVouType)).append("&")
											.append("yearmonth=").append(
													escapeJs(StrYearMonth)).append("&")
											.append("check_plmonth=").append(
													plmonth).append("&")
											.append("check_plss=").append(
													escapeJs(StrPlss)).append("&")
											.append("pldetail=").append(
													escapeJs(pldetail)).append("&").append(
													"noask=1").append("';");
									stringbuffer
											.append(
													"PT.submit('finance_gl_autotrans_plmonth','genVou',null,param);")
											.append("}");
								}

								form.executeJs(stringbuffer.toString());
								return;
							} else {
								throw e;
							}
						}

					} else { // 辅助核算
						// 获得销售和库存的辅助核算数据
						List c = AcctUtil.getQmNumAmtAssist(db, strSaleKey[i],
								VouYear, VouPeriod, plmonth);
						// c is the sale list and k the store list. In store mode genVouLineAssist
						// walks k and takes the row of c at the same index only for the grid's
						// sales figures.
						List k = AcctUtil.getQmNumAmtAssist(db, strStoreKey[i],
								VouYear, VouPeriod, plmonth);
						try {
							if (bus.getString("noask") != null) {
								account.put("noask", null);
							}

							num = genVouLineAssist(list, account, voucherLines, num,
									NumCurrDecLen, NumQtyDecLen,
									NumPriceDecLen, strCostKey[i],
									strStoreKey[i], strRemark, StrOperDate,
									c, k, StrRadio2, StrPlst);
						} catch (BusinessException e) {
							if (e.getMessage().startsWith("exception:")) {
								StringBuffer stringbuffer = new StringBuffer();

								String message = e.getMessage().substring(10,
										e.getMessage().length());
								stringbuffer.append("if (confirm('").append(
										escapeJs(message)).append("科目期末数量余额为0，是否继续？')){");
								if (pldetail.equals("1")) {
									stringbuffer
											.append("var param = '")
											.append("storeacct=").append(
													escapeJs(StrStoreAcct)).append("&")
											.append("profitacct=").append(
													escapeJs(StrProfitAcct)).append("&")
											.append("costacct=").append(
													escapeJs(StrCostAcct)).append("&")
											.append("radio1=").append(escapeJs(StrRadio1))
											.append("&").append("radio2=")
											.append(escapeJs(StrRadio2)).append("&")
											.append("vouchtype=").append(
													escapeJs(StrVouType)).append("&")
											.append("yearmonth=").append(
													escapeJs(StrYearMonth)).append("&")
											.append("check_plmonth=").append(
													plmonth).append("&")
											.append("check_plss=").append(
													escapeJs(StrPlss)).append("&")
											.append("pldetail=").append(
													escapeJs(pldetail)).append("&").append(
													"noask=1").append("';");
									stringbuffer
											.append(
													"PT.showTabForm('finance_gl_autotrans_plmonth_detail',param,null,'genVou');")
											.append("}");
								} else {
									stringbuffer
											.append("var param = '")
											.append("storeacct=").append(
													escapeJs(StrStoreAcct)).append("&")
											.append("profitacct=").append(
													escapeJs(StrProfitAcct)).append("&")
											.append("costacct=").append(
													escapeJs(StrCostAcct)).append("&")
											.append("radio1=").append(escapeJs(StrRadio1))
											.append("&").append("radio2=")
											.append(escapeJs(StrRadio2)).append("&")
											.append("vouchtype=").append(
													escapeJs(StrVouType)).append("&")
											.append("yearmonth=").append(
													escapeJs(StrYearMonth)).append("&")
											.append("check_plmonth=").append(
													plmonth).append("&")
											.append("check_plss=").append(
													escapeJs(StrPlss)).append("&")
											.append("pldetail=").append(
													escapeJs(pldetail)).append("&").append(
													"noask=1").append("';");
									stringbuffer
											.append(
													"PT.submit('finance_gl_autotrans_plmonth','genVou',null,param);")
											.append("}");
								}

								form.executeJs(stringbuffer.toString());
								return;
							} else {
								throw e;
							}
						}
					}

					tempCode = null;
					tempfuzhu = null;

				}
			}
		}

		// Reached when the radios select nothing, when every leaf had a zero amount or quantity,
		// or when no auxiliary rows matched. Detail mode also closes the tab.
		if (voucherLines.size() == 0) {
			String msg = "alert('结转金额为0，不需要结转成本！')";
			if (pldetail.equals("1")) {
				msg = msg + ";top.mainUI.closeTab(window.name);";
			}

			JsCommand jsCommand = new JsCommand();
			jsCommand.addCommandSentence(msg);
			form.sendCommand(jsCommand);
			return;
		}

		// Detail mode always fills the grid with the summary rows and opens the voucher only when
		// pldetailGen is 1; otherwise the grid is the only output. Form mode always opens the
		// voucher.
		if (pldetail.equals("1")) {
			String strPldetailGen = IsNull(bus.getString("pldetailGen"));
			form.updateWidgetValue("grid", list, bus);
			if (strPldetailGen.equals("1")) {
				forwardVoucher(form, voucher);
			}
		} else {
			forwardVoucher(form, voucher);
		}
	}

	// 跳转到凭证页面
	private void forwardVoucher(AbstractForm form, Voucher voucher) {
		// The voucher XML, wrapped in STR_HEAD and STR_TAIL, is stored in the session under
		// importPZXML rather than placed in the URL of the tab opened below.
		SessUtil.setAttribute("importPZXML", Constants.STR_HEAD
				+ voucher.toString() + Constants.STR_TAIL);
		JsCommand jsCommand = new JsCommand();
		String msg = "top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'转账凭证'})";
		jsCommand.addCommandSentence(msg);
		form.sendCommand(jsCommand);

		this.skipNextPlugin();// 阻止转向其他插件
	}

	/**
	 * map1 holds the sale leaf's creditNum/creditAMT, and map holds the store leaf's
	 * tempQTY/tempAMT. money, qty and price are the decimal scales. A pair of lines is added
	 * (debit on cAcc, credit on cStoreAcct), and the new num is returned. cAcc and cStoreAcct must
	 * be keys of account, since the row fields are read from it.
	 */
	public int genVouLine(List<Map> list, Map<String, Map> account,
			ArrayList<VoucherLine> voucherLines, int num, int money, int qty,
			int price, String cAcc, String cStoreAcct, Map map1, Map map,
			String cCode, String cName, String strRemark, String StrRadio,
			String StrPlst) {

		BigDecimal bdQcPrice = new BigDecimal(0);
		BigDecimal bdTempAmt = new BigDecimal(0);
		BigDecimal bdPrice = new BigDecimal(0);
		BigDecimal bdQty = new BigDecimal(0);
		BigDecimal CreditNum1 = new BigDecimal(0); // 销售数量
		BigDecimal CreditAmt1 = new BigDecimal(0); // 销售金额

		BigDecimal bdQcNum = new BigDecimal(0);
		BigDecimal bdQcAmt = new BigDecimal(0);
		Map map2 = new HashMap();
		// A null or empty map leaves its figures at zero, which then fails the non-zero checks
		// below, so no line is made.
		if (map1 != null && !map1.isEmpty()) {
			CreditNum1 = new BigDecimal(Isnull(map1.get("creditNum")));
			CreditAmt1 = new BigDecimal(Isnull(map1.get("creditAMT")));
		}
		if (map != null && !map.isEmpty()) {
			bdTempAmt = new BigDecimal(Isnull(map.get("tempAMT")));
			bdQty = new BigDecimal(Isnull(map.get("tempQTY")));
		}
		// Sale mode needs a non-zero stock amount, sales quantity and stock quantity.
		if (StrRadio.equals("sale")) {
			// 金额或数量为0的时候，不处理
			if (bdTempAmt.compareTo(new BigDecimal(0)) != 0
					&& CreditNum1.compareTo(new BigDecimal(0)) != 0
					&& bdQty.compareTo(new BigDecimal(0)) != 0)
			{

				// 借：主营业务成本，库存金额除以库存数量得单价，再乘以销售数量
				VoucherLine v = new VoucherLine();
				v.setId(String.valueOf(++num));
				v.setAcct(cAcc);
				v.setSummary(strRemark);
				if (bdQty.compareTo(new BigDecimal(0)) != 0) {
					// Price is the stock amount over the stock quantity at the price scale, and
					// the transfer amount is the sales quantity times that price at the money
					// scale. For example, a stock of 1000 for 40 units with 15 sold and both
					// scales 2 gives a price of 25.00 and a transfer of 375.00 for 15 units.
					bdPrice = bdTempAmt.divide(bdQty, price,
							BigDecimal.ROUND_HALF_UP);
					v.setPrice(bdPrice + "");
				}
				bdQcNum = CreditNum1;
				bdQcAmt = bdQcNum.multiply(bdPrice).setScale(money,
						BigDecimal.ROUND_HALF_UP);
				v.setDebitQty(bdQcNum + "");
				v.setDebitMon(bdQcAmt + "");
				voucherLines.add(v);

				// //--新增中转表处理
				map2.put("cCostCode", account.get(cAcc).get("ccode")); // 成本科目编号
				map2.put("cCostName", account.get(cAcc).get("cname")); // 成本科目名称
				map2.put("cUnitName", account.get(cAcc).get("cUnitName")); // 计量单位

				// 中间计算所用数据:
				map2.put("cSaleAmt", new BigDecimal(CreditAmt1 + "")
						.setScale(money, BigDecimal.ROUND_HALF_UP)); // 当月销售金额
				map2.put("cSaleNum", new BigDecimal(CreditNum1 + "").setScale(
						qty, BigDecimal.ROUND_HALF_UP)); // 当月销售数量

				VoucherLine v1 = new VoucherLine();
				v1.setId(String.valueOf(++num));
				v1.setAcct(cStoreAcct);
				v1.setSummary(strRemark);
				v1.setCreditMon(bdQcAmt + "");
				// The credit line mirrors the debit line's quantity, amount and price, so each
				// pair balances.
				v1.setCreditQty(bdQcNum + "");
				v1.setPrice(bdPrice + "");
				voucherLines.add(v1);

				// //--新增中转表处理
				map2.put("cStoreAmt", new BigDecimal(bdTempAmt + "").setScale(
						money, BigDecimal.ROUND_HALF_UP)); // 当月库存金额
				map2.put("cStoreNum", new BigDecimal(bdQty + "").setScale(qty,
						BigDecimal.ROUND_HALF_UP)); // 当月库存数量

				// //算出数据的
				map2.put("cTransAmt", new BigDecimal(bdQcAmt + "").setScale(
						money, BigDecimal.ROUND_HALF_UP)); // 转出成本，金额
				map2.put("cTransNum", new BigDecimal(bdQcNum + "").setScale(qty,
						BigDecimal.ROUND_HALF_UP)); // 转出成本，数量
				// The average price is the transfer amount over the sold quantity. With 375.00
				// over 15 it is 25.00. The sales quantity is non-zero here, so the division cannot
				// be by zero.
				map2.put("cAveragePrice", bdQcAmt.divide(bdQcNum, price,
						BigDecimal.ROUND_HALF_UP)); // 平均单价
				map2.put("cStoreCode", account.get(cStoreAcct).get("ccode")); // 库存科目编号
				map2.put("cStoreName", account.get(cStoreAcct).get("cname")); // 库存科目名称

				bdQcPrice = new BigDecimal(0);
				bdTempAmt = new BigDecimal(0);
				bdPrice = new BigDecimal(0);
				bdQty = new BigDecimal(0);

				list.add(map2);

			}
		}
		if (StrRadio.equals("store")) {

			// A zero stock quantity with a non-zero amount cannot yield a price. Unless account
			// holds noask, the method throws "exception:" followed by the store account's code,
			// and doSubmitAction turns that into a confirm. For example, qty 0 with amount 12.50
			// throws, while qty 0 with amount 0 does not.
			if (bdQty.compareTo(new BigDecimal(0)) == 0
					&& bdTempAmt.compareTo(new BigDecimal(0)) != 0
					&& !account.containsKey("noask")) {

				throw new BusinessException("exception:"
						+ account.get(cStoreAcct).get("ccode"));

			} else {

				// 金额或数量为0的时候，不处理
				if (bdTempAmt.compareTo(new BigDecimal(0)) != 0
						&& bdQty.compareTo(new BigDecimal(0)) != 0)
				{

					// 借：主营业务成本
					VoucherLine v = new VoucherLine();
					v.setId(String.valueOf(++num));
					v.setAcct(cAcc);
					v.setSummary(strRemark);
					v.setDebitMon(bdTempAmt + "");
					if (bdQty.compareTo(new BigDecimal(0)) != 0) {
						bdPrice = bdTempAmt.divide(bdQty, price,
								BigDecimal.ROUND_HALF_UP);
						v.setPrice(bdPrice + "");

					}

					v.setDebitQty(bdQty + "");
					voucherLines.add(v);

					// //--新增中转表处理
					map2.put("cCostCode", account.get(cAcc).get("ccode")); // 成本科目编号
					map2.put("cCostName", account.get(cAcc).get("cname")); // 成本科目名称
					map2.put("cUnitName", account.get(cAcc).get("cUnitName")); // 计量单位

					// 中间计算所用数据:
					map2.put("cSaleAmt", CreditAmt1.setScale(money,
							BigDecimal.ROUND_HALF_UP)); // 当月销售金额
					map2.put("cSaleNum", CreditNum1.setScale(qty,
							BigDecimal.ROUND_HALF_UP)); // 当月销售数量

					VoucherLine v1 = new VoucherLine();
					v1.setId(String.valueOf(++num));
					v1.setAcct(cStoreAcct);
					v1.setSummary(strRemark);
					v1.setCreditMon(bdTempAmt + "");
					v1.setCreditQty(bdQty + "");
					v1.setPrice(bdPrice + "");
					voucherLines.add(v1);

					// //--新增中转表处理
					map2.put("cStoreAmt", new BigDecimal(bdTempAmt + "")
							.setScale(money, BigDecimal.ROUND_HALF_UP)); // 当月库存金额
					map2.put("cStoreNum", new BigDecimal(bdQty + "").setScale(
							qty, BigDecimal.ROUND_HALF_UP)); // 当月库存数量

					// //算出数据的
					map2.put("cTransAmt", new BigDecimal(bdTempAmt + "")
							.setScale(money, BigDecimal.ROUND_HALF_UP)); // 转出成本，金额
					map2.put("cTransNum", new BigDecimal(bdQty + "").setScale(
							qty, BigDecimal.ROUND_HALF_UP)); // 转出成本，数量
					map2.put("cAveragePrice", bdTempAmt.divide(bdQty, price,
							BigDecimal.ROUND_HALF_UP)); // 平均单价


					map2.put("cStoreCode", account.get(cStoreAcct).get("ccode")); // 库存科目编号
					map2.put("cStoreName", account.get(cStoreAcct).get("cname")); // 库存科目名称

					bdQcPrice = new BigDecimal(0);
					bdTempAmt = new BigDecimal(0);
					bdPrice = new BigDecimal(0);
					bdQty = new BigDecimal(0);

				}

				// Unlike sale mode, the row map is added here even when no lines were made, in
				// which case it is empty.
				list.add(map2);
			}
		}

		return num;
	}


	/**
	 * The auxiliary form of genVouLine. msales and mstores are per-combination balance rows, cYWRQ
	 * is written as each line's document and business date, and each line carries the auxiliary
	 * items of the row it came from through addAccItems. The new num is returned.
	 */
	public int genVouLineAssist(List<Map> list, Map<String, Map> account, ArrayList<VoucherLine> voucherLines,
			int num, int money, int qty, int price, String cAcc,
			String cStoreAcct, String strRemark, String cYWRQ, List<Map> msales,
			List<Map> mstores, String StrRadio, String StrPlst) {

		BigDecimal bdQcPrice = new BigDecimal(0);
		BigDecimal bdTempAmt = new BigDecimal(0);
		BigDecimal bdPrice = new BigDecimal(0);
		BigDecimal bdQty = new BigDecimal(0);
		BigDecimal CreditNum1 = new BigDecimal(0); // 销售数量
		BigDecimal CreditAmt1 = new BigDecimal(0); // 销售金额

		BigDecimal bdQcNum = new BigDecimal(0);
		BigDecimal bdQcAmt = new BigDecimal(0);
		Map map2 = null;
		Map m = null; // for循环用
		Map n = null; // for循环用

		// 判断辅助是否一致
		if (msales != null && msales.size() > 0 && mstores != null
				&& mstores.size() > 0) {

			// The matching loop runs whatever StrRadio is but builds lines only in sale mode. It
			// has no break, so a sale row that matches several store rows yields one pair for each
			// match.
			for (Object o1 : msales) {
				m = (Map) o1;
				for (Object o2 : mstores) {
					n = (Map) o2;

					String auxiliary_cCustGUID = IsNull(m
							.get("auxiliary_cCustGUID"));

					String yauxiliary_cCustGUID = IsNull((String) n
							.get("auxiliary_cCustGUID"));
					String auxiliary_cDeptGUID = IsNull(m
							.get("auxiliary_cDeptGUID"));
					String yauxiliary_cDeptGUID = IsNull((String) n
							.get("auxiliary_cDeptGUID"));
					String auxiliary_cEmpGUID = IsNull(m
							.get("auxiliary_cEmpGUID"));
					String yauxiliary_cEmpGUID = IsNull((String) n
							.get("auxiliary_cEmpGUID"));
					String auxiliary_cSupGUID = IsNull(m
							.get("auxiliary_cSupGUID"));
					String yauxiliary_cSupGUID = IsNull((String) n
							.get("auxiliary_cSupGUID"));
					String auxiliary_cAccItemGUID1 = IsNull(m
							.get("auxiliary_cAccItemGUID1"));
					String yauxiliary_cAccItemGUID1 = IsNull((String) n
							.get("auxiliary_cAccItemGUID1"));
					String auxiliary_cAccItemGUID2 = IsNull(m
							.get("auxiliary_cAccItemGUID2"));
					String yauxiliary_cAccItemGUID2 = IsNull((String) n
							.get("auxiliary_cAccItemGUID2"));
					String auxiliary_cAccItemGUID3 = IsNull(m
							.get("auxiliary_cAccItemGUID3"));
					String yauxiliary_cAccItemGUID3 = IsNull((String) n
							.get("auxiliary_cAccItemGUID3"));
					String auxiliary_cAccItemGUID4 = IsNull(m
							.get("auxiliary_cAccItemGUID4"));
					String yauxiliary_cAccItemGUID4 = IsNull((String) n
							.get("auxiliary_cAccItemGUID4"));
					String auxiliary_cAccItemGUID5 = IsNull(m
							.get("auxiliary_cAccItemGUID5"));
					String yauxiliary_cAccItemGUID5 = IsNull((String) n
							.get("auxiliary_cAccItemGUID5"));
					String auxiliary_cAccItemGUID6 = IsNull(m
							.get("auxiliary_cAccItemGUID6"));
					String yauxiliary_cAccItemGUID6 = IsNull((String) n
							.get("auxiliary_cAccItemGUID6"));
					String auxiliary_cAccItemGUID7 = IsNull(m
							.get("auxiliary_cAccItemGUID7"));
					String yauxiliary_cAccItemGUID7 = IsNull((String) n
							.get("auxiliary_cAccItemGUID7"));
					String auxiliary_cAccItemGUID8 = IsNull(m
							.get("auxiliary_cAccItemGUID8"));
					String yauxiliary_cAccItemGUID8 = IsNull((String) n
							.get("auxiliary_cAccItemGUID8"));
					String auxiliary_cAccItemGUID9 = IsNull(m
							.get("auxiliary_cAccItemGUID9"));
					String yauxiliary_cAccItemGUID9 = IsNull((String) n
							.get("auxiliary_cAccItemGUID9"));
					String auxiliary_cAccItemGUID10 = IsNull(m
							.get("auxiliary_cAccItemGUID10"));
					String yauxiliary_cAccItemGUID10 = IsNull((String) n
							.get("auxiliary_cAccItemGUID10"));
					String auxiliary_cMateGUID = IsNull(m
							.get("auxiliary_cMateGUID"));
					String yauxiliary_cMateGUID = IsNull((String) n
							.get("auxiliary_cMateGUID"));
					String auxiliary_cStorGUID = IsNull(m
							.get("auxiliary_cStorGUID"));
					String yauxiliary_cStorGUID = IsNull((String) n
							.get("auxiliary_cStorGUID"));
					String auxiliary_CRevenueGUID = IsNull(m
							.get("auxiliary_CRevenueGUID"));
					String yauxiliary_CRevenueGUID = IsNull((String) n
							.get("auxiliary_CRevenueGUID"));
					String auxiliary_CFuntionOutGUID = IsNull(m
							.get("auxiliary_CFuntionOutGUID"));
					String yauxiliary_CFuntionOutGUID = IsNull((String) n
							.get("auxiliary_CFuntionOutGUID"));
					String auxiliary_CEcomomicOutGUID = IsNull(m
							.get("auxiliary_CEcomomicOutGUID"));
					String yauxiliary_CEcomomicOutGUID = IsNull((String) n
							.get("auxiliary_CEcomomicOutGUID"));

					// All 19 auxiliary fields must agree for a sale row and a store row to be
					// paired.
					if (auxiliary_cCustGUID.equals(yauxiliary_cCustGUID)
							&& auxiliary_cDeptGUID.equals(yauxiliary_cDeptGUID)
							&& auxiliary_cEmpGUID.equals(yauxiliary_cEmpGUID)
							&& auxiliary_cSupGUID.equals(yauxiliary_cSupGUID)
							&& auxiliary_cAccItemGUID1
									.equals(yauxiliary_cAccItemGUID1)
							&& auxiliary_cAccItemGUID2
									.equals(yauxiliary_cAccItemGUID2)
							&& auxiliary_cAccItemGUID3
									.equals(yauxiliary_cAccItemGUID3)
							&& auxiliary_cAccItemGUID4
									.equals(yauxiliary_cAccItemGUID4)
							&& auxiliary_cAccItemGUID5
									.equals(yauxiliary_cAccItemGUID5)
							&& auxiliary_cAccItemGUID6
									.equals(yauxiliary_cAccItemGUID6)
							&& auxiliary_cAccItemGUID7
									.equals(yauxiliary_cAccItemGUID7)
							&& auxiliary_cAccItemGUID8
									.equals(yauxiliary_cAccItemGUID8)
							&& auxiliary_cAccItemGUID9
									.equals(yauxiliary_cAccItemGUID9)
							&& auxiliary_cAccItemGUID10
									.equals(yauxiliary_cAccItemGUID10)
							&& auxiliary_cMateGUID
									.equals(yauxiliary_cMateGUID)
							&& auxiliary_cStorGUID
									.equals(yauxiliary_cStorGUID)
							&& auxiliary_CRevenueGUID
									.equals(yauxiliary_CRevenueGUID)
							&& auxiliary_CFuntionOutGUID
									.equals(yauxiliary_CFuntionOutGUID)
							&& auxiliary_CEcomomicOutGUID
									.equals(yauxiliary_CEcomomicOutGUID)) {

						BigDecimal sMQmNumber = new BigDecimal(Isnull(m
								.get("creditNum")));
						BigDecimal sMQmAmount = new BigDecimal(Isnull(m
								.get("creditAMT")));

						BigDecimal yMQmNumber = new BigDecimal(Isnull(n
								.get("QmNum")));
						BigDecimal yMQmAmount = new BigDecimal(Isnull(n
								.get("QmAMT")));

						// Inside a match, the sale row supplies the quantity sold and the store
						// row supplies the amount and quantity used for the price.
						CreditNum1 = sMQmNumber;
						CreditAmt1 = sMQmAmount;

						bdTempAmt = yMQmAmount;
						bdQty = yMQmNumber;
						map2 = new HashMap();

						if (StrRadio.equals("sale")) {
							// 金额或数量为0的时候，不处理
							if (bdTempAmt.compareTo(new BigDecimal(0)) != 0
									&& CreditNum1
											.compareTo(new BigDecimal(0)) != 0
									&& bdQty.compareTo(new BigDecimal(0)) != 0)
							{

								// 借：主营业务成本，库存金额除以库存数量得单价，再乘以销售数量
								VoucherLine v = new VoucherLine();
								v.setId(String.valueOf(++num));
								v.setAcct(cAcc);
								v.setSummary(strRemark);
								if (bdQty.compareTo(new BigDecimal(0)) != 0) {
									bdPrice = bdTempAmt.divide(bdQty, price,
											BigDecimal.ROUND_HALF_UP);
									v.setPrice(bdPrice + "");
								}
								bdQcNum = CreditNum1;
								bdQcAmt = bdQcNum.multiply(bdPrice).setScale(
										money, BigDecimal.ROUND_HALF_UP);
								v.setDebitQty(bdQcNum + "");
								v.setDebitMon(bdQcAmt + "");
								v.setDocument_date(cYWRQ);
								v.setAcctcheck_ywrq(cYWRQ);
								// Both lines take their auxiliary items from the sale row m. For a
								// match this equals the store row's set on all 19 compared fields.
								v.addAccItems(m);
								voucherLines.add(v);

								// //--新增中转表处理
								map2.put("cCostCode", account.get(cAcc).get(
										"ccode")); // 成本科目编号
								map2.put("cCostName", account.get(cAcc).get(
										"cname")); // 成本科目名称
								map2.put("cUnitName", account.get(cAcc).get(
										"cUnitName")); // 计量单位

								// 中间计算所用数据:
								map2.put("cSaleAmt", new BigDecimal(CreditAmt1
										+ "").setScale(money,
										BigDecimal.ROUND_HALF_UP)); // 当月销售金额
								map2.put("cSaleNum", new BigDecimal(CreditNum1
										+ "").setScale(qty,
										BigDecimal.ROUND_HALF_UP)); // 当月销售数量

								VoucherLine v1 = new VoucherLine();
								v1.setId(String.valueOf(++num));
								v1.setAcct(cStoreAcct);
								v1.setSummary(strRemark);
								v1.setCreditMon(bdQcAmt + "");
								v1.setCreditQty(bdQcNum + "");
								v1.setPrice(bdPrice + "");
								v1.setDocument_date(cYWRQ);
								v1.setAcctcheck_ywrq(cYWRQ);
								v1.addAccItems(m);
								voucherLines.add(v1);

								// //--新增中转表处理
								map2.put("cStoreAmt", new BigDecimal(bdTempAmt
										+ "").setScale(money,
										BigDecimal.ROUND_HALF_UP)); // 当月库存金额
								map2.put("cStoreNum", new BigDecimal(bdQty + "")
										.setScale(qty,
												BigDecimal.ROUND_HALF_UP)); // 当月库存数量

								// //算出数据的
								map2.put("cTransAmt", new BigDecimal(bdQcAmt
										+ "").setScale(money,
										BigDecimal.ROUND_HALF_UP)); // 转出成本，金额
								map2.put("cTransNum", new BigDecimal(bdQcNum + "")
										.setScale(qty,
												BigDecimal.ROUND_HALF_UP)); // 转出成本，数量
								map2.put("cAveragePrice", bdQcAmt.divide(bdQcNum,
										price, BigDecimal.ROUND_HALF_UP)); // 平均单价
								map2.put("cStoreCode", account.get(cStoreAcct)
										.get("ccode")); // 库存科目编号
								map2.put("cStoreName", account.get(cStoreAcct)
										.get("cname")); // 库存科目名称

								bdQcPrice = new BigDecimal(0);
								bdTempAmt = new BigDecimal(0);
								bdPrice = new BigDecimal(0);
								bdQty = new BigDecimal(0);

								list.add(map2);

							}
						}
					}
				}
			}
		}
		// Store mode walks the store rows by themselves; no auxiliary matching is needed to move a
		// balance.
		if (StrRadio.equals("store")) {

			if (mstores != null && mstores.size() > 0) {
				int i = 0;
				for (Object o3 : mstores) {
					n = (Map) o3;
					BigDecimal sMQmNumber = new BigDecimal(
							Isnull(n.get("QmNum")));
					BigDecimal sMQmAmount = new BigDecimal(
							Isnull(n.get("QmAMT")));

					// 按序号取对应的销售数据，没有时按0处理
					CreditNum1 = new BigDecimal(Isnull(msales.size() > i ? msales
							.get(i).get("creditNum") : null));
					CreditAmt1 = new BigDecimal(Isnull(msales.size() > i ? msales
							.get(i).get("creditAMT") : null));
					i++;

					bdTempAmt = sMQmAmount;
					bdQty = sMQmNumber;
					map2 = new HashMap();

					// The zero-quantity stop matches genVouLine's, but the message carries the
					// store row's cAcctCode rather than the account map's ccode.
					if (bdQty.compareTo(new BigDecimal(0)) == 0
							&& bdTempAmt.compareTo(new BigDecimal(0)) != 0
							&& !account.containsKey("noask")) {
						throw new BusinessException("exception:"
								+ n.get("cAcctCode"));
					} else {
						// 金额或数量为0的时候，不处理
						if (bdTempAmt.compareTo(new BigDecimal(0)) != 0
								&& bdQty.compareTo(new BigDecimal(0)) != 0)
						{

							// 借：主营业务成本
							VoucherLine v = new VoucherLine();
							v.setId(String.valueOf(++num));
							v.setAcct(cAcc);
							v.setSummary(strRemark);
							v.setDebitMon(bdTempAmt + "");
							if (bdQty.compareTo(new BigDecimal(0)) != 0) {
								bdPrice = bdTempAmt.divide(bdQty, price,
										BigDecimal.ROUND_HALF_UP);
								v.setPrice(bdPrice + "");
							}

							v.setDebitQty(bdQty + "");
							v.setDocument_date(cYWRQ);
							v.setAcctcheck_ywrq(cYWRQ);
							// In store mode the auxiliary items come from the store row n.
							v.addAccItems(n);
							voucherLines.add(v);
							// --新增中转表处理
							map2.put("cCostCode", account.get(cAcc).get("ccode")); // 成本科目编号
							map2.put("cCostName", account.get(cAcc).get("cname")); // 成本科目名称
							map2.put("cUnitName", account.get(cAcc).get("cUnitName")); // 计量单位

							// 中间计算所用数据:
							map2.put("cSaleAmt", new BigDecimal(CreditAmt1 + "")
									.setScale(money, BigDecimal.ROUND_HALF_UP)); // 当月销售金额
							map2.put("cSaleNum", new BigDecimal(CreditNum1 + "")
									.setScale(qty, BigDecimal.ROUND_HALF_UP)); // 当月销售数量

							VoucherLine v1 = new VoucherLine();
							v1.setId(String.valueOf(++num));
							v1.setAcct(cStoreAcct);
							v1.setSummary(strRemark);
							v1.setCreditMon(bdTempAmt + "");
							v1.setCreditQty(bdQty + "");
							v1.setPrice(bdPrice + "");
							v1.setDocument_date(cYWRQ);
							v1.setAcctcheck_ywrq(cYWRQ);
							v1.addAccItems(n);
							voucherLines.add(v1);

							// --新增中转表处理
							map2.put("cStoreAmt", new BigDecimal(bdTempAmt + "")
									.setScale(money, BigDecimal.ROUND_HALF_UP)); // 当月库存金额
							map2.put("cStoreNum", new BigDecimal(bdQty + "")
									.setScale(qty, BigDecimal.ROUND_HALF_UP)); // 当月库存数量

							// 算出数据的
							map2.put("cTransAmt", new BigDecimal(bdTempAmt + "")
									.setScale(money, BigDecimal.ROUND_HALF_UP)); // 转出成本，金额
							map2.put("cTransNum", new BigDecimal(bdQty + "")
									.setScale(qty, BigDecimal.ROUND_HALF_UP)); // 转出成本，数量
							map2.put("cAveragePrice", bdTempAmt.divide(bdQty,
									price, BigDecimal.ROUND_HALF_UP)); // 平均单价



							map2.put("cStoreCode", account.get(cStoreAcct)
									.get("ccode")); // 库存科目编号
							map2.put("cStoreName", account.get(cStoreAcct)
									.get("cname")); // 库存科目名称


							bdQcPrice = new BigDecimal(0);
							bdTempAmt = new BigDecimal(0);
							bdPrice = new BigDecimal(0);
							bdQty = new BigDecimal(0);

							list.add(map2);
						}

					}
				}

				m = null;
				n = null;
			}
		}

		return num;
	}

	/**
	 * Normalises a value for string comparison. null, or text that trims to "null" in any case,
	 * becomes "", and anything else becomes its trimmed toString; " NULL " gives "" and " 12 "
	 * gives "12".
	 */
	public static String IsNull(Object value) {
		if (value == null)
			return "";
		else if (value.toString().trim().equalsIgnoreCase("null"))
			return "";
		else
			return value.toString().trim();
	}

	// 转义为JavaScript单引号字符串内容
	private static String escapeJs(Object value) {
		// A null value becomes the text "null".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each character is handled on its own, so a backslash is doubled before it can pair
			// with a later quote. "a'b" becomes a\'b, and angle brackets become \x3C and \x3E, so
			// the output has no literal < or >.
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3C"); break;
			case '>': sb.append("\\x3E"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The numeric twin of IsNull: null or "null" text becomes "0", so new BigDecimal always gets a
	 * value. Other non-numeric text still makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	public static String Isnull(Object value) {
		if (value == null) {
			return "0";
		} else if (value.toString().trim().equalsIgnoreCase("null")) {
			return "0";
		} else {
			return value.toString().trim();

		}
	}

}
