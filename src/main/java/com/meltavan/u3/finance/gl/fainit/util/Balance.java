/*
 * Validates opening-balance data for one year and month by running named SQL queries through DbSvr
 * and comparing the BigDecimal results with MathUtil at the currency type. fcBalance matches child
 * rows to their parent rows on five amount columns. formulaBalance, dcYearBalance and
 * dcMonthInitBalance each reduce one query to a single equal-or-unequal verdict. getResultMap
 * re-runs the queries of those three and returns the raw totals in one map. The methods share no
 * state; each falls back to DbSvr.getDbService(null) when given null, and they may be called in
 * any order.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static checks on opening balances for a year and month. Each method returns a message string. Each
 * but fcBalance prints and swallows any exception, so a failure returns whatever text had been built
 * by then; fcBalance, whose empty text means balanced, prints and rethrows it.
 */
public class Balance {

	/**
	 * 检验试算平衡
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String fcBalance(int iYear, int iMonth,DbSvr tDbService){
		String strMsg = "";
		try {
			// Start time for the elapsed-milliseconds line printed after the queries. The span
			// covers the DbSvr lookup, SqlInfo creation and both list queries.
			long t1=System.currentTimeMillis();
			if(tDbService==null) {
				tDbService = DbSvr.getDbService(null);
			}

			MathUtil mathUtil = MathUtil.getMathUtil();
			SqlInfo sqlInfo1=SqlInfo.createWithId("finance_gl_fainit_search.25");
			SqlInfo sqlInfo2=SqlInfo.createWithId("finance_gl_fainit_search.26");
			// Both queries take year then month as positional parameters. Each row is a Map whose
			// keys must match the column names read below.
			List lstInfo_Parent = tDbService.getListResult(sqlInfo1.getRawSql(), new Object[]{iYear, iMonth});
			List lstInfo_Child  = tDbService.getListResult(sqlInfo2.getRawSql(), new Object[]{iYear, iMonth});
			
			long t2=System.currentTimeMillis();
			System.out.println("query"+(t2-t1));
			
			// Indexes parent rows by cAcctGUID so that each child finds its parent in one lookup.
			// If two parent rows share a GUID, the later one wins.
			Map mapParent = new HashMap();
			for(Iterator iter=lstInfo_Parent.iterator();iter.hasNext();){
				Map mapRec = (Map) iter.next();
				mapParent.put((String) mapRec.get("cAcctGUID"), mapRec);
			}
			
			for (Iterator iterChild = lstInfo_Child.iterator(); iterChild.hasNext();) {
				Map mapRecChild = (Map) iterChild.next();
				// The child's cParentID must be a key of mapParent. Otherwise this yields null,
				// the first get on it throws, and the catch rethrows the error wrapped, discarding
				// any messages built so far.
				Map mapRecParent = (Map) mapParent.get((String) mapRecChild.get("cParentID"));
				//补齐金额位数进行比对
				//子科目
				BigDecimal bdChildIniAmt = (BigDecimal) mapRecChild.get("iInitAMT");
				BigDecimal bdChildYearDAMT = (BigDecimal) mapRecChild.get("iYearDebitAMT");
				BigDecimal bdChildYearCAMT = (BigDecimal) mapRecChild.get("iYearCreditAMT");
				BigDecimal bdChildDAMT = (BigDecimal) mapRecChild.get("iDebitAMT");
				BigDecimal bdChildCAMT = (BigDecimal) mapRecChild.get("iCreditAMT");
				//父科目
				BigDecimal bdParentIniAmt = (BigDecimal) mapRecParent.get("iInitAMT");
				BigDecimal bdParentYearDAMT = (BigDecimal) mapRecParent.get("iYearDebitAMT");
				BigDecimal bdParentYearCAMT = (BigDecimal) mapRecParent.get("iYearCreditAMT");
				BigDecimal bdParentDAMT = (BigDecimal) mapRecParent.get("iDebitAMT");
				BigDecimal bdParentCAMT = (BigDecimal) mapRecParent.get("iCreditAMT");
				//期初金额
				if (mathUtil.compareBigDecimal(bdParentIniAmt, bdChildIniAmt, Constants.INT_TYPE_CUR) != 0) {
					// String.replace substitutes every literal occurrence of the cName and cCode
					// placeholders with the parent's values. A null name or code column makes
					// toString throw.
					String strmsg = Constants.STR_ERROR_BALANCE_INITAMT.replace("cName", mapRecParent.get("cName").toString()).replace("cCode", mapRecParent.get("cCode").toString());
					// The separator is added only when text already exists, so two mismatches give
					// "A<br>B" with no leading or trailing break.
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strmsg;
				}
				//本年累计借方
				if (mathUtil.compareBigDecimal(bdParentYearDAMT, bdChildYearDAMT, Constants.INT_TYPE_CUR) != 0) {
					String strmsg = Constants.STR_ERROR_BALANCE_YEARDEBITAMT.replace("cName", mapRecParent.get("cName").toString()).replace("cCode", mapRecParent.get("cCode").toString());
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strmsg;
				}
				//本年累计贷方
				if (mathUtil.compareBigDecimal(bdParentYearCAMT, bdChildYearCAMT, Constants.INT_TYPE_CUR) != 0) {
					String strmsg = Constants.STR_ERROR_BALANCE_YEARCREDITAMT.replace("cName", mapRecParent.get("cName").toString()).replace("cCode", mapRecParent.get("cCode").toString());
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strmsg;
				}
				//当年借方
				if (mathUtil.compareBigDecimal(bdParentDAMT, bdChildDAMT, Constants.INT_TYPE_CUR) != 0) {
					String strmsg = Constants.STR_ERROR_BALANCE_DEBITAMT.replace("cName", mapRecParent.get("cName").toString()).replace("cCode", mapRecParent.get("cCode").toString());
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strmsg;
				}
				//当年贷方
				if (mathUtil.compareBigDecimal(bdParentCAMT, bdChildCAMT, Constants.INT_TYPE_CUR) != 0) {
					String strmsg = Constants.STR_ERROR_BALANCE_CREDITAMT.replace("cName", mapRecParent.get("cName").toString()).replace("cCode", mapRecParent.get("cCode").toString());
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strmsg;
				}					
			}				
		} catch (Exception e) {
			e.printStackTrace();
			// Callers receive either the complete message or an exception, never a partly built
			// message.
			throw new RuntimeException(e);
		}
		// Empty when every child agrees with its parent on all five columns, which includes the
		// case where the child query returns no rows.
		return strMsg;
	}
	
	/**
	 * 检验期初不平衡的数值公式
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String formulaBalance(int iYear, int iMonth,DbSvr tDbService){
		String strMsg="";
		try {
			if(tDbService==null) {
				tDbService = DbSvr.getDbService(null);
			}
			MathUtil mathUtil = MathUtil.getMathUtil();	
			// Runs the query by id through queryForList. getResultMap runs the same id but keeps
			// each row's value instead of summing.
			List list =  tDbService.queryForList("finance_gl_fainit_search.8_2", new Object[] { iYear, iMonth });
			
			BigDecimal bdValue = new BigDecimal(0);
			for(Iterator iter=list.iterator();iter.hasNext();){
				Map map = (Map) iter.next();
				// Rows with a null sum are skipped rather than treated as errors. An empty list
				// leaves the total at zero, which yields "=".
				if (map.get("sum_iInitAMT") != null)
					bdValue= bdValue.add((BigDecimal)map.get("sum_iInitAMT"));
			}
			// Example: row sums 300, -300 and null total 0, giving "="; sums 300 and -200 total
			// 100, giving "≠". If an exception occurs, the empty string is returned instead of
			// either symbol.
			if (mathUtil.compareBigDecimal(bdValue, BigDecimal.ZERO, Constants.INT_TYPE_CUR)==0) {
				strMsg = "=";
			}else
				strMsg = "≠";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strMsg;
 	}
	
	/**
	 * 本年累计借贷是否平衡
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String dcYearBalance(int iYear, int iMonth,DbSvr tDbService) {
		String strMag = "";
		try {
			if(tDbService==null) {
				tDbService = DbSvr.getDbService(null);
			}
			MathUtil mathUtil = MathUtil.getMathUtil();	
			String sql=SqlInfo.createWithId("finance_gl_fainit_search.6").getRawSql();						
			// Expects a single row holding the year-to-date debit and credit sums. A missing row
			// or a null column counts as zero, so no data at all reads as balanced.
			Map mapSum = tDbService.getOneRecorder(sql, new Object[] { iYear, iMonth });

			BigDecimal bdSumDebit = new BigDecimal(0);
			BigDecimal bdSumCredit = new BigDecimal(0);
			if (mapSum != null) {
				if (mapSum.get("sum_iYearDebitAMT") != null)
					bdSumDebit = (BigDecimal) mapSum.get("sum_iYearDebitAMT");
				if (mapSum.get("sum_iYearCreditAMT") != null)
					bdSumCredit = (BigDecimal) mapSum.get("sum_iYearCreditAMT");
			}
			if (mathUtil.compareBigDecimal(bdSumDebit, bdSumCredit, Constants.INT_TYPE_CUR) == 0) {
				strMag = Constants.STR_BALANCE_YEARDC_EQUAL;
			} else {
				strMag = Constants.STR_BALANCE_YEARDC_UNEQUAL;
					// Appends the absolute gap in the "curr" format, whichever side is larger. For
					// example, debit 1200.50 and credit 1000 add 200.50.
					strMag += OutputFormatPlugin.doFormat(bdSumDebit.subtract(bdSumCredit).abs(), "curr");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strMag;
 	}
	
	/**
	 * 期初借贷平衡
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String dcMonthInitBalance(int iYear, int iMonth,DbSvr tDbService) {
		String strMag = "";
		try {
			if(tDbService==null) {
				tDbService = DbSvr.getDbService(null);
			}
			MathUtil mathUtil = MathUtil.getMathUtil();
			
			// The same query id runs twice, with the first parameter selecting the side: -1 gives
			// the value used as debit and 1 the value used as credit. A null result from either
			// call becomes zero below.
			BigDecimal iDebitInit = (BigDecimal) tDbService.queryForNumber("finance_gl_fainit_search.7", new Object[]{-1,iYear, iMonth});
			BigDecimal iCreditInit = (BigDecimal) tDbService.queryForNumber("finance_gl_fainit_search.7", new Object[]{1,iYear, iMonth});
			if (iDebitInit == null) iDebitInit = BigDecimal.valueOf(0.0D);
			if (iCreditInit == null) iCreditInit = BigDecimal.valueOf(0.0D);
			if (mathUtil.compareBigDecimal(iDebitInit, iCreditInit, Constants.INT_TYPE_CUR) == 0) {
				strMag = Constants.STR_BALANCE_INITDC_EQUAL;
			} else {
				strMag = Constants.STR_BALANCE_INITDC_UNEQUAL;
					// Here the gap is taken in double arithmetic and boxed as a Double before
					// formatting; for example, 500 and 300 give 200.0. dcYearBalance keeps the gap
					// as a BigDecimal instead.
					strMag += OutputFormatPlugin.doFormat(Double.valueOf(Math.abs(iDebitInit.doubleValue() - iCreditInit.doubleValue())), "curr");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strMag;
 	}
	
	/**
	 * 数据汇总
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static Map<String,Object> getResultMap(int iYear, int iMonth,DbSvr tDbService){
		// Entries are put only late in the try block. An exception during a query returns an empty
		// map, while one inside the row loop returns only some account entries.
		Map<String,Object> mapRet = new HashMap<String,Object>();
		try {
			if(tDbService==null) {
				tDbService = DbSvr.getDbService(null);
			}
			List list = tDbService.queryForList("finance_gl_fainit_search.8_2", new Object[] { iYear, iMonth });
			
			BigDecimal iDebitInit = (BigDecimal) tDbService.queryForNumber("finance_gl_fainit_search.7", new Object[]{-1,iYear, iMonth});
			BigDecimal iCreditInit = (BigDecimal) tDbService.queryForNumber("finance_gl_fainit_search.7", new Object[]{1,iYear, iMonth});
			
			String sql = SqlInfo.createWithId("finance_gl_fainit_search.6").getRawSql();						
			Map mapSum = tDbService.getOneRecorder(sql, new Object[] { iYear, iMonth });

			BigDecimal bdSumDebit = new BigDecimal(0);
			BigDecimal bdSumCredit = new BigDecimal(0);
			if(iDebitInit==null){
				iDebitInit = BigDecimal.valueOf(0.0D);
			}
			if(iCreditInit==null){
				iCreditInit = BigDecimal.valueOf(0.0D);
			}
			if (mapSum != null) {
				if (mapSum.get("sum_iYearDebitAMT") != null)
					bdSumDebit = (BigDecimal) mapSum.get("sum_iYearDebitAMT");
				if (mapSum.get("sum_iYearCreditAMT") != null)
					bdSumCredit = (BigDecimal) mapSum.get("sum_iYearCreditAMT");
			}
			for(Iterator iter=list.iterator();iter.hasNext();){
				Map map = (Map) iter.next();
				// Keys are the account code with "value" appended, so code 1001 gives "1001value".
				// A null code gives "nullvalue", and a repeated code keeps the last row's sum,
				// which may be null.
				mapRet.put(map.get("cCode") + "value", map.get("sum_iInitAMT"));
			}

			mapRet.put("Credit", iDebitInit);
			mapRet.put("Debit", iCreditInit);
			// Every per-account key ends in "value" and none of the four fixed keys does, so an
			// account entry can never overwrite these totals.
			mapRet.put("iYearDebitAMT", bdSumDebit);
			mapRet.put("iYearCreditAMT", bdSumCredit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mapRet;
	}
}
