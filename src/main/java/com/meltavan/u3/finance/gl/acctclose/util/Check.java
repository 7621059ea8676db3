/*
 * Compares period totals from two database queries account by account, for a given year and month,
 * and builds readable mismatch messages. Each check loads a detail list and a book list with the
 * same year and month, indexes the detail rows by cAcctGUID, then walks the book rows comparing
 * debit and credit amounts, and quantities when cUOMGUID is set, removing each matched detail
 * entry. A second pass checks every detail entry left in the index against zero book totals.
 * checkMingXi joins all messages into one string and rethrows failures. checkFuZhu instead returns
 * a map keyed errorMessage_fuzhu and errorMessage_wanglai, filled according to iContact, and only
 * prints failures. Overloads taking a DbSvr use it when it is not null and otherwise fetch the
 * default service.
 */
package com.meltavan.u3.finance.gl.acctclose.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static methods and no fields; each call builds its own index and message text and keeps
 * nothing between calls.
 */
public class Check {
	/**
	 * Returns an empty string when every account matches, and otherwise the messages joined by
	 * "<br/>". Any exception is rethrown, so a check that stopped early is never taken for a
	 * passed one.
	 */
	public static String checkMingXi(int iYear,int iMonth){
		String errorMessage="";
		// Shared by every check in the method, but each check assigns it right before use, so no
		// value carries over from one message to the next.
		BigDecimal tempDiff;
		// Currency differences are rendered with currFormater and quantity differences with
		// qtyFormater; the rendered number is appended after the filled template.
		DecimalFormat currFormater=Formater.getCurrFormater();
		DecimalFormat qtyFormater=Formater.getQTYFormater();
		try {
			// This overload always uses the service from getDbService(null); the overload with a
			// DbSvr parameter lets a caller supply one.
			DbSvr service=DbSvr.getDbService(null);
			// One MathUtil instance is fetched per call and used for every comparison below.
			MathUtil mathutil=MathUtil.getMathUtil();
			// The query ids select the detail and book statements. Both lists are fully loaded
			// before any comparison, so the order of the two reads does not affect the result.
			SqlInfo getDetails=SqlInfo.createWithId("finance_gl_acctclose_search.3");
			SqlInfo getBook=SqlInfo.createWithId("finance_gl_acctclose_search.4");
			// Both queries take the same two bind values, year first, then month.
			List detailList=service.getListResult(getDetails.getRawSql(), new Object[]{iYear,iMonth});
			List bookList=service.getListResult(getBook.getRawSql(), new Object[]{iYear,iMonth});
			// This map holds the detail rows. A later row with the same
			// cAcctGUID replaces an earlier one, so the detail query must return at most one row
			// per account or totals are lost.
			Map detailMap=new HashMap();
			Iterator iterator=detailList.iterator();
			while(iterator.hasNext()){
				Map detail=(Map)iterator.next();
				// A book row matches only when its cAcctGUID equals this key exactly.
				detailMap.put((String)detail.get("cAcctGUID"), detail);
			}
			// Drives the first pass: every book row is checked, whether or not a detail row exists
			// for its account.
			Iterator iteratorBook=bookList.iterator();
			while(iteratorBook.hasNext()){
				Map book=(Map)iteratorBook.next();
				String cAcctGUID=(String)book.get("cAcctGUID");
				// toString() on a missing cName or cCode throws NullPointerException, which the
				// catch rethrows wrapped, so both columns must be non-null in every book row.
				String cName=book.get("cName").toString();
				String cCode=book.get("cCode").toString();
				// These casts expect the amount columns to come back as BigDecimal; any other type
				// throws ClassCastException and ends the check.
				BigDecimal bookDebitAMT=(BigDecimal)book.get("iDebitAMT");
				BigDecimal bookCreditAMT=(BigDecimal)book.get("iCreditAMT");
				BigDecimal detailDebitAMT,detailCreditAMT;
				Map detail=(Map)detailMap.get(cAcctGUID);
				// An account with book totals but no detail row is compared against zero, so a
				// book debit of 500 produces a message ending in the rendered 500.
				if(detail==null){
					detailDebitAMT=new BigDecimal(0);
					detailCreditAMT=new BigDecimal(0);
				}else{
					detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
					detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
					// Removing the matched entry is what limits the second pass to detail-only
					// accounts. The local detail reference stays valid for the quantity checks
					// below. If two book rows share a cAcctGUID, the second one finds nothing here
					// and is compared against zero.
					detailMap.remove(cAcctGUID);
				}
				// Any nonzero result from MathUtil counts as a mismatch; INT_TYPE_CUR is passed
				// for amounts and INT_TYPE_QTY for quantities.
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					// The difference is absolute, so the message gives its size but not which side
					// is larger: book 1200.50 against detail 1000.00 and the reverse both give
					// 200.50, which currFormater then renders.
					tempDiff=bookDebitAMT.subtract(detailDebitAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_DEBITAMT;
					// Placeholders are filled in the order iYear, iMonth, cName, cCode,
					// accountBookName. cName and cCode use literal replace, so characters with
					// regex meaning in an account name are inserted as they are.
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", cName);
					tempError=tempError.replace("cCode", cCode);
					// Every message in checkMingXi names the same account book,
					// STR_ACCTBOOKNAME_MINGXI.
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);
					// The separator goes in only when text already exists, so the joined result
					// never starts with "<br/>".
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				// Credit is checked independently of debit, so one account can add up to four
				// messages: debit amount, credit amount, debit quantity and credit quantity.
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookCreditAMT.subtract(detailCreditAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_CREDITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", cName);
					tempError=tempError.replace("cCode", cCode);
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				// Quantities are compared only when the book row's cUOMGUID is non-null. Otherwise
				// the account is checked on amounts alone, even if its detail row carries
				// quantities.
				if(book.get("cUOMGUID")!=null){
					BigDecimal bookDebitQTY=(BigDecimal)book.get("iDebitQTY");
					BigDecimal bookCreditQTY=(BigDecimal)book.get("iCreditQTY");
					BigDecimal detailDebitQTY,detailCreditQTY;
					// Reuses the lookup made for the amounts; a book row with no detail row
					// compares its quantities against zero.
					if(detail==null){
						detailDebitQTY=new BigDecimal(0);
						detailCreditQTY=new BigDecimal(0);
					}else{
						detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
						detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					}
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookDebitQTY.subtract(detailDebitQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_DEBITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", cName);
						tempError=tempError.replace("cCode", cCode);
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						// Quantity differences go through qtyFormater, so they can be rendered
						// with a different pattern from amounts.
						tempError=tempError+qtyFormater.format(tempDiff);
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookCreditQTY.subtract(detailCreditQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_CREDITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", cName);
						tempError=tempError.replace("cCode", cCode);
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);;
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
				}
			}
			//第二轮检查，检查凭证中存在总账中不存在的科目
			Set entrySet=detailMap.entrySet();
			iterator=entrySet.iterator();
			while(iterator.hasNext()){
				Map.Entry entry=(Map.Entry)iterator.next();
				Map detail=(Map)entry.getValue();
				// Because only the absolute difference is shown,
				// a detail credit of 300 with no book row reports 300.
				BigDecimal detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
				BigDecimal detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
				BigDecimal bookDebitAMT,bookCreditAMT;
				bookDebitAMT=new BigDecimal(0);
				bookCreditAMT=new BigDecimal(0);
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookDebitAMT.subtract(detailDebitAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_DEBITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					// Name and code come from the detail row because there is no book row. They
					// are read only when a mismatch is found, so a detail row whose totals are all
					// zero is passed over without touching them.
					tempError=tempError.replace("cName", detail.get("cName").toString());
					tempError=tempError.replace("cCode", detail.get("cCode").toString());
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);;
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookCreditAMT.subtract(detailCreditAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_CREDITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", detail.get("cName").toString());
					tempError=tempError.replace("cCode", detail.get("cCode").toString());
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);;
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				// The detail row's own cUOMGUID decides whether quantities are checked, since
				// there is no book row to consult.
				if(detail.get("cUOMGUID")!=null){
					BigDecimal detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
					BigDecimal detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					BigDecimal bookDebitQTY,bookCreditQTY;
					bookDebitQTY=new BigDecimal(0);
					bookCreditQTY=new BigDecimal(0);
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookDebitQTY.subtract(detailDebitQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_DEBITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", detail.get("cName").toString());
						tempError=tempError.replace("cCode", detail.get("cCode").toString());
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookCreditQTY.subtract(detailCreditQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_CREDITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", detail.get("cName").toString());
						tempError=tempError.replace("cCode", detail.get("cCode").toString());
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);;
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
				}
			}
		} catch (Exception e) {
			// The partly built message text is dropped; wrapping in RuntimeException keeps the
			// original exception as the cause.
			throw new RuntimeException(e);
		}
		return errorMessage;
	}
	
	/**
	 * Runs the same comparison and builds the same messages as the two-argument checkMingXi, but
	 * against the given service; passing null falls back to getDbService(null).
	 */
	public static String checkMingXi(int iYear,int iMonth,DbSvr dbService){
		String errorMessage="";
		BigDecimal tempDiff;
		DecimalFormat currFormater=Formater.getCurrFormater();
		DecimalFormat qtyFormater=Formater.getQTYFormater();
		try {
			DbSvr service;
			if(dbService==null){
				service=DbSvr.getDbService(null);
			}else{
				service=dbService;
			}
			// Both lists are loaded through the chosen service before any comparison, using the
			// same query ids and the same year-then-month bind values as the other overload.
			MathUtil mathutil=MathUtil.getMathUtil();
			SqlInfo getDetails=SqlInfo.createWithId("finance_gl_acctclose_search.3");
			SqlInfo getBook=SqlInfo.createWithId("finance_gl_acctclose_search.4");
			List detailList=service.getListResult(getDetails.getRawSql(), new Object[]{iYear,iMonth});
			List bookList=service.getListResult(getBook.getRawSql(), new Object[]{iYear,iMonth});
			Map detailMap=new HashMap();
			Iterator iterator=detailList.iterator();
			while(iterator.hasNext()){
				Map detail=(Map)iterator.next();
				detailMap.put((String)detail.get("cAcctGUID"), detail);
			}
			// Book rows drive the first pass, and a missing detail row means comparing against
			// zero, exactly as in the other overload.
			Iterator iteratorBook=bookList.iterator();
			while(iteratorBook.hasNext()){
				Map book=(Map)iteratorBook.next();
				String cAcctGUID=(String)book.get("cAcctGUID");
				String cName=book.get("cName").toString();
				String cCode=book.get("cCode").toString();
				BigDecimal bookDebitAMT=(BigDecimal)book.get("iDebitAMT");
				BigDecimal bookCreditAMT=(BigDecimal)book.get("iCreditAMT");
				BigDecimal detailDebitAMT,detailCreditAMT;
				// HashMap accepts one null key, so a book row with a null cAcctGUID would match a
				// detail row whose cAcctGUID was also null.
				Map detail=(Map)detailMap.get(cAcctGUID);
				if(detail==null){
					detailDebitAMT=new BigDecimal(0);
					detailCreditAMT=new BigDecimal(0);
				}else{
					detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
					detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
					// After this removal the account cannot reach the second pass, so a matched
					// pair of book and detail rows is checked only once.
					detailMap.remove(cAcctGUID);
				}
				// A book debit of 80 against a detail debit of 75 gives tempDiff 5, which is
				// rendered and appended after the filled template.
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookDebitAMT.subtract(detailDebitAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_DEBITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", cName);
					tempError=tempError.replace("cCode", cCode);
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookCreditAMT.subtract(detailCreditAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_CREDITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", cName);
					tempError=tempError.replace("cCode", cCode);
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				// As in the other overload, only the book row's cUOMGUID enables the quantity
				// checks in this pass.
				if(book.get("cUOMGUID")!=null){
					BigDecimal bookDebitQTY=(BigDecimal)book.get("iDebitQTY");
					BigDecimal bookCreditQTY=(BigDecimal)book.get("iCreditQTY");
					BigDecimal detailDebitQTY,detailCreditQTY;
					if(detail==null){
						detailDebitQTY=new BigDecimal(0);
						detailCreditQTY=new BigDecimal(0);
					}else{
						detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
						detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					}
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookDebitQTY.subtract(detailDebitQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_DEBITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", cName);
						tempError=tempError.replace("cCode", cCode);
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookCreditQTY.subtract(detailCreditQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_CREDITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", cName);
						tempError=tempError.replace("cCode", cCode);
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);;
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
				}
			}
			//第二轮检查，检查凭证中存在总账中不存在的科目
			Set entrySet=detailMap.entrySet();
			// This pass must run after the first one has removed all matched entries; running it
			// earlier would report every account as detail-only.
			iterator=entrySet.iterator();
			while(iterator.hasNext()){
				Map.Entry entry=(Map.Entry)iterator.next();
				Map detail=(Map)entry.getValue();
				BigDecimal detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
				BigDecimal detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
				BigDecimal bookDebitAMT,bookCreditAMT;
				// With the book side at zero, a detail debit of -40 still reports 40 because of
				// abs().
				bookDebitAMT=new BigDecimal(0);
				bookCreditAMT=new BigDecimal(0);
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookDebitAMT.subtract(detailDebitAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_DEBITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", detail.get("cName").toString());
					tempError=tempError.replace("cCode", detail.get("cCode").toString());
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);;
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					tempDiff=bookCreditAMT.subtract(detailCreditAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_CREDITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", detail.get("cName").toString());
					tempError=tempError.replace("cCode", detail.get("cCode").toString());
					tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
					tempError=tempError+currFormater.format(tempDiff);;
					if(errorMessage.length()>0){
						errorMessage+="<br/>";
					}
					errorMessage+=tempError;
				}
				// The quantity check for a detail-only account depends on the detail row's
				// cUOMGUID.
				if(detail.get("cUOMGUID")!=null){
					BigDecimal detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
					BigDecimal detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					BigDecimal bookDebitQTY,bookCreditQTY;
					bookDebitQTY=new BigDecimal(0);
					bookCreditQTY=new BigDecimal(0);
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookDebitQTY.subtract(detailDebitQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_DEBITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", detail.get("cName").toString());
						tempError=tempError.replace("cCode", detail.get("cCode").toString());
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						tempDiff=bookCreditQTY.subtract(detailCreditQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_CREDITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", detail.get("cName").toString());
						tempError=tempError.replace("cCode", detail.get("cCode").toString());
						tempError=tempError.replaceAll("accountBookName", Constants.STR_ACCTBOOKNAME_MINGXI);
						tempError=tempError+qtyFormater.format(tempDiff);;
						if(errorMessage.length()>0){
							errorMessage+="<br/>";
						}
						errorMessage+=tempError;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a bad cast or a missing name column, reaches the caller as a
			// RuntimeException, and no partial text is returned.
			throw new RuntimeException(e);
		}
		return errorMessage;
	}
	
	/**
	 * Runs the two-pass comparison on another pair of queries and sorts messages by account book.
	 * Messages for rows whose iContact is 1 are labelled STR_ACCTBOOKNAME_WANGLAI and go to
	 * errorMessage_wanglai; all others go to errorMessage_fuzhu. Exceptions are printed and
	 * swallowed.
	 */
	public static Map<String,String> checkFuZhu(int iYear,int iMonth){
		Map<String,String> result=new HashMap<String,String>();
		// addErrorMessage fills these buffers and picks one of them for each message.
		StringBuffer errorBuffer_fuzhu=new StringBuffer();
		StringBuffer errorBuffer_wanglai=new StringBuffer();
		// Not reset for each row. The first pass sets it from every book row. In the second pass
		// it therefore starts from the last book row's value, and is 0 only if no book rows were
		// read.
		int contact=0;
		DecimalFormat currFormater=Formater.getCurrFormater();
		DecimalFormat qtyFormater=Formater.getQTYFormater();
		try {
			DbSvr dbService=DbSvr.getDbService(null);
			MathUtil mathutil=MathUtil.getMathUtil();
			SqlInfo getDetails=SqlInfo.createWithId("finance_gl_acctclose_search.5");
			SqlInfo getBook=SqlInfo.createWithId("finance_gl_acctclose_search.6");
			// Both queries receive the same year and month bind values as the mingxi checks, but
			// through different query ids.
			List detailList=dbService.getListResult(getDetails.getRawSql(), new Object[]{iYear,iMonth});
			List bookList=dbService.getListResult(getBook.getRawSql(), new Object[]{iYear,iMonth});
			Map detailMap=new HashMap();
			Iterator rawDetails=detailList.iterator();
			while(rawDetails.hasNext()){
				Map detail=(Map)rawDetails.next();
				detailMap.put((String)detail.get("cAcctGUID"), detail);
			}
			Iterator iterator=bookList.iterator();
			while(iterator.hasNext()){
				Map book=(Map)iterator.next();
				String cAcctGUID=(String)book.get("cAcctGUID");
				String cName=book.get("cName").toString();
				String cCode=book.get("cCode").toString();
				// iContact must be present and parse as an int. A null throws NullPointerException
				// and text such as "1.0" throws NumberFormatException; both are caught below and
				// end the check with an empty map.
				contact=Integer.parseInt(book.get("iContact").toString());
				BigDecimal bookDebitAMT=(BigDecimal)book.get("iDebitAMT");
				BigDecimal bookCreditAMT=(BigDecimal)book.get("iCreditAMT");
				BigDecimal detailDebitAMT,detailCreditAMT;
				Map detail=(Map)detailMap.get(cAcctGUID);
				if(detail==null){
					detailDebitAMT=new BigDecimal(0);
					detailCreditAMT=new BigDecimal(0);
				}else{
					detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
					detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
					detailMap.remove(cAcctGUID);
				}
				// Only contact 1 selects the wanglai book name; 0, 2 or any other value keeps the
				// fuzhu name.
				String accountBookName=Constants.STR_ACCTBOOKNAME_FUZHU;
				if(contact==1){
					accountBookName=Constants.STR_ACCTBOOKNAME_WANGLAI;
				}
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					// The book value goes first and the detail value second, but the text does not
					// depend on that order because addErrorMessage takes the absolute difference.
					addErrorMessage(bookDebitAMT, detailDebitAMT, Constants.STR_ERROR_CHECK_DEBITAMT, iYear, iMonth, cName, cCode, accountBookName, currFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					addErrorMessage(bookCreditAMT, detailCreditAMT, Constants.STR_ERROR_CHECK_CREDITAMT, iYear, iMonth, cName, cCode, accountBookName, currFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
				}
				// The quantity checks need a non-null cUOMGUID on the book row and compare against
				// zero when no detail row was found.
				if(book.get("cUOMGUID")!=null){
					BigDecimal bookDebitQTY=(BigDecimal)book.get("iDebitQTY");
					BigDecimal bookCreditQTY=(BigDecimal)book.get("iCreditQTY");
					BigDecimal detailDebitQTY,detailCreditQTY;
					if(detail==null){
						detailDebitQTY=new BigDecimal(0);
						detailCreditQTY=new BigDecimal(0);
					}else{
						detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
						detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					}
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						addErrorMessage(bookDebitQTY, detailDebitQTY, Constants.STR_ERROR_CHECK_DEBITQTY, iYear, iMonth, cName, cCode, accountBookName, qtyFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						addErrorMessage(bookCreditQTY, detailCreditQTY, Constants.STR_ERROR_CHECK_CREDITQTY, iYear, iMonth, cName, cCode, accountBookName, qtyFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
					}
				}
			}
			// Entries left in detailMap are detail-only accounts; their messages take cName and
			// cCode from the detail row.
			Set entrySet=detailMap.entrySet();
			iterator=entrySet.iterator();
			while(iterator.hasNext()){
				Map.Entry entry=(Map.Entry)iterator.next();
				Map detail=(Map)entry.getValue();
				// With the book side fixed at zero, any nonzero detail amount or quantity is
				// reported at its absolute size.
				BigDecimal bookDebitAMT=new BigDecimal(0);
				BigDecimal bookCreditAMT=new BigDecimal(0);
				// without iContact the value of the previous row is kept
				if(detail.get("iContact")!=null){
					contact=Integer.parseInt(detail.get("iContact").toString());
				}
				String accountBookName=Constants.STR_ACCTBOOKNAME_FUZHU;
				if(contact==1){
					accountBookName=Constants.STR_ACCTBOOKNAME_WANGLAI;
				}
				BigDecimal detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
				BigDecimal detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					addErrorMessage(bookDebitAMT, detailDebitAMT, Constants.STR_ERROR_CHECK_DEBITAMT, iYear, iMonth, detail.get("cName").toString(), detail.get("cCode").toString(), accountBookName, currFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					addErrorMessage(bookCreditAMT, detailCreditAMT, Constants.STR_ERROR_CHECK_CREDITAMT, iYear, iMonth, detail.get("cName").toString(), detail.get("cCode").toString(), accountBookName, currFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
				}
				// For detail-only accounts, the detail row's cUOMGUID decides whether quantities
				// are checked.
				if(detail.get("cUOMGUID")!=null){
					BigDecimal bookDebitQTY=new BigDecimal(0);
					BigDecimal bookCreditQTY=new BigDecimal(0);
					BigDecimal detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
					BigDecimal detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						addErrorMessage(bookDebitQTY, detailDebitQTY, Constants.STR_ERROR_CHECK_DEBITQTY, iYear, iMonth, detail.get("cName").toString(), detail.get("cCode").toString(), accountBookName, qtyFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						addErrorMessage(bookCreditQTY, detailCreditQTY, Constants.STR_ERROR_CHECK_CREDITQTY, iYear, iMonth, detail.get("cName").toString(), detail.get("cCode").toString(), accountBookName, qtyFormater, errorBuffer_wanglai, errorBuffer_fuzhu);
					}
				}
			}
			// Both keys are written only after both passes finish. A caller can therefore tell a
			// completed check, with both keys present and possibly empty, from a failed one, which
			// returns an empty map.
			result.put("errorMessage_fuzhu", errorBuffer_fuzhu.toString());
			result.put("errorMessage_wanglai", errorBuffer_wanglai.toString());
			
		} catch (Exception e) {
			// The exception is only printed, and the method still returns normally with a map
			// holding neither key.
			e.printStackTrace();
		}
		return result;
	}
	// appends the message to the wanglai buffer for that account book, otherwise to the fuzhu buffer
	private static void addErrorMessage(BigDecimal value,BigDecimal compareValue,String typeString,int iYear,int iMonth,String cName,String cCode,String accountBookName,DecimalFormat formater,StringBuffer errorBuffer_wanglai,StringBuffer errorBuffer_fuzhu){
		// value and compareValue may come in either order: 300 against 450 and 450 against 300
		// both give 150.
		BigDecimal tempDiff=value.subtract(compareValue).abs();
		String tempError=typeString;
		tempError=tempError.replaceAll("iYear", iYear+"");
		tempError=tempError.replaceAll("iMonth", iMonth+"");
		tempError=tempError.replace("cName", cName);
		tempError=tempError.replace("cCode", cCode);
		tempError=tempError.replaceAll("accountBookName", accountBookName);
		tempError=tempError+formater.format(tempDiff);
		if(Constants.STR_ACCTBOOKNAME_WANGLAI.equals(accountBookName)){
			if(errorBuffer_wanglai.length()>0){
				errorBuffer_wanglai.append("<br/>");
			}
			errorBuffer_wanglai.append(tempError);
		}else{
			if(errorBuffer_fuzhu.length()>0){
				errorBuffer_fuzhu.append("<br/>");
			}
			errorBuffer_fuzhu.append(tempError);
		}
	}
	/**
	 * Uses the same queries and contact rule as the other checkFuZhu, but keeps messages in
	 * Strings and routes them differently. A message for an account with contact 1 goes into
	 * errorMessage_wanglai and also into errorMessage_fuzhu, so errorMessage_fuzhu holds every
	 * message. A null dbService falls back to getDbService(null).
	 */
	public static Map<String,String> checkFuZhu(int iYear,int iMonth,DbSvr dbService){
		Map<String,String> result=new HashMap<String,String>();
		String errorBuffer_fuzhu="";
		String errorBuffer_wanglai="";
		int contact=0;
		DecimalFormat currFormater=Formater.getCurrFormater();
		DecimalFormat qtyFormater=Formater.getQTYFormater();
		try {
			DbSvr service;
			if(dbService==null){
				service=DbSvr.getDbService(null);
			}else{
				service=dbService;
			}
			MathUtil mathutil=MathUtil.getMathUtil();
			SqlInfo getDetails=SqlInfo.createWithId("finance_gl_acctclose_search.5");
			SqlInfo getBook=SqlInfo.createWithId("finance_gl_acctclose_search.6");
			// The bind values are year then month, as in every other query in this class.
			List detailList=service.getListResult(getDetails.getRawSql(), new Object[]{iYear,iMonth});
			List bookList=service.getListResult(getBook.getRawSql(), new Object[]{iYear,iMonth});
			Map detailMap=new HashMap();
			Iterator iterator=detailList.iterator();
			while(iterator.hasNext()){
				Map detail=(Map)iterator.next();
				detailMap.put((String)detail.get("cAcctGUID"), detail);
			}
			Iterator iteratorBook=bookList.iterator();
			while(iteratorBook.hasNext()){
				Map book=(Map)iteratorBook.next();
				String cAcctGUID=(String)book.get("cAcctGUID");
				String cName=book.get("cName").toString();
				String cCode=book.get("cCode").toString();
				// iContact has the same integer requirement as in the other overload; a failure
				// here stops the whole check and yields an empty map.
				contact=Integer.parseInt(book.get("iContact").toString());
				BigDecimal bookDebitAMT=(BigDecimal)book.get("iDebitAMT");
				BigDecimal bookCreditAMT=(BigDecimal)book.get("iCreditAMT");
				BigDecimal detailDebitAMT,detailCreditAMT;
				Map detail=(Map)detailMap.get(cAcctGUID);
				if(detail==null){
					detailDebitAMT=new BigDecimal(0);
					detailCreditAMT=new BigDecimal(0);
				}else{
					detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
					detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
					detailMap.remove(cAcctGUID);
				}
				// Contact 1 picks the wanglai label here, and the same test below decides whether
				// the message also goes to errorBuffer_wanglai, so the label and the routing stay
				// in step.
				String accountBookName=Constants.STR_ACCTBOOKNAME_FUZHU;
				if(contact==1){
					accountBookName=Constants.STR_ACCTBOOKNAME_WANGLAI;
				}
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					BigDecimal tempDiff=bookDebitAMT.subtract(detailDebitAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_DEBITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", cName);
					tempError=tempError.replace("cCode", cCode);
					tempError=tempError.replaceAll("accountBookName", accountBookName);
					tempError=tempError+currFormater.format(tempDiff);
					// Only contact 1 adds the message to the wanglai text; every other value skips
					// this block.
					if(contact==1){
						if(errorBuffer_wanglai.length()>0){
							errorBuffer_wanglai+="<br/>";
						}
						errorBuffer_wanglai+=tempError;
					}
					// This append has no else branch: every message, wanglai or not, also lands in
					// errorBuffer_fuzhu.
					if(errorBuffer_fuzhu.length()>0){
						errorBuffer_fuzhu+="<br/>";
					}
					errorBuffer_fuzhu+=tempError;
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					BigDecimal tempDiff=bookCreditAMT.subtract(detailCreditAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_CREDITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", cName);
					tempError=tempError.replace("cCode", cCode);
					tempError=tempError.replaceAll("accountBookName", accountBookName);
					tempError=tempError+currFormater.format(tempDiff);
					if(contact==1){
						if(errorBuffer_wanglai.length()>0){
							errorBuffer_wanglai+="<br/>";
						}
						errorBuffer_wanglai+=tempError;
					}
					if(errorBuffer_fuzhu.length()>0){
						errorBuffer_fuzhu+="<br/>";
					}
					errorBuffer_fuzhu+=tempError;
				}
				// Quantities are compared only when the book row's cUOMGUID is non-null; without a
				// detail row they are compared against zero.
				if(book.get("cUOMGUID")!=null){
					BigDecimal bookDebitQTY=(BigDecimal)book.get("iDebitQTY");
					BigDecimal bookCreditQTY=(BigDecimal)book.get("iCreditQTY");
					BigDecimal detailDebitQTY,detailCreditQTY;
					if(detail==null){
						detailDebitQTY=new BigDecimal(0);
						detailCreditQTY=new BigDecimal(0);
					}else{
						detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
						detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					}
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						BigDecimal tempDiff=bookDebitQTY.subtract(detailDebitQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_DEBITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", cName);
						tempError=tempError.replace("cCode", cCode);
						tempError=tempError.replaceAll("accountBookName", accountBookName);
						tempError=tempError+qtyFormater.format(tempDiff);
						// Quantity messages use the same double routing as the amount messages:
						// contact 1 writes to both strings.
						if(contact==1){
							if(errorBuffer_wanglai.length()>0){
								errorBuffer_wanglai+="<br/>";
							}
							errorBuffer_wanglai+=tempError;
						}
						if(errorBuffer_fuzhu.length()>0){
							errorBuffer_fuzhu+="<br/>";
						}
						errorBuffer_fuzhu+=tempError;
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						BigDecimal tempDiff=bookCreditQTY.subtract(detailCreditQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_CREDITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", cName);
						tempError=tempError.replace("cCode", cCode);
						tempError=tempError.replaceAll("accountBookName", accountBookName);
						tempError=tempError+qtyFormater.format(tempDiff);
						if(contact==1){
							if(errorBuffer_wanglai.length()>0){
								errorBuffer_wanglai+="<br/>";
							}
							errorBuffer_wanglai+=tempError;
						}
						if(errorBuffer_fuzhu.length()>0){
							errorBuffer_fuzhu+="<br/>";
						}
						errorBuffer_fuzhu+=tempError;
					}
				}
			}
			// Only detail-only accounts remain here. If a detail row supplies iContact, that value
			// picks both the label and whether errorBuffer_wanglai also receives the message.
			Set entrySet=detailMap.entrySet();
			iterator=entrySet.iterator();
			while(iterator.hasNext()){
				Map.Entry entry=(Map.Entry)iterator.next();
				Map detail=(Map)entry.getValue();
				BigDecimal bookDebitAMT=new BigDecimal(0);
				BigDecimal bookCreditAMT=new BigDecimal(0);
				// without iContact the value of the previous row is kept
				if(detail.get("iContact")!=null){
					contact=Integer.parseInt(detail.get("iContact").toString());
				}
				String accountBookName=Constants.STR_ACCTBOOKNAME_FUZHU;
				if(contact==1){
					accountBookName=Constants.STR_ACCTBOOKNAME_WANGLAI;
				}
				BigDecimal detailDebitAMT=(BigDecimal)detail.get("iDebitAMT");
				BigDecimal detailCreditAMT=(BigDecimal)detail.get("iCreditAMT");
				if(mathutil.compareBigDecimal(bookDebitAMT, detailDebitAMT, Constants.INT_TYPE_CUR)!=0){
					BigDecimal tempDiff=bookDebitAMT.subtract(detailDebitAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_DEBITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", detail.get("cName").toString());
					tempError=tempError.replace("cCode", detail.get("cCode").toString());
					tempError=tempError.replaceAll("accountBookName", accountBookName);
					tempError=tempError+currFormater.format(tempDiff);
					// For detail-only rows the routing is the same: contact 1 writes to both
					// strings, and any other value writes only to errorBuffer_fuzhu.
					if(contact==1){
						if(errorBuffer_wanglai.length()>0){
							errorBuffer_wanglai+="<br/>";
						}
						errorBuffer_wanglai+=tempError;
					}
					if(errorBuffer_fuzhu.length()>0){
						errorBuffer_fuzhu+="<br/>";
					}
					errorBuffer_fuzhu+=tempError;
				}
				if(mathutil.compareBigDecimal(bookCreditAMT, detailCreditAMT, Constants.INT_TYPE_CUR)!=0){
					BigDecimal tempDiff=bookCreditAMT.subtract(detailCreditAMT).abs();
					String tempError=Constants.STR_ERROR_CHECK_CREDITAMT;
					tempError=tempError.replaceAll("iYear", iYear+"");
					tempError=tempError.replaceAll("iMonth", iMonth+"");
					tempError=tempError.replace("cName", detail.get("cName").toString());
					tempError=tempError.replace("cCode", detail.get("cCode").toString());
					tempError=tempError.replaceAll("accountBookName", accountBookName);
					tempError=tempError+currFormater.format(tempDiff);
					if(contact==1){
						if(errorBuffer_wanglai.length()>0){
							errorBuffer_wanglai+="<br/>";
						}
						errorBuffer_wanglai+=tempError;
					}
					if(errorBuffer_fuzhu.length()>0){
						errorBuffer_fuzhu+="<br/>";
					}
					errorBuffer_fuzhu+=tempError;
				}
				// The quantity checks depend on the detail row's cUOMGUID and compare against a
				// zero book side.
				if(detail.get("cUOMGUID")!=null){
					BigDecimal bookDebitQTY=new BigDecimal(0);
					BigDecimal bookCreditQTY=new BigDecimal(0);
					BigDecimal detailDebitQTY=(BigDecimal)detail.get("iDebitQTY");
					BigDecimal detailCreditQTY=(BigDecimal)detail.get("iCreditQTY");
					if(mathutil.compareBigDecimal(bookDebitQTY, detailDebitQTY, Constants.INT_TYPE_QTY)!=0){
						BigDecimal tempDiff=bookDebitQTY.subtract(detailDebitQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_DEBITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", detail.get("cName").toString());
						tempError=tempError.replace("cCode", detail.get("cCode").toString());
						tempError=tempError.replaceAll("accountBookName", accountBookName);
						tempError=tempError+qtyFormater.format(tempDiff);
						if(contact==1){
							if(errorBuffer_wanglai.length()>0){
								errorBuffer_wanglai+="<br/>";
							}
							errorBuffer_wanglai+=tempError;
						}
						if(errorBuffer_fuzhu.length()>0){
							errorBuffer_fuzhu+="<br/>";
						}
						errorBuffer_fuzhu+=tempError;
					}
					if(mathutil.compareBigDecimal(bookCreditQTY, detailCreditQTY, Constants.INT_TYPE_QTY)!=0){
						BigDecimal tempDiff=bookCreditQTY.subtract(detailCreditQTY).abs();
						String tempError=Constants.STR_ERROR_CHECK_CREDITQTY;
						tempError=tempError.replaceAll("iYear", iYear+"");
						tempError=tempError.replaceAll("iMonth", iMonth+"");
						tempError=tempError.replace("cName", detail.get("cName").toString());
						tempError=tempError.replace("cCode", detail.get("cCode").toString());
						tempError=tempError.replaceAll("accountBookName", accountBookName);
						tempError=tempError+qtyFormater.format(tempDiff);
						if(contact==1){
							if(errorBuffer_wanglai.length()>0){
								errorBuffer_wanglai+="<br/>";
							}
							errorBuffer_wanglai+=tempError;
						}
						if(errorBuffer_fuzhu.length()>0){
							errorBuffer_fuzhu+="<br/>";
						}
						errorBuffer_fuzhu+=tempError;
					}
				}
			}
			// Keys are written only when both passes finish, so after an exception the caller gets
			// an empty map.
			result.put("errorMessage_fuzhu", errorBuffer_fuzhu);
			result.put("errorMessage_wanglai", errorBuffer_wanglai);
		} catch (Exception e) {
			// As in the other overload, the stack trace is printed and the method returns normally
			// instead of rethrowing.
			e.printStackTrace();
		}
		return result;
	}
}
