/*
 * Saves and recalculates account balance rows through the DbSvr batch interface. Each save method
 * turns each input map into one insert with a positional parameter array and a parallel JDBC type
 * array, then runs the batch in one executeAllEso call. The recalculate methods read summed rows
 * from named queries and write them back as updates, while updateParent adds child balances into
 * their parent accounts in GL_AccountBook and derives foreign amounts from each parent's currency
 * rate. CheckRepeated tests maps for duplicate key combinations.
 */
package com.meltavan.u3.finance.gl.fainit.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.db.SqlInfo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AcctBookService {
	/**
	 * Uses statement finance_gl_fainit_insert.2; the first parameter is the current
	 * System.nanoTime() reading as a string, and the rest are read from the map by key, so a
	 * missing key yields null.
	 */
	public static void saveAcctBook(List<Map> list,DbSvr db)
	{
		SqlInfo sql=SqlInfo.createWithId("finance_gl_fainit_insert.2");
		List<Eso> esoList=new ArrayList<Eso>();
		for(Map map:list)
		{
		 Object[] param=new Object[]{System.nanoTime()+"",map.get("cGUID"),map.get("cAcctGUID"),
				 map.get("cCurGUID"),map.get("iYear"),map.get("iMonth"),map.get("cUomGUID"),
				 map.get("iInitAMT_F"),map.get("iInitAMT"),
				 map.get("iYearDebitAMT_F"),map.get("iYearDebitAMT"),
				 map.get("iYearCreditAMT_F"),map.get("iYearCreditAMT"),
				 map.get("iDebitAMT_F"),map.get("iDebitAMT"),
				 map.get("iCreditAMT_F"),map.get("iCreditAMT"),
				 map.get("iInitQTY"),map.get("iYearDebitQTY"),
				 map.get("iYearCreditQTY"),map.get("iDebitQTY"),
				 map.get("iCreditQTY")};
		 // Types must line up with param by position: 7 leading slots (SMALLINT only for iYear and
		 // iMonth), then 15 NUMERIC for the ten AMT and five QTY values, 22 in all; adding a
		 // column means editing both arrays at the same slot.
		 int[] type=new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
				 Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC
				 ,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC};

		 Eso eso=new Eso(sql.getRawSql(),param,type);
		 esoList.add(eso);
		}
		// Every map is converted before anything is sent, and all inserts go in one call.
		db.executeAllEso(esoList);
	}
	
	/**
	 * Same pattern with finance_gl_fainit_insert.1, adding nine named GUID columns (cDeptGUID to
	 * CEcomomicOutGUID, whose map keys must match exactly in case) and ten cAccItemGUID slots
	 * after cUomGUID, plus four trailing values.
	 */
	public static void saveAssistBook(List<Map> list,DbSvr db)
	{
		SqlInfo sql=SqlInfo.createWithId("finance_gl_fainit_insert.1");
		List<Eso> esoList=new ArrayList<Eso>();
		for(Map map:list)
		{
		 Object[] param=new Object[]{System.nanoTime()+"",map.get("cGUID"),map.get("cAcctGUID"),
				 map.get("cCurGUID"),map.get("iYear"),map.get("iMonth"),map.get("cUomGUID"),
				 map.get("cDeptGUID"),map.get("cCustGUID"),map.get("cSupGUID"),map.get("cEmpGUID"),
				 map.get("cMateGUID"),map.get("cStorGUID"),map.get("CRevenueGUID"),map.get("CFuntionOutGUID"),
				 map.get("CEcomomicOutGUID"),map.get("cAccItemGUID1"),map.get("cAccItemGUID2"),map.get("cAccItemGUID3"),
				 map.get("cAccItemGUID4"),map.get("cAccItemGUID5"),map.get("cAccItemGUID6"),map.get("cAccItemGUID7"),
				 map.get("cAccItemGUID8"),map.get("cAccItemGUID9"),map.get("cAccItemGUID10"),
				 map.get("iInitAMT_F"),map.get("iInitAMT"),
				 map.get("iYearDebitAMT_F"),map.get("iYearDebitAMT"),
				 map.get("iYearCreditAMT_F"),map.get("iYearCreditAMT"),
				 map.get("iDebitAMT_F"),map.get("iDebitAMT"),
				 map.get("iCreditAMT_F"),map.get("iCreditAMT"),
				 map.get("iInitQTY"),map.get("iYearDebitQTY"),
				 map.get("iYearCreditQTY"),map.get("iDebitQTY"),
				 map.get("iCreditQTY"),1,map.get("cTranNo"),map.get("dTranDate"),map.get("iBalanceDirSel")
		 		};
		 // 45 types in param order: 26 VARCHAR, 15 NUMERIC, then SMALLINT for the constant 1,
		 // VARCHAR for cTranNo, DATE for dTranDate and VARCHAR for iBalanceDirSel.
		 int[] type=new int[]{Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.SMALLINT,Types.SMALLINT,Types.VARCHAR,
				 Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR
				 ,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR
				 ,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR,Types.VARCHAR
				 ,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC
				 ,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC
				 ,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC
				 ,Types.SMALLINT,Types.VARCHAR,Types.DATE,Types.VARCHAR};
		 Eso eso=new Eso(sql.getRawSql(),param,type);
		 esoList.add(eso);
		}
		db.executeAllEso(esoList);
	}
	
	/**
	 * 保存固定辅助信息
	 * @param list 要保存的数据
	 * @param db 数据库操作对象
	 */
	public static void saveAcctCheckBook(List<Map> list, DbSvr db){
		// This insert takes 34 parameters: voucher fields cVouGUID and dVouDate, only the initial
		// quantity and amounts, and cAssistBookGUID near the end.
		SqlInfo sql = SqlInfo.createWithId("finance_gl_fainit_insert.4");
		List<Eso> esoList = new ArrayList<Eso>();
		for(Map map : list){
			Object[] param = new Object[]{
				System.nanoTime() + "",
				map.get("cGUID"),
				map.get("cAcctGUID"),
				map.get("cCurGUID"),
				map.get("iYear"),
				map.get("iMonth"),
				map.get("cVouGUID"),
				map.get("dVouDate"),
				map.get("cTranNo"),
				map.get("dTranDate"),
				map.get("cDeptGUID"),
				map.get("cCustGUID"),
				map.get("cSupGUID"),
				map.get("cEmpGUID"),
				map.get("cMateGUID"),
				map.get("cStorGUID"),
				map.get("CRevenueGUID"),
				map.get("CFuntionOutGUID"),
				map.get("CEcomomicOutGUID"),
				map.get("cAccItemGUID1"),
				map.get("cAccItemGUID2"),
				map.get("cAccItemGUID3"),
				map.get("cAccItemGUID4"),
				map.get("cAccItemGUID5"),
				map.get("cAccItemGUID6"),
				map.get("cAccItemGUID7"),
				map.get("cAccItemGUID8"),
				map.get("cAccItemGUID9"),
				map.get("cAccItemGUID10"),
				map.get("iInitQTY"),
				map.get("iInitAMT_F"),
				map.get("iInitAMT"),
				map.get("cAssistBookGUID"),
				map.get("iBalanceDirSel"),
			};
			// The trailing commas in both initializers add no element, so each array holds 34
			// entries; dVouDate and dTranDate bind as DATE, iBalanceDirSel as VARCHAR.
			int[] type = new int[]{
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.SMALLINT,
				Types.SMALLINT,
				Types.VARCHAR,
				Types.DATE,
				Types.VARCHAR,
				Types.DATE,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.VARCHAR,
				Types.NUMERIC,
				Types.NUMERIC,
				Types.NUMERIC,
				Types.VARCHAR,
				Types.VARCHAR,
			};
			Eso eso = new Eso(sql.getRawSql(), param, type);
			esoList.add(eso);
		}
		db.executeAllEso(esoList);
	}
	
	/**
	 * Passes "%" as the account argument, so both the query and the fallback zero update receive
	 * that string.
	 */
	public static void recalculateAcctBook(DbSvr db)
	{
		recalculateAcctBook(db, "%");
	}
	
	/**
	 * Each row from getAssistBookSum updates nine initial and year totals for the row's cAcctGUID,
	 * with the nanoTime string in the tenth slot.
	 */
	public static void recalculateAcctBook(DbSvr db,String acctGUID)
	{
		List<Map> list=db.queryForList("finance_gl_fainit_search.getAssistBookSum",new Object[]{acctGUID});
		SqlInfo info=SqlInfo.createWithId("finance_gl_fainit_update.updateAcctBookByAcctGUID");
		List<Eso> esoList=new ArrayList<Eso>();
		for(Map map:list)
		{
			Object[] param=new Object[]{
					map.get("iInitAMT_F"),map.get("iInitAMT"),map.get("iInitQTY"),
					map.get("iYearDebitAMT_F"),map.get("iYearDebitAMT"),map.get("iYearDebitQTY"),
					map.get("iYearCreditAMT_F"),map.get("iYearCreditAMT"),map.get("iYearCreditQTY"),
					System.nanoTime()+"",map.get("cAcctGUID")};
			int[] type=new int[]{Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC
					,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.VARCHAR,Types.VARCHAR};
			Eso eso=new Eso(info.getRawSql(),param,type);
			esoList.add(eso);
		}
		// With no rows, one update of nine zeros keyed by acctGUID itself is queued, so the
		// account's totals are reset instead of keeping their previous values.
		if(list==null||list.size()==0)
		{
			Object[] param=new Object[]{
				0,0,0,
				0,0,0,
				0,0,0,
				System.nanoTime()+"",acctGUID};
		int[] type=new int[]{Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC
				,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.VARCHAR,Types.VARCHAR};
		Eso eso=new Eso(info.getRawSql(),param,type);
		esoList.add(eso);
		}
		db.executeAllEso(esoList);
	}
	
	public static void recalculateAssisBook(DbSvr db)
	{
		recalculateAssisBook(db, "%");
	}
	
	/**
	 * Same shape as the account version: each row from getContactBookSum binds iInitAMT_F,
	 * iInitAMT, iInitQTY, the nanoTime string and its cAssistBookGUID to updateAssistBookByGUID.
	 */
	public static void recalculateAssisBook(DbSvr db,String s)
	{
		List<Map> list=db.queryForList("finance_gl_fainit_search.getContactBookSum",new Object[]{s});
		SqlInfo info=SqlInfo.createWithId("finance_gl_fainit_update.updateAssistBookByGUID");
		List<Eso> esoList=new ArrayList<Eso>();
		for(Map map:list)
		{
			Object[] param=new Object[]{
					map.get("iInitAMT_F"),map.get("iInitAMT"),map.get("iInitQTY"),
					System.nanoTime()+"",map.get("cAssistBookGUID")};
			int[] type=new int[]{Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.VARCHAR,Types.VARCHAR};
			Eso eso=new Eso(info.getRawSql(),param,type);
			esoList.add(eso);
		}
		
		// No rows: one zero update keyed by s, as in recalculateAcctBook.
		if(list==null||list.size()==0)
		{
			Object[] param=new Object[]{
				0,0,0,
				System.nanoTime()+"",s};
		int[] type=new int[]{Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,Types.VARCHAR,Types.VARCHAR};
		Eso eso=new Eso(info.getRawSql(),param,type);
		esoList.add(eso);
		}
		db.executeAllEso(esoList);
	}
	
	/**
	 * An empty prefix becomes "%" below, so the cCode LIKE filter matches any non-null code.
	 */
	public static void updateParent(DbSvr db)
	{
		updateParent(db, "");
	}
	
	/**
	 * Adds each non-root row's values into an aggregate for its cParentID, then writes each
	 * aggregate to that parent's GL_AccountBook row; accounts that receive no child are not
	 * updated.
	 */
	@SuppressWarnings("unchecked")
	public static void updateParent(DbSvr db,String s)
	{
		// Both reads receive s + "%"; gl_account_List supplies the direction, unit and currency
		// data for the lookup maps built below.
		List<Map> list=db.queryForList("finance_gl_fainit_search.getAccountDatas",new Object[]{s+"%"});
				List<Eso> esoList=new ArrayList<Eso>();
		List<Map> gl_account_List=db.getListResult("select a.cGUID,a.iBalanceDir,a.cUomGUID,a.cCurGUID,c.cOperator,c.iCurRate from gl_account a left join v_gl_AC_Currency  c on a.cCurGUID=c.cGUID where cCode like ?", new Object[]{s+"%"});
		String sql="update GL_AccountBook set iInitAMT=?,iInitAMT_F=?,iInitQTY=?,iDebitAMT=?,iDebitAMT_F=?,iDebitQTY=?,iCreditAMT=?,iCreditAMT_F=?,iCreditQTY=?,iYearDebitAMT=?,iYearDebitAMT_F=?,iYearDebitQTY=?,iYearCreditAMT=?,iYearCreditAMT_F=?,iYearCreditQTY=? where cAcctGUID=?";
		Map<String, Map> hashmap = new HashMap<String, Map>();
		Map<String, Map> currencyMap = new HashMap<String, Map>();
		Map<Object, Object> balanceDirMap = new HashMap<Object, Object>();
		List<String> uomList = new ArrayList<String>();
		// balanceDirMap holds each account's iBalanceDir by cGUID, uomList the accounts with a
		// unit, and currencyMap the whole joined row for accounts with a currency, so cOperator
		// and iCurRate are at hand later.
		if(gl_account_List!=null && gl_account_List.size()>0){
			for(Map map : gl_account_List){
				balanceDirMap.put(map.get("cGUID"), map.get("iBalanceDir"));
				if(map.get("cUomGUID")!=null){
					uomList.add(map.get("cGUID").toString());
				}
				if(map.get("cCurGUID")!=null){
					currencyMap.put(map.get("cGUID").toString(), map);
				}
			}
		}
		for(Map map:list)
		{
		 // Each row needs non-null cParentID and cAcctGUID, since toString is called on both.
		 String cParentID=map.get("cParentID").toString();
		 String cAcctGUID=map.get("cAcctGUID").toString();
		 // Rows under "000000" feed no aggregate, so nothing above them is written.
		 if(cParentID.equals("000000"))
		 {
			 continue;
		 }
		 Map hmap = null;
		 // hmap holds the running totals of all children of this parent seen so far.
		 if(hashmap.containsKey(cParentID))
		 {
			 hmap = hashmap.get(cParentID);
		 }else{
			 hmap = new HashMap();
		 }
		 // use the sums already aggregated for this account when it is itself a parent
		 if(hashmap.containsKey(cAcctGUID))
		 {
			 // This only carries a subtree upward when all children of cAcctGUID come before its
			 // own row in list; a child seen later reaches this account's aggregate but not its
			 // parent's.
			 map = hashmap.get(cAcctGUID);
		 }
		 
		 // Each value stays zero unless the field is present and non-empty; parsing via toString
		 // works for raw query values and for BigDecimal aggregates alike.
		 BigDecimal iInitAMT=new BigDecimal(0),iInitQTY=new BigDecimal(0),iDebitAMT=new BigDecimal(0)
		 ,iDebitQTY=new BigDecimal(0),iCreditAMT=new BigDecimal(0),iCreditQTY=new BigDecimal(0)
		 ,iYearDebitAMT=new BigDecimal(0),iYearDebitQTY=new BigDecimal(0)
		 ,iYearCreditAMT=new BigDecimal(0),iYearCreditQTY=new BigDecimal(0);
		 
		 if(map.get("iInitAMT")!=null&& map.get("iInitAMT").toString().length()>0)
			 iInitAMT=new BigDecimal(map.get("iInitAMT").toString());
		 if(map.get("iInitQTY")!=null&& map.get("iInitQTY").toString().length()>0)
			 iInitQTY=new BigDecimal(map.get("iInitQTY").toString());
		 
		 // Only the initial amount and quantity change sign when child and parent directions
		 // differ: a child init of 100 under a parent of the other direction adds -100. Both
		 // accounts must be in balanceDirMap.
		 if(!balanceDirMap.get(cParentID).toString().equals(balanceDirMap.get(cAcctGUID).toString())){
			 iInitAMT=iInitAMT.multiply(new BigDecimal(-1));
			 iInitQTY=iInitQTY.multiply(new BigDecimal(-1));
		 }

		 if(map.get("iDebitAMT")!=null && map.get("iDebitAMT").toString().length()>0)
			 iDebitAMT=new BigDecimal(map.get("iDebitAMT").toString());
		 if(map.get("iDebitQTY")!=null&& map.get("iDebitQTY").toString().length()>0)
			 iDebitQTY=new BigDecimal(map.get("iDebitQTY").toString());
		 
		 if(map.get("iCreditAMT")!=null&&map.get("iCreditAMT").toString().length()>0)
			 iCreditAMT=new BigDecimal(map.get("iCreditAMT").toString());
		 if(map.get("iCreditQTY")!=null&&map.get("iCreditQTY").toString().length()>0)
			 iCreditQTY=new BigDecimal(map.get("iCreditQTY").toString());
		 
		 if(map.get("iYearDebitAMT")!=null && map.get("iYearDebitAMT").toString().length()>0)
			 iYearDebitAMT=new BigDecimal(map.get("iYearDebitAMT").toString());
		 if(map.get("iYearDebitQTY")!=null&&map.get("iYearDebitQTY").toString().length()>0)
			 iYearDebitQTY=new BigDecimal(map.get("iYearDebitQTY").toString());
		 
		 if(map.get("iYearCreditAMT")!=null&&map.get("iYearCreditAMT").toString().length()>0)
			 iYearCreditAMT=new BigDecimal(map.get("iYearCreditAMT").toString());
		 if(map.get("iYearCreditQTY")!=null && map.get("iYearCreditQTY").toString().length()>0)
			 iYearCreditQTY=new BigDecimal(map.get("iYearCreditQTY").toString());
		 
		 // Amounts are summed for every child, whether or not the parent tracks quantity.
		 if(hmap.get("iInitAMT")!=null)
			 hmap.put("iInitAMT",((BigDecimal)hmap.get("iInitAMT")).add(iInitAMT));
		 else
			 hmap.put("iInitAMT",iInitAMT);
		 
		 if(hmap.get("iDebitAMT")!=null)
			 hmap.put("iDebitAMT", ((BigDecimal)hmap.get("iDebitAMT")).add(iDebitAMT));
		 else
			 hmap.put("iDebitAMT", iDebitAMT);
		 
		 if(hmap.get("iCreditAMT")!=null)
			 hmap.put("iCreditAMT", ((BigDecimal)hmap.get("iCreditAMT")).add(iCreditAMT));
		 else
			 hmap.put("iCreditAMT",iCreditAMT);
		 
		 if(hmap.get("iYearDebitAMT")!=null)
			 hmap.put("iYearDebitAMT", ((BigDecimal)(hmap.get("iYearDebitAMT"))).add(iYearDebitAMT));
		 else
			 hmap.put("iYearDebitAMT", iYearDebitAMT);
		 
		 if(hmap.get("iYearCreditAMT")!=null)
			 hmap.put("iYearCreditAMT", ((BigDecimal)(hmap.get("iYearCreditAMT"))).add(iYearCreditAMT));
		 else
			 hmap.put("iYearCreditAMT", iYearCreditAMT);		 
		 
		 
		 // Quantities accumulate only when the parent has a unit; otherwise all five are reset to
		 // zero on each pass, so every quantity key exists for the setScale calls below.
		 if(uomList.contains(cParentID))
		 {
			 if(hmap.get("iInitQTY")!=null)
				 hmap.put("iInitQTY", ((BigDecimal)hmap.get("iInitQTY")).add(iInitQTY));
			 else
				 hmap.put("iInitQTY", iInitQTY);
			 
			 if(hmap.get("iDebitQTY")!=null)
				 hmap.put("iDebitQTY", ((BigDecimal)(hmap.get("iDebitQTY"))).add(iDebitQTY));
			 else
				 hmap.put("iDebitQTY", iDebitQTY);
			 
			 if(hmap.get("iCreditQTY")!=null)
				 hmap.put("iCreditQTY", ((BigDecimal)(hmap.get("iCreditQTY"))).add(iCreditQTY));
			 else
				 hmap.put("iCreditQTY", iCreditQTY);
			
			 if(hmap.get("iYearDebitQTY")!=null)
				hmap.put("iYearDebitQTY", ((BigDecimal)hmap.get("iYearDebitQTY")).add(iYearDebitQTY));
			 else
				hmap.put("iYearDebitQTY",iYearDebitQTY);
			 
			 if(hmap.get("iYearCreditQTY")!=null)
				 hmap.put("iYearCreditQTY", ((BigDecimal)(hmap.get("iYearCreditQTY"))).add(iYearCreditQTY));
			 else
				 hmap.put("iYearCreditQTY", iYearCreditQTY); 
		 }else{
			 hmap.put("iInitQTY",new BigDecimal(0));
			 hmap.put("iDebitQTY", new BigDecimal(0));
			 hmap.put("iCreditQTY", new BigDecimal(0));
			 hmap.put("iYearDebitQTY", new BigDecimal(0));
			 hmap.put("iYearCreditQTY",new BigDecimal(0));
		 }
		 // Putting hmap back also registers a parent on its first child.
		 hashmap.put(cParentID, hmap);
		}
		
		// One update per aggregated parent; key order does not matter since each update targets a
		// different cAcctGUID.
		Set sets=hashmap.keySet();
		for(Object key:sets)
		{
			Map<String,BigDecimal> map=hashmap.get(key);
			BigDecimal iInitAMTF;
			BigDecimal iDebitAMTF;
			BigDecimal iCreditAMTF;
			BigDecimal iYearDebitAMTF;
			BigDecimal iYearCreditAMTF;
			// With cOperator "*" the local amount is divided by iCurRate, rounding half-up at the
			// amount's own scale: 650.00 at rate 6.5 gives 100.00, and a zero rate throws
			// ArithmeticException. Any other operator multiplies and rounds to 8 places: 100 at
			// 6.5 gives 650.00000000.
			if(currencyMap.containsKey(key)){
				Map accMap = currencyMap.get(key);
				BigDecimal iCurRate = new BigDecimal(accMap.get("iCurRate").toString());
				if(accMap.get("cOperator").toString().equals("*")){
					iInitAMTF = map.get("iInitAMT").divide(iCurRate,BigDecimal.ROUND_HALF_UP);
					iDebitAMTF = map.get("iDebitAMT").divide(iCurRate,BigDecimal.ROUND_HALF_UP);
					iCreditAMTF = map.get("iCreditAMT").divide(iCurRate,BigDecimal.ROUND_HALF_UP);
					iYearDebitAMTF =map.get("iYearDebitAMT").divide(iCurRate,BigDecimal.ROUND_HALF_UP);
					iYearCreditAMTF = map.get("iYearCreditAMT").divide(iCurRate,BigDecimal.ROUND_HALF_UP);
				}else{
					iInitAMTF = map.get("iInitAMT").multiply(iCurRate).setScale(8,BigDecimal.ROUND_HALF_UP);
					iDebitAMTF = map.get("iDebitAMT").multiply(iCurRate).setScale(8,BigDecimal.ROUND_HALF_UP);
					iCreditAMTF = map.get("iCreditAMT").multiply(iCurRate).setScale(8,BigDecimal.ROUND_HALF_UP);
					iYearDebitAMTF =map.get("iYearDebitAMT").multiply(iCurRate).setScale(8,BigDecimal.ROUND_HALF_UP);
					iYearCreditAMTF = map.get("iYearCreditAMT").multiply(iCurRate).setScale(8,BigDecimal.ROUND_HALF_UP);
				}
			}else{
				// Without a currency the foreign amounts equal the local ones.
				iInitAMTF = map.get("iInitAMT");
				iDebitAMTF = map.get("iDebitAMT");
				iCreditAMTF = map.get("iCreditAMT");
				iYearDebitAMTF =map.get("iYearDebitAMT");
				iYearCreditAMTF = map.get("iYearCreditAMT");
			}			
			// setScale(8) has no rounding mode, so a value with more than eight non-zero decimals
			// throws ArithmeticException; values follow the column order of sql, with the parent
			// GUID last.
			Object[] param=new Object[]{
					map.get("iInitAMT").setScale(8),iInitAMTF.setScale(8),map.get("iInitQTY").setScale(8),
					map.get("iDebitAMT").setScale(8),iDebitAMTF.setScale(8),map.get("iDebitQTY").setScale(8),
					map.get("iCreditAMT").setScale(8),iCreditAMTF.setScale(8),map.get("iCreditQTY").setScale(8),
					map.get("iYearDebitAMT").setScale(8),iYearDebitAMTF.setScale(8),map.get("iYearDebitQTY").setScale(8),
					map.get("iYearCreditAMT").setScale(8),iYearCreditAMTF.setScale(8),map.get("iYearCreditQTY").setScale(8),
					key.toString()};
			int[] type=new int[]{
					Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,
					Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,
					Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,
					Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,
					Types.NUMERIC,Types.NUMERIC,Types.NUMERIC,
					Types.VARCHAR};
			Eso eso=new Eso(sql,param,type);
			esoList.add(eso);
		}
		
		
		db.executeAllEso(esoList);

	}
	
	public static void RepairBook()
	{
		
	}
	
	/**
	 * Returns false at the first pair of maps with the same key tuple and true otherwise,
	 * including for an empty list.
	 */
	public static boolean CheckRepeated(List<Map> list,String keyNames,String sp)
	{
		// split treats sp as a regular expression, so separators such as "|" or "." must be
		// escaped.
		String[] keys=keyNames.split(sp);
		List<List<String>> kl=new ArrayList<List<String>>();
		for(Map m:list)
		{
			List<String> key=new ArrayList<String>();
			for(String k:keys)
			{
				// Absent keys are skipped, not recorded: with keys a,b, {a=1} and {b=1} both give
				// [1] and count as equal; a null value becomes "null".
				if(m.containsKey(k))
				{
					key.add(String.valueOf(m.get(k)));
				}
			}
			// contains compares lists element by element, so the check costs time quadratic in the
			// list size.
			if(kl.contains(key))
			{
				return false;
			}
			else
			{
				kl.add(key);
			}
		}
		return true;
	}
}
