/*
 * Builds the lines of an exchange gain and loss transfer voucher: each foreign-currency account
 * the caller checked has its foreign balance revalued at the period's adjustment rate, and the
 * difference is posted against one or two configured gain/loss accounts. getVoucherDetail calls
 * getVoucherMap, which loads or receives the account list, stores changed check flags, validates
 * assist items and voucher rights, then calls getVoucherLine. getVoucherLine reads opening
 * balances and period movements per account or per assist-item combination, emits a line pair per
 * nonzero difference, runs the no-gain/loss checks and merges the gain/loss lines in
 * getSumPletAcct. State passes through the request map: getVoucherMap must put "currency_list" and
 * "placctMap" into it before getVoucherLine and genVouLine read them.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>Title: 汇兑损益结转自动转账凭证生成插件</p>
 * <p>Description: 汇兑损益结转自动转账凭证生成插件</p>
 */
public class PletGenVoucher extends MapTypeGenVoucher implements GenVoucher {
	/**
	 * Scale used when getSumPletAcct totals and signs the merged gain/loss lines; the revaluation
	 * detail fields use the GL_Param_CurrDecLen preference instead.
	 */
	public static final int PZCURSCALE = 2;

	/**
	 * Transfer type code returned to the inherited code; the same literal appears in the
	 * posted-only filters of getAcctBook and getAcctAssistBook, where vouchers with iTranType 102
	 * count as posted even without a post date.
	 */
	protected String getTransType() {
		return "102";
	}

	/**
	 * The argument is ignored, which is why calls in this class pass null; the fixed summary text
	 * goes on every generated line.
	 */
	protected String getRemark(Map map) {
		return "汇兑损益结转";
	}

	/**
	 * Adds identity entries to the inherited defaultMapping for the currency, rate and revaluation
	 * detail keys, so getMapping resolves them to the same names that genVouLine writes and
	 * getVoucherDetail reads back.
	 */
	public PletGenVoucher() {
		defaultMapping.put("vouLine_currency", "vouLine_currency");
		defaultMapping.put("vouLine_rate", "vouLine_rate");
		defaultMapping.put("cFCode", "cFCode");
		defaultMapping.put("cFName", "cFName");
		defaultMapping.put("cFuzhu", "cFuzhu");
		defaultMapping.put("cFuzhuCode", "cFuzhuCode");
		defaultMapping.put("cFuzhuName", "cFuzhuName");
		defaultMapping.put("cFAmt", "cFAmt");
		defaultMapping.put("cAmt", "cAmt");
		defaultMapping.put("cAdjustRate", "cAdjustRate");
		defaultMapping.put("cAdjustAmt", "cAdjustAmt");
		defaultMapping.put("cDiffAmt", "cDiffAmt");
	}

	// 重写该方法
	protected VoucherLine getVoucherLine(Map _map) {
		// Extends the inherited line with currency and rate read through the mapping; missing
		// values become empty strings, not null.
		VoucherLine vl = super.getVoucherLine(_map);
		vl.setCurr(MapUtils.getString(_map, getMapping("vouLine_currency"), ""));
		vl.setRate(MapUtils.getString(_map, getMapping("vouLine_rate"), ""));
		return vl;
	}

	/**
	 * Uses the caller's "list" of account rows when present, otherwise loads a default list; with
	 * neither yielding rows it throws the no-account error instead of returning.
	 */
	@Override
	protected Map getVoucherMap(Map map) {
		List vouLineMapList = (List) map.get("list");
		DbSvr dbsvr = DbSvr.getDbService(null);
		if (vouLineMapList == null || vouLineMapList.isEmpty()) {
			// The fallback query takes no parameters, so it only runs when the request carried no
			// list at all.
			vouLineMapList = dbsvr.queryForList("finance_gl_autotrans_plet.02", new Object[0]);
		}
		if (vouLineMapList != null && !vouLineMapList.isEmpty()) {
			// Returns the quoted ids of checked rows ("accts"), the comma-joined ids of checked
			// assisted rows ("acctAssists") and update statements for rows flagged "updated".
			Map m = getCheckedAcctInfo(vouLineMapList);
			// 勾选的外币核算科目
			map.put("currency_list", vouLineMapList);
			String accts = MapUtils.getString(m, "accts", "");// 勾选的外币核算科目的id
			String acctAssists = MapUtils.getString(m, "acctAssists", "");
			// Validation runs before the check-flag updates are executed, so a validation failure
			// leaves the stored flags unchanged.
			validate(map, dbsvr, accts, acctAssists);
			List updateList = (List) m.get("udpateAccts");
			if (updateList != null && !updateList.isEmpty()) {
				dbsvr.executeAllEso(updateList);
			}
			// getYearMonth is inherited; index 0 holds the year and index 1 the month, and both
			// stay strings for every later query.
			String[] ym = getYearMonth(map);
			String year = ym[0];
			String month = ym[1];
			// Source voucher lines of the checked accounts are fetched and passed through
			// checkDataRight, which throws listing every offending voucher before any lines are
			// built.
			List voucherList = getSrcVouList(map, dbsvr, accts, year, month);
			checkDataRight(voucherList, year, month);
			// Joined as "voucherId:lineId" pairs separated by commas, or an empty string when no
			// source lines exist.
			String generateVouchers = getGenTranfVoucher(voucherList);
			// Only the presence of the gain/loss setup row is tested; none of its columns are read
			// here.
			Map pletAcctMap = dbsvr.queryFirstRow("finance_gl_autotrans_plet.01", new Object[0]);
			if (pletAcctMap == null || pletAcctMap.isEmpty()) {
				throw new BusinessException("汇兑损益设置未保存");
			}
			Map resultMap = initVoucher(map, generateVouchers);
			Map placctMap = new HashMap();
			// acctAssists is comma-joined ids, so any non-empty value means at least one checked
			// account is assisted; otherwise placctMap stays empty and genVouLine's lookups give
			// empty strings.
			if (acctAssists.length() > 1) {
				String checkPlet = MapUtils.getString(map, "check_plet", "");
				// Boolean.valueOf yields false for anything other than "true" in any case,
				// including the empty default.
				placctMap = AcctUtil.getFuzhuDetail(dbsvr, acctAssists, year + "", month + "", Boolean
						.valueOf(checkPlet));
			}
			map.put("placctMap", placctMap);
			List vouLineList = getVoucherLine(map, dbsvr);
			// orderVouLine puts debit lines ahead of the rest before the list is stored under the
			// mapped "vouLine" key.
			resultMap.put(getMapping("vouLine"), orderVouLine(vouLineList));
			return resultMap;
		} else {
			throw new BusinessException("没有需要调汇结转的科目数据！");
		}
	}

	/**
	 * Stable partition: lines whose iDir reads "1" keep their order and come first, then all
	 * others in their order. Every line must carry iDir because its string is compared with
	 * equals; a line negated by getSumPletAcct to iDir -1 lands in the second group.
	 */
	private List<Map> orderVouLine(List<Map> vouLineList) {
		List lendList = new ArrayList();
		List otherList = new ArrayList();
		for (Map map : vouLineList) {
			if (MapUtils.getString(map, "iDir").equals("1")) {
				lendList.add(map);
			} else {
				otherList.add(map);
			}
		}
		lendList.addAll(otherList);
		return lendList;
	}

