/*
 * Works with accounting periods (a year plus a month) and yyyy-MM-dd dates. periodCompare orders
 * two periods, and PeriodIterator walks every month between two periods inclusive. Two helpers
 * look periods and dates up through named database queries, and the rest split or convert date
 * strings, using one shared formatter guarded by a lock.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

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
	 * Each argument is parsed from its toString, so a null throws and non-numeric text throws
	 * NumberFormatException. Years are compared before months, so (Y+1, 1) against (Y, 12) returns
	 * 1.
	 */
	public static int periodCompare(Object src1Year,Object src1Month,Object src2Year,Object src2Month){
		int a_iYear = Integer.parseInt(src1Year.toString());
		int a_iMonth = Integer.parseInt(src1Month.toString());
		int b_iYear = Integer.parseInt(src2Year.toString());
		int b_iMonth = Integer.parseInt(src2Month.toString());
		if(a_iYear==b_iYear && a_iMonth==b_iMonth){
			return 0;
		}
		if(a_iYear>b_iYear || (a_iYear==b_iYear && a_iMonth>b_iMonth)){
			return 1;
		}
		return -1;
	}
	public static Iterator createPeriodIterator(Object i_beginyear,Object i_beginmonth,Object i_endyear,Object i_endmonth){
		return new PeriodIterator(i_beginyear,i_beginmonth,i_endyear,i_endmonth);
	}

	public static void main(String[] args) {
		for(Iterator it = createPeriodIterator("2011","10","2011","10");it.hasNext();){
			Map map = (Map)it.next();
			System.out.println("iYear:"+map.get("iYear")+",iMonth:"+map.get("iMonth"));
			
		}
		
	}
	/**
	 * Iterates inclusively from the start period to the end period. For month 11 of year Y through
	 * month 1 of Y+1 it yields Y/11, Y/12 and Y+1/1 as maps holding Short iYear and iMonth. A
	 * start after the end yields nothing.
	 */
	private static class PeriodIterator implements Iterator{
		private short sYear;
		private short sMonth;
		private short eYear;
		private short eMonth;
		public PeriodIterator(Object i_beginyear,Object i_beginmonth,Object i_endyear,Object i_endmonth){
			this.sYear = Short.parseShort(i_beginyear.toString());
			this.sMonth = Short.parseShort(i_beginmonth.toString());
			this.eYear = Short.parseShort(i_endyear.toString());
			this.eMonth = Short.parseShort(i_endmonth.toString());
			
		}
		public boolean hasNext() {
			if(this.sYear<this.eYear) return true;
			if(this.sYear==this.eYear && this.sMonth<=this.eMonth) return true;
			return false;
		}

		/**
		 * The map is filled before advancing, so it holds the current period. next does not check
		 * hasNext, and a month of 12 rolls over to month 1 of the following year.
		 */
		public Object next() {
			Map map = new HashMap();
			map.put("iYear", this.sYear);
			map.put("iMonth", this.sMonth);
			
			if(this.sMonth==12){
				this.sYear = (short)(this.sYear+1);
				this.sMonth = 1;
			}else{
				this.sMonth = (short)(this.sMonth+1);
			}
			
			return map;
		}

		public void remove() {
			
		}
	}
	public static Map date2period(String date) {
	    return DbSvr.getDbService(null).queryFirstRow("finance_gl_acctbook_period.getPeriodByDate",new Object[]{date});
	  }
	  
	  public static Map period2date(Object iyear,Object imonth){
		return DbSvr.getDbService(null).queryFirstRow("finance_gl_acctbook_period.getDateByPeriod",new Object[]{iyear,imonth});
	  }
	  /**
	   * Expects year-month-day text split on '-', and parseShort accepts leading zeros in a part.
	   * Blank input returns null, and a string with too few parts throws.
	   */
	  public static Short getYear(String date) {
		if(StringUtil.isNotBlank(date)) return Short.parseShort(date.split("-")[0]);
		return null;
	}
	public static Short getMonth(String date) {
		if(StringUtil.isNotBlank(date)) return Short.parseShort(date.split("-")[1]);
		return null;
	}
	public static Short getDate(String date) {
		if(StringUtil.isNotBlank(date)) return Short.parseShort(date.split("-")[2]);
		return null;
	}
	public static Map<String, Short> getDateMap(String date) {
		if(StringUtil.isNotBlank(date)) {
			Map<String, Short> map = new HashMap<String, Short>();
			String[] arr = date.split("-");
			map.put("year", Short.parseShort(arr[0]));
			map.put("month", Short.parseShort(arr[1]));
			map.put("date", Short.parseShort(arr[2]));
			return map;
		}
		return null;
	}
	/**
	 * SimpleDateFormat keeps mutable state, so str2date and date2str lock it while parsing or
	 * formatting. str2date rethrows a ParseException as a RuntimeException carrying only its
	 * message.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
	public static Date str2date(String datestr){
		try {
			synchronized (sdf) { return sdf.parse(datestr); }
		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	public static String date2str(Date date){
		synchronized (sdf) { return sdf.format(date); }
	}
}
