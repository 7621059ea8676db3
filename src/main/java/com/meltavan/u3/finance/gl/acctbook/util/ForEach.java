/*
 * Calls a handler once for every year-month pair in an inclusive range, in calendar order.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

public class ForEach{
	/**
	 * @param startYear 开始年
	 * @param startMonth	开始月
	 * @param endYear	结束年
	 * @param endMonth	结束月
	 * @param doHandler	处理回调,可使用匿名类
	 */
	public static void cycle(int startYear,int startMonth,int endYear,int endMonth,Handler doHandler){
		for (int i = startYear; i <= endYear; i++) {
			int startIndex = 1;
			int endIndex = 12;
			// Only the first year starts at startMonth and only the last year stops at endMonth,
			// so 2010-11 to 2011-5 gives 2010:11, 2010:12, then 2011:1 through 2011:5. A start
			// year after the end year, or a start month after the end month within one year, gives
			// no calls.
			if(i == startYear) startIndex = startMonth;
			if(i == endYear) endIndex = endMonth;

			for (int j = startIndex; j <= endIndex; j++) {
				doHandler.doHandler(i, j);
			}
		}
	}

	public static void main(String[] args) {
		ForEach.cycle(2010,11, 2011, 5, new ForEach.Handler() {
			@Override
			public void doHandler(int year, int month) {
				System.out.println(year+":"+month);
			}
		});
	}

	public static interface Handler{
		void doHandler(int year,int month);
	}
}