	/**
	 * 按勾选的外币科目生成调汇凭证行，每个科目行对应一条汇兑损益科目行。
	 */
	private List<Map> getVoucherLine(Map map, DbSvr dbsvr) {
		List returnList = new ArrayList();// 最终生成的凭证行
		// Holds the gain/loss account id, or "profit,loss" joined by a comma in the two-account
		// case; genVouLine, checkNoPlet and getSumPletAcct all split on that comma.
		String code = "";
		String jiekuanpelt = "";
		String daikuanpelt = "";
		boolean jiekuanRresult = false;
		// When cTradeFinCode is not "010" one account, found from "code", takes every difference;
		// with "010" the accounts found from "profitCode" and "lossCode" are used.
		if (!"010".equals(MapUtils.getString(map, "cTradeFinCode"))) {
			// 科目汇兑损益
			jiekuanpelt = (String) dbsvr.queryFirstRow("finance_gl_autotrans_plet.11", new Object[] { MapUtils
					.getString(map, "code") }).get("pletacct");
			// Records whether the first gain/loss account has assist rows; it becomes hasAssist
			// for the gain/loss lines of assisted accounts.
			jiekuanRresult = dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { jiekuanpelt });
			code = jiekuanpelt;
		} else {
			// 汇兑收益科目
			jiekuanpelt = (String) dbsvr.queryFirstRow("finance_gl_autotrans_plet.11", new Object[] { MapUtils
					.getString(map, "profitCode") }).get("pletacct");
			jiekuanRresult = dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { jiekuanpelt });
			// 汇兑损失科目
			daikuanpelt = (String) dbsvr.queryFirstRow("finance_gl_autotrans_plet.11", new Object[] { MapUtils
					.getString(map, "lossCode") }).get("pletacct");
			code = jiekuanpelt + "," + daikuanpelt;
		}
		// debitError counts plain accounts and creditError assisted accounts whose balance flag
		// "balanceZero" came back true; checkNoPlet throws when the relevant counters are zero.
		int debitError = 0;
		int creditError = 0;
		String[] ym = getYearMonth(map);
		String year = ym[0];
		String month = ym[1];
		StringBuffer acctId = new StringBuffer("'");// 用于判断选中的核算科目当前期间是否发生了业务并且没有记账
		List currencyList = (List) map.get("currency_list");// 所有的科目
		if (currencyList != null && currencyList.size() > 0) {
			for (int i = 0; i < currencyList.size(); i++) {
				Map acctMap_line = (Map) currencyList.get(i);
				// Every row must carry "checked", since toString is called on it; unchecked rows
				// produce no lines.
				if (!acctMap_line.get("checked").toString().equals("1")) {// 如果没有勾选，直接跳过
					continue;
				}
				String cGUID = (String) acctMap_line.get("id");
				acctId.append(cGUID).append("','");
				// The account row supplies dir, curid, curname and oper, which drive the
				// revaluation and the line direction.
				Map acctMap = dbsvr.queryFirstRow("finance_gl_autotrans.01", new Object[] { cGUID });
				if (acctMap == null || acctMap.isEmpty()) {
					// 科目不存在
					throw new BusinessException(MapUtils.getString(acctMap_line, "code") + "-"
							+ MapUtils.getString(acctMap_line, "name") + "科目不存在！");
				}
				String curguid = (String) acctMap.get("curid");
				String curname = MapUtils.getString(acctMap, "curname", "");
				String iProLo = MapUtils.getString(acctMap_line, "iProLo", "");
				// getAdjustRate maps a missing rate to zero, so zero here means no nonzero
				// adjustment rate exists for this currency and period; rejecting it also keeps
				// getAmt from dividing by zero.
				BigDecimal adjustRate = getAdjustRate(curguid, year.toString(), month.toString());
				if (adjustRate.compareTo(BigDecimal.ZERO) == 0) {
					throw new BusinessException("请先设\"" + year + "." + month + "\"期间币种为\"" + curname + "\"的调整汇率！");
				}
				// Accounts with rows for the query "finance_gl_autotrans.15" are revalued per
				// assist-item combination, the rest as a whole; the same test classifies the
				// gain/loss accounts elsewhere.
				boolean isAssist = dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { cGUID });
				if (!isAssist) {
					// 选中的科目未参加辅助核算（按科目做转账）
					Map oriBalance = getAcctMap(map, dbsvr, cGUID, acctMap, adjustRate);
					// An empty map means getBalance found both differences zero, so the account
					// yields no line pair.
					if (oriBalance == null || oriBalance.isEmpty()) {
						continue;
					}
					if (MapUtils.getBooleanValue(oriBalance, "balanceZero", false)) {
						debitError++;
					}
					// getBalance keeps the difference on the side of the account's direction; a
					// debit-direction account with difference 12.50 gives iDebitAMT 12.50 and
					// iCreditAMT 0.
					BigDecimal iDebitAMT = MathUtil.getBigDecimal(MapUtils.getString(oriBalance, "iDebitAMT", "0"));
					BigDecimal iCreditAMT = MathUtil.getBigDecimal(MapUtils.getString(oriBalance, "iCreditAMT", "0"));
					if ((iDebitAMT.compareTo(BigDecimal.ZERO) == 0) && (iCreditAMT.compareTo(BigDecimal.ZERO) == 0)) {
						continue;
					}
					// Each balance yields two lines: the foreign account line, with iProLo
					// non-null and revaluation detail, and the gain/loss line, with iProLo null,
					// whose sign test in genVouLine is inverted so it lands on the opposite side.
					returnList.add(genVouLine(cGUID, oriBalance, adjustRate, acctMap, iProLo, acctMap_line, map));
					returnList.add(genVouLine(code, oriBalance, adjustRate, acctMap, null, acctMap_line, map));
				} else {
					// 选中的科目参加了辅助核算（按辅助核算项目做转账）
					Map assistBookMap = getAssistAcctMap(map, dbsvr, cGUID, acctMap, adjustRate);
					// A null book means both the opening and the period assist books were empty
					// for this account.
					if (assistBookMap.get("assistAcctBook") == null) {
						continue;
					}
					if (MapUtils.getBooleanValue(assistBookMap, "balanceZero", false)) {
						creditError++;
					}
					List list = (List) assistBookMap.get("assistAcctBook");
					for (int j = 0; j < list.size(); j++) {
						Map m = (Map) list.get(j);
						BigDecimal iDebitAMT = new BigDecimal(MapUtils.getString(m, "iDebitAMT", "0"));
						BigDecimal iCreditAMT = new BigDecimal(MapUtils.getString(m, "iCreditAMT", "0"));
						if ((iDebitAMT.compareTo(BigDecimal.ZERO) == 0) && (iCreditAMT.compareTo(BigDecimal.ZERO) == 0)) {
							continue;
						}
						if (m.isEmpty()) {
							continue;
						}
						// hasAssist true makes the account line carry the raw row under "acctItem"
						// and the assist names looked up in placctMap.
						returnList.add(genVouLine(cGUID, m, adjustRate, acctMap, iProLo, acctMap_line, true, map));
						// The gain/loss line of an assisted account carries "acctItem" only when
						// the first gain/loss account itself has assist rows.
						returnList.add(genVouLine(code, m, adjustRate, acctMap, null, acctMap_line, jiekuanRresult, map));
					}
				}

			}
		}
		// In the two-account case each gain/loss account is checked on its own, and either check
		// may throw.
		if (code.contains(",")) {
			checkNoPlet(map, dbsvr, returnList, code.split(",")[0], debitError, creditError, year, month, acctId);
			checkNoPlet(map, dbsvr, returnList, code.split(",")[1], debitError, creditError, year, month, acctId);
		} else {
			checkNoPlet(map, dbsvr, returnList, code, debitError, creditError, year, month, acctId);
		}
		StringBuffer sb = new StringBuffer();
		// Stamps dlastdate with the current time, written into the SQL as Timestamp.toString text,
		// on every transfer voucher row with itranftype 60, through a separately fetched "dbsvr"
		// bean.
		sb.append("update GL_TransferVoucher set dlastdate='").append(new Timestamp(System.currentTimeMillis()))
				.append("' where itranftype=").append("60");
		DbSvr dbsvr1 = (DbSvr) Context.getBean("dbsvr");
		dbsvr1.update(sb.toString(), new Object[0]);
		// The merged list, not returnList itself, becomes the voucher lines.
		return getSumPletAcct(dbsvr, returnList, code);
	}

	/**
	 * 合并汇兑损益科目的凭证行：汇兑损益科目参加辅助核算时逐行保留并按科目方向调整正负，
	 * 否则按借贷方向合计后各生成一条凭证行。
	 */
	private List<Map> getSumPletAcct(DbSvr dbsvr, List<Map> vouLinelist, String code) {
		List<Map> results = new ArrayList<Map>();
		// A null or empty list gives an empty result.
		if (CollectionUtils.isEmpty(vouLinelist)) {
			return results;
		}
		if (code.contains(",")) {
			BigDecimal sumDebit = BigDecimal.ZERO;
			BigDecimal sumCredit = BigDecimal.ZERO;
			/* 两个科目 */
			String jiekuanpelt = code.split(",")[0];
			String daikuanpelt = code.split(",")[1];
			// The direction strings are numeric, compared with each line's iDir text and used as
			// multipliers for the totals below.
			String jdir = dbsvr.queryForString("finance_gl_autotrans.28", new Object[] { jiekuanpelt });
			String ddir = dbsvr.queryForString("finance_gl_autotrans.28", new Object[] { daikuanpelt });
			for (Map map : vouLinelist) {
				// Lines for accounts other than the two gain/loss accounts are copied through
				// unchanged.
				String acctId = MapUtils.getString(map, getMapping("vouLine_acct"));
				if (acctId.equals(jiekuanpelt)) {
					String diff = map.get("iDir").toString();
					// The amount is read from the literal key "vouLine_amt" and written back
					// through getMapping.
					BigDecimal diffAmt = MathUtil.getBigDecimal(MapUtils.getString(map, "vouLine_amt", "0"));
					/* 汇兑损益科目是否参加辅助核算 */
					if (dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { jiekuanpelt })) {
						/* 判断取正负 */
						if (!diff.equals(jdir)) {
							map.put("iDir", new BigDecimal(diff).negate());
							map.put(getMapping("vouLine_amt"), diffAmt.negate());
						}
						results.add(map);
					} else if (diff.equals("1")) {
						sumDebit = sumDebit.add(diffAmt).setScale(PZCURSCALE, BigDecimal.ROUND_HALF_UP);
					} else {
						sumCredit = sumCredit.add(diffAmt).setScale(PZCURSCALE, BigDecimal.ROUND_HALF_UP);
					}

				} else if (acctId.equals(daikuanpelt)) {
					String diff = map.get("iDir").toString();
					BigDecimal diffAmt = MathUtil.getBigDecimal(MapUtils.getString(map, "vouLine_amt", "0"));
					/* 汇兑损益科目是否参加辅助核算 */
					if (dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { daikuanpelt })) {
						/* 判断取正负 */
						if (!diff.equals(ddir)) {
							map.put("iDir", new BigDecimal(diff).negate());
							map.put(getMapping("vouLine_amt"), diffAmt.negate());
						}
						results.add(map);
					} else if (diff.equals("1")) {
						sumDebit = sumDebit.add(diffAmt).setScale(PZCURSCALE, BigDecimal.ROUND_HALF_UP);
					} else {
						sumCredit = sumCredit.add(diffAmt).setScale(PZCURSCALE, BigDecimal.ROUND_HALF_UP);
					}
				} else {
					results.add(map);
				}
			}
			/* 借贷合计分别生成汇兑损益科目凭证行 */
			if (sumDebit.compareTo(BigDecimal.ZERO) != 0) {
				Map newMap = new HashMap();
				newMap.put(getMapping("vouLine_acct"), daikuanpelt);
				newMap.put(getMapping("vouLine_summary"), getRemark(null));
				newMap.put("iDir", ddir);
				newMap.put(getMapping("vouLine_amt"), sumDebit.multiply(new BigDecimal(ddir)).setScale(
						PZCURSCALE, BigDecimal.ROUND_HALF_UP));
				results.add(newMap);
			}
			// The credit total goes to the profit account with an amount of total times direction,
			// negated: sumCredit 25 with jdir "-1" gives 25.00.
			if (sumCredit.compareTo(BigDecimal.ZERO) != 0) {
				Map newMap = new HashMap();
				newMap.put(getMapping("vouLine_acct"), jiekuanpelt);
				newMap.put(getMapping("vouLine_summary"), getRemark(null));
				newMap.put("iDir", jdir);
				newMap.put(getMapping("vouLine_amt"), sumCredit.multiply(new BigDecimal(jdir)).negate().setScale(
						PZCURSCALE, BigDecimal.ROUND_HALF_UP));
				results.add(newMap);
			}
		} else {
			// Single-account case: both totals post to the same account on its direction, e.g.
			// with jdir "1" a debit total 40 gives 40.00 and a credit total 25 gives -25.00.
			BigDecimal sumDebit = BigDecimal.ZERO;
			BigDecimal sumCredit = BigDecimal.ZERO;
			/* 单个科目 */
			String diffpelt = code;
			String jdir = dbsvr.queryForString("finance_gl_autotrans.28", new Object[] { diffpelt });
			for (Map map : vouLinelist) {
				if (MapUtils.getString(map, getMapping("vouLine_acct")).equals(code)) {
					String diff = map.get("iDir").toString();
					BigDecimal diffAmt = MathUtil.getBigDecimal(MapUtils.getString(map, "vouLine_amt", "0"));
					/* 汇兑损益科目是否参加辅助核算 */
					if (dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { code })) {
						/* 判断取正负 */
						if (!diff.equals(jdir)) {
							// Same negation as the two-account branch: a line whose iDir differs
							// from the account direction gets both iDir and amount sign-flipped.
							map.put("iDir", new BigDecimal(diff).negate());
							map.put(getMapping("vouLine_amt"), diffAmt.negate());
						}
						results.add(map);
					} else if (diff.equals("1")) {
						sumDebit = sumDebit.add(diffAmt).setScale(PZCURSCALE, BigDecimal.ROUND_HALF_UP);
					} else {
						sumCredit = sumCredit.add(diffAmt).setScale(PZCURSCALE, BigDecimal.ROUND_HALF_UP);
					}
				} else {
					results.add(map);
				}
			}
			/* 借贷合计分别生成汇兑损益科目凭证行 */
			if (sumDebit.compareTo(BigDecimal.ZERO) != 0) {
				Map newMap = new HashMap();
				newMap.put(getMapping("vouLine_acct"), code);
				newMap.put(getMapping("vouLine_summary"), getRemark(null));
				newMap.put("iDir", jdir);
				newMap.put(getMapping("vouLine_amt"), sumDebit.multiply(new BigDecimal(jdir)).setScale(
						PZCURSCALE, BigDecimal.ROUND_HALF_UP));
				results.add(newMap);
			}
			if (sumCredit.compareTo(BigDecimal.ZERO) != 0) {
				Map newMap = new HashMap();
				newMap.put(getMapping("vouLine_acct"), code);
				newMap.put(getMapping("vouLine_summary"), getRemark(null));
				newMap.put("iDir", jdir);
				newMap.put(getMapping("vouLine_amt"), sumCredit.multiply(new BigDecimal(jdir)).negate().setScale(
						PZCURSCALE, BigDecimal.ROUND_HALF_UP));
				results.add(newMap);
			}
		}
		return results;
	}

	/**
	 * Throws the "no gain or loss" error when the generated lines or the counters show nothing to
	 * post; it returns normally otherwise and changes no data.
	 */
	private void checkNoPlet(Map map, DbSvr dbsvr, List returnList, String code, int debitError, int creditError,
			String year, String month, StringBuffer acctId) {
		StringBuffer sb_voucher = new StringBuffer();
		StringBuffer sb_acc = new StringBuffer();
		List<String> checkedIds = getCheckedAcctIds(map);
		// An empty line list always throws, whatever the counters say.
		if (returnList.size() != 0) {
			// For a plain gain/loss account the counters are weighed by mode; an assisted
			// gain/loss account only needs creditError nonzero.
			if (!dbsvr.isHasResult(DbSvr.getSQL("finance_gl_autotrans.15"), new Object[] { code })) {
				// check_plet defaults to "true", meaning every active voucher was counted; then
				// either counter being nonzero lets the build go on.
				if (MapUtils.getString(map, "check_plet", "true").equals("true")) {
					if (!(debitError != 0 || creditError != 0)) {
						throw new BusinessException("未发生汇兑损益！");
					}
				} else {
					// In posted-only mode it looks for unposted active vouchers of the period that
					// touch a checked account; the parameters are year, month, then ids, matching
					// the placeholder order.
					sb_voucher
							.append(
									"select a.cguid from gl_voucher a ,gl_voucherline b,gl_account c   where  a.cguid=b.cVouGUID and b.cAcctGUID=c.cguid and a.iyear=")
							.append("?").append(" and a.imonth=").append("?").append(
									" and a.dPostDate is  null and a.istatus=1").append(" and c.cguid in (").append(
									inPlaceholders(checkedIds.size())).append(")");
					List<Object> voucherParams = new ArrayList<Object>();
					voucherParams.add(year);
					voucherParams.add(month);
					voucherParams.addAll(checkedIds);
					// 是否有未记账的凭证
					if (dbsvr.isHasResult(sb_voucher.toString(), voucherParams.toArray())) {
						// With unposted vouchers present, it checks whether any checked account
						// has account-line rows; if none do, only debitError can let the build
						// continue.
						sb_acc.append(
								"select a.cguid from gl_account a,gl_accountline b where a.cguid=b.cacctguid  and  a.istatus=1 and a.cguid in (")
								.append(inPlaceholders(checkedIds.size())).append(")");
						// 是否有余额表
						if (!dbsvr.isHasResult(sb_acc.toString(), checkedIds.toArray())) {
							if (!(debitError != 0)) {
								throw new BusinessException("未发生汇兑损益！");
							}
						}
						else {
							if (!(debitError != 0 || creditError != 0)) {
								throw new BusinessException("未发生汇兑损益！");
							}
						}
					}
					// 无未记账的凭证
					else {
						if (!(debitError != 0 || creditError != 0)) {
							throw new BusinessException("未发生汇兑损益！");
						}
					}
				}
			} else {
				if (!(creditError != 0)) {
					throw new BusinessException("未发生汇兑损益！");
				}
			}
		} else {
			throw new BusinessException("未发生汇兑损益！");
		}

	}

	private Map genVouLine(String cGUID, Map oriBalance, BigDecimal adjustRate, Map acctMap, String iProLo,
			Map acctMap_line, Map map) {
		// Plain-account overload; passes hasAssist false so no assist names or "acctItem" are
		// attached.
		return genVouLine(cGUID, oriBalance, adjustRate, acctMap, iProLo, acctMap_line, false, map);
	}

	/**
	 * 生成凭证行：按科目方向和调汇差额的正负确定借贷方向及金额；
	 * iProLo不为null时为外币科目行，补充调汇明细。
	 */
	private Map genVouLine(String cGUID, Map oriBalance, BigDecimal adjustRate, Map acctMap, String iProLo,
			Map acctMap_line, boolean hasAssist, Map map) {
		// dir is read through string concatenation, so an Integer or a String both parse; the
		// account row must carry it. Positive means a debit-direction account.
		BigDecimal dir = new BigDecimal(acctMap.get("dir") + "");
		String curguid = (String) acctMap.get("curid");
		String oper = (String) acctMap.get("oper");
		// Decimal places for the detail fields come from the GL_Param_CurrDecLen preference, 2
		// when unset; line amounts are always rounded to 2.
		int scale_currency = Integer.parseInt(Prefer.get("GL_Param_CurrDecLen") != null ? Prefer
				.get("GL_Param_CurrDecLen") : "2");
		// Values must be BigDecimal or null; getBalance, getAcctAssistBook, getInitAssistBook and
		// getAssistBalance all store BigDecimal here.
		BigDecimal iDebitAMT = (oriBalance.get("iDebitAMT") != null ? (BigDecimal) oriBalance.get("iDebitAMT")
				: BigDecimal.ZERO);
		BigDecimal iCreditAMT = (oriBalance.get("iCreditAMT") != null ? (BigDecimal) oriBalance.get("iCreditAMT")
				: BigDecimal.ZERO);
		Map result = new HashMap();
		Map map1 = new HashMap();
		map1.put(getMapping("vouLine_currency"), curguid);
		map1.put(getMapping("vouLine_summary"), getRemark(null));
		// Trailing zeros are stripped, so a rate of 6.900000 is stored as "6.9".
		map1.put(getMapping("vouLine_rate"), adjustRate.stripTrailingZeros().toPlainString());
		map1.put(getMapping("vouLine_docdate"), 1);
		if (dir.compareTo(BigDecimal.ZERO) > 0) {
			// The account line (iProLo non-null) tests signum against 1 and the gain/loss line
			// against -1. A difference of +12.50 gives the account line iDir 1, "12.5"; the
			// gain/loss line takes the else branch: iDir -1, "12.5", and the second id of a comma
			// pair.
			if (iDebitAMT.signum() == 1 * (iProLo == null ? -1 : 1)) {

				map1.put("iDir", 1);
				// Amounts are stored as strings: 12.50 becomes "12.5" and 100.00 becomes "100";
				// getSumPletAcct parses them back.
				map1.put(getMapping("vouLine_amt"), iDebitAMT.abs().setScale(2, BigDecimal.ROUND_HALF_UP)
						.stripTrailingZeros().toPlainString());
				if (cGUID.contains(",")) {
					cGUID = cGUID.split(",")[0];
				}
			} else {
				// For a difference of -8, an account row with iProLo "1" stays debit with amount
				// "-8"; otherwise it moves to credit with "8".
				if (iProLo != null && iProLo.equals("1")) {
					map1.put("iDir", 1);
					map1.put(getMapping("vouLine_amt"), iDebitAMT.abs().negate().setScale(2,
							BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
				} else {
					map1.put("iDir", -1);
					map1.put(getMapping("vouLine_amt"), iDebitAMT.abs().setScale(2, BigDecimal.ROUND_HALF_UP)
							.stripTrailingZeros().toPlainString());

				}
				if (cGUID.contains(",")) {
					cGUID = cGUID.split(",")[1];
				}
			}
		} else {
			// Credit-direction mirror of the debit case: a positive credit difference puts the
			// account line on credit and, through the -1 test, the gain/loss line on debit.
			if (iCreditAMT.signum() == 1 * (iProLo == null ? -1 : 1)) {
				map1.put("iDir", -1);
				map1.put(getMapping("vouLine_amt"), iCreditAMT.abs().setScale(2, BigDecimal.ROUND_HALF_UP)
						.stripTrailingZeros().toPlainString());
				if (cGUID.contains(",")) {
					cGUID = cGUID.split(",")[0];
				}
			} else {
				if (iProLo != null && iProLo.equals("1")) {
					map1.put("iDir", -1);
					map1.put(getMapping("vouLine_amt"), iCreditAMT.abs().negate().setScale(2,
							BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
				} else {
					map1.put("iDir", 1);
					map1.put(getMapping("vouLine_amt"), iCreditAMT.abs().setScale(2, BigDecimal.ROUND_HALF_UP)
							.stripTrailingZeros().toPlainString());
				}
				if (cGUID.contains(",")) {
					cGUID = cGUID.split(",")[1];
				}
			}
		}
		// The account id is written after the split, so a gain/loss line never carries the comma
		// pair.
		map1.put(getMapping("vouLine_acct"), cGUID);
		if (iProLo != null) {// 外币科目行补充调汇明细，汇兑损益科目行传入null
			BigDecimal monAndinit = null;// 金额
			BigDecimal monfAndinitf = null;// 外币
			// Plain-account balances from getBalance carry separate mon/monf and init/initf, while
			// assist rows already hold the combined monAndinit and monfAndinitf.
			if (oriBalance.get("monAndinit") == null) {
				// 将期初和本期发生合并
				BigDecimal monf = MathUtil.getBigDecimal(oriBalance.get("monf"));
				BigDecimal mon = MathUtil.getBigDecimal(oriBalance.get("mon"));
				BigDecimal initf = MathUtil.getBigDecimal(oriBalance.get("initf"));
				BigDecimal init = MathUtil.getBigDecimal(oriBalance.get("init"));
				monAndinit = mon.add(init);// 金额
				monfAndinitf = monf.add(initf);// 外币
			} else {
				monAndinit = MathUtil.getBigDecimal(oriBalance.get("monAndinit"));// 金额
				monfAndinitf = MathUtil.getBigDecimal(oriBalance.get("monfAndinitf"));// 外币
			}
			Map m = new HashMap();
			m.put("cFCode", MapUtils.getString(acctMap_line, "code", ""));
			m.put("cFName", MapUtils.getString(acctMap_line, "name", ""));
			m.put("cAdjustRate", adjustRate);// 调整汇率
			m.put("cFAmt", monfAndinitf.setScale(scale_currency, BigDecimal.ROUND_HALF_UP));// 外币
			m.put("cAmt", monAndinit.setScale(scale_currency, BigDecimal.ROUND_HALF_UP));// 金额
			BigDecimal cAdjustAmt = BigDecimal.ZERO;
			// oper "*" multiplies the foreign balance by the rate, anything else divides: foreign
			// 1000 at 6.9 gives 6900.00, and with a local balance of 6850 cDiffAmt becomes 50.00.
			if (oper.equals("*")) {
				cAdjustAmt = monfAndinitf.multiply(adjustRate).setScale(scale_currency, BigDecimal.ROUND_HALF_UP);// 调整金额
			} else {
				cAdjustAmt = monfAndinitf.divide(adjustRate, scale_currency, BigDecimal.ROUND_HALF_UP);// 调整金额
			}
			m.put("cAdjustAmt", cAdjustAmt);

			// The difference passes through a string and is rounded again to the currency scale
			// before it is stored.
			String dd = new BigDecimal(MapUtils.getString(m, "cAdjustAmt", "0")).subtract(monAndinit).setScale(
					scale_currency, BigDecimal.ROUND_HALF_UP)
					+ "";

			m.put("cDiffAmt", new BigDecimal(dd).setScale(scale_currency, BigDecimal.ROUND_HALF_UP));// 调整损益
			// placctMap is keyed by the account id followed by the 19 assist guids in this fixed
			// order, missing ones as empty strings; a key not found gives empty assist fields.
			if (hasAssist) {
				StringBuffer cAuxGUID = new StringBuffer();
				cAuxGUID.append(cGUID).append(
						MapUtils.getString(oriBalance, "auxiliary_cCustGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cDeptGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cEmpGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cSupGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID1", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID2", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID3", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID4", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID5", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID6", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID7", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID8", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID9", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cAccItemGUID10", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cMateGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_cStorGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_CRevenueGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_CFuntionOutGUID", "")).append(
						MapUtils.getString(oriBalance, "auxiliary_CEcomomicOutGUID", ""));
				Map placctMap = (Map) map.get("placctMap");
				m.put("cFuzhu",
						placctMap.get(cAuxGUID.toString()) == null ? "" : ((Map) placctMap.get(cAuxGUID
								.toString())).get("cFuzhu"));
				m.put("cFuzhuCode",
						placctMap.get(cAuxGUID.toString()) == null ? "" : ((Map) placctMap.get(cAuxGUID
								.toString())).get("cFuzhuCode"));
				m.put("cFuzhuName",
						placctMap.get(cAuxGUID.toString()) == null ? "" : ((Map) placctMap.get(cAuxGUID
								.toString())).get("cFuzhuName"));
			}
			map1.putAll(m);
		}
		// Assisted lines keep the raw balance row under "acctItem" alongside the line fields.
		if (hasAssist) {
			result.put("acctItem", oriBalance);
		}
		result.putAll(map1);
		return result;
	}

	/**
	 * Builds one plain account's balance map: opening difference from getInitBook plus period
	 * difference from getAcctBook, combined by getBalance.
	 */
	private Map getAcctMap(Map map, DbSvr dbsvr, String cGUID, Map acctMap, BigDecimal adjustRate) {
		String[] ym = getYearMonth(map);
		String year = ym[0];
		String month = ym[1];
		Map originBalance = new HashMap();// 最终结果
		// 期初余额
		Map initBookMap = getInitBook(dbsvr, cGUID, year, month, acctMap, adjustRate);
		// 本期全部凭证的发生额
		Map acctBookMap = getAcctBook(dbsvr, true, cGUID, year, month, acctMap, adjustRate);
		// getAcctBook returns null when the period has no vouchers; MapUtils reads of a null map
		// give their defaults, so only the opening difference counts then.
		originBalance = getBalance(initBookMap, acctBookMap, acctMap);
		// check_plet defaults to "true": all active vouchers count, and balanceZero is true when
		// the balance map is non-empty, meaning a nonzero difference exists.
		if (MapUtils.getString(map, "check_plet", "true").equalsIgnoreCase("true")) {
			originBalance.put("balanceZero", originBalance.isEmpty() ? false : true);
			return originBalance;
		} else {
			// 本期已记账凭证的发生额
			Map map2 = getAcctBook(dbsvr, false, cGUID, year, month, acctMap, adjustRate);
			Map originBalance2 = getBalance(initBookMap, map2, acctMap);
			originBalance2.put("balanceZero", originBalance.isEmpty() ? false : true);
			return originBalance2;
		}
	}

	/**
	 * Assisted counterpart of getAcctMap, returning the per-combination rows under
	 * "assistAcctBook" and the flag under "balanceZero".
	 */
	private Map getAssistAcctMap(Map map, DbSvr dbsvr, String cGUID, Map acctMap, BigDecimal adjustRate) {
		String[] ym = getYearMonth(map);
		String year = ym[0];
		String month = ym[1];
		List assistOriginBalance = new ArrayList();// 用于存放辅助帐
		// 辅助账期初余额
		List initAssistBook = getInitAssistBook(dbsvr, cGUID, year, month, acctMap, adjustRate);
		// 本期全部凭证的辅助账发生额
		List acctAssistBook = getAcctAssistBook(dbsvr, true, cGUID, year, month, acctMap, adjustRate);
		assistOriginBalance = getAssistBalance(initAssistBook, acctAssistBook, acctMap);
		Map _map = new HashMap();
		// getAssistBalance returns either null or a non-empty list, so this flag comes out true
		// either way.
		_map.put("balanceZero", assistOriginBalance == null ? true : !assistOriginBalance.isEmpty());
		if (MapUtils.getString(map, "check_plet", "true").equalsIgnoreCase("true")) {
			_map.put("assistAcctBook", assistOriginBalance);
			return _map;
		} else {
			// 本期已记账凭证的辅助账发生额
			List acctAssistBook_ = getAcctAssistBook(dbsvr, false, cGUID, year, month, acctMap, adjustRate);
			_map.put("assistAcctBook", getAssistBalance(initAssistBook, acctAssistBook_, acctMap));
			return _map;
		}
	}

	/**
	 * 合并期初与本期辅助账，核算项目相同的记录累加金额。
	 */
	@SuppressWarnings("unchecked")
	private List<Map> getAssistBalance(List<Map> initAssistBook, List<Map> acctAssistBook, Map map) {
		List<Map> resultList = new ArrayList<Map>();
		// Both books empty gives null, which getVoucherLine treats as nothing to post; one empty
		// book returns the other list as it is.
		if ((initAssistBook == null || initAssistBook.isEmpty())
				&& (acctAssistBook == null || acctAssistBook.isEmpty())) {
			return null;
		} else if ((initAssistBook == null || initAssistBook.isEmpty())
				&& (acctAssistBook != null && !acctAssistBook.isEmpty())) {
			return acctAssistBook;
		} else if ((initAssistBook != null && !initAssistBook.isEmpty())
				&& (acctAssistBook == null || acctAssistBook.isEmpty())) {
			return initAssistBook;
		} else {
			List<Map> repeatList = new ArrayList<Map>();
			// Each period row absorbs every opening row with the same assist items: differences
			// and combined balances are added in place, e.g. an opening difference 10 and a period
			// difference 5 give 15.
			for (Map acctmap : acctAssistBook) {
				for (Map initmap : initAssistBook) {
					/**
					 * equalAssitItem是核算项目判断。
					 */
					if (equalAssitItem(acctmap, initmap)) {
						// Period rows hold BigDecimal values from getAcctAssistBook, so they are
						// cast, while opening values are re-parsed from their strings.
						BigDecimal acct_iDebitAMT = (acctmap.get("iDebitAMT") != null ? (BigDecimal) acctmap
								.get("iDebitAMT")
								: BigDecimal.ZERO);
						BigDecimal acct_iCreditAMT = (acctmap.get("iCreditAMT") != null ? (BigDecimal) acctmap
								.get("iCreditAMT")
								: BigDecimal.ZERO);
						BigDecimal init_iDebitAMT = new BigDecimal(MapUtils.getString(initmap, "iDebitAMT", "0"));
						BigDecimal init_iCreditAMT = new BigDecimal(MapUtils.getString(initmap, "iCreditAMT", "0"));
						BigDecimal iDebitAMT = acct_iDebitAMT.add(init_iDebitAMT);// 期间发生+期初
						BigDecimal iCreditAMT = acct_iCreditAMT.add(init_iCreditAMT);// 期间发生+期初
						acctmap.put("iDebitAMT", iDebitAMT);
						acctmap.put("iCreditAMT", iCreditAMT);

						BigDecimal monAndinit = (new BigDecimal(MapUtils.getString(acctmap, "monAndinit", "0")))
								.add(new BigDecimal(MapUtils.getString(initmap, "monAndinit", "0")));// 金额
						BigDecimal monfAndinitf = (new BigDecimal(MapUtils.getString(acctmap, "monfAndinitf", "0")))
								.add(new BigDecimal(MapUtils.getString(initmap, "monfAndinitf", "0")));// 外币
						acctmap.put("monAndinit", monAndinit);
						acctmap.put("monfAndinitf", monfAndinitf);
						repeatList.add(initmap);
					}
				}
				resultList.add(acctmap);
			}
			// Opening rows that matched no period row are appended after all period rows; contains
			// uses map content equality.
			for (Map initmap : initAssistBook) {
				if (!repeatList.contains(initmap)) {
					resultList.add(initmap);
				}
			}
			return resultList;
		}
	}

	/**
	 * Sums period movements per assist-item combination: lessThan true counts every active voucher
	 * of the period, false only posted vouchers or those with iTranType 102. Edition "g" groups by
	 * three more assist columns.
	 */
	private List<Map> getAcctAssistBook(DbSvr dbsvr, boolean lessThan, String cGUID, String year, String month,
			Map acctMap, BigDecimal adjustRate) {
		List listResult = null;
		String edition = EditionService.getCode();
		BigDecimal dir = new BigDecimal(acctMap.get("dir") + "");
		String oper = MapUtils.getString(acctMap, "oper", "");
		String sql = null;
		if (edition.toLowerCase().equals("g")) {
			if (lessThan) {
				sql = "select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=? and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ";
			} else {
				sql = "select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=? and ((dPostDate is not null) or (iTranType=102))  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID";
			}
		} else {
			if (lessThan) {
				sql = "select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID";
			} else {
				sql = "select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?   and ((dPostDate is not null) or (iTranType=102))  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID";
			}
		}
		// Parameters are account, year, month, in the order of the placeholders in each statement.
		listResult = dbsvr.getListResult(sql, new Object[] { cGUID, year, month });
		List list = new ArrayList();
		if (listResult != null && listResult.size() > 0) {
			for (int i = 0; i < listResult.size(); i++) {
				Map balance = (Map) listResult.get(i);
				BigDecimal iDebitAMT = (BigDecimal) MapUtils.getObject(balance, "iDebitAMT") != null ? (BigDecimal) MapUtils
						.getObject(balance, "iDebitAMT")
						: BigDecimal.ZERO;
				BigDecimal iCreditAMT = (BigDecimal) MapUtils.getObject(balance, "iCreditAMT") != null ? (BigDecimal) MapUtils
						.getObject(balance, "iCreditAMT")
						: BigDecimal.ZERO;
				BigDecimal iDebitAMT_F = (BigDecimal) MapUtils.getObject(balance, "iDebitAMT_F") != null ? (BigDecimal) MapUtils
						.getObject(balance, "iDebitAMT_F")
						: BigDecimal.ZERO;// 外币
				BigDecimal iCreditAMT_F = (BigDecimal) MapUtils.getObject(balance, "iCreditAMT_F") != null ? (BigDecimal) MapUtils
						.getObject(balance, "iCreditAMT_F")
						: BigDecimal.ZERO;// 外币
				BigDecimal monAndinit = null;// 金额
				BigDecimal monfAndinitf = null;// 外币
				Map result = new HashMap(balance);
				// Debit direction: local and foreign balances are debit minus credit, and the
				// difference is the revalued foreign amount at 2 places minus local. Foreign 500
				// at 7.1 with "*" gives 3550.00; with local 3500, iDebitAMT becomes 50.00.
				if (dir.compareTo(BigDecimal.ZERO) > 0) {
					monAndinit = iDebitAMT.subtract(iCreditAMT);// 金额
					monfAndinitf = iDebitAMT_F.subtract(iCreditAMT_F);// 外币
					BigDecimal scale_2 = getAmt(monfAndinitf, oper, adjustRate).setScale(2,
							BigDecimal.ROUND_HALF_UP);
					iDebitAMT = scale_2.subtract(monAndinit).setScale(2, BigDecimal.ROUND_HALF_UP);// 调汇差额
					result.put("iDebitAMT", iDebitAMT);
					result.put("iCreditAMT", BigDecimal.ZERO);
				}
				// Credit direction mirrors this with credit minus debit and stores the difference
				// in iCreditAMT, zeroing iDebitAMT.
				if (dir.compareTo(BigDecimal.ZERO) < 0) {
					monAndinit = iCreditAMT.subtract(iDebitAMT);// 金额
					monfAndinitf = iCreditAMT_F.subtract(iDebitAMT_F);// 外币
					BigDecimal scale_2 = getAmt(monfAndinitf, oper, adjustRate).setScale(2,
							BigDecimal.ROUND_HALF_UP);
					iCreditAMT = scale_2.subtract(monAndinit).setScale(2, BigDecimal.ROUND_HALF_UP);// 调汇差额
					result.put("iCreditAMT", iCreditAMT);
					result.put("iDebitAMT", BigDecimal.ZERO);
				}
				// These keys hold only period amounts here; getAssistBalance adds the opening
				// amounts into them.
				result.put("monAndinit", monAndinit);
				result.put("monfAndinitf", monfAndinitf);
				list.add(result);
			}
		}
		return list;
	}

	/**
	 * Reads opening assist balances for the period and puts iInitAMT on the debit columns for
	 * debit-direction accounts and on the credit columns otherwise, so the same difference formula
	 * as getAcctAssistBook applies.
	 */
	@SuppressWarnings("unchecked")
	private List<Map> getInitAssistBook(DbSvr dbsvr, String cGUID, String year, String month, Map acctMap,
			BigDecimal adjustRate) {
		String edition = EditionService.getCode();
		String sql = null;
		List returnList = new ArrayList();
		BigDecimal dir = new BigDecimal(acctMap.get("dir") + "");
		if (dir.compareTo(BigDecimal.ZERO) > 0) {
			if (edition.toLowerCase().equals("g")) {
				sql = " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID,CEcomomicOutGUID as auxiliary_CEcomomicOutGUID, iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=? and imonth=? and cAcctGUID=? and istatus=1 ";
			} else {
				sql = " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=? and imonth=? and cAcctGUID=? and istatus=1 ";
			}
		} else {
			if (edition.toLowerCase().equals("g")) {
				sql = " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID,CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=? and imonth=? and cAcctGUID=? and istatus=1 ";
			} else {
				sql = " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4,cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8,cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID,cStorGUID as auxiliary_cStorGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=? and imonth=? and cAcctGUID=? and istatus=1 ";
			}
		}
		// Parameter order here is year, month, account, unlike the period query.
		List listResult = dbsvr.getListResult(sql, new Object[] { year, month, cGUID });
		String oper = MapUtils.getString(acctMap, "oper", "");
		if (listResult != null && listResult.size() > 0) {
			for (int i = 0; i < listResult.size(); i++) {
				Map balance = (Map) listResult.get(i);
				// Values are parsed from strings because the statements return literal '0' text
				// alongside numeric columns.
				BigDecimal iDebitAMT = new BigDecimal(MapUtils.getString(balance, "iDebitAMT", "0"));
				BigDecimal iCreditAMT = new BigDecimal(MapUtils.getString(balance, "iCreditAMT", "0"));
				BigDecimal iDebitAMT_F = new BigDecimal(MapUtils.getString(balance, "iDebitAMT_F", "0"));// 外币
				BigDecimal iCreditAMT_F = new BigDecimal(MapUtils.getString(balance, "iCreditAMT_F", "0"));// 外币
				BigDecimal monAndinit = null;// 金额
				BigDecimal monfAndinitf = null;// 外币
				Map result = new HashMap(balance);
				if (dir.compareTo(BigDecimal.ZERO) > 0) {
					monAndinit = iDebitAMT.subtract(iCreditAMT);// 金额
					monfAndinitf = iDebitAMT_F.subtract(iCreditAMT_F);// 外币
					BigDecimal scale_2 = getAmt(monfAndinitf, oper, adjustRate).setScale(2,
							BigDecimal.ROUND_HALF_UP);
					iDebitAMT = scale_2.subtract(monAndinit).setScale(2, BigDecimal.ROUND_HALF_UP);// 调汇差额
					result.put("iDebitAMT", iDebitAMT);
					result.put("iCreditAMT", BigDecimal.ZERO);
				}
				if (dir.compareTo(BigDecimal.ZERO) < 0) {
					monAndinit = iCreditAMT.subtract(iDebitAMT);// 金额
					monfAndinitf = iCreditAMT_F.subtract(iDebitAMT_F);// 外币
					BigDecimal scale_2 = getAmt(monfAndinitf, oper, adjustRate).setScale(2,
							BigDecimal.ROUND_HALF_UP);
					iCreditAMT = scale_2.subtract(monAndinit).setScale(2, BigDecimal.ROUND_HALF_UP);// 调汇差额
					result.put("iCreditAMT", iCreditAMT);
					result.put("iDebitAMT", BigDecimal.ZERO);
				}
				result.put("monAndinit", monAndinit);
				result.put("monfAndinitf", monfAndinitf);
				returnList.add(result);
			}
		}
		return returnList;
	}

	private Map getInitBook(DbSvr dbsvr, String cGUID, String year, String month, Map acctMap, BigDecimal adjustRate) {
		Map result = new HashMap();// 返回结果
		String oper = MapUtils.getString(acctMap, "oper", "");
		Map initBook = getAcctInit(year.toString(), month.toString(), cGUID);
		BigDecimal iInitAMT = (BigDecimal) MapUtils.getNumber(initBook, "iInitAMT", BigDecimal.ZERO);
		BigDecimal iInitAMT_F = (BigDecimal) MapUtils.getNumber(initBook, "iInitAMT_F", BigDecimal.ZERO);
		// initn is the opening foreign amount revalued to 2 places minus the opening local amount:
		// foreign 200 at 7.0 with "*" gives 1400.00, and local 1380 gives 20.00. With no
		// account-book row both read as zero.
		result.put("initn", getAmt(iInitAMT_F, oper, adjustRate).setScale(2, BigDecimal.ROUND_HALF_UP).subtract(
				iInitAMT).setScale(2, BigDecimal.ROUND_HALF_UP));// 期初调汇差额
		result.put("initf", iInitAMT_F);// 期初外币
		result.put("init", iInitAMT);// 期初金额
		return result;
	}

	/**
	 * Period movements of one account; lessThan picks all active vouchers or only posted or type
	 * 102 ones.
	 */
	private Map getAcctBook(DbSvr dbsvr, boolean lessThan, String cGUID, String year, String month, Map acctMap,
			BigDecimal adjustRate) {
		Map result = new HashMap();// 返回结果
		String sql = null;
		if (lessThan) {
			sql = "select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?  and istatus=1 ) group by  d.cguid ";
		} else {
			sql = "select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=? and ((dPostDate is not null) or (iTranType=102)) and istatus=1 ) group by  d.cguid ";
		}
		// No voucher rows gives null, which getBalance reads as zero differences.
		Map acctBookMap = dbsvr.getOneRecorder(sql, new Object[] { cGUID, year, month });
		if (acctBookMap == null || acctBookMap.isEmpty()) {
			return null;
		}
		BigDecimal iDebitAMT = (BigDecimal) MapUtils.getObject(acctBookMap, "iDebitAMT") != null ? (BigDecimal) MapUtils
				.getObject(acctBookMap, "iDebitAMT") : BigDecimal.ZERO;
		BigDecimal iCreditAMT = (BigDecimal) MapUtils.getObject(acctBookMap, "iCreditAMT") != null ? (BigDecimal) MapUtils
				.getObject(acctBookMap, "iCreditAMT") : BigDecimal.ZERO;
		BigDecimal iDebitAMT_F = (BigDecimal) MapUtils.getObject(acctBookMap, "iDebitAMT_F") != null ? (BigDecimal) MapUtils
				.getObject(acctBookMap, "iDebitAMT_F") : BigDecimal.ZERO;
		BigDecimal iCreditAMT_F = (BigDecimal) MapUtils.getObject(acctBookMap, "iCreditAMT_F") != null ? (BigDecimal) MapUtils
				.getObject(acctBookMap, "iCreditAMT_F") : BigDecimal.ZERO;
		BigDecimal dir = new BigDecimal(acctMap.get("dir") + "");
		String oper = MapUtils.getString(acctMap, "oper", "");
		BigDecimal monAmt = null;// 本期金额
		BigDecimal monfAmt = null;// 本期外币
		// Only one of mdebt or mcredit is set, chosen by the account direction; a zero direction
		// sets neither.
		if (dir.compareTo(BigDecimal.ZERO) > 0) {
			monAmt = iDebitAMT.subtract(iCreditAMT);// 本期金额
			monfAmt = iDebitAMT_F.subtract(iCreditAMT_F);// 本期外币
			// 本期借方调汇差额
			result.put("mdebt", getAmt(monfAmt, oper, adjustRate).setScale(2, BigDecimal.ROUND_HALF_UP).subtract(
					monAmt).setScale(2, BigDecimal.ROUND_HALF_UP));
		}

		if (dir.compareTo(BigDecimal.ZERO) < 0) {
			monAmt = iCreditAMT.subtract(iDebitAMT);// 本期金额
			monfAmt = iCreditAMT_F.subtract(iDebitAMT_F);// 本期外币
			// 本期贷方调汇差额
			result.put("mcredit", getAmt(monfAmt, oper, adjustRate).setScale(2, BigDecimal.ROUND_HALF_UP).subtract(
					monAmt).setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		result.put("mon", monAmt);// 本期金额
		result.put("monf", monfAmt);// 本期外币
		return result;
	}

	/**
	 * Adds the opening difference to the period difference on the direction's side: debit account
	 * with init 20 and mdebt 5 gives iDebitAMT 25.00. Both sums zero returns an empty map, which
	 * callers treat as nothing to post.
	 */
	private Map getBalance(Map initBook, Map acctBook, Map acctMap) {
		Map originBalance = new HashMap();// 余额表结果
		BigDecimal dir = new BigDecimal(acctMap.get("dir") + "");
		BigDecimal init = MathUtil.getBigDecimal(MapUtils.getString(initBook, "initn", "0"));// 期初调汇差额
		BigDecimal mon_debit = MathUtil.getBigDecimal(MapUtils.getString(acctBook, "mdebt", "0"));// 本期借方调汇差额
		BigDecimal mon_credit = MathUtil.getBigDecimal(MapUtils.getString(acctBook, "mcredit", "0"));// 本期贷方调汇差额
		BigDecimal iDebitAMT = mon_debit;
		BigDecimal iCreditAMT = mon_credit;
		if (dir.compareTo(BigDecimal.ZERO) > 0) {
			iDebitAMT = mon_debit.add(init).setScale(2, BigDecimal.ROUND_HALF_UP);
		} else {
			iCreditAMT = mon_credit.add(init).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		if (iDebitAMT.compareTo(BigDecimal.ZERO) != 0 || iCreditAMT.compareTo(BigDecimal.ZERO) != 0) {
			originBalance.put("init", MathUtil.getBigDecimal(MapUtils.getString(initBook, "init", "0")));// 期初金额
			originBalance.put("initf", MathUtil.getBigDecimal(MapUtils.getString(initBook, "initf", "0")));// 期初外币
			originBalance.put("mon", MathUtil.getBigDecimal(MapUtils.getString(acctBook, "mon", "0")));// 本期金额
			originBalance.put("monf", MathUtil.getBigDecimal(MapUtils.getString(acctBook, "monf", "0")));// 本期外币
			originBalance.put("iDebitAMT", iDebitAMT);
			originBalance.put("iCreditAMT", iCreditAMT);
		}
		return originBalance;
	}

	/**
	 * Division keeps the dividend's scale: 1000.00 / 7 gives 142.86 but 1000 / 7 gives 143 before
	 * callers round to 2. getVoucherLine rejects a zero rate first.
	 */
	private BigDecimal getAmt(BigDecimal decimal, String oper, BigDecimal rate) {
		if (oper.equals("*")) {
			return decimal.multiply(rate);
		}
		return decimal.divide(rate, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Opening local and foreign amounts of the account for the period; callers read them with
	 * defaults, so a missing row counts as zero.
	 */
	private Map getAcctInit(String year, String month, String cGUID) {
		StringBuffer sb = new StringBuffer();
		sb.append(" select iInitAMT_F,iInitAMT  from GL_AccountBook where  iyear=?").append(
				" and imonth=?").append(" and cAcctGUID=?").append(" and istatus=1 ");
		return DbSvr.getDbService(null).getOneRecorder(sb.toString(), new Object[] { year, month, cGUID });
	}

	/**
	 * The voucher type comes from the request's "vouchtype" and the source list string from
	 * getGenTranfVoucher.
	 */
	private Map initVoucher(Map map, String generateVouchers) {
		Map resultMap = new HashMap();
		resultMap.put(getMapping("vouType"), MapUtils.getString(map, "vouchtype"));
		resultMap.put(getMapping("genTranfVoucher"), generateVouchers);
		return resultMap;
	}

	private String getGenTranfVoucher(List<Map> voucherList) {
		StringBuffer sb = new StringBuffer();
		if (voucherList != null && voucherList.size() > 0) {
			for (Map m : voucherList) {
				String cvouguid = (String) m.get("voucherId");
				String cvoulineguid = (String) m.get("voucherLineId");
				sb.append(cvouguid).append(":").append(cvoulineguid).append(",");
			}
			// Removes the trailing comma left by the loop.
			sb.deleteCharAt(sb.length() - 1);
			return sb.toString();
		}
		return "";
	}

	// 判断本期间的关联的核算科目的凭证是否有权限生成
	private void checkDataRight(List<Map> voucherList, String year, String month) {
		StringBuffer error = new StringBuffer();
		String pzGUIDS = new PzManager().getAllPzGUIDSbyUserGUID(SecurityService.getId(), year.toString(), month
				.toString());
		DbSvr dbsvr = DbSvr.getDbService(null);
		List list = dbsvr.getListResult(pzGUIDS, new Object[0]);
		List pzList = AcctUtil.extractListMap(list, "cguid");
		if (voucherList != null && voucherList.size() > 0) {
			for (Map m : voucherList) {
				String cvouguid = (String) m.get("voucherId");
				if (pzList != null && pzList.contains(cvouguid)) {
					StringBuffer s = new StringBuffer();
					s.append(m.get("vouTypeCode")).append("-").append(m.get("vouCode"));
					// Wrapping both sides in commas matches whole entries only: with error "A-1,"
					// the entry "A-1" is found and skipped, but "A-10" is not.
					if (("," + error).indexOf("," + s + ",") == -1) {
						error.append(m.get("vouTypeCode")).append("-").append(m.get("vouCode")).append(",");
					}
				}
			}
		}
		if (error.length() > 0) {
			error.deleteCharAt(error.length() - 1);
			throw new BusinessException("您没有凭证" + error.toString() + "的权限，不允许对应结转");
		}
	}

	/**
	 * Ids of rows whose "checked" reads "1"; a row without the key defaults to "0" and is left
	 * out.
	 */
	private List<String> getCheckedAcctIds(Map map) {
		List<String> ids = new ArrayList<String>();
		List currencyList = (List) map.get("currency_list");
		if (currencyList != null) {
			for (int i = 0; i < currencyList.size(); i++) {
				Map m = (Map) currencyList.get(i);
				if (MapUtils.getString(m, "checked", "0").equals("1")) {
					ids.add(MapUtils.getString(m, "id"));
				}
			}
		}
		return ids;
	}

	/**
	 * Builds the placeholder list for an IN clause: 3 gives "?,?,?", 0 gives an empty string.
	 */
	private String inPlaceholders(int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private List<Map> getSrcVouList(Map map, DbSvr dbsvr, String accts, String year, String month) {
		StringBuffer listbuffer = new StringBuffer();
		List<String> checkedIds = getCheckedAcctIds(map);
		// Parameters are the checked ids first, then year and month, matching the placeholders
		// that follow the IN list.
		List<Object> params = new ArrayList<Object>(checkedIds);
		params.add(year);
		params.add(month);
		// Default mode takes lines from every active voucher of the period; otherwise only
		// vouchers with a post date, with no type 102 exception.
		if (MapUtils.getString(map, "check_plet", "true").equals("true")) {
			listbuffer
					.append(
							"select b.cvouguid voucherId,b.cguid voucherlineId, a.cCode vouCode, vouType.cCode vouTypeCode from gl_voucher a, gl_voucherline b,gl_account d,gl_vouchertype vouType where a.istatus=1 and a.cVouTypeGUID=vouType.cGUID and b.cacctguid=d.cguid and a.cguid=b.cvouguid  and b.cacctguid in (")
					.append(inPlaceholders(checkedIds.size())).append(") and a.iyear=").append("?").append(" and a.imonth=").append("?");
		} else {
			listbuffer
					.append(
							"select b.cvouguid voucherId,b.cguid voucherlineId, a.cCode vouCode, vouType.cCode vouTypeCode from gl_voucher a, gl_voucherline b,gl_account d,gl_vouchertype vouType where a.istatus=1 and a.cVouTypeGUID=vouType.cGUID and b.cacctguid=d.cguid and a.cguid=b.cvouguid and a.dpostdate is not null and b.cacctguid in (")
					.append(inPlaceholders(checkedIds.size())).append(") and a.iyear=").append("?").append(" and a.imonth=").append("?");
		}
		return dbsvr.getListResult(listbuffer.toString(), params.toArray());
	}

	/**
	 * Checks each gain/loss account's assist items against every checked account, then requires at
	 * least one checked account.
	 */
	private void validate(Map map, DbSvr dbsvr, String accts, String acctAssists) {
		if (!"010".equals(MapUtils.getString(map, "cTradeFinCode"))) {
			// 科目汇兑损益
			String jiekuanpelt = (String) dbsvr.queryFirstRow("finance_gl_autotrans_plet.11", new Object[] { MapUtils
					.getString(map, "code") }).get("pletacct");
			List listmap = (List) map.get("currency_list");
			// 校验汇兑损益科目与勾选科目的辅助核算项目
			checkAssistItem(dbsvr, jiekuanpelt, listmap);
		} else {
			// 汇兑收益科目
			String jiekuanpelt = (String) dbsvr.queryFirstRow("finance_gl_autotrans_plet.11", new Object[] { MapUtils
					.getString(map, "profitCode") }).get("pletacct");
			List listmap = (List) map.get("currency_list");
			// 校验汇兑损益科目与勾选科目的辅助核算项目
			checkAssistItem(dbsvr, jiekuanpelt, listmap);
			// 汇兑损失科目
			String daikuanpelt = (String) dbsvr.queryFirstRow("finance_gl_autotrans_plet.11", new Object[] { MapUtils
					.getString(map, "lossCode") }).get("pletacct");
			// 校验汇兑损益科目与勾选科目的辅助核算项目
			checkAssistItem(dbsvr, daikuanpelt, listmap);
		}

		// accts is the quoted id list from getCheckedAcctInfo and is blank only when no row was
		// checked.
		if (StringUtils.isBlank(accts)) {
			throw new BusinessException("没有需要调汇结转的科目数据！");
		}
	}

	/**
	 * Collects the checked account ids in two formats, split by assist status, plus update
	 * statements for rows flagged "updated"; null or empty input gives null.
	 */
	private Map getCheckedAcctInfo(List<Map> vouLineMapList) {
		if (vouLineMapList == null || vouLineMapList.isEmpty()) {
			return null;
		}
		Map result = new HashMap();
		List updateList = new ArrayList();
		StringBuffer accts = new StringBuffer("'");
		// 核算项目辅助核算
		StringBuffer acctAssists = new StringBuffer();
		// 非核算项目辅助核算
		StringBuffer acctWithoutAssists = new StringBuffer();
		for (int i = 0; i < vouLineMapList.size(); i++) {
			Map m = vouLineMapList.get(i);
			String cGUID = MapUtils.getString(m, "id");
			String updated = MapUtils.getString(m, "updated", "0");
			// Rows flagged "updated" produce a statement setting the stored check flag to the
			// row's "checked" value, even for unchecked rows.
			if (updated.equals("1")) {
				String checked = MapUtils.getString(m, "checked");
				if (!cGUID.equals("")) {
					updateList.add(new Eso(DbSvr.getSQL("finance_gl_autotrans_plet.09"), new Object[] { checked,
							cGUID }));
				}
			}
			if (MapUtils.getString(m, "checked", "0").equals("1")) {
				accts.append(cGUID).append("','");
				String contact = MapUtils.getString(m, "iContact");
				String item = MapUtils.getString(m, "iAcctItem");
				// Checked rows must carry iContact and iAcctItem; either equal to "1" puts the
				// account in the assisted list.
				if (contact.equals("1") || item.equals("1")) {
					acctAssists.append(cGUID).append(",");
				} else {
					acctWithoutAssists.append(cGUID).append(",");
				}
			}
		}
		// Builds a quoted list: starting from "'" and adding "a','" and "b','" gives "'a','b','",
		// trimmed by two to "'a','b'". No checked row gives "".
		result.put("accts", accts.length() == 1 ? "" : accts.delete(accts.length() - 2, accts.length()));
		result.put("udpateAccts", updateList);
		// 核算项目辅助核算科目
		result.put("acctAssists", acctAssists.length() == 0 ? "" : acctAssists
				.deleteCharAt(acctAssists.length() - 1));
		result.put("acctWithoutAssists", acctWithoutAssists.length() == 0 ? "" : acctWithoutAssists.deleteCharAt(acctWithoutAssists
				.length() - 1));
		return result;
	}

	/**
	 * Only a gain/loss account with assist rows is checked: it must have assist items, and each
	 * checked account's item list must match it position by position.
	 */
	private void checkAssistItem(DbSvr dbsvr, String acctId, List<Map> listmap) {
		if (dbsvr.isExist("finance_gl_autotrans.15", new Object[] { acctId })) {
			List jiekuanLists = dbsvr.queryForList("finance_gl_autotrans_plet.04", new Object[] { acctId });
			if (jiekuanLists.isEmpty()) {
				throw new BusinessException("科目参加辅助核算但没有设置辅助核算项目，请先设置辅助核算项目！");
			}
			for (int i = 0; i < listmap.size(); i++) {
				Map m = listmap.get(i);
				// The flag must be the String "1"; a numeric 1 would not match equals and the row
				// would be skipped.
				if (m.get("checked").equals("1")) {
					String cGUID = (String) m.get("id");
					List daikuanLists = dbsvr.queryForList("finance_gl_autotrans_plet.04", new Object[] { cGUID });
					if (!equalListMap(jiekuanLists, daikuanLists)) {
						throw new BusinessException("借贷方科目辅助核算项目不匹配，不允许对应结转！");
					}
				}
			}
		}
	}

	/**
	 * Compares positionally over the first list only: extra entries in the second list are
	 * ignored, while a shorter second list yields a null entry and fails.
	 */
	private boolean equalListMap(List<Map> jiekuanLists, List<Map> daikuanLists) {
		for (int i = 0; i < jiekuanLists.size(); i++) {
			Map jie = jiekuanLists.get(i);
			Map dai = i < daikuanLists.size() ? daikuanLists.get(i) : null;
			if (!equalMap(jie, dai)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private boolean equalMap(Map jie, Map dai) {
		if (jie == null || dai == null) {
			return false;
		}
		Set set = jie.entrySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (dai.containsKey(entry.getKey())) {
				if (!(dai.get(entry.getKey()).equals(entry.getValue()))) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<Voucher> getVouchers(Map map) {
		// Returns null, so this interface method yields no voucher list from this plugin.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map getVoucherDetail(Map map) {
		DbSvr.getDbService(null);
		Map pzmap = getVoucherMap(map);
		List linkList = (List) pzmap.get(getMapping("vouLine"));
		Iterator iter = linkList.iterator();
		while (iter.hasNext()) {
			Map line = (Map) iter.next();
			if (line.get(getMapping("cFCode")) == null) {
				iter.remove();
			}
		}
		return pzmap;
	}

	/**
	 * Takes the nonzero adjustment rate with the latest dcurDate for the currency and period; when
	 * none exists it returns zero, which getVoucherLine turns into an error.
	 */
	public BigDecimal getAdjustRate(String curguid, String year, String month) {
		StringBuffer rateSql = new StringBuffer();
		rateSql.append(" select iAdjRate from gl_exchangrate where iAdjRate is not null and iAdjRate!=0 ").append(
				"and cCurGUID=? and iyear=? and imonth=?").append(" order by dcurDate desc");
		DbSvr dbsvr = DbSvr.getDbService(null);
		Number rate = dbsvr.getNumberResult(rateSql.toString(), new Object[] { curguid, year, month });
		if (rate == null) {
			rate = BigDecimal.ZERO;
		}
		return new BigDecimal(rate.toString());
	}

}
