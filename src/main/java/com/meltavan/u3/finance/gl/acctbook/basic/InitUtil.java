/*
 * Builds opening-balance rows for account books by querying stored initial balances and posted
 * occurrence rows through SQL definitions, then folding the occurrences into each balance row.
 * Every query reads its period or date parameters from the shared DataMsgBus when getEso(bus) is
 * called. The methods therefore rewrite sYear, sMonth, curYear, curMonth or dBeginDate before a
 * query and set them again afterwards, and the order of those sends decides which period each
 * query covers. Account-level methods match rows through a keyed map. Assist-level methods hand
 * sorted lists to addYearSumToAssistInitList, which merges them in two passes.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.SqlInfo;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.finance.gl.acctbook.util.DateUtil;
import com.meltavan.u3.finance.gl.acctbook.util.Key;
import com.meltavan.u3.finance.gl.acctbook.util.MapUtil;
import com.meltavan.u3.finance.gl.acctbook.util.MathUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InitUtil {
	/**
	 * Returns the initial rows for the start period. When the start period (sYear/sMonth) is later
	 * than the current period (curYear/curMonth), it reads the current period's stored balances
	 * and adds occurrence totals queried with the start period back on the bus. Otherwise the
	 * stored balances are returned unchanged.
	 */
	public static List<Map> getAcctInitListByPeriod(SqlInfo initSql, SqlInfo mxzSql, String keys, DataMsgBus bus) {
		DbSvr dao = DbSvr.getDbService(null);

		// 查询初始数据:开始期初前推年初,所选期初自身推算
		
		String sYear = bus.getString("sYear");
		String sMonth = bus.getString("sMonth");
		String curYear = bus.getString("curYear");
		String curMonth = bus.getString("curMonth");
		
		List<Map> initList = null;
		// Example: start month 5 with current month 3 of the same year compares positive and takes
		// the roll-forward branch; start month 3 or earlier takes the plain query at the end.
		if( DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0 ){
			// 查初始数据
			bus.send("sYear", curYear);// 移到当前期间
			bus.send("sMonth", curMonth);
			// getEso(bus) reads the bus at call time, so both sends above must come before this
			// query.
			initList = dao.executeQuery(initSql.getEso(bus));
			
			// 查发生数据
			bus.send("sYear", sYear);// 恢复开始期间
			bus.send("sMonth", sMonth);
			List<Map> mxzList = dao.executeQuery(mxzSql.getEso(bus));
			// The returned map is looked up below with Key.getKey(row, keys), so keys must name
			// columns present in both the initial and the occurrence results.
			Map selfMxzMap = Util.addMxzAcctToSupAcct(mxzList, "{iDebit}:{iCredit}", keys);

			Map selfYearMap = null;
			// When the years differ, the stored year-to-date figures are cleared and rebuilt from
			// a second occurrence query run with curYear/curMonth set to month 1 of the start
			// year.
			if( !curYear.equals(sYear) ){//跨年查询
				// 选定年份1月份后的发生数据
				bus.send("curYear", sYear);
				bus.send("curMonth", "1");
				mxzList = dao.executeQuery(mxzSql.getEso(bus));
				// The current period is sent back because later queries and the caller read the
				// same bus.
				bus.send("curYear", curYear);// 恢复当前期间
				bus.send("curMonth", curMonth);
			
				selfYearMap = Util.addMxzAcctToSupAcct(mxzList, "{iDebit}:{iCredit}", keys);

				Map initItem = null;
				for(Iterator it = initList.iterator(); it.hasNext(); ){
					initItem = (Map )it.next();
					MapUtil.remove(initItem, "{iYearDebit}:{iYearCredit}");// 本年累计置零
				}
			} else{
				//相同年度同选定期间合并为同一个集合
				selfYearMap = selfMxzMap;
			}
			
			Map selfMxzItem = null;
			Map selfYearItem = null;
			Map initItem = null;
			String key = null;
			
			for(Iterator it = initList.iterator(); it.hasNext(); ){
				initItem = (Map )it.next();
				key = Key.getKey(initItem, keys);
				
				// Either lookup yields null for an account without occurrences, and that null is
				// passed to MathUtil as it is.
				selfMxzItem = (Map )selfMxzMap.get(key);// 当前发生
				selfYearItem = (Map )selfYearMap.get(key);// 当前年发生
				
				//本年累计 累加 本年发生
				MathUtil.addTo(selfYearItem, "{iDebit}:{iCredit}", initItem, "{iYearDebit}:{iYearCredit}", (String )initItem.get("cCurGUID"), (String )initItem.get("cUomGUID"));
				
				//期初= 本期发生（借-贷）+ 自身发生（借-贷） + 自身初始（借-贷）
				MathUtil.calculate(initItem, "iInit", selfMxzItem, initItem, "iInit", initItem.get("iBalanceDir").toString());
				
				// 方向
				MathUtil.addDirByInit(initItem, "iInit");
			}// end for
		} else{// 查询:开始～所选期间的初始数据合并
			// Start period not later than the current one: the stored balances are returned with
			// no occurrence adjustment.
			initList = dao.executeQuery(initSql.getEso(bus));
		}
		return initList;
	}// end getAcctInitListByPeriod
	public static List<Map> getAcctInitListByPeriod(String initSql, String mxzSql, String keys, DataMsgBus bus) {
		return getAcctInitListByPeriod(SqlInfo.createWithId(initSql), SqlInfo.createWithId(mxzSql), keys, bus);
	}

	/**
	 * Same roll-forward as the by-period version, but sYear/sMonth come from startDate via
	 * DateUtil.date2period, and dBeginDate bounds the occurrence queries. Unlike the by-period
	 * version, the occurrence query and the year recalculation run in both branches. sYear, sMonth
	 * and dBeginDate are left on the bus as set here.
	 */
	public static List<Map> getAcctInitListByDate(SqlInfo initSql, SqlInfo mxzSql, String keys, DataMsgBus bus) {
		DbSvr dao = DbSvr.getDbService(null);

		// 查询初始数据:开始期初前推年初,所选期初自身推算
		String startDate = bus.getString("startDate");
		String curYear = bus.getString("curYear");
		String curMonth = bus.getString("curMonth");
		Map map = DateUtil.date2period(startDate);
		String sYear = map.get("iYear").toString();
		String sMonth = map.get("iMonth").toString();
		
		List<Map> initList = null;
		String sBeginDate = null;
		if( DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0 ){
			// 查初始数据
			bus.send("sYear", curYear);// 移到当前期间
			bus.send("sMonth", curMonth);
			// Here dBeginDate is the begin date of the current period, so the occurrence query
			// starts from the current period rather than from startDate.
			sBeginDate = DateUtil.period2date(curYear, curMonth).get("dBeginDate").toString();
			bus.send("dBeginDate", sBeginDate);
			initList = dao.executeQuery(initSql.getEso(bus));
			
			// 查发生数据
			bus.send("sYear", sYear);// 恢复开始期间
			bus.send("sMonth", sMonth);
		} else{
			// 查初始数据
			bus.send("sYear", sYear);
			bus.send("sMonth", sMonth);
			// In this branch dBeginDate comes from the startDate conversion itself.
			sBeginDate = map.get("dBeginDate").toString();
			bus.send("dBeginDate", sBeginDate);
			initList = dao.executeQuery(initSql.getEso(bus));
		}
		// 查发生数据
		List<Map> mxzList = dao.executeQuery(mxzSql.getEso(bus));
		Map selfMxzMap = Util.addMxzAcctToSupAcct(mxzList, "{iDebit}:{iCredit}", keys);

		Map selfYearMap = null;
		if( !curYear.equals(sYear) ){//跨年查询
			// 选定年份1月份后的发生数据
			bus.send("dBeginDate", DateUtil.period2date(sYear, "1").get("dBeginDate").toString());
			mxzList = dao.executeQuery(mxzSql.getEso(bus));
			bus.send("dBeginDate", sBeginDate);
		
			selfYearMap = Util.addMxzAcctToSupAcct(mxzList, "{iDebit}:{iCredit}", keys);

			Map initItem = null;
			for(Iterator it = initList.iterator(); it.hasNext(); ){
				initItem = (Map )it.next();
				MapUtil.remove(initItem, "{iYearDebit}:{iYearCredit}");// 本年累计置零
			}
		} else{
			//相同年度同选定期间合并为同一个集合
			selfYearMap = selfMxzMap;
		}
		
		Map selfMxzItem = null;
		Map selfYearItem = null;
		Map initItem = null;
		String key = null;
		
		for(Iterator it = initList.iterator(); it.hasNext(); ){
			initItem = (Map )it.next();
			key = Key.getKey(initItem, keys);
			
			selfMxzItem = (Map )selfMxzMap.get(key);// 当前发生
			selfYearItem = (Map )selfYearMap.get(key);// 当前年发生
			
			//本年累计 累加 本年发生
			MathUtil.addTo(selfYearItem, "{iDebit}:{iCredit}", initItem, "{iYearDebit}:{iYearCredit}", (String )initItem.get("cCurGUID"), (String )initItem.get("cUomGUID"));
			
			//期初= 本期发生（借-贷）+ 自身发生（借-贷） + 自身初始（借-贷）
			String balanceDir = initItem.get("iBalanceDir").toString();
			MathUtil.calculate(initItem, "iInit", selfMxzItem, initItem, "iInit", balanceDir);
			
			// 方向
			MathUtil.addDirByInit(initItem, "iInit", balanceDir);
		}// end for
		return initList;
	}// end getAcctInitListByDate
	public static List<Map> getAcctInitListByDate(String initSql, String mxzSql, String keys, DataMsgBus bus) {
		return getAcctInitListByDate(SqlInfo.createWithId(initSql), SqlInfo.createWithId(mxzSql), keys, bus);
	}

	// 多辅助明细账科目按期间的初始余额，本期发生 = 选定年初期间数据 + 本年所选期间数据
	public static List<Map> getAssistInitListByPeriod(SqlInfo initSql, SqlInfo mxzSql, String orderBy, DataMsgBus bus) {
		DbSvr dao = DbSvr.getDbService(null);
		boolean isTx = Util.isTx(bus);				// 是否为同上级科目报表		
		String sYear = bus.getString("sYear");		// 开始期间的年
		String sMonth = bus.getString("sMonth");	// 开始期间的月
		String curYear = bus.getString("curYear");	// 当前期间的年
		String curMonth = bus.getString("curMonth");// 当前期间的月
						
		// 开始期间在当前期间之后
		if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0) {
			// 当前期间所选科目的初始数据
			bus.send("sYear", curYear);
			bus.send("sMonth", curMonth);
			List<Map> selectList = dao.executeQuery(initSql.getEso(bus));
			
			// 查开始期间发生 + 查本年其他期间发生
			bus.send("sYear", sYear);
			bus.send("sMonth", sMonth);
			// beginDate and yearDate hold occurrence rows from the same SQL definition, run with
			// different period values.
			List<Map> beginDate = dao.executeQuery(mxzSql.getEso(bus));
			List<Map> yearDate = null;
			
			// 跨年查询
			if (!curYear.equals(sYear)) {
				// 选定年份1月份后的发生数据
				bus.send("curYear", sYear);
				bus.send("curMonth", "1");
				yearDate = dao.executeQuery(mxzSql.getEso(bus));
				
				// 恢复当前期间
				bus.send("curYear", curYear);
				bus.send("curMonth", curMonth);
				
				// 本年累计置零
				Map resultInitItem = null;
				for (Iterator it = selectList.iterator(); it.hasNext();) {
					resultInitItem = (Map) it.next();
					MapUtil.remove(resultInitItem, "{iYearDebit}:{iYearCredit}");
				}
			} else {
				// 相同年度同选定期间合并为同一个集合
				yearDate = new ArrayList<>();
				yearDate.addAll(beginDate);			
			}
			
			// 期初 = 选定期间的初始余额记录 + 开始期间发生 + 本年其他期间发生			
			return InitUtil.addYearSumToAssistInitList(selectList, beginDate, yearDate, orderBy);
		} else {
			// 查询初始数据
			return dao.executeQuery(initSql.getEso(bus));
		}
	}	
	
	// 多辅助明细账科目按日期的初始余额，本期发生 = 选定日期期间数据 + 本年所选期间数据
	public static List<Map> getAssistInitListByDate(SqlInfo initSql, SqlInfo mxzSql, String orderBy, DataMsgBus bus) {
		DbSvr dao = DbSvr.getDbService(null);
		boolean isTx = Util.isTx(bus);				// 是否为同上级科目报表		
		String startDate = bus.getString("startDate");// 开始日期		
		String curYear = bus.getString("curYear");
		String curMonth = bus.getString("curMonth");
		Map map = DateUtil.date2period(startDate);
		String sYear = map.get("iYear").toString();
		String sMonth = map.get("iMonth").toString();
		
		List<Map> selectList = null;
		String sBeginDate = null;
		
		// 开始期间在当前期间之后
		if (DateUtil.periodCompare(sYear, sMonth, curYear, curMonth) > 0) {
			// 当前期间所选科目的初始数据
			bus.send("sYear", curYear);
			bus.send("sMonth", curMonth);
			selectList = dao.executeQuery(initSql.getEso(bus));
			
			// 选定年份不等于当前年份时,本年累计置零
			for(Iterator it = selectList.iterator(); it.hasNext(); ){
				Map map1 = (Map)it.next();
				if( !curYear.equals(sYear) ){
					MapUtil.remove(map1, "{iYearDebit}:{iYearCredit}");// 本年累计置零
				}
			}
		
			// 查开始期间发生
			bus.send("sYear", sYear);
			bus.send("sMonth", sMonth);
			// dBeginDate is set to the current period's begin date, so the occurrence query below
			// starts from the current period.
			sBeginDate = DateUtil.period2date(curYear, curMonth).get("dBeginDate").toString();
			bus.send("dBeginDate", sBeginDate);
		} else{
			// 查询初始数据
			bus.send("sYear", sYear);
			bus.send("sMonth", sMonth);
			selectList = dao.executeQuery(initSql.getEso(bus));

			// 查发生数据
			sBeginDate = map.get("dBeginDate").toString();
			bus.send("dBeginDate", sBeginDate);
		}
		
		// 查开始期间发生
		List<Map> beginDate = dao.executeQuery(mxzSql.getEso(bus));
		
		// 当前发生 + 本年发生
		List<Map> yearDate = null;	
		
		// 跨年度查询
		if (!curYear.equals(sYear)) {
			// 选定年份1月份后的发生数据
			bus.send("dBeginDate", DateUtil.period2date(sYear, "1").get("dBeginDate").toString());
			yearDate = dao.executeQuery(mxzSql.getEso(bus));
			
			// 恢复查询日期
			bus.send("dBeginDate", sBeginDate);
			
			// 本年累计置零
			Map resultInitItem = null;
			for (Iterator it = selectList.iterator(); it.hasNext();) {
				resultInitItem = (Map) it.next();
				MapUtil.remove(resultInitItem, "{iYearDebit}:{iYearCredit}");
			}
		} else{
			// 相同年度同选定期间合并为同一个集合
			yearDate = new ArrayList<>();
			yearDate.addAll(beginDate);						
		}
		
		// 期初 = 选定期间的初始余额记录 + 开始期间发生 + 本年其他期间发生									
		return InitUtil.addYearSumToAssistInitList(selectList, beginDate, yearDate, orderBy);
	}
	
	/**
	 * 查找未过账凭证,按科目编码累加到Map中,并累积到上级科目.
	 * @param bus
	 * @return
	 */
	private static Map<String, Map> getUnPostedVouMap(DataMsgBus bus){
		DbSvr dao = DbSvr.getDbService(null);
		Map<String, Map> map = new HashMap();
		//查询数据
		String id = "finance_gl_acctbook_basic.getInit_unpostedvou" + "_";
		// radio1 equal to "byDate" selects the byDate query; any other value, null included,
		// selects byPeriod.
		if( "byDate".equals(bus.getString("radio1"))  ){
			id +="byDate";
		}
		else{
			id +="byPeriod";
		}		
		List<Map> list = dao.queryForList(id, bus);
		// An empty result gives back the empty map, not null.
		if( list.isEmpty() ){
			return map;
		}
		
		//准备汇总
		String fields = "iDebitAMT:iDebitAMT_F:iDebitQTY:iCreditAMT:iCreditAMT_F:iCreditQTY:happenAMT:happenAMT_F:happenQTY";
		String acctCode = null;
		String fullCode = null;
		Map svo = null;
		for(Map sv0: list){
			acctCode = sv0.get("cAcctCode").toString();
			map.put(acctCode, sv0);
			
			//累积到上级科目中
			fullCode = sv0.get("cFullCode").toString();
			
			String[] codes = Util.getSupAcctCodes(fullCode);
			if( codes != null ){
				for(String code: codes){
					svo = map.get(code);
					if( svo == null ){//为空，新建上级科目记录
						svo = new HashMap<>();
						MathUtil.addTo(sv0, svo, fields, 
								(String )svo.get("cCurGUID"), (String )svo.get("cUomGUID"));
						svo.put("cAcctCode", code);
						map.put(code, svo);
					}
					else{
						MathUtil.addTo(sv0, svo, fields, 
								(String )svo.get("cCurGUID"), (String )svo.get("cUomGUID"));
					}
				}
			}
		}
		return map;
	}
	/**
	 * 把未过账 遍历合并到每年的期初表中..
	 * 期末=期初+借+贷
	 * 年末=年初+本年借+本年贷
	 * 方向：期末 < 0 ？ 贷, 期末 > 0 ? 借 , 期末=0 ? 平 
	 * @param svos
	 * @param bus
	 */
	public static void addUnPosted(List<Map> svos, Map<String, Map> unPostedMap, DataMsgBus bus){
		//注意: 此地方不一定是按acctCode排序的,所以使用本年年初的balanceDir方向直接就可以,后面更正方向即可
		String iYear = bus.getString("sYear");
		String iMonth = bus.getString("sMonth");
		Map item = null;
		String field1 = "happenAMT:happenAMT_F:happenQTY"
						+ ":iDebitAMT:iDebitAMT_F:iDebitQTY"
						+ ":iCreditAMT:iCreditAMT_F:iCreditQTY"
						;
		String field2 = "iInitAMT:iInitAMT_F:iInitQTY"
						+ ":iYearDebitAMT:iYearDebitAMT_F:iYearDebitQTY"
						+ ":iYearCreditAMT:iYearCreditAMT_F:iYearCreditQTY"
						;
		for(Map svo: svos){
			svo.put("iYear", iYear);
			svo.put("iMonth", iMonth);
			
			// cAcctCode must be present on every row, since toString is called on it.
			item = unPostedMap.get(svo.get("cAcctCode").toString());
			if( item == null || item.isEmpty() ){
				continue;
			}
			
			//此处就相当于MathUtil.calculate
			MathUtil.addTo(item, field1, svo, field2, 
						(String )svo.get("cCurGUID"), (String )svo.get("cUomGUID"));
			
			// initDir follows iBalanceDir rather than the sign of iInitAMT. A zero iInitAMT gives
			// 平; otherwise "1" gives 借 and any other value gives 贷. Rows with a non-zero iInitAMT
			// must therefore carry iBalanceDir.
			if( MathUtil.getMapValue(svo, "iInitAMT").compareTo(BigDecimal.ZERO) == 0 ){
				svo.put("initDir", "平");
			}
			else if( "1".equals(svo.get("iBalanceDir").toString()) ){
				svo.put("initDir", "借");
			}
			else{
				svo.put("initDir", "贷");
			}
		}
	}

	/**
	 * @param svo
	 * @return
	 */
	public static Map getInitMapByZzMap(Map svo){
		Map map = new HashMap();
		MapUtil.copy(svo, map, "cAcctCode:cAcctName:iBalanceDir:cCurGUID:cUomGUID:iInitDir:iInitAMT:iInitAMT_F:iInitQTY");
		
		map.put("iYearDebitAMT",MathUtil.subtract(svo, "iYearDebitAMT" , "iDebitAMT"));
		map.put("iYearDebitAMT_F", MathUtil.subtract(svo, "iYearDebitAMT_F" , "iDebitAMT_F"));
		map.put("iYearDebitQTY", MathUtil.subtract(svo, "iYearDebitQTY" , "iDebitQTY"));
		
		map.put("iYearCreditAMT", MathUtil.subtract(svo, "iYearCreditAMT" , "iCreditAMT"));
		map.put("iYearCreditAMT_F", MathUtil.subtract(svo, "iYearCreditAMT_F" , "iCreditAMT_F"));
		map.put("iYearCreditQTY", MathUtil.subtract(svo, "iYearCreditQTY" , "iCreditQTY"));
		return map;
	}
	/**
	 * 按期间查询: 有末级余额表，但本级无发生
	 * 按日期查询: 无户级余额表，但本级有发生
	 * 以上两种情况,即按日期查询，户级余额表不存在的情况.
	 * 此种情况是在本级，且本级无发生的情况下,递归求和末级的末级
	 * 思路:把末级户明细，按科目编码排序.......
	 * @param mxzList
	 * @param svo
	 * @return
	 */
	public static List<Map> getNoMxzAssistInitList(List<Map> mxzList, Map svo){
		List<Map> list = new ArrayList<Map>();
		if( mxzList == null || mxzList.isEmpty() ){
			return list;
		}

		String balanceDir = svo.get("iBalanceDir").toString();
		String cCurGUID = (String )svo.get("cCurGUID");
		String cUomGUID = (String )svo.get("cUomGUID");
		
		Map main = null;
		for(Map svo0: mxzList){//注意: 户明细没有期初和发生的概念,只有户是存有详细的期初,且户的初始没有借贷方向,统一按科目的方向来
			// Rows whose direction differs from the account's get their init figures negated, so
			// every sum is in the account's direction.
			if( ! svo0.get("iBalanceDir").toString().equals(balanceDir) ){//非基本方向的都调整为负数,与Key.BorrowZero等合并
				MathUtil.negate(svo0, "{iInit}");
			}
			
			//按"itemsKey"的值判断是否需要合并   
			if( MapUtil.compare(svo0, main, "itemsKey")  != 0 ){//assist已变,需要新建
				//重新生成新的main
				if( main != null ){
					// A group's direction is set only when the next group starts; the last group's
					// direction is set after the loop.
					MathUtil.addDirByInit(main, "iInit", balanceDir);//计算上一笔的方向
				}
				
				//为了用户定义账簿在当前期间,能查看到新增科目的期初:根据svo的当前期间数据年初与年初进行计算
				MapUtil.copy(svo, svo0,"cAcctCode:cAcctName:cFullCode:iBalanceDir:cCurGUID:cUomGUID:cAcctTypeGUID");
				//注意: 以上隐含了一个功能:在户级期间的新增科目情况下,可显示该科目
				
				MapUtil.remove(svo0, cCurGUID, cUomGUID);

				list.add(svo0);
				main = svo0;
				continue;
			}
			else{//同一个科目,累积发生
				//累积发生
				MathUtil.addTo(svo0, main, "{iInit}:{iEnd}:{iYearDebit}:{iYearCredit}", cCurGUID, cUomGUID);
			}
		}
		if( main != null ){
			MathUtil.addDirByInit(main, "iInit", balanceDir);
		}
		return list;
	}
	
	/**
	 * 同一明细账下的相同科目或同上级科目下，根据明细账项code累积年初、发生多个期间集合返回一个合并后集合
	 * 本方法合并data + yearData 
	 * @param data				多辅助账簿多期间的初始表
	 * @param beginDate			开始期间的户发生
	 * @param yearDate			年初清零后开始期间的户发生
	 * @param orderBy			排序字段
     * @return 					合并后集合
	 */
	public static List<Map> addYearSumToAssistInitList(List<Map> data,
			List<Map> beginDate, List<Map> yearDate, String orderBy) {
		// 初始化
		List<Map> middle = new ArrayList<>();
		
		// 开始：当前(开始期间) = 期初 + 本期发生			
		Map di = null;
		Map si = null;
		int sn = 0;
		String befDir = null;
		
		// First pass merges data and beginDate, consuming both from the front with remove(0), so
		// the caller's lists lose every row taken here. A positive compare emits si first, so both
		// lists must ascend under MapUtil.compare. Occurrence-only rows get iInit from their own
		// init plus their debit/credit. Matched rows add si's occurrences to di's init.
		// Stored-only rows pass unchanged.
		while (data.size() > 0 && beginDate.size() > 0) {
			di = data.get(0);
			si = beginDate.get(0);
			// Example: data keys A, C and beginDate keys A, B give middle A (merged), B
			// (occurrence only), C (stored only).
			sn = MapUtil.compare(di, si, orderBy);
			if (sn > 0) {
				// 初始 = 选定开始期间si.初始 + 选定开始期间si.本期累计借贷
				befDir = si.get("iBalanceDir").toString();
				MathUtil.calculate(si, "iInit", si, si, "iInit", befDir);
				
				// 确定方向
				MathUtil.addDirByInit(si, "iInit", befDir);
				middle.add(si);
				beginDate.remove(0);
			} else if (sn < 0) {
				middle.add(di);
				data.remove(0);
			} else {
				// 初始 = 选定开始期间di.初始 + 选定开始期间si.本期累计借贷
				befDir = di.get("iBalanceDir").toString();
				MathUtil.calculate(di, "iInit", si, di, "iInit", befDir);
				
				// 期初方向
				MathUtil.addDirByInit(di, "iInit", befDir);
				middle.add(di);
				
				// 左右集合向下取下一条记录
				beginDate.remove(0);
				data.remove(0);
			}
		}	
		
		// 左集合剩余记录->移入中间集合
		if (data.size() > 0) {
			for (Iterator it = data.iterator(); it.hasNext();) {
				di = (Map) it.next();
				middle.add(di);
			}
		}
		
		// 右集合剩余记录->移入中间集合
		if (beginDate.size() > 0) {
			for (Iterator it = beginDate.iterator(); it.hasNext();) {
				si = (Map) it.next();
				
				// 开始期间发生 = 本期累积借贷 （当前期间为开始期间，距离账簿预设开始年度首个期间的户发生）
				befDir = si.get("iBalanceDir").toString();
				MathUtil.calculate(si, "iInit", si, si, "iInit", befDir);
				
				// 确认方向
				MathUtil.addDirByInit(si, "iInit", befDir);
				middle.add(si);
			}
		}

		// 开始：当前(开始期间) + 中间期间			
		// 初始化 
		List<Map> result = new ArrayList<>();
		Map local = null;
		Map ym = null;
		
		// Second pass merges middle with yearDate the same way. Year-only rows move their
		// debit/credit into the year fields. Matched rows add the yearDate debit/credit into
		// local's year fields. The period debit/credit is cleared on each yearDate row, while a
		// matched local keeps its own.
		while (middle.size() > 0 && yearDate.size() > 0) {
			local = middle.get(0);
			ym = yearDate.get(0);
			sn = MapUtil.compare(local, ym, orderBy);
			if (sn > 0) {
				// 本年借贷累积 = 本期借贷
				MapUtil.copy(ym, "{iDebit}:{iCredit}", ym, "{iYearDebit}:{iYearCredit}");
				
				// 清除本期借贷
				MapUtil.remove(ym, "{iDebit}:{iCredit}");
				result.add(ym);
				yearDate.remove(0);
			} else if (sn < 0) {
				result.add(local);
				middle.remove(0);
			} else {
				// 本年借贷累计 累加 本期借贷
				MathUtil.addTo(ym, "{iDebit}:{iCredit}", local, "{iYearDebit}:{iYearCredit}", "*", "*");
				
				// 清除本期借贷
				MapUtil.remove(ym, "{iDebit}:{iCredit}");
				result.add(local);
				
				// 左右集合向下取下一条记录
				yearDate.remove(0);
				middle.remove(0);
			}
		}
		
		// 左集合剩余记录->移入结果
		if (middle.size() > 0) {
			for (Iterator it = middle.iterator(); it.hasNext();) {
				local = (Map) it.next();
				// 清除本期借贷
				MapUtil.remove(local, "{iDebit}:{iCredit}");
				
				result.add(local);
			}
		}
		
		// 右集合剩余记录->移入结果
		if (yearDate.size() > 0) {
			for (Iterator it = yearDate.iterator(); it.hasNext();) {
				ym = (Map) it.next();
				MapUtil.copy(ym, "{iDebit}:{iCredit}", ym, "{iYearDebit}:{iYearCredit}");
				
				// 清除本期借贷
				MapUtil.remove(ym, "{iDebit}:{iCredit}");
				result.add(ym);
			}
		}
		
		return result;
	}

}
