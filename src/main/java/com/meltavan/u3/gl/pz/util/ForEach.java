/*
 * Runs a callback once per year/month from a start period through an end period inclusive; for
 * example, 2010-11 to 2011-5 calls it seven times.
 */
package com.meltavan.u3.gl.pz.util;

public class ForEach {
	public interface Handler{
		void doHandler(int iYear,int iMonth);
	}
	/**
	 * Middle years cover months 1 to 12, the first year starts at startMonth and the last year
	 * ends at endMonth. A start after the end makes no calls.
	 */
	public static void cycle(int startYear,int startMonth,int endYear,int endMonth,Handler handler){
		for(int iYear=startYear;iYear<=endYear;iYear++){
			int start=1;
			int end=12;
			if(iYear==startYear){
				start=startMonth;
			}
			if(iYear==endYear){
				end=endMonth;
			}
			for(int iMonth=start;iMonth<=end;iMonth++){
				handler.doHandler(iYear,iMonth);
			}
		}
	}
	
	public static void main(String[] args) {
		cycle(2010,11,2011,5,new Handler(){
			public void doHandler(int iYear, int iMonth) {
				System.out.println(iYear+":"+iMonth);
			}});

	}

}
