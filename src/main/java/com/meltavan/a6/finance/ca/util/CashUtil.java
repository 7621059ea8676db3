/*
 * Static helpers for the cash module that read currencies, accounts, bank accounts, accounting
 * periods and voucher lines, mostly one parameterised query per call through the private
 * queryForString and queryForMap helpers at the end. The period helpers read the CA subsystem's
 * current year and month from co_sysinit and throw BusinessException when either is unset, and the
 * rate and date-range helpers build on them. The getAMT family looks up a currency's operator,
 * takes a rate from getExchRate or from the caller, and briefly changes ApUtil's shared precision,
 * setting it back to 9 afterwards. The voucher-line helpers load each line and sort its account by
 * the iFlag in CA_InitBankBookPara, where 0 marks a cash account and 1 a bank account.
 */
package com.meltavan.a6.finance.ca.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.DateUtil;
import com.meltavan.u3Common.busutil.ApUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class CashUtil {

	/**
	 * 取当期汇率
	 * 
	 * @param cCurrencyGUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static BigDecimal getExchangeRate(Object cCurrencyGUID) {
		// Both calls throw BusinessException if the CA current period is not set up, so no rate is
		// looked up without a period.
		String year = getCurYear();
		String month = getCurPeriod();
		BigDecimal iCurRate = null;
		StringBuffer getRate = new StringBuffer();
		getRate
				.append("select icurrate from gl_exchangrate a,gl_currency b where a.ccurguid=b.cguid and a.ifix=b.ifix ");
		getRate.append(" and a.ccurguid=?");
		getRate.append(" and a.iyear=?");
		getRate.append(" and a.imonth=?");

		String strCurRate = queryForString(getRate.toString(), new Object[] {
				cCurrencyGUID, year, month });
		// A missing or blank rate falls back to 1, so a currency with no rate for the current
		// month converts one to one.
		if (StringUtils.isNotBlank(strCurRate)) {
			iCurRate = new BigDecimal(strCurRate);
		} else {
			iCurRate = new BigDecimal("1");
		}
		return iCurRate;

	}

	/**
	 * 取出内帐币别信息
	 * 
	 * @return 内帐币别map，包含code、name
	 */
	@SuppressWarnings("rawtypes")
	public static Map getNativeCurrency() {
		// Columns are aliased to code and name so the map can feed code/name lookups directly;
		// SqlUtil runs the query.
		return SqlUtil
				.exeForMap("select cGUID code,cname name from gl_currency where inative=1");
	}

	/**
	 * 根据银行账户GUID取出对应科目的币别信息
	 * 
	 * @return 币别map，包含code、name
	 */
	@SuppressWarnings("rawtypes")
	public static Map getCurrencyMap(String bankAcctGUID) {
		// Goes from bank account to its cash setup row, then to that row's ledger account, then to
		// the account's currency; an unregistered bank account yields an empty map.
		return queryForMap("select a.cGUID code,a.cname name from gl_currency a," +
						"gl_account b,CA_InitBankBookPara c " +
						"where c.cBankAcctGUID = ? and " +
						"c.cAccountGUID = b.cguid " +
						"and b.cCurGUID = a.cguid", new Object[] { bankAcctGUID });
	}

	/**
	 * 取出内帐币别GUID
	 * 
	 * @return 内帐币别GUID
	 */
	public static String getNativeCurrencyGUID() {
		return SqlUtil
				.exeForString("select cGUID from gl_currency where inative=1");
	}

	/**
	 * 获得出纳当前期间
	 * 
	 * @return
	 */
	public static String getCurPeriod() {
		// Reads the single co_sysinit row for subsystem CA, and getCurYear below follows the same
		// pattern.
		String imonth = SqlUtil
				.exeForString("select iMonth from co_sysinit where csubsyscode='CA'");
		if (StringUtils.isBlank(imonth)) {
			throw new BusinessException("\u672a\u8bbe\u7f6e\u51fa\u7eb3\u5f53\u524d\u671f\u95f4\uff01");
		}
		return imonth;
	}

	/**
	 * 获得出纳当前年度
	 * 
	 * @return
	 */
	public static String getCurYear() {
		String iyear = SqlUtil
				.exeForString("select iYear from co_sysinit where csubsyscode='CA'");
		if (StringUtils.isBlank(iyear)) {
			throw new BusinessException("\u672a\u8bbe\u7f6e\u51fa\u7eb3\u5f53\u524d\u5e74\u5ea6\uff01");
		}
		return iyear;
	}

	/**
	 * Compares as yyyy-MM-dd strings, which sort in date order, and includes both boundary days.
	 * If no leaf period exists for the year and month, queryForMap returns an empty map, and
	 * toString on the missing dBeginDate throws NullPointerException.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean dateInPeriod(String date, String year, String period) {
		Map map = queryForMap(
				"select dBeginDate,dEndDate from gl_period where ileaf=1 and iyear=? and imonth=?",
				new Object[] { year, period });
		String cbegin = map.get("dBeginDate").toString();
		String cend = map.get("dEndDate").toString();
		// All three values pass through formatDate, so database values carrying a time part are
		// cut to their date before the string comparison.
		date = formatDate(date);
		cbegin = formatDate(cbegin);
		cend = formatDate(cend);
		// 按yyyy-MM-dd格式的字符串比较日期
		if (date.compareTo(cbegin) >= 0 && date.compareTo(cend) <= 0) {
			return true;
		}
		return false;

	}

	/**
	 * 取当前会计期间的起止日期
	 * 
	 * @return
	 */
	public static Map getCurDateMap() {
		// Always uses the CA current year and period, so it throws the same BusinessException as
		// those getters when they are unset.
		return getDateMap(getCurYear(), getCurPeriod());
	}

	/**
	 * SQL Server CONVERT style 23 returns yyyy-mm-dd text, the same format formatDate produces; an
	 * unknown period gives an empty map.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getDateMap(String year, String period) {
		return queryForMap(
				"select CONVERT(varchar(100),dBeginDate, 23) dBeginDate,CONVERT(varchar(100),dEndDate, 23) dEndDate from gl_period where ileaf=1 and iyear=? and imonth=?",
				new Object[] { year, period });
	}

	/**
	 * 日期转换为“yyyy-MM-dd”格式
	 * 
	 * @param dateStr
	 * @return
	 */
	public static String formatDate(String dateStr) {
		// DateFormat.parse reads from the start of the string and ignores trailing text, so a
		// value with a time suffix still parses on its date part.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(dateStr);
		} catch (Exception e) {
			// Unparseable input, including null, silently becomes today's date instead of
			// throwing.
			Calendar cal = Calendar.getInstance();
			date = cal.getTime();
		}
		return sdf.format(date);
	}

	/**
	 * 根据科目guid查询该科目的币别guid
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static String getCurrency(String acctGUID) {
		// An account with no currency of its own is treated as native-currency, so callers always
		// get a currency GUID when a native currency exists.
		String strsql = "select cCurGUID from gl_account where cguid=?";
		String strCurGUID = queryForString(strsql, new Object[] { acctGUID });
		if (StringUtils.isBlank(strCurGUID)) {
			strCurGUID = getNativeCurrencyGUID();
		}
		return strCurGUID;
	}

	/**
	 * 根据科目GUID查询科目代码
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static String getAcctCode(String acctGUID) {
		// Null short-circuits to null without a query; getAcctName, getCurName and getAccount use
		// the same guard.
		if (acctGUID == null) {
			return null;
		}
		String strsql = "select cCode from gl_account where cguid=?";
		String strCode = queryForString(strsql, new Object[] { acctGUID });
		return strCode;
	}

	/**
	 * 根据科目GUID查询科目名称
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static String getAcctName(String acctGUID) {
		if (acctGUID == null) {
			return null;
		}
		String strsql = "select cName from gl_account where cguid=?";
		String strName = queryForString(strsql, new Object[] { acctGUID });
		return strName;
	}

	/**
	 * 根据币别GUID查询币别名称
	 * 
	 * @param curguid
	 * @return
	 */
	public static String getCurName(String curguid) {
		if (curguid == null) {
			return null;
		}
		String strsql = "select cName from gl_currency where cguid=?";
		return queryForString(strsql, new Object[] { curguid });
	}

	/**
	 * 根据开户行信息GUID 查询科目GUID
	 * 
	 * @param bankGUID
	 * @return
	 */
	public static String getAccount(String bankGUID) {
		if (bankGUID == null) {
			return null;
		}
		String strsql = "select cAcctGUID from CM_BankLine where cguid=?";
		return queryForString(strsql, new Object[] { bankGUID });
	}

	/**
	 * 根据开户行信息GUID 查询银行账号
	 * 
	 * @param bankGUID
	 * @return
	 */
	public static String getBankAcctName(String bankGUID) {
		// Unlike its neighbours this has no null guard, so a null GUID is passed to the query as
		// is.
		String strsql = "select cAccount from CM_BankLine where cguid=?";
		return queryForString(strsql, new Object[] { bankGUID });
	}

	/**
	 * 根据银行账户GUID 查询科目、余额方向及启用日期
	 * 
	 * @param bankAcctGUID
	 * @return
	 */
	public static Map getBankAcctMap(String bankAcctGUID) {
		// The keys of the returned map follow the selected column names; an unregistered bank
		// account gives an empty map.
		String strSql = "select cAccountGUID,iBalanceDir,dStartDate from CA_InitBankBookPara where cBankAcctGUID=?";
		return queryForMap(strSql, new Object[] { bankAcctGUID });
	}

	/**
	 * 根据日期信息取出年、月份
	 * 
	 * @param date
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Map getPeriodByDate(String date) {
		// 根据日期信息取出年、月份
		String cSql = "select iyear,imonth from gl_period where ileaf=1 and dBeginDate <=?"
				+ " and dEndDate >= ?";
		// The same date binds both placeholders, finding the leaf period whose range contains it;
		// no match gives an empty map.
		return queryForMap(cSql, new Object[] { date, date });

	}

	/**
	 * 取当前系统业务日期
	 * 
	 * @return
	 */
	public static String getLoginDate() {
		// Goes through formatDate so the login date comes back as yyyy-MM-dd.
		String date = DateUtil.date2Str(SecurityService.getLoginDate());
		return formatDate(date);
	}

	/**
	 * 取业务日期：子系统当前期间开始日期与登录日期中较晚者
	 * 
	 * @return
	 */
	public static String getLoginDate(String subSysCode) {
		// Returns whichever of the subsystem's current-period start and the login date is later;
		// when they are equal the login date is used. A null begin date would throw on after.
		Map<String, Date> map = ApUtil.getCurPeriodDate(subSysCode);
		Date a = map.get("begin");
		Date b = SecurityService.getLoginDate();
		if (a.after(b))
			return DateUtil.date2Str(a);
		else
			return DateUtil.date2Str(b);
	}

	/**
	 * 取系统当前时间日期
	 * 
	 * @return
	 */
	public static String getSystemDate() {
		// Date.toString does not match yyyy-MM-dd, so formatDate reaches its fallback and the
		// result is today's date in that format.
		Calendar today = Calendar.getInstance();
		Date date = today.getTime();
		return formatDate(date.toString());
	}

	/**
	 * 根据科目GUID查询科目的余额方向
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static BigDecimal getBalanceDir(String acctGUID) {
		// If the account has no row, the query returns null and the BigDecimal constructor throws;
		// judgeJournal and judgeAcctItem share this behaviour.
		String sql = "select ibalancedir from gl_account where cguid=?";
		return new BigDecimal(queryForString(sql, new Object[] { acctGUID }));
	}

	/**
	 * 根据科目GUID查询科目是否是日记账科目 如果是则返回true 否则返回false
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static boolean judgeJournal(String acctGUID) {
		String sql = "select iJournal from gl_account where cguid=?";
		// Comparing numerically with compareTo treats values such as 1 and 1.0 alike, which a
		// string check would not.
		if ((new BigDecimal(queryForString(sql, new Object[] { acctGUID })))
				.compareTo(BigDecimal.ONE) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 根据科目GUID查询科目是否是往来科目 如果是则返回true 否则返回false
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static boolean judgeAcctItem(String acctGUID) {
		String sql = "select iAcctItem from gl_account where cguid=?";
		if ((new BigDecimal(queryForString(sql, new Object[] { acctGUID })))
				.compareTo(BigDecimal.ONE) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 根据表头guid 查询银行账户行信息
	 * 
	 * @param headGUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> getBankAccountList(String headGUID) {
		List<Map> rtnList = new ArrayList<Map>();
		String sql = "select cGUID from cm_bankline where cheadguid=?";
		// The initial empty list is replaced by the service result, so whatever getListResult
		// returns is handed back as is.
		rtnList = DbSvr.getDbService(null).getListResult(sql,
				new Object[] { headGUID });
		return rtnList;
	}

	/**
	 * 根据表头号，查询表体信息
	 * 
	 * @param headGUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static List<Map> getPaymentLineList(String headGUID) {
		List<Map> rtnList = new ArrayList<Map>();
		// Returns the account, currency, rate and amount columns of every line under the given
		// header of the other-payment form.
		String sql = "select cAcctGUID,cCurGUID,iExchRate,iPayAMT_F,iPayAMT,"
				+ "iCheckAMT,iCheckAMT_F from CA_OtherPaymentLine "
				+ "where cHeadGUID=?";
		rtnList = DbSvr.getDbService(null).getListResult(sql,
				new Object[] { headGUID });
		return rtnList;
	}

	@SuppressWarnings("rawtypes")
	public static List<Map> getCashAccountList() {
		List<Map> rtnList = new ArrayList<Map>();
		// Leaf accounts flagged as cash; each map holds only cGUID.
		String sql = "select cGUID from gl_account where icash=1 and iLeaf=1";
		rtnList = SqlUtil.exeForList(sql);
		return rtnList;
	}

	public static String getBankName(String guid) {
		String strsql = "select cName from cm_bank where cguid=?";
		return queryForString(strsql, new Object[] { guid });
	}

	public static String getVoucherType(String formGUID) {
		// Maps a transaction type to its voucher type for the CA flag only; with no mapping the
		// result is whatever the service returns for no row.
		String strsql = "select cVouTypeGUID from co_tvtype where ctrantypeguid=?"
				+ " and cflag='CA'";
		return queryForString(strsql, new Object[] { formGUID });
	}

	/**
	 * 取下一期会计期间
	 * 
	 * @param year
	 * @param period
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Map getNextPeriodMap(String year, String period)
			throws Exception {
		// Rolls over only on the exact string "12", for example year 10, period 12 gives year 11,
		// period 1, and year 10, period 4 gives year 10, period 5.
		Map<String, Integer> map = new HashMap<String, Integer>();
		int nextPeriod;
		int nextYear = Integer.parseInt(year);
		int cPeriod = Integer.parseInt(period);
		if (period.equals("12")) {
			nextYear = nextYear + 1;
			nextPeriod = 1;
		} else {
			nextPeriod = cPeriod + 1;
		}
		// 最后一个会计期间的下一期为空
		String strsql = "select cguid from gl_period where ileaf=1 and iyear="
				+ nextYear + " and imonth=" + nextPeriod;
		// When the computed period has no leaf row in gl_period, such as past the last configured
		// period, a plain Exception with no message is thrown.
		if (StringUtils.isBlank(SqlUtil.exeForString(strsql))) {
			throw new Exception();
		}
		map.put("nextYear", nextYear);
		map.put("nextPeriod", nextPeriod);
		return map;
	}

	/**
	 * 取上一期会计期间
	 * 
	 * @param year
	 * @param period
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Map getPrePeriodMap(String year, String period) {
		// Mirror of getNextPeriodMap without the existence check: period "1" of year 10 gives
		// period 12 of year 9, so the returned period may not exist.
		Map<String, Integer> map = new HashMap<String, Integer>();
		int prePeriod;
		int cPeriod = Integer.parseInt(period);
		int preYear = Integer.parseInt(year);
		if (period.equals("1")) {
			prePeriod = 12;
			preYear = preYear - 1;
		} else {
			prePeriod = cPeriod - 1;
		}
		map.put("preYear", preYear);
		map.put("prePeriod", prePeriod);
		return map;
	}

	public static boolean isBankAccount(String cAccountGUID) {
		String iFlag = queryForString(
				"select iFlag from CA_InitBankBookPara where cAccountGUID=?",
				new Object[] { cAccountGUID });
		// Only a flag of exactly "1" counts as bank; a missing row returns null and therefore
		// false.
		if ("1".equals(iFlag)) {
			return true;
		}
		return false;
	}

	public static boolean isCashAccount(String cAccountGUID) {
		String iFlag = queryForString(
				"select iFlag from CA_InitBankBookPara where cAccountGUID=?",
				new Object[] { cAccountGUID });
		// Flag "0" marks a cash account; with no row both isCashAccount and isBankAccount return
		// false.
		if ("0".equals(iFlag)) {
			return true;
		}
		return false;
	}

	public static String getCashStartDate(String cAccountGUID) {
		// Style 23 gives yyyy-mm-dd; the account alone is the filter, so if several rows match,
		// the one returned depends on the data service.
		String strsql = "select convert(varchar(100),dStartDate,23) dStartDate "
				+ "from ca_initbankbookpara where caccountguid=?";
		return queryForString(strsql, new Object[] { cAccountGUID });
	}

	public static String getBankStartDate(String cBankAcctGUID,
			String cAccountGUID) {
		// Narrows by both ledger account and bank account, giving one bank book's start date.
		String strsql = "select convert(varchar(100),dStartDate,23) dStartDate "
				+ "from ca_initbankbookpara where caccountguid=?"
				+ " and cbankacctguid=?";
		return queryForString(strsql, new Object[] { cAccountGUID,
				cBankAcctGUID });
	}

	public static String getBankBalanceDir(String cBankAcctGUID,
			String cAccountGUID) {
		String strsql = "select iBalanceDir from ca_initbankbookpara where caccountguid=?"
				+ " and cbankacctguid=?";
		return queryForString(strsql, new Object[] { cAccountGUID,
				cBankAcctGUID });
	}

	/**
	 * 根据传入的凭证分录GUID取回List<Map>
	 * 
	 * @param detailsGUID
	 * @param isDirNess
	 *            是否比较方向
	 * @return
	 */
	public static List<Map> getCashDetail(List<String> detailsGUID,
			boolean isDirNess) {
		// Loads each voucher line and keeps only lines on cash accounts. A line counts as debit
		// when its foreign debit amount is non-zero, otherwise as credit.
		List<Map> rtnList = new ArrayList<Map>();
		Map map = null;
		int nLastDir = 0;// 记录前一行的方向
		for (String detailGUID : detailsGUID) {
			map = getVoucherDetail(detailGUID);
			// 跳过非现金类分录
			if (map != null && !map.isEmpty() && isCashAccount(map.get("cAcctGUID").toString())) {
				// 方向判断(1为借，2为贷)
				int nDebit = ApUtil.getBigDecimal(map.get("iDebitAMT_F")).compareTo(BigDecimal.ZERO) != 0 ? 1 : 2;
				// nLastDir is set only once, from the first cash line, so with isDirNess every
				// later line is compared with that first line: directions debit, credit, debit
				// keep the first and third.
				if (nLastDir == 0) {
					nLastDir = nDebit;
				}
				if (isDirNess && (nLastDir != nDebit)) {
					continue;// 方向不一致的话跳过
				}
				rtnList.add(map);
			}
		}
		return rtnList;
	}

	/**
	 * 根据传入的凭证分录GUID取回List<Map>
	 * 
	 * @param detailsGUID
	 * @param isDirNess
	 *            是否比较方向
	 * @return
	 */
	public static List<Map> getBankDetail(List<String> detailsGUID,
			boolean isDirNess) {
		List<Map> rtnList = new ArrayList<Map>();
		// Null input gives an empty list, whereas getCashDetail would throw on a null list.
		if (detailsGUID == null) {
			return rtnList;
		}
		Map map = null;
		int nLastDir = 0;// 记录前一行的方向
		for (String detailGUID : detailsGUID) {
			map = getVoucherDetail(detailGUID);
			// Same filter and direction rule as getCashDetail, but keeps lines on accounts flagged
			// as bank.
			if (map != null && !map.isEmpty() && isBankAccount(map.get("cAcctGUID").toString())) {
				int nDebit = ApUtil.getBigDecimal(map.get("iDebitAMT_F")).compareTo(BigDecimal.ZERO) != 0 ? 1 : 2;
				if (nLastDir == 0) {
					nLastDir = nDebit;
				}
				if (isDirNess && (nLastDir != nDebit)) {
					continue;// 方向不一致的话跳过
				}
				rtnList.add(map);
			}
		}
		return rtnList;
	}

	@SuppressWarnings("rawtypes")
	public static Map getVoucherDetail(String detailGUID) {
		// Runs the named query finance_ca_common.voucherdetail and keeps only the first row; no
		// row gives null, not an empty map.
		List results = DbSvr.getDbService(null).queryForList(
				"finance_ca_common.voucherdetail", new Object[] { detailGUID });
		if (results != null && !results.isEmpty()) {
			return (Map) results.get(0);
		} else {
			return null;
		}
	}

	public static List<Map> getVoucherDetail(List<String> detailsGUID) {
		List<Map> cashList = new ArrayList<Map>();
		if (detailsGUID == null) {
			return cashList;
		}
		for (String detailGUID : detailsGUID) {
			// A GUID with no row adds a null entry, so the result has the same size and order as
			// the input.
			cashList.add(getVoucherDetail(detailGUID));
		}
		return cashList;
	}

	/**
	 * Returns the type of the first line whose account is either cash or bank, stopping there;
	 * lines on other accounts are skipped, and a list with none gives false.
	 */
	public static boolean isCashAccount(List<String> detailGUIDs) {
		boolean isCash = false;
		if (detailGUIDs == null) {
			return isCash;
		}
		Map map = null;
		for (String detailGUID : detailGUIDs) {
			// Loads the raw voucher line from GL_VoucherLine by cGUID rather than through the
			// voucher-detail query used above.
			map = ApUtil.loadMain("GL_VoucherLine", "cGUID", detailGUID);
			if (map != null && !map.isEmpty()) {
				String bankGUID = map.get("cAcctGUID").toString();
				if (isCashAccount(bankGUID) || isBankAccount(bankGUID)) {
					isCash = isCashAccount(bankGUID);
					break;
				}
			}

		}
		return isCash;
	}

	public static int getAccountFlag(List<String> detailGUIDs) {
		// 0 means the first cash or bank line found is cash, and 1 covers both bank and the case
		// where none was found.
		return isCashAccount(detailGUIDs) ? 0 : 1;
	}

	/**
	 * 判断一个科目是不是往来科目
	 * 
	 * @param acctGUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isAcctItem(String acctGUID) {
		boolean acctItem = false;
		// Compares with the string "1", so it depends on loadMain returning iAcctItem as a string;
		// a null map would throw.
		Map map = ApUtil.loadMain("GL_Account", "cGUID", acctGUID);
		if ("1".equals(map.get("iAcctItem"))) {
			acctItem = true;
		}
		return acctItem;
	}

	/**
	 * 取得科目下启用日期最早的银行帐户
	 * 
	 * @param acctGUID
	 * @return
	 */
	public static String getBankAccount(String acctGUID) {
		Map map = null;
		StringBuffer sql = new StringBuffer();
		// TOP 1 with ascending dStartDate gives the bank account that started earliest under the
		// ledger account.
		sql.append("select TOP 1 cbankacctguid ");
		sql.append("from ca_initbankbookpara ");
		sql.append("where caccountguid=? ");
		sql.append("order by dStartDate asc");
		return queryForString(sql.toString(), new Object[] { acctGUID });
	}

	/**
	 * 取得分录对应的凭证信息
	 * 
	 * @param detailGUID
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static Map getVoucherInfo(String detailGUID) {
		StringBuffer sql = new StringBuffer();
		Map vouInfoMap = new HashMap();

		// Finds the voucher linked to the given id through co_relationmain's csmainid; the where
		// clause on r discards unmatched vouchers, so no link gives an empty map.
		sql.append("select v.cVouTypeGUID,v.cCode cVouTypeCode,v.cGUID cVoucherGUID,v.dVouDate ");
		sql.append("from gl_voucher v left outer join co_relationmain r ");
		sql.append("on v.cguid=r.cdmainid where r.csmainid=?");

		vouInfoMap = queryForMap(sql.toString(), new Object[] { detailGUID });
		return vouInfoMap;
	}

	public static Date getAcctInitDate(String cAccountGUID) {
		// Style 120 truncated to ten characters yields yyyy-mm-dd, which DateUtil.str2Date turns
		// into a Date; rows are ordered by start date.
		return DateUtil.str2Date(DbSvr.getDbService(null).getStringResult(
				"select CONVERT(VARCHAR(10), dStartDate, 120) from CA_InitBankBookPara "
						+ "where cAccountGUID = ? order by dStartDate ",
				new Object[] { cAccountGUID }));
	}

	public static Date getAcctBankInitDate(String cAccountGUID,
			String cBankAcctGUID) {
		return DateUtil
				.str2Date(DbSvr
						.getDbService(null)
						.getStringResult(
								"select CONVERT(VARCHAR(10), dStartDate, 120) from CA_InitBankBookPara "
										+ "where cAccountGUID = ? and cBankAcctGUID=?",
								new Object[] { cAccountGUID, cBankAcctGUID }));
	}

	/**
	 * 功能：换算为本位币
	 * 
	 * @param foramt_amt
	 * @param ccurguid
	 * @param yearmonth
	 * @return
	 */
	public static BigDecimal getAMT(Number foramt_amt, String ccurguid,
			String yearmonth) {
		// Without a currency, or with an unknown one, the amount is returned unconverted.
		if (ccurguid == null) {
			return ApUtil.getBigDecimal(foramt_amt);
		}
		BigDecimal money = null;
		// 是否固定汇率
		@SuppressWarnings("rawtypes")
		Map map = ApUtil.loadMain("GL_Currency", "cGUID", ccurguid);
		if (map == null || map.isEmpty()) {
			return ApUtil.getBigDecimal(foramt_amt);
		} else {
			// 币别计算方法
			String operator = map.get("cOperator").toString();
			// 得到汇率
			BigDecimal getExchRate = getExchRate(ccurguid, yearmonth);

			// 得到精度
			int pre = Integer.valueOf(Prefer.get("GL_Param_CurrDecLen"));
			// ApUtil precision is shared static state; it is set from the currency decimal-length
			// preference for this calculation and reset to 9 before returning.
			ApUtil.setPre(pre);

			// 金额=外币金额*外币汇率
			if ("/".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.division(ApUtil
						.getBigDecimal(foramt_amt), getExchRate));
			}
			if ("*".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.multiple(ApUtil
						.getBigDecimal(foramt_amt), getExchRate));
			}
			ApUtil.setPre(9);
			return money;
		}

	}

	/**
	 * 功能：本位币换算为外币
	 * 
	 * @param amt
	 * @param ccurguid
	 * @param yearmonth
	 * @return
	 */
	public static BigDecimal getAMT_F(Number amt, String ccurguid,
			String yearmonth) {
		// Inverse of getAMT: each operator applies the opposite operation, so with "/" and rate
		// 0.5, 50 native becomes 25 foreign.
		if (ccurguid == null) {
			return ApUtil.getBigDecimal(amt);
		}
		BigDecimal money = null;
		// 是否固定汇率
		@SuppressWarnings("rawtypes")
		Map map = ApUtil.loadMain("GL_Currency", "cGUID", ccurguid);
		if (map == null || map.isEmpty()) {
			return ApUtil.getBigDecimal(amt);
		} else {
			// 币别计算方法
			String operator = map.get("cOperator").toString();
			// 得到汇率
			BigDecimal getExchRate = getExchRate(ccurguid, yearmonth);

			// 得到精度
			int pre = Integer.valueOf(Prefer.get("GL_Param_CurrDecLen"));
			ApUtil.setPre(pre);

			// 外币金额=金额/外币汇率
			if ("/".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.multiple(ApUtil
						.getBigDecimal(amt), getExchRate));
			}
			if ("*".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.division(ApUtil
						.getBigDecimal(amt), getExchRate));
			}
			ApUtil.setPre(9);
			return money;
		}

	}

	/**
	 * 功能：换算为本位币
	 * 
	 * @param foramt_amt
	 * @param rate
	 * @param ccurguid
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static BigDecimal getAMT(Number foramt_amt, Number rate,
			String ccurguid) {
		// Same conversion as the period-based getAMT, but the caller supplies the rate, which must
		// be a BigDecimal instance or the cast throws ClassCastException.
		if (ccurguid == null) {
			return ApUtil.getBigDecimal(foramt_amt);
		}
		BigDecimal money = null;
		// 是否固定汇率
		Map map = ApUtil.loadMain("GL_Currency", "cGUID", ccurguid);
		if (map == null || map.isEmpty()) {
			return ApUtil.getBigDecimal(foramt_amt);
		} else {
			// 币别计算方法
			String operator = map.get("cOperator").toString();
			// 得到汇率
			BigDecimal getExchRate = (BigDecimal) rate;

			System.out.println(Prefer.get("GL_Param_CurrDecLen"));
			// 得到精度
			int pre = Integer.valueOf(Prefer.get("GL_Param_CurrDecLen"));
			ApUtil.setPre(pre);

			// 金额=外币金额*外币汇率
			if ("*".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.multiple(ApUtil
						.getBigDecimal(foramt_amt), getExchRate));
			}
			if ("/".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.division(ApUtil
						.getBigDecimal(foramt_amt), getExchRate));
			}
			ApUtil.setPre(9);

			return money;
		}

	}

	/**
	 * 功能：本位币换算为外币
	 * 
	 * @param amt
	 * @param rate
	 * @param ccurguid
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static BigDecimal getAMT_F(Number amt, Number rate,
			String ccurguid) {
		// Caller-supplied rate version of getAMT_F; with "*" and rate 6.5, 650 native becomes 100
		// foreign.
		if (ccurguid == null) {
			return ApUtil.getBigDecimal(amt);
		}
		BigDecimal money = null;
		// 是否固定汇率
		Map map = ApUtil.loadMain("GL_Currency", "cGUID", ccurguid);
		if (map == null || map.isEmpty()) {
			return ApUtil.getBigDecimal(amt);
		} else {
			// 币别计算方法
			String operator = map.get("cOperator").toString();
			// 得到汇率
			BigDecimal getExchRate = (BigDecimal) rate;

			System.out.println(Prefer.get("GL_Param_CurrDecLen"));
			// 得到精度
			int pre = Integer.valueOf(Prefer.get("GL_Param_CurrDecLen"));
			ApUtil.setPre(pre);

			// 外币金额=金额/外币汇率
			if ("*".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.division(ApUtil
						.getBigDecimal(amt), getExchRate));
			}
			if ("/".equals(operator)) {
				money = ApUtil.getBigDecimal(ApUtil.multiple(ApUtil
						.getBigDecimal(amt), getExchRate));
			}
			ApUtil.setPre(9);

			return money;
		}

	}

	/**
	 * 根据币别和期间获得汇率
	 * 
	 * @param ccurguid
	 *            币别
	 * @param yearmonth
	 *            业务时间
	 * @return
	 */
	public static BigDecimal getExchRate(String ccurguid, String yearmonth) {
		// Returns 1 when there is no currency, the currency is unknown, or no rate row is found,
		// so conversions degrade to identity.
		if (ccurguid == null) {
			return ApUtil.getBigDecimal("1");
		}
		Map rsmap = null;
		String icurrate = null;
		int precision = 0;

		// 是否固定汇率
		@SuppressWarnings("rawtypes")
		Map map = ApUtil.loadMain("GL_Currency", "cGUID", ccurguid);
		if (map == null || map.isEmpty()) {
			return ApUtil.getBigDecimal("1");
		} else {
			BigDecimal bigCurrate = null;
			// Fixed and floating currencies both run finance_ca_common.lastFixCurRate; a blank
			// date is replaced by a far-future literal so the query can match the latest rate.
			boolean isFix = "1".equals(map.get("iFix").toString());
			if (isFix) {
				if (StringUtils.isBlank(yearmonth)) {
					yearmonth = "2100-12-31";
				}
				// 取固定汇率
				rsmap = DbSvr.getDbService(null).queryFirstRow(
						"finance_ca_common.lastFixCurRate",
						new Object[] { yearmonth, ccurguid });
				if (rsmap == null || rsmap.isEmpty()) {
					return BigDecimal.ONE;
				}
				icurrate = ObjectUtils.toString(rsmap.get("iCurRate"));
				// iPrecision must be numeric; a blank value makes parseInt throw
				// NumberFormatException before the rate is used.
				precision = Integer.parseInt(ObjectUtils.toString(rsmap
						.get("iPrecision")));
				// Only fixed-rate currencies retry: a blank rate is looked up again as of the
				// start of the CA current period.
				if (StringUtils.isBlank(icurrate)) {
					// 无汇率时取当前期间开始日期的汇率
					yearmonth = getCurDateMap().get("dBeginDate").toString();
					rsmap = DbSvr.getDbService(null).queryFirstRow(
							"finance_ca_common.lastFixCurRate",
							new Object[] { yearmonth, ccurguid });
					if (rsmap == null || rsmap.isEmpty()) {
						return BigDecimal.ONE;
					}
					icurrate = ObjectUtils.toString(rsmap.get("iCurRate"));
					precision = Integer.parseInt(ObjectUtils.toString(rsmap
							.get("iPrecision")));
				}

				bigCurrate = ApUtil.getBigDecimal(icurrate);
			} else {
				if (StringUtils.isBlank(yearmonth)) {
					yearmonth = "2100-12-31";
				}
				// 非固定汇率 取最近的那个
				rsmap = DbSvr.getDbService(null).queryFirstRow(
						"finance_ca_common.lastFixCurRate",
						new Object[] { yearmonth, ccurguid });
				if (rsmap == null || rsmap.isEmpty()) {
					return BigDecimal.ONE;
				}
				icurrate = ObjectUtils.toString(rsmap.get("iCurRate"));
				precision = Integer.parseInt(ObjectUtils.toString(rsmap
						.get("iPrecision")));
				bigCurrate = ApUtil.getBigDecimal(icurrate);
			}

			// 非本位币汇率为0时返回0
			if (map.get("iNative").toString().equals("0")) {
				if (bigCurrate.compareTo(BigDecimal.ZERO) == 0) {
					return BigDecimal.ZERO;
				}
			}

			// A zero rate becomes 1; otherwise precision 0 returns the rate unscaled, and for
			// example 6.12345 with precision 4 rounds half-up to 6.1235.
			if (precision == 0) {
				return ((bigCurrate.compareTo(BigDecimal.ZERO)) == 0 ? BigDecimal.ONE
						: bigCurrate);
			} else {
				return (bigCurrate.compareTo(BigDecimal.ZERO)) == 0 ? BigDecimal.ONE
						: bigCurrate.setScale(precision, BigDecimal.ROUND_HALF_UP);
			}

		}
	}

	/**
	 * 获得币别的精度
	 * 
	 * @param cCurrencyGUID
	 * @return
	 */
	public static BigDecimal getPrecision(String cCurrencyGUID) {
		// A null currency gives 1, and a currency with no precision value defaults to 2.
		if (cCurrencyGUID == null) {
			return ApUtil.getBigDecimal("1");
		} else {
			String precision = DbSvr.getDbService(null).getStringResult(
					"select iPrecision from GL_Currency where cGUID = ?",
					new Object[] { cCurrencyGUID });
			if (precision == null) {
				precision = "2";
			}
			return new BigDecimal(precision);
		}

	}

	/**
	 * 根据cPKID查询员工guid
	 * 
	 * @param cPKID
	 * @return
	 */
	public static String getEmpGUID(String cPKID) {
		// getEmpGUID and getDeptGUID chain from user to employee to department.
		String sql = "select cemp from pl_user where cPKID=?";
		return queryForString(sql, new Object[] { cPKID });

	}

	/**
	 * 通过员工GUID查找部门
	 * 
	 * @param empGUID
	 * @return
	 */
	public static String getDeptGUID(String empGUID) {
		String sql = "select cdeptguid from cm_employee where cguid=?";
		return queryForString(sql, new Object[] { empGUID });

	}

	public static boolean isSysClosing(String date) {
		// If the date falls in no leaf period, periodMap is empty and the toString calls throw
		// NullPointerException.
		Map periodMap = getPeriodByDate(date);
		String iyear = periodMap.get("iyear").toString();
		String imonth = periodMap.get("imonth").toString();
		// The year and month are concatenated into the SQL; any CO_SysClosing row for CA in that
		// period means closed.
		String sql = "select cGUID from CO_SysClosing where iYear= " + iyear
				+ " and iMonth= " + imonth + " and cSubSysCode= 'CA'";
		if (StringUtils.isBlank(SqlUtil.exeForString(sql))) {
			return false;
		}
		return true;
	}

	/**
	 * 判断某个银行账户是否停用
	 * 
	 * @param cBankAcctGUID
	 * @return
	 */
	public static boolean isBankAccountClosed(String cBankAcctGUID) {
		String iCloseFlag = DbSvr
				.getDbService(null)
				.getStringResult(
						"select bl.iCloseFlag from CA_InitBankBookPara ib INNER JOIN CM_BankLine bl ON ib.cBankAcctGUID = bl.cGUID where cBankAcctGUID = ?",
						new Object[] { cBankAcctGUID });
		// No joined row, or close flag "2", counts as closed.
		if (iCloseFlag == null || "2".equals(iCloseFlag))
			return true;
		return false;
	}

	/**
	 * 查询出清状态为启用的(特殊)银行账户
	 * 
	 * @param cAccountGUID
	 * @return
	 */
	public static List<String> getValidBankAccounts(String cAccountGUID) {
		// Close flag 1 marks an open bank line; CollectionUtil.extract is given the rows and the
		// cBankAcctGUID column name.
		List<Map> mapList = DbSvr
				.getDbService(null)
				.getListResult(
						"select ib.cBankAcctGUID from CA_InitBankBookPara ib INNER JOIN CM_BankLine bl ON ib.cBankAcctGUID = bl.cGUID where ib.cAccountGUID = ? and bl.iCloseFlag = 1",
						new Object[] { cAccountGUID });
		return CollectionUtil.extract(mapList, "cBankAcctGUID");
	}

	/**
	 * 查询出清状态为启用的(特殊)银行账户 截至到有效期
	 * 
	 * @param cAccountGUID
	 * @return
	 */
	public static List<String> getValidBankAccountsToDate(String cAccountGUID,
			String date) {
		// Adds a start-date bound so only bank accounts that started on or before the given date
		// are returned.
		List<Map> mapList = DbSvr
				.getDbService(null)
				.getListResult(
						"select ib.cBankAcctGUID from CA_InitBankBookPara ib "
								+ "INNER JOIN CM_BankLine bl ON ib.cBankAcctGUID = bl.cGUID where ib.cAccountGUID = ? and "
								+ "bl.iCloseFlag = 1 and ib.dStartDate<=?",
						new Object[] { cAccountGUID, date });
		return CollectionUtil.extract(mapList, "cBankAcctGUID");
	}

	public static boolean isAccountValid(String cAccountGUID) {
		boolean valid = false;
		if (cAccountGUID == null || "".equals(cAccountGUID))
			return valid;
		Map account = ApUtil.loadMain("GL_Account", "cGUID", cAccountGUID);
		if (account == null || account.isEmpty())
			return valid;
		// Only status "1" counts as valid; blank GUID or missing account gives false.
		if ("1".equals(account.get("iStatus").toString()))
			valid = true;
		return valid;
	}

	public static boolean isAccountInited(String cAccountGUID) {
		boolean inited = false;
		if (cAccountGUID == null || "".equals(cAccountGUID))
			return inited;
		// Any CA setup row for the account, cash or bank, counts as initialised.
		List rsList = ApUtil.loadDetail("CA_InitBankBookPara",
				new String[] { "cAccountGUID" }, new Object[] { cAccountGUID });
		if (rsList != null && (!rsList.isEmpty())) {
			inited = true;
		}
		return inited;
	}

	public static boolean isBankAccountValid(String cBankAcctGUID) {
		boolean valid = false;
		if (cBankAcctGUID == null || "".equals(cBankAcctGUID))
			return valid;
		Map bankLine = ApUtil.loadMain("CM_BankLine", "cGUID", cBankAcctGUID);
		if (bankLine == null || bankLine.isEmpty())
			return valid;
		// Uses the same close flag 1 as getValidBankAccounts to mean open.
		if ("1".equals(bankLine.get("iCloseFlag").toString()))
			valid = true;
		return valid;
	}

	public static Date getVoucherDate(String cVoucherGUID) {
		Date voucherDate = null;
		if (cVoucherGUID == null || "".equals(cVoucherGUID))
			return voucherDate;
		String strSql = "select convert(varchar(10), dVouDate, 120) "
				+ "from GL_Voucher where cGUID = ?";
		Object rs = DbSvr.getDbService(null).getStringResult(strSql,
				new Object[] { cVoucherGUID });
		// Blank or missing voucher dates give null rather than a parse attempt.
		if (rs == null || (rs instanceof String && "".equals((String) rs)))
			return voucherDate;

		return DateUtil.str2Date((String) rs);
	}

	@SuppressWarnings("rawtypes")
	public static String findKeyFromMap(Map<String, String> mapValue,
			String value) {
		// Scans keys in the map's iteration order and returns the first whose value equals the
		// target, or null; a null value in the map throws on equals.
		String rtnKey = null;
		Iterator iterator = mapValue.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			if (mapValue.get(key).equals(value)) {
				rtnKey = key;
				break;
			}
		}
		return rtnKey;
	}

	/**
	 * 获取一个可用的凭证类型
	 * 
	 * @return 可用的凭证类型
	 */
	public static String voucherType() {
		// TOP 1 without an order by returns one voucher type, with no rule for which.
		return SqlUtil.exeForString("select top 1 cGUID  from GL_VoucherType");

	}

	/**
	 * 得到汇率小数点精度
	 * 
	 * @param currencyGUID
	 * @return
	 */
	public static BigDecimal getExchAccuracy(String currencyGUID) {
		// A null or zero accuracy is returned as BigDecimal.ZERO, so callers never receive null.
		BigDecimal accuracy = ApUtil.getBigDecimal(DbSvr.getDbService(null)
				.queryForString("finance_ca_common.getExchAccuracy",
						new Object[] { currencyGUID }));
		if (accuracy == null
				|| BigDecimal.ZERO.compareTo(accuracy) == 0)
			accuracy = BigDecimal.ZERO;
		return accuracy;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List getContrat(String cCustGUID) {
		return DbSvr.getDbService(null).queryForList(
				"finance_ca_common.getContract", new Object[] { cCustGUID });
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map getContractGUID(String cContractNo) {
		// First row of the named contract query, or an empty map, never null.
		List list = DbSvr.getDbService(null).queryForList(
				"finance_ca_common.getContractGUID",
				new Object[] { cContractNo });
		if (list != null && list.size() > 0) {
			return (Map) list.get(0);
		} else {
			return new HashMap();
		}

	}

	/**
	 * Each call fetches the default data service with DbSvr.getDbService(null).
	 */
	private static String queryForString(String sql, Object[] params) {
		return DbSvr.getDbService(null).getStringResult(sql, params);
	}

	/**
	 * Returns the first row or a new empty HashMap, so callers can call get without a null check
	 * but receive null for every key when nothing matched.
	 */
	@SuppressWarnings("rawtypes")
	private static Map queryForMap(String sql, Object[] params) {
		List<Map> list = DbSvr.getDbService(null).getListResult(sql, params);
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}
		return new HashMap();
	}

}
