/*
 * Looks up account budgets for a bookkeeping date. It finds the accounting period and the
 * account's budget type, using codes i001 to i004 for year, half-year, quarter and month. It also
 * checks whether the budget is kept per account or per combination of auxiliary items, then reads
 * the matching period column plus summed adjustments and the control type. getPeridAmt turns a
 * budget type and month into a budget column name, getMonthStr into an SQL IN list of months, and
 * getFromToDate into begin and end dates; getAcctBudget, getBudAmtCtrlType and getPeriodFT combine
 * them. getMonths maps a period column name back to its months, and every query goes through the
 * single static dbSvr.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.view.DataMsgBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PzBudgetUtil {
	
	public static final String YEAR = "0";//预算方式是按年
	/**
	 * Each of these six values is also a budget column name returned by getPeridAmt, so getMonths
	 * can take that column name and give back the months it covers.
	 */
	public static final String FIRSTHYEAR = "iFirstHYear";
	public static final String NEXTHYEAR = "iNextHYear";
	public static final String SEASONONE = "iSeasonOne";
	public static final String SEASONTWO = "iSeasonTwo";
	public static final String SEASONTHREE = "iSeasonThr";
	public static final String SEASONFORE = "iSeasonFou";
	
	/**
	 * Shared database service created once when the class loads; every static method below runs
	 * its queries through it, and the class keeps no other state.
	 */
	public static DbSvr dbSvr = DbSvr.getDbService(null);

	/**
	 * Builds a map with months (a list of Integer month numbers), name (a display range), minMonth
	 * and maxMonth for a period column name, e.g. iSeasonTwo gives months [4, 5, 6], name "4-6",
	 * minMonth 4 and maxMonth 6. A null argument returns an empty map, while an unmatched non-null
	 * value still gets all four keys with an empty list, an empty name and 0 for both bounds.
	 */
	public static Map getMonths(String budgetType){
		Map map = new HashMap();
		String MonthStr ="";
		List monthList = new LinkedList();
		int toMonth = 0;
		int fromMonth = 0;
		if(budgetType==null)
			return map;
		else{
			if(FIRSTHYEAR.equals(budgetType)){
				for (int i = 1; i <= 6; i++) {
					monthList.add(i);
					MonthStr = "1-6";
				}
				toMonth = 6;
				fromMonth = 1;
			}else if(NEXTHYEAR.equals(budgetType)){
				for (int i = 7; i <= 12; i++) {
					monthList.add(i);
					MonthStr = "7-12";
				}
				toMonth = 12;
				fromMonth = 7;
			}else if(SEASONONE.equals(budgetType)){
				for (int i = 1; i <= 3; i++) {
					monthList.add(i);
					MonthStr = "1-3";
				}
				toMonth = 3;
				fromMonth = 1;
			}else if(SEASONTWO.equals(budgetType)){
				for (int i = 4; i <= 6; i++) {
					monthList.add(i);
					MonthStr = "4-6";
				}
				toMonth = 6;
				fromMonth = 4;
			}else if(SEASONTHREE.equals(budgetType)){
				for (int i = 7; i <= 9; i++) {
					monthList.add(i);
					MonthStr = "7-9";
				}
				toMonth = 9;
				fromMonth = 7;
			}else if(SEASONFORE.equals(budgetType)){
				for (int i = 10; i <= 12; i++) {
					monthList.add(i);
					MonthStr = "10-12";
				}
				toMonth = 12;
				fromMonth = 10;
			}else if("null".equals(budgetType)){//预算方式为空
				return map;
			}else if("iMnothOne".equals(budgetType)){
					monthList.add(1);
					MonthStr = "1";
					toMonth = 1;
					fromMonth = 1;
			}else if("iMnothTwo".equals(budgetType)){
					monthList.add(2);
					MonthStr = "2";
					toMonth = 2;
					fromMonth = 2;
			}else if("iMnothThr".equals(budgetType)){
					monthList.add(3);
					MonthStr = "3";
					toMonth = 3;
					fromMonth = 3;
			}else if("iMnothFou".equals(budgetType)){
					monthList.add(4);
					MonthStr = "4";
					toMonth = 4;
					fromMonth = 4;
			}else if("iMnothFiv".equals(budgetType)){
					monthList.add(5);
					MonthStr = "5";
					toMonth = 5;
					fromMonth = 5;
			}else if("iMnothSix".equals(budgetType)){
					monthList.add(6);
					MonthStr = "6";
					toMonth = 6;
					fromMonth = 6;
			}else if("iMnothSev".equals(budgetType)){
					monthList.add(7);
					MonthStr = "7";
					toMonth = 7;
					fromMonth = 7;
			}else if("iMnothAug".equals(budgetType)){
					monthList.add(8);
					MonthStr = "8";
					toMonth = 8;
					fromMonth = 8;
			}else if("iMnothSep".equals(budgetType)){
					monthList.add(9);
					MonthStr = "9";
					toMonth = 9;
					fromMonth = 9;
			}else if("iMnothOct".equals(budgetType)){
					monthList.add(10);
					MonthStr = "10";
					toMonth = 10;
					fromMonth = 10;
			}else if("iMnothNov".equals(budgetType)){
					monthList.add(11);
					MonthStr = "11";
					toMonth = 11;
					fromMonth = 11;
			}else if("iMnothDec".equals(budgetType)){
					monthList.add(12);
					MonthStr = "12";
					toMonth = 12;
					fromMonth = 12;
			}
			// Reached for every value except null and "null"; an unmatched type leaves the initial
			// defaults in these four entries.
			map.put("months", monthList);
			map.put("name", MonthStr);
			map.put("maxMonth",toMonth);
			map.put("minMonth", fromMonth);
			
			return map;
		}
	}
	
	
	
	/**
	 * @param year
	 * @param month
	 * @param cAcctGUID
	 * @param fieldIds  科目辅助核算
	 * @return Map 装载两个数据，一个预算数，一个预算控制方式
	 */
	public static Map getBudAmtCtrlType(int year, int month, String cAcctGUID,Map fieldIds) {
		// Returns null when the account is blank, the month is outside 1..12 or no budget type
		// exists for that year; otherwise returns a map holding both budAmt and amtCtrlType, or
		// neither when either lookup finds nothing.
		Map map = new HashMap();
		DataMsgBus dataMsgBus=new DataMsgBus();
		String sql;
		// 检查 科目  月份
		if (cAcctGUID == null||cAcctGUID.trim().equals("")) {
			return null;
		}
		if (month > 12 || month < 1)
			return null;

		// With item fields, the detail budget query and the control query are both narrowed to
		// exactly this combination: the given fields must equal their values and every other item
		// id field must be null.
		if (fieldIds != null && fieldIds.size() != 0) {// 有辅助核算项：查找明细
			dataMsgBus.send("cAcctGUID", cAcctGUID);//dataMsgBus：DataMsgBus 参数对象
			dataMsgBus.send("iYear", year);
			// The returned type code, together with the month, picks the period column through
			// getPeridAmt; for example i002 with month 9 gives iNextHYear.
			String budgetYear = dbSvr.queryForString("utilSql.getItemBudgetType",
					dataMsgBus);
			if (budgetYear == null || budgetYear.equals(""))
				return null;

			// Two fixed slots for account and year, then one per item field, in the same order as
			// the placeholders the loop appends.
			Object[] queryValues = new Object[fieldIds.keySet().size() + 2];
			queryValues[0] = cAcctGUID;
			queryValues[1] = year;
			String peridAmt = getPeridAmt(budgetYear, month);
			StringBuffer buffer = new StringBuffer("");
			StringBuffer ctrolBuffer = new StringBuffer("");
			// The control query is run with the same parameter array, so its placeholders must
			// line up one for one with the budget query: account, year, then the item fields.
			ctrolBuffer.append("select iBudgetCtlAmt from BM_AcctItemBudgetControl where cAccountGUID=?"
					+ " and iBugYear=?");
			buffer.append("select "
					+ peridAmt
					+ " from BM_AcctItemBudget where cAccountGUID=? and iYear=?"
					+ " and iAuditStatus = 'i017' ");
			int num = 1;
			// Keys and values are read in one pass over keySet, which keeps each placeholder and
			// its value in the same position; e.g. {cDeptGUID=d1} gives queryValues [account,
			// year, d1] and adds " and cDeptGUID=? " to both queries. A null value throws at the
			// toString call.
			for (Object key : fieldIds.keySet()) {// 装载条件和参数
				buffer.append(" and " + key + "=? ");
				ctrolBuffer.append(" and " + key + "=? ");
				queryValues[num + 1] = fieldIds.get(key);
				dataMsgBus.send(key.toString(), fieldIds.get(key).toString());
				num++;
			}
			
			//辅助核算部分为null的情况  begin
			String productSql = EditionService.getCode()==null?"S":EditionService.getCode();
			String select = "select cIDFieldName from GL_AcctItemType where cVersion like'%"+productSql+"%'";
			List itemTypeList = dbSvr.getListResult(select, null);
			
			if(itemTypeList!=null&&itemTypeList.size()>0){
				for(int i=0;i<itemTypeList.size();i++){
					String idFileName = ((Map)itemTypeList.get(i)).get("cIDFieldName").toString();
					// Each listed id field the caller did not supply must be null in the row, so a
					// row that also carries other items is not matched.
					if(!fieldIds.keySet().contains(idFileName)) {
						buffer.append(" and " + idFileName + " is null ");
						ctrolBuffer.append(" and " + idFileName + " is null ");
					}
				}
			}
			//辅助核算部分为null的情况 end
			
			List list=dbSvr.getListResult(buffer.toString(), queryValues);
			String budMonthStr=null;
			// Only the first row is read, and a null column value leaves budMonthStr null.
			if(list!=null&&list.size()>0)
				budMonthStr = (((Map) list.get(0)).get(peridAmt) == null ? null
						: ((Map) list.get(0)).get(peridAmt).toString());
			
			List ctroList=dbSvr.getListResult(ctrolBuffer.toString(), queryValues);
			String amtCtrlType =null;
			if(ctroList!=null&&ctroList.size()>0){
				amtCtrlType =(((Map) ctroList.get(0)).get("iBudgetCtlAmt") == null ? null
					: ((Map) ctroList.get(0)).get("iBudgetCtlAmt").toString());
			}
			// Both values must be found; otherwise an empty map is returned, which callers must
			// tell apart from the null returned for invalid input.
			if(budMonthStr!=null&&amtCtrlType!=null){
				map.put("budAmt", budMonthStr);
				map.put("amtCtrlType", amtCtrlType);
			}
		} else {// 无辅助核算项：查找汇总
			// Without item fields the account-level budget table is read, and the control type
			// comes from a separate named query using the same account and year parameters.
			dataMsgBus.send("cAcctGUID", cAcctGUID);
			dataMsgBus.send("iYear", year);
			String budgetYear = dbSvr.queryForString("utilSql.getBudgetType", dataMsgBus);
			if (budgetYear == null || budgetYear.equals(""))
				return null;
			String peridAmt = getPeridAmt(budgetYear, month);
			sql = "select " + peridAmt
					+ " from BM_AccountBudget where cAccountGUID=?"
					+ " and iYear=? and iAuditStatus = 'i017'";
			List list=dbSvr.getListResult(sql, new Object[] { cAcctGUID,
					year });
			String budMonthStr= null;
			if(list!=null&&list.size()>0)
				budMonthStr=((Map) list.get(0)).get(peridAmt).toString();
			
			String amtCtrlType = dbSvr.queryForString("utilSql.getAcctAmtCtrlType",
					dataMsgBus);
			if(budMonthStr!=null&&amtCtrlType!=null){
				map.put("budAmt", budMonthStr);
				map.put("amtCtrlType", amtCtrlType);
			}
		}
		return map;
	}

	/**
	 * 根据预算方式和月份获取预算期间字段
	 * 
	 * @param budgetYear
	 * @param month
	 * @return
	 */
	private static String getPeridAmt(String budgetYear, int month) {
		// Maps a budget type code and month to the column holding that period's amount: i001 gives
		// iBugYear, i002 splits at month 6, i003 picks the quarter and i004 the single month; e.g.
		// i003 with month 8 falls in 7..9 and returns iSeasonThr.
		if (budgetYear == null) {
			return null;
		}
		if (budgetYear.equals("i001")) {// 按年：返回年字段
			return "iBugYear";
		} else if (budgetYear.equals("i002")) {// 按半年
			// Any month outside 1..6, including 0 or 13, falls into the second half.
			if (month <= 6 && month >= 1) {
				return "iFirstHYear";
			} else {
				return "iNextHYear";
			}
		} else if (budgetYear.equals("i003")) {// 按季度
			if (month <= 3 && month >= 1) {
				return "iSeasonOne";
			} else if (month <= 6 && month >= 4) {
				return "iSeasonTwo";
			} else if (month <= 9 && month >= 7) {
				return "iSeasonThr";
			} else if (month <= 12 && month >= 10) {
				return "iSeasonFou";
			}
		} else if (budgetYear.equals("i004")) {// 按月
			switch (month) {
			case 1:
				return "iMnothOne";
			case 2:
				return "iMnothTwo";
			case 3:
				return "iMnothThr";
			case 4:
				return "iMnothFou";
			case 5:
				return "iMnothFiv";
			case 6:
				return "iMnothSix";
			case 7:
				return "iMnothSev";
			case 8:
				return "iMnothAug";
			case 9:
				return "iMnothSep";
			case 10:
				return "iMnothOct";
			case 11:
				return "iMnothNov";
			case 12:
				return "iMnothDec";
			}
		}
		// Unknown codes, and quarter or month types with a month outside 1..12, end here with
		// null.
		return null;
	}
	
	/**
	 * 根据科目guid获取科目辅助核算项目
	 * @param acctGUID
	 * @param recordDate
	 * @return
	 */
	public static List<Map> getAcctItemType(String acctGUID,Date recordDate){
		// Returns null for missing arguments, a missing control row, or an account whose iAcctype
		// is not "1".
		if(recordDate==null||acctGUID==null||recordDate.toString().equals("")||acctGUID.equals(""))
			return null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Only the year part of the date is used, as text, for the iBugYear parameter.
		String year = sdf.format(recordDate).split("-")[0];//记账凭证的年
		String sql = "select iAcctype from  BM_AcctBudgetControl" +
		" where cAccountGUID=? and iBugYear=?";
		String acctType = dbSvr.getStringResult(sql, new Object[] { acctGUID, year });//0 科目预算；1 明细科目预算
		if(acctType==null||acctType.equals(""))
			return null;
		//1、不是辅助核算科目
		if(acctType.equals("0"))
			return null;
		//2、是辅助核算科目
		if(acctType.equals("1")){
			// For item-level budgets the result lists, per budget line of that year, the item
			// type's id field name and search UI name, as maps keyed by the column aliases.
			String acctItemTypeSql = "select itemType.cIDFieldName cIDFieldName," +
			"itemType.cSearchUIName cSearchUIName " +
			"from BM_AcctItemBudgetLine line " +
			"inner join GL_AcctItemType itemType " +
			"on line.cAcctItemTypeGUID = itemType.cGUID " +
			"where line.cAcctGUID=? " +
			"and line.iBugYear=?";
			return dbSvr.getListResult(acctItemTypeSql, new Object[] { acctGUID, year });
		}
		return null;
	}
	
	/**
	 * 获取科目或辅助核算的预算金额（含调整预算）和预算管控方式
	 * @param acctGUID :科目guid
	 * @param recordDate :选中的记账日期
	 * @param fieldValues：辅助核算项目IDField=>IDFieldValue
	 * @return 一个map：ctrlType预算管控方式;budgetAmt预算总额；辅助核算科目另含辅助核算项目中文名=>名称、IDField=>IDFieldValue
	 */
	public static Map<String,String> getAcctBudget(String acctGUID,Date recordDate,Map fieldValues){
		// Collects header dates, account, budget type and, on success, budgetAmt, ctrlType and
		// item names; every early exit returns null, so the map is returned only when a budget row
		// is found.
		Map parameter = new HashMap();
		if(recordDate==null||acctGUID==null||recordDate.toString().equals("")||acctGUID.equals(""))
			return null;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String year = sdf.format(recordDate).split("-")[0];//记账凭证的年
		// The date part (yyyy-MM-dd) of the formatted timestamp is compared against leaf period
		// begin and end dates to find the period month.
		String currentTime = sdf.format(recordDate).split(" ")[0];
		String month = "";//记账凭证的月
		String periodSql = "select iMonth, dBeginDate,dEndDate from GL_period where dBeginDate<='"+currentTime+"'" +
				" and dEndDate "+" >='"+currentTime+"' and ileaf='1'";
		List periodList = dbSvr.getListResult(periodSql, null);
		// If no period covers the date, month stays empty, and the parseInt calls below throw
		// NumberFormatException.
		if(periodList!=null&&periodList.size()>0)
			month = ((Map)periodList.get(0)).get("iMonth")==null?null:((Map)periodList.get(0)).get("iMonth").toString();
		
		String sql = "select iAcctype from  BM_AcctBudgetControl" +
				" where cAccountGUID=? and iBugYear=?";
		String acctType = dbSvr.getStringResult(sql, new Object[] { acctGUID, year });//0 科目预算；1 明细科目预算
		
		sql = "select iBudgetType from  BM_AcctBudgetControl" +
		" where cAccountGUID=? and iBugYear=?";
		String budgetType = dbSvr.getStringResult(sql, new Object[] { acctGUID, year });//预算方式：年 半年 季度 月
		// The period month drives three derived values: the period column, the header dates and
		// the adjustment month list; e.g. type i003 with month 5 gives iSeasonTwo, months 4 to 6,
		// and ('4','5','6').
		String peridAmt = getPeridAmt(budgetType, Integer.parseInt(month));//字段：预算期间
		getFromToDate(parameter,budgetType,Integer.parseInt(year),Integer.parseInt(month));//表头：开始时间，结束时间
		parameter.put("cAcctGUID", acctGUID);
		parameter.put("budgetType", budgetType);
		
		//调整预算sql语句用来获取调整预算的时间值
		String adjMonth = getMonthStr(budgetType,Integer.parseInt(month));//会计年中包含了那几个会计期间
		
		//1、不是辅助核算科目
		if(acctType==null||acctType.equals(""))
			return null;
		else if(acctType.equals("0")){//科目
			// Account-level budget: the budget row is joined to the account and to that year's
			// control row so the period amount and control type come back together.
			parameter.put("isItemBudget","0");
			sql = "select account.cGUID cAcctGUID,account.cName cAcctName,acctCtrl.iBudgetCtlType ctrlType,budget."
					+peridAmt+" budgetAmt from BM_AccountBudget budget " 
					+" inner join GL_Account account on budget.cAccountGUID = account.cGUID "
					+" inner join BM_AcctBudgetControl acctCtrl on acctCtrl.cAccountGUID = budget.cAccountGUID "
					+" and acctCtrl.iBugYear = budget.iYear "
					+" where account.cGUID=? and budget.iYear =?"+" and budget.iAuditStatus='i017'";
			List budgetList = dbSvr.getListResult(sql, new Object[] { acctGUID, year });
			if(budgetList==null||budgetList.size()==0)
				return null;
			else{
				//加上所有的调整预算金额
				String adjBudgetSql = "select sum(iBudgetAmt) adjAmt from BM_AdjBudget " +
						"where cAccountGUID =? "+
						" and iBugYear=? and iBugMonth in"+adjMonth+" and iAuditStatus='i017'";
				// sum yields null when no approved adjustment exists, and that is read as 0.
				String adjAmt = dbSvr.getStringResult(adjBudgetSql, new Object[] { acctGUID, year });
				float adjAmtFloat =Float.parseFloat(adjAmt==null?"0":adjAmt);
				
				Map budgetMap = (Map) budgetList.get(0);
				// The total is base amount plus adjustments as a float, stored as text; e.g. 1000
				// and 200 give "1200.0". A missing control type falls back to i013.
				float floatbudAmt = adjAmtFloat+Float.parseFloat(budgetMap.get("budgetAmt")==null?"0":budgetMap.get("budgetAmt").toString());//预算金额
				parameter.put("budgetAmt", floatbudAmt+"");
				parameter.put("ctrlType", budgetMap.get("ctrlType")==null?"i013":budgetMap.get("ctrlType").toString());//预算管控方式
				return parameter;
			}
		}else if(acctType.equals("1")){//辅助核算
			// Item-level budget: each item type on the account's budget lines for the year must
			// have a non-empty value in fieldValues, or null is returned.
			parameter.put("isItemBudget","1");
			//判断辅助核算项目是否填满
			if(fieldValues==null||fieldValues.size()==0)
				return null;
			
			String acctItemTypeSql = "select itemType.cIDFieldName cIDFieldName,itemType.cName typeName " +
			",itemType.cSQLTableName tableName,itemType.cSearchUIName chinaName from GL_AcctItemType itemType " +
			"inner join BM_AcctItemBudgetLine line on itemType.cGUID = line.cAcctItemTypeGUID " +
			"where line.iBugYear=? and line.cAcctGUID=?";
			
			List itemTypeList =dbSvr.getListResult(acctItemTypeSql, new Object[] { year, acctGUID });
			if(itemTypeList==null||itemTypeList.size()==0)
				return null;
			for(int i=0;i<itemTypeList.size();i++){
				// Values in fieldValues are cast to String, so they must be Strings keyed by the
				// item's id field name.
				String  fieldvalue = (String)fieldValues.get(((Map)itemTypeList.get(i)).get("cIDFieldName"));
				if(fieldvalue==null||fieldvalue.equals(""))
					return null;
			}
			
			// Budget and control rows are joined on account, year and each item id column, with
			// isNull turning null into 0 on both sides so rows that both leave a column empty
			// still match.
			StringBuffer sql2 = new StringBuffer("select itemCtrl.iBudgetCtlType ctrlType,itemBudget."
					+peridAmt+" budgetAmt from BM_AcctItemBudget itemBudget" 
					
					+" inner join BM_AcctItemBudgetControl itemCtrl" +
					" on itemCtrl.cAccountGUID = itemBudget.cAccountGUID"+
					" and itemCtrl.iBugYear = itemBudget.iYear"+

					" and isNull(itemCtrl.cDeptGUID,0) = isNull(itemBudget.cDeptGUID ,0)" +
					" and isNull(itemCtrl.cCustGUID ,0)= isNull(itemBudget.cCustGUID,0)" +
					" and isNull(itemCtrl.cSupGUID,0) = isNull(itemBudget.cSupGUID,0)" +
					" and isNull(itemCtrl.cEmpGUID,0) = isNull(itemBudget.cEmpGUID,0)" +
					" and isNull(itemCtrl.cMateGUID,0) = isNull(itemBudget.cMateGUID,0)" +
					" and isNull(itemCtrl.cStorGUID ,0)= isNull(itemBudget.cStorGUID ,0)" +
					" and isNull(itemCtrl.cAccItemGUID1 ,0)= isNull(itemBudget.cAccItemGUID1,0)" +
					" and isNull(itemCtrl.cAccItemGUID2,0) = isNull(itemBudget.cAccItemGUID2,0)" +
					" and isNull(itemCtrl.cAccItemGUID3,0) = isNull(itemBudget.cAccItemGUID3,0)" +
					" and isNull(itemCtrl.cAccItemGUID4,0) = isNull(itemBudget.cAccItemGUID4 ,0)" +
					" and isNull(itemCtrl.cAccItemGUID5,0) = isNull(itemBudget.cAccItemGUID5,0)" +
					" and isNull(itemCtrl.cAccItemGUID6,0) = isNull(itemBudget.cAccItemGUID6,0)" +
					" and isNull(itemCtrl.cAccItemGUID6,0) = isNull(itemBudget.cAccItemGUID6,0)" +
					" and isNull(itemCtrl.cAccItemGUID7,0) = isNull(itemBudget.cAccItemGUID7,0)" +
					" and isNull(itemCtrl.cAccItemGUID8,0) = isNull(itemBudget.cAccItemGUID8,0)" +
					" and isNull(itemCtrl.cAccItemGUID9,0) = isNull(itemBudget.cAccItemGUID9,0)" +
					" and isNull(itemCtrl.cAccItemGUID10 ,0)= isNull(itemBudget.cAccItemGUID10,0)" +
					
					" where itemBudget.cAccountGUID=? and itemBudget.iYear =?"+"and itemBudget.iAuditStatus='i017' ");
			// The adjustment sum is run with the same parameter list as the budget query, so both
			// builders get their item conditions appended in the same order.
			StringBuffer adjSql = new StringBuffer("select sum(iBudgetAmt) adjAmt from BM_AdjBudget " +
					"where cAccountGUID =? "+
					" and iBugYear=? and iBugMonth in"+adjMonth+" and iAuditStatus='i017' ");
			List<Object> itemParams = new LinkedList<Object>();
			itemParams.add(acctGUID);
			itemParams.add(year);
			// Parameters follow itemTypeList order: account, year, then one value per item field;
			// e.g. items cDeptGUID and cCustGUID give [account, year, dept value, cust value].
			for(int i=0;i<itemTypeList.size();i++){
				String ItemField = (String)((Map)itemTypeList.get(i)).get("cIDFieldName");
				String fieldValue = (String)fieldValues.get(((Map)itemTypeList.get(i)).get("cIDFieldName"));
				sql2.append(" and itemBudget."+ItemField+" =?");
				adjSql.append(" and "+ItemField+" =?");
				itemParams.add(fieldValue);
			}
			
			// The is-not-null conditions add no placeholders, so appending them after the equality
			// conditions does not shift the parameters.
			for(int i=0;i<itemTypeList.size();i++){
				String ItemField = (String)((Map)itemTypeList.get(i)).get("cIDFieldName");
				sql2.append(" and itemBudget."+ItemField+" is not null");
				adjSql.append(" and "+ItemField+" is not null");
			}
			
			List itemBudgetList = dbSvr.getListResult(sql2.toString(), itemParams.toArray());
			if(itemBudgetList==null||itemBudgetList.size()==0)
				return null;
			else{
				// For each item type with a source table, the display name of the chosen value is
				// stored under the item's search UI name and its id under the id field name; types
				// without a table are skipped.
				for(int i=0;i<itemTypeList.size();i++){
					String idField = ((Map)itemTypeList.get(i)).get("cIDFieldName")==null?null:((Map)itemTypeList.get(i)).get("cIDFieldName").toString();
					String idValue = fieldValues.get(((Map)itemTypeList.get(i)).get("cIDFieldName"))==null?null:fieldValues.get(((Map)itemTypeList.get(i)).get("cIDFieldName")).toString();
					String tableName = ((Map)itemTypeList.get(i)).get("tableName")==null?null:((Map)itemTypeList.get(i)).get("tableName").toString();
					if(tableName==null||tableName.equals(""))
						continue;
					else{
						String value = "";
						// CM_Material keeps its name in cMatName, while any other source table is
						// read through its cName column.
						if(tableName.equals("CM_Material"))
							value = "select cMatName from CM_Material where cGUID = ?";
						else
							value = "select cName from "+tableName+" where cGUID = ?" ;
						value = dbSvr.getStringResult(value, new Object[] { idValue });
						parameter.put(((Map)itemTypeList.get(i)).get("chinaName")+"", value);//名字对应中文名字
						parameter.put(idField, idValue);
					}
				}

				// Only the first matched budget row is read; a missing control type falls back to
				// i013, as in the account branch.
				parameter.put("ctrlType",((Map)itemBudgetList.get(0)).get("ctrlType")==null?"i013":((Map)itemBudgetList.get(0)).get("ctrlType").toString());
				
				//加上调整后的预算
				String adjAmt = dbSvr.getStringResult(adjSql.toString(), itemParams.toArray());
				// Adjustments for the item combination are added to the period amount the same way
				// as for a plain account.
				float adjAmtFloat =Float.parseFloat(adjAmt==null?"0":adjAmt);
				float floatbudAmt = adjAmtFloat+Float.parseFloat(((Map)itemBudgetList.get(0)).get("budgetAmt")==null?"0":((Map)itemBudgetList.get(0)).get("budgetAmt").toString());//预算金额
				parameter.put("budgetAmt",floatbudAmt+"");
				
				return parameter;
			}
		}
		
		// Reached when iAcctype is neither "0" nor "1".
		return null;
	}

	/**
	 * 把预算方式对应的date时间段（dBeginDate、dEndDate）放入map
	 * @param map
	 * @param budgetType :预算方式：年、半年、季度、月
	 * @param currYear	 :年
	 * @param currMonth	 :月
	 */
	public static void getFromToDate(Map map,String budgetType,int currYear,int currMonth){
		// Fills dBeginDate and dEndDate for the span of the budget type that contains currMonth,
		// while a null or empty type leaves the map untouched; e.g. i002 with month 9 covers
		// months 7 to 12.
		if(budgetType==null||budgetType.equals("")){return;}

		// The year type spans months 1 to 12 of currYear; the chain below cannot match i001 again,
		// so only this call runs.
		if(budgetType.equals("i001"))//年／对应iBugYear
			getFromToDate(map,currYear, 1, 12);
		if(budgetType.equals("i002")){//半年
			if(currMonth <= 6 && currMonth >= 1){
				getFromToDate(map,currYear,  1, 6);
			}else{
				getFromToDate(map,currYear, 7, 12);
			}	
		}else if(budgetType.equals("i003")){//季度
			// A quarter month outside 1..12 adds nothing to the map.
			if(currMonth <= 3 && currMonth >= 1){
				getFromToDate(map,currYear, 1, 3);
			}else if(currMonth <= 6 && currMonth >= 4){
				getFromToDate(map,currYear, 4, 6);
			}else if(currMonth <= 9 && currMonth >= 7){
				getFromToDate(map,currYear, 7, 9);
			}else if(currMonth <= 12 && currMonth >= 10){
				getFromToDate(map,currYear, 10, 12);
			}
		}else if(budgetType.equals("i004"))//月份
			getFromToDate(map,currYear, currMonth, currMonth);
		
	}
	/**
	 * 把起止月份对应的date时间段（dBeginDate、dEndDate）放入map
	 * @param map
	 * @param currYear	现在年
	 * @param fromMonth	 月
	 * @param toMonth    月
	 */
	public static void getFromToDate(Map map,int currYear,int fromMonth,int toMonth){
		// The begin date comes from the leaf period of fromMonth and the end date from the leaf
		// period of toMonth, so a span of several months runs from the first period's start to the
		// last period's end.
		String sql = "select dBeginDate " +
		"from GL_period where iYear='"+currYear+"' and iMonth='"+fromMonth+"' and iLeaf='1'";
		String from = dbSvr.getStringResult(sql, null);
		
		sql = "select dEndDate " +
		"from GL_period where iYear='"+currYear+"' and iMonth='"+toMonth+"' and iLeaf='1'";
		String to = dbSvr.getStringResult(sql, null);
		
		// Only the first ten characters, the yyyy-MM-dd part of the returned date text, are kept;
		// a missing period gives an empty string.
		map.put("dBeginDate", from==null?"":from.substring(0,10));
		map.put("dEndDate", to==null?"":to.substring(0,10));
	}
	
	/**
	 * 获取预算方式，比如年，半年，季度和月（iBudgetType）
	 * @param acctGUID
	 * @param recordDate（jsp上页面选定的记账日期）
	 * @return Map 预算方式相关数据（dBeginDate和dEndDate）
	 */
	public static Map<String, String> getPeriodFT(String acctGUID,Date recordDate){
		// Unlike getAcctBudget, missing arguments or a missing budget type raise BusinessException
		// instead of returning null, and the result holds only dBeginDate, dEndDate and cAcctGUID.
		Map parameter = new HashMap();
		if(recordDate==null||acctGUID==null||recordDate.toString().equals("")||acctGUID.equals(""))
			throw new BusinessException("科目和日期不能为空");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String bookDate = sdf.format(recordDate);
		String year = bookDate.split("-")[0];
		String month = "";
		// The period search is also limited to the date's own year, so only a leaf period of that
		// year can supply the month.
		String periodSql = "select iMonth, dBeginDate,dEndDate from GL_period where dBeginDate<='"
				+ bookDate+"' and dEndDate "+" >='"+bookDate+"' and iYear='"+year+"' and ileaf='1'";
		List periodList = dbSvr.getListResult(periodSql, null);
		if(periodList!=null&&periodList.size()>0)
			month = ((Map)periodList.get(0)).get("iMonth")==null?null:((Map)periodList.get(0)).get("iMonth").toString();
		
		
		String sql = "select iBudgetType from  BM_AcctBudgetControl" +
				" where cAccountGUID=? and iBugYear=?";
		String budgetType = dbSvr.getStringResult(sql, new Object[] { acctGUID, year });//预算方式：年 半年 季度 月
		
		if(budgetType==null||budgetType.equals(""))
			throw new BusinessException("该科目未在该年度做过预算控制，或者该科目不存在！");
		
		// As in getAcctBudget, a date with no matching period leaves month empty and parseInt
		// throws NumberFormatException.
		getFromToDate(parameter,budgetType,Integer.parseInt(year),Integer.parseInt(month));//表头：开始时间，结束时间
		parameter.put("cAcctGUID", acctGUID);
		return parameter;
	}
	
	//为调整预算提供根据预算方式返回会计期间的方法
	public static String getMonthStr(String budgetType,int currentMonth){
		// Returns a parenthesised list of quoted month numbers for the span containing
		// currentMonth; e.g. i003 with month 5 gives ('4','5','6') and i004 with month 3 gives
		// ('3'). A null or unknown type, or a quarter month outside 1..12, gives null.
		if(budgetType==null){
			return null;
		}
		if(budgetType.equals("i001")){//年：返回年
			return "('1','2','3','4','5','6','7','8','9','10','11','12')";
		}else if(budgetType.equals("i002")){//半年
			if(currentMonth <= 6 && currentMonth >= 1){
				return "('1','2','3','4','5','6')";
			}else {
				return "('7','8','9','10','11','12')";
			}	
		}else if(budgetType.equals("i003")){//季度
			if(currentMonth <= 3 && currentMonth >= 1){
				return "('1','2','3')";
			}else if(currentMonth <= 6 && currentMonth >= 4){
				return "('4','5','6')";
			}else if(currentMonth <= 9 && currentMonth >= 7){
				return "('7','8','9')";
			}else if(currentMonth <= 12 && currentMonth >= 10){
				return "('10','11','12')";
			}
		}else if(budgetType.equals("i004")){//月
			// The month is inserted as given, with no range check.
			return "('"+currentMonth+"')";
		}
		return null;
	}
	
}
