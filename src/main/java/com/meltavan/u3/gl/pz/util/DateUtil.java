/*
 * Date and accounting-period helpers. They compare and iterate year/month periods, convert between
 * dates and periods through named database queries, and split "yyyy-MM-dd" strings into numeric
 * parts. Dates are parsed and formatted with one shared SimpleDateFormat, which callers reach
 * under a lock.
 */
package com.meltavan.u3.gl.pz.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DateUtil {
	/**
	 * Shared by str2date and date2str, which synchronize on it because SimpleDateFormat keeps
	 * mutable parse state; any other direct use of this public field needs the same lock.
	 */
	public static SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 比较两个期间的大小
	 * @param startYear
	 * @param startMonth
	 * @param endYear
	 * @param endMonth
	 * @return
	 */
	public static int periodCompare(Object startYear, Object startMonth, Object endYear,
			Object endMonth) {
		// Arguments may be any objects whose toString is an integer. The result is 0 when the
		// periods are equal, 1 when the start is later and -1 otherwise. For example,
		// (2011,3,2010,12) gives 1 and (2011,3,2011,5) gives -1.
		int sYear = Integer.parseInt(startYear.toString());
		int sMonth = Integer.parseInt(startMonth.toString());
		int eYear = Integer.parseInt(endYear.toString());
		int eMonth = Integer.parseInt(endMonth.toString());
		if(sYear==eYear&&sMonth==eMonth){return 0;}
		if(sYear>eYear){return 1;}
		if(sYear==eYear&&sMonth>eMonth){return 1;}
		return -1;
	}
	
	/**
	 * 获取期间迭代器
	 * @param startYear
	 * @param startMonth
	 * @param endYear
	 * @param endMonth
	 * @return
	 */
	public static Iterator createPeriodIterator(Object startYear, Object startMonth, Object endYear,
			Object endMonth){
		// Yields maps holding Short iYear and iMonth from the start period to the end period
		// inclusive, e.g. 2010-11 to 2011-2 gives four maps. A start after the end yields nothing.
		return new PeriodIterator(startYear,startMonth,endYear,endMonth);
	}
	
	private static class PeriodIterator implements Iterator{
		private short sYear;
		private short sMonth;
		private short eYear;
		private short eMonth;
		public PeriodIterator(Object startYear, Object startMonth, Object endYear,
				Object endMonth){
			sYear = Short.parseShort(startYear.toString());
			sMonth = Short.parseShort(startMonth.toString());
			eYear = Short.parseShort(endYear.toString());
			eMonth = Short.parseShort(endMonth.toString());
			
		}
		public void remove() {
			
		}
		public boolean hasNext() {
			if(sYear<eYear){return true;}
			if(sYear==eYear&&sMonth<=eMonth){return true;}
			return false;
		}
		public Object next() {
			Map map = new HashMap();
			map.put("iYear", sYear);
			map.put("iMonth", sMonth);
			// December rolls over to January of the next year.
			if(sMonth==12){
				sYear++;
				sMonth=1;
			}else{
				sMonth++;
			}
			return map;
		}
	}
	
	public static void main(String[] args) {
		Iterator it = createPeriodIterator("2011","10","2011","10");
		while(it.hasNext()){
			Map data = (Map) it.next();
			System.out.println("iYear:"+data.get("iYear")+",iMonth:"+data.get("iMonth"));
		}
	}
	
	public static Map date2peroid(String cDate){
		DbSvr db = DbSvr.getDbService(null);
		
		// Looks up the period row for a date string through a named query; period2date below does
		// the reverse lookup.
		return db.queryFirstRow("finance_gl_acctbook_period.getPeriodByDate", new Object[]{cDate});
	}
	public static Map period2date(Object iYear,Object iMonth){
		DbSvr db = DbSvr.getDbService(null);
		
		return db.queryFirstRow("finance_gl_acctbook_period.getDateByPeriod", new Object[]{iYear,iMonth});
	}
	
	/**
	 * Expects "yyyy-MM-dd"-style text and returns null when it is blank, e.g. "2011-10-05" gives
	 * 2011. getMonth and getDate read the second and third parts, giving 10 and 5.
	 */
	public static Short getYear(String cDate){
		if(StringUtil.isNotBlank(cDate)){
			String[] dates = cDate.split("-");
			return Short.parseShort(dates[0]);
		}
		return null;
	}
	
	public static Short getMonth(String cDate){
		if(StringUtil.isNotBlank(cDate)){
			String[] dates = cDate.split("-");
			return Short.parseShort(dates[1]);
		}
		return null;
	}
	
	public static Short getDate(String cDate){
		if(StringUtil.isNotBlank(cDate)){
			String[] dates = cDate.split("-");
			return Short.parseShort(dates[2]);
		}
		return null;
	}
	
	/**
	 * Returns the same three parts under the keys year, month and date.
	 */
	public static Map<String,Short> getDateMap(String cDate){
		if(StringUtil.isNotBlank(cDate)){
			Map map = new HashMap();
			String[] dates = cDate.split("-");
			map.put("year",Short.parseShort(dates[0]));
			map.put("month",Short.parseShort(dates[1]));
			map.put("date",Short.parseShort(dates[2]));
			return map;
		}
		return null;
	}
	
	public static Date str2date(String str){
		try {
			synchronized (sdf) {
				return sdf.parse(str);
			}
		} catch (ParseException e) {
			// Parse failures are rethrown unchecked, carrying only the original message.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public static String date2str(Date date){
		synchronized (sdf) {
			return sdf.format(date);
		}
	} 
	
}
