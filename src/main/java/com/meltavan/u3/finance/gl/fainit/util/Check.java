/*
 * Reconciles opening amounts and quantities between two account row sets for one year and month,
 * with three pairings drawn from queries 17, 18 and 19. Each method indexes the first set by
 * cAcctGUID, then walks the second set, comparing each row with its match and removing the matched
 * key. The keys left afterwards are accounts the second set lacks; they are reported when a flag
 * column reads "1" and the amount or quantity is nonzero. Findings are joined with "<br>", and any
 * exception is printed and rethrown wrapped in RuntimeException.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.preference.Prefer;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Three stateless static reconciliations that differ only in query ids, the flag column tested on
 * leftovers, and the book-name constants placed in messages. They also differ in whether the
 * leftover pass depends on the STR_PARAM_IsIniCheckDetail preference.
 */
public class Check {

	
	/**
	 * 总账与辅助账不平
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String checkZZAndFZ(int iYear, int iMonth,DbSvr tDbService){
		// An empty string means no difference was found.
		String strMsg="";
		try {
			if(tDbService==null) {
				tDbService = DbSvr.getDbService(null);
			}
			MathUtil mathUtil = MathUtil.getMathUtil();
			//1.获取总账所有末级科目
			List lstInfo = tDbService.queryForList("finance_gl_fainit_search.17", new Object[]{iYear, iMonth});
			// This map also serves as the work list for the leftover pass, so it must be built
			// once and shrunk by the matching loop, not rebuilt in between.
			Map mapAcct = new HashMap();
			for (Iterator iter = lstInfo.iterator(); iter.hasNext();) {
				Map mapRec = (Map) iter.next();
				mapAcct.put((String) mapRec.get("cAcctGUID"), mapRec);
			}
			
			//2.获取辅助账所有末级科目
			lstInfo = tDbService.queryForList("finance_gl_fainit_search.18", new Object[]{iYear, iMonth});
			for (Iterator iter=lstInfo.iterator(); iter.hasNext();) {
				Map mapRec = (Map) iter.next();
				// This GUID must exist in mapAcct. If the account is absent from the first query,
				// or repeats here after its first match removed the key, the lookup gives null and
				// the whole call fails with a wrapped exception.
				String cAcctCode = (String) mapRec.get("cAcctGUID");
				BigDecimal bdIniAMT = (BigDecimal) mapRec.get("iInitAMT");
				BigDecimal bdIniQTY = (BigDecimal) mapRec.get("iInitQTY");
				
				//比较期初金额
				Map mapRecZZ = (Map) mapAcct.get(cAcctCode);
				//补齐金额位数进行比对
				BigDecimal bdIniAMT_ZZ = (BigDecimal) mapRecZZ.get("iInitAMT");
				BigDecimal bdIniQTY_ZZ = (BigDecimal) mapRecZZ.get("iInitQTY");
				// Amounts compare at the currency type and quantities at the quantity type. The
				// two checks are independent, so one account can add two messages.
				if (mathUtil.compareBigDecimal(bdIniAMT, bdIniAMT_ZZ, Constants.INT_TYPE_CUR) != 0) {
					// The reported gap is unsigned: 150 here against 100 in the first set gives
					// 50, and so does 100 against 150.
					BigDecimal bd = bdIniAMT.subtract(bdIniAMT_ZZ).abs();
					// replaceAll treats each placeholder as a regex and the replacement's $ and
					// backslash as special, while cName and cCode go through literal replace.
					// Names are substituted after iYear and iMonth, so text inside a name is not
					// altered by those two steps.
					String strMsgtmp =Constants.STR_ERROR_CHECK_INITAMT.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_ZZ).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapRecZZ.get("cName").toString()).replace("cCode", mapRecZZ.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_FUZHU);
					strMsgtmp += OutputFormatPlugin.doFormat(bd, "curr");
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strMsgtmp;
				}
				//比较期初数量
				if (mathUtil.compareBigDecimal(bdIniQTY, bdIniQTY_ZZ, Constants.INT_TYPE_QTY) != 0) {
					BigDecimal bd = bdIniQTY.subtract(bdIniQTY_ZZ).abs();
					String strMsgtmp =Constants.STR_ERROR_CHECK_INITQTY.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_ZZ).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapRecZZ.get("cName").toString()).replace("cCode", mapRecZZ.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_FUZHU);;
					// Quantity gaps are formatted with "qty" rather than "curr".
					strMsgtmp += OutputFormatPlugin.doFormat(bd, "qty");
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strMsgtmp;
				}
				
				// Removing the matched key is what leaves mapAcct holding only first-set accounts
				// with no counterpart, ready for the leftover pass.
				mapAcct.remove(cAcctCode);	
			}
			
			//3.辅助账没有总账数据
			for (Iterator iter = mapAcct.entrySet().iterator(); iter.hasNext();) {				
				Map.Entry element = (Map.Entry) iter.next();
				// Leftover rows are cast to ListOrderedMap, so queryForList must return rows of
				// that type; any other Map implementation throws ClassCastException here.
				ListOrderedMap mapAcctElement = (ListOrderedMap) element.getValue();
				// Only rows whose iAcctItem reads "1" and whose amount or quantity is nonzero are
				// reported, so an all-zero leftover stays silent. HashMap iteration leaves the
				// order of these messages unspecified.
				if (mapAcctElement.get("iAcctItem").toString().equals("1")){
					BigDecimal bdIniAMT_ZZ = (BigDecimal) mapAcctElement.get("iInitAMT");
					BigDecimal bdIniQTY_ZZ = (BigDecimal) mapAcctElement.get("iInitQTY");
					if (bdIniAMT_ZZ.signum() != 0 || bdIniQTY_ZZ.signum() != 0) {
						String strMsgtmp =Constants.STR_ERROR_CHECK_NOTEXSIT.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_ZZ).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapAcctElement.get("cName").toString()).replace("cCode", mapAcctElement.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_FUZHU);
						if (strMsg.length() > 0)
							strMsg = strMsg + "<br>";
						strMsg = strMsg + strMsgtmp;	
					}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get either the full message or an exception, never a partial message.
			throw new RuntimeException(e);
		}
		return strMsg;
 	}
	

	/**
	 * 总账与往来不平
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String checkZZAndWL(int iYear, int iMonth,DbSvr tDbService) {
		String strMsg = "";
		try {
			if (tDbService == null) {
				tDbService = DbSvr.getDbService(null);
			}
			MathUtil mathUtil = MathUtil.getMathUtil();
			//1.获取总账所有末级科目
			List lstInfo = tDbService.queryForList("finance_gl_fainit_search.17", new Object[]{iYear, iMonth});
			Map mapAcct = new HashMap();
			for (Iterator iter = lstInfo.iterator(); iter.hasNext();) {
				Map mapRec = (Map) iter.next();
				mapAcct.put((String) mapRec.get("cAcctGUID"), mapRec);
			}

			//2.获取往来所有末级科目,检查金额,数量与总账是否一致
			lstInfo = tDbService.queryForList("finance_gl_fainit_search.19", new Object[]{iYear, iMonth});
			// Walks the query-19 rows with the same amount-then-quantity comparison and key
			// removal as checkZZAndFZ. A GUID missing from mapAcct fails the whole call in the
			// same way.
			for (Iterator iter = lstInfo.iterator(); iter.hasNext();) {
				Map mapRec = (Map) iter.next();
				String cAcctCode = (String) mapRec.get("cAcctGUID");
				BigDecimal bdIniAMT = (BigDecimal) mapRec.get("iInitAMT");
				BigDecimal bdIniQTY = (BigDecimal) mapRec.get("iInitQTY");

				//比较期初金额
				Map mapRecZZ = (Map) mapAcct.get(cAcctCode);
				//补齐金额位数进行比对
				BigDecimal bdIniAMT_ZZ = (BigDecimal) mapRecZZ.get("iInitAMT");
				BigDecimal bdIniQTY_ZZ = (BigDecimal) mapRecZZ.get("iInitQTY");
				if (mathUtil.compareBigDecimal(bdIniAMT, bdIniAMT_ZZ, Constants.INT_TYPE_CUR) != 0) {
					BigDecimal bd = bdIniAMT.subtract(bdIniAMT_ZZ).abs();
					String strMsgtmp = Constants.STR_ERROR_CHECK_INITAMT.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_ZZ).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapRecZZ.get("cName").toString()).replace("cCode", mapRecZZ.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_WANGLAI);
					strMsgtmp += OutputFormatPlugin.doFormat(bd, "curr");
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strMsgtmp;
				}
				//比较期初数量
				if (mathUtil.compareBigDecimal(bdIniQTY, bdIniQTY_ZZ, Constants.INT_TYPE_QTY) != 0) {
					BigDecimal bd = bdIniQTY.subtract(bdIniQTY_ZZ).abs();
					String strMsgtmp = Constants.STR_ERROR_CHECK_INITQTY.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_ZZ).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapRecZZ.get("cName").toString()).replace("cCode", mapRecZZ.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_WANGLAI);
					strMsgtmp += OutputFormatPlugin.doFormat(bd, "qty");
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strMsgtmp;
				}

				mapAcct.remove(cAcctCode);
			}

			//3.往来没有总账数据，检查金额和数量
			if (Prefer.get(Constants.STR_PARAM_IsIniCheckDetail).equalsIgnoreCase("y") || Prefer.get(Constants.STR_PARAM_IsIniCheckDetail).equalsIgnoreCase("true")) {
				for (Iterator iter = mapAcct.entrySet().iterator(); iter.hasNext();) {
					Map.Entry element = (Map.Entry) iter.next();
					ListOrderedMap mapAcctElement = (ListOrderedMap) element.getValue();
					// Here the flag column is iContact rather than iAcctItem; the same nonzero
					// amount-or-quantity rule then applies.
					if (mapAcctElement.get("iContact").toString().equals("1")) {
						BigDecimal bdIniAMT_ZZ = (BigDecimal) mapAcctElement.get("iInitAMT");
						BigDecimal bdIniQTY_ZZ = (BigDecimal) mapAcctElement.get("iInitQTY");
						if (bdIniAMT_ZZ.signum() != 0 || bdIniQTY_ZZ.signum() != 0) {
							String strMsgtmp = Constants.STR_ERROR_CHECK_NOTEXSIT.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_ZZ).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapAcctElement.get("cName").toString()).replace("cCode", mapAcctElement.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_WANGLAI);
							if (strMsg.length() > 0)
								strMsg = strMsg + "<br>";
							strMsg = strMsg + strMsgtmp;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Empty when all matched accounts agree and either no flagged leftover carries a nonzero
		// value or the preference skipped the leftover pass.
		return strMsg;
 	}

	/**
	 * 辅助账与往来不平
	 * @param iYear
	 * @param iMonth
	 * @param tDbService
	 * @return
	 */
	public static String checkFZAndWL(int iYear, int iMonth,DbSvr tDbService) {
		String strMsg = "";
		try {
			if (tDbService == null) {
				tDbService = DbSvr.getDbService(null);
			}
			MathUtil mathUtil = MathUtil.getMathUtil();
			//1.获取辅助账所有末级科目
			List lstInfo = tDbService.queryForList("finance_gl_fainit_search.18", new Object[]{iYear, iMonth});
			// The base map here comes from query 18, so the values read through mapRecZZ in this
			// method are that set's figures. Messages name STR_ACCTBOOKNAME_FUZHU first and
			// STR_ACCTBOOKNAME_WANGLAI second.
			Map mapAcct = new HashMap();
			for (Iterator iter = lstInfo.iterator(); iter.hasNext();) {
				Map mapRec = (Map) iter.next();
				mapAcct.put((String) mapRec.get("cAcctGUID"), mapRec);
			}

			//2.获取往来所有末级科目,检查金额,数量与辅助账是否一致
			lstInfo = tDbService.queryForList("finance_gl_fainit_search.19", new Object[]{iYear, iMonth});
			// Each query-19 row needs a query-18 row with the same GUID. At most one query-19 row
			// per GUID is allowed, because the key is removed after its first match.
			for (Iterator iter = lstInfo.iterator(); iter.hasNext();) {
				Map mapRec = (Map) iter.next();
				String cAcctCode = (String) mapRec.get("cAcctGUID");
				BigDecimal bdIniAMT = (BigDecimal) mapRec.get("iInitAMT");
				BigDecimal bdIniQTY = (BigDecimal) mapRec.get("iInitQTY");

				//比较期初金额
				Map mapRecZZ = (Map) mapAcct.get(cAcctCode);
				//补齐金额位数进行比对
				BigDecimal bdIniAMT_ZZ = (BigDecimal) mapRecZZ.get("iInitAMT");
				BigDecimal bdIniQTY_ZZ = (BigDecimal) mapRecZZ.get("iInitQTY");
				if (mathUtil.compareBigDecimal(bdIniAMT, bdIniAMT_ZZ, Constants.INT_TYPE_CUR) != 0) {
					BigDecimal bd = bdIniAMT.subtract(bdIniAMT_ZZ).abs();
					String strMsgtmp = Constants.STR_ERROR_CHECK_INITAMT.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_FUZHU).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapRecZZ.get("cName").toString()).replace("cCode", mapRecZZ.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_WANGLAI);
					strMsgtmp += OutputFormatPlugin.doFormat(bd, "curr");
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strMsgtmp;
				}
				//比较期初数量
				if (mathUtil.compareBigDecimal(bdIniQTY, bdIniQTY_ZZ, Constants.INT_TYPE_QTY) != 0) {
					BigDecimal bd = bdIniQTY.subtract(bdIniQTY_ZZ).abs();
					String strMsgtmp = Constants.STR_ERROR_CHECK_INITQTY.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_FUZHU).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapRecZZ.get("cName").toString()).replace("cCode", mapRecZZ.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_WANGLAI);
					strMsgtmp += OutputFormatPlugin.doFormat(bd, "qty");
					if (strMsg.length() > 0)
						strMsg = strMsg + "<br>";
					strMsg = strMsg + strMsgtmp;
				}

				mapAcct.remove(cAcctCode);
			}

			//3.往来没有辅助账数据，检查金额和数量
			if (Prefer.get(Constants.STR_PARAM_IsIniCheckDetail).equalsIgnoreCase("y") || Prefer.get(Constants.STR_PARAM_IsIniCheckDetail).equalsIgnoreCase("true")) {
				for (Iterator iter = mapAcct.entrySet().iterator(); iter.hasNext();) {
					Map.Entry element = (Map.Entry) iter.next();
					ListOrderedMap mapAcctElement = (ListOrderedMap) element.getValue();
					// Reports leftover query-18 rows flagged iContact "1" with a nonzero amount or
					// quantity, naming each by its own cName and cCode.
					if (mapAcctElement.get("iContact").toString().equals("1")) {
						BigDecimal bdIniAMT_ZZ = (BigDecimal) mapAcctElement.get("iInitAMT");
						BigDecimal bdIniQTY_ZZ = (BigDecimal) mapAcctElement.get("iInitQTY");
						if (bdIniAMT_ZZ.signum() != 0 || bdIniQTY_ZZ.signum() != 0) {
							String strMsgtmp = Constants.STR_ERROR_CHECK_NOTEXSIT.replaceAll("acctBookName", Constants.STR_ACCTBOOKNAME_FUZHU).replaceAll("iYear", iYear+"").replaceAll("iMonth", iMonth+"").replace("cName", mapAcctElement.get("cName").toString()).replace("cCode", mapAcctElement.get("cCode").toString()).replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_WANGLAI);
							if (strMsg.length() > 0)
								strMsg = strMsg + "<br>";
							strMsg = strMsg + strMsgtmp;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Messages follow the order of the query-19 rows, followed by any leftover messages in
		// HashMap order.
		return strMsg;
 	}
}
